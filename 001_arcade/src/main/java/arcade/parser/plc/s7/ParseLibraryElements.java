/*
 * Turns each organization block and function block in the parse tree into a
 * PlcS7ProgramOrganizationUnit and adds it to the program's global namespace. For each block the
 * name is normalised and every variable declaration block is walked with a fresh
 * VariableDeclarationWalker. The code section, if any, then gets two passes of one
 * AbsoluteOperandWalker before it is attached to the unit. The two case methods differ only in the
 * unit type and in which operand token supplies the name.
 */
package arcade.parser.plc.s7;

import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.s7.analysis.DepthFirstAdapter;
import arcade.parser.plc.s7.node.ACodeSection;
import arcade.parser.plc.s7.node.AFunctionBlock;
import arcade.parser.plc.s7.node.AOrganizationBlock;
import arcade.parser.plc.s7.node.PVariableDeclarationBlock;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.s7.PlcS7ProgramOrganizationUnit;
import arcade.util.SourceDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks library elements (organization blocks and function blocks) and inserts them into the plc program.
 */
public class ParseLibraryElements extends DepthFirstAdapter
{
    /**
     * Receives every unit built here and supplies the global namespace the units are added to.
     */
    PlcProgram plc;
    /**
     * Passed on to every position and walker, so problems point into the same source.
     */
    SourceDescriptor sourceDescription;

    public ParseLibraryElements(PlcProgram plc, SourceDescriptor sourceDescription) {
        this.plc               = plc;
        this.sourceDescription = sourceDescription;
    }

    /*
       Each block becomes a ProgramOrganizationUnit, which is then added to the PlcProgram.
    */

    @Override
    public void caseAOrganizationBlock(AOrganizationBlock node)
    {
        // Stays null when the block has no name operand, and the unit is then built with a null
        // name.
        String name = null;
        if (node.getOperandOrganizationBlock() != null) {

            name = node.getOperandOrganizationBlock().getText();
            name = name.replace( '\n' , ' ' ).replace( '\r' , ' ' );
            // Line breaks become spaces and then all spaces are removed, so a name split as "OB\n
            // 1" ends up as "OB1".
            name = name.replace(" ", "");
        }

        PlcS7ProgramOrganizationUnit pou = new PlcS7ProgramOrganizationUnit(
                plc, name, ProgramOrganizationUnit.Type.PROGRAM,
                new PlcSourcePosition( sourceDescription
                        , node.getOperandOrganizationBlock() )
        );

        // Iterates over a copy of the node's list, so a walker that changes the node's declaration
        // list does not disturb the loop.
        List<PVariableDeclarationBlock> copy = new ArrayList<PVariableDeclarationBlock>(
                node.getVariableDeclarationBlock()
        );
        for (PVariableDeclarationBlock e : copy) {
            // A new walker per block means each block starts from the LOCAL storage class and
            // picks up only its own block-type class.
            e.apply( new VariableDeclarationWalker(pou, plc, sourceDescription) );
        }

        if( node.getCodeSection() != null ) {
            // The cast throws ClassCastException if the code section is of any other node type.
            ACodeSection cs = (ACodeSection)node.getCodeSection();
            // create the operands in two passes over the code section
            AbsoluteOperandWalker aow = new AbsoluteOperandWalker( pou, plc, sourceDescription );
            // The same walker instance is applied twice, in this order: first pass, createIOs,
            // second_pass, then the second pass. All of this runs after the declarations above
            // have been added to the unit.
            cs.apply( aow );
            aow.createIOs();
            aow.second_pass();
            cs.apply( aow );
            // The unit keeps the tree node itself, including the text changed by the earlier
            // rewriters.
            pou.setCodeSection(cs);
        }

        // The unit is added only after its declarations and code are in place, so it is complete
        // when it enters the namespace.
        plc.addProgramOrganizationUnit(plc.getGlobalNamespace(), pou);
    }

    @Override
    public void caseAFunctionBlock(AFunctionBlock node)
    {
        String name = null;
        if (node.getOperandFunctionBlock() != null)
        {
            name = node.getOperandFunctionBlock().getText();
            name = name.replace( '\n' , ' ' ).replace( '\r' , ' ' );
            name = name.replace(" ", "");
        }

        // Same steps as for an organization block, but the unit is typed FUNCTION_BLOCK and named
        // from the function block operand.
        PlcS7ProgramOrganizationUnit pou = new PlcS7ProgramOrganizationUnit(
                plc, name, ProgramOrganizationUnit.Type.FUNCTION_BLOCK,
                new PlcSourcePosition(sourceDescription, node.getOperandFunctionBlock())
        );

        List<PVariableDeclarationBlock> copy = new ArrayList<PVariableDeclarationBlock>( node.getVariableDeclarationBlock() );
        for (PVariableDeclarationBlock e : copy)
        {
            e.apply( new VariableDeclarationWalker(pou, plc, sourceDescription) );
        }


        if( node.getCodeSection() != null ) {
            ACodeSection cs = (ACodeSection)node.getCodeSection();
            // create the operands in two passes over the code section
            AbsoluteOperandWalker aow = new AbsoluteOperandWalker( pou, plc, sourceDescription );
            cs.apply( aow );
            aow.createIOs();
            aow.second_pass();
            cs.apply( aow );
            pou.setCodeSection(cs);
        }

        plc.addProgramOrganizationUnit( plc.getGlobalNamespace(), pou);
    }
}
