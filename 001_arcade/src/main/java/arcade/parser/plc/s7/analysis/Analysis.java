/*
 * Declares the visitor contract for the S7 statement-list parse tree: each node and token type
 * imported here gets its own case method taking that exact class, so an implementation handles
 * each kind in its own method rather than by testing types. The interface extends Switch, so the
 * same object can be passed wherever a Switch is expected. Alongside the cases, four accessors let
 * an analysis attach an in value and an out value to any node, which is how results can be carried
 * between cases. Visit order and storage of those values are not fixed here and are left to each
 * implementing class.
 */
package arcade.parser.plc.s7.analysis;

import arcade.parser.plc.s7.node.AAccumulatorInstruction;
import arcade.parser.plc.s7.node.ABinaryLiteral;
import arcade.parser.plc.s7.node.ABitLogicInstruction;
import arcade.parser.plc.s7.node.ABooleanLiteral;
import arcade.parser.plc.s7.node.ACallInstanceDb;
import arcade.parser.plc.s7.node.ACallParameter;
import arcade.parser.plc.s7.node.ACallParameterContinued;
import arcade.parser.plc.s7.node.ACallParameterList;
import arcade.parser.plc.s7.node.ACodeSection;
import arcade.parser.plc.s7.node.ACompareInstruction;
import arcade.parser.plc.s7.node.AConversionInstruction;
import arcade.parser.plc.s7.node.ACounterInstruction;
import arcade.parser.plc.s7.node.ACounterLiteral;
import arcade.parser.plc.s7.node.ACounterOperand;
import arcade.parser.plc.s7.node.ADataBlockOperand;
import arcade.parser.plc.s7.node.ADecimalLiteral;
import arcade.parser.plc.s7.node.AEmptyCallParameterList;
import arcade.parser.plc.s7.node.AFbLogicBlock;
import arcade.parser.plc.s7.node.AFcLogicBlock;
import arcade.parser.plc.s7.node.AFunction;
import arcade.parser.plc.s7.node.AFunctionBlock;
import arcade.parser.plc.s7.node.AFunctionBlockOperand;
import arcade.parser.plc.s7.node.AFunctionOperand;
import arcade.parser.plc.s7.node.AHexadecimalLiteral;
import arcade.parser.plc.s7.node.AInOutVariableDeclarationBlock;
import arcade.parser.plc.s7.node.AInitialValueVariableDeclaration;
import arcade.parser.plc.s7.node.AInputOperand;
import arcade.parser.plc.s7.node.AInputVariableDeclarationBlock;
import arcade.parser.plc.s7.node.AIntegerMathInstruction;
import arcade.parser.plc.s7.node.AJumpListContinued;
import arcade.parser.plc.s7.node.AJumpListInstruction;
import arcade.parser.plc.s7.node.ALabelOperand;
import arcade.parser.plc.s7.node.ALabelPrefix;
import arcade.parser.plc.s7.node.ALiteralOperand;
import arcade.parser.plc.s7.node.ALoadAndTransferInstruction;
import arcade.parser.plc.s7.node.ALogicControlInstruction;
import arcade.parser.plc.s7.node.AMemoryOperand;
import arcade.parser.plc.s7.node.AMiscOperand;
import arcade.parser.plc.s7.node.AObLogicBlock;
import arcade.parser.plc.s7.node.AOrganizationBlock;
import arcade.parser.plc.s7.node.AOrganizationBlockOperand;
import arcade.parser.plc.s7.node.AOutputOperand;
import arcade.parser.plc.s7.node.AOutputVariableDeclarationBlock;
import arcade.parser.plc.s7.node.AProgramControlInstruction;
import arcade.parser.plc.s7.node.AShiftAndRotateInstruction;
import arcade.parser.plc.s7.node.AStart;
import arcade.parser.plc.s7.node.AStaticVariableDeclarationBlock;
import arcade.parser.plc.s7.node.AStatusBitOperand;
import arcade.parser.plc.s7.node.ATempVariableDeclarationBlock;
import arcade.parser.plc.s7.node.ATimeLiteral;
import arcade.parser.plc.s7.node.ATimerOperand;
import arcade.parser.plc.s7.node.AVariableDeclaration;
import arcade.parser.plc.s7.node.AWordLogicInstruction;
import arcade.parser.plc.s7.node.EOF;
import arcade.parser.plc.s7.node.InvalidToken;
import arcade.parser.plc.s7.node.Node;
import arcade.parser.plc.s7.node.Start;
import arcade.parser.plc.s7.node.Switch;
import arcade.parser.plc.s7.node.TAccumulatorInstruction;
import arcade.parser.plc.s7.node.TBegin;
import arcade.parser.plc.s7.node.TBitLogicInstruction;
import arcade.parser.plc.s7.node.TBlank;
import arcade.parser.plc.s7.node.TComma;
import arcade.parser.plc.s7.node.TComment;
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
import arcade.parser.plc.s7.node.TNetwork;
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
import arcade.parser.plc.s7.node.TPropertyAuthor;
import arcade.parser.plc.s7.node.TPropertyCodeVersion1;
import arcade.parser.plc.s7.node.TPropertyFamily;
import arcade.parser.plc.s7.node.TPropertyKnowHowProtect;
import arcade.parser.plc.s7.node.TPropertyName;
import arcade.parser.plc.s7.node.TPropertyReadOnly;
import arcade.parser.plc.s7.node.TPropertyUnlinked;
import arcade.parser.plc.s7.node.TPropertyVersion;
import arcade.parser.plc.s7.node.TRPar;
import arcade.parser.plc.s7.node.TSc;
import arcade.parser.plc.s7.node.TShiftAndRotateInstruction;
import arcade.parser.plc.s7.node.TSystemAttribute;
import arcade.parser.plc.s7.node.TTitle;
import arcade.parser.plc.s7.node.TVarEnd;
import arcade.parser.plc.s7.node.TVarInOut;
import arcade.parser.plc.s7.node.TVarInput;
import arcade.parser.plc.s7.node.TVarOutput;
import arcade.parser.plc.s7.node.TVarStatic;
import arcade.parser.plc.s7.node.TVarTemp;
import arcade.parser.plc.s7.node.TWordLogicInstruction;

/**
 * The interface declares no default methods, so any concrete implementer must define every case,
 * even as an empty body. Adding a node or token type here therefore forces a matching method in
 * each implementer.
 */
public interface Analysis extends Switch
{
    /**
     * The in and out slots are typed Object, so callers must cast on read, and nothing here stops
     * a case from storing a value of another type. Where values are kept, and what a read returns
     * for a node that was never set, is up to the implementer.
     */
    Object getIn(Node node);
    void setIn(Node node, Object in);
    /**
     * Keeping a separate out slot lets one case publish a result for another to read without
     * overwriting an in value already set on the same node.
     */
    Object getOut(Node node);
    void setOut(Node node, Object out);

    /**
     * Start and AStart are separate types with separate cases, so root-level handling has to go in
     * whichever case receives the object actually visited.
     */
    void caseStart(Start node);
    void caseAStart(AStart node);
    /**
     * Each logic block kind appears as two types with their own cases: AObLogicBlock and
     * AOrganizationBlock, AFbLogicBlock and AFunctionBlock, AFcLogicBlock and AFunction. Handling
     * for one block kind may therefore need to cover both of its types.
     */
    void caseAObLogicBlock(AObLogicBlock node);
    void caseAFbLogicBlock(AFbLogicBlock node);
    void caseAFcLogicBlock(AFcLogicBlock node);
    void caseAOrganizationBlock(AOrganizationBlock node);
    void caseAFunctionBlock(AFunctionBlock node);
    void caseAFunction(AFunction node);
    /**
     * Each variable section kind has its own case. Code that collects a block's interface must
     * handle all five declaration-block types to see the input, output, in-out, temp and static
     * sections.
     */
    void caseAInputVariableDeclarationBlock(AInputVariableDeclarationBlock node);
    void caseAOutputVariableDeclarationBlock(AOutputVariableDeclarationBlock node);
    void caseAInOutVariableDeclarationBlock(AInOutVariableDeclarationBlock node);
    void caseATempVariableDeclarationBlock(ATempVariableDeclarationBlock node);
    void caseAStaticVariableDeclarationBlock(AStaticVariableDeclarationBlock node);
    /**
     * A declaration with an initial value has its own type rather than being a variant of
     * AVariableDeclaration. A pass that lists variables must handle both cases, or it will miss
     * those that carry an initializer.
     */
    void caseAVariableDeclaration(AVariableDeclaration node);
    void caseAInitialValueVariableDeclaration(AInitialValueVariableDeclaration node);
    /**
     * Literal kinds are distinct types, so a pass that evaluates constants picks the number base
     * or unit from which case fires instead of parsing a prefix itself.
     */
    void caseABooleanLiteral(ABooleanLiteral node);
    void caseABinaryLiteral(ABinaryLiteral node);
    void caseAHexadecimalLiteral(AHexadecimalLiteral node);
    void caseADecimalLiteral(ADecimalLiteral node);
    void caseACounterLiteral(ACounterLiteral node);
    void caseATimeLiteral(ATimeLiteral node);
    /**
     * Operands are split into separate types by kind (block references, inputs, outputs, memory,
     * counters, timers, status bits, labels, literals and a misc group). A cross-reference pass
     * can tell, for example, a data block operand from a memory operand purely by the case called.
     */
    void caseAOrganizationBlockOperand(AOrganizationBlockOperand node);
    void caseAFunctionBlockOperand(AFunctionBlockOperand node);
    void caseAFunctionOperand(AFunctionOperand node);
    void caseADataBlockOperand(ADataBlockOperand node);
    void caseAInputOperand(AInputOperand node);
    void caseAOutputOperand(AOutputOperand node);
    void caseAMemoryOperand(AMemoryOperand node);
    void caseACounterOperand(ACounterOperand node);
    void caseATimerOperand(ATimerOperand node);
    void caseAMiscOperand(AMiscOperand node);
    void caseALiteralOperand(ALiteralOperand node);
    void caseALabelOperand(ALabelOperand node);
    void caseAStatusBitOperand(AStatusBitOperand node);
    /**
     * ALabelPrefix is its own case, apart from ALabelOperand, so a label being defined and a label
     * being referenced arrive through different methods.
     */
    void caseALabelPrefix(ALabelPrefix node);
    /**
     * A call parameter list is either ACallParameterList or AEmptyCallParameterList. Code reading
     * call arguments must treat the empty form as a separate case rather than expect an empty list
     * inside ACallParameterList.
     */
    void caseACallInstanceDb(ACallInstanceDb node);
    void caseACallParameterList(ACallParameterList node);
    void caseAEmptyCallParameterList(AEmptyCallParameterList node);
    /**
     * ACallParameter and ACallParameterContinued are distinct types, so gathering every argument
     * of a call means handling both.
     */
    void caseACallParameter(ACallParameter node);
    void caseACallParameterContinued(ACallParameterContinued node);
    /**
     * AJumpListContinued is separate from AJumpListInstruction, declared further down. Collecting
     * all targets of a jump list needs both cases.
     */
    void caseAJumpListContinued(AJumpListContinued node);
    /**
     * ACodeSection has its own case apart from the individual instruction cases that follow.
     */
    void caseACodeSection(ACodeSection node);
    /**
     * Instructions are split by family, each with its own case. Classifying an instruction needs
     * no mnemonic lookup, since the family is given by which method is called.
     */
    void caseABitLogicInstruction(ABitLogicInstruction node);
    void caseACompareInstruction(ACompareInstruction node);
    void caseAConversionInstruction(AConversionInstruction node);
    void caseACounterInstruction(ACounterInstruction node);
    void caseALogicControlInstruction(ALogicControlInstruction node);
    void caseAJumpListInstruction(AJumpListInstruction node);
    void caseAIntegerMathInstruction(AIntegerMathInstruction node);
    void caseALoadAndTransferInstruction(ALoadAndTransferInstruction node);
    void caseAProgramControlInstruction(AProgramControlInstruction node);
    void caseAShiftAndRotateInstruction(AShiftAndRotateInstruction node);
    void caseAWordLogicInstruction(AWordLogicInstruction node);
    void caseAAccumulatorInstruction(AAccumulatorInstruction node);

    /**
     * Token cases receive leaf nodes. Layout tokens such as line ends, blanks and comments have
     * cases too, so an implementer that ignores them must still supply empty bodies.
     */
    void caseTLineEnd(TLineEnd node);
    void caseTBlank(TBlank node);
    void caseTSc(TSc node);
    void caseTDp(TDp node);
    void caseTDpEq(TDpEq node);
    void caseTComma(TComma node);
    void caseTLPar(TLPar node);
    void caseTRPar(TRPar node);
    void caseTComment(TComment node);
    void caseTTitle(TTitle node);
    void caseTSystemAttribute(TSystemAttribute node);
    /**
     * Start and end keywords for organization blocks, function blocks and functions are separate
     * token types, which lets a pass that tracks nesting open and close its state in distinct
     * cases.
     */
    void caseTOrganizationBlockStart(TOrganizationBlockStart node);
    void caseTOrganizationBlockEnd(TOrganizationBlockEnd node);
    void caseTFunctionBlockStart(TFunctionBlockStart node);
    void caseTFunctionBlockEnd(TFunctionBlockEnd node);
    void caseTFunctionStart(TFunctionStart node);
    void caseTFunctionEnd(TFunctionEnd node);
    /**
     * Each block property keyword has its own token type, so a pass that records block metadata
     * knows which property it is reading from the case alone.
     */
    void caseTPropertyKnowHowProtect(TPropertyKnowHowProtect node);
    void caseTPropertyAuthor(TPropertyAuthor node);
    void caseTPropertyFamily(TPropertyFamily node);
    void caseTPropertyName(TPropertyName node);
    void caseTPropertyVersion(TPropertyVersion node);
    void caseTPropertyCodeVersion1(TPropertyCodeVersion1 node);
    void caseTPropertyUnlinked(TPropertyUnlinked node);
    void caseTPropertyReadOnly(TPropertyReadOnly node);
    /**
     * Each section-opening keyword has its own token, while TVarEnd is one type that closes every
     * kind of section. Code that needs to know which section ended must keep track of the last
     * opener itself.
     */
    void caseTVarInput(TVarInput node);
    void caseTVarOutput(TVarOutput node);
    void caseTVarInOut(TVarInOut node);
    void caseTVarTemp(TVarTemp node);
    void caseTVarStatic(TVarStatic node);
    void caseTVarEnd(TVarEnd node);
    void caseTBegin(TBegin node);
    void caseTNetwork(TNetwork node);
    void caseTDataType(TDataType node);
    /**
     * Literal tokens mirror the literal productions above, so the same kind of literal can be seen
     * both as a leaf token and inside its wrapping node.
     */
    void caseTLiteralBoolean(TLiteralBoolean node);
    void caseTLiteralBinary(TLiteralBinary node);
    void caseTLiteralHexadecimal(TLiteralHexadecimal node);
    void caseTLiteralDecimal(TLiteralDecimal node);
    void caseTLiteralCounter(TLiteralCounter node);
    void caseTLiteralTime(TLiteralTime node);
    /**
     * Operand-area tokens mirror the operand productions. TOperandMisc and TOperandLabel, declared
     * further down, complete the set.
     */
    void caseTOperandOrganizationBlock(TOperandOrganizationBlock node);
    void caseTOperandFunctionBlock(TOperandFunctionBlock node);
    void caseTOperandFunction(TOperandFunction node);
    void caseTOperandDataBlock(TOperandDataBlock node);
    void caseTOperandInput(TOperandInput node);
    void caseTOperandOutput(TOperandOutput node);
    void caseTOperandMemory(TOperandMemory node);
    void caseTOperandCounter(TOperandCounter node);
    void caseTOperandTimer(TOperandTimer node);
    void caseTOperandStatusBit(TOperandStatusBit node);
    /**
     * Instruction mnemonic tokens, one type per family, match the instruction productions above.
     */
    void caseTBitLogicInstruction(TBitLogicInstruction node);
    void caseTCompareInstruction(TCompareInstruction node);
    void caseTConversionInstruction(TConversionInstruction node);
    void caseTCounterInstruction(TCounterInstruction node);
    void caseTLogicControlInstruction(TLogicControlInstruction node);
    /**
     * Jl and Ju have token types of their own, separate from TLogicControlInstruction, so the
     * jump-list form and the Ju form can be told apart by type alone.
     */
    void caseTLogicControlInstructionJl(TLogicControlInstructionJl node);
    void caseTLogicControlInstructionJu(TLogicControlInstructionJu node);
    void caseTIntegerMathInstruction(TIntegerMathInstruction node);
    void caseTLoadAndTransferInstruction(TLoadAndTransferInstruction node);
    void caseTProgramControlInstruction(TProgramControlInstruction node);
    void caseTShiftAndRotateInstruction(TShiftAndRotateInstruction node);
    void caseTWordLogicInstruction(TWordLogicInstruction node);
    void caseTAccumulatorInstruction(TAccumulatorInstruction node);
    /**
     * TId and TLabel are distinct token types, so an identifier and a label cannot be confused by
     * text alone.
     */
    void caseTId(TId node);
    void caseTLabel(TLabel node);
    void caseTOperandMisc(TOperandMisc node);
    void caseTOperandLabel(TOperandLabel node);
    /**
     * EOF and InvalidToken also have cases, so an implementer must decide what to do when handed
     * an InvalidToken, for example ignore it or report it, and must still give EOF a body.
     */
    void caseEOF(EOF node);
    void caseInvalidToken(InvalidToken node);
}
