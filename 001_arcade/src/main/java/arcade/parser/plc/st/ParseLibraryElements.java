package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.ABody;
import arcade.parser.plc.st.node.AConfigLibraryElementDeclaration;
import arcade.parser.plc.st.node.AConstantConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.AFunctionLibraryElementDeclaration;
import arcade.parser.plc.st.node.AFunctionblockLibraryElementDeclaration;
import arcade.parser.plc.st.node.AGlobalLibraryElementDeclaration;
import arcade.parser.plc.st.node.ANamespaceHName;
import arcade.parser.plc.st.node.ANamespaceLibraryElementDeclaration;
import arcade.parser.plc.st.node.AProgramLibraryElementDeclaration;
import arcade.parser.plc.st.node.AStart;
import arcade.parser.plc.st.node.AStatementList;
import arcade.parser.plc.st.node.ATypeLibraryElementDeclaration;
import arcade.parser.plc.st.node.AUsingDirective;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.PBody;
import arcade.parser.plc.st.node.PConstantOrRetainOrNonRetain;
import arcade.parser.plc.st.node.PNamespaceHName;
import arcade.parser.plc.st.node.PUsingDirective;
import arcade.parser.plc.st.node.PVariableDeclarations;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.parser.plc.st.node.Token;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;
import arcade.util.SourceDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

public class ParseLibraryElements extends DepthFirstAdapter {
	PlcProgram plc;
	PlcNamespace currentNamespace;
	/**
	 * Scope stack used to resolve names; entering a namespace pushes onto it, and leaving restores
	 * it to the mark taken on entry.
	 */
	PlcNamespace.Scope lookupNamespace;
	SourceDescriptor sourceDescription;
	/**
	 * Marks of lookupNamespace, one per open namespace block, so nested blocks unwind in reverse
	 * order.
	 */
	Stack<Integer> namespaces;
	/**
	 * POUs in declaration order; pass2 and semantic analysis both process them in this order.
	 */
	Vector<PouSkeleton> pous;
	Collection<ParserError> errors;
	Map<Token, ArrayList<Pragma>> pragmaMap;
	Dialect dialect;

	private static class PouSkeleton {
		public PlcSTProgramOrganizationUnit pou;
		public LinkedList<PVariableDeclarations> vars;
		public ArrayList<Pragma> pragmas;
		public PBody body;

		public PouSkeleton(PlcSTProgramOrganizationUnit pou, LinkedList<PVariableDeclarations> vars, PBody body,
				ArrayList<Pragma> pragmas) {
			this.pou = pou;
			this.vars = vars;
			this.body = body;
			this.pragmas = pragmas;
		}
	}

	public ParseLibraryElements(SourceDescriptor sourceDescription, PlcProgram plc, Dialect dialect,
			Map<Token, ArrayList<Pragma>> pragmaMap, Collection<ParserError> errors) {
		this.plc = plc;
		this.pragmaMap = pragmaMap;
		this.dialect = dialect;
		currentNamespace = plc.getGlobalNamespace();
		lookupNamespace = new PlcNamespace.Scope(currentNamespace);
		namespaces = new Stack<>();
		pous = new Vector<>();
		this.sourceDescription = sourceDescription;
		this.errors = errors;
	}

	public Collection<ParserError> getErrors() {
		return errors;
	}

	@Override
	public void inAStart(AStart node) {
		// statements at this level are not allowed
		// report them, but don't abort parsing
		if (node.getStatement().size() != 0)
			errors.add(new ParserError.SyntaxError("Top-level statement ignored. Missing POU declaration?",
					PlcSourcePosition.firstTokenfromTree(sourceDescription, node)));
	}

	/**
	 * Functions are checked against the FUNCTION identifier class and other POUs against TYPE,
	 * only in currentNamespace. On a clash the error records both positions and the POU is
	 * dropped, so it never reaches pass2.
	 */
	private void addProgramOrganizationUnit(PlcSTProgramOrganizationUnit pou, TIdentifier token,
			LinkedList<PVariableDeclarations> vars, PBody body, ArrayList<Pragma> pragmas) {
		PlcIdentifier ident = null;
		if (pou.getPouType() == ProgramOrganizationUnit.Type.FUNCTION)
			ident = currentNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, pou.getIdentifierName());
		else
			ident = currentNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, pou.getIdentifierName());

		if (ident != null) {
			PlcSourcePosition pos = new PlcSourcePosition(sourceDescription, token);

			errors.add(new ParserError.IdentifierAlreadyInUse(token, ident.getSourcePosition(), pos));
		} else {
			plc.addProgramOrganizationUnit(currentNamespace, pou);
			pous.add(new PouSkeleton(pou, vars, body, pragmas));
		}
	}

	/**
	 * Every variable declaration is first applied with the flag true, and only after all of them
	 * are done is each applied again with false. Both walks use the POU's own scope and its top
	 * namespace.
	 */
	private void parsePouPass2(PouSkeleton skeleton) {
		PlcNamespace.Scope scope = skeleton.pou.getNamespaceScope();

		for (PVariableDeclarations vardecl : skeleton.vars)
			vardecl.apply(new ParseVariableDeclarations(true, scope.peek(), scope, skeleton.pou, sourceDescription,
					errors));
		for (PVariableDeclarations vardecl : skeleton.vars)
			vardecl.apply(new ParseVariableDeclarations(false, scope.peek(), scope, skeleton.pou, sourceDescription,
					errors));

		PlcNamespace.Scope savedLookup = lookupNamespace;
		lookupNamespace = scope;
		try {
			doPragmas(skeleton.pragmas, skeleton.pou);
		} finally {
			lookupNamespace = savedLookup;
		}
		// Enum rewriting runs before switch rewriting, and both run before the body is stored. The
		// cast assumes the body node is an ABody.
		skeleton.body.apply(new EnumRewriter(scope, skeleton.pou));
		skeleton.body.apply(new SwitchRewriter(errors, dialect.supportLabels(), sourceDescription));
		skeleton.pou.setBody((AStatementList) ((ABody) skeleton.body).getStatementList());
	}

	private void analyzeSemantics(PlcSTProgramOrganizationUnit pou) {
		pou.getBody().apply(new SemanticAnalyzer(errors, pou, plc.getGlobalNamespace(), sourceDescription));
	}

	/**
	 * second pass over the PLC global objects AKA "library". Here we process local
	 * variable declarations of the POUs.
	 */
	public void pass2() {
		// Every POU finishes its declarations before any body is analyzed, so analyzing one body
		// sees the declarations of all POUs.
		for (PouSkeleton pou : pous)
			parsePouPass2(pou);

		// third pass: type checking of the pou body.
		for (PouSkeleton pou : pous)
			analyzeSemantics(pou.pou);

		plc.addProblems2(errors);
	}

	/**
	 * Searches the whole lookup scope, not only currentNamespace. With existing true, used for
	 * usings, an unknown name throws UnknownIdentifier. With existing false, used for namespace
	 * blocks, an unknown name creates a new namespace inside currentNamespace, and a visible name
	 * is reopened. A name that exists but is not a namespace always throws IncorrectType.
	 */
	private PlcNamespace stringToNamespace(boolean existing, String namespaceName, Token token, Node node) {
		PlcIdentifier namespace_ident = lookupNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.NAMESPACE,
				namespaceName);
		PlcNamespace namespace;
		if (namespace_ident == null) {
			if (existing)
				throw new ParserError.UnknownIdentifier(token, sourceDescription);
			namespace = new PlcNamespace(namespaceName, new PlcSourcePosition(sourceDescription, node));
			currentNamespace.addNamespace(namespace);
		} else {
			namespace = namespace_ident.asNamespace();
			if (namespace == null)
				throw new ParserError.IncorrectType(token, "NAMESPACE", namespace_ident.getIdentifierClass().toString(),
						sourceDescription);
		}

		return namespace;
	}

	/**
	 * Pushes each named namespace onto the given scope in source order and returns that same scope
	 * object. A null list leaves the scope unchanged, and an unknown name throws out of the walk.
	 */
	PlcNamespace.Scope addUsingsToLookup(PlcNamespace.Scope lookup, LinkedList<PUsingDirective> usings, Node node) {
		// process usings
		if (usings != null) {
			for (PUsingDirective using : usings) {
				LinkedList<PNamespaceHName> names = ((AUsingDirective) using).getNames();
				for (PNamespaceHName name : names) {
					Token using_hname = ((ANamespaceHName) name).getName();
					PlcNamespace using_namespace = stringToNamespace(true, using_hname.getText(), using_hname, node);
					lookup.push(using_namespace);
				}
			}
			return lookup;
		} else
			return lookup;
	}

	@Override
	public void inANamespaceLibraryElementDeclaration(ANamespaceLibraryElementDeclaration node) {
		// The mark is taken before the usings and the namespace are pushed, so restoring it on
		// exit removes both.
		namespaces.push(lookupNamespace.mark());
		ANamespaceHName hname = (ANamespaceHName) node.getName();
		Token namespaceName = hname.getName();

		PlcNamespace namespace = stringToNamespace(false, namespaceName.getText(), namespaceName, node);

		// process usings
		addUsingsToLookup(lookupNamespace, node.getUsing(), node);

		// redirect currentNamespace
		lookupNamespace.push(namespace);
		currentNamespace = namespace;
	}

	@Override
	public void outANamespaceLibraryElementDeclaration(ANamespaceLibraryElementDeclaration node) {
		// After restoring, the top of the scope is taken as the enclosing namespace to add
		// elements to.
		lookupNamespace.restore(namespaces.pop());
		currentNamespace = lookupNamespace.peek();
	}

	@Override
	public void caseANamespaceLibraryElementDeclaration(ANamespaceLibraryElementDeclaration node) {
		super.caseANamespaceLibraryElementDeclaration(node);
	}

	private void doPragmas(ArrayList<Pragma> pragmas, ProgramOrganizationUnitWithScope pou) {
		if (pragmas != null) {
			for (Pragma pragma : pragmas) {
				if (pragma instanceof Pragma.Unknown)
					errors.add(new ParserError.SyntaxError("unknown pragma",
							new PlcSourcePosition(sourceDescription, ((Pragma.Unknown) pragma).token)));
				else if (pragma instanceof Pragma.PreCondition) {
					Pragma.PreCondition precondition = (Pragma.PreCondition) pragma;
					PlcOperand condition = AnalyzeExpression.parseExpression(pou, errors, sourceDescription,
							lookupNamespace, null, precondition.condition);
					pou.addInvariant(new ProgramOrganizationUnit.Invariant(
							ProgramOrganizationUnit.Invariant.Type.PRECONDITION, precondition.checked, condition));
				} else if (pragma instanceof Pragma.PostCondition) {
					Pragma.PostCondition postcondition = (Pragma.PostCondition) pragma;
					PlcOperand condition = AnalyzeExpression.parseExpression(pou, errors, sourceDescription,
							lookupNamespace, null, postcondition.condition);
					pou.addInvariant(new ProgramOrganizationUnit.Invariant(
							ProgramOrganizationUnit.Invariant.Type.POSTCONDITION, postcondition.checked, condition));
				} else if (pragma instanceof Pragma.ContextSensitive) {
					Pragma.ContextSensitive cpragma = (Pragma.ContextSensitive) pragma;
					// attribute bit 64: context sensitive
					pou.setAttribute(PlcIdentifier.ATTR_STATIC_ANALYSIS_CONTEXT_SENSITIVE, cpragma.contextSensitive);
				} else if (pragma instanceof Pragma.SetDialect) {
					Pragma.SetDialect spragma = (Pragma.SetDialect) pragma;
					// Replaces the dialect for the rest of pass2, not only for this POU.
					dialect = spragma.dialect;
				} else if (pragma instanceof Pragma.Deprecated) {
					// attribute bit 8: deprecated
					pou.setAttributes(PlcIdentifier.ATTR_DEPRECATED);
				}
			}
		}
	}

	@Override
	public void caseAProgramLibraryElementDeclaration(AProgramLibraryElementDeclaration node) {
		PlcSourcePosition position = PlcSourcePosition.fromTree(sourceDescription, node);

		// The clone keeps this POU's usings out of the shared scope for later elements, and it
		// becomes the POU's own scope.
		PlcNamespace.Scope newLookup = lookupNamespace.clone();
		addUsingsToLookup(newLookup, node.getUsing(), node);

		PlcSTProgramOrganizationUnit pou = new PlcSTProgramOrganizationUnit(plc, newLookup,
				ProgramOrganizationUnit.Type.PROGRAM, node.getName().getText(), position);
		PlcSourcePosition bodyRange = PlcSourcePosition.fromTree(sourceDescription, node.getBody());
		pou.setBodyRange(bodyRange);
		addProgramOrganizationUnit(pou, node.getName(), node.getVars(), node.getBody(), pragmaMap.get(node.getProgram()));
	}

	@Override
	public void caseAFunctionblockLibraryElementDeclaration(AFunctionblockLibraryElementDeclaration node) {
		PlcSourcePosition position = PlcSourcePosition.fromTree(sourceDescription, node);

		PlcNamespace.Scope newLookup = lookupNamespace.clone();
		addUsingsToLookup(newLookup, node.getUsing(), node);

		PlcSTProgramOrganizationUnit pou = new PlcSTProgramOrganizationUnit(plc, newLookup,
				ProgramOrganizationUnit.Type.FUNCTION_BLOCK, node.getName().getText(), position);
		PlcSourcePosition bodyRange = PlcSourcePosition.fromTree(sourceDescription, node.getBody());
		pou.setBodyRange(bodyRange);
		addProgramOrganizationUnit(pou, node.getName(), node.getVars(), node.getBody(),
				pragmaMap.get(node.getFunctionblock()));
	}

	@Override
	public void caseAFunctionLibraryElementDeclaration(AFunctionLibraryElementDeclaration node) {
		// determine function return type
		ParseTypeSpecification parser = new ParseTypeSpecification(null, currentNamespace, lookupNamespace,
				sourceDescription, errors);
		PlcType returnType = PlcType.fromElementaryType(PlcElementaryType.VOID);
		if (node.getType() != null) {
			node.getType().apply(parser);
			returnType = parser.getType();
		}

		PlcNamespace.Scope newLookup = lookupNamespace.clone();
		addUsingsToLookup(newLookup, node.getUsing(), node);

		PlcSourcePosition position = PlcSourcePosition.fromTree(sourceDescription, node);

		PlcSTProgramOrganizationUnit pou = new PlcSTProgramOrganizationUnit(plc, newLookup, returnType,
				node.getName().getText(), new PlcSourcePosition(sourceDescription, node.getName()), position);
		PlcSourcePosition bodyRange = PlcSourcePosition.fromTree(sourceDescription, node.getBody());
		pou.setBodyRange(bodyRange);
		addProgramOrganizationUnit(pou, node.getName(), node.getVars(), node.getBody(), pragmaMap.get(node.getFunction()));
	}

	@Override
	public void caseATypeLibraryElementDeclaration(ATypeLibraryElementDeclaration node) {
		PlcSourcePosition position = PlcSourcePosition.fromTree(sourceDescription, node);
		// Type declarations are entered into currentNamespace immediately during this walk, unlike
		// POUs, which wait for pass2.
		node.apply(new ParseTypeDeclaration(currentNamespace, lookupNamespace, sourceDescription, errors));
		plc.addNonPOULibraryElementPosition(position);
	}

	/**
	 * Returns true as soon as one modifier is CONSTANT; an empty list gives false.
	 */
	protected boolean checkModifiers(LinkedList<PConstantOrRetainOrNonRetain> nodes) {
		for (PConstantOrRetainOrNonRetain node : nodes) {
			if (node instanceof AConstantConstantOrRetainOrNonRetain)
				return true;
		}
		return false;
	}

	@Override
	public void caseAGlobalLibraryElementDeclaration(AGlobalLibraryElementDeclaration node) {
		PlcSourcePosition position = PlcSourcePosition.fromTree(sourceDescription, node);
		plc.addNonPOULibraryElementPosition(position);
		boolean isConstant = checkModifiers(node.getModifier());
		ParseGlobalVariableDeclarations parser = new ParseGlobalVariableDeclarations(isConstant, currentNamespace,
				lookupNamespace, sourceDescription, errors);
		node.apply(parser);
	}

	@Override
	public void caseAConfigLibraryElementDeclaration(AConfigLibraryElementDeclaration node) {
		// Only the source range of a configuration is recorded; its contents are not walked.
		PlcSourcePosition position = PlcSourcePosition.fromTree(sourceDescription, node);
		plc.addNonPOULibraryElementPosition(position);
	}
}
