/*
 * After a node's children are visited, replaces a plain-identifier variable that the lookup scope
 * resolves as an ENUM_VALUE with an enum node. This applies both in expressions and in case-list
 * labels. The new TEnumeratedValue token copies the identifier's text, line and position, so later
 * errors still point at the source.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AEnumCaseListElement;
import arcade.parser.plc.st.node.AEnumExpression;
import arcade.parser.plc.st.node.AIdentifierVariable;
import arcade.parser.plc.st.node.AVariableCaseListElement;
import arcade.parser.plc.st.node.AVariableExpression;
import arcade.parser.plc.st.node.PVariable;
import arcade.parser.plc.st.node.TEnumeratedValue;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;

public class EnumRewriter extends DepthFirstAdapter {
	PlcNamespace.Scope lookupNamespace;
	ProgramOrganizationUnitWithScope currentPou;
	
	public EnumRewriter(
			PlcNamespace.Scope lookupNamespace,
			ProgramOrganizationUnitWithScope pou) {
		this.lookupNamespace = lookupNamespace;
		this.currentPou = pou;
	}

	@Override
	public void outAVariableExpression(AVariableExpression node) {
		PVariable var = node.getVar();
		if (var instanceof AIdentifierVariable) {
			AIdentifierVariable identVar = (AIdentifierVariable)var;
			
			// Even with the ENUM_VALUE class passed in, the result's class is checked again, so a
			// hit of any other class leaves the node unchanged.
			PlcIdentifier ident = lookupNamespace.lookupIdentifier(
					PlcIdentifier.IdentifierClass.ENUM_VALUE, identVar.getName().getText());
			if (ident != null && ident.getIdentifierClass() == PlcIdentifier.IdentifierClass.ENUM_VALUE) {
				// Only AIdentifierVariable nodes are rewritten; array and other variable forms are
				// never turned into enum values here.
				node.replaceBy(new AEnumExpression(
						new TEnumeratedValue(identVar.getName().getText(),
								identVar.getName().getLine(), identVar.getName().getPos())));
			}
		}
	}

	@Override
	public void outAVariableCaseListElement(AVariableCaseListElement node) {
		PVariable var = node.getValue();
		if (var instanceof AIdentifierVariable) {
			AIdentifierVariable identVar = (AIdentifierVariable)var;
			
			PlcIdentifier ident = lookupNamespace.lookupIdentifier(
					PlcIdentifier.IdentifierClass.ENUM_VALUE, identVar.getName().getText());
			if (ident != null && ident.getIdentifierClass() == PlcIdentifier.IdentifierClass.ENUM_VALUE) {
				// Case labels get the same rewrite, so a label that names an enum value becomes an
				// AEnumCaseListElement.
				node.replaceBy(new AEnumCaseListElement(
						new TEnumeratedValue(identVar.getName().getText(),
								identVar.getName().getLine(), identVar.getName().getPos())));
			}
		}
	}

}
