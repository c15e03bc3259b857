/*
 * Checks statically that an instruction-list program uses its accumulator with consistent types,
 * using a forward worklist analysis that starts at address 0. For each address it keeps the
 * accumulator type on entry, merged across every path that reaches it. The visitor callbacks
 * compute the type each instruction leaves for its successors. The constructor runs the whole
 * analysis, so the query methods only read its outcome. Visitors learn their own address through
 * the shared address field set by the loop, and each successor whose stored type changes is queued
 * for another visit.
 */
package arcade.simulator.plc.il;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeInference;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class PlcILTypeSafetyChecker implements PlcILInstructionVisitor {
    /**
     * Program indexed by address; jump offsets and address + 1 successors index into it. Entries
     * may be null, which the loop treats as having no successors.
     */
    private final PlcILInstruction[] programLines;
    /**
     * Holds the address of the most recently flagged instruction, or -1 when none was flagged. The
     * loop keeps running after a flag, so later findings overwrite earlier ones.
     */
    private int unsafeTypeAddress;
    /**
     * Accumulator type on entry, per address. An address gets an entry the first time any
     * predecessor reaches it, and later arrivals merge into that entry through commonType.
     */
    private Map<Integer, PlcType> greatestCommonAccumulatorType;
    /**
     * Address of the instruction being visited. checkTypeSafety sets it before each accept so the
     * visit callbacks, whose signatures carry only the instruction, can find their entry type and
     * successors.
     */
    private int address;
    /**
     * FIFO of addresses still to visit; the same address may sit in it more than once.
     */
    private Queue<Integer> worklist;

    /**
     * The analysis runs here, once; the getters below only read its stored result.
     */
    public PlcILTypeSafetyChecker(final PlcILInstruction[] programLines) {
        this.programLines = programLines;
        checkTypeSafety();
    }

    public boolean isTypeSafe() {
        // Any non-negative value means some visit flagged its address as unsafe.
        if (unsafeTypeAddress < 0) {
            return true;
        }
        return false;
    }

    public int getUnsafeTypeAddress() {
        return unsafeTypeAddress;
    }

    public PlcILInstruction getUnsafeTypeInstruction() {
        // Only meaningful when isTypeSafe() is false. With -1 this assertion fails if assertions
        // are enabled; otherwise the array access throws.
        assert unsafeTypeAddress >= 0 && unsafeTypeAddress < programLines.length;
        return programLines[unsafeTypeAddress];
    }

    private void checkTypeSafety() {
        greatestCommonAccumulatorType = new HashMap<>();
        worklist = new ArrayDeque<>();
        // Address 0 has no map entry, so the program is expected to start with an instruction that
        // ignores the incoming accumulator, such as Load, because most other visitors assert that
        // an entry exists.
        worklist.add(0);

        // Reset before the loop so that visitors only ever move it to a non-negative address.
        unsafeTypeAddress = -1;

        while (!worklist.isEmpty()) {
            address = worklist.poll();

            // Falling past the last instruction ends that path; jump offsets beyond the program
            // are dropped here in the same way.
            if (address >= programLines.length) {
                continue;
            }

            PlcILInstruction i = programLines[address];

            // A null slot has no visitor, so no successors are queued from it.
            if (i == null) {
                continue;
            }

            // Use the visitor pattern here
            i.accept(this);
        }
    }

    // Binary Logic Instructions

    @Override
    public void visit(PlcILInstruction.Load instruction) {
        // Load replaces the accumulator, so the incoming type is not consulted and the operand's
        // type alone flows to the next address.
        PlcType currentType = instruction.getOperand().getType();
        setAccumulatorTypeFor(currentType,address + 1);
    }

    @Override
    public void visit(PlcILInstruction.LoadNegative instruction) {
        // As with Load, the operand's type becomes the successor's entry type unchanged.
        PlcType currentType = instruction.getOperand().getType();
        setAccumulatorTypeFor(currentType,address + 1);
    }

    @Override
    public void visit(PlcILInstruction.Store instruction) {
        // Storing leaves the accumulator as it was, so its entry type passes unchanged to the next
        // address.
        PlcType currentType = greatestCommonAccumulatorType.get(address);
        setAccumulatorTypeFor(currentType, address + 1);
    }

    @Override
    public void visit(PlcILInstruction.StoreNegative instruction) {
        PlcType currentType = greatestCommonAccumulatorType.get(address);
        setAccumulatorTypeFor(currentType,address + 1);
    }

    @Override
    public void visit(PlcILInstruction.Set instruction) {
        // Like Store, Set, Reset and Move pass the entry type through untouched.
        PlcType currentType = greatestCommonAccumulatorType.get(address);
        setAccumulatorTypeFor(currentType, address + 1);
    }

    @Override
    public void visit(PlcILInstruction.Reset instruction) {
        PlcType currentType = greatestCommonAccumulatorType.get(address);
        setAccumulatorTypeFor(currentType, address + 1);
    }

    @Override
    public void visit(PlcILInstruction.Move instruction) {
        PlcType currentType = greatestCommonAccumulatorType.get(address);
        setAccumulatorTypeFor(currentType, address + 1);
    }

    // Standard Arithmetic Instructions

    @Override
    public void visit(PlcILInstruction.Add instruction) {
        // Arithmetic merges the accumulator and operand types and hands the merged type to the
        // successor. An incompatible pair flags this address and queues nothing, ending the path
        // here.
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.Sub instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.Mul instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.Div instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.Mod instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    // Standard Logic Instructions

    @Override
    public void visit(PlcILInstruction.Not instruction) {
        // Not copies the entry type to the next address unchanged.
        assert (greatestCommonAccumulatorType.containsKey(address));
        PlcType previousType = greatestCommonAccumulatorType.get(address);
        setAccumulatorTypeFor(previousType, address + 1);
    }

    @Override
    public void visit(PlcILInstruction.And instruction) {
        // Logic operators go through the same merge as arithmetic, so the operand must share a
        // usable common type with the accumulator.
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.AndNot instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.Or instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.OrNegative instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.Xor instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    @Override
    public void visit(PlcILInstruction.XorNegative instruction) {
        genericSingleOperandInstruction(instruction, true);
    }

    // Standard Relational Instructions
    @Override
    public void visit(PlcILInstruction.GreaterThan instruction) {
        // Passing false only checks that the two types are compatible; the successor then gets
        // BOOL instead of the merged type. BOOL is set even when the check flags this address, so
        // the analysis continues past a failed comparison.
        genericSingleOperandInstruction(instruction, false);
        setAccumulatorTypeFor(PlcType.fromElementaryType(PlcElementaryType.BOOL), address + 1);
    }

    @Override
    public void visit(PlcILInstruction.GreaterEqual instruction) {
        genericSingleOperandInstruction(instruction, false);
        setAccumulatorTypeFor(PlcType.fromElementaryType(PlcElementaryType.BOOL), address + 1);
    }

    @Override
    public void visit(PlcILInstruction.Equals instruction) {
        genericSingleOperandInstruction(instruction, false);
        setAccumulatorTypeFor(PlcType.fromElementaryType(PlcElementaryType.BOOL), address + 1);
    }

    @Override
    public void visit(PlcILInstruction.LessEqual instruction) {
        genericSingleOperandInstruction(instruction, false);
        setAccumulatorTypeFor(PlcType.fromElementaryType(PlcElementaryType.BOOL), address + 1);
    }

    @Override
    public void visit(PlcILInstruction.LessThan instruction) {
        genericSingleOperandInstruction(instruction, false);
        setAccumulatorTypeFor(PlcType.fromElementaryType(PlcElementaryType.BOOL), address + 1);
    }

    @Override
    public void visit(PlcILInstruction.NotEqual instruction) {
        genericSingleOperandInstruction(instruction, false);
        setAccumulatorTypeFor(PlcType.fromElementaryType(PlcElementaryType.BOOL), address + 1);
    }

    // Standard Bit Shift/Rotate Instructions

    @Override
    public void visit(PlcILInstruction.ShiftLeft instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.ShiftRight instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.RotateLeft instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.RotateRight instruction) {
        // TODO: implement
    }

    // Program Control Instructions

    @Override
    public void visit(PlcILInstruction.Jump instruction) {
        // An unconditional jump sends its entry type only to the target offset. Address + 1 gets
        // nothing from here and is analysed only if some other path reaches it.
        assert (greatestCommonAccumulatorType.containsKey(address));
        PlcType previousType = greatestCommonAccumulatorType.get(address);
        setAccumulatorTypeFor(previousType, instruction.getOperand().getOffset()); // breaks loops/cycles in Jump
    }

    @Override
    public void visit(PlcILInstruction.JumpConditional instruction) {
        assert (greatestCommonAccumulatorType.containsKey(address));
        PlcType previousType = greatestCommonAccumulatorType.get(address);
        // A conditional jump needs a BOOL accumulator. Otherwise the address is flagged, and
        // neither the target nor the fall-through is queued from here.
        if (previousType.getElementaryType() != PlcElementaryType.BOOL) {
            unsafeTypeAddress = address;
            return;
        }
        // The jump target and the next address both inherit the same entry type, since the jump
        // does not change the accumulator.
        setAccumulatorTypeFor(previousType, instruction.getOperand().getOffset(), address + 1);
    }

    @Override
    public void visit(PlcILInstruction.JumpConditionalNegative instruction) {
        assert (greatestCommonAccumulatorType.containsKey(address));
        PlcType previousType = greatestCommonAccumulatorType.get(address);
        // Same BOOL rule as JumpConditional; the negation only swaps which outcome jumps, so both
        // successors are still queued.
        if (previousType.getElementaryType() != PlcElementaryType.BOOL) {
            unsafeTypeAddress = address;
            return;
        }
        setAccumulatorTypeFor(previousType, instruction.getOperand().getOffset(), address + 1);
    }

    // Standard Function Instructions

    @Override
    public void visit(PlcILInstruction.Absolute instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.SquareRoot instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.LogE instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Log10 instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Exp instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Expt instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Sin instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Cos instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Tan instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Asin instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Acos instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Atan instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Select instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Max instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Min instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Limit instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Multiplex instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.AnyToAny instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Length instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Left instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Right instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Mid instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Concatenate instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Insert instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Delete instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Replace instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Find instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Empty instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.SizeOf instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Truncate instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Address instruction) {
        // TODO: implement
    }

    // Function Block and Program Block Instructions

    @Override
    public void visit(PlcILInstruction.Nesting instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.FunctionCall instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.Call instruction) {
        // TODO: implement
    }

    // End and Return Instructions

    @Override
    public void visit(PlcILInstruction.Return instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.ReturnConditional instruction) {
        // TODO: implement
    }

    @Override
    public void visit(PlcILInstruction.ReturnConditionalNegative instruction) {
        // TODO: implement
    }

    // Miscellaneous Instructions

    @Override
    public void visit(PlcILInstruction.Time instruction) {
        // TODO: implement
    }

    // Helper methods

    private void genericSingleOperandInstruction(PlcILInstruction.Instruction1<?> instruction, boolean setGenericSuccessorType) {
        // Callers rely on the accumulator already having an entry type, which means some
        // predecessor must have reached this address.
        assert (greatestCommonAccumulatorType.containsKey(address));
        PlcType currentType = instruction.getOperand().getType();
        PlcType previousType = greatestCommonAccumulatorType.get(address);
        // The merge uses the multiplication rule whatever the actual instruction, so every
        // arithmetic and logic operator shares one compatibility table. An accumulator of type A
        // with an operand of type B is judged by commonType(MUL, A, B).
        PlcType gct = PlcTypeInference.commonType(AbstractOperation.OP2.MUL, previousType ,currentType);
        // incompatible accumulator and operand types have no usable common type
        if (gct.getElementaryType() == PlcElementaryType.VOID || gct.getElementaryType() == PlcElementaryType.UNKNOWN) {
            unsafeTypeAddress = address;
            return;
        }
        // Relational callers pass false because their result type is BOOL, not the merged type.
        if (setGenericSuccessorType) {
            setAccumulatorTypeFor(gct, address + 1);
        }
    }

    /**
     * Merges a type into each target's entry type and queues the target when its stored type
     * changes. For example, target 7 first reached with type A stores A and queues 7. Reached
     * again with B, it computes G = commonType(MUL, A, B). If G is the same as A nothing happens;
     * otherwise G replaces A and 7 is visited again with G.
     */
    private void setAccumulatorTypeFor(PlcType currentType, int... targetAddresses) {
        for (int target : targetAddresses) {
            // On the first arrival no merge is needed, and the incoming type is stored as is.
            if (!greatestCommonAccumulatorType.containsKey(target)) {
                greatestCommonAccumulatorType.put(target, currentType);
                worklist.add(target);
                continue;
            }
            PlcType previousType = greatestCommonAccumulatorType.get(target);
            PlcType gct = PlcTypeInference.commonType(AbstractOperation.OP2.MUL, previousType, currentType);
            // Unchanged types are not re-queued, so revisiting addresses inside program loops
            // stops once their stored types settle.
            if (PlcType.sameType(previousType, gct)) {
                continue;
            }
            else {
                // overwrite type in map with gct
                greatestCommonAccumulatorType.put(target, gct);
                worklist.add(target);
            }
        }
    }

}
