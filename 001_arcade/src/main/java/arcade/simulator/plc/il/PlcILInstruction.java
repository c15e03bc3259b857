/*
 * Represents each instruction of a PLC Instruction List program as an object of a nested subclass.
 * Every subclass shares one base that stores a PlcILInstructiondetails object and reads label,
 * command, modifier and offset from it. Code that uses an instruction does not switch on its type.
 * It calls accept, and each final subclass passes itself to the matching visit overload of a
 * PlcILInstructionVisitor. Operand shape comes from intermediate bases: Instruction0 for none,
 * Instruction1 for one typed operand, Instruction2 for two, and direct subclasses for any other
 * layout. toString builds the printed form from the details plus whatever text each subclass
 * returns from operandsToString.
 */
package arcade.simulator.plc.il;

import arcade.simulator.Instruction;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.il.classify.ModifyCurrentResult;
import arcade.simulator.plc.il.classify.ReadFirstOperand;
import arcade.simulator.plc.il.classify.ReadSecondOperand;
import arcade.simulator.plc.il.classify.StandardBinaryOperation;
import arcade.simulator.plc.il.classify.StandardRelationalOperation;
import arcade.simulator.plc.il.classify.WriteCurrentResult;
import arcade.util.ArrayUtil;

import java.util.Vector;

public abstract class PlcILInstruction extends Instruction {
    /**
     * All instruction metadata lives in this one object, and every base-class getter delegates to
     * it, so subclasses hold only their operands. It is assigned once in the constructor and never
     * reassigned in this class.
     */
    private PlcILInstructiondetails details;

    /**
     * IL operation modifier.
     */
    public static enum Modifier {
        /** Opening bracket ( modifier */
        OPENBRACKET,
        /** No modifier */
        NONE;

        /**
         * Gives the text printed right after the command name. OPENBRACKET yields "(" and every
         * other constant (here only NONE) yields an empty string, so an unmodified instruction
         * adds no characters between the spacing and the operand text.
         */
        @Override
        public String toString() {
            switch (this) {
            case OPENBRACKET:
                return "(";
            default:
                return "";
            }
        }
    }

    /**
     * Only subclasses can call this constructor. The details reference is kept as passed in, with
     * no copy, so any change made to that object later is seen by this instruction.
     */
    protected PlcILInstruction(PlcILInstructiondetails details) {
        this.details = details;
    }

    /**
     * Builds the printed form as: optional label, command name, three spaces, modifier text, then
     * operand text. For example, label "L1", command name "ADD", modifier NONE and an operand that
     * prints as "x" give "L1: ADD   x". With OPENBRACKET the same instruction prints "L1: ADD
     * (x". The label must be non-null because isEmpty is called on it. An empty label drops the
     * "label: " prefix entirely.
     */
    @Override
    public String toString() {
        String s = "";
        if (!this.details.getLabel().isEmpty())
            s += this.details.getLabel() + ": ";

        return s + this.details.getCMDName() + "   " + this.details.getModifier() + this.operandsToString();
    }

    /**
     * Default operand text, returned as an empty string by every subclass that does not override
     * it. Only Instruction1 and Call override it. Zero-operand types, Move, Not, the Instruction2
     * types, Multiplex and FunctionCall therefore print only label, command and modifier.
     */
    public String operandsToString() {
        return "";
    }

    /**
     * Visitor entry point. Every concrete subclass implements it as a final method that calls
     * visitor.visit(this). Inside that method, this has the subclass's static type, so Java
     * selects the visit overload for that exact class. Dispatch on instruction type therefore
     * needs no instanceof chain.
     */
    public abstract void accept(PlcILInstructionVisitor visitor);

    /**
     * Get the operation of the instruction.
     * 
     * @return the instructions operation
     */
    public PlcILOperation getCMD() {
        return this.details.getCMD();
    }

    /**
     * Returns the same text that toString prints as the command name, read from the details on
     * each call.
     */
    public String getCmdName() {
        return this.details.getCMDName();
    }

    /**
     * Returns the details object held by this instruction, not a copy. Callers can use it to reach
     * fields the base offers no getter for, and any change made through it is seen by this
     * instruction.
     */
    public PlcILInstructiondetails getDetails2() {
        return this.details;
    }

    /**
     * Get the label, if none empty.
     *
     * @return label or empty string
     */
    public String getLabel() {
        return this.details.getLabel();
    }

    public Modifier getModifier() {
        return this.details.getModifier();
    }

    /**
     * The offset is read from the details and is not computed or checked here.
     */
    public int getInstructionOffset() {
        return this.details.getInstructionOffset();
    }

    /**
     * Base for instructions built without any operand. Move, Not, Multiplex, FunctionCall and Call
     * extend PlcILInstruction directly instead, so a check for Instruction0 does not match them.
     */
    public static abstract class Instruction0 extends PlcILInstruction {
        public Instruction0(PlcILInstructiondetails details) {
            super(details);
        }
    }

    /**
     * Class to represent a IL instruction with 1 operand
     */
    public static abstract class Instruction1<Operand extends PlcOperand> extends PlcILInstruction {
        /**
         * Its type follows the class parameter. As a result, Store, StoreNegative, Set and Reset
         * accept only PlcOperand.LValue, and the three jump classes accept only PlcOperand.Label,
         * both checked at compile time. The other one-operand types accept any PlcOperand. The
         * field is not final, so setOperand can replace it.
         */
        private Operand operand;

        public Instruction1(PlcILInstructiondetails details,
                Operand operand) {
            super(details);
            this.operand = operand;
        }

        /**
         * Get the operand for this IL operation.
         * 
         * @return  the operand of this instruction
         */
        public Operand getOperand() {
            return this.operand;
        }

        /**
         * Replaces the operand in place under the same type bound. toString shows the new operand
         * at once, because operandsToString reads the field on each call.
         */
        public void setOperand(Operand op) {
            this.operand = op;
        }

        /**
         * Delegates to the operand's own toString. The operand must be non-null before an
         * instruction of this kind is printed, or this call throws.
         */
        @Override
        public String operandsToString() {
            return this.operand.toString();
        }

        /**
         * Returns the same value as getOperand, typed as plain PlcOperand, matching
         * Instruction2.getFirstOperand so one- and two-operand instructions can be read alike. The
         * base class declares no such method, so callers must first cast to one of these two
         * bases.
         */
        public PlcOperand getFirstOperand() {
            return this.operand;
        }
    }

    /**
     * Base for instructions with exactly two operands. Its fields are package-private, so other
     * classes in this package can read or replace them directly without going through the getters.
     */
    public static abstract class Instruction2 extends PlcILInstruction {
        PlcOperand operand0;
        PlcOperand operand1;

        public Instruction2(PlcILInstructiondetails details,
                PlcOperand operand0, PlcOperand operand1) {
            super(details);
            this.operand0 = operand0;
            this.operand1 = operand1;
        }

        public PlcOperand getFirstOperand() {
            return this.operand0;
        }

        public PlcOperand getSecondOperand() {
            return this.operand1;
        }
    }

    /**
     * Implements both WriteCurrentResult and ReadFirstOperand, so code that groups instructions by
     * these interfaces includes it. LoadNegative, directly below, implements neither, and such
     * checks leave it out.
     */
    public static final class Load extends Instruction1<PlcOperand>
                                   implements WriteCurrentResult,
                                              ReadFirstOperand {
        public Load(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Same operand shape as Load. It is a separate class so the visitor receives its own overload
     * for the negated form.
     */
    public static final class LoadNegative extends Instruction1<PlcOperand> {
        public LoadNegative(PlcILInstructiondetails details,
                PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Its operand is typed PlcOperand.LValue, so a Store whose target is not an l-value cannot be
     * constructed. It implements no classify interface.
     */
    public static final class Store extends Instruction1<PlcOperand.LValue> {
        public Store(PlcILInstructiondetails details, PlcOperand.LValue operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Uses the same l-value operand rule as Store; only the visit overload it selects differs.
     */
    public static final class StoreNegative extends Instruction1<PlcOperand.LValue> {
        public StoreNegative(PlcILInstructiondetails details,
                PlcOperand.LValue operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Set and Reset, below, both take an l-value operand like Store. What each does to that
     * operand is decided by the visitor overload, not stored here.
     */
    public static final class Set extends Instruction1<PlcOperand.LValue> {
        public Set(PlcILInstructiondetails details, PlcOperand.LValue operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Reset extends Instruction1<PlcOperand.LValue> {
        public Reset(PlcILInstructiondetails details, PlcOperand.LValue operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Built from details alone with no operand field. It extends PlcILInstruction directly rather
     * than Instruction0, so it neither matches checks for Instruction0 nor prints any operand
     * text.
     */
    public static final class Move extends PlcILInstruction {

        public Move(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * StandardBinaryOperation is implemented by Add, Sub, Mul, Div, Mod, And, AndNot, Or,
     * OrNegative, Xor and XorNegative. Code handling that interface can treat all of them alike,
     * while each keeps its own visit overload.
     */
    public static final class Add extends Instruction1<PlcOperand>
                                  implements StandardBinaryOperation {
        public Add(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Sub extends Instruction1<PlcOperand>
                                  implements StandardBinaryOperation {
        public Sub(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Mul extends Instruction1<PlcOperand>
                                  implements StandardBinaryOperation {
        public Mul(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Div extends Instruction1<PlcOperand>
                                  implements StandardBinaryOperation {
        public Div(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Mod extends Instruction1<PlcOperand>
                                  implements StandardBinaryOperation {
        public Mod(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Carries no operand and implements ModifyCurrentResult. Like Move, it extends
     * PlcILInstruction directly instead of Instruction0.
     */
    public static final class Not extends PlcILInstruction
                                  implements ModifyCurrentResult{
        public Not(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * The logical group below follows the arithmetic pattern: one operand of any PlcOperand type
     * plus StandardBinaryOperation. The negated variants are distinct classes, not a modifier
     * setting.
     */
    public static final class And extends Instruction1<PlcOperand>
                                   implements StandardBinaryOperation {
        public And(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class AndNot extends Instruction1<PlcOperand>
                                     implements StandardBinaryOperation {
        public AndNot(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Or extends Instruction1<PlcOperand>
                                  implements StandardBinaryOperation {
        public Or(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class OrNegative extends Instruction1<PlcOperand>
                                          implements StandardBinaryOperation {
        public OrNegative(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Xor extends Instruction1<PlcOperand>
                                   implements StandardBinaryOperation {
        public Xor(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class XorNegative extends Instruction1<PlcOperand>
                                          implements StandardBinaryOperation {
        public XorNegative(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * StandardRelationalOperation is implemented by GreaterThan, GreaterEqual, Equals, LessEqual,
     * LessThan and NotEqual. That interface separates these comparisons from the
     * StandardBinaryOperation group, although both groups share the same one-operand shape.
     */
    public static final class GreaterThan extends Instruction1<PlcOperand>
                                          implements StandardRelationalOperation {
        public GreaterThan(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class GreaterEqual extends Instruction1<PlcOperand>
                                           implements StandardRelationalOperation {
        public GreaterEqual(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Equals extends Instruction1<PlcOperand>
                                     implements StandardRelationalOperation {
        public Equals(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class LessEqual extends Instruction1<PlcOperand>
                                        implements StandardRelationalOperation {
        public LessEqual(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class LessThan extends Instruction1<PlcOperand>
                                       implements StandardRelationalOperation {
        public LessThan(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class NotEqual extends Instruction1<PlcOperand>
                                        implements StandardRelationalOperation  {
        public NotEqual(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * The shift and rotate classes take one operand of any PlcOperand type and implement no
     * classify interface. Only their visit overloads tell them apart.
     */
    public static final class ShiftLeft extends Instruction1<PlcOperand> {
        public ShiftLeft(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class ShiftRight extends Instruction1<PlcOperand> {
        public ShiftRight(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class RotateLeft extends Instruction1<PlcOperand> {
        public RotateLeft(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class RotateRight extends Instruction1<PlcOperand> {
        public RotateRight(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * The target is typed PlcOperand.Label, so it can only be a label operand. Resolving that
     * label to an instruction is left to the visitor.
     */
    public static final class Jump extends Instruction1<PlcOperand.Label> {
        public Jump(PlcILInstructiondetails details, PlcOperand.Label operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * The conditional jump forms store only the label, like Jump. No condition is kept in the
     * object, so the test is entirely up to the overload each one selects.
     */
    public static final class JumpConditional extends Instruction1<PlcOperand.Label>  {
        public JumpConditional(PlcILInstructiondetails details,
                PlcOperand.Label operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class JumpConditionalNegative extends Instruction1<PlcOperand.Label>  {
        public JumpConditionalNegative(PlcILInstructiondetails details,
                PlcOperand.Label operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Absolute through Atan are zero-operand instructions that carry only their details. They
     * differ solely by class, which picks the visit overload.
     */
    public static final class Absolute extends Instruction0 {
        public Absolute(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class SquareRoot extends Instruction0 {
        public SquareRoot(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class LogE extends Instruction0 {
        public LogE(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Log10 extends Instruction0 {
        public Log10(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Exp extends Instruction0 {
        public Exp(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Expt is built without an operand, like the single-argument functions around it.
     */
    public static final class Expt extends Instruction0 {
        public Expt(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Sin extends Instruction0 {
        public Sin(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Cos extends Instruction0 {
        public Cos(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Tan extends Instruction0 {
        public Tan(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Asin extends Instruction0 {
        public Asin(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Acos extends Instruction0 {
        public Acos(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Atan extends Instruction0 {
        public Atan(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * The only two-operand subclass here that implements classify interfaces: ReadSecondOperand
     * and ModifyCurrentResult. Limit and Mid implement none.
     */
    public static final class Select extends Instruction2 
                                      implements ReadSecondOperand,
                                                 ModifyCurrentResult  {
        /**
         * operand0 is what getFirstOperand returns, and operand1 is what getSecondOperand returns.
         */
        public Select(PlcILInstructiondetails details,
                PlcOperand operand0, PlcOperand operand1) {
            super(details, operand0, operand1);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Max and Min take a single operand of any PlcOperand type and implement no classify
     * interface.
     */
    public static final class Max extends Instruction1<PlcOperand> {
        public Max(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Min extends Instruction1<PlcOperand> {
        public Min(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Limit extends Instruction2 {
        /**
         * Parameters named operand1 and operand2 are stored as operand0 and operand1. So
         * getFirstOperand returns the argument passed as operand1, and getSecondOperand returns
         * the one passed as operand2.
         */
        public Limit(PlcILInstructiondetails details,
                PlcOperand operand1, PlcOperand operand2) {
            super(details, operand1, operand2);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Holds a variable-length operand list in a Vector supplied by the caller. The reference is
     * stored as given, so later changes to that Vector are visible here.
     */
    public static final class Multiplex extends PlcILInstruction {
        private Vector<PlcOperand> operands;

        public Multiplex(PlcILInstructiondetails details, Vector<PlcOperand> operands) {
            super(details);
            this.operands = operands;
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * A single class for every type conversion. The source and target elementary types sit in
     * public, non-final fields, so any code can read or reassign them after construction.
     */
    public static final class AnyToAny extends Instruction0 {
        public PlcElementaryType from;
        public PlcElementaryType to;

        public AnyToAny(PlcILInstructiondetails details,
                PlcElementaryType from, PlcElementaryType to) {
            super(details);
            this.from = from;
            this.to = to;
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Length takes no operand. The other string operations below take one operand, except Mid,
     * which takes two.
     */
    public static final class Length extends Instruction0 {
        public Length(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Left extends Instruction1<PlcOperand> {
        public Left(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Right extends Instruction1<PlcOperand> {
        public Right(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Mid extends Instruction2 {
        /**
         * As in Limit, the parameters named operand1 and operand2 become getFirstOperand and
         * getSecondOperand respectively.
         */
        public Mid(PlcILInstructiondetails details,
                PlcOperand operand1, PlcOperand operand2) {
            super(details, operand1, operand2);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Concatenate extends Instruction1<PlcOperand> {
        public Concatenate(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Insert extends Instruction1<PlcOperand> {
        public Insert(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Delete extends Instruction1<PlcOperand> {
        public Delete(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Replace extends Instruction1<PlcOperand> {
        public Replace(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Find extends Instruction1<PlcOperand> {
        public Find(PlcILInstructiondetails details, PlcOperand operand) {
            super(details, operand);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Empty, SizeOf, Truncate, Address and Nesting are further zero-operand types that carry only
     * their details.
     */
    public static final class Empty extends Instruction0 {
        public Empty(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class SizeOf extends Instruction0 {
        public SizeOf(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Truncate extends Instruction0 {
        public Truncate(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Address extends Instruction0 {
        public Address(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Nesting extends Instruction0 {
        public Nesting(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Names its callee with a PlcOperand.Label, whereas Call refers to a function block variable.
     * Arguments are kept in a caller-supplied Vector.
     */
    public static final class FunctionCall extends PlcILInstruction {
        private PlcOperand.Label name;
        private Vector<PlcOperand> operands;

        public FunctionCall(PlcILInstructiondetails details,
                PlcOperand.Label name, Vector<PlcOperand> operands) {
            super(details);
            this.name = name;
            this.operands = operands;
        }

        public PlcOperand.Label getCallee() {
            return this.name;
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Invokes a function block instance given as a PlcVariable.FunctionBlock, together with an
     * optional argument Vector.
     */
    public static final class Call extends PlcILInstruction {
        private PlcVariable.FunctionBlock fb;
        private Vector<PlcOperand> operands;

        public Call(PlcILInstructiondetails details,
                PlcVariable.FunctionBlock fb, Vector<PlcOperand> operands) {
            super(details);
            // Assigns the callee through setFBCallee, the same path used when the callee is
            // replaced later.
            this.setFBCallee(fb);
            this.operands = operands;
        }

        public PlcVariable.FunctionBlock getFBCallee() {
            return this.fb;
        }

        public void setFBCallee(PlcVariable.FunctionBlock fb) {
           this.fb = fb;
        }

        /**
         * Returns the stored Vector itself, which may be null. In that case operandsToString
         * prints no parentheses.
         */
        public Vector<PlcOperand> getOperands() {
            return this.operands;
        }

        /**
         * Prints the function block name followed by a parenthesised argument list. For a block
         * named T1 with arguments that print as IN and PT, the result is "T1(IN, PT)", and
         * toString adds the label, command and modifier in front.
         */
        @Override
        public String operandsToString() {
            String params = "";
            // A null vector produces no parentheses at all. Any non-null vector, even an empty
            // one, adds them around whatever the join returns.
            if (this.operands != null)
                params = "(" + ArrayUtil.join(this.operands, ", ") + ")";
            // The function block must be non-null here, because its identifier name is read
            // unconditionally.
            return this.fb.getIdentifierName() + params;
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class Return extends Instruction0 {
        public Return(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Both conditional return forms carry no operand and no stored condition. The check on the
     * current result, if any, belongs to the visitor overloads they select.
     */
    public static final class ReturnConditional extends Instruction0 {
        public ReturnConditional(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static final class ReturnConditionalNegative extends Instruction0 {
        public ReturnConditionalNegative(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Another zero-operand instruction, distinguished only by the visit overload it selects.
     */
    public static final class Time extends Instruction0 {
        public Time(PlcILInstructiondetails details) {
            super(details);
        }

        @Override
        public final void accept(PlcILInstructionVisitor visitor) {
            visitor.visit(this);
        }
    }
}
