/*
 * Declares the variables of one declaration block as IOs of a program unit, taking the storage
 * class from the kind of block entered. Entering a block sets currentStorageClass, and each plain
 * or initialised declaration inside it then goes through declare. declare resolves the type name
 * in the global namespace and adds the member to the unit. A name the unit already holds stops the
 * walk with IdentifierAlreadyInUse.
 */
package arcade.parser.plc.s7;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.s7.analysis.DepthFirstAdapter;
import arcade.parser.plc.s7.node.AInOutVariableDeclarationBlock;
import arcade.parser.plc.s7.node.AInitialValueVariableDeclaration;
import arcade.parser.plc.s7.node.AInputVariableDeclarationBlock;
import arcade.parser.plc.s7.node.AOutputVariableDeclarationBlock;
import arcade.parser.plc.s7.node.AStaticVariableDeclarationBlock;
import arcade.parser.plc.s7.node.ATempVariableDeclarationBlock;
import arcade.parser.plc.s7.node.AVariableDeclaration;
import arcade.parser.plc.s7.node.TDataType;
import arcade.parser.plc.s7.node.TId;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.util.SourceDescriptor;

/**
 * Adds the declared variables of a variable declaration block to a ProgramOrganizationUnit.
 *
 * Used in ParseLibraryElements while walking library elements of an scl file.
 */
public class VariableDeclarationWalker extends DepthFirstAdapter
{
    /**
     * Receives the declared members.
     */
    ProgramOrganizationUnit pou;
    /**
     * Used only for its global namespace, where type names are looked up.
     */
    PlcProgram program;
    SourceDescriptor sourceDescription;

    /**
     * Set on entry to each block type and read by every declaration below it; it starts as LOCAL.
     */
    StorageClass currentStorageClass;

    public VariableDeclarationWalker(ProgramOrganizationUnit pou, PlcProgram program, SourceDescriptor sourceDescription)
    {
        this.pou               = pou;
        this.program           = program;
        this.sourceDescription = sourceDescription;
        this.currentStorageClass = StorageClass.LOCAL;
    }

    @Override
    public void inAInputVariableDeclarationBlock(AInputVariableDeclarationBlock node)
    {
        // In-hooks run before the block's children, so the declarations inside see this class.
        currentStorageClass = StorageClass.INPUT;

    }

    @Override
    public void inAOutputVariableDeclarationBlock(AOutputVariableDeclarationBlock node)
    {
        currentStorageClass = StorageClass.OUTPUT;
    }

    @Override
    public void inAInOutVariableDeclarationBlock(AInOutVariableDeclarationBlock node)
    {
        currentStorageClass = StorageClass.INOUT;
    }

    @Override
    public void inATempVariableDeclarationBlock(ATempVariableDeclarationBlock node)
    {
        currentStorageClass = StorageClass.TEMP;
    }

    @Override
    public void inAStaticVariableDeclarationBlock(AStaticVariableDeclarationBlock node)
    {
        // Static blocks share LOCAL with the default.
        currentStorageClass = StorageClass.LOCAL;
    }

    @Override
    public void caseAVariableDeclaration(AVariableDeclaration node)
    {
        declare(node.getId(), node.getDataType(), null);
    }

    /**
     * Declared as a plain declaration is, with the literal, as Compile's literal cases read it, as
     * the initial value. A literal they do not read leaves the default value.
     */
    @Override
    public void caseAInitialValueVariableDeclaration(AInitialValueVariableDeclaration node)
    {
        // A Compile with no unit or program is used here only to turn the literal node into an
        // operand.
        Compile literal = new Compile(null, null, sourceDescription);
        node.getLiteral().apply(literal);
        // The cast to RValue throws if Compile left a different operand kind; a null
        // currentOperand passes through as no initial value.
        declare(node.getId(), node.getDataType(), (PlcOperand.RValue) literal.currentOperand);
    }

    private void declare(TId id, TDataType dataType, PlcOperand.RValue initialValue)
    {
        String name     = null;
        PlcType type    = null;
        // The position is built before the null check on id, from whatever id holds.
        PlcSourcePosition pos = new PlcSourcePosition(sourceDescription, id);
        if (id != null) {
            name = id.getText();
        }
        if (dataType != null) {
            // DATE_AND_TIME is treated as TIME
            if( dataType.getText().equals("DATE_AND_TIME") ) {
                // The data type token itself is rewritten, so the tree also reads TIME afterwards.
                dataType.setText("TIME");
            }
            // The lookup result is cast to PlcType, so a name bound to another kind of symbol
            // throws ClassCastException. An unknown name gives null, which the assert below
            // catches only when assertions are enabled.
            type = (PlcType)program.getGlobalNamespace().lookupIdentifier( dataType.getText() );

            assert type != null;
        }

       // A false return from addIO is treated as a clash with an existing member, and the error
       // carries both that member's position and the new one.
       if(!pou.addIO( currentStorageClass, type, name, initialValue, pos, 0 )) {
           throw new ParserError.IdentifierAlreadyInUse(
                   name,
                   (pou.getPouMemberByName(name)).getSourcePosition(),
                   pos
           );
       }
    }

}
