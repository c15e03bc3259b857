/*
 * Walks a parsed S7 program tree depth-first, from the root Start through logic blocks, variable
 * declaration blocks, code sections and instructions down to operands, literals and their tokens.
 * Each caseX method is where a node's apply(this) lands. It calls inX, applies this walker to the
 * node's children in source order, then calls outX, so a subclass sees each node before and after
 * all of its descendants. Every inX and outX here forwards to defaultIn or defaultOut, which do
 * nothing. A subclass can therefore hook every node through those two methods, or one node kind
 * through its own pair. Child lists are copied before they are walked, and null children are
 * skipped without any hook being called for them.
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
import arcade.parser.plc.s7.node.Node;
import arcade.parser.plc.s7.node.PCallParameterContinued;
import arcade.parser.plc.s7.node.PInstruction;
import arcade.parser.plc.s7.node.PJumpListContinued;
import arcade.parser.plc.s7.node.PLogicBlock;
import arcade.parser.plc.s7.node.PVariableDeclaration;
import arcade.parser.plc.s7.node.PVariableDeclarationBlock;
import arcade.parser.plc.s7.node.Start;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so one instance can be reused for several trees unless a subclass adds state.
 * Overriding a caseX method replaces the walk for that node kind. If the override does not apply
 * this walker to the children, nothing below that node is visited and none of their in/out hooks
 * run.
 */
public class DepthFirstAdapter extends AnalysisAdapter
{
    /**
     * Runs before anything else in the tree is visited, which makes it the place for a subclass to
     * reset per-walk state it keeps in its own fields.
     */
    public void inStart(Start node)
    {
        defaultIn(node);
    }

    /**
     * Runs after the whole tree, including the end-of-file token, has been walked, so results
     * gathered by a subclass are complete at this point.
     */
    public void outStart(Start node)
    {
        defaultOut(node);
    }

    /**
     * Fallback for every inX in this class. A subclass that overrides only this method gets one
     * callback on entering any node kind. A specific inX override that does not call this method
     * cuts that node kind out of the shared hook.
     */
    public void defaultIn(Node node)
    {
        // Do nothing
    }

    /**
     * Fallback for every outX in this class, called after a node's children are done. A subclass
     * that builds a stack in defaultIn can pop it here, because entering and leaving calls are
     * strictly nested.
     */
    public void defaultOut(Node node)
    {
        // Do nothing
    }

    /**
     * Root entry. Unlike every other case in this class, it applies its two children without null
     * checks, so both the PStart child and the EOF token must be set or the walk fails with a
     * NullPointerException.
     */
    @Override
    public void caseStart(Start node)
    {
        inStart(node);
        // The whole program subtree is walked before the end-of-file token, so any handler for
        // that token runs after every logic block has been entered and left.
        node.getPStart().apply(this);
        node.getEOF().apply(this);
        outStart(node);
    }

    public void inAStart(AStart node)
    {
        defaultIn(node);
    }

    public void outAStart(AStart node)
    {
        defaultOut(node);
    }

    /**
     * Visits the program's logic blocks one after another in list order. For a source with an OB
     * followed by an FC, the calls run inAStart, the whole OB subtree, the whole FC subtree, then
     * outAStart.
     */
    @Override
    public void caseAStart(AStart node)
    {
        inAStart(node);
        {
            // The walk iterates over a snapshot taken before the loop. A handler that adds,
            // removes or replaces logic blocks on this node while the walk is running does not
            // change which blocks this loop visits.
            List<PLogicBlock> copy = new ArrayList<PLogicBlock>(node.getLogicBlock());
            for(PLogicBlock e : copy)
            {
                e.apply(this);
            }
        }
        outAStart(node);
    }

    public void inAObLogicBlock(AObLogicBlock node)
    {
        defaultIn(node);
    }

    public void outAObLogicBlock(AObLogicBlock node)
    {
        defaultOut(node);
    }

    /**
     * Thin wrapper around one organization block. Two nested pairs of hooks fire, in the order
     * inAObLogicBlock, inAOrganizationBlock, the block's contents, outAOrganizationBlock,
     * outAObLogicBlock.
     */
    @Override
    public void caseAObLogicBlock(AObLogicBlock node)
    {
        inAObLogicBlock(node);
        // A missing child is skipped, so outAObLogicBlock still follows inAObLogicBlock even when
        // there is nothing to visit in between.
        if(node.getOrganizationBlock() != null)
        {
            node.getOrganizationBlock().apply(this);
        }
        outAObLogicBlock(node);
    }

    public void inAFbLogicBlock(AFbLogicBlock node)
    {
        defaultIn(node);
    }

    public void outAFbLogicBlock(AFbLogicBlock node)
    {
        defaultOut(node);
    }

    /**
     * Same wrapper shape as the OB case: the FB logic block's hooks enclose the hooks of the
     * function block it holds.
     */
    @Override
    public void caseAFbLogicBlock(AFbLogicBlock node)
    {
        inAFbLogicBlock(node);
        if(node.getFunctionBlock() != null)
        {
            node.getFunctionBlock().apply(this);
        }
        outAFbLogicBlock(node);
    }

    public void inAFcLogicBlock(AFcLogicBlock node)
    {
        defaultIn(node);
    }

    public void outAFcLogicBlock(AFcLogicBlock node)
    {
        defaultOut(node);
    }

    /**
     * Same wrapper shape again, for a function. A subclass that only needs to know the kind of
     * block can hook these wrappers and leave the inner block cases alone.
     */
    @Override
    public void caseAFcLogicBlock(AFcLogicBlock node)
    {
        inAFcLogicBlock(node);
        if(node.getFunction() != null)
        {
            node.getFunction().apply(this);
        }
        outAFcLogicBlock(node);
    }

    public void inAOrganizationBlock(AOrganizationBlock node)
    {
        defaultIn(node);
    }

    public void outAOrganizationBlock(AOrganizationBlock node)
    {
        defaultOut(node);
    }

    /**
     * Walks an organization block in source order: the start token, the operand token, each
     * variable declaration block, the begin token, the code section, then the end token.
     * Declaration handlers therefore all run before any instruction handler in the same block.
     */
    @Override
    public void caseAOrganizationBlock(AOrganizationBlock node)
    {
        inAOrganizationBlock(node);
        // Each child is checked for null on its own, so a block lacking one part still has the
        // remaining parts visited in the same relative order.
        if(node.getOrganizationBlockStart() != null)
        {
            node.getOrganizationBlockStart().apply(this);
        }
        if(node.getOperandOrganizationBlock() != null)
        {
            node.getOperandOrganizationBlock().apply(this);
        }
        {
            // Declaration blocks are walked from a copy of the list, for the same reason as the
            // logic block list: edits made during the walk do not change this pass.
            List<PVariableDeclarationBlock> copy = new ArrayList<PVariableDeclarationBlock>(node.getVariableDeclarationBlock());
            for(PVariableDeclarationBlock e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getBegin() != null)
        {
            node.getBegin().apply(this);
        }
        if(node.getCodeSection() != null)
        {
            // The code section is walked after every declaration block. A subclass that records
            // declared names in the declaration hooks can look them up when instruction operands
            // are visited here.
            node.getCodeSection().apply(this);
        }
        if(node.getOrganizationBlockEnd() != null)
        {
            node.getOrganizationBlockEnd().apply(this);
        }
        outAOrganizationBlock(node);
    }

    public void inAFunctionBlock(AFunctionBlock node)
    {
        defaultIn(node);
    }

    public void outAFunctionBlock(AFunctionBlock node)
    {
        defaultOut(node);
    }

    /**
     * Same order as the organization block: start token, operand token, declaration blocks, begin
     * token, code section, end token.
     */
    @Override
    public void caseAFunctionBlock(AFunctionBlock node)
    {
        inAFunctionBlock(node);
        if(node.getFunctionBlockStart() != null)
        {
            node.getFunctionBlockStart().apply(this);
        }
        if(node.getOperandFunctionBlock() != null)
        {
            node.getOperandFunctionBlock().apply(this);
        }
        {
            // Copy taken before looping, so a handler that changes this block's declaration list
            // does not affect the ongoing iteration.
            List<PVariableDeclarationBlock> copy = new ArrayList<PVariableDeclarationBlock>(node.getVariableDeclarationBlock());
            for(PVariableDeclarationBlock e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getBegin() != null)
        {
            node.getBegin().apply(this);
        }
        if(node.getCodeSection() != null)
        {
            node.getCodeSection().apply(this);
        }
        if(node.getFunctionBlockEnd() != null)
        {
            node.getFunctionBlockEnd().apply(this);
        }
        outAFunctionBlock(node);
    }

    public void inAFunction(AFunction node)
    {
        defaultIn(node);
    }

    public void outAFunction(AFunction node)
    {
        defaultOut(node);
    }

    /**
     * Like the other block kinds, except that the Dp and DataType children come between the
     * operand token and the declaration blocks. Handlers for that data type therefore run before
     * any declaration in the function.
     */
    @Override
    public void caseAFunction(AFunction node)
    {
        inAFunction(node);
        if(node.getFunctionStart() != null)
        {
            node.getFunctionStart().apply(this);
        }
        if(node.getOperandFunction() != null)
        {
            node.getOperandFunction().apply(this);
        }
        // Dp and DataType are visited separately and each may be absent. A missing Dp does not
        // stop DataType from being visited.
        if(node.getDp() != null)
        {
            node.getDp().apply(this);
        }
        if(node.getDataType() != null)
        {
            node.getDataType().apply(this);
        }
        {
            // The function's declaration blocks are iterated over a snapshot, as in the other
            // block kinds.
            List<PVariableDeclarationBlock> copy = new ArrayList<PVariableDeclarationBlock>(node.getVariableDeclarationBlock());
            for(PVariableDeclarationBlock e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getBegin() != null)
        {
            node.getBegin().apply(this);
        }
        if(node.getCodeSection() != null)
        {
            node.getCodeSection().apply(this);
        }
        if(node.getFunctionEnd() != null)
        {
            node.getFunctionEnd().apply(this);
        }
        outAFunction(node);
    }

    public void inAInputVariableDeclarationBlock(AInputVariableDeclarationBlock node)
    {
        defaultIn(node);
    }

    public void outAInputVariableDeclarationBlock(AInputVariableDeclarationBlock node)
    {
        defaultOut(node);
    }

    /**
     * Walks the opening token, each declaration in list order, then the closing VarEnd token.
     * Output, in-out, temp and static declaration blocks follow the same three-part order, so one
     * handler shape fits all five kinds.
     */
    @Override
    public void caseAInputVariableDeclarationBlock(AInputVariableDeclarationBlock node)
    {
        inAInputVariableDeclarationBlock(node);
        if(node.getVarInput() != null)
        {
            node.getVarInput().apply(this);
        }
        {
            // Copy of the declaration list, so replacing or removing declarations from a handler
            // during the walk does not disturb this loop.
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            for(PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        outAInputVariableDeclarationBlock(node);
    }

    public void inAOutputVariableDeclarationBlock(AOutputVariableDeclarationBlock node)
    {
        defaultIn(node);
    }

    public void outAOutputVariableDeclarationBlock(AOutputVariableDeclarationBlock node)
    {
        defaultOut(node);
    }

    /**
     * Same opener, declarations, VarEnd order as the input block, with the output opener token
     * first.
     */
    @Override
    public void caseAOutputVariableDeclarationBlock(AOutputVariableDeclarationBlock node)
    {
        inAOutputVariableDeclarationBlock(node);
        if(node.getVarOutput() != null)
        {
            node.getVarOutput().apply(this);
        }
        {
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            for(PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        outAOutputVariableDeclarationBlock(node);
    }

    public void inAInOutVariableDeclarationBlock(AInOutVariableDeclarationBlock node)
    {
        defaultIn(node);
    }

    public void outAInOutVariableDeclarationBlock(AInOutVariableDeclarationBlock node)
    {
        defaultOut(node);
    }

    /**
     * Same three-part order, with the in-out opener token first.
     */
    @Override
    public void caseAInOutVariableDeclarationBlock(AInOutVariableDeclarationBlock node)
    {
        inAInOutVariableDeclarationBlock(node);
        if(node.getVarInOut() != null)
        {
            node.getVarInOut().apply(this);
        }
        {
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            for(PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        outAInOutVariableDeclarationBlock(node);
    }

    public void inATempVariableDeclarationBlock(ATempVariableDeclarationBlock node)
    {
        defaultIn(node);
    }

    public void outATempVariableDeclarationBlock(ATempVariableDeclarationBlock node)
    {
        defaultOut(node);
    }

    /**
     * Same three-part order, with the temp opener token first.
     */
    @Override
    public void caseATempVariableDeclarationBlock(ATempVariableDeclarationBlock node)
    {
        inATempVariableDeclarationBlock(node);
        if(node.getVarTemp() != null)
        {
            node.getVarTemp().apply(this);
        }
        {
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            for(PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        outATempVariableDeclarationBlock(node);
    }

    public void inAStaticVariableDeclarationBlock(AStaticVariableDeclarationBlock node)
    {
        defaultIn(node);
    }

    public void outAStaticVariableDeclarationBlock(AStaticVariableDeclarationBlock node)
    {
        defaultOut(node);
    }

    /**
     * Same three-part order, with the static opener token first.
     */
    @Override
    public void caseAStaticVariableDeclarationBlock(AStaticVariableDeclarationBlock node)
    {
        inAStaticVariableDeclarationBlock(node);
        if(node.getVarStatic() != null)
        {
            node.getVarStatic().apply(this);
        }
        {
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            for(PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        outAStaticVariableDeclarationBlock(node);
    }

    public void inAVariableDeclaration(AVariableDeclaration node)
    {
        defaultIn(node);
    }

    public void outAVariableDeclaration(AVariableDeclaration node)
    {
        defaultOut(node);
    }

    /**
     * A plain declaration is walked as Id, Dp, DataType, then the Sc token. A subclass that needs
     * the name and type together can read both from the node in outAVariableDeclaration, after
     * both have been visited.
     */
    @Override
    public void caseAVariableDeclaration(AVariableDeclaration node)
    {
        inAVariableDeclaration(node);
        if(node.getId() != null)
        {
            node.getId().apply(this);
        }
        if(node.getDp() != null)
        {
            node.getDp().apply(this);
        }
        if(node.getDataType() != null)
        {
            node.getDataType().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        outAVariableDeclaration(node);
    }

    public void inAInitialValueVariableDeclaration(AInitialValueVariableDeclaration node)
    {
        defaultIn(node);
    }

    public void outAInitialValueVariableDeclaration(AInitialValueVariableDeclaration node)
    {
        defaultOut(node);
    }

    /**
     * Same as the plain declaration, but the DpEq token and the Literal node come between DataType
     * and Sc. The literal's own hooks therefore run nested inside this declaration's in/out pair.
     */
    @Override
    public void caseAInitialValueVariableDeclaration(AInitialValueVariableDeclaration node)
    {
        inAInitialValueVariableDeclaration(node);
        if(node.getId() != null)
        {
            node.getId().apply(this);
        }
        if(node.getDp() != null)
        {
            node.getDp().apply(this);
        }
        if(node.getDataType() != null)
        {
            node.getDataType().apply(this);
        }
        if(node.getDpEq() != null)
        {
            node.getDpEq().apply(this);
        }
        // The literal child is a node with its own case. An initial value such as a decimal
        // literal produces inADecimalLiteral and outADecimalLiteral between
        // inAInitialValueVariableDeclaration and outAInitialValueVariableDeclaration.
        if(node.getLiteral() != null)
        {
            node.getLiteral().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        outAInitialValueVariableDeclaration(node);
    }

    public void inABooleanLiteral(ABooleanLiteral node)
    {
        defaultIn(node);
    }

    public void outABooleanLiteral(ABooleanLiteral node)
    {
        defaultOut(node);
    }

    /**
     * Each literal case wraps exactly one token child. Boolean, binary, hexadecimal, decimal,
     * counter and time literals all share this shape, differing only in which token getter they
     * read.
     */
    @Override
    public void caseABooleanLiteral(ABooleanLiteral node)
    {
        inABooleanLiteral(node);
        if(node.getLiteralBoolean() != null)
        {
            node.getLiteralBoolean().apply(this);
        }
        outABooleanLiteral(node);
    }

    public void inABinaryLiteral(ABinaryLiteral node)
    {
        defaultIn(node);
    }

    public void outABinaryLiteral(ABinaryLiteral node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for the binary literal token. The hook pair brackets only that token.
     */
    @Override
    public void caseABinaryLiteral(ABinaryLiteral node)
    {
        inABinaryLiteral(node);
        if(node.getLiteralBinary() != null)
        {
            node.getLiteralBinary().apply(this);
        }
        outABinaryLiteral(node);
    }

    public void inAHexadecimalLiteral(AHexadecimalLiteral node)
    {
        defaultIn(node);
    }

    public void outAHexadecimalLiteral(AHexadecimalLiteral node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for the hexadecimal literal token.
     */
    @Override
    public void caseAHexadecimalLiteral(AHexadecimalLiteral node)
    {
        inAHexadecimalLiteral(node);
        if(node.getLiteralHexadecimal() != null)
        {
            node.getLiteralHexadecimal().apply(this);
        }
        outAHexadecimalLiteral(node);
    }

    public void inADecimalLiteral(ADecimalLiteral node)
    {
        defaultIn(node);
    }

    public void outADecimalLiteral(ADecimalLiteral node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for the decimal literal token.
     */
    @Override
    public void caseADecimalLiteral(ADecimalLiteral node)
    {
        inADecimalLiteral(node);
        if(node.getLiteralDecimal() != null)
        {
            node.getLiteralDecimal().apply(this);
        }
        outADecimalLiteral(node);
    }

    public void inACounterLiteral(ACounterLiteral node)
    {
        defaultIn(node);
    }

    public void outACounterLiteral(ACounterLiteral node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for the counter literal token.
     */
    @Override
    public void caseACounterLiteral(ACounterLiteral node)
    {
        inACounterLiteral(node);
        if(node.getLiteralCounter() != null)
        {
            node.getLiteralCounter().apply(this);
        }
        outACounterLiteral(node);
    }

    public void inATimeLiteral(ATimeLiteral node)
    {
        defaultIn(node);
    }

    public void outATimeLiteral(ATimeLiteral node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for the time literal token.
     */
    @Override
    public void caseATimeLiteral(ATimeLiteral node)
    {
        inATimeLiteral(node);
        if(node.getLiteralTime() != null)
        {
            node.getLiteralTime().apply(this);
        }
        outATimeLiteral(node);
    }

    public void inAOrganizationBlockOperand(AOrganizationBlockOperand node)
    {
        defaultIn(node);
    }

    public void outAOrganizationBlockOperand(AOrganizationBlockOperand node)
    {
        defaultOut(node);
    }

    /**
     * Most operand cases wrap a single token, so their hooks bracket just that token. This one
     * reads the same organization block operand token getter name that AOrganizationBlock uses for
     * its header.
     */
    @Override
    public void caseAOrganizationBlockOperand(AOrganizationBlockOperand node)
    {
        inAOrganizationBlockOperand(node);
        if(node.getOperandOrganizationBlock() != null)
        {
            node.getOperandOrganizationBlock().apply(this);
        }
        outAOrganizationBlockOperand(node);
    }

    public void inAFunctionBlockOperand(AFunctionBlockOperand node)
    {
        defaultIn(node);
    }

    public void outAFunctionBlockOperand(AFunctionBlockOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper, using the same token getter name as the function block header.
     */
    @Override
    public void caseAFunctionBlockOperand(AFunctionBlockOperand node)
    {
        inAFunctionBlockOperand(node);
        if(node.getOperandFunctionBlock() != null)
        {
            node.getOperandFunctionBlock().apply(this);
        }
        outAFunctionBlockOperand(node);
    }

    public void inAFunctionOperand(AFunctionOperand node)
    {
        defaultIn(node);
    }

    public void outAFunctionOperand(AFunctionOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper, using the same token getter name as the function header.
     */
    @Override
    public void caseAFunctionOperand(AFunctionOperand node)
    {
        inAFunctionOperand(node);
        if(node.getOperandFunction() != null)
        {
            node.getOperandFunction().apply(this);
        }
        outAFunctionOperand(node);
    }

    public void inADataBlockOperand(ADataBlockOperand node)
    {
        defaultIn(node);
    }

    public void outADataBlockOperand(ADataBlockOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper around a data block operand token. ACallInstanceDb reads a child with the
     * same getter name, but that child sits there directly, not inside this operand node.
     */
    @Override
    public void caseADataBlockOperand(ADataBlockOperand node)
    {
        inADataBlockOperand(node);
        if(node.getOperandDataBlock() != null)
        {
            node.getOperandDataBlock().apply(this);
        }
        outADataBlockOperand(node);
    }

    public void inAInputOperand(AInputOperand node)
    {
        defaultIn(node);
    }

    public void outAInputOperand(AInputOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for input operands. The output, memory, counter, timer, misc, label and
     * status-bit operands below follow the same shape.
     */
    @Override
    public void caseAInputOperand(AInputOperand node)
    {
        inAInputOperand(node);
        if(node.getOperandInput() != null)
        {
            node.getOperandInput().apply(this);
        }
        outAInputOperand(node);
    }

    public void inAOutputOperand(AOutputOperand node)
    {
        defaultIn(node);
    }

    public void outAOutputOperand(AOutputOperand node)
    {
        defaultOut(node);
    }

    @Override
    public void caseAOutputOperand(AOutputOperand node)
    {
        inAOutputOperand(node);
        if(node.getOperandOutput() != null)
        {
            node.getOperandOutput().apply(this);
        }
        outAOutputOperand(node);
    }

    public void inAMemoryOperand(AMemoryOperand node)
    {
        defaultIn(node);
    }

    public void outAMemoryOperand(AMemoryOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper. Like the other operand cases, it is reached through the Operand child of
     * an instruction or call parameter.
     */
    @Override
    public void caseAMemoryOperand(AMemoryOperand node)
    {
        inAMemoryOperand(node);
        if(node.getOperandMemory() != null)
        {
            node.getOperandMemory().apply(this);
        }
        outAMemoryOperand(node);
    }

    public void inACounterOperand(ACounterOperand node)
    {
        defaultIn(node);
    }

    public void outACounterOperand(ACounterOperand node)
    {
        defaultOut(node);
    }

    @Override
    public void caseACounterOperand(ACounterOperand node)
    {
        inACounterOperand(node);
        if(node.getOperandCounter() != null)
        {
            node.getOperandCounter().apply(this);
        }
        outACounterOperand(node);
    }

    public void inATimerOperand(ATimerOperand node)
    {
        defaultIn(node);
    }

    public void outATimerOperand(ATimerOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for the timer operand token.
     */
    @Override
    public void caseATimerOperand(ATimerOperand node)
    {
        inATimerOperand(node);
        if(node.getOperandTimer() != null)
        {
            node.getOperandTimer().apply(this);
        }
        outATimerOperand(node);
    }

    public void inAMiscOperand(AMiscOperand node)
    {
        defaultIn(node);
    }

    public void outAMiscOperand(AMiscOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for the misc operand token.
     */
    @Override
    public void caseAMiscOperand(AMiscOperand node)
    {
        inAMiscOperand(node);
        if(node.getOperandMisc() != null)
        {
            node.getOperandMisc().apply(this);
        }
        outAMiscOperand(node);
    }

    public void inALiteralOperand(ALiteralOperand node)
    {
        defaultIn(node);
    }

    public void outALiteralOperand(ALiteralOperand node)
    {
        defaultOut(node);
    }

    /**
     * The only operand case whose child is a node rather than a token. A literal operand yields
     * nested pairs, for example inALiteralOperand, inADecimalLiteral, the token,
     * outADecimalLiteral, outALiteralOperand.
     */
    @Override
    public void caseALiteralOperand(ALiteralOperand node)
    {
        inALiteralOperand(node);
        if(node.getLiteral() != null)
        {
            node.getLiteral().apply(this);
        }
        outALiteralOperand(node);
    }

    public void inALabelOperand(ALabelOperand node)
    {
        defaultIn(node);
    }

    public void outALabelOperand(ALabelOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for a label used as an operand. That is a different place in the tree from
     * the label at the start of an instruction, which comes through ALabelPrefix.
     */
    @Override
    public void caseALabelOperand(ALabelOperand node)
    {
        inALabelOperand(node);
        if(node.getOperandLabel() != null)
        {
            node.getOperandLabel().apply(this);
        }
        outALabelOperand(node);
    }

    public void inAStatusBitOperand(AStatusBitOperand node)
    {
        defaultIn(node);
    }

    public void outAStatusBitOperand(AStatusBitOperand node)
    {
        defaultOut(node);
    }

    /**
     * One-token wrapper for the status-bit operand token.
     */
    @Override
    public void caseAStatusBitOperand(AStatusBitOperand node)
    {
        inAStatusBitOperand(node);
        if(node.getOperandStatusBit() != null)
        {
            node.getOperandStatusBit().apply(this);
        }
        outAStatusBitOperand(node);
    }

    public void inALabelPrefix(ALabelPrefix node)
    {
        defaultIn(node);
    }

    public void outALabelPrefix(ALabelPrefix node)
    {
        defaultOut(node);
    }

    /**
     * Walks the label token and then the Dp token. Every instruction case visits this child first,
     * so a subclass can record the current label here and have it in place for the instruction's
     * other children.
     */
    @Override
    public void caseALabelPrefix(ALabelPrefix node)
    {
        inALabelPrefix(node);
        if(node.getLabel() != null)
        {
            node.getLabel().apply(this);
        }
        if(node.getDp() != null)
        {
            node.getDp().apply(this);
        }
        outALabelPrefix(node);
    }

    public void inACallInstanceDb(ACallInstanceDb node)
    {
        defaultIn(node);
    }

    public void outACallInstanceDb(ACallInstanceDb node)
    {
        defaultOut(node);
    }

    /**
     * Walks the Comma token before the data block operand token. The pair appears as a single
     * optional child of a program control instruction.
     */
    @Override
    public void caseACallInstanceDb(ACallInstanceDb node)
    {
        inACallInstanceDb(node);
        if(node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        if(node.getOperandDataBlock() != null)
        {
            node.getOperandDataBlock().apply(this);
        }
        outACallInstanceDb(node);
    }

    public void inACallParameterList(ACallParameterList node)
    {
        defaultIn(node);
    }

    public void outACallParameterList(ACallParameterList node)
    {
        defaultOut(node);
    }

    /**
     * Walks LPar, the first CallParameter, each continued parameter, then RPar. A call with three
     * parameters has one CallParameter child plus two continued entries, each holding a comma and
     * a parameter. As a result, ACallParameter hooks fire three times, once for each parameter.
     */
    @Override
    public void caseACallParameterList(ACallParameterList node)
    {
        inACallParameterList(node);
        if(node.getLPar() != null)
        {
            node.getLPar().apply(this);
        }
        // The first parameter is a separate child, not part of the continued list. A subclass that
        // only hooks ACallParameterContinued misses it, while one hooking ACallParameter sees all
        // parameters.
        if(node.getCallParameter() != null)
        {
            node.getCallParameter().apply(this);
        }
        {
            // Iterates over a copy of the continued-parameter list, so edits from a parameter
            // handler do not affect which entries this loop reaches.
            List<PCallParameterContinued> copy = new ArrayList<PCallParameterContinued>(node.getCallParameterContinued());
            for(PCallParameterContinued e : copy)
            {
                e.apply(this);
            }
        }
        if(node.getRPar() != null)
        {
            node.getRPar().apply(this);
        }
        outACallParameterList(node);
    }

    public void inAEmptyCallParameterList(AEmptyCallParameterList node)
    {
        defaultIn(node);
    }

    public void outAEmptyCallParameterList(AEmptyCallParameterList node)
    {
        defaultOut(node);
    }

    /**
     * A parameter list with nothing inside visits only its two parenthesis tokens. No
     * ACallParameter hook runs for it.
     */
    @Override
    public void caseAEmptyCallParameterList(AEmptyCallParameterList node)
    {
        inAEmptyCallParameterList(node);
        if(node.getLPar() != null)
        {
            node.getLPar().apply(this);
        }
        if(node.getRPar() != null)
        {
            node.getRPar().apply(this);
        }
        outAEmptyCallParameterList(node);
    }

    public void inACallParameter(ACallParameter node)
    {
        defaultIn(node);
    }

    public void outACallParameter(ACallParameter node)
    {
        defaultOut(node);
    }

    /**
     * Walks the Id token, the DpEq token, then the Operand node. The operand's own case nests
     * inside this pair, so a subclass can pair each parameter name with the operand visited right
     * after it.
     */
    @Override
    public void caseACallParameter(ACallParameter node)
    {
        inACallParameter(node);
        if(node.getId() != null)
        {
            node.getId().apply(this);
        }
        if(node.getDpEq() != null)
        {
            node.getDpEq().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        outACallParameter(node);
    }

    public void inACallParameterContinued(ACallParameterContinued node)
    {
        defaultIn(node);
    }

    public void outACallParameterContinued(ACallParameterContinued node)
    {
        defaultOut(node);
    }

    /**
     * Walks the separating comma, then the parameter. The inner ACallParameter hooks nest inside
     * this node's pair.
     */
    @Override
    public void caseACallParameterContinued(ACallParameterContinued node)
    {
        inACallParameterContinued(node);
        if(node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        if(node.getCallParameter() != null)
        {
            node.getCallParameter().apply(this);
        }
        outACallParameterContinued(node);
    }

    public void inAJumpListContinued(AJumpListContinued node)
    {
        defaultIn(node);
    }

    public void outAJumpListContinued(AJumpListContinued node)
    {
        defaultOut(node);
    }

    /**
     * Each jump-list continuation is walked as its jump token, Label, Sc, then LineEnd. Unlike the
     * instruction cases, it has no label prefix child.
     */
    @Override
    public void caseAJumpListContinued(AJumpListContinued node)
    {
        inAJumpListContinued(node);
        if(node.getLogicControlInstructionJu() != null)
        {
            node.getLogicControlInstructionJu().apply(this);
        }
        if(node.getLabel() != null)
        {
            node.getLabel().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outAJumpListContinued(node);
    }

    public void inACodeSection(ACodeSection node)
    {
        defaultIn(node);
    }

    public void outACodeSection(ACodeSection node)
    {
        defaultOut(node);
    }

    /**
     * Visits the instructions in list order, so instruction hooks fire in source order within one
     * code section.
     */
    @Override
    public void caseACodeSection(ACodeSection node)
    {
        inACodeSection(node);
        {
            // Copy of the instruction list, so a handler that inserts or removes instructions on
            // this section during the walk does not change this pass.
            List<PInstruction> copy = new ArrayList<PInstruction>(node.getInstruction());
            for(PInstruction e : copy)
            {
                e.apply(this);
            }
        }
        outACodeSection(node);
    }

    public void inABitLogicInstruction(ABitLogicInstruction node)
    {
        defaultIn(node);
    }

    public void outABitLogicInstruction(ABitLogicInstruction node)
    {
        defaultOut(node);
    }

    /**
     * Bit logic, counter, logic control, integer math, load and transfer, shift and rotate, word
     * logic and accumulator instructions share one order: LabelPrefix, the instruction token,
     * Operand, Sc, LineEnd.
     */
    @Override
    public void caseABitLogicInstruction(ABitLogicInstruction node)
    {
        inABitLogicInstruction(node);
        // The label prefix is optional and, when present, is visited before the instruction token.
        // Label handlers always run before that instruction's operand handlers.
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getBitLogicInstruction() != null)
        {
            node.getBitLogicInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outABitLogicInstruction(node);
    }

    public void inACompareInstruction(ACompareInstruction node)
    {
        defaultIn(node);
    }

    public void outACompareInstruction(ACompareInstruction node)
    {
        defaultOut(node);
    }

    /**
     * Has no Operand child: only LabelPrefix, the compare token, Sc and LineEnd are walked.
     * Operand hooks never fire inside a compare instruction.
     */
    @Override
    public void caseACompareInstruction(ACompareInstruction node)
    {
        inACompareInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getCompareInstruction() != null)
        {
            node.getCompareInstruction().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outACompareInstruction(node);
    }

    public void inAConversionInstruction(AConversionInstruction node)
    {
        defaultIn(node);
    }

    public void outAConversionInstruction(AConversionInstruction node)
    {
        defaultOut(node);
    }

    /**
     * Also has no Operand child. The walk covers the label prefix, the conversion token, Sc and
     * LineEnd.
     */
    @Override
    public void caseAConversionInstruction(AConversionInstruction node)
    {
        inAConversionInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getConversionInstruction() != null)
        {
            node.getConversionInstruction().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outAConversionInstruction(node);
    }

    public void inACounterInstruction(ACounterInstruction node)
    {
        defaultIn(node);
    }

    public void outACounterInstruction(ACounterInstruction node)
    {
        defaultOut(node);
    }

    @Override
    public void caseACounterInstruction(ACounterInstruction node)
    {
        // Counter instructions follow the common order, so a counter operand's hooks nest between
        // the counter token and the Sc token.
        inACounterInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getCounterInstruction() != null)
        {
            node.getCounterInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outACounterInstruction(node);
    }

    public void inALogicControlInstruction(ALogicControlInstruction node)
    {
        defaultIn(node);
    }

    public void outALogicControlInstruction(ALogicControlInstruction node)
    {
        defaultOut(node);
    }

    @Override
    public void caseALogicControlInstruction(ALogicControlInstruction node)
    {
        // Follows the common order. The jump target comes through the Operand child here, while
        // jump lists carry their targets as Label tokens.
        inALogicControlInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getLogicControlInstruction() != null)
        {
            node.getLogicControlInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outALogicControlInstruction(node);
    }

    public void inAJumpListInstruction(AJumpListInstruction node)
    {
        defaultIn(node);
    }

    public void outAJumpListInstruction(AJumpListInstruction node)
    {
        defaultOut(node);
    }

    /**
     * Walks LabelPrefix, the jump-list token, Label, Sc and LineEnd, then each continued entry.
     * With two continuations, both AJumpListContinued pairs fire after this instruction's LineEnd
     * and before outAJumpListInstruction.
     */
    @Override
    public void caseAJumpListInstruction(AJumpListInstruction node)
    {
        inAJumpListInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getLogicControlInstructionJl() != null)
        {
            node.getLogicControlInstructionJl().apply(this);
        }
        if(node.getLabel() != null)
        {
            node.getLabel().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        {
            // The continuation entries are iterated over a copy taken before the loop, so edits
            // made by their handlers do not change this walk.
            List<PJumpListContinued> copy = new ArrayList<PJumpListContinued>(node.getJumpListContinued());
            for(PJumpListContinued e : copy)
            {
                e.apply(this);
            }
        }
        outAJumpListInstruction(node);
    }

    public void inAIntegerMathInstruction(AIntegerMathInstruction node)
    {
        defaultIn(node);
    }

    public void outAIntegerMathInstruction(AIntegerMathInstruction node)
    {
        defaultOut(node);
    }

    @Override
    public void caseAIntegerMathInstruction(AIntegerMathInstruction node)
    {
        // Follows the common order. The math instruction's Operand child is checked for null like
        // the others, so an instruction written without an operand still reaches Sc and LineEnd.
        inAIntegerMathInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getIntegerMathInstruction() != null)
        {
            node.getIntegerMathInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outAIntegerMathInstruction(node);
    }

    public void inALoadAndTransferInstruction(ALoadAndTransferInstruction node)
    {
        defaultIn(node);
    }

    public void outALoadAndTransferInstruction(ALoadAndTransferInstruction node)
    {
        defaultOut(node);
    }

    @Override
    public void caseALoadAndTransferInstruction(ALoadAndTransferInstruction node)
    {
        // Follows the common order: label prefix, instruction token, operand subtree, Sc, LineEnd.
        inALoadAndTransferInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getLoadAndTransferInstruction() != null)
        {
            node.getLoadAndTransferInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outALoadAndTransferInstruction(node);
    }

    public void inAProgramControlInstruction(AProgramControlInstruction node)
    {
        defaultIn(node);
    }

    public void outAProgramControlInstruction(AProgramControlInstruction node)
    {
        defaultOut(node);
    }

    @Override
    public void caseAProgramControlInstruction(AProgramControlInstruction node)
    {
        // Extends the common order with CallInstanceDb and CallParameterList between Operand and
        // Sc. For a call with an instance data block and parameters, the order is label prefix,
        // instruction token, operand, comma and data block token, the parenthesised list, Sc, then
        // LineEnd.
        inAProgramControlInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getProgramControlInstruction() != null)
        {
            node.getProgramControlInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        // The instance data block and the parameter list are separate optional children. Either
        // can be missing while the other is still visited.
        if(node.getCallInstanceDb() != null)
        {
            node.getCallInstanceDb().apply(this);
        }
        if(node.getCallParameterList() != null)
        {
            node.getCallParameterList().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outAProgramControlInstruction(node);
    }

    public void inAShiftAndRotateInstruction(AShiftAndRotateInstruction node)
    {
        defaultIn(node);
    }

    public void outAShiftAndRotateInstruction(AShiftAndRotateInstruction node)
    {
        defaultOut(node);
    }

    @Override
    public void caseAShiftAndRotateInstruction(AShiftAndRotateInstruction node)
    {
        // Follows the common order, so a shift count given as a literal operand is visited through
        // the ALiteralOperand case.
        inAShiftAndRotateInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getShiftAndRotateInstruction() != null)
        {
            node.getShiftAndRotateInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outAShiftAndRotateInstruction(node);
    }

    public void inAWordLogicInstruction(AWordLogicInstruction node)
    {
        defaultIn(node);
    }

    public void outAWordLogicInstruction(AWordLogicInstruction node)
    {
        defaultOut(node);
    }

    @Override
    public void caseAWordLogicInstruction(AWordLogicInstruction node)
    {
        // Follows the common order, with the word logic token between the label prefix and the
        // operand.
        inAWordLogicInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getWordLogicInstruction() != null)
        {
            node.getWordLogicInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outAWordLogicInstruction(node);
    }

    public void inAAccumulatorInstruction(AAccumulatorInstruction node)
    {
        defaultIn(node);
    }

    public void outAAccumulatorInstruction(AAccumulatorInstruction node)
    {
        defaultOut(node);
    }

    @Override
    public void caseAAccumulatorInstruction(AAccumulatorInstruction node)
    {
        // Last of the instruction cases, using the same five-part common order. After its
        // outAAccumulatorInstruction, control returns to the code section loop for the next
        // instruction.
        inAAccumulatorInstruction(node);
        if(node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        if(node.getAccumulatorInstruction() != null)
        {
            node.getAccumulatorInstruction().apply(this);
        }
        if(node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if(node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if(node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        outAAccumulatorInstruction(node);
    }
}
