/*
 * Turns a parsed Structured Text type specification into a PlcType, plus an optional initial
 * value, by walking the syntax tree with the depth-first visitor. A caller creates one instance,
 * applies it to a type-spec node, then reads getType and getInit. Nested specs (pointer targets,
 * array element types, struct members) each get a fresh instance that shares the same unit,
 * namespaces and error collection, so all diagnostics land in one list. Unknown type or namespace
 * names are reported, then replaced by placeholder entries in a namespace so parsing can go on.
 * Node kinds with no handler reach defaultCase, which dumps the tree to standard output and throws
 * an internal error.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AArrayTypeInitialization;
import arcade.parser.plc.st.node.AArrayTypeSpecification;
import arcade.parser.plc.st.node.AConstantTypeInitialization;
import arcade.parser.plc.st.node.AElementaryTypeSpecification;
import arcade.parser.plc.st.node.AEnumTypeSpecification;
import arcade.parser.plc.st.node.AEnumValueEnumeratedValue;
import arcade.parser.plc.st.node.AEnumValueSpec;
import arcade.parser.plc.st.node.AIdentifierEnumeratedValue;
import arcade.parser.plc.st.node.AMultipleArrayInitialElement;
import arcade.parser.plc.st.node.APointerTypeSpecification;
import arcade.parser.plc.st.node.AReferenceTypeSpecification;
import arcade.parser.plc.st.node.AReftoTypeSpecification;
import arcade.parser.plc.st.node.ASimpleTypeSpecification;
import arcade.parser.plc.st.node.AStringTypeSpecification;
import arcade.parser.plc.st.node.AStructTypeInitialization;
import arcade.parser.plc.st.node.AStructTypeSpecification;
import arcade.parser.plc.st.node.AStructureElementDeclaration;
import arcade.parser.plc.st.node.ASubrangeTypeSpecification;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.PArrayInitialElement;
import arcade.parser.plc.st.node.PEnumValueSpec;
import arcade.parser.plc.st.node.PEnumeratedValue;
import arcade.parser.plc.st.node.PSubrange;
import arcade.parser.plc.st.node.PTypeInitialization;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.parser.plc.st.node.Token;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNameLookup;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeArray;
import arcade.simulator.plc.PlcTypeEnum;
import arcade.simulator.plc.PlcTypePointer;
import arcade.simulator.plc.PlcTypeRange;
import arcade.simulator.plc.PlcTypeStruct;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.util.SourceDescriptor;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Holds results in mutable fields, so each instance is meant for one type specification; nested
 * specs use new instances rather than reusing this one.
 */
public class ParseTypeSpecification extends DepthFirstAdapter {

	/**
	 * Scope searched for type, namespace and enum-value names; its peek() is where unknown
	 * qualifying namespaces are created.
	 */
	PlcNamespace.Scope lookupNamespace;
	/**
	 * Namespace that receives placeholder types for unknown unqualified type names.
	 */
	PlcNamespace currentNamespace;
	/**
	 * Result type; for structs it is set on entering the struct node, before members are visited,
	 * because the member handler casts it to PlcTypeStruct.
	 */
	PlcType type;
	/**
	 * Initial value; stays null when none was given or the form is reported as not supported.
	 */
	PlcOperand.RValue init;
	SourceDescriptor sourceDescription;
	Collection<ParserError> errors;
	PlcSTProgramOrganizationUnit pou;
	
	// set once an initializer is known to describe array elements
	boolean inArray;

	public ParseTypeSpecification(
			PlcSTProgramOrganizationUnit pou, 
			PlcNamespace currentNamespace,
			PlcNamespace.Scope lookupNamespace, 
			SourceDescriptor sourceDescription, 
			Collection<ParserError> errors) 
	{
		this.lookupNamespace = lookupNamespace;
		this.sourceDescription = sourceDescription;
		this.errors = errors;
		this.currentNamespace = currentNamespace;
		this.pou = pou;
		this.inArray = false;
	}
	

	/**
	 * Only valid after the instance has been applied to a node that sets a type; the assert guards
	 * against reading it too early.
	 */
	public PlcType getType() {
		assert(type != null);
		return type;
	}

	public PlcOperand.RValue getInit() {
		return init;
	}
	
    /**
     * Reached for every node kind without its own handler, so a new grammar alternative fails
     * loudly here instead of producing no type.
     */
    @Override
    public void defaultCase(Node node) {
    	node.apply(new TreeDumper(new PrintWriter(System.out)));
    	throw new ParserError.SyntaxFatal.InternalError(node.getClass().toString(), PlcSourcePosition.fromTree(sourceDescription, node));
    }
   
	/**
	 * Looks the name up as a TYPE. On a miss it records an error and registers a PlcUnknownType in
	 * the given namespace, so callers always get a non-null type to build on.
	 */
	private PlcType selectSimpleType(PlcNameLookup lookup, PlcNamespace current, Token typeName) 
	{
		PlcIdentifier ident = lookup.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, typeName.getText());
		if (ident == null) {
			errors.add(new ParserError.UnknownIdentifier(typeName, sourceDescription));
			ident = new PlcUnknownType(typeName.getText());
			current.addType((PlcType)ident);
		}
		return (PlcType)ident;
	}

	@Override
	public void caseAElementaryTypeSpecification(AElementaryTypeSpecification node)
	{
		type = selectSimpleType(lookupNamespace, currentNamespace, node.getName());
	}

	/**
	 * A possibly qualified type name: the qualifiers choose both where the name is looked up and
	 * where a placeholder would be stored.
	 */
	@Override
	public void caseASimpleTypeSpecification(ASimpleTypeSpecification node) 
	{
		LookUpAndCurrent lookUpAndCurrent = getNamespace(node.getNamespace());
		type = selectSimpleType(lookUpAndCurrent.lookup, lookUpAndCurrent.current, node.getName());
	}

	/**
	 * Pairs the scope to search with the namespace that should receive placeholders.
	 */
	private static class LookUpAndCurrent {
		public PlcNameLookup lookup;
		public PlcNamespace current;
		public LookUpAndCurrent(PlcNameLookup lookup, PlcNamespace current) {
			this.lookup = lookup;
			this.current = current;
		}
	}
	
	/**
	 * Resolves qualifiers left to right, each one inside the previous result: for A.B, A is looked
	 * up in lookupNamespace and B inside A. A missing qualifier is reported and created as a child
	 * of the previous namespace. A null list keeps the instance's own pair; an empty list returns
	 * lookupNamespace with its peek() as the current namespace.
	 */
	private LookUpAndCurrent getNamespace(LinkedList<TIdentifier> namespaces) {
	
		if (namespaces != null) {
			PlcNameLookup lookup = lookupNamespace;
			PlcNamespace currentNamespace = lookupNamespace.peek();
			for (TIdentifier namespace : namespaces) {
				PlcIdentifier ident = lookup.lookupIdentifier(PlcIdentifier.IdentifierClass.NAMESPACE, namespace.getText());
				if (ident == null) {
					errors.add(new ParserError.UnknownIdentifier(
							namespace, 
							sourceDescription));
					PlcNamespace newNamespace = 
							new PlcNamespace(namespace.getText(), PlcSourcePosition.internalSourcePosition);
					ident = newNamespace;
					currentNamespace.addNamespace(newNamespace);
				}
				lookup = (PlcNameLookup)ident;
				currentNamespace = (PlcNamespace)ident;
			}
			return new LookUpAndCurrent(lookup, currentNamespace);
		} else {
			return new LookUpAndCurrent(lookupNamespace, this.currentNamespace);
		}
	}
	
	/**
	 * The base type comes from the name and the bounds from ParseRange; the type itself is created
	 * without a name.
	 */
	@Override
	public void caseASubrangeTypeSpecification(ASubrangeTypeSpecification node)
	{
		PlcType oldType = selectSimpleType(lookupNamespace, currentNamespace, node.getName());
		ParseRange parser = new ParseRange(pou, errors, sourceDescription, lookupNamespace, currentNamespace);
		node.getRange().apply(parser);
		type = new PlcTypeRange(null, oldType, parser.getFirst(), parser.getSecond(),
				new PlcSourcePosition(sourceDescription, node.getName()));	
	}

	/**
	 * Without an explicit base the enum uses INT; a named base that is neither bit nor integer is
	 * reported and replaced by INT.
	 */
	@Override
	public void caseAEnumTypeSpecification(AEnumTypeSpecification node) 
	{
		PlcType underlyingType = PlcType.fromElementaryType(PlcElementaryType.INT);
		if (node.getName() != null) {
			underlyingType = selectSimpleType(lookupNamespace, currentNamespace, node.getName());
			if (!underlyingType.getElementaryType().isAnyBitOrInt()) {
				errors.add(new ParserError.IncorrectType(
						"integer type expected",
						new PlcSourcePosition(sourceDescription, node.getName())));
				underlyingType = PlcType.fromElementaryType(PlcElementaryType.INT);
			}
		}
		type = new PlcTypeEnum(null, underlyingType, new PlcSourcePosition(sourceDescription, node));
		for (PEnumValueSpec penumValueSpec : node.getValues()) {
			AEnumValueSpec enumValueSpec = (AEnumValueSpec)penumValueSpec;
			PEnumeratedValue penumeratedValue = enumValueSpec.getEnumeratedValue();
			// Every branch below either assigns the name or throws, so the empty default is never
			// used.
			String name = "";
			if (penumeratedValue instanceof AEnumValueEnumeratedValue) {
				name = ((AEnumValueEnumeratedValue)penumeratedValue).getName().getText(); 
			} else if (penumeratedValue instanceof AIdentifierEnumeratedValue) {
				name = ((AIdentifierEnumeratedValue)penumeratedValue).getName().getText();
			} else {
				throw new ParserError.SyntaxFatal.InternalError("", PlcSourcePosition.fromTree(sourceDescription, node));
			}
			// A name already visible as an enum value in the lookup scope is reported and left out
			// of this enum.
			PlcIdentifier ident = 
					lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.ENUM_VALUE, name);
			if (ident != null) {
				PlcSourcePosition pos = new PlcSourcePosition(sourceDescription, penumeratedValue);
				errors.add(new ParserError.IdentifierAlreadyInUse(
						name, 
						ident.getSourcePosition(), 
						pos));
				continue;
			}

			// An explicit value is parsed as a constant long and then narrowed to int, so a value
			// such as 4294967297 is stored as 1.
			Long init = null;
			if (enumValueSpec.getConst() != null) {
				init = AnalyzeExpression.parseConstantLongExpression(null, errors, sourceDescription, lookupNamespace, 
						currentNamespace, enumValueSpec.getConst());
			}
			PlcTypeEnum enumtype = (PlcTypeEnum)type;
			if (init != null) {
				enumtype.insertEnumValue(name, (int)(long)init, new PlcSourcePosition(sourceDescription, node));
			} else {
				enumtype.insertEnumValue(name, new PlcSourcePosition(sourceDescription, node));
			}
		}
	}

	@Override
	public void caseAStringTypeSpecification(AStringTypeSpecification node) 
	{
		type = PlcType.fromElementaryType(PlcElementaryType.STRING);
	}

	/**
	 * REF_TO and POINTER TO both produce a PlcTypePointer to the parsed target; the target's
	 * initializer is not used.
	 */
	@Override
	public void caseAReftoTypeSpecification(AReftoTypeSpecification node) 
	{
		ParseTypeSpecification parser = new ParseTypeSpecification(
				pou, currentNamespace, lookupNamespace, sourceDescription, errors);
		node.getType().apply(parser);
		type = new PlcTypePointer(null, parser.getType(),
				PlcSourcePosition.fromTree(sourceDescription, node));	
	}

	@Override
	public void caseAPointerTypeSpecification(APointerTypeSpecification node) 
	{
		ParseTypeSpecification parser = new ParseTypeSpecification(
				pou, currentNamespace, lookupNamespace, sourceDescription, errors);
		node.getType().apply(parser);
		type = new PlcTypePointer(null, parser.getType(),
				PlcSourcePosition.fromTree(sourceDescription, node));	
	}

	/**
	 * REFERENCE TO yields the target type itself, with no pointer wrapper.
	 */
	@Override
	public void caseAReferenceTypeSpecification(AReferenceTypeSpecification node) 
	{
		ParseTypeSpecification parser = new ParseTypeSpecification(
				pou, currentNamespace, lookupNamespace, sourceDescription, errors);
		node.getType().apply(parser);
		type = parser.getType();	
	}

	/**
	 * Each subrange becomes one dimension in order. A descending range is reported and collapsed
	 * to a single element, so [5..2] becomes [5..5]. The same ParseRange is reused, so its bounds
	 * are read straight after each apply. An initializer on the element type throws an internal
	 * error.
	 */
	@Override
	public void caseAArrayTypeSpecification(AArrayTypeSpecification node) 
	{
		Vector<PlcTypeArray.Range> dim = new Vector<PlcTypeArray.Range>();

		ParseRange parseRange = new ParseRange(pou, errors, sourceDescription, lookupNamespace, currentNamespace); 
		for (PSubrange pSubrange : node.getRanges()) {
			pSubrange.apply(parseRange);
			long start = parseRange.getFirst();
			long end = parseRange.getSecond();
			if (start > end) {
				errors.add(new ParserError.ArrayTypeSpecificationError("descending array dimension", 
						PlcSourcePosition.fromTree(sourceDescription, pSubrange)));
				end = start;
			}
			dim.add(new PlcTypeArray.Range(start, end));
		}
		
		ParseTypeSpecification parser = new ParseTypeSpecification(pou, currentNamespace, 
					lookupNamespace, sourceDescription, errors);		
		node.getType().apply(parser);
		PlcType ofType = parser.getType();
		if (parser.getInit() != null) {
			throw new ParserError.SyntaxFatal.InternalError("", PlcSourcePosition.fromTree(sourceDescription, node));	
		}
		
		type = new PlcTypeArray(null, dim, ofType, new PlcSourcePosition(sourceDescription,  node), false);
				
	}

	/**
	 * Uses the in-hook rather than a case handler so the default traversal still descends into the
	 * member declarations.
	 */
	@Override
	public void inAStructTypeSpecification(AStructTypeSpecification node)
	{
		type = new PlcTypeStruct(null, new PlcSourcePosition(sourceDescription, node));
	}

	/**
	 * Each member gets its own parser; addMember returning false means the name already exists,
	 * and the error points at the earlier member's position.
	 */
	@Override
	public void caseAStructureElementDeclaration(AStructureElementDeclaration node)
	{
		ParseTypeSpecification parser = new ParseTypeSpecification(pou, currentNamespace, 
				lookupNamespace, sourceDescription, errors);
		PlcSourcePosition pos = new PlcSourcePosition(sourceDescription, node);
		node.getSpec().apply(parser);
		PlcTypeStruct stype = (PlcTypeStruct)type;
		String name = node.getName().getText();
		if (!stype.addMember(parser.getType(), name, parser.getInit(), pos)) {
			errors.add(new ParserError.IdentifierAlreadyInUse(
					node.getName(), 
					stype.getStructMemberByName(name).getSourcePosition(), 
					pos));
		}
	}

	/**
	 * Evaluates the initializer as a constant expression in the same scope as the type.
	 */
	@Override
	public void caseAConstantTypeInitialization(AConstantTypeInitialization node) 
	{
		init = AnalyzeExpression.parseConstantExpression(pou, errors, sourceDescription, lookupNamespace, 
				currentNamespace, node.getConst());
	}

	/**
	 * Expected only for enum-related identifiers; it dumps the node and adds a warning, with no
	 * effect on the type.
	 */
	@Override
	public void caseTIdentifier(TIdentifier node)
	{
		assert(type instanceof PlcTypeEnum);
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		errors.add(new ParserError.SyntaxWarning(
				"not supported", PlcSourcePosition.fromTree(sourceDescription, node)));
	}

	/**
	 * Only the inner initializer is parsed, so the repeat count is dropped; setting inArray makes
	 * the enclosing list wrap the value as an array.
	 */
	@Override
	public void caseAMultipleArrayInitialElement(AMultipleArrayInitialElement node) 
	{
		errors.add(new ParserError.SyntaxWarning(
				"not supported", PlcSourcePosition.fromTree(sourceDescription, node)));
		node.getInit().apply(this);
		inArray = true;
	}

	/**
	 * Initializer lists are right-nested: one element plus the rest of the list. Because both
	 * parts write to init, the rest is parsed first and saved, then the element. For [1, 2]: the
	 * rest gives Array(2), the element gives 1, and the result is Array(1, Array(2)). A lone
	 * element with no repetition at the top level stays a plain value, because inArray is still
	 * false.
	 */
	@Override
	public void caseAArrayTypeInitialization(AArrayTypeInitialization node) 
	{
		PArrayInitialElement element = node.getInitialElement();
		PTypeInitialization rest = node.getRest();
		
		if (rest == null) {
			element.apply(this);
			if (inArray) {
				init = new PlcOperand.Array(init, PlcSourcePosition.fromTree(sourceDescription, node));
			}
			return;
		}
		
		inArray = true;
		rest.apply(this);
		PlcOperand.RValue restOp = init;
		element.apply(this);
		PlcOperand.RValue e = init;
		
		// A failed or unsupported part makes the whole initializer null instead of a partial
		// array.
		if (restOp == null || e == null) {
			init = null;
			return;
		}
		
		if (!(restOp instanceof PlcOperand.Array)) {
			// Not supported yet
			init = null;
			errors.add(new ParserError.SyntaxWarning(
					"not supported", PlcSourcePosition.fromTree(sourceDescription, node)));
			return;
		}
		
		PlcOperand.Array restArray = (PlcOperand.Array)restOp;
		init = new PlcOperand.Array(
				e, restArray, PlcSourcePosition.fromTree(sourceDescription, node));
	}


	/**
	 * Struct initializers are only dumped and reported; init keeps whatever value it had.
	 */
	@Override
	public void caseAStructTypeInitialization(AStructTypeInitialization node) 
	{
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		errors.add(new ParserError.SyntaxWarning(
				"not supported", PlcSourcePosition.fromTree(sourceDescription, node)));
	}
}
