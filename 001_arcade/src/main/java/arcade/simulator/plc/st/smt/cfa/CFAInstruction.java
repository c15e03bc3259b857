/*
 * Instructions that label CFA edges: assignment, havoc (AssignTop), assumption, call, skip, and
 * the composites Sequence and Choice. Each subclass implements clone and accept, and accept calls
 * the matching visit overload of CFAInstructionVisitor, so analyses add behaviour through visitors
 * rather than new methods. A Call is built from an IR call by turning input parameters into
 * assignments made before the callee's CFA and output parameters into assignments made after it.
 */
package arcade.simulator.plc.st.smt.cfa;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.util.TernaryConsumer;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

public abstract class CFAInstruction {

    @Override
    public abstract CFAInstruction clone();

    public abstract void accept(CFAInstructionVisitor visitor);

    public static class Assign extends CFAInstruction {
        private final PlcOperand.LValue lhs;
        private final PlcOperand rhs;

        public Assign(PlcOperand.LValue lhs, PlcOperand rhs) {
            this.lhs = lhs;
            // When the elementary types differ, the right-hand side is wrapped in an IntCast to
            // the left-hand side's type. Example: assigning an operand of one integer type to a
            // variable of another integer type stores IntCast(rhs, lhs type).
            if (rhs.getElementaryType() == lhs.getElementaryType()) {
                this.rhs = rhs;
            } else {
                this.rhs = new PlcOperand.IntCast(rhs, lhs.getType());
            }
        }

        public Assign(PlcIRInstruction.Assign instr) {
            this(instr.getLhs(), instr.getRhs());
        }

        @Override
        public String toString() {
            return lhs + " := " + rhs;
        }

        @Override
        public Assign clone() {
            return new Assign(lhs, rhs);
        }

        @Override
        public void accept(CFAInstructionVisitor visitor) {
            visitor.visit(this);
        }

        public PlcOperand.LValue getLhs() {
            return lhs;
        }

        public PlcOperand getRhs() {
            return rhs;
        }
    }

    /**
     * The edge can be taken only in states where the condition is true.
     */
    public static class Assume extends CFAInstruction {
        private final PlcOperand condition;

        public Assume(PlcOperand condition) {
            this.condition = condition;
        }

        /**
         * Constructor to extract either satisfied or unsatisfied assume from branch
         * instruction.
         * @param instr the branch instruction
         * @param holds true if condition holds
         */
        public Assume(PlcIRInstruction.BranchUnless instr, boolean holds) {
            // A BranchUnless yields two Assumes: the condition itself (holds = true) and its LNOT
            // negation (holds = false).
            if (holds) {
                this.condition = instr.getCondition();
            } else {
                this.condition = instr.getCondition().LNOT();
            }
        }

        public PlcOperand getCondition() {
            return condition;
        }

        public String toString() {
            return condition.toString();
        }

        @Override
        public Assume clone() {
            return new Assume(condition);
        }

        @Override
        public void accept(CFAInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class Call extends CFAInstruction {
        /**
         * The CFA of the called block, taken from translatedBlocks or built on demand.
         */
        private final CFA callee;
        Vector<CFAInstruction.Assign> preAssignments;
        Vector<CFAInstruction.Assign> postAssignments;

        public Call(CFA callee,
                    Vector<CFAInstruction.Assign> preAssignments,
                    Vector<CFAInstruction.Assign> postAssignments) {
            this.callee = callee;
            this.preAssignments = preAssignments;
            this.postAssignments = postAssignments;
        }

        public Call(PlcIRInstruction.Call instr,
                    Map<PlcVariable.FunctionBlock, CFA> translatedBlocks) {
            PlcVariable calleeVar = instr.getCallee().getVar();
            // A callee found in the map is reused; otherwise it must be a FunctionBlock, and
            // CFAFactory builds it and adds it to the map.
            if (translatedBlocks.containsKey(calleeVar)) {
                callee = translatedBlocks.get(calleeVar);
            } else {
                assert(calleeVar instanceof  PlcVariable.FunctionBlock);
                callee = CFAFactory.createCFA((PlcVariable.FunctionBlock) calleeVar,
                                              translatedBlocks);
            }

            /* early assignments */
            preAssignments = new Vector<>();
            // Each input parameter becomes formal := actual, in the order given by eachParameter.
            instr.eachParameter(new TernaryConsumer<StorageClass, PlcVariable, PlcOperand>() {
                @Override
                public void accept(StorageClass storageClass, PlcVariable variable, PlcOperand value) {
                    if (storageClass.isInput()) {
                        Assign asgn = new Assign(
                                new PlcIRInstruction.Assign(new PlcOperand.VarRef(variable), value));
                        preAssignments.add(asgn);
                    }
                }
            });

            /* late assignments */
            postAssignments = new Vector<>();
            // Each output parameter becomes actual := formal; the actual operand must be an LValue
            // or the cast throws ClassCastException. A parameter whose storage class is both input
            // and output produces both assignments.
            instr.eachParameter(new TernaryConsumer<StorageClass, PlcVariable, PlcOperand>() {
                @Override
                public void accept(StorageClass storageClass, PlcVariable variable, PlcOperand value) {
                    if (storageClass.isOutput()) {
                        Assign asgn = new Assign(
                                new PlcIRInstruction.Assign((PlcOperand.LValue) value, new PlcOperand.VarRef(variable)));
                        postAssignments.add(asgn);
                    }
                }
            });
        }

        @Override
        public String toString() {
            return "CALL " + callee.name + "{" + preAssignments + "}" + "{" +
                    postAssignments + "}";
        }

        public CFA getCallee() {
            return callee;
        }

        public Vector<Assign> getPreAssignments() {
            return preAssignments;
        }

        public Vector<Assign> getPostAssignments() {
            return postAssignments;
        }

        @Override
        public Call clone() {
            return new Call(new CFA(callee), new Vector<>(preAssignments),
                            new Vector<>(postAssignments));
        }

        @Override
        public void accept(CFAInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * A dummy instruction to model jumps.
     */
    public static class Skip extends CFAInstruction {

        /**
         * Used for jumps, returns and the entry edge, where control moves without any effect on
         * state.
         */
        public Skip() {}

        public String toString() {
            return "SKIP";
        }

        @Override
        public Skip clone() {
            return new Skip();
        }

        @Override
        public void accept(CFAInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Assign the top ("anything") value
     */
    public static class AssignTop extends CFAInstruction {
        /**
         * The variable that becomes unconstrained.
         */
        private final PlcOperand.LValue lhs;

        public AssignTop(PlcOperand.LValue lhs) {
            this.lhs = lhs;
        }

        @Override
        public String toString() {
            return lhs + " := ?";
        }

        @Override
        public CFAInstruction clone() {
            return new AssignTop(lhs);
        }

        @Override
        public void accept(CFAInstructionVisitor visitor) {
            visitor.visit(this);
        }

        public PlcOperand.LValue getLhs() {
            return lhs;
        }
    }

    /**
     * Instructions in list order; the list is kept as given, while clone makes a copy of each
     * element.
     */
    public static class Sequence extends CFAInstruction {
        private List<CFAInstruction> instructions;

        public Sequence(List<CFAInstruction> instructions) {
            this.instructions = instructions;
        }

        public List<CFAInstruction> getInstructions() {
            return instructions;
        }

        @Override
        public CFAInstruction clone() {
            List<CFAInstruction> cloneList =
            instructions.stream().map(instr -> instr.clone())
                    .collect(Collectors.toList());

            return new Sequence(cloneList);
        }

        @Override
        public void accept(CFAInstructionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            return String.join(";",
            instructions.stream()
                        .map(instr -> instr.toString())
                        .collect(Collectors.toList()));
        }
    }

    /**
     * Either of two instructions; clone copies both branches.
     */
    public static class Choice extends CFAInstruction {
        private CFAInstruction left;
        private CFAInstruction right;

        public Choice(CFAInstruction left, CFAInstruction right) {
            this.left = left;
            this.right = right;
        }

        public CFAInstruction getLeft() {
            return left;
        }

        public CFAInstruction getRight() {
            return right;
        }

        @Override
        public CFAInstruction clone() {
            return new Choice(left.clone(), right.clone());
        }

        @Override
        public void accept(CFAInstructionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            return "((" + left + ") || (" + right + "))";
        }
    }
}
