/*
 * Warns about CASE labels whose values were already covered by earlier labels of the same CASE
 * statement. checkCaseStatement walks every label of every case element in source order, turns
 * each into an interval set through CaseListElemAnalyzer and compares it with the union of all
 * earlier labels. A fully contained value gives a "tested before" warning and a partial overlap
 * gives a "might have been tested" warning. Labels that cannot be reduced to integer intervals
 * become constNil and are left out of both checks.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.ACase2Statement;
import arcade.parser.plc.st.node.ACaseElementRewritten;
import arcade.parser.plc.st.node.AConstantCaseListElement;
import arcade.parser.plc.st.node.AEnumCaseListElement;
import arcade.parser.plc.st.node.ASubrange;
import arcade.parser.plc.st.node.ASubrangeCaseListElement;
import arcade.parser.plc.st.node.AVariableCaseListElement;
import arcade.parser.plc.st.node.PCaseElementRewritten;
import arcade.parser.plc.st.node.PCaseListElement;
import arcade.simulator.plc.PlcEnumValue;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcIdentifier.IdentifierClass;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.RValue;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.abstractiondomain.intervalsets.IntervalSet;

public class SwitchChecker {

    /**
     * check the case-statement for values that have already been tested by
     * previous cases
     * 
     * @param node
     */
    public static void checkCaseStatement(SemanticAnalyzer semanticAnalyzer, ACase2Statement node, PlcType condType) {
        // Holds the union of every label seen so far, across all case elements, so a repeat is
        // caught both inside one list and in a later element.
        AbstractValue values = new IntervalSet();

        for (PCaseElementRewritten pcaseElem : node.getCases()) {
            ACaseElementRewritten caseElem = (ACaseElementRewritten) pcaseElem;

            for (PCaseListElement caseListElem : caseElem.getList()) {
                AbstractValue value = CaseListElemAnalyzer.toAbstractValue(caseListElem, semanticAnalyzer);

                // Bottom values come from labels that were not analyzed; they are not compared.
                if (!value.isBottomElement()) {
                    // Example: earlier labels 1..5 and current label 3 give {3} SUBSETEQ {1..5},
                    // which could be true, so the full-repeat warning is issued.
                    if (value.binary_operation(OP2.SUBSETEQ, values).toTernary().couldBeTrue()) {
                        semanticAnalyzer.errors.add(new ParserError.SemanticWarning.SwitchCasesWarning("value " +
                                value.prettyPrintValue(condType) + " has been tested before",
                                FirstTokenFromTree.apply(caseListElem), semanticAnalyzer.sourceDescription));
                    }else {
                        // Example: earlier labels 1..5 and current label 4..8 are not a subset,
                        // but their MEET is 4..5, which is not bottom, so the partial warning is
                        // issued.
                        if(!values.binary_operation(OP2.MEET, value).isBottomElement()) {
                            // values have been tested partially before
                            semanticAnalyzer.errors.add(new ParserError.SemanticWarning.SwitchCasesWarning("values might have been tested before",
                                    FirstTokenFromTree.apply(caseListElem), semanticAnalyzer.sourceDescription));
                        }
                    }
                }

                // The join runs even after a warning, so later labels are compared against
                // everything seen before them.
                values = values.binary_operation(OP2.JOIN, value);
            }
        }
    }

    public static class CaseListElemAnalyzer extends DepthFirstAdapter {
        /**
         * Set by whichever case method matches the single label this analyzer is applied to.
         */
        AbstractValue result;
        SemanticAnalyzer semanticAnalyzer;

        CaseListElemAnalyzer(SemanticAnalyzer semanticAnalyzer) {
            this.semanticAnalyzer = semanticAnalyzer;
        }

        @Override
        public void caseAConstantCaseListElement(AConstantCaseListElement node) {
            RValue rvalue = ParseConstantLiteral.parse(node.getValue(), semanticAnalyzer.sourceDescription);
            if (rvalue.getElementaryType().isAnyBitOrInt()) {
                // Only bit and integer literals become a single-value set.
                result = new IntervalSet(rvalue.asAbstractValue(Interval.domain));
            } else {
                // other types are not yet supported
                result = IntervalSet.constNil;
            }
        }

        @Override
        public void caseAEnumCaseListElement(AEnumCaseListElement node) {
            PlcIdentifier ident = semanticAnalyzer.lookupNamespace.lookupIdentifier(IdentifierClass.ENUM_VALUE, node.getValue().getText());
            // An unknown enum value yields constNil here; SemanticAnalyzer's own handler for the
            // same label throws instead.
            if (ident == null) {
                result = IntervalSet.constNil;
                return;
            }

            PlcEnumValue ev = ident.asEnumvalue();
            assert (ev != null);
            result = new IntervalSet(new Interval(ev.getValue(), ev.getValue(), false, false));
        }

        @Override
        public void caseASubrangeCaseListElement(ASubrangeCaseListElement node) {
            ASubrange subrange = (ASubrange) node.getValue();
            // A null bound means the expression did not reduce to a constant, so the range is not
            // analyzed.
            Long start = AnalyzeExpression.parseConstantLongExpressionSilent(semanticAnalyzer, subrange.getStart());
            Long end = AnalyzeExpression.parseConstantLongExpressionSilent(semanticAnalyzer, subrange.getEnd());

            if (start != null && end != null) {
                result = new IntervalSet(new Interval(start, end, false, false));
            } else {
                // non-constant bounds are not analyzed
                result = IntervalSet.constNil;
            }
        }

        @Override
        public void caseAVariableCaseListElement(AVariableCaseListElement node) {
            // Runs a full expression analysis on the shared analyzer. SemanticAnalyzer parses the
            // same label again when it later visits the case elements.
            PlcOperand value = AnalyzeExpression.parseExpression(semanticAnalyzer, node.getValue());
            if (value.isConstant() && value.getElementaryType().isAnyBitOrInt()) {
                result = new IntervalSet(new Interval(value.asLong(), value.asLong(), false, false));
            } else {
                // non-constant values are not analyzed
                result = IntervalSet.constNil;
            }
        }

        public static AbstractValue toAbstractValue(PCaseListElement caseListElem, SemanticAnalyzer semanticAnalyzer) {
            // A fresh analyzer per label keeps one label's result from carrying over to the next.
            CaseListElemAnalyzer caseListAnalyzer = new CaseListElemAnalyzer(semanticAnalyzer);
            caseListElem.apply(caseListAnalyzer);
            return caseListAnalyzer.result;
        }

    }
}
