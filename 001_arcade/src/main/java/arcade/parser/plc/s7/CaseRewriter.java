/*
 * Walks the tree and rewrites the text of each token of the listed kinds to upper case in place:
 * data types, literals, block and absolute operands, status bits and each instruction group. Each
 * handler replaces the token text with getText().toUpperCase(), so text already in upper case is
 * unchanged and a second run changes nothing. Token kinds without a handler here keep their
 * spelling.
 */
package arcade.parser.plc.s7;

import arcade.parser.plc.s7.analysis.DepthFirstAdapter;
import arcade.parser.plc.s7.node.TAccumulatorInstruction;
import arcade.parser.plc.s7.node.TBitLogicInstruction;
import arcade.parser.plc.s7.node.TCompareInstruction;
import arcade.parser.plc.s7.node.TConversionInstruction;
import arcade.parser.plc.s7.node.TCounterInstruction;
import arcade.parser.plc.s7.node.TDataType;
import arcade.parser.plc.s7.node.TIntegerMathInstruction;
import arcade.parser.plc.s7.node.TLiteralBinary;
import arcade.parser.plc.s7.node.TLiteralBoolean;
import arcade.parser.plc.s7.node.TLiteralCounter;
import arcade.parser.plc.s7.node.TLiteralDecimal;
import arcade.parser.plc.s7.node.TLiteralHexadecimal;
import arcade.parser.plc.s7.node.TLiteralTime;
import arcade.parser.plc.s7.node.TLoadAndTransferInstruction;
import arcade.parser.plc.s7.node.TLogicControlInstruction;
import arcade.parser.plc.s7.node.TOperandCounter;
import arcade.parser.plc.s7.node.TOperandDataBlock;
import arcade.parser.plc.s7.node.TOperandFunction;
import arcade.parser.plc.s7.node.TOperandFunctionBlock;
import arcade.parser.plc.s7.node.TOperandInput;
import arcade.parser.plc.s7.node.TOperandMemory;
import arcade.parser.plc.s7.node.TOperandOrganizationBlock;
import arcade.parser.plc.s7.node.TOperandOutput;
import arcade.parser.plc.s7.node.TOperandStatusBit;
import arcade.parser.plc.s7.node.TOperandTimer;
import arcade.parser.plc.s7.node.TProgramControlInstruction;
import arcade.parser.plc.s7.node.TShiftAndRotateInstruction;
import arcade.parser.plc.s7.node.TWordLogicInstruction;

public class CaseRewriter extends DepthFirstAdapter
{
    /**
     * Data type keywords get one spelling, e.g. "int" becomes "INT".
     */
    @Override public void caseTDataType(TDataType node) {
        node.setText(node.getText().toUpperCase());
    }
    
    /**
     * Boolean literals: "true" becomes "TRUE".
     */
    @Override public void caseTLiteralBoolean(TLiteralBoolean node) {
        node.setText(node.getText().toUpperCase());
    }
    
    
    /**
     * Only letters change and digits and '#' stay, so "b#2#1010" becomes "B#2#1010".
     */
    @Override public void caseTLiteralBinary(TLiteralBinary node) {
        node.setText(node.getText().toUpperCase());
    }
    /**
     * Hex digits a to f become A to F, e.g. "w#16#ff" becomes "W#16#FF".
     */
    @Override public void caseTLiteralHexadecimal(TLiteralHexadecimal node) {
        node.setText(node.getText().toUpperCase());
    }
     

    
    /**
     * Any letter inside a decimal token, such as an exponent e, becomes upper case.
     */
    @Override public void caseTLiteralDecimal(TLiteralDecimal node) {
        node.setText(node.getText().toUpperCase());
    }
    /**
     * Counter literals: "c#5" becomes "C#5".
     */
    @Override public void caseTLiteralCounter(TLiteralCounter node) {
        node.setText(node.getText().toUpperCase());
    }
    /**
     * Unit letters are raised too, so "t#2s" becomes "T#2S".
     */
    @Override public void caseTLiteralTime(TLiteralTime node) {
        node.setText(node.getText().toUpperCase());
    }
      
    
    /**
     * Block operands: "ob1" becomes "OB1"; the same holds for the function, function block and
     * data block handlers below.
     */
    @Override public void caseTOperandOrganizationBlock(TOperandOrganizationBlock node) {
        node.setText(node.getText().toUpperCase());
    }
    
    @Override public void caseTOperandFunctionBlock(TOperandFunctionBlock node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTOperandFunction(TOperandFunction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTOperandDataBlock(TOperandDataBlock node) {
        node.setText(node.getText().toUpperCase());
    }
    
    /**
     * Input, output and memory operands need upper case before AbsoluteOperandWalker reads them,
     * since its Operand constructor recognizes the area letters I, Q, M and the size letters B, W,
     * D only in upper case; "ib4" would map to no area.
     */
    @Override public void caseTOperandInput(TOperandInput node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTOperandOutput(TOperandOutput node) {
        node.setText(node.getText().toUpperCase());
    }
    /**
     * Same for memory operands: "mw10" becomes "MW10".
     */
    @Override public void caseTOperandMemory(TOperandMemory node) {
        node.setText(node.getText().toUpperCase());
    }
    /**
     * Counter operand text also names the locals that AbsoluteOperandWalker creates, so upper case
     * here makes "c1" and "C1" give the same local names.
     */
    @Override public void caseTOperandCounter(TOperandCounter node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTOperandTimer(TOperandTimer node) {
        node.setText(node.getText().toUpperCase());
    }
    
    /**
     * Status bit operands are uppercased like the other operands.
     */
    @Override public void caseTOperandStatusBit(TOperandStatusBit node) {
        node.setText(node.getText().toUpperCase());
    }
    
    /**
     * Instruction mnemonics are uppercased group by group, e.g. "a" becomes "A" and "on" becomes
     * "ON"; each group is a separate token kind, so each needs its own handler.
     */
    @Override public void caseTBitLogicInstruction(TBitLogicInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTCompareInstruction(TCompareInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTConversionInstruction(TConversionInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTCounterInstruction(TCounterInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTLogicControlInstruction(TLogicControlInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTIntegerMathInstruction(TIntegerMathInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTLoadAndTransferInstruction(TLoadAndTransferInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTProgramControlInstruction(TProgramControlInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTShiftAndRotateInstruction(TShiftAndRotateInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    @Override public void caseTWordLogicInstruction(TWordLogicInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
    /**
     * Last instruction group; any further instruction token kind needs a handler like these to be
     * uppercased.
     */
    @Override public void caseTAccumulatorInstruction(TAccumulatorInstruction node) {
        node.setText(node.getText().toUpperCase());
    }
}
