/*
 * Detects variables whose possible values after a restart exceed those seen before the first
 * restart, for programs that declare retained variables. checkResults receives an edge and two
 * states: r, printed as the values before the first restart, and r2, printed as the values after a
 * restart. It collects the variables that the edge's instruction reads, using VariableCollector
 * and expanding references to their targets. It then reports each variable whose value in r2
 * cannot be a subset of its value in r. The wrapper obtained in the constructor is used both for
 * the retain flag and for resolving references.
 */
package arcade.staticanalyzer.plc.problems;

import arcade.core.Problem;
import arcade.core.Ternary;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.plc.PlcProgramWrapper;
import arcade.staticanalyzer.plc.StaticAnalysisProblem;
import arcade.staticanalyzer.plc.abstractDomain.AbstractionState;
import arcade.staticanalyzer.plc.core.PlcDFSOperandVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RetainChangedChecker {

    /**
     * This is computed once in the constructor. It lets every call to checkResults return at once
     * for programs without retained variables.
     */
    private final boolean containsRetains;

    protected final PlcProgramWrapper ppw;

    public RetainChangedChecker(PlcStaticAnalyzedProgram program) {
        // This cast requires the analyzed program to be a PlcProgramWrapper; any other type raises
        // a ClassCastException here.
        this.ppw = (PlcProgramWrapper) program.program;
        this.containsRetains = ppw.containsRetains();
    }

    public class RetainChenged extends StaticAnalysisProblem.Message {

        public RetainChenged(PlcVariable v, AbstractValue previousAv, AbstractValue newAv, PlcSourcePosition pos) {
            super("Variable " + v.getIdentifierName() + " may assume values " + newAv.prettyPrintValue(v.getType()) + " after restart. It only assumes " + previousAv.prettyPrintValue(v.getType()) + " before first restart.", pos);
        }

        @Override
        public String getProblemIdentifier() {
            return "retain-changed";
        }

    }

    public void checkResults(SAEdge e, AbstractionState r, AbstractionState r2, List<Problem> problems) {

        if (!containsRetains) {
            // Nothing to do
            return;
        }

        if (r2 == null) {
            // Nothing to do
            return;
        }

        // When the whole r2 state is a subset of r, the per-variable comparison is skipped.
        if (r2.isSubset(r)) {
            // TODO all could be missified depending of the edge
            return;
        }

        if (!e.hasInstruction()) {
            return;
        }

        PlcIRInstruction instr = e.getInstruction();
        Set<PlcVariable> vars;
        // Only assignments, array indexing, branches and calls are examined. Each helper returns
        // the set of variables that instruction reads, and any other instruction kind ends the
        // check.
        if (instr instanceof PlcIRInstruction.Assign) {
            PlcIRInstruction.Assign assignment = (PlcIRInstruction.Assign) instr;
            vars = checkInstruction(assignment);
        } else if (instr instanceof PlcIRInstruction.ArrayIndex) {
            PlcIRInstruction.ArrayIndex aidx = (PlcIRInstruction.ArrayIndex) instr;
            vars = checkInstruction(aidx);
        } else if (instr instanceof PlcIRInstruction.BranchUnless) {
            PlcIRInstruction.BranchUnless branch = (PlcIRInstruction.BranchUnless) instr;
            vars = checkInstruction(branch);
        } else if (instr instanceof PlcIRInstruction.Call) {
            PlcIRInstruction.Call call = (PlcIRInstruction.Call) instr;

            vars = checkInstruction(call);
        } else {
            return;
        }

        for (PlcVariable var : vars) {

            /* Load value in both states */
            AbstractValue av = r.projectToAbstractValue(var);
            AbstractValue av2 = r2.projectToAbstractValue(var);

            // A warning is issued only when the subset test cannot be true. For example, if r
            // gives {0} and r2 gives {0, 1}, the test is false and the variable is reported. An
            // unknown result produces no warning.
            Ternary t = av2.binary_operation(AbstractOperation.OP2.SUBSETEQ, av).toTernary();
            if (!t.couldBeTrue()) {
                // Difference in abstract states! Warn
                PlcSourcePosition pos = e.getInstruction().getSourcePosition();
                problems.add(new RetainChenged(var, av, av2, pos));
            }
        }

    }

    /**
     * Argument i is paired with member i of the callee's composite variable. The loop stops at the
     * shorter of the two lists, and only arguments bound to INPUT or INOUT members are read.
     */
    private Set<PlcVariable> checkInstruction(PlcIRInstruction.Call instr) {
        HashSet<PlcVariable> vars = new HashSet<>();
        PlcVariable v = instr.getCallee().getVar();
        // The callee variable must be a composite variable, otherwise this cast throws.
        PlcVariable.CompositeVariable cVar = (PlcVariable.CompositeVariable) v;

        VariableCollector collector = new VariableCollector(vars);

        // go through parameter list and collect the variables passed to inputs
        for (int i = 0; i < instr.getParams().size() && i < cVar.getNumberOfMembers(); i++) {
            PlcOperand op = instr.getParams().get(i);
            // Missing arguments and unresolved members are skipped rather than treated as reads.
            if (op == null) {
                continue;
            }
            PlcVariable var = cVar.getMemberByIndex(i);
            if (var == null) {
                continue;
            }
            if (var.getStorageType() != StorageClass.INPUT && var.getStorageType() != StorageClass.INOUT) {
                // Out-vars can be safely ignored
                continue;
            }

            op.accept(collector);

        }
        return vars;
    }

    /**
     * A branch reads only its condition, an index instruction only its index, and an assignment
     * only its right-hand side.
     */
    private Set<PlcVariable> checkInstruction(PlcIRInstruction.BranchUnless instr) {
        HashSet<PlcVariable> vars = new HashSet<>();
        VariableCollector collector = new VariableCollector(vars);
        instr.getCondition().accept(collector);
        return vars;
    }

    private Set<PlcVariable> checkInstruction(PlcIRInstruction.ArrayIndex instr) {
        HashSet<PlcVariable> vars = new HashSet<>();
        VariableCollector collector = new VariableCollector(vars);
        instr.getIndex().accept(collector);
        return vars;
    }

    private Set<PlcVariable> checkInstruction(PlcIRInstruction.Assign instr) {
        HashSet<PlcVariable> vars = new HashSet<>();
        VariableCollector col = new VariableCollector(vars);
        instr.getRhs().accept(col);
        return vars;
    }

    /**
     * Every visited variable is added to the set given in the constructor, so the caller's set is
     * filled in place. One collector serves one instruction.
     */
    private class VariableCollector extends PlcDFSOperandVisitor {

        public Set<PlcVariable> vars;

        public VariableCollector(HashSet<PlcVariable> vars) {
            this.vars = vars;
        }

        @Override
        public void visitVariable(PlcVariable var) {
            vars.add(var);
        }

        @Override
        public void visit(PlcOperand.Reference operand) {
            // If someone sets a reference then everything can happen
            Set<PlcVariable> targets = ppw.getReferences(operand.getRef());
            for (PlcVariable v : targets) {
                vars.add(v);
            }
        }

    }

}
