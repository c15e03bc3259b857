/*
 * Evaluates the two bounds of a subrange node as constant long expressions, resolved in the given
 * POU and namespace scope, and keeps them for getFirst and getSecond. Any other node type goes to
 * defaultCase.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.ASubrange;
import arcade.parser.plc.st.node.Node;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.util.SourceDescriptor;

import java.io.PrintWriter;
import java.util.Collection;

public class ParseRange extends DepthFirstAdapter 
{
	SourceDescriptor sourceDescription;
	Collection<ParserError> errors;
	PlcNamespace.Scope lookupNamespace;
	PlcNamespace rootNamespace;
	PlcSTProgramOrganizationUnit pou;
	/**
	 * Both are 0 until caseASubrange has run.
	 */
	long first, second;
	
	public ParseRange(PlcSTProgramOrganizationUnit pou, Collection<ParserError> errors, 
			SourceDescriptor sourceDescription, PlcNamespace.Scope lookupNamespace, PlcNamespace rootNamespace) 
	{
		this.sourceDescription = sourceDescription;
		this.errors = errors;
		this.lookupNamespace = lookupNamespace;
		this.rootNamespace = rootNamespace;
		this.pou = pou;
	}
	
	long getFirst() {
		return first;
	}
	
	long getSecond() {
		return second;
	}
	
	@Override
	public void defaultCase(Node node) {
		node.apply(new TreeDumper(new PrintWriter(System.out)));
		assert(false);
	}
	
	@Override
	public void caseASubrange(ASubrange node) {
		Long start =
				AnalyzeExpression.parseConstantLongExpression(pou, errors, sourceDescription, lookupNamespace, rootNamespace, node.getStart());
		Long end =
				AnalyzeExpression.parseConstantLongExpression(pou, errors, sourceDescription, lookupNamespace, rootNamespace, node.getEnd());
		// A bound that is not a constant long expression comes back null and is stored as 0, so a
		// range 1..N with a non-constant N yields 1 and 0.
		first = (start != null) ? start : 0;
		second = (end != null) ? end : 0;
	}
}
