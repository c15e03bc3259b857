/*
 * Translates a PLC operand expression tree into a Z3 expression by walking it with the visitor
 * pattern, children before parents. Each visit leaves exactly one Z3 expression on an operand
 * stack, and composite nodes pop their children's results to build their own. Variable references
 * are resolved through a map, given on each call, from each PlcVariable to its current Z3
 * expression. Constants get the sort that EncodingManager assigns to their elementary type.
 * Operand kinds with no encoding here throw NotImplementedError.
 */
package arcade.simulator.plc.st.smt.chc;

import arcade.errors.NotImplementedError;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.PlcVariable;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;
import com.microsoft.z3.Sort;

import java.util.Map;
import java.util.Stack;

public class PlcOperandEncoder implements PlcOperandVisitor {
    /**
     * Supplies the Z3 context and the mapping from elementary PLC types to Z3 sorts.
     */
    private final EncodingManager encMan;

    /**
     * Both fields are replaced on every encodeOperand call, so one encoder holds only one
     * encoding's map and stack at a time; a nested or concurrent call would overwrite them.
     */
    private Map<PlcVariable, Expr> curVarMap;
    private Stack<Expr> exprStack;

    public PlcOperandEncoder(EncodingManager encMan) {
        this.encMan = encMan;
    }

    /**
     * Encodes a whole operand tree against the given variable snapshot. The same operand yields
     * different expressions for different maps, because variable references are looked up in the
     * map rather than created fresh.
     */
    public Expr encodeOperand(PlcOperand operand, Map<PlcVariable, Expr> curVarMap) {
        this.curVarMap = curVarMap;
        this.exprStack = new Stack<>();
        operand.accept(this);
        // Exactly one result must remain once the root has been visited; this check runs only when
        // assertions are enabled.
        assert exprStack.size() == 1;

        return exprStack.pop();
    }

    @Override
    public void visit(PlcOperand.Void operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Namespace operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Label operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Int operand) {
        encodeConstant(operand.asLong(), operand.getElementaryType());
    }

    @Override
    public void visit(PlcOperand.AbstractValueOp operand) {
        assert operand.isConstant();
        encodeConstant(operand.asLong(), operand.getElementaryType());
    }

    /**
     * Picks the constant's form from the Z3 sort of its type. Under a bool sort any nonzero value
     * becomes true (2 gives true, 0 gives false). Under a bitvector sort, 5 with a 16-bit type
     * becomes the 16-bit vector 5. Any other sort throws.
     */
    private void encodeConstant(long value, PlcElementaryType elemType) {
        Sort sort = encMan.getSort(elemType);

        Expr res;
        switch (sort.getSortKind()) {
            case Z3_BOOL_SORT:
                res = encMan.ctx.mkBool(value != 0);
                break;
            case Z3_INT_SORT:
                res = encMan.ctx.mkInt(value);
                break;
            case Z3_BV_SORT:
                res = encMan.ctx.mkBV(value, elemType.getBitSize());
                break;
            default:
                throw new NotImplementedError();
        }
        exprStack.push(res);
    }

    @Override
    public void visit(PlcOperand.StringOp operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Real operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Structured operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Struct operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.FunctionBlock operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Array operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    /**
     * Pushes the expression the caller's map holds for the variable; when assertions are disabled,
     * an unmapped variable pushes null.
     */
    @Override
    public void visit(PlcOperand.VarRef operand) {
        PlcVariable var = operand.getVar();
        assert curVarMap.containsKey(var);
        Expr expr = curVarMap.get(var);
        exprStack.push(expr);
    }

    @Override
    public void visit(PlcOperand.NegatedVar operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Reference operand) {
        throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Expression1 operand) {
        // The child is encoded first, so its result is on top of the stack when it is popped.
        operand.getOperand().accept(this);
        Expr childExpr = exprStack.pop();

        Expr expr;
        switch (operand.getOperator()) {
            case NEG:
                // NEG requires an arithmetic child and LNOT a boolean one; any other child fails
                // the cast with ClassCastException.
                expr = encMan.ctx.mkUnaryMinus((ArithExpr) childExpr);
                exprStack.push(expr);
                return;
            case LNOT:
                expr = encMan.ctx.mkNot((BoolExpr) childExpr);
                exprStack.push(expr);
                return;
            default:
                throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
        }
    }

    @Override
    public void visit(PlcOperand.Expression2 operand) {
        // Left is visited before right, so the right result sits on top and is popped first. For a
        // - b, a is pushed, then b; b is popped as rhs and a as lhs, giving a - b. Reversing
        // either order would flip SUB, DIV, GT and GE.
        operand.getLeftOperand().accept(this);
        operand.getRightOperand().accept(this);
        Expr rhsExpr = exprStack.pop();
        Expr lhsExpr = exprStack.pop();

        Expr expr;
        switch (operand.getOperator()) {
            case ADD:
                expr = encMan.ctx.mkAdd((ArithExpr) lhsExpr, (ArithExpr) rhsExpr);
                exprStack.push(expr);
                break;

            case SUB:
                expr = encMan.ctx.mkSub((ArithExpr) lhsExpr, (ArithExpr) rhsExpr);
                exprStack.push(expr);
                break;

            case MUL:
                expr = encMan.ctx.mkMul((ArithExpr) lhsExpr, (ArithExpr) rhsExpr);
                exprStack.push(expr);
                break;

            case DIV:
                expr = encMan.ctx.mkDiv((ArithExpr) lhsExpr, (ArithExpr) rhsExpr);
                exprStack.push(expr);
                break;

            case AND:
                expr = encMan.ctx.mkAnd((BoolExpr) lhsExpr, (BoolExpr) rhsExpr);
                exprStack.push(expr);
                break;

            case OR:
                expr = encMan.ctx.mkOr((BoolExpr) lhsExpr, (BoolExpr) rhsExpr);
                exprStack.push(expr);
                break;

            case XOR:
                expr = encMan.ctx.mkXor((BoolExpr) lhsExpr, (BoolExpr) rhsExpr);
                exprStack.push(expr);
                break;

            case EQ:
                // EQ needs no cast, so it works on any sort, but Z3 requires both sides to share a
                // sort.
                expr = encMan.ctx.mkEq(lhsExpr, rhsExpr);
                exprStack.push(expr);
                break;

            case GT:
                expr = encMan.ctx.mkGt((ArithExpr) lhsExpr, (ArithExpr) rhsExpr);
                exprStack.push(expr);
                break;

            case GE:
                expr = encMan.ctx.mkGe((ArithExpr) lhsExpr, (ArithExpr) rhsExpr);
                exprStack.push(expr);
                break;

            default:
                throw new NotImplementedError("Operand " + operand + " not supported (in this configuration) yet");
        }
    }

    @Override
    public void visit(PlcOperand.IntCast intCast) {
        intCast.getOperand().accept(this);
        Expr childExpr = exprStack.pop();

        // Converting a non-bool to BOOL encodes "value differs from 0", so 3 becomes true and 0
        // becomes false.
        if (intCast.getType().getElementaryType() == PlcElementaryType.BOOL
                && intCast.getOperand().getElementaryType() != PlcElementaryType.BOOL) {
            Expr expr = encMan.ctx.mkNot(encMan.ctx.mkEq(childExpr, encMan.ctx.mkInt(0)));
            exprStack.push(expr);
        }
        else if (intCast.getType().getElementaryType() != PlcElementaryType.BOOL
                && intCast.getOperand().getElementaryType() == PlcElementaryType.BOOL) {
            // Converting BOOL to a non-bool type yields 1 for true and 0 for false.
            Expr expr = encMan.ctx.mkITE((BoolExpr) childExpr, encMan.ctx.mkInt(1), encMan.ctx.mkInt(0));
            exprStack.push(expr);
        }
        else {
            // ignore
            exprStack.push(childExpr);
        }
    }

    @Override
    public void visit(PlcOperand.RefAddr refAddr) {
        throw new NotImplementedError("Operand " + refAddr + " not supported (in this configuration) yet");
    }

    @Override
    public void visit(PlcOperand.Nullptr nullptr) {
        throw new NotImplementedError("Operand " + nullptr + " not supported (in this configuration) yet");
    }
}
