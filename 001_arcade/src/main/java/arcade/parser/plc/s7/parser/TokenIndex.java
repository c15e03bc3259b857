/*
 * Maps each token class to a fixed integer. Applying a token to an instance runs the case method
 * for that class, which stores the number in the index field, and the caller then reads index. The
 * values run from 0 for TLineEnd to 54 for EOF, with one distinct number for each of the 55 cases.
 * The field keeps only the latest result, so each read has to follow its own apply: for example,
 * applying a TSc and then a TDpEq leaves index at 3, and the 1 from TSc is lost.
 */
package arcade.parser.plc.s7.parser;

import arcade.parser.plc.s7.analysis.AnalysisAdapter;
import arcade.parser.plc.s7.node.EOF;
import arcade.parser.plc.s7.node.TAccumulatorInstruction;
import arcade.parser.plc.s7.node.TBegin;
import arcade.parser.plc.s7.node.TBitLogicInstruction;
import arcade.parser.plc.s7.node.TComma;
import arcade.parser.plc.s7.node.TCompareInstruction;
import arcade.parser.plc.s7.node.TConversionInstruction;
import arcade.parser.plc.s7.node.TCounterInstruction;
import arcade.parser.plc.s7.node.TDataType;
import arcade.parser.plc.s7.node.TDp;
import arcade.parser.plc.s7.node.TDpEq;
import arcade.parser.plc.s7.node.TFunctionBlockEnd;
import arcade.parser.plc.s7.node.TFunctionBlockStart;
import arcade.parser.plc.s7.node.TFunctionEnd;
import arcade.parser.plc.s7.node.TFunctionStart;
import arcade.parser.plc.s7.node.TId;
import arcade.parser.plc.s7.node.TIntegerMathInstruction;
import arcade.parser.plc.s7.node.TLPar;
import arcade.parser.plc.s7.node.TLabel;
import arcade.parser.plc.s7.node.TLineEnd;
import arcade.parser.plc.s7.node.TLiteralBinary;
import arcade.parser.plc.s7.node.TLiteralBoolean;
import arcade.parser.plc.s7.node.TLiteralCounter;
import arcade.parser.plc.s7.node.TLiteralDecimal;
import arcade.parser.plc.s7.node.TLiteralHexadecimal;
import arcade.parser.plc.s7.node.TLiteralTime;
import arcade.parser.plc.s7.node.TLoadAndTransferInstruction;
import arcade.parser.plc.s7.node.TLogicControlInstruction;
import arcade.parser.plc.s7.node.TLogicControlInstructionJl;
import arcade.parser.plc.s7.node.TLogicControlInstructionJu;
import arcade.parser.plc.s7.node.TOperandCounter;
import arcade.parser.plc.s7.node.TOperandDataBlock;
import arcade.parser.plc.s7.node.TOperandFunction;
import arcade.parser.plc.s7.node.TOperandFunctionBlock;
import arcade.parser.plc.s7.node.TOperandInput;
import arcade.parser.plc.s7.node.TOperandLabel;
import arcade.parser.plc.s7.node.TOperandMemory;
import arcade.parser.plc.s7.node.TOperandMisc;
import arcade.parser.plc.s7.node.TOperandOrganizationBlock;
import arcade.parser.plc.s7.node.TOperandOutput;
import arcade.parser.plc.s7.node.TOperandStatusBit;
import arcade.parser.plc.s7.node.TOperandTimer;
import arcade.parser.plc.s7.node.TOrganizationBlockEnd;
import arcade.parser.plc.s7.node.TOrganizationBlockStart;
import arcade.parser.plc.s7.node.TProgramControlInstruction;
import arcade.parser.plc.s7.node.TRPar;
import arcade.parser.plc.s7.node.TSc;
import arcade.parser.plc.s7.node.TShiftAndRotateInstruction;
import arcade.parser.plc.s7.node.TVarEnd;
import arcade.parser.plc.s7.node.TVarInOut;
import arcade.parser.plc.s7.node.TVarInput;
import arcade.parser.plc.s7.node.TVarOutput;
import arcade.parser.plc.s7.node.TVarStatic;
import arcade.parser.plc.s7.node.TVarTemp;
import arcade.parser.plc.s7.node.TWordLogicInstruction;

/**
 * To index each token.
 */
class TokenIndex
    extends AnalysisAdapter
{
    /**
     * The index of the token.
     */
    int index;

    /**
     * Punctuation tokens take 0 to 6, in this order: line end, TSc, TDp, TDpEq, comma, left
     * parenthesis, right parenthesis. Nothing here checks these numbers against any other list, so
     * changing one means changing, at the same time, every place that reads the resulting index.
     */
    @Override
    public void caseTLineEnd(TLineEnd node)
    {
        this.index = 0;
    }

    @Override
    public void caseTSc(TSc node)
    {
        this.index = 1;
    }

    @Override
    public void caseTDp(TDp node)
    {
        this.index = 2;
    }

    @Override
    public void caseTDpEq(TDpEq node)
    {
        this.index = 3;
    }

    @Override
    public void caseTComma(TComma node)
    {
        this.index = 4;
    }

    @Override
    public void caseTLPar(TLPar node)
    {
        this.index = 5;
    }

    @Override
    public void caseTRPar(TRPar node)
    {
        this.index = 6;
    }

    /**
     * Block start and end tokens take 7 to 12, and each start is directly followed by its end:
     * organization block at 7 and 8, function block at 9 and 10, function at 11 and 12.
     */
    @Override
    public void caseTOrganizationBlockStart(TOrganizationBlockStart node)
    {
        this.index = 7;
    }

    @Override
    public void caseTOrganizationBlockEnd(TOrganizationBlockEnd node)
    {
        this.index = 8;
    }

    @Override
    public void caseTFunctionBlockStart(TFunctionBlockStart node)
    {
        this.index = 9;
    }

    @Override
    public void caseTFunctionBlockEnd(TFunctionBlockEnd node)
    {
        this.index = 10;
    }

    @Override
    public void caseTFunctionStart(TFunctionStart node)
    {
        this.index = 11;
    }

    @Override
    public void caseTFunctionEnd(TFunctionEnd node)
    {
        this.index = 12;
    }

    /**
     * The variable section keywords take 13 to 17, and TVarEnd follows at 18.
     */
    @Override
    public void caseTVarInput(TVarInput node)
    {
        this.index = 13;
    }

    @Override
    public void caseTVarOutput(TVarOutput node)
    {
        this.index = 14;
    }

    @Override
    public void caseTVarInOut(TVarInOut node)
    {
        this.index = 15;
    }

    @Override
    public void caseTVarTemp(TVarTemp node)
    {
        this.index = 16;
    }

    @Override
    public void caseTVarStatic(TVarStatic node)
    {
        this.index = 17;
    }

    @Override
    public void caseTVarEnd(TVarEnd node)
    {
        this.index = 18;
    }

    /**
     * TBegin and TDataType take 19 and 20, between the variable keywords and the literals.
     */
    @Override
    public void caseTBegin(TBegin node)
    {
        this.index = 19;
    }

    @Override
    public void caseTDataType(TDataType node)
    {
        this.index = 20;
    }

    /**
     * Literal tokens take 21 to 26, with boolean first and time last.
     */
    @Override
    public void caseTLiteralBoolean(TLiteralBoolean node)
    {
        this.index = 21;
    }

    @Override
    public void caseTLiteralBinary(TLiteralBinary node)
    {
        this.index = 22;
    }

    @Override
    public void caseTLiteralHexadecimal(TLiteralHexadecimal node)
    {
        this.index = 23;
    }

    @Override
    public void caseTLiteralDecimal(TLiteralDecimal node)
    {
        this.index = 24;
    }

    @Override
    public void caseTLiteralCounter(TLiteralCounter node)
    {
        this.index = 25;
    }

    @Override
    public void caseTLiteralTime(TLiteralTime node)
    {
        this.index = 26;
    }

    /**
     * Operand tokens take 27 to 36 here, but TOperandMisc and TOperandLabel come much later at 52
     * and 53, so the numbers do not keep all operand types together.
     */
    @Override
    public void caseTOperandOrganizationBlock(TOperandOrganizationBlock node)
    {
        this.index = 27;
    }

    @Override
    public void caseTOperandFunctionBlock(TOperandFunctionBlock node)
    {
        this.index = 28;
    }

    @Override
    public void caseTOperandFunction(TOperandFunction node)
    {
        this.index = 29;
    }

    @Override
    public void caseTOperandDataBlock(TOperandDataBlock node)
    {
        this.index = 30;
    }

    @Override
    public void caseTOperandInput(TOperandInput node)
    {
        this.index = 31;
    }

    @Override
    public void caseTOperandOutput(TOperandOutput node)
    {
        this.index = 32;
    }

    @Override
    public void caseTOperandMemory(TOperandMemory node)
    {
        this.index = 33;
    }

    @Override
    public void caseTOperandCounter(TOperandCounter node)
    {
        this.index = 34;
    }

    @Override
    public void caseTOperandTimer(TOperandTimer node)
    {
        this.index = 35;
    }

    @Override
    public void caseTOperandStatusBit(TOperandStatusBit node)
    {
        this.index = 36;
    }

    /**
     * Instruction tokens take 37 to 49, starting with bit logic and ending with accumulator
     * instructions.
     */
    @Override
    public void caseTBitLogicInstruction(TBitLogicInstruction node)
    {
        this.index = 37;
    }

    @Override
    public void caseTCompareInstruction(TCompareInstruction node)
    {
        this.index = 38;
    }

    @Override
    public void caseTConversionInstruction(TConversionInstruction node)
    {
        this.index = 39;
    }

    @Override
    public void caseTCounterInstruction(TCounterInstruction node)
    {
        this.index = 40;
    }

    @Override
    public void caseTLogicControlInstruction(TLogicControlInstruction node)
    {
        this.index = 41;
    }

    /**
     * TLogicControlInstructionJl and TLogicControlInstructionJu get their own values, 42 and 43,
     * instead of sharing 41 with TLogicControlInstruction, so a caller can tell the three apart by
     * index alone.
     */
    @Override
    public void caseTLogicControlInstructionJl(TLogicControlInstructionJl node)
    {
        this.index = 42;
    }

    @Override
    public void caseTLogicControlInstructionJu(TLogicControlInstructionJu node)
    {
        this.index = 43;
    }

    @Override
    public void caseTIntegerMathInstruction(TIntegerMathInstruction node)
    {
        this.index = 44;
    }

    @Override
    public void caseTLoadAndTransferInstruction(TLoadAndTransferInstruction node)
    {
        this.index = 45;
    }

    @Override
    public void caseTProgramControlInstruction(TProgramControlInstruction node)
    {
        this.index = 46;
    }

    @Override
    public void caseTShiftAndRotateInstruction(TShiftAndRotateInstruction node)
    {
        this.index = 47;
    }

    @Override
    public void caseTWordLogicInstruction(TWordLogicInstruction node)
    {
        this.index = 48;
    }

    @Override
    public void caseTAccumulatorInstruction(TAccumulatorInstruction node)
    {
        this.index = 49;
    }

    /**
     * TId and TLabel take 50 and 51, after every instruction token.
     */
    @Override
    public void caseTId(TId node)
    {
        this.index = 50;
    }

    @Override
    public void caseTLabel(TLabel node)
    {
        this.index = 51;
    }

    /**
     * TOperandMisc and TOperandLabel are the last tokens before EOF, at 52 and 53.
     */
    @Override
    public void caseTOperandMisc(TOperandMisc node)
    {
        this.index = 52;
    }

    @Override
    public void caseTOperandLabel(TOperandLabel node)
    {
        this.index = 53;
    }

    /**
     * EOF gets the highest value, 54, which is one below the count of distinct indices, 55.
     */
    @Override
    public void caseEOF(EOF node)
    {
        this.index = 54;
    }

}
