/*
 * Provides a do-nothing visitor base for the S7 parse tree, plus two per-node maps for attaching
 * analysis results. Every case method forwards its node to defaultCase, whose body is empty, so a
 * subclass overrides only the node kinds it cares about and the rest fall silently into
 * defaultCase. The in and out maps are independent of the case methods: a subclass stores a value
 * against a node with setIn or setOut and reads it back later with getIn or getOut. Both maps
 * start as null and are created on the first set call, so reads before any write simply return
 * null.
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

import java.util.Hashtable;

/**
 * Node kinds reach this base through one overridable method each, and the node passes through
 * unchanged. No method here visits a node's children, so any walk over the tree has to be driven
 * by a subclass or by a caller.
 */
public class AnalysisAdapter implements Analysis
{
    /**
     * Values attached to nodes through setIn. The map stays null until the first setIn call.
     * Because Hashtable rejects null keys and null values, null is never stored, and getIn's null
     * result always means "nothing attached".
     */
    private Hashtable<Node,Object> in;
    /**
     * Counterpart of in for setOut and getOut, created lazily in the same way and kept entirely
     * separate. A node can carry one in value and one out value at the same time without either
     * overwriting the other.
     */
    private Hashtable<Node,Object> out;

    /**
     * Looks up the value attached by setIn, using the node's equals and hashCode as the Hashtable
     * key. It returns null both before any setIn call and for a node that was never given a value
     * or was cleared.
     */
    @Override
    public Object getIn(Node node)
    {
        // With the map not yet created, the method returns null without touching the node. So
        // getIn(null) returns null here, while after the first setIn a null node reaches
        // Hashtable.get and throws NullPointerException.
        if(this.in == null)
        {
            return null;
        }

        return this.in.get(node);
    }

    /**
     * Attaches o to node, replacing any earlier in value for that node. A null o clears the entry
     * instead, because Hashtable.put throws on null values. Example: setIn(n, x) then setIn(n,
     * null) leaves getIn(n) returning null, exactly as if n had never been set.
     */
    @Override
    public void setIn(Node node, Object o)
    {
        // Creating the map here, rather than at construction, means an adapter that never records
        // anything never allocates a table. Even setIn(n, null) creates the empty map before the
        // removal.
        if(this.in == null)
        {
            // A starting capacity of 1 keeps the table small. Hashtable rehashes and grows on its
            // own as more nodes are added, so no size limit applies.
            this.in = new Hashtable<Node,Object>(1);
        }

        if(o != null)
        {
            this.in.put(node, o);
        }
        else
        {
            // Removing the key keeps the no-null-values rule of the map. A node with no entry is a
            // no-op here, but a null node throws NullPointerException from Hashtable.
            this.in.remove(node);
        }
    }

    /**
     * Mirror of getIn over the out map. It returns null before any setOut call and for nodes that
     * have no out value, and it never consults the in map.
     */
    @Override
    public Object getOut(Node node)
    {
        // Same lazy guard as getIn: until setOut has run once, every lookup, including one with a
        // null node, returns null.
        if(this.out == null)
        {
            return null;
        }

        return this.out.get(node);
    }

    /**
     * Mirror of setIn over the out map. A non-null o replaces the node's out value, and null
     * removes it, because Hashtable cannot hold null values.
     */
    @Override
    public void setOut(Node node, Object o)
    {
        // The out map is created on the first setOut, independently of whether in exists yet.
        if(this.out == null)
        {
            this.out = new Hashtable<Node,Object>(1);
        }

        if(o != null)
        {
            this.out.put(node, o);
        }
        else
        {
            this.out.remove(node);
        }
    }




    /**
     * Root node of the tree. Like every case below, it hands the node to defaultCase. A subclass
     * that overrides defaultCase alone therefore sees every node kind, while overriding this
     * method takes Start away from that catch-all.
     */
    @Override
    public void caseStart(Start node)
    {
        defaultCase(node);
    }

    /**
     * Production-level start node, distinct from Start above. Overriding one does not affect
     * dispatch of the other.
     */
    @Override
    public void caseAStart(AStart node)
    {
        defaultCase(node);
    }

    /**
     * Logic block alternatives for organization, function block and function blocks. Each has its
     * own case, so a subclass can treat the three kinds differently or leave all to defaultCase.
     */
    @Override public void caseAObLogicBlock(AObLogicBlock node) { defaultCase(node); }

    @Override public void caseAFbLogicBlock(AFbLogicBlock node) { defaultCase(node); }

    @Override public void caseAFcLogicBlock(AFcLogicBlock node) { defaultCase(node); }


    /**
     * Block body nodes, one per block kind, each forwarding to defaultCase so unhandled kinds are
     * ignored.
     */
    @Override public void caseAOrganizationBlock(AOrganizationBlock node) { defaultCase(node); }

    @Override public void caseAFunctionBlock(AFunctionBlock node) { defaultCase(node); }

    @Override public void caseAFunction(AFunction node) { defaultCase(node); }


    /**
     * Variable declaration sections are split by section kind (input, output, in-out, temp,
     * static). A subclass collecting an interface must override each kind it needs, since they
     * share no common case.
     */
    @Override public void caseAInputVariableDeclarationBlock(AInputVariableDeclarationBlock node) { defaultCase(node); }

    @Override public void caseAOutputVariableDeclarationBlock(AOutputVariableDeclarationBlock node) { defaultCase(node); }

    @Override public void caseAInOutVariableDeclarationBlock(AInOutVariableDeclarationBlock node) { defaultCase(node); }

    @Override public void caseATempVariableDeclarationBlock(ATempVariableDeclarationBlock node) { defaultCase(node); }

    @Override public void caseAStaticVariableDeclarationBlock(AStaticVariableDeclarationBlock node) { defaultCase(node); }

    /**
     * A plain declaration and a declaration with an initial value arrive through separate cases. A
     * handler that wants all declarations must override both.
     */
    @Override public void caseAVariableDeclaration(AVariableDeclaration node) { defaultCase(node); }

    @Override public void caseAInitialValueVariableDeclaration(AInitialValueVariableDeclaration node) { defaultCase(node); }


    /**
     * Literal alternatives, one case per literal form. Each forwards to defaultCase unchanged.
     */
    @Override public void caseABooleanLiteral(ABooleanLiteral node) { defaultCase(node); }

    @Override public void caseABinaryLiteral(ABinaryLiteral node) { defaultCase(node); }

    @Override public void caseAHexadecimalLiteral(AHexadecimalLiteral node) { defaultCase(node); }

    @Override public void caseADecimalLiteral(ADecimalLiteral node) { defaultCase(node); }

    @Override public void caseACounterLiteral(ACounterLiteral node) { defaultCase(node); }

    @Override public void caseATimeLiteral(ATimeLiteral node) { defaultCase(node); }



    /**
     * Operands naming blocks (organization block, function block, function, data block), each with
     * its own case.
     */
    @Override public void caseAOrganizationBlockOperand(AOrganizationBlockOperand node) { defaultCase(node); }

    @Override public void caseAFunctionBlockOperand(AFunctionBlockOperand node) { defaultCase(node); }

    @Override public void caseAFunctionOperand(AFunctionOperand node) { defaultCase(node); }

    @Override public void caseADataBlockOperand(ADataBlockOperand node) { defaultCase(node); }


    /**
     * Process image and memory operands, forwarded unchanged to defaultCase.
     */
    @Override public void caseAInputOperand(AInputOperand node) { defaultCase(node); }

    @Override public void caseAOutputOperand(AOutputOperand node) { defaultCase(node); }

    @Override public void caseAMemoryOperand(AMemoryOperand node) { defaultCase(node); }


    @Override public void caseACounterOperand(ACounterOperand node) { defaultCase(node); }

    @Override public void caseATimerOperand(ATimerOperand node) { defaultCase(node); }


    /**
     * Miscellaneous, literal, label and status-bit operands. Each is a separate kind, so
     * overriding one leaves the others with defaultCase.
     */
    @Override public void caseAMiscOperand(AMiscOperand node) { defaultCase(node); }

    @Override public void caseALiteralOperand(ALiteralOperand node) { defaultCase(node); }

    @Override public void caseALabelOperand(ALabelOperand node) { defaultCase(node); }

    @Override public void caseAStatusBitOperand(AStatusBitOperand node) { defaultCase(node); }

    @Override public void caseALabelPrefix(ALabelPrefix node) { defaultCase(node); }

    /**
     * Instance data block attached to a call, dispatched separately from the call's parameter
     * nodes.
     */
    @Override public void caseACallInstanceDb(ACallInstanceDb node) { defaultCase(node); }


    /**
     * A call with parameters and a call with an empty parameter list come in as different node
     * kinds. Code inspecting call arguments must handle both to see every call.
     */
    @Override public void caseACallParameterList(ACallParameterList node) { defaultCase(node); }

    @Override public void caseAEmptyCallParameterList(AEmptyCallParameterList node) { defaultCase(node); }

    @Override public void caseACallParameter(ACallParameter node) { defaultCase(node); }

    /**
     * Each parameter after the first is its own continued node, separate from the first
     * ACallParameter, so a handler for parameters needs both cases.
     */
    @Override public void caseACallParameterContinued(ACallParameterContinued node) { defaultCase(node); }


    /**
     * Further entries of a jump list, distinct from the AJumpListInstruction node that starts it.
     */
    @Override public void caseAJumpListContinued(AJumpListContinued node) { defaultCase(node); }


    /**
     * Code section node, forwarded to defaultCase like the rest.
     */
    @Override public void caseACodeSection(ACodeSection node) { defaultCase(node); }


    /**
     * Instruction alternatives, one case per instruction group, each forwarding unchanged.
     */
    @Override public void caseABitLogicInstruction(ABitLogicInstruction node) { defaultCase(node); }

    @Override public void caseACompareInstruction(ACompareInstruction node) { defaultCase(node); }

    @Override public void caseAConversionInstruction(AConversionInstruction node) { defaultCase(node); }

    @Override public void caseACounterInstruction(ACounterInstruction node) { defaultCase(node); }

    @Override public void caseALogicControlInstruction(ALogicControlInstruction node) { defaultCase(node); }

    /**
     * Jump list instructions get a case separate from the general logic control instruction above.
     */
    @Override public void caseAJumpListInstruction(AJumpListInstruction node) { defaultCase(node); }

    @Override public void caseAIntegerMathInstruction(AIntegerMathInstruction node) { defaultCase(node); }

    @Override public void caseALoadAndTransferInstruction(ALoadAndTransferInstruction node) { defaultCase(node); }

    @Override public void caseAProgramControlInstruction(AProgramControlInstruction node) { defaultCase(node); }

    @Override public void caseAShiftAndRotateInstruction(AShiftAndRotateInstruction node) { defaultCase(node); }

    @Override public void caseAWordLogicInstruction(AWordLogicInstruction node) { defaultCase(node); }

    @Override public void caseAAccumulatorInstruction(AAccumulatorInstruction node) { defaultCase(node); }


    /**
     * From here down the cases receive tokens rather than productions. They follow the same
     * pattern, so whitespace, line ends and comments also reach defaultCase unless overridden.
     */
    @Override
    public void caseTLineEnd(TLineEnd node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTBlank(TBlank node)
    {
        defaultCase(node);
    }


    /**
     * Punctuation tokens, each its own case.
     */
    @Override
    public void caseTSc(TSc node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTDp(TDp node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTDpEq(TDpEq node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTComma(TComma node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLPar(TLPar node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTRPar(TRPar node)
    {
        defaultCase(node);
    }

    /**
     * Comment, title and system attribute tokens, forwarded to defaultCase.
     */
    @Override
    public void caseTComment(TComment node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTTitle(TTitle node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTSystemAttribute(TSystemAttribute node)
    {
        defaultCase(node);
    }


    /**
     * Start and end keyword tokens for each block kind come as distinct token types, six in all.
     */
    @Override
    public void caseTOrganizationBlockStart(TOrganizationBlockStart node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOrganizationBlockEnd(TOrganizationBlockEnd node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTFunctionBlockStart(TFunctionBlockStart node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTFunctionBlockEnd(TFunctionBlockEnd node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTFunctionStart(TFunctionStart node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTFunctionEnd(TFunctionEnd node)
    {
        defaultCase(node);
    }


    /**
     * Block property tokens, one case per property.
     */
    @Override
    public void caseTPropertyKnowHowProtect(TPropertyKnowHowProtect node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTPropertyAuthor(TPropertyAuthor node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTPropertyFamily(TPropertyFamily node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTPropertyName(TPropertyName node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTPropertyVersion(TPropertyVersion node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTPropertyCodeVersion1(TPropertyCodeVersion1 node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTPropertyUnlinked(TPropertyUnlinked node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTPropertyReadOnly(TPropertyReadOnly node)
    {
        defaultCase(node);
    }


    /**
     * Keyword tokens opening each declaration section and the token ending it.
     */
    @Override
    public void caseTVarInput(TVarInput node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTVarOutput(TVarOutput node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTVarInOut(TVarInOut node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTVarTemp(TVarTemp node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTVarStatic(TVarStatic node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTVarEnd(TVarEnd node)
    {
        defaultCase(node);
    }


    /**
     * Begin and network tokens inside a block body.
     */
    @Override
    public void caseTBegin(TBegin node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTNetwork(TNetwork node)
    {
        defaultCase(node);
    }


    /**
     * Data type token used in declarations.
     */
    @Override
    public void caseTDataType(TDataType node)
    {
        defaultCase(node);
    }


    /**
     * Literal tokens, matching the literal productions above one to one.
     */
    @Override
    public void caseTLiteralBoolean(TLiteralBoolean node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLiteralBinary(TLiteralBinary node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLiteralHexadecimal(TLiteralHexadecimal node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLiteralDecimal(TLiteralDecimal node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLiteralCounter(TLiteralCounter node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLiteralTime(TLiteralTime node)
    {
        defaultCase(node);
    }


    /**
     * Operand tokens, one type per operand area.
     */
    @Override
    public void caseTOperandOrganizationBlock(TOperandOrganizationBlock node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandFunctionBlock(TOperandFunctionBlock node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandFunction(TOperandFunction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandDataBlock(TOperandDataBlock node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandInput(TOperandInput node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandOutput(TOperandOutput node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandMemory(TOperandMemory node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandCounter(TOperandCounter node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandTimer(TOperandTimer node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandStatusBit(TOperandStatusBit node)
    {
        defaultCase(node);
    }


    /**
     * Instruction mnemonic tokens, grouped by instruction family.
     */
    @Override
    public void caseTBitLogicInstruction(TBitLogicInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTCompareInstruction(TCompareInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTConversionInstruction(TConversionInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTCounterInstruction(TCounterInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLogicControlInstruction(TLogicControlInstruction node)
    {
        defaultCase(node);
    }

    /**
     * The Jl and Ju logic control tokens have their own types and cases, separate from the general
     * logic control token. A handler covering logic control tokens has to override all three.
     */
    @Override
    public void caseTLogicControlInstructionJl(TLogicControlInstructionJl node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLogicControlInstructionJu(TLogicControlInstructionJu node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTIntegerMathInstruction(TIntegerMathInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLoadAndTransferInstruction(TLoadAndTransferInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTProgramControlInstruction(TProgramControlInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTShiftAndRotateInstruction(TShiftAndRotateInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTWordLogicInstruction(TWordLogicInstruction node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTAccumulatorInstruction(TAccumulatorInstruction node)
    {
        defaultCase(node);
    }




    /**
     * Identifier, label and remaining operand tokens, forwarded like the rest.
     */
    @Override
    public void caseTId(TId node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTLabel(TLabel node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandMisc(TOperandMisc node)
    {
        defaultCase(node);
    }

    @Override
    public void caseTOperandLabel(TOperandLabel node)
    {
        defaultCase(node);
    }































    /**
     * End-of-input token, dispatched like any other token, so defaultCase also receives it.
     */
    @Override
    public void caseEOF(EOF node)
    {
        defaultCase(node);
    }

    /**
     * Invalid token, also routed to defaultCase. A subclass that overrides only defaultCase must
     * expect it.
     */
    @Override
    public void caseInvalidToken(InvalidToken node)
    {
        defaultCase(node);
    }

    /**
     * Catch-all reached by every case method above. Its body is empty, so using the adapter
     * directly does nothing, and overriding it gives one place to handle every node kind that has
     * no specific override.
     */
    public void defaultCase(Node node)
    {

    }
}
