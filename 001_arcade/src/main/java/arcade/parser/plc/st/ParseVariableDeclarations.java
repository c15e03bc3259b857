package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AConstantConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.AExternalVariableDeclarations;
import arcade.parser.plc.st.node.AFedgeVarDecl;
import arcade.parser.plc.st.node.AGlobalVariableDeclarations;
import arcade.parser.plc.st.node.AIncomplVarDecl;
import arcade.parser.plc.st.node.AIncomplVariableDeclarations;
import arcade.parser.plc.st.node.AInitVarDecl;
import arcade.parser.plc.st.node.AInoutVariableDeclarations;
import arcade.parser.plc.st.node.AInputVariableDeclarations;
import arcade.parser.plc.st.node.ALabelVariableDeclarations;
import arcade.parser.plc.st.node.ALocatedVarDecl;
import arcade.parser.plc.st.node.ALocatedVariableDeclarations;
import arcade.parser.plc.st.node.AOutputVariableDeclarations;
import arcade.parser.plc.st.node.ARedgeVarDecl;
import arcade.parser.plc.st.node.ARetainConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.ATempVariableDeclarations;
import arcade.parser.plc.st.node.AVarVariableDeclarations;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.PConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.simulator.plc.PlcGlobalVariable;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.util.SourceDescriptor;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Parse *Variable Declarations.
 */
public class ParseVariableDeclarations
extends DepthFirstAdapter
{
	/** Namespace used for looking up datatypes. */
	PlcNamespace.Scope lookupNamespace;
	/** Namespace where global variable declarations are stored. */
	PlcNamespace currentNamespace;
	/** Program organization unit where this program declaration is to be added. */
	PlcSTProgramOrganizationUnit pou;
	/** Source where this program declaration resides. */
	SourceDescriptor sourceDescription;
	/** Storage class of the declaration. */
	StorageClass storageClass;
	/** Collect any parser errors that occur in this object. */
	final Collection<ParserError> errors;
	/** Is the variable immutable (const)? */
	boolean isConstant;
	/** Is the variable non-volatile (maintained across power cycle)? */
	boolean isRetain;
	/** If true, only parse constant declarations, otherwise parse variables. */
	boolean onlyConstants;
	
	/**
	 * Constructor of class ParseVariableDeclarations, fills the pou with the parsed members.
	 * @param onlyConstants If true, only handle variables marked constant, otherwise only non-constant ones.
	 * @param currentNamespace The namespace where global variables are defined.
	 * @param lookupNamespace The namespace where data types are looked up.
	 * @param pou The POU where the declarations takes place.
	 * @param sourceDescription The source file pou is declared in.
	 * @param errors Parser error collection.
	 */
	public ParseVariableDeclarations(boolean onlyConstants, PlcNamespace currentNamespace,
			PlcNamespace.Scope lookupNamespace, PlcSTProgramOrganizationUnit pou,
			SourceDescriptor sourceDescription, Collection<ParserError> errors) {
		this.pou = pou;
		this.lookupNamespace = lookupNamespace;
		this.sourceDescription = sourceDescription;
		this.errors = errors;
		this.currentNamespace = currentNamespace;
		this.onlyConstants = onlyConstants;
		// storageClass stays null until a declaration-block handler sets it.
		this.isConstant = false;
	}

	/** Dump unexpected nodes and fail the assertion. */
	@Override
	public void defaultCase(Node node) {
		// The subtree is printed to standard output first; assert(false) only fails when
		// assertions are enabled, otherwise the walk goes on without handling this node.
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		assert(false);
	}
	
	/** Check for presence of "CONSTANT" or "RETAIN" modifiers. */
	protected void checkModifiers(LinkedList<PConstantOrRetainOrNonRetain> nodes) {
		for (PConstantOrRetainOrNonRetain node : nodes) {
			// Each modifier overwrites both flags, so when several are given only the last one
			// decides, and at most one of isConstant and isRetain is true afterwards.
			isConstant = (node instanceof AConstantConstantOrRetainOrNonRetain);
			isRetain = (node instanceof ARetainConstantOrRetainOrNonRetain);
		}
	}
	
	/** Set storage class to INPUT. */
	@Override
	public void inAInputVariableDeclarations(AInputVariableDeclarations node) {
		storageClass = StorageClass.INPUT;
		checkModifiers(node.getModifier());
	}
	
	/** Set storage class to OUTPUT. */
	@Override
	public void inAOutputVariableDeclarations(AOutputVariableDeclarations node) {
		storageClass = StorageClass.OUTPUT;
		checkModifiers(node.getModifier());
	}
	
	/** Set storage class to INOUT. */
	@Override
	public void inAInoutVariableDeclarations(AInoutVariableDeclarations node) {
		storageClass = StorageClass.INOUT;
	}
	
	/** Set storage class to LOCAL. */
	@Override
	public void inAVarVariableDeclarations(AVarVariableDeclarations node) {
		storageClass = StorageClass.LOCAL;
		checkModifiers(node.getModifier());
	}
	
	/** Set storage class to LOCAL. */
	@Override
	public void inALocatedVariableDeclarations(ALocatedVariableDeclarations node) {
		storageClass = StorageClass.LOCAL;
		checkModifiers(node.getModifier());
	}
	
	/** Set storage class to LOCAL. */
	@Override
	public void inAIncomplVariableDeclarations(AIncomplVariableDeclarations node) {
		storageClass = StorageClass.LOCAL;
		checkModifiers(node.getModifier());
	}
	
	/** Set storage class to LOCAL. */
	@Override
	public void inAGlobalVariableDeclarations(AGlobalVariableDeclarations node) {
		storageClass = StorageClass.LOCAL;
		checkModifiers(node.getModifier());
	}
	
	/** Set storage class to TEMP. */
	@Override
	public void inATempVariableDeclarations(ATempVariableDeclarations node) {
		storageClass = StorageClass.TEMP;
	}
	
	/** Set storage class to GLOBAL. */
	@Override
	public void inAExternalVariableDeclarations(AExternalVariableDeclarations node) {
		storageClass = StorageClass.GLOBAL;
	}
	
	/** Append the declared variable to the list of the pou. */
	@Override
	public void caseAInitVarDecl(AInitVarDecl node) {
		// The storage class is set by the handler of the enclosing declaration block, so null
		// means a declaration was reached outside one. This check throws even when Java assertions
		// are disabled.
		if (storageClass == null)
			throw new AssertionError("Internal Error: Storage Class mustn't be null.");

		// Skip non-matching variable declarations (constant versus non-constant)
		if (isConstant != onlyConstants)
			return;
		
		// Parse the type specification
		ParseTypeSpecification parser = new ParseTypeSpecification(pou,
				currentNamespace, lookupNamespace, sourceDescription, errors);
		// Type errors are collected in the same error collection as this parser's own errors.
		node.getSpec().apply(parser);
		PlcType type = parser.getType();
		PlcOperand.RValue init = parser.getInit();
		
		// The type and initial value are parsed once and shared by every name in the list, so "A,
		// B : INT := 5" gives both A and B the type INT and the initial value 5.
		for (TIdentifier ident : node.getList()) {
			PlcSourcePosition pos = new PlcSourcePosition(sourceDescription, ident);
			// Attribute bits: 2 = constant, 4 = retain
			int attributes = 0;
			// Because at most one flag is set, attributes ends up as 0, 2 or 4 here.
			if (isConstant)
				attributes |= PlcIdentifier.ATTR_CONSTANT;
			if (isRetain)
				attributes |= PlcIdentifier.ATTR_RETAIN;
			if (storageClass == StorageClass.GLOBAL) {
				addGlobal(ident, type, init, pos, attributes);
			} else {
				// A false result is reported as the name already being in use, citing the position
				// of the member already registered under that name.
				if (!pou.addIO(storageClass, type, ident.getText(), init, pos, attributes))
					errors.add(new ParserError.IdentifierAlreadyInUse(ident,
							pou.getPouMemberByName(ident.getText()).getSourcePosition(), pos));
			}
		}
	}
	
	/** Label declarations are ignored. */
	@Override
	public void caseALabelVariableDeclarations(ALabelVariableDeclarations node) {
	}
	
	/** Parse located declarations of format "<ident> AT <% dir-var>". */
	@Override
	public void caseALocatedVarDecl(ALocatedVarDecl node) {
		if (storageClass == null)
			throw new AssertionError("Internal Error: Storage Class mustn't be null.");

		// Located variables are never constants
		if (onlyConstants)
			return;
		
		// Parse the type specification
		ParseTypeSpecification parser = new ParseTypeSpecification(pou,
				currentNamespace, lookupNamespace, sourceDescription, errors);
		node.getSpec().apply(parser);
		PlcType type = parser.getType();
		PlcOperand.RValue init = parser.getInit();
		
		// Unnamed access directly to a direct variable
		TIdentifier ident = node.getIdent();
		// Without a name the variable is not added to any scope; only a warning is recorded.
		if (ident == null) {
			errors.add(new ParserError.SyntaxWarning.UnsupportedError("located variable without name",
					new PlcSourcePosition(sourceDescription, node.getDirectVariable())));
			return;
		}
		PlcSourcePosition pos = new PlcSourcePosition(sourceDescription, ident);
		
		// Storage class follows the location prefix
		StorageClass currentStorageClass = storageClass;
		String location = node.getDirectVariable().getText().toUpperCase();
		if (location.startsWith("%Q"))
			currentStorageClass = StorageClass.OUTPUT;
		else if (location.startsWith("%I"))
			currentStorageClass = StorageClass.INPUT;
		
		// Add to scope
		if (currentStorageClass == StorageClass.GLOBAL) {
			// Located variables are only added in the non-constant walk, so CONSTANT and RETAIN
			// are not recorded for them and the attributes are always 0.
			addGlobal(ident, type, init, pos, 0);
		} else {
			if (!pou.addIO(currentStorageClass, type, ident.getText(), init, pos, 0))
				errors.add(new ParserError.IdentifierAlreadyInUse(ident,
						pou.getPouMemberByName(ident.getText()).getSourcePosition(), pos));
		}
	}
	
	/** Parse incomplete located declarations of format "<ident> AT <incompl-location>". */
	@Override
	public void caseAIncomplVarDecl(AIncomplVarDecl node) {
		if (storageClass == null)
			throw new AssertionError("Internal Error: Storage Class mustn't be null.");

		// Located variables are never constants
		if (onlyConstants)
			return;
		
		// Parse the type specification
		ParseTypeSpecification parser = new ParseTypeSpecification(pou,
				currentNamespace, lookupNamespace, sourceDescription, errors);
		node.getSpec().apply(parser);
		PlcType type = parser.getType();
		PlcOperand.RValue init = parser.getInit();
		
		TIdentifier ident = node.getIdent();
		PlcSourcePosition pos = new PlcSourcePosition(sourceDescription, ident);
		
		// Storage class follows the location prefix
		StorageClass currentStorageClass = storageClass;
		String location = node.getIncomplLocation().getText().toUpperCase();
		if (location.startsWith("%Q"))
			currentStorageClass = StorageClass.OUTPUT;
		else if (location.startsWith("%I"))
			currentStorageClass = StorageClass.INPUT;
		
		// Add to scope
		if (currentStorageClass == StorageClass.GLOBAL) {
			addGlobal(ident, type, init, pos, 0);
		} else {
			if (!pou.addIO(currentStorageClass, type, ident.getText(), init, pos, 0))
				errors.add(new ParserError.IdentifierAlreadyInUse(ident,
						pou.getPouMemberByName(ident.getText()).getSourcePosition(), pos));
		}
	}
	
	private void addGlobal(TIdentifier ident, PlcType type, PlcOperand.RValue init,
			PlcSourcePosition pos, int attributes) {
		PlcGlobalVariable var = new PlcGlobalVariable(ident.getText(), type, init, pos);
		var.setAttributes(attributes);
		// A false result is reported as a duplicate, citing where the earlier global of the same
		// name was declared.
		if (!currentNamespace.addGlobalVariable(var)) {
			PlcSourcePosition previousDefinition = currentNamespace
					.lookupIdentifier(PlcIdentifier.IdentifierClass.GLOBAL_VARIABLE, ident.getText())
					.getSourcePosition();
			errors.add(new ParserError.IdentifierAlreadyInUse(ident, previousDefinition, pos));
		}
		
	}
	
	/** Rising edge declarations are not supported. */
	@Override
	public void caseARedgeVarDecl(ARedgeVarDecl node) {
		// With assertions disabled the declaration is printed and nothing is added.
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		assert(false);
	}
	
	/** Falling edge declarations are not supported. */
	@Override
	public void caseAFedgeVarDecl(AFedgeVarDecl node) {
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		assert(false);
	}

}
