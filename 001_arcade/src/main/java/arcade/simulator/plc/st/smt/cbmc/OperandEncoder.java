/*
 * Translates a PLC operand tree into one Z3 expression by visiting each node and leaving its
 * result on a stack. Constants become Z3 boolean, integer or bit-vector values, depending on the
 * sort that EncodingManager.sortFor picks for their elementary type. Variable references are
 * looked up in a map the caller supplies. Unary, binary and cast nodes first visit their children,
 * pop the child results and push one combined expression. A caller runs accept on a root operand
 * with this visitor, then calls getExpr once to take the single result.
 */
package arcade.simulator.plc.st.smt.cbmc;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BitVecExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Sort;

import java.util.Map;
import java.util.Stack;

/**
 * Encoder for PLC operands.
 *
 */
public class OperandEncoder implements PlcOperandVisitor {

    /**
     * Holds intermediate results: each visit that returns normally leaves exactly one more
     * expression here, and composite visits pop a child's result right after visiting that child.
     */
    private final Stack<Expr> exprStack = new Stack<>();

    private final Context ctx;

    /**
     * Supplied by the caller and only read here: VarRef visits push the mapped expression, and a
     * variable with no entry pushes null.
     */
    private final Map<PlcVariable, Expr> varExprs;

    /**
     * Fixed for the whole instance. When true, integers are bit-vectors as wide as their type's
     * bit size and comparisons pick signed or unsigned operators; when false, integers are
     * unbounded Z3 integers.
     */
    private final boolean useBvEncoding;

    public OperandEncoder(Context ctx, Map<PlcVariable, Expr> varExprs, boolean useBvEncoding) {
        this.ctx = ctx;
        this.varExprs = varExprs;
        this.useBvEncoding = useBvEncoding;
    }

    /**
     * Takes the result of the last top-level accept. When there is exactly one entry, the stack is
     * left empty, so the same encoder can then encode another operand. The size check runs only
     * with assertions enabled.
     */
    public Expr getExpr() {
        assert exprStack.size() == 1;
        return exprStack.pop();
    }

    @Override
    public void visit(PlcOperand.Void operand) {
        // Operand kinds with no encoding throw NotImplementedError and push nothing.
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Namespace operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Label operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Int operand) {
        // Integer literals go through the shared constant path, so their sort matches their
        // elementary type.
        encodeConstant(operand.asLong(), operand.getElementaryType());
    }

    @Override
    public void visit(PlcOperand.AbstractValueOp operand) {
        // Relies on the abstract value being constant, so that asLong yields a single number to
        // encode.
        assert operand.isConstant();
        encodeConstant(operand.asLong(), operand.getElementaryType());
    }

    /**
     * The representation comes from the sort, not from the caller. Under a boolean sort any
     * nonzero value is true, so 5 gives true and 0 gives false. Under the integer sort the value
     * is kept as is. Under a bit-vector sort the width is the type's bit size. Sorts other than
     * these three throw.
     */
    private void encodeConstant(long value, PlcElementaryType elemType) {
        Sort sort = EncodingManager.sortFor(elemType, ctx, useBvEncoding);
        Expr res;
        switch(sort.getSortKind()) {
            case Z3_BOOL_SORT:
                res = ctx.mkBool(value != 0L);
                break;
            case Z3_INT_SORT:
                res = ctx.mkInt(value);
                break;
            case Z3_BV_SORT:
                res = ctx.mkBV(value, elemType.getBitSize());
                break;
            default:
                throw new NotImplementedError();
        }
        exprStack.push(res);
    }

    @Override
    public void visit(PlcOperand.StringOp operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Real operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Structured operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Struct operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.FunctionBlock operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Array operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.VarRef operand) {
        // The expression is used as stored in the map, so every occurrence of a variable refers to
        // the same Z3 term.
        Expr res = varExprs.get(operand.getVar());
        exprStack.push(res);
    }

    @Override
    public void visit(PlcOperand.NegatedVar operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Reference operand) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Expression1 operand) {
        // The child is encoded and popped before the operator is examined, so the stack depth is
        // unchanged once this visit pushes its result.
        operand.getOperand().accept(this);
        Expr operandExpr = exprStack.pop();
        switch (operand.getOperator()) {
            case LNOT:
                // Only logical NOT on a boolean operand is handled; any other unary operator
                // throws after the child has been encoded and popped.
                assert operandExpr.isBool();
                Expr res = ctx.mkNot((BoolExpr) operandExpr);
                exprStack.push(res);
                break;
            default:
                throw new NotImplementedError("Encoding of operator " + operand.getOperator() + " not implemented yet");
        }
    }

    @Override
    public void visit(PlcOperand.Expression2 operand) {
        // Each side is popped immediately after it is visited, so the left result cannot be
        // confused with the right one.
        operand.getLeftOperand().accept(this);
        Expr leftExpr = exprStack.pop();
        operand.getRightOperand().accept(this);
        Expr rightExpr = exprStack.pop();
        Expr res;
        switch (operand.getOperator()) {
            case ADD:
                // In bit-vector mode the sum wraps modulo two to the width, so for 8-bit operands
                // 200 + 100 gives 44. In integer mode there is no wrap and the sum is 300. Z3
                // requires both bit-vectors to have the same width.
                if (useBvEncoding) {
                    assert leftExpr instanceof BitVecExpr;
                    assert rightExpr instanceof BitVecExpr;
                    res = ctx.mkBVAdd(((BitVecExpr) leftExpr), ((BitVecExpr) rightExpr));
                } else {
                    assert leftExpr instanceof ArithExpr;
                    assert rightExpr instanceof ArithExpr;
                    res = ctx.mkAdd((ArithExpr) leftExpr, (ArithExpr) rightExpr);
                }
                break;
            // AND, OR and XOR are encoded as boolean connectives only, so both operands must be
            // boolean expressions, not bit words.
            case AND:
                assert leftExpr.isBool();
                assert rightExpr.isBool();
                res = ctx.mkAnd((BoolExpr) leftExpr, (BoolExpr) rightExpr);
                break;
            case OR:
                assert leftExpr.isBool();
                assert rightExpr.isBool();
                res = ctx.mkOr((BoolExpr) leftExpr, (BoolExpr) rightExpr);
                break;
            case XOR:
                assert leftExpr.isBool();
                assert rightExpr.isBool();
                res = ctx.mkXor((BoolExpr) leftExpr, (BoolExpr) rightExpr);
                break;
            case EQ:
                // Equality works on any sort, but Z3 requires both sides to share a sort, for
                // example the same bit-vector width.
                res = ctx.mkEq(leftExpr, rightExpr);
                break;
            case GT:
                if (useBvEncoding) {
                    assert leftExpr instanceof BitVecExpr;
                    assert rightExpr instanceof BitVecExpr;
                    // Signedness is taken from the left operand's type only. For the 8-bit values
                    // 0xFF and 0x01, a signed comparison reads -1 > 1 and gives false, while an
                    // unsigned one reads 255 > 1 and gives true.
                    if (operand.getLeftOperand().getElementaryType().isSigned()) {
                        res = ctx.mkBVSGT((BitVecExpr) leftExpr, (BitVecExpr) rightExpr);
                    } else {
                        res = ctx.mkBVUGT((BitVecExpr) leftExpr, (BitVecExpr) rightExpr);
                    }
                } else {
                    assert leftExpr instanceof ArithExpr;
                    assert rightExpr instanceof ArithExpr;
                    res = ctx.mkGt((ArithExpr) leftExpr, (ArithExpr) rightExpr);
                }
                break;
            case GE:
                if (useBvEncoding) {
                    assert leftExpr instanceof BitVecExpr;
                    assert rightExpr instanceof BitVecExpr;
                    // Uses the same left-operand signedness rule as GT.
                    if (operand.getLeftOperand().getElementaryType().isSigned()) {
                        res = ctx.mkBVSGE((BitVecExpr) leftExpr, (BitVecExpr) rightExpr);
                    } else {
                        res = ctx.mkBVUGE((BitVecExpr) leftExpr, (BitVecExpr) rightExpr);
                    }
                } else {
                    assert leftExpr instanceof ArithExpr;
                    assert rightExpr instanceof ArithExpr;
                    res = ctx.mkGe((ArithExpr) leftExpr, (ArithExpr) rightExpr);
                }
                break;
            default:
                throw new NotImplementedError("Encoding of operator " + operand.getOperator() + " not implemented yet");
        }
        exprStack.push(res);
    }

    /**
     * In bit-vector mode a cast changes the width to match the target. Narrower sources are
     * sign-extended when source and target are both signed, and zero-extended otherwise. Wider sources keep
     * only their low bits, e.g. DINT 300 (0x12C) cast to SINT gives 0x2C = 44. A boolean source
     * becomes 1 or 0 at the target width.
     */
    @Override
    public void visit(PlcOperand.IntCast intCast) {
        if (useBvEncoding) {
            PlcOperand srcOperand = intCast.getOperand();
            PlcElementaryType srcType = srcOperand.getElementaryType();
            PlcElementaryType targetType = intCast.getElementaryType();
            srcOperand.accept(this);
            Expr operandExpr = exprStack.pop();
            int srcBitSize = srcOperand.getElementaryType().getBitSize();
            Expr res = null;
            // Each target group picks one of four paths: a boolean source, a narrower source that
            // is extended, a wider source whose low bits are kept, or an equal width that is
            // passed through unchanged.
            switch (targetType) {
                case SINT:
                    if (srcType.isBool()) {
                        // Z3 cannot extend a boolean, so an if-then-else selects an 8-bit 1 or 0.
                        res = ctx.mkITE((BoolExpr) operandExpr, ctx.mkBV(1, 8), ctx.mkBV(0, 8));
                    } else if (srcBitSize < 8) {
                        res = srcType.isSigned() ? ctx.mkSignExt(8 - srcBitSize, ((BitVecExpr) operandExpr)) : ctx.mkZeroExt(8 - srcBitSize, ((BitVecExpr) operandExpr));
                    } else if (srcBitSize > 8) {
                        res = ctx.mkExtract(8 - 1, 0, (BitVecExpr) operandExpr);
                    } else {
                        res = operandExpr;
                    }
                    break;
                case INT:
                    if (srcType.isBool()) {
                        res = ctx.mkITE((BoolExpr) operandExpr, ctx.mkBV(1, 16), ctx.mkBV(0, 16));
                    } else if (srcBitSize < 16) {
                        // For example, SINT -1 (0xFF) becomes 0xFFFF, which is still -1, while
                        // USINT 255 becomes 0x00FF, which is still 255.
                        res = srcType.isSigned() ? ctx.mkSignExt(16 - srcBitSize, ((BitVecExpr) operandExpr)) : ctx.mkZeroExt(16 - srcBitSize, ((BitVecExpr) operandExpr));
                    } else if (srcBitSize > 16) {
                        res = ctx.mkExtract(16 - 1, 0, (BitVecExpr) operandExpr);
                    } else {
                        res = operandExpr;
                    }
                    break;
                case DINT:
                // TIME is encoded as a 32-bit signed value, the same way as DINT.
                case TIME:
                    if (srcType.isBool()) {
                        res = ctx.mkITE((BoolExpr) operandExpr, ctx.mkBV(1, 32), ctx.mkBV(0, 32));
                    } else if (srcBitSize < 32) {
                        res = srcType.isSigned() ? ctx.mkSignExt(32 - srcBitSize, ((BitVecExpr) operandExpr)) : ctx.mkZeroExt(32 - srcBitSize, ((BitVecExpr) operandExpr));
                    } else if (srcBitSize > 32) {
                        res = ctx.mkExtract(32 - 1, 0, (BitVecExpr) operandExpr);
                    } else {
                        res = operandExpr;
                    }
                    break;
                case LINT:
                    if (srcType.isBool()) {
                        res = ctx.mkITE((BoolExpr) operandExpr, ctx.mkBV(1, 64), ctx.mkBV(0, 64));
                    } else if (srcBitSize < 64) {
                        res = srcType.isSigned() ? ctx.mkSignExt(64 - srcBitSize, ((BitVecExpr) operandExpr)) : ctx.mkZeroExt(64 - srcBitSize, ((BitVecExpr) operandExpr));
                    } else if (srcBitSize > 64) {
                        res = ctx.mkExtract(64 - 1, 0, (BitVecExpr) operandExpr);
                    } else {
                        res = operandExpr;
                    }
                    break;

                // Unsigned and bit-string targets always zero-extend, even when the source is
                // signed, so SINT -1 (0xFF) cast to UINT gives 0x00FF = 255.
                case USINT:
                case BYTE:
                    if (srcType.isBool()) {
                        res = ctx.mkITE((BoolExpr) operandExpr, ctx.mkBV(1, 8), ctx.mkBV(0, 8));
                    } else if (srcBitSize < 8) {
                        res = ctx.mkZeroExt(8 - srcBitSize, ((BitVecExpr) operandExpr));
                    } else if (srcBitSize > 8) {
                        res = ctx.mkExtract(8 - 1, 0, (BitVecExpr) operandExpr);
                    } else {
                        res = operandExpr;
                    }
                    break;
                case UINT:
                case WORD:
                    if (srcType.isBool()) {
                        res = ctx.mkITE((BoolExpr) operandExpr, ctx.mkBV(1, 16), ctx.mkBV(0, 16));
                    } else if (srcBitSize < 16) {
                        res = ctx.mkZeroExt(16 - srcBitSize, ((BitVecExpr) operandExpr));
                    } else if (srcBitSize > 16) {
                        res = ctx.mkExtract(16 - 1, 0, (BitVecExpr) operandExpr);
                    } else {
                        res = operandExpr;
                    }
                    break;
                case UDINT:
                case DWORD:
                    if (srcType.isBool()) {
                        res = ctx.mkITE((BoolExpr) operandExpr, ctx.mkBV(1, 32), ctx.mkBV(0, 32));
                    } else if (srcBitSize < 32) {
                        res = ctx.mkZeroExt(32 - srcBitSize, ((BitVecExpr) operandExpr));
                    } else if (srcBitSize > 32) {
                        res = ctx.mkExtract(32 - 1, 0, (BitVecExpr) operandExpr);
                    } else {
                        res = operandExpr;
                    }
                    break;
                case ULINT:
                case LWORD:
                    if (srcType.isBool()) {
                        res = ctx.mkITE((BoolExpr) operandExpr, ctx.mkBV(1, 64), ctx.mkBV(0, 64));
                    } else if (srcBitSize < 64) {
                        res = ctx.mkZeroExt(64 - srcBitSize, ((BitVecExpr) operandExpr));
                    } else if (srcBitSize > 64) {
                        res = ctx.mkExtract(64 - 1, 0, (BitVecExpr) operandExpr);
                    } else {
                        res = operandExpr;
                    }
                    break;
                case BOOL:
                    // Builds the operand NOT(source = 0) and encodes it with this same visitor, so
                    // the EQ and LNOT cases produce the result; a source of 7 gives true. The
                    // source is encoded a second time inside this tree, and the result popped
                    // earlier is not used here.
                    PlcOperand neq0 = new PlcOperand.Expression2(srcOperand, AbstractOperation.OP2.EQ, new PlcOperand.Int(0L, srcOperand.getType())).LNOT();
                    neq0.accept(this);
                    res = exprStack.pop();
                    break;
                default:
                    // Only targets listed above have a cast encoding; any other target throws
                    // after the source has been encoded and popped.
                    throw new NotImplementedError("Cast to " + targetType + " not implemented yet");
            }
            // Pushes the cast result so that the stack depth matches every other successful visit.
            exprStack.push(res);
        } else {
            // In integer mode the operand's expression stays on the stack. A cast between two
            // integer types leaves it untouched, with no truncation, so DINT 300 cast to SINT
            // stays 300.
            intCast.getOperand().accept(this);
            if (intCast.getElementaryType().isBool() && !intCast.getOperand().getElementaryType().isBool()) {
                Expr operandExpr = exprStack.pop();
                // Integer to boolean: zero maps to false and any other value maps to true.
                Expr operandEq0 = ctx.mkEq(operandExpr, ctx.mkInt(0));
                Expr iteExpr = ctx.mkITE((BoolExpr) operandEq0, ctx.mkBool(false), ctx.mkBool(true));
                exprStack.push(iteExpr);
            } else if (!intCast.getElementaryType().isBool() && intCast.getOperand().getElementaryType().isBool()) {
                Expr operandExpr = exprStack.pop();
                assert operandExpr instanceof BoolExpr;
                // Boolean to integer: true maps to 1 and false maps to 0, matching the bit-vector
                // branch.
                Expr iteExpr = ctx.mkITE((BoolExpr) operandExpr, ctx.mkInt(1), ctx.mkInt(0));
                exprStack.push(iteExpr);
            }
        }
    }

    @Override
    public void visit(PlcOperand.RefAddr refAddr) {
        throw new NotImplementedError();
    }

    @Override
    public void visit(PlcOperand.Nullptr nullptr) {
        // Address and null-pointer operands have no encoding and throw like the other unsupported
        // kinds.
        throw new NotImplementedError();
    }
}
