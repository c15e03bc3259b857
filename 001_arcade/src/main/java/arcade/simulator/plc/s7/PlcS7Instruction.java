/*
 * Represents parsed S7 instructions as a class tree: an abstract base with an operation, a label
 * and an offset, Instruction0 and Instruction1 bases for forms without and with one operand, and
 * concrete kinds that each hand themselves to the matching PlcS7InstructionVisitor overload.
 * Analyses such as PlcS7ExplicitRLOSaveAnalysis walk a Vector of these by index and call accept on
 * each. Jump instructions carry Label operands whose offsets are filled in afterwards from a
 * name-to-offset map through applyLabelMap.
 */
package arcade.simulator.plc.s7;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Label;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base class for all execution state holding instructions. Those internal representatives also are APIs to mark and detect
 * correspoinding instructions easily during preprocessing or disassembly.
 * 
 *
 */
public abstract class PlcS7Instruction {

    protected PlcS7Operation operation;
    /**
     * Label attached to this instruction itself, separate from any Label operand of a jump;
     * setLabel may replace it.
     */
    protected Label label;
    /**
     * Written by setPointer and read back by getInstructionOffset; it stays 0 until setPointer is
     * called.
     */
    protected int pc; /* transient data, do not persist it ever */

    public PlcS7Instruction(PlcS7Operation operation, Label label) {
        this.operation = operation;
        this.label = label;
    }

    /**
     * Each concrete kind implements this as visitor.visit(this); the static type of this picks the
     * overload, so a visitor tells kinds apart without instanceof.
     */
    public abstract void accept(PlcS7InstructionVisitor visitor);
    
    public PlcS7Operation getOperation() {
        return operation;
    }
    
    public int getInstructionOffset() {
        return pc;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public Label getLabel() {
        return this.label;
    }
    
    /**
     * Same value getInstructionOffset returns; toString prints it after -Line-.
     */
    public void setPointer(int pointer) {
        this.pc = pointer;
    }

    /**
     * Instructions taking no input, except for those who aren't executed, but only set the programcounter.
     */
    public abstract static class Instruction0 extends PlcS7Instruction {

        public Instruction0(PlcS7Operation operation, Label label) {
            super(operation, label);
        }
        
        public String toString() {
            return "-I0-- " + super.toString();
        }
    }
    
    public abstract static class Instruction1 extends PlcS7Instruction {
        
        /**
         * May be null, as StatusBitCheck passes none.
         */
        protected PlcOperand operand;
        public Instruction1(PlcS7Operation operation, PlcOperand operand, Label label) {
            super(operation, label);
            this.operand = operand;
        }
        
        public PlcOperand getOperand(){
            return this.operand;
        }
        
        public String toString(){
            return "-I1-- " + super.toString() + " -0- " + this.operand;
        }
    }

    public static class LoadAndTransferInstruction extends Instruction1 {

        public LoadAndTransferInstruction(PlcS7Operation operation, PlcOperand operand, Label label) {
            super(operation, operand, label);
        }

        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);
        }

    }

    public static class BitLogicInstruction extends Instruction1 {

        public BitLogicInstruction(PlcS7Operation operation, PlcOperand operand, Label label) {
            super(operation, operand, label);
        }

        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);
        
        }
        
        /**
         * Carries a status-bit test in sbc instead of an operand, so getOperand returns null for
         * it. It inherits accept, so visitors receive it through visit(BitLogicInstruction) and
         * must check the subtype themselves.
         */
        public static class StatusBitCheck extends BitLogicInstruction {
            
            private PlcS7StatusWord.StatusBitCheck sbc;
            
            public StatusBitCheck(PlcS7Operation operation, PlcS7StatusWord.StatusBitCheck sbc, Label label) {
                super(operation, null, label);
                this.sbc = sbc;
            }
            
            public PlcS7StatusWord.StatusBitCheck getStatusBitCheck() {
                return this.sbc;
            }
            
        }

    }

    /**
     * Extends Instruction0, so it carries no operand at all.
     */
    public static class ComparisonInstruction extends Instruction0 {
        public ComparisonInstruction(PlcS7Operation operation, Label label) {
            super(operation, label);
        }

        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);

        }

    }

    /**
     * For example: +
     *
     */
    public static class IntegerMathInstruction extends Instruction1 {

        /**
         * Element type the arithmetic works in, kept apart from the operand.
         */
        private PlcElementaryType type;

        public IntegerMathInstruction(PlcS7Operation operation, PlcElementaryType type, PlcOperand operand, Label label) {
            super(operation, operand, label);
            this.type = type;
        }

        public PlcElementaryType getType() {
            return type;
        }

        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);

        }
    }


    public static class WordLogicInstruction extends Instruction1 {
        private PlcElementaryType operation_type;

        public WordLogicInstruction(PlcS7Operation operation, PlcElementaryType operation_type, PlcOperand operand, Label label) {
            super(operation, operand, label);
            // Checked only when assertions are enabled; otherwise any type is stored as given.
            assert (operation_type == PlcElementaryType.WORD || operation_type == PlcElementaryType.DWORD);
            this.operation_type = operation_type;
        }

        public PlcElementaryType getType() {
            return this.operation_type;
        }

        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class LogicControlInstruction extends Instruction1 {
        public LogicControlInstruction(PlcS7Operation operation, PlcOperand operand, Label label) {
            super(operation, operand, label);
        }

        /**
         * Narrows the return type to Label; a non-Label operand raises ClassCastException at the
         * cast, or an AssertionError first under -ea, while a null operand comes back as null.
         */
        @Override
        public Label getOperand() {
            assert (this.operand instanceof Label);
            return (Label) operand;
        }

        /**
         * Looks the operand label's name up in labelMap and writes the found value as that label's
         * offset; a name absent from the map makes get return null.
         */
        public void applyLabelMap(HashMap<String, Integer> labelMap) {
            assert (this.operand instanceof Label);
            Label current_label = (Label) this.operand;
            current_label.setOffset(labelMap.get(current_label.getName()));
        }

        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);
        }

        /**
         * Holds a list of target labels besides the operand label; it inherits accept, so visitors
         * see it as a LogicControlInstruction.
         */
        public static class JumpList extends LogicControlInstruction {
            Vector<Label> label_list;

            public JumpList(PlcS7Operation operation, PlcOperand operand, Vector<Label> label_list, Label label) {
                super(operation, operand, label);
                this.label_list = label_list;
            }

            /**
             * Resolves the operand label as the parent does, then each label in label_list the
             * same way, so every one of them needs its name in labelMap to get an offset.
             */
            @Override
            public void applyLabelMap(HashMap<String, Integer> labelMap) {
                assert (this.operand instanceof Label);
                Label current_label = (Label) this.operand;
                current_label.setOffset(labelMap.get(current_label.getName()));
                for (Label l : label_list) {
                    l.setOffset(labelMap.get(l.getName()));
                }
            }

            /**
             * Returns the stored Vector itself, so changes made by a caller show up here.
             */
            public Vector<Label> getLabelList() {
                return this.label_list;
            }
        }

    }

    public static class ProgramControlInstruction extends Instruction1 {
        
        /**
         * Name-to-operand map passed in by the constructor; the field has no modifier and no
         * getter, so only this package reaches it.
         */
        HashMap<String, PlcOperand> map;
        
        public ProgramControlInstruction(PlcS7Operation operation, PlcOperand operand, Label label, HashMap<String, PlcOperand> map) {
            super(operation, operand, label);
            this.map = map;
        }
        
        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);
        
        }
    }

    public static class CounterInstruction extends Instruction1 {

        /**
         * Three variables passed in beside the counter operand, each returned unchanged by its
         * getter.
         */
        protected PlcOperand.Var counter_edf_set;
        protected PlcOperand.Var counter_edf_cu;
        protected PlcOperand.Var counter_edf_cd;

        public CounterInstruction(PlcS7Operation operation, PlcOperand counter, PlcOperand.Var counter_edf_set, PlcOperand.Var counter_edf_cu, PlcOperand.Var counter_edf_cd, Label label) {
            super(operation, counter, label);
            this.counter_edf_set = counter_edf_set;
            this.counter_edf_cu = counter_edf_cu;
            this.counter_edf_cd = counter_edf_cd;
        }
        
        /**
         * The counter is kept as the inherited operand, so getOperand returns the same object.
         */
        public PlcOperand getCounter(){
            return this.operand;
        }

        public PlcOperand.Var getCounterEdfSet(){
            return this.counter_edf_set;
        }

        public PlcOperand.Var getCounterEdfCU(){
            return this.counter_edf_cu;
        }

        public PlcOperand.Var getCounterEdfCD(){
            return this.counter_edf_cd;
        }

        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);
        }
    }

    public static class AccumulatorInstruction extends Instruction1 {

        public AccumulatorInstruction(PlcS7Operation operation, PlcOperand operand, Label label) {
            super(operation, operand, label);
        }

        @Override
        public void accept(PlcS7InstructionVisitor visitor) {
            visitor.visit(this);

        }

    }
    
    /**
     * Prints label, offset and operation; with offset 3 the middle reads -Line- 3. The
     * Instruction0 and Instruction1 versions prefix -I0-- or -I1--, and Instruction1 also appends
     * the operand.
     */
    public String toString(){
        return " -L- " + this.label + "-Line- " + this.pc +"  "+this.operation.toString();
    }

}
