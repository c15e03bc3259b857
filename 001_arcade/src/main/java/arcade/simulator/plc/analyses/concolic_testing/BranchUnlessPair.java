package arcade.simulator.plc.analyses.concolic_testing;

import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.util.Pair;

/**
 * Pairs up an instance of a BranchUnless-Instruction with a boolean value.
 *
 */
public class BranchUnlessPair extends Pair.Generic<PlcIRInstruction.BranchUnless, BranchUnlessValue> {
    /**
     * The instruction and the decision are held here and returned by left() and right().
     */
    private PlcIRInstruction.BranchUnless ins;
    private BranchUnlessValue val;

    public BranchUnlessPair(PlcIRInstruction.BranchUnless ins, BranchUnlessValue val) {
        this.ins = ins;
        this.val = val;
    }

    /**
     * Returns the BranchUnless-Instruction of this class.
     */
    @Override
    public PlcIRInstruction.BranchUnless left() {
        return ins;
    }

    /**
     * Returns the branch choice of this class.
     */
    @Override
    public BranchUnlessValue right() {
        return val;
    }

    /**
     * Compares two instances by the string form of their instructions
     * and by their BranchUnlessValue.
     * 
     * @param o Other instance
     * 
     * @return True if the instructions and the BranchUnlessValues match
     */
    @Override
    public boolean equals(Object o) {
        // This also returns false for null.
        if (!(o instanceof BranchUnlessPair)) {
            return false;
        }

        BranchUnlessPair p = (BranchUnlessPair) o;

        // Instructions count as equal when their string forms match. The controller's List.remove
        // calls depend on this.
        if (this.left().toString().equals(p.left().toString()) && this.right().equals(p.right())) {
            return true;
        }

        return false;
    }

    /**
     * Returns the choice made for this branch and in what line the branch is.
     * 
     * @return The string representation
     */
    @Override
    public String toString() {
        // For example, a branch on source line 12 with decision BTRUE prints "12 : BTRUE".
        return ins.getSourcePosition().getLine() + " : " + val;
    }
}
