/*
 * Represents one node of a flattened past-time LTL formula and computes its truth value for a
 * single step from values already known. Operands are stored as integer ids, which are indices
 * into LtlFormula's subformula list. eval reads them through two Evaluators: current for this step
 * and previous for the step before. Because AstToSubFormula gives children lower ids than parents,
 * a caller can fill in one step's values in ascending id order. getTree rebuilds a display tree by
 * asking the LtlFormula for each operand's tree.
 */
package arcade.parser.ptltl;

import arcade.parser.ctl.parsetree.FormulaTreeNode;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;

public abstract class LtlSubFormula {
    LtlSubFormula() {};

    /**
     * Maps an id to a truth value; for Atomic nodes the id is the atomic's id, which
     * AstToSubFormula makes equal to the subformula's index.
     */
    public static interface Evaluator {
        public boolean eval(int atomicId);
    }

    /**
     * Truth values are handed to AbstractOperation as 1 or 0.
     */
    static long boolToLong(boolean b) {
        return b ? 1 : 0;  
    }

    /**
     * Accepts only 0 and 1; any other result from AbstractOperation fails with an AssertionError.
     */
    static boolean longToBoolean(long l) {
        if (l == 1) return true;
        if (l == 0) return false;
        throw new AssertionError();
    }

    public abstract boolean eval(Evaluator current, Evaluator previous);
    
    /**
     * Default for leaves: a childless node labelled by toString on both labels.
     */
    public FormulaTreeNode getTree(int id, LtlFormula callback) {
        return new FormulaTreeNode(toString(), toString(), id);
    }

    public static class Const extends LtlSubFormula {
        boolean value;

        public Const(boolean value) {
            this.value = value;
        }

        @Override
        public boolean eval(Evaluator current, Evaluator previous) {
            return value;
        }

        @Override
        public String toString() {
            return value? "TT" : "FF";
        }
    }

    public static class Op1 extends LtlSubFormula {
        AbstractOperation.OP1 op;
        int right;

        public Op1(AbstractOperation.OP1 op, int right) {
            this.op = op;
            this.right = right;
        }

        @Override
        public boolean eval(Evaluator current, Evaluator previous) {
            // The operand's current value goes through AbstractOperation as 1 or 0, and the result
            // must come back as 0 or 1.
            return longToBoolean(AbstractOperation.unary_operation(op, boolToLong(current.eval(right))));   
        }

        @Override
        public String toString() {
            return ""+op;
        }

        @Override
        public FormulaTreeNode getTree(int id, LtlFormula callback) {
            FormulaTreeNode node = new FormulaTreeNode(toString(), toString(), id);
            node.addChild(callback.getTree(right));
            return node;
        }
    }

    public static class Op2 extends LtlSubFormula {
        AbstractOperation.OP2 op;
        int left;
        int right;

        public Op2(int left, AbstractOperation.OP2 op, int right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean eval(Evaluator current, Evaluator previous) {
            // Both operands are read at the current step and converted to 0 or 1 before
            // AbstractOperation combines them with AND, OR or XOR.
            return longToBoolean(AbstractOperation.binary_operation(boolToLong(current.eval(left)), op, boolToLong(current.eval(right))));   
        }

        @Override
        public String toString() {
            return ""+op;
        }

        @Override
        public FormulaTreeNode getTree(int id, LtlFormula callback) {
            FormulaTreeNode node = new FormulaTreeNode(toString(), toString(), id);
            node.addChild(callback.getTree(left));
            node.addChild(callback.getTree(right));
            return node;
        }
    }

    public static class Atomic extends LtlSubFormula {
        /**
         * Shared by the atomic and this subformula, so one evaluator answers for both.
         */
        int id;
        String name;

        public Atomic(int atomicId, String name) {
            this.id = atomicId;
            this.name = name;
        }

        @Override
        public boolean eval(Evaluator current, Evaluator previous) {
            return current.eval(id);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Previously extends LtlSubFormula {
        int right;

        Previously(int right) {
            this.right = right;
        }

        @Override
        public boolean eval(Evaluator current, Evaluator previous) {
            // Only the operand's value at the previous step is read; its current value plays no
            // part.
            return previous.eval(right);
        }

        @Override
        public String toString() {
            return "Previously";
        }

        @Override
        public FormulaTreeNode getTree(int id, LtlFormula callback) {
            FormulaTreeNode node = new FormulaTreeNode(toString(), toString(), id);
            node.addChild(callback.getTree(right));
            return node;
        }
    }

    public static class Since extends LtlSubFormula {
        int left;
        int right;
        /**
         * The Since node's own id, so that eval can read its value at the previous step.
         */
        int id;

        Since(int left, int id, int right) {
            this.left = left;
            this.right = right;
            this.id = id;
        }

        @Override
        public boolean eval(Evaluator current, Evaluator previous) {
            // Unrolls the recurrence: left S right holds now if right holds now, or if left holds
            // now and the node held at the previous step. With right true at step 2, left true at
            // steps 3 and 4 and right false afterwards, the node is true at 2, 3 and 4 and false
            // from the first later step where left is false.
            if(current.eval(right)) return true;
            if(current.eval(left) && previous.eval(id)) return true;
            return false;
        }

        @Override
        public String toString() {
            return "Since";
        }

        /**
         * Labels the node with the id passed in rather than the stored one; the two match for
         * nodes built by AstToSubFormula.
         */
        @Override
        public FormulaTreeNode getTree(int currentid, LtlFormula callback) {
            FormulaTreeNode node = new FormulaTreeNode(toString(), toString(), currentid);
            node.addChild(callback.getTree(left));
            node.addChild(callback.getTree(right));
            return node;
        }
    }
}
