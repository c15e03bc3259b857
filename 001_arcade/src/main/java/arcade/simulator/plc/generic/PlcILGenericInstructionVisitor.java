/*
 * Interprets PLC instruction-list code over abstract values. Each visit call runs one instruction,
 * updates a single accumulator operand and records the offset of the next instruction. Arithmetic,
 * logic and comparison instructions go through binOp, which converts both sides to abstract
 * values, brings them to a common type, applies the operation and writes a typed result back to
 * the accumulator. An open-bracket modifier pushes a pending operation on a stack, and the Nesting
 * instruction later pops it and completes it against the inner result. When a conditional jump or
 * return meets a MAYBE condition, or a function-block call returns a splitter, the splitter is
 * stored and next PC becomes -1, so callers read getNextPC and then getSplitter after each visit.
 */
package arcade.simulator.plc.generic;

import static arcade.simulator.plc.abstractiondomain.AbstractOperation.BNOT;
import static arcade.simulator.plc.abstractiondomain.AbstractOperation.LNOT;

import arcade.exceptions.SimulatorException;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Int;
import arcade.simulator.plc.PlcOperand.LValue;
import arcade.simulator.plc.PlcOperand.Label;
import arcade.simulator.plc.PlcOperand.RValue;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.il.PlcILInstruction;
import arcade.simulator.plc.il.PlcILInstruction.*;
import arcade.simulator.plc.il.PlcILInstructionVisitor;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.Predicate;
import arcade.simulator.plc.splitter.RefineReason;

import java.util.Stack;

/**
 * All execution state lives in instance fields: the accumulator, the bracket stack, the next PC
 * and the splitter. One visitor therefore carries state from one instruction to the next and is
 * not shared between runs without resetting it.
 */
public class PlcILGenericInstructionVisitor
                implements PlcILInstructionVisitor {

    /**
     * Starts as the shared Void operand until a Load, an operation or setAccumulator replaces it.
     */
    private PlcOperand currentAccumulator = VOID_ACC;
    public static final PlcOperand VOID_ACC = new PlcOperand.Void();

    /**
     * Taken from the hardware in the constructor; every operand is turned into an abstract value
     * through it before any operation.
     */
    private AbstractValue abstractionDomain;
    /**
     * Assigned in this class only in the MAYBE branches of conditional jumps and returns and after
     * a call that yields a splitter; a caller should read it when next PC is -1.
     */
    private PlcSplitter splitter;
    /**
     * Offset of the next instruction to run, set by every visit; -1 means execution must split
     * rather than continue.
     */
    private int nextPC;

    /**
     * One pending bracketed operation: the saved left value, the operation, whether to negate the
     * right side, whether to negate the result, and the result type, or null for the common type.
     */
    private static class NestedOperation {
        public PlcOperand.RValue operand;
        public OP2 operation;
        public boolean negate;
        public boolean negateResult;
        public PlcElementaryType resultType;

        /**
         * Leaves negateResult false and resultType null; the bracket path of binOp sets both right
         * after construction.
         */
        public NestedOperation(OP2 operation, boolean negate, RValue operand) {
            this.operand = operand;
            this.operation = operation;
            this.negate = negate;
        }
    }

    /**
     * LIFO, so with nested brackets the innermost bracket is closed first by each Nesting
     * instruction.
     */
    private Stack<NestedOperation> nestedOperationStack;

    /**
     * The splitter is not set here, and nextPC keeps its default of 0 until an instruction is
     * visited.
     */
    public PlcILGenericInstructionVisitor(PlcGenericHardware plc) {
        this.abstractionDomain = plc.getAbstractionDomain();
        this.nestedOperationStack = new Stack<PlcILGenericInstructionVisitor.NestedOperation>();
    }

    public void setSplitter(PlcSplitter splitter) {
        this.splitter = splitter;
    }

    public PlcSplitter getSplitter() {
        return splitter;
    }

    public PlcOperand getAccumulator() {
        return currentAccumulator;
    }

    public void setAccumulator(PlcOperand acc) {
        currentAccumulator = acc;
    }

    public void setAccumulator(AbstractValue acc, PlcElementaryType type) {
        setAccumulator(new PlcOperand.AbstractValueOp(acc, type));
    }

    public int getNextPC() {
        return nextPC;
    }

    public void setNextPC(int pc) {
        nextPC = pc;
    }

    /**
     * Throws SimulatorException, so these checks hold even when Java assertions are off, unlike
     * the assert statements in this class.
     */
    private void simulationAssertion(boolean assertion, String message) {
        if (! assertion) {
            throw new SimulatorException(message);
        }
    }

    private boolean compatibleTypes(PlcElementaryType type1, PlcElementaryType type2) {
        // Type compatibility is not checked: every pair is accepted
        return true;
    }

    /**
     * Keeps v as is when the types are equal, or when the target is at least as wide with the same
     * signedness. Otherwise it restricts v to the target's signedness and width. For example, a
     * signed 16-bit source cast to a signed 8-bit target calls restrict(true, 8). An unsigned
     * 8-bit source cast to a signed 16-bit target is also restricted, because the signedness
     * differs.
     */
    private static AbstractValue cast(AbstractValue v, PlcElementaryType from, PlcElementaryType to) {
        if (from == to) {
            return v;
        }
        int bzFrom = from.getBitSize();
        int bzTo = to.getBitSize();
        boolean signedFrom = from.isSigned();
        boolean signedTo = to.isSigned();
        if (bzFrom <= bzTo && signedFrom == signedTo) {
            return v;
        }
        return v.restrict(signedTo, bzTo);
    }

    /**
     *
     * @param acc        Accumulator
     * @param op         Operation
     * @param operand    Operand
     * @param negate1    Negation of the operand
     * @param negate2    Negation of the result
     * @param resultType Result type (if null, take the common type of accumulator and operand)
     */
    private void binOp(PlcOperand acc, OP2 op, PlcOperand operand, boolean negate1, boolean negate2, PlcElementaryType resultType) {
        // Both sides are converted to abstract values first; the accumulator is always the left
        // side and the operand the right.
        AbstractValue av1 = acc.asAbstractValue(abstractionDomain);
        AbstractValue av2 = operand.asAbstractValue(abstractionDomain);
        // negate1 applies logical NOT to the right side before the cast. AndNot, OrNegative and
        // XorNegative use this path.
        if (negate1) {
            av2 = LNOT(av2);
        }
        // The common type comes from the two elementary types; if no common type exists, the mix
        // is rejected with a SimulatorException.
        PlcElementaryType type = acc.getElementaryType().determineNextDataType(operand.getElementaryType());
        simulationAssertion(type != PlcElementaryType.UNKNOWN,
                            "can't mix " + acc.getElementaryType() +
                            " and " + operand.getElementaryType());
        // Each side is cast from its own type to the common type, so the operation always sees two
        // values of the same width and signedness.
        av1 = cast(av1, acc.getElementaryType(), type);
        av2 = cast(av2, operand.getElementaryType(), type);

        // Comparisons pass BOOL here, so their operands are compared at the common type while the
        // result is typed BOOL.
        if (resultType == null) {
            resultType = type;
        }

        av1 = av1.binary_operation(op, av2);
        // negate2 inverts the result, which is how LessEqual, LessThan and NotEqual are built from
        // GT, GE and EQ.
        if (negate2) {
            av1 = LNOT(av1);
        }
        setAccumulator(new PlcOperand.AbstractValueOp(av1, resultType));
    }

    /**
     * Returns the next offset, which is always the instruction offset plus one, whether the
     * operation runs now or is deferred.
     */
    private int binOp(Instruction1<PlcOperand> instr, OP2 op, boolean negate1, boolean negate2, PlcElementaryType resultType) {
        PlcOperand acc = getAccumulator();
        PlcOperand operand = instr.getOperand();
        // Example trace for A, then AND( B, OR C, then ): AND( pushes (AND, A) and loads B; OR C
        // gives B OR C; the closing bracket pops the entry and computes A AND (B OR C).
        if (instr.getModifier() == Modifier.OPENBRACKET) {
            // With an open bracket the operation is deferred. The current accumulator is saved as
            // the left side and the operand starts the inner expression. The negation flags and
            // the result type are saved with it.
            NestedOperation nested = new NestedOperation(op, negate1, acc.makeRValue());
            nested.negateResult = negate2;
            nested.resultType = resultType;
            nestedOperationStack.push(nested);
            // The bracket's operand becomes the accumulator, so the following instructions build
            // the inner value that Nesting later combines with the saved left side.
            setAccumulator(operand);
        } else {
            binOp(acc, op, operand, negate1, negate2, resultType);
        }

        return instr.getInstructionOffset() + 1;
    }

    /**
     * The caller chooses the result type; the operation is applied to the accumulator's abstract
     * value without any cast.
     */
    private int unaryOp(PlcILInstruction instr, OP1 op, PlcElementaryType resultType) {
        PlcOperand acc = getAccumulator();
        AbstractValue av = acc.asAbstractValue(abstractionDomain);
        setAccumulator(new PlcOperand.AbstractValueOp(av.unary_operation(op), resultType));
        return instr.getInstructionOffset() + 1;
    }

    @Override
    public void visit(Load instr) {
        // The operand is kept as an operand; it is only turned into an abstract value when a later
        // instruction uses it.
        setAccumulator(instr.getOperand());
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(LoadNegative instr) {
        PlcOperand operand = instr.getOperand();

        // BOOL operands get logical NOT and other ANY_BIT types get bitwise NOT; the accumulator
        // keeps the operand's type.
        simulationAssertion(operand.getElementaryType().isAnyBit(),
                            "needs operand of type ANY_BIT");

        AbstractValue av = operand.asAbstractValue(abstractionDomain);
        setAccumulator(operand.getElementaryType() == PlcElementaryType.BOOL ? LNOT(av) : BNOT(av),
                       operand.getElementaryType());

        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Store instr) {
        PlcOperand acc = getAccumulator();
        LValue operand = instr.getOperand();
        PlcElementaryType type = operand.getElementaryType();

        simulationAssertion(compatibleTypes(acc.getElementaryType(), type),
                            "incompatible types in store");
        // The value is restricted to the destination's signedness and bit size, so a wider
        // accumulator is cut to fit the variable it is stored in.
        AbstractValue av = acc.asAbstractValue(abstractionDomain);
        operand.storeOperand(av.restrict(type.isSigned(), type.getBitSize()));

        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(StoreNegative instr) {
        PlcOperand acc = getAccumulator();
        LValue operand = instr.getOperand();
        PlcElementaryType type = operand.getElementaryType();

        // The accumulator must be ANY_BIT, but the choice between logical and bitwise NOT follows
        // the destination type, not the accumulator type.
        simulationAssertion(acc.getElementaryType().isAnyBit(),
                            "needs operand of type ANY_BIT");
        simulationAssertion(compatibleTypes(acc.getElementaryType(), type),
                            "incompatible types in store");

        AbstractValue av = acc.asAbstractValue(abstractionDomain);
        if (type == PlcElementaryType.BOOL) {
            av = LNOT(av);
        } else {
            av = BNOT(av);
        }
        operand.storeOperand(av.restrict(type.isSigned(), type.getBitSize()));

        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Set instr) {
        PlcOperand acc = getAccumulator();
        LValue operand = instr.getOperand();
        simulationAssertion(acc.getElementaryType().isBool(),
                            "needs accumulator of type BOOL");
        simulationAssertion(operand.getElementaryType().isBool(),
                            "needs operand of type BOOL");
        // Stores operand OR accumulator: a true accumulator sets the variable, and a false one
        // leaves its current value.
        AbstractValue operandValue  = operand.asAbstractValue(abstractionDomain);
        AbstractValue accValue      = acc.asAbstractValue(abstractionDomain);
        operand.storeOperand(AbstractOperation.OR(operandValue, accValue));
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Reset instr) {
        PlcOperand acc = getAccumulator();
        LValue operand = instr.getOperand();
        simulationAssertion(acc.getElementaryType().isBool(),
                            "needs accumulator of type BOOL");
        simulationAssertion(operand.getElementaryType().isBool(),
                            "needs operand of type BOOL");
        // Stores operand AND NOT accumulator: a true accumulator clears the variable, and a false
        // one leaves it unchanged.
        AbstractValue operandValue  = operand.asAbstractValue(abstractionDomain);
        AbstractValue accValue      = acc.asAbstractValue(abstractionDomain);
        operand.storeOperand(AbstractOperation.AND(operandValue, LNOT(accValue)));
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Move instr) {
        // Only advances the PC; the accumulator and variables are untouched.
        setNextPC(instr.getInstructionOffset() + 1);
    }

    /**
     * The plain arithmetic and logic instructions pass null as result type, so the result takes
     * the common type of both sides.
     */
    @Override
    public void visit(Add instr) {
        setNextPC(binOp(instr, OP2.ADD, false, false, null));
    }

    @Override
    public void visit(And instr) {
        setNextPC(binOp(instr, OP2.AND, false, false, null));
    }

    @Override
    public void visit(Sub instr) {
        setNextPC(binOp(instr, OP2.SUB, false, false, null));
    }

    @Override
    public void visit(Mul instr) {
        setNextPC(binOp(instr, OP2.MUL, false, false, null));
    }

    @Override
    public void visit(Div instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Mod instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Not instr) {
        // The accumulator's own type picks the operator: logical NOT for BOOL, bitwise NOT
        // otherwise. The type is kept for the result.
        PlcElementaryType resultType = getAccumulator().getElementaryType();

        if (resultType == PlcElementaryType.BOOL) {
            setNextPC(unaryOp(instr, OP1.LNOT, resultType));
        } else {
            setNextPC(unaryOp(instr, OP1.BNOT, resultType));
        }
    }

    @Override
    public void visit(AndNot instr) {
        // AND with negate1 set computes accumulator AND NOT operand.
        setNextPC(binOp(instr, OP2.AND, true, false, null));
    }

    @Override
    public void visit(Or instr) {
        setNextPC(binOp(instr, OP2.OR, false, false, null));
    }

    @Override
    public void visit(OrNegative instr) {
        setNextPC(binOp(instr, OP2.OR, true, false, null));
   }

    @Override
    public void visit(Xor instr) {
        setNextPC(binOp(instr, OP2.XOR, false, false, null));
    }

    @Override
    public void visit(XorNegative instr) {
        setNextPC(binOp(instr, OP2.XOR, true, false, null));
    }

    @Override
    public void visit(GreaterThan instr) {
        setNextPC(binOp(instr, OP2.GT, false, false, PlcElementaryType.BOOL));
    }

    @Override
    public void visit(GreaterEqual instr) {
       setNextPC(binOp(instr, OP2.GE, false, false, PlcElementaryType.BOOL));
    }

    @Override
    public void visit(Equals instr) {
        setNextPC(binOp(instr, OP2.EQ, false, false, PlcElementaryType.BOOL));
    }

    @Override
    public void visit(LessEqual instr) {
        // acc <= operand is computed as NOT (acc > operand).
        setNextPC(binOp(instr, OP2.GT, false, true,  PlcElementaryType.BOOL));
    }

    @Override
    public void visit(LessThan instr) {
        // acc < operand is computed as NOT (acc >= operand).
        setNextPC(binOp(instr, OP2.GE, false, true,  PlcElementaryType.BOOL));
    }

    @Override
    public void visit(NotEqual instr) {
        // acc <> operand is computed as NOT (acc = operand).
        setNextPC(binOp(instr, OP2.EQ, false, true,  PlcElementaryType.BOOL));
    }

    @Override
    public void visit(ShiftLeft instr) {
        // The shift count must be a single known integer, because it is turned into one concrete
        // multiplier.
        AbstractValue av = instr.getOperand().asAbstractValue(abstractionDomain);
        assert av.isSingleInteger();
        // Multiply by 2^(operand)
        PlcOperand acc = getAccumulator();
        PlcElementaryType resultType = getAccumulator().getElementaryType();
        // Example: a shift count of 3 gives the multiplier 1 << 3 = 8, and the product keeps the
        // accumulator's type. This calls the four-argument binOp directly, so an open-bracket
        // modifier is not consulted.
        binOp(acc, OP2.MUL, new Int(1L << av.toLong()), false, false, resultType);
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(ShiftRight instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(RotateLeft instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(RotateRight instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }


    // // // // // // // // // // // // // // //
    // // // // Control Flow instructions // //
    // // // // // // // // // // // // // // //

    @Override
    public void visit(Jump instr) {
        // Unconditional: the next PC is the label's offset, and the accumulator is left unchanged.
        setNextPC(instr.getOperand().getOffset());
    }

    /**
     * Maps the condition's ternary value to a next PC: FALSE falls through to offset plus one,
     * TRUE goes to the label offset, and NIL throws. MAYBE refines the condition with the
     * single-value predicate, stores the resulting splitter and returns -1, so the run is split
     * instead of taking either branch.
     */
    private int doJumpConditional(Instruction1<Label> instr, AbstractValue condition) {
        switch (condition.toTernary()) {
        case NIL:
            throw new SimulatorException("should not be reachable: NIL value");
        case FALSE:
            return instr.getInstructionOffset() + 1;
        case TRUE:
            return instr.getOperand().getOffset();
        case MAYBE:
            setSplitter(condition.refine(Predicate.singleValue, new RefineReason.ConditionalControlFlow()));
            return -1;
        default:
            assert false;
            return -1;
        }
    }

    @Override
    public void visit(JumpConditional instr) {
        PlcOperand acc = getAccumulator();
        simulationAssertion(acc.getElementaryType().isBool(),
                            "needs accumulator of type BOOL");
        // The accumulator must be BOOL, which is what gives the condition a ternary value.
        AbstractValue condition = acc.asAbstractValue(abstractionDomain);
        setNextPC(doJumpConditional(instr, condition));
    }

    @Override
    public void visit(JumpConditionalNegative instr) {
        PlcOperand acc = getAccumulator();
        simulationAssertion(acc.getElementaryType().isBool(),
                            "needs accumulator of type BOOL");
        AbstractValue condition = acc.asAbstractValue(abstractionDomain);
        // The condition is negated before the shared switch, so TRUE means the accumulator was
        // false and the jump is taken.
        setNextPC(doJumpConditional(instr, LNOT(condition)));
    }


    // // // // // // // // // // // // // // // //
    // // // // // // Function instructions // // //
    // // // // // // // // // // // // // // // //

    @Override
    public void visit(Absolute instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(SquareRoot instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(LogE instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Log10 instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Exp instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Expt instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Sin instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Cos instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Tan instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Asin instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Acos instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Atan instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Select instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Max instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Min instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Limit instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Multiplex instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    /**
     * The value is not changed, only relabeled with the target type, because a BOOL value already
     * fits any bit or integer type.
     */
    @Override
    public void visit(AnyToAny instr) {
        // Only BOOL to ANY_BIT / ANY_INT conversions are handled
        if (instr.from == PlcElementaryType.BOOL && instr.to.isAnyBitOrInt()) {
            PlcOperand acc = getAccumulator();
            AbstractValue av = acc.asAbstractValue(abstractionDomain);
            setAccumulator(av, instr.to);
            setNextPC(instr.getInstructionOffset() + 1);
        } else {
            assert false : "not implemented " + instr;
            setNextPC(instr.getInstructionOffset() + 1);
        }
    }


    // // // // // // // // // // // // // // // //
    // // // // String / Timer instructions // // //
    // // // // // // // // // // // // // // // //

    @Override
    public void visit(Length instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Left instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Right instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Mid instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Concatenate instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Insert instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Delete instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Replace instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Find instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Empty instr) {
        // Does nothing except advance the PC.
        setNextPC(instr.getInstructionOffset() + 1);
    }


    // // // // // // // // // // // // // // // //
    // // // // Data Management instructions // // //
    // // // // // // // // // // // // // // // //

    @Override
    public void visit(SizeOf instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Truncate instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Address instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }


    // // // // // // // // // // // // // // // //
    // // // // Misc. instructions    // // // // //
    // // // // // // // // // // // // // // // //

    @Override
    public void visit(Nesting instr) {
        // A closing bracket with no pending operation is rejected with a SimulatorException
        // instead of failing on an empty stack.
        simulationAssertion(nestedOperationStack.size() > 0,
                            "wrong nesting");
        NestedOperation nested = nestedOperationStack.pop();
        // The saved value is the left side and the current accumulator, holding the bracket's
        // inner result, is the right side. A saved negate flag therefore negates the whole bracket
        // value, and the saved result type and result negation apply as they would have without
        // the bracket.
        binOp(nested.operand, nested.operation, getAccumulator(), nested.negate, nested.negateResult, nested.resultType);
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(FunctionCall instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

    @Override
    public void visit(Call instr) {

        // The function block runs with the instruction's operands and a null second argument; a
        // non-null result means the callee needs the state split.
        PlcVariable.FunctionBlock functionBlock = instr.getFBCallee();
        PlcSplitter newSplitter = functionBlock.call(instr.getOperands(), null);

        // A split from the callee is reported the same way as a MAYBE condition: the splitter is
        // stored and the next PC is -1.
        if (newSplitter != null) {
            setSplitter(newSplitter);
            setNextPC(-1);
        } else {
            setNextPC(instr.getInstructionOffset() + 1);
        }
    }


    // // // // // // // // // // // // // // // //
    // // // // Return instructions        // // // //
    // // // // // // // // // // // // // // // //

    @Override
    public void visit(arcade.simulator.plc.il.PlcILInstruction.Return instr) {
        // Offset placeholder marking a return from the program
        setNextPC(10000000);
    }

    /**
     * Uses the same ternary mapping as doJumpConditional, except that TRUE yields the same offset
     * that the unconditional Return uses.
     */
    private int doRetConditional(PlcILInstruction instr, AbstractValue condition) {
        switch (condition.toTernary()) {
        case NIL:
            throw new SimulatorException("should not be reachable: NIL value");
        case FALSE:
            return instr.getInstructionOffset() + 1;
        case TRUE:
            return 10000000;
        case MAYBE:
            setSplitter(condition.refine(Predicate.singleValue, new RefineReason.ConditionalControlFlow()));
            return -1;
        default:
            assert false;
            return -1;
        }
    }

    @Override
    public void visit(ReturnConditional instr) {
        PlcOperand acc = getAccumulator();
        simulationAssertion(acc.getElementaryType().isBool(),
                            "needs accumulator of type BOOL");
        // A BOOL accumulator is required so the condition can be read as a ternary value; TRUE
        // returns and FALSE continues.
        AbstractValue condition = acc.asAbstractValue(abstractionDomain);
        setNextPC(doRetConditional(instr, condition));
    }

    @Override
    public void visit(ReturnConditionalNegative instr) {
        PlcOperand acc = getAccumulator();
        simulationAssertion(acc.getElementaryType().isBool(),
                            "needs accumulator of type BOOL");
        AbstractValue condition = acc.asAbstractValue(abstractionDomain);
        // Negated before the switch, so the return is taken when the accumulator is false.
        setNextPC(doRetConditional(instr, LNOT(condition)));
    }

    // // // // // // // // // // // // // // // //
    // // // // // Time Instructions       // // // //
    // // // // // // // // // // // // // // // ///

    @Override
    public void visit(Time instr) {
        assert false;
        setNextPC(instr.getInstructionOffset() + 1);
    }

}
