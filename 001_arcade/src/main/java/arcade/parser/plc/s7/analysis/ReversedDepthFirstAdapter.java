/*
 * Walks a parse tree of logic blocks, declarations and instructions depth first, but in mirror
 * order: at each node the children are visited from last to first and every child list is walked
 * back to front. Each caseX method calls the matching inX hook, then visits the children in that
 * reversed order, then calls outX. Every inX and outX here only forwards to defaultIn or
 * defaultOut, and those two do nothing. A subclass changes the behaviour by overriding single
 * hooks, or by overriding defaultIn and defaultOut to see every node kind at once. Apart from
 * caseStart, a child that is null is skipped, while the node's own hooks still fire.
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
import java.util.Collections;
import java.util.List;

/**
 * This class has no case method for token types, such as the ones reached through getEOF, getSc,
 * getDp or getLineEnd. What happens at those leaves is therefore decided by AnalysisAdapter, not
 * here.
 */
public class ReversedDepthFirstAdapter extends AnalysisAdapter
{
    /**
     * Runs before the end-of-file token and the root production are visited. Like every other
     * entry hook in this class, by default it only reaches defaultIn.
     */
    public void inStart(Start node)
    {
        defaultIn(node);
    }

    /**
     * Runs after everything below Start has been walked. In a traversal begun at Start it is
     * therefore the last hook to fire.
     */
    public void outStart(Start node)
    {
        defaultOut(node);
    }

    /**
     * Shared fallback for every inX hook in this class. Overriding it lets a subclass react on
     * entry to every node kind the case methods reach. An inX override that does not call super
     * bypasses it for that one node type.
     */
    public void defaultIn(@SuppressWarnings("unused") Node node)
    {
        // Do nothing
    }

    /**
     * Shared fallback for every outX hook. Because outX fires after the children, overriding this
     * gives post-order callbacks. In this mirrored walk a parent's callback therefore comes after
     * that of its first child, which is the child visited last.
     */
    public void defaultOut(@SuppressWarnings("unused") Node node)
    {
        // Do nothing
    }

    @Override
    public void caseStart(Start node)
    {
        inStart(node);
        // The end-of-file token is applied before the root production, so a subclass sees the end
        // marker first. Unlike the other case methods there is no null check here: getEOF and
        // getPStart must both return a node, or the call throws a NullPointerException.
        node.getEOF().apply(this);
        node.getPStart().apply(this);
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

    @Override
    public void caseAStart(AStart node)
    {
        // With logic blocks stored as [A, B, C], the visit order is C, B, A. Each block gets its
        // own in and out hooks, and all of them fall between inAStart and outAStart.
        inAStart(node);
        {
            // The list is copied into a new ArrayList before reversing, so the node's own child
            // list keeps its order. A hook that edits that list during the walk also does not
            // disturb this loop. An empty list reverses to an empty copy, and the loop does not
            // run.
            List<PLogicBlock> copy = new ArrayList<PLogicBlock>(node.getLogicBlock());
            Collections.reverse(copy);
            for (PLogicBlock e : copy)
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

    @Override
    public void caseAObLogicBlock(AObLogicBlock node)
    {
        inAObLogicBlock(node);
        // A logic block wrapper has one optional child. When it is null, only inAObLogicBlock and
        // outAObLogicBlock run.
        if (node.getOrganizationBlock() != null)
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

    @Override
    public void caseAFbLogicBlock(AFbLogicBlock node)
    {
        inAFbLogicBlock(node);
        // Same shape as the organization-block wrapper: one optional child between the two hooks.
        if (node.getFunctionBlock() != null)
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

    @Override
    public void caseAFcLogicBlock(AFcLogicBlock node)
    {
        inAFcLogicBlock(node);
        // The function wrapper also holds a single child, so nothing is reversed at this level.
        if (node.getFunction() != null)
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

    @Override
    public void caseAOrganizationBlock(AOrganizationBlock node)
    {
        inAOrganizationBlock(node);
        // Children go from the closing token back to the opening one: end token, code section,
        // begin token, declaration blocks last to first, block operand, start token. The whole
        // code section is therefore walked before any declaration block is seen.
        if (node.getOrganizationBlockEnd() != null)
        {
            node.getOrganizationBlockEnd().apply(this);
        }
        if (node.getCodeSection() != null)
        {
            node.getCodeSection().apply(this);
        }
        if (node.getBegin() != null)
        {
            node.getBegin().apply(this);
        }
        {
            // Copied before reversing, as in caseAStart. For a block that declares an input block
            // followed by a temp block, the temp block is visited first.
            List<PVariableDeclarationBlock> copy = new ArrayList<PVariableDeclarationBlock>(node.getVariableDeclarationBlock());
            Collections.reverse(copy);
            for (PVariableDeclarationBlock e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getOperandOrganizationBlock() != null)
        {
            node.getOperandOrganizationBlock().apply(this);
        }
        if (node.getOrganizationBlockStart() != null)
        {
            node.getOrganizationBlockStart().apply(this);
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

    @Override
    public void caseAFunctionBlock(AFunctionBlock node)
    {
        inAFunctionBlock(node);
        // Mirrors the organization-block walk with function-block children: end token, code
        // section, begin token, reversed declaration blocks, operand, start token.
        if (node.getFunctionBlockEnd() != null)
        {
            node.getFunctionBlockEnd().apply(this);
        }
        if (node.getCodeSection() != null)
        {
            node.getCodeSection().apply(this);
        }
        if (node.getBegin() != null)
        {
            node.getBegin().apply(this);
        }
        {
            // An empty declaration list makes the walk go straight from the begin token to the
            // block operand, with no declaration hooks in between.
            List<PVariableDeclarationBlock> copy = new ArrayList<PVariableDeclarationBlock>(node.getVariableDeclarationBlock());
            Collections.reverse(copy);
            for (PVariableDeclarationBlock e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getOperandFunctionBlock() != null)
        {
            node.getOperandFunctionBlock().apply(this);
        }
        if (node.getFunctionBlockStart() != null)
        {
            node.getFunctionBlockStart().apply(this);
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

    @Override
    public void caseAFunction(AFunction node)
    {
        inAFunction(node);
        // The function walk has two more children than the block walks. After the reversed
        // declaration blocks come the data type and the dp token, then the operand and the start
        // token. The data type is thus seen before the function's own operand.
        if (node.getFunctionEnd() != null)
        {
            node.getFunctionEnd().apply(this);
        }
        if (node.getCodeSection() != null)
        {
            node.getCodeSection().apply(this);
        }
        if (node.getBegin() != null)
        {
            node.getBegin().apply(this);
        }
        {
            // Same copy-then-reverse step as in the other block kinds, so
            // getVariableDeclarationBlock keeps its order after the walk.
            List<PVariableDeclarationBlock> copy = new ArrayList<PVariableDeclarationBlock>(node.getVariableDeclarationBlock());
            Collections.reverse(copy);
            for (PVariableDeclarationBlock e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getDataType() != null)
        {
            node.getDataType().apply(this);
        }
        if (node.getDp() != null)
        {
            node.getDp().apply(this);
        }
        if (node.getOperandFunction() != null)
        {
            node.getOperandFunction().apply(this);
        }
        if (node.getFunctionStart() != null)
        {
            node.getFunctionStart().apply(this);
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

    @Override
    public void caseAInputVariableDeclarationBlock(AInputVariableDeclarationBlock node)
    {
        inAInputVariableDeclarationBlock(node);
        // A declaration block visits its closing VarEnd token first, then its declarations last to
        // first, then the opening keyword token. For declarations x, y, z the order is VarEnd, z,
        // y, x, VarInput.
        if (node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        {
            // Reversing a copy leaves the node's declaration list in its stored order for any
            // later walk, forward or reversed.
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            Collections.reverse(copy);
            for (PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getVarInput() != null)
        {
            node.getVarInput().apply(this);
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

    @Override
    public void caseAOutputVariableDeclarationBlock(AOutputVariableDeclarationBlock node)
    {
        inAOutputVariableDeclarationBlock(node);
        // Same order as the input block, ending at the VarOutput token instead.
        if (node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        {
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            Collections.reverse(copy);
            for (PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getVarOutput() != null)
        {
            node.getVarOutput().apply(this);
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

    @Override
    public void caseAInOutVariableDeclarationBlock(AInOutVariableDeclarationBlock node)
    {
        inAInOutVariableDeclarationBlock(node);
        // In-out blocks repeat the pattern: closing token, declarations reversed, then the
        // VarInOut token.
        if (node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        {
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            Collections.reverse(copy);
            for (PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getVarInOut() != null)
        {
            node.getVarInOut().apply(this);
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

    @Override
    public void caseATempVariableDeclarationBlock(ATempVariableDeclarationBlock node)
    {
        inATempVariableDeclarationBlock(node);
        // Temp blocks follow the same three-step order, ending at the VarTemp token.
        if (node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        {
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            Collections.reverse(copy);
            for (PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getVarTemp() != null)
        {
            node.getVarTemp().apply(this);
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

    @Override
    public void caseAStaticVariableDeclarationBlock(AStaticVariableDeclarationBlock node)
    {
        inAStaticVariableDeclarationBlock(node);
        // Static blocks follow the same three-step order, ending at the VarStatic token.
        if (node.getVarEnd() != null)
        {
            node.getVarEnd().apply(this);
        }
        {
            List<PVariableDeclaration> copy = new ArrayList<PVariableDeclaration>(node.getVariableDeclaration());
            Collections.reverse(copy);
            for (PVariableDeclaration e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getVarStatic() != null)
        {
            node.getVarStatic().apply(this);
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

    @Override
    public void caseAVariableDeclaration(AVariableDeclaration node)
    {
        inAVariableDeclaration(node);
        // A plain declaration is visited as semicolon, data type, dp, identifier. The identifier
        // is thus the last child, and its token is handled just before outAVariableDeclaration
        // fires.
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getDataType() != null)
        {
            node.getDataType().apply(this);
        }
        if (node.getDp() != null)
        {
            node.getDp().apply(this);
        }
        if (node.getId() != null)
        {
            node.getId().apply(this);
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

    @Override
    public void caseAInitialValueVariableDeclaration(AInitialValueVariableDeclaration node)
    {
        inAInitialValueVariableDeclaration(node);
        // With an initial value the order becomes semicolon, literal, dpEq, data type, dp,
        // identifier. The initial literal is reached before the data type and before the name it
        // belongs to.
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getLiteral() != null)
        {
            node.getLiteral().apply(this);
        }
        if (node.getDpEq() != null)
        {
            node.getDpEq().apply(this);
        }
        if (node.getDataType() != null)
        {
            node.getDataType().apply(this);
        }
        if (node.getDp() != null)
        {
            node.getDp().apply(this);
        }
        if (node.getId() != null)
        {
            node.getId().apply(this);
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

    @Override
    public void caseABooleanLiteral(ABooleanLiteral node)
    {
        inABooleanLiteral(node);
        // Each literal wrapper holds one token, visited between the wrapper's hooks. The hook that
        // fires tells which literal kind was parsed without looking at the token.
        if (node.getLiteralBoolean() != null)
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

    @Override
    public void caseABinaryLiteral(ABinaryLiteral node)
    {
        inABinaryLiteral(node);
        // Binary literals use the same single-token pattern as boolean literals.
        if (node.getLiteralBinary() != null)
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

    @Override
    public void caseAHexadecimalLiteral(AHexadecimalLiteral node)
    {
        inAHexadecimalLiteral(node);
        if (node.getLiteralHexadecimal() != null)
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

    @Override
    public void caseADecimalLiteral(ADecimalLiteral node)
    {
        inADecimalLiteral(node);
        // Decimal literals use the same single-token pattern. Any number parsing is left to hooks
        // or to the token handling in AnalysisAdapter.
        if (node.getLiteralDecimal() != null)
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

    @Override
    public void caseACounterLiteral(ACounterLiteral node)
    {
        inACounterLiteral(node);
        if (node.getLiteralCounter() != null)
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

    @Override
    public void caseATimeLiteral(ATimeLiteral node)
    {
        inATimeLiteral(node);
        // Counter and time literals follow the same single-token pattern as the numeric literals
        // above.
        if (node.getLiteralTime() != null)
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

    @Override
    public void caseAOrganizationBlockOperand(AOrganizationBlockOperand node)
    {
        inAOrganizationBlockOperand(node);
        // Operand wrappers hold one child each, so reversal changes nothing inside them. Only
        // their position among an instruction's children differs from a front-to-back walk.
        if (node.getOperandOrganizationBlock() != null)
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

    @Override
    public void caseAFunctionBlockOperand(AFunctionBlockOperand node)
    {
        inAFunctionBlockOperand(node);
        if (node.getOperandFunctionBlock() != null)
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

    @Override
    public void caseAFunctionOperand(AFunctionOperand node)
    {
        inAFunctionOperand(node);
        if (node.getOperandFunction() != null)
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

    @Override
    public void caseADataBlockOperand(ADataBlockOperand node)
    {
        inADataBlockOperand(node);
        // The data block operand type is distinct from the instance data block of a call.
        // caseACallInstanceDb applies getOperandDataBlock directly, without passing through this
        // wrapper.
        if (node.getOperandDataBlock() != null)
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

    @Override
    public void caseAInputOperand(AInputOperand node)
    {
        inAInputOperand(node);
        if (node.getOperandInput() != null)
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
        if (node.getOperandOutput() != null)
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

    @Override
    public void caseAMemoryOperand(AMemoryOperand node)
    {
        inAMemoryOperand(node);
        if (node.getOperandMemory() != null)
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
        if (node.getOperandCounter() != null)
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

    @Override
    public void caseATimerOperand(ATimerOperand node)
    {
        inATimerOperand(node);
        if (node.getOperandTimer() != null)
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

    @Override
    public void caseAMiscOperand(AMiscOperand node)
    {
        inAMiscOperand(node);
        if (node.getOperandMisc() != null)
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

    @Override
    public void caseALiteralOperand(ALiteralOperand node)
    {
        inALiteralOperand(node);
        if (node.getLiteral() != null)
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

    @Override
    public void caseALabelOperand(ALabelOperand node)
    {
        inALabelOperand(node);
        // A label used as an operand comes through this wrapper. A label in front of an
        // instruction is reached through caseALabelPrefix instead, so the two uses arrive at
        // different hooks.
        if (node.getOperandLabel() != null)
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

    @Override
    public void caseAStatusBitOperand(AStatusBitOperand node)
    {
        inAStatusBitOperand(node);
        if (node.getOperandStatusBit() != null)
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

    @Override
    public void caseALabelPrefix(ALabelPrefix node)
    {
        inALabelPrefix(node);
        // The dp token is applied before the label, so a label prefix is seen separator first and
        // name second.
        if (node.getDp() != null)
        {
            node.getDp().apply(this);
        }
        if (node.getLabel() != null)
        {
            node.getLabel().apply(this);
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

    @Override
    public void caseACallInstanceDb(ACallInstanceDb node)
    {
        inACallInstanceDb(node);
        // The data block operand token is visited before the comma, so the comma is the last child
        // seen for this node.
        if (node.getOperandDataBlock() != null)
        {
            node.getOperandDataBlock().apply(this);
        }
        if (node.getComma() != null)
        {
            node.getComma().apply(this);
        }
        outACallInstanceDb(node);
    }

    /**
     * Fires before the closing parenthesis is visited, so state a subclass gathers for one call's
     * parameters can be started here.
     */
    public void inACallParameterList(ACallParameterList node)
    {
        defaultIn(node);
    }

    /**
     * Fires after the opening parenthesis, the last child in this walk. Every parameter of the
     * call has been visited by then.
     */
    public void outACallParameterList(ACallParameterList node)
    {
        defaultOut(node);
    }

    @Override
    public void caseACallParameterList(ACallParameterList node)
    {
        inACallParameterList(node);
        // For a list stored as callParameter a with continued entries [,b] and [,c], the order is:
        // right parenthesis, c, comma, b, comma, a, left parenthesis. The first parameter is held
        // apart from the continued list, so it always comes after all continued entries.
        if (node.getRPar() != null)
        {
            node.getRPar().apply(this);
        }
        {
            // Copied before reversing, so the node's continued-parameter list keeps its order.
            // With no continued entries, the walk goes from the right parenthesis straight to the
            // first parameter.
            List<PCallParameterContinued> copy = new ArrayList<PCallParameterContinued>(node.getCallParameterContinued());
            Collections.reverse(copy);
            for (PCallParameterContinued e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getCallParameter() != null)
        {
            node.getCallParameter().apply(this);
        }
        if (node.getLPar() != null)
        {
            node.getLPar().apply(this);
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

    @Override
    public void caseAEmptyCallParameterList(AEmptyCallParameterList node)
    {
        inAEmptyCallParameterList(node);
        // Only the two parenthesis tokens exist here, and the right one is visited first. No
        // parameter hooks fire for an empty list.
        if (node.getRPar() != null)
        {
            node.getRPar().apply(this);
        }
        if (node.getLPar() != null)
        {
            node.getLPar().apply(this);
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

    @Override
    public void caseACallParameter(ACallParameter node)
    {
        inACallParameter(node);
        // A parameter is visited as operand, dpEq, identifier. The value bound to a parameter is
        // therefore seen before the parameter's name.
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getDpEq() != null)
        {
            node.getDpEq().apply(this);
        }
        if (node.getId() != null)
        {
            node.getId().apply(this);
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

    @Override
    public void caseACallParameterContinued(ACallParameterContinued node)
    {
        inACallParameterContinued(node);
        // Each continued entry visits its parameter before its comma. Together with the reversed
        // list in caseACallParameterList, this makes each comma follow the parameter stored in the
        // same entry.
        if (node.getCallParameter() != null)
        {
            node.getCallParameter().apply(this);
        }
        if (node.getComma() != null)
        {
            node.getComma().apply(this);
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

    @Override
    public void caseAJumpListContinued(AJumpListContinued node)
    {
        inAJumpListContinued(node);
        // A jump list entry visits its line end, semicolon and label, then the jump mnemonic
        // token. The target label is therefore seen before the mnemonic that uses it.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getLabel() != null)
        {
            node.getLabel().apply(this);
        }
        if (node.getLogicControlInstructionJu() != null)
        {
            node.getLogicControlInstructionJu().apply(this);
        }
        outAJumpListContinued(node);
    }

    /**
     * Fires before any instruction of the section is visited.
     */
    public void inACodeSection(ACodeSection node)
    {
        defaultIn(node);
    }

    /**
     * Fires after the section's first stored instruction has been visited, since that instruction
     * is the last one reached.
     */
    public void outACodeSection(ACodeSection node)
    {
        defaultOut(node);
    }

    @Override
    public void caseACodeSection(ACodeSection node)
    {
        inACodeSection(node);
        {
            // Instructions are visited last to first. For a section holding I1, I2, I3 the order
            // is I3, I2, I1, so a hook that carries state across instructions sees each one only
            // after all the instructions stored after it.
            List<PInstruction> copy = new ArrayList<PInstruction>(node.getInstruction());
            Collections.reverse(copy);
            for (PInstruction e : copy)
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

    @Override
    public void caseABitLogicInstruction(ABitLogicInstruction node)
    {
        inABitLogicInstruction(node);
        // Instruction walks go line end, semicolon, operand, mnemonic, then the optional label
        // prefix. Whatever ends the line is handled before the instruction's content.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getBitLogicInstruction() != null)
        {
            node.getBitLogicInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            // The label prefix is the last child. Its caseALabelPrefix walk runs just before
            // outABitLogicInstruction, and when there is no prefix the null check skips it.
            node.getLabelPrefix().apply(this);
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

    @Override
    public void caseACompareInstruction(ACompareInstruction node)
    {
        inACompareInstruction(node);
        // Compare instructions carry no operand child, so the walk goes straight from the
        // semicolon to the mnemonic and then the label prefix.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getCompareInstruction() != null)
        {
            node.getCompareInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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

    @Override
    public void caseAConversionInstruction(AConversionInstruction node)
    {
        inAConversionInstruction(node);
        // Same operand-less shape as compare instructions: line end, semicolon, mnemonic, label
        // prefix.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getConversionInstruction() != null)
        {
            node.getConversionInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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
        inACounterInstruction(node);
        // Counter instructions have an operand, visited before the mnemonic as in the bit-logic
        // case.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getCounterInstruction() != null)
        {
            node.getCounterInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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
        inALogicControlInstruction(node);
        // The operand is visited before the logic control mnemonic. A hook on operand nodes
        // therefore fires before the one reached through the mnemonic token.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getLogicControlInstruction() != null)
        {
            node.getLogicControlInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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

    @Override
    public void caseAJumpListInstruction(AJumpListInstruction node)
    {
        inAJumpListInstruction(node);
        {
            // The continued entries are visited first, last to first, before the instruction's own
            // line end, semicolon, label, jump-list mnemonic and label prefix. For entries E1 and
            // E2 the order is E2, E1, line end, semicolon, label, mnemonic, label prefix.
            List<PJumpListContinued> copy = new ArrayList<PJumpListContinued>(node.getJumpListContinued());
            Collections.reverse(copy);
            for (PJumpListContinued e : copy)
            {
                e.apply(this);
            }
        }
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getLabel() != null)
        {
            node.getLabel().apply(this);
        }
        if (node.getLogicControlInstructionJl() != null)
        {
            node.getLogicControlInstructionJl().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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
        inAIntegerMathInstruction(node);
        // Bit logic, counter, logic control, integer math, load and transfer, shift and rotate,
        // word logic and accumulator instructions all use this five-child order. Only the mnemonic
        // getter differs between them.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getIntegerMathInstruction() != null)
        {
            node.getIntegerMathInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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
        inALoadAndTransferInstruction(node);
        // The operand arrives before the mnemonic here too. A subclass that needs the operand
        // while handling the mnemonic must keep it from the earlier callback.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getLoadAndTransferInstruction() != null)
        {
            node.getLoadAndTransferInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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
        inAProgramControlInstruction(node);
        // Program control instructions have the most children: line end, semicolon, call parameter
        // list, instance data block, operand, mnemonic, label prefix. The parameter list and the
        // instance data block are skipped when null. When present, both are visited before the
        // called block's operand.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        // The parameter list node is either a ACallParameterList or a AEmptyCallParameterList.
        // Which case method runs decides whether any parameter hooks fire for this call.
        if (node.getCallParameterList() != null)
        {
            node.getCallParameterList().apply(this);
        }
        if (node.getCallInstanceDb() != null)
        {
            node.getCallInstanceDb().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getProgramControlInstruction() != null)
        {
            node.getProgramControlInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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
        inAShiftAndRotateInstruction(node);
        // Shift and rotate instructions follow the shared five-child order, with the operand
        // before the mnemonic.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getShiftAndRotateInstruction() != null)
        {
            node.getShiftAndRotateInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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
        inAWordLogicInstruction(node);
        // Word logic instructions follow the same order. A missing operand is skipped, and the
        // mnemonic and label prefix are still visited.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getWordLogicInstruction() != null)
        {
            node.getWordLogicInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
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
        inAAccumulatorInstruction(node);
        // After outAAccumulatorInstruction returns, the walk goes back to caseACodeSection, which
        // applies the instruction stored before this one, if there is any.
        if (node.getLineEnd() != null)
        {
            node.getLineEnd().apply(this);
        }
        if (node.getSc() != null)
        {
            node.getSc().apply(this);
        }
        if (node.getOperand() != null)
        {
            node.getOperand().apply(this);
        }
        if (node.getAccumulatorInstruction() != null)
        {
            node.getAccumulatorInstruction().apply(this);
        }
        if (node.getLabelPrefix() != null)
        {
            node.getLabelPrefix().apply(this);
        }
        outAAccumulatorInstruction(node);
    }
}
