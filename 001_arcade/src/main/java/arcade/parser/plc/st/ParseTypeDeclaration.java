/*
 * Handles one TYPE ... END_TYPE block. It registers each declared type in currentNamespace as a
 * named alias of the type built from its specification. The specification is resolved through
 * lookupNamespace. A name already used by a type in currentNamespace is reported as an error and
 * skipped. The keyword tokens are visited as no-ops, and any other node type falls to defaultCase.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.ATypeDeclaration;
import arcade.parser.plc.st.node.Node;
import arcade.parser.plc.st.node.TEndtype;
import arcade.parser.plc.st.node.TType;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcType;
import arcade.util.SourceDescriptor;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Processes the "TYPE statementlist ENDTYPE" part
 * of a plc program.
 */
public class ParseTypeDeclaration extends DepthFirstAdapter {
	PlcNamespace currentNamespace;
	PlcNamespace.Scope lookupNamespace;
	SourceDescriptor sourceDescription;
	Collection<ParserError> errors;

	public ParseTypeDeclaration(PlcNamespace currentNamespace, PlcNamespace.Scope lookupNamespace, SourceDescriptor sourceDescription,
			Collection<ParserError> errors) {
		this.currentNamespace = currentNamespace;
		this.lookupNamespace = lookupNamespace;
		this.sourceDescription = sourceDescription;
		this.errors = errors;
	}
	
	@Override
	public void defaultCase(Node node) {
		// This method is called for every node if no
		// specialized case-method is defined. Such nodes
		// are unexpected here: dump the tree and fail
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		assert(false);
	}

	/**
	 * The keyword tokens have no work to do, but they need their own cases so that they do not
	 * reach defaultCase.
	 */
	@Override
	public void caseTEndtype(TEndtype node) {
		return;
	}

	@Override
	public void caseTType(TType node) {
		return;
	}

	@Override
	public void caseATypeDeclaration(ATypeDeclaration node) {
		// Only the TYPE identifiers of currentNamespace are checked; names in enclosing or
		// imported namespaces do not count as duplicates.
		PlcIdentifier ident
			= currentNamespace.lookupIdentifier(PlcIdentifier.IdentifierClass.TYPE, node.getName().getText());
		if (ident != null) {
			PlcSourcePosition pos
				= new PlcSourcePosition(sourceDescription, node);
			errors.add(new ParserError.IdentifierAlreadyInUse(node.getName(), ident.getSourcePosition(), pos));
			return;
		}
		ParseTypeSpecification parser = new ParseTypeSpecification(
				null, currentNamespace, 
				lookupNamespace, sourceDescription, errors);
		node.getSpec().apply(parser);
			
		PlcType anonym_type = parser.getType();
		// The specification is expected to carry no initial value; this is checked only when
		// assertions are enabled.
		assert parser.getInit() == null;
		
		// The alias takes its position from the name token, while the duplicate error above
		// reports the position of the whole declaration.
		PlcType type = anonym_type.createAlias(
				node.getName().getText(),
				new PlcSourcePosition(sourceDescription, node.getName()));
		currentNamespace.addType(type);
	}
}
