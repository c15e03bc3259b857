/*
 * Flags integral variables whose abstract value is a single integer.
 * checkForConstantVariablesGlobally filters the variables of summary, then tests each one in
 * summary and, only if it is not constant there, in exitSummary. Three things pick which of the
 * four message classes is added to problems: which state shows the constant, whether the variable
 * is a function return value, and whether its address is in writtenVariables. For a written
 * variable, VariableConstant and VariableConstantAndWritten are added together, and the latter
 * entails the former.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.util.SourcePosition;

import java.util.List;
import java.util.Set;

public class ConstantVariableChecker {
    /**
     * A null summary reports nothing; exitSummary is consulted only for variables that are not
     * already a single integer in summary.
     */
    public void checkForConstantVariablesGlobally(AbstractionState summary,
                                                 AbstractionState exitSummary,
                                                 Set<Integer> writtenVariables, List<Problem> problems) {

        if (summary == null)
            return;
        for (PlcVariable var : summary.getVariables()) {
            // Input and in-out variables are never reported.
            if ((var.getStorageType() == StorageClass.INPUT)
                    || (var.getStorageType() == StorageClass.INOUT)) {
                continue;
            }

            PlcSourcePosition pos = var.getSourcePosition();

            // Variables without a source position, or with an internal one, have nowhere to be
            // reported and are skipped.
            if ((pos == null) || pos.isInternal()) {
                continue;
            }

            if (!isValid(var))
                continue;

            AbstractValue val = summary.projectToAbstractValue(var);

            // Not constant in summary: a single value in exitSummary is reported instead, as a
            // function that always returns it for a return-value variable, or otherwise as
            // constant at the end of the cycle.
            if (!val.isSingleInteger()) {
                val = exitSummary.projectToAbstractValue(var);
                if (!val.isSingleInteger()) {
                    continue;
                }
                else {//May be a function that always returns the same value
                    if (var.testAttribute(PlcIdentifier.ATTR_FUNCTION_RETURN_VALUE)) {
                        problems.add(new ConstantReturn(var.getIdentifierName(), val.prettyPrintValue(var.getType()), pos));
                    }
                    else {
                        problems.add(new EndOfCycleConstant(var.getFullyQualifiedName(), val.prettyPrintValue(var.getType()), pos));
                    }
                }
            }
            else {
                // Return-value variables are named by their identifier name, while every other
                // message uses the fully qualified name.
                if (var.testAttribute(PlcIdentifier.ATTR_FUNCTION_RETURN_VALUE)) {
                    problems.add(new ConstantReturn(var.getIdentifierName(), val.prettyPrintValue(var.getType()), pos));
                }
                else {
                    // A variable constant in summary always gets VariableConstant, plus
                    // VariableConstantAndWritten when its address appears in writtenVariables.
                    problems.add(new VariableConstant(var.getFullyQualifiedName(), val.prettyPrintValue(var.getType()), pos));
                    if (writtenVariables.contains(var.getAddress())) {
                        problems.add(new VariableConstantAndWritten(var.getFullyQualifiedName(), val.prettyPrintValue(var.getType()), pos));
                    }
                }
            }
        }
    }

    /**
     * Only integral types qualify, and variables already marked constant or internal are excluded.
     */
    private boolean isValid(PlcVariable var) {
        if (!(var.getType() instanceof PlcType.IntegralType))
            return false;
        if (var.testAttribute(PlcIdentifier.ATTR_CONSTANT) || var.testAttribute(PlcIdentifier.ATTR_INTERNAL) )
            return false;
        return true;
    }

    public static class EndOfCycleConstant extends StaticAnalysisProblem.Message {
        public EndOfCycleConstant(String varname, String constant, SourcePosition pos) {
            super("Variable " + varname + " has the constant value " + constant + " at the end of the cycle", pos);
        }
        @Override
        public String getProblemIdentifier() {
            return "end-cycle-var-constant";
        }
    }

    public static class ConstantReturn extends StaticAnalysisProblem.Message {
        public ConstantReturn(String varname, String constant, SourcePosition pos) {
            super("Function " + varname + " always returns " + constant, pos);
        }
        @Override
        public String getProblemIdentifier() {
            return "function-always-returns";
        }
    }

    public static class VariableConstant extends StaticAnalysisProblem.Message {
        public VariableConstant(String varname, String constant, SourcePosition pos) {
            super("Variable " + varname + " has the constant value " + constant + " and thus could be declared as a constant", pos);
        }
        @Override
        public String getProblemIdentifier() {
            return "var-constant";
        }


        /**
         * A VariableConstantAndWritten at the same source position entails this message, so the
         * more specific finding covers it; other problems use the inherited rule.
         */
        @Override
        public boolean isEntailedBy(Problem p) {
            if (!(p instanceof VariableConstantAndWritten)) {
                return super.isEntailedBy(p);
            }
            if (!p.getSourcePosition().equals(getSourcePosition())) {
                return false;
            }
            return true;
        }
    }

    public static class VariableConstantAndWritten extends StaticAnalysisProblem.Message {
        public VariableConstantAndWritten(String varname, String constant, SourcePosition pos) {
            super("Variable " + varname + " has the constant value " + constant + " and is written during the program execution", pos);
        }
        @Override
        public String getProblemIdentifier() {
            return "var-constant-written";
        }

    }

}
