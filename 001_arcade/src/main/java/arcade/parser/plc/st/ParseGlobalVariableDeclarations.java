/*
 * Registers global variables in a namespace while walking declaration nodes from the syntax tree.
 * For each declaration, `ParseTypeSpecification` resolves the type and the optional initial value
 * once. Every identifier in that declaration then becomes a `PlcGlobalVariable` that shares them,
 * and it is marked constant when the visitor was built with `isConstant`. Name clashes are
 * appended to the caller's error collection, and the walk carries on.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AInitVarDecl;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.simulator.plc.PlcGlobalVariable;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.util.SourceDescriptor;

import java.util.Collection;

public class ParseGlobalVariableDeclarations extends DepthFirstAdapter {
	/**
	 * Scope used to resolve type names, separate from `currentNamespace`, where the new variables
	 * are added.
	 */
	PlcNamespace.Scope lookupNamespace;
	PlcNamespace currentNamespace;
	SourceDescriptor sourceDescription;
	/**
	 * Shared with the caller; errors are only appended, so one collection can gather errors from
	 * several parsers.
	 */
	final Collection<ParserError> errors;
	boolean isConstant;

	public ParseGlobalVariableDeclarations(boolean isConstant, PlcNamespace currentNamespace, PlcNamespace.Scope lookupNamespace, SourceDescriptor sourceDescription, Collection<ParserError> errors) {
		this.lookupNamespace = lookupNamespace;
		this.sourceDescription = sourceDescription;
		this.errors = errors;
		this.currentNamespace = currentNamespace;
		this.isConstant = isConstant;
	}

	@Override
	public void caseAInitVarDecl(AInitVarDecl node) {
		// A null first argument is passed here, and the type parser works within the same
		// namespaces, source and error list as this visitor.
		ParseTypeSpecification parser = new ParseTypeSpecification(null, this.currentNamespace, this.lookupNamespace, this.sourceDescription, this.errors);
		node.getSpec().apply(parser);
		PlcType type = parser.getType();
		PlcOperand.RValue init = parser.getInit();

		// For a declaration such as "a, b : INT := 3", both variables get the same type and
		// initial-value objects.
		for (TIdentifier ident : node.getList()) {
			PlcSourcePosition pos = new PlcSourcePosition(this.sourceDescription, ident);
			final PlcGlobalVariable var = new PlcGlobalVariable(ident.getText(), type, init, pos);
			if (this.isConstant) {
				// constant attribute
				var.setAttributes(PlcIdentifier.ATTR_CONSTANT);
			}
			// A false return means the name is already taken, and the earlier definition's
			// position is looked up so that the error can point at both sites. The clashing
			// variable is not added, and later identifiers in the list are still processed.
			if (!this.currentNamespace.addGlobalVariable(var)) {
				PlcSourcePosition previousDefinition = this.currentNamespace
					.lookupIdentifier(PlcIdentifier.IdentifierClass.GLOBAL_VARIABLE, ident.getText())
					.getSourcePosition();
				this.errors.add(new ParserError.IdentifierAlreadyInUse(ident, previousDefinition, pos));
			}
		}
	}
}
