/*
 * Translates a parsed S7 statement-list syntax tree into a flat, numbered list of PlcS7Instruction
 * objects for one function block. Each instruction handler maps the mnemonic text to a
 * PlcS7Operation and resolves the optional label prefix. It then visits the operand child, whose
 * handler leaves its result in the shared currentOperand field; counter operands also fill three
 * counter fields, and call parameter lists fill currentParameterMap. The handler then builds the
 * instruction and appends it through addInstruction, which numbers it and records its label.
 * Callers apply this visitor to the tree first and only then read getCode and getLabelMap.
 */
package arcade.parser.plc.s7;

import arcade.errors.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.s7.analysis.DepthFirstAdapter;
import arcade.parser.plc.s7.node.AAccumulatorInstruction;
import arcade.parser.plc.s7.node.ABinaryLiteral;
import arcade.parser.plc.s7.node.ABitLogicInstruction;
import arcade.parser.plc.s7.node.ABooleanLiteral;
import arcade.parser.plc.s7.node.ACallParameter;
import arcade.parser.plc.s7.node.ACallParameterContinued;
import arcade.parser.plc.s7.node.ACallParameterList;
import arcade.parser.plc.s7.node.ACompareInstruction;
import arcade.parser.plc.s7.node.AConversionInstruction;
import arcade.parser.plc.s7.node.ACounterInstruction;
import arcade.parser.plc.s7.node.ACounterOperand;
import arcade.parser.plc.s7.node.ADecimalLiteral;
import arcade.parser.plc.s7.node.AFunctionBlockOperand;
import arcade.parser.plc.s7.node.AHexadecimalLiteral;
import arcade.parser.plc.s7.node.AInputOperand;
import arcade.parser.plc.s7.node.AIntegerMathInstruction;
import arcade.parser.plc.s7.node.AJumpListContinued;
import arcade.parser.plc.s7.node.AJumpListInstruction;
import arcade.parser.plc.s7.node.ALabelOperand;
import arcade.parser.plc.s7.node.ALabelPrefix;
import arcade.parser.plc.s7.node.ALoadAndTransferInstruction;
import arcade.parser.plc.s7.node.ALogicControlInstruction;
import arcade.parser.plc.s7.node.AMemoryOperand;
import arcade.parser.plc.s7.node.AMiscOperand;
import arcade.parser.plc.s7.node.AOutputOperand;
import arcade.parser.plc.s7.node.AProgramControlInstruction;
import arcade.parser.plc.s7.node.AShiftAndRotateInstruction;
import arcade.parser.plc.s7.node.AStatusBitOperand;
import arcade.parser.plc.s7.node.AWordLogicInstruction;
import arcade.parser.plc.s7.node.PCallParameterContinued;
import arcade.parser.plc.s7.node.PJumpListContinued;
import arcade.parser.plc.s7.node.PLabelPrefix;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.s7.PlcS7Instruction;
import arcade.simulator.plc.s7.PlcS7Operation;
import arcade.simulator.plc.s7.PlcS7ProgramOrganizationUnit;
import arcade.simulator.plc.s7.PlcS7StatusWord;
import arcade.util.SourceDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Tree walker whose case methods are called by the DepthFirstAdapter traversal. Instructions are
 * appended in visiting order, so their order in the vector follows the order of statements in the
 * source tree.
 */
public class Compile extends DepthFirstAdapter {

    /**
     * Hardware model used to reach the program's global namespace (for the BOOL type) and its list
     * of program organization units (for call targets).
     */
    PlcGenericHardware plc;
    /**
     * Function block whose members are searched when named operands and counter companion
     * variables are resolved; an unresolved name raises ParserError.
     */
    PlcS7ProgramOrganizationUnit.FunctionBlockS7 fb;

    /**
     * Compiled program in execution order; an instruction's position in this vector is the pointer
     * assigned by addInstruction.
     */
    Vector< PlcS7Instruction > instructions;
    /**
     * Maps each label name to the offset of the instruction it prefixes, so jump targets can be
     * resolved after compilation.
     */
    HashMap< String, Integer > labelMap;

    /**
     * Only stores the context and creates empty result containers; nothing is compiled until the
     * visitor is applied to a syntax tree.
     */
    public Compile( PlcGenericHardware plc, PlcS7ProgramOrganizationUnit.FunctionBlockS7 fb, SourceDescriptor sourceDescription ) {
        this.plc = plc;
        this.fb = fb;
        this.sourceDescription = sourceDescription;

        this.instructions = new Vector< PlcS7Instruction >();
        this.labelMap = new HashMap< String, Integer >();
    }


    /**
     * Returns the same Vector this compiler appends to, not a snapshot, so it is complete only
     * after the traversal has finished.
     */
    public Vector< PlcS7Instruction > getCode() {
        return this.instructions;
    }

    /**
     * Appends the instruction, then sets its pointer to the index that indexOf finds for it, which
     * for a freshly appended instruction is its position. A labelled instruction is then entered
     * in labelMap under the label name with its offset. If two instructions carry the same label
     * name, HashMap.put keeps only the later one.
     */
    private void addInstruction( PlcS7Instruction instruction ) {
        this.instructions.add( instruction );
        instruction.setPointer( this.instructions.indexOf( instruction ) );
        if (instruction.getLabel() != null) {
            this.labelMap.put( instruction.getLabel().getName(), instruction.getInstructionOffset() );
        }
    }

    /**
     * Returns the live map built by addInstruction; it is meaningful only after the whole tree has
     * been visited.
     */
    public HashMap<String, Integer> getLabelMap() {
        return this.labelMap;
    }


    // ####################################################################################################
    // recursive PlcOperand currentOperand

    PlcOperand currentOperand = null;

    /**
     * Converts the optional label prefix node into a Label operand, or returns null when the
     * statement has no label. The instruction constructors then receive null and addInstruction
     * skips the label map.
     */
    private PlcOperand.Label getLabel( PLabelPrefix labelPrefix ) {

        if ( labelPrefix == null ) {
            return null;
        }

        else {
            // The cast assumes ALabelPrefix is the only concrete form of PLabelPrefix produced by
            // the grammar.
            return new PlcOperand.Label( ((ALabelPrefix) labelPrefix).getLabel().getText() );
        }

    }

 
    // ####################################################################################################
    // recursive BitLogicInstruction

    // a_Statusbit_Check

    // x|y|z_Statusbit_Check

    // x|y|z_Statusbit_Check "Statusbit"

    // x|y|z_Statusbit_Check A|AN|O|ON|X|XN 

    // x|y|z_Statusbit_Check S|R

    @Override
    public void caseABitLogicInstruction(ABitLogicInstruction node) {

        // Converts the mnemonic text into an operation enum value; the same call is the first step
        // of every instruction handler below.
        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp(
            node.getBitLogicInstruction().getText()
        );
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );


        // Reset before visiting so a bit-logic statement without an operand produces an
        // instruction with a null operand instead of reusing the previous statement's operand.
        this.currentOperand = null;
        if (node.getOperand() != null) {
            node.getOperand().apply(this);
        }



        // Dispatch is on the syntax node type, not on currentOperand. A status-bit operand becomes
        // a StatusBitCheck built from the bit's text, a counter operand becomes a
        // CounterInstruction, and anything else a plain BitLogicInstruction.
        if ( node.getOperand() instanceof AStatusBitOperand ) {

            AStatusBitOperand sbo = (AStatusBitOperand) node.getOperand();
            
            PlcS7StatusWord.StatusBitCheck sbc = 
            PlcS7StatusWord.StatusBitCheck.getStatusBitCheckFromString( sbo.getOperandStatusBit().getText() );

            addInstruction( new PlcS7Instruction.BitLogicInstruction.StatusBitCheck(operation, sbc, label) );

        } else if( node.getOperand() instanceof ACounterOperand ) {

            // The three counter companion references were filled by caseACounterOperand during the
            // operand visit just above.
            addInstruction( new PlcS7Instruction.CounterInstruction( operation, currentOperand,
                currentOperand_Counter_edf_set, currentOperand_Counter_edf_cu, currentOperand_Counter_edf_cd, label) );

        } else {

            addInstruction( new PlcS7Instruction.BitLogicInstruction( operation, currentOperand, label) );
        }


    }


    // ####################################################################################################
    // recursive CompareInstruction 

    @Override
    public void caseACompareInstruction(ACompareInstruction node) {

        // Comparison instructions take no operand here; they work on accumulator contents, so no
        // operand child is visited.
        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getCompareInstruction().getText() 
        );       
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );


        // <Operand1>  <Entsprechende Gleitpunkt-Operation>
        // <Operand1>  <Vergleich>  <Operand2>
        // <Operand1>  UN  <Operand3>

        addInstruction( new PlcS7Instruction.ComparisonInstruction( operation, label ) );
    }


    // ####################################################################################################
    // recursive ConversionInstruction 

    @Override
    public void caseAConversionInstruction(AConversionInstruction node) {

        // Like comparisons, a conversion is compiled without visiting any operand, and the same
        // ComparisonInstruction class carries the operation.
        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getConversionInstruction().getText() 
        );       
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );


        addInstruction( new PlcS7Instruction.ComparisonInstruction( operation, label ) );
    }



    // ####################################################################################################
    // recursive CounterInstruction 

    // 1.) <Label> SZ  |  RZ  |  ZR   <Merker-Z / Z>   (<Merker-Z / Z> |  <D AR1 | AR2>

    // 2.) <Z> <Merker-Z / Z>   (<Merker-Z / Z> |  <D AR1 | AR2>

    PlcOperand.Var currentOperand_Counter_edf_set = null;
    /**
     * Companion variable named "<counter>_edf_cu", resolved by caseACounterOperand alongside the
     * counter itself.
     */
    PlcOperand.Var currentOperand_Counter_edf_cu = null;
    /**
     * Companion variable named "<counter>_edf_cd"; like the other two counter fields it is never
     * reset, so it keeps the last counter operand's value.
     */
    PlcOperand.Var currentOperand_Counter_edf_cd = null;

    /**
     * Flag declared for counter handling; none of the methods here read or write it.
     */
    boolean counter = false;

    /**
     * Builds a CounterInstruction from the mnemonic, the counter operand and its three companion
     * variables. All four references are produced by visiting the operand, which must be a counter
     * operand.
     */
    @Override
    public void caseACounterInstruction(ACounterInstruction node) {

        PlcS7Operation operation = null;
        PlcS7Instruction instruction = null;


        PlcOperand.Label label = null;
        label = getLabel( node.getLabelPrefix() );


        // CounterInstruction
        operation = PlcS7Operation.transformStringIntoOp( 
            node.getCounterInstruction().getText() 
        );


        // CounterOperand
        assert node.getOperand() != null;
        // Visiting sets currentOperand and, for a counter operand, the three companion fields used
        // in the constructor below; currentOperand is not reset first.
        node.getOperand().apply(this);


        instruction = new PlcS7Instruction.CounterInstruction( operation, currentOperand,
        currentOperand_Counter_edf_set, currentOperand_Counter_edf_cu, currentOperand_Counter_edf_cd, label );


        addInstruction(instruction);
    }


    // ####################################################################################################
    // recursive LogicControlInstruction

    @Override
    public void caseALogicControlInstruction(ALogicControlInstruction node) {

        // Handles jumps and other logic-control statements whose single operand must resolve to a
        // label. Jump lists are handled separately by caseAJumpListInstruction.
        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getLogicControlInstruction().getText() 
            );       
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );

        PlcOperand operand = null;
        assert node.getOperand() != null;
        // currentOperand is not cleared before this visit; the assertion below is the only check
        // that the operand produced a Label.
        node.getOperand().apply(this);

        assert currentOperand instanceof PlcOperand.Label;
        operand = currentOperand;

        addInstruction( new PlcS7Instruction.LogicControlInstruction(operation, operand, label) );
    }


    // ####################################################################################################

    @Override
    public void caseAIntegerMathInstruction(AIntegerMathInstruction node) {

        // Arithmetic on the accumulators carries an elementary type chosen from the operation. The
        // I-variants and MOD work on INT, the D-variants on DINT, and only ADD carries an explicit
        // constant operand.
        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getIntegerMathInstruction().getText() 
        );
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );
        PlcOperand operand = null;
        PlcElementaryType type = null;

        switch( operation ){
            case MUL_I:
            case SUB_I:
            case ADD_I:
            case DIV_I:
            case MOD:
                type = PlcElementaryType.INT;
                break;
            
            case MUL_D:
            case SUB_D:
            case ADD_D:
            case DIV_D:
                type = PlcElementaryType.DINT;
                break;

            // ADD takes its type from the literal, so a plain decimal constant yields INT and an
            // L# constant yields DINT. Its instruction is added here and the method returns early,
            // so the shared addInstruction at the end is skipped.
            case ADD:

                assert (node.getOperand() != null);
                node.getOperand().apply(this);
                assert currentOperand instanceof PlcOperand.Int;
                operand = currentOperand;
                type =  currentOperand.getElementaryType();
                addInstruction( new PlcS7Instruction.IntegerMathInstruction( operation, type, operand, label ) );
                return;

            // Any other integer-math operation reaches this branch only if the grammar and the
            // operation enum disagree; with assertions disabled, type stays null.
            default:
                assert( false ); 
                break;
        }

        // Non-ADD operations carry no operand because both inputs come from the accumulators.
        addInstruction( new PlcS7Instruction.IntegerMathInstruction( operation, type, null, label ) );
    }

    /**
     * Load and transfer statements take one optional operand of any kind: a variable reference, a
     * literal or an instance.
     */
    @Override
    public void caseALoadAndTransferInstruction(ALoadAndTransferInstruction node) {

        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getLoadAndTransferInstruction().getText() 
        );       
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );


        // Cleared so that an operand-less load or transfer compiles with a null operand.
        this.currentOperand = null;
        if (node.getOperand() != null) {
            node.getOperand().apply(this);
        }


        addInstruction( new PlcS7Instruction.LoadAndTransferInstruction( operation, currentOperand, label ) );
   
    }



    /**
     * Compiles calls and block-control statements: the optional operand is the called block or
     * instance, and the optional parameter list becomes a name-to-operand map.
     */
    @Override
    public void caseAProgramControlInstruction(AProgramControlInstruction node) {

        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getProgramControlInstruction().getText() 
        );       
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );


        this.currentOperand = null;
        if (node.getOperand() != null) {
            node.getOperand().apply(this);
        }


        // Captured before the parameter list is visited, because visiting each parameter
        // overwrites currentOperand.
        PlcOperand fb_operand = currentOperand;


        
        // Reset so that a call without a parameter list gets a null map instead of the map built
        // for an earlier call.
        this.currentParameterMap = null;
        if (node.getCallParameterList() != null) {
            node.getCallParameterList().apply(this);
        }

        
        
        addInstruction( new PlcS7Instruction.ProgramControlInstruction( operation, fb_operand, label, currentParameterMap ) );

    }



    /**
     * Shift and rotate statements are compiled as AccumulatorInstruction with no count operand,
     * whatever count the source statement carries.
     */
    @Override
    public void caseAShiftAndRotateInstruction(AShiftAndRotateInstruction node) {

        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getShiftAndRotateInstruction().getText() 
        );
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );

        // SSI  |  SSD   <Anzahl]
  
        addInstruction( new PlcS7Instruction.AccumulatorInstruction( operation, null, label ) );
    }

    /**
     * Word-logic statements are always typed WORD here and take no constant operand.
     */
    @Override
    public void caseAWordLogicInstruction(AWordLogicInstruction node) {

        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getWordLogicInstruction().getText() 
        );       
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );
 
    
        addInstruction( new PlcS7Instruction.WordLogicInstruction( operation, PlcElementaryType.WORD, null, label ) );
    }



    /**
     * Accumulator statements may carry an optional small constant. When present it is asserted to
     * lie between 0 and 255 inclusive, a check that only runs when Java assertions are enabled.
     */
    @Override
    public void caseAAccumulatorInstruction(AAccumulatorInstruction node) {
        
        PlcS7Operation operation = PlcS7Operation.transformStringIntoOp( 
            node.getAccumulatorInstruction().getText() 
        );
        PlcOperand.Label label = getLabel( node.getLabelPrefix() );
        PlcOperand valueOperand = null;

        // Cleared so that a statement without a constant yields a null value operand.
        this.currentOperand = null;
        if (node.getOperand() != null) {
            node.getOperand().apply(this);
            // asLong is called on the visited operand; a literal yields its parsed value, for
            // example B#16#FF gives 255, the upper bound.
            assert( this.currentOperand.asLong() >= 0 );
            assert( this.currentOperand.asLong() <= 255 );
        }  
        valueOperand = this.currentOperand;

        addInstruction( new PlcS7Instruction.AccumulatorInstruction( operation, valueOperand, label ) );
    }


    /**
     * Compiles a jump-list statement: the label written directly after the mnemonic becomes the
     * main operand, and each continuation line contributes one more label in source order.
     */
    @Override
    public void caseAJumpListInstruction(AJumpListInstruction node) {
        

        PlcS7Operation operation = null;
        PlcOperand.Label label = null;

        // <Label_0>    JL         <Label_2>
        // <Label_1>               <Label_3>

        label = getLabel( node.getLabelPrefix() );

        operation = PlcS7Operation.transformStringIntoOp( 
            node.getLogicControlInstructionJl().getText() 
        );
        assert operation == PlcS7Operation.JL;

       
        assert node.getLabel() != null;
        // Unlike other handlers, the target label is read straight from the token and is not
        // visited through currentOperand.
        PlcOperand.Label operand = new PlcOperand.Label( node.getLabel().getText() );

        Vector<PlcOperand.Label> label_list = new Vector< PlcOperand.Label >();

        // Iterates over a copy of the child list, so the loop does not depend on the tree's own
        // list.
        List<PJumpListContinued> copy = new ArrayList<PJumpListContinued>( node.getJumpListContinued() ) ;
        for ( PJumpListContinued e : copy ) {
            // Each continuation is cast to AJumpListContinued, the only alternative this code
            // expects for PJumpListContinued.
            label_list.add( new PlcOperand.Label( ((AJumpListContinued) e).getLabel().getText() ) );
        }


        // Label jumpTarget, Vector< Label > labelList, Label label

        addInstruction( new PlcS7Instruction.LogicControlInstruction.JumpList( operation, operand, label_list, label ) );


    }


    // Elementary literals
    
    @Override
    public void caseABooleanLiteral(ABooleanLiteral node) {
        // Only the exact text "TRUE" maps to 1; any other boolean literal text maps to 0. The
        // result is a BOOL-typed integer operand.
        int value;
        if (node.getLiteralBoolean() != null) {
            String literal = node.getLiteralBoolean().getText();

            if ( literal.equals( "TRUE" ) )
                value = 1;
            else {
                value = 0;
            }

            
             currentOperand = new PlcOperand.Int(
                        value, PlcType.fromElementaryType(PlcElementaryType.BOOL)
                );
        }

    }


    /**
     * Parses a base-2 literal into a WORD operand. For example "2#1010_0001" loses its prefix and
     * underscores, becoming "10100001", which parses to 161.
     */
    @Override
    public void caseABinaryLiteral(ABinaryLiteral node) {
        long value;
        if (node.getLiteralBinary() != null) {
            String literal = node.getLiteralBinary().getText();

            // replace removes every occurrence, so both the prefix and any digit-group separators
            // disappear before parsing.
            literal = literal.replace( "2#", "" );
            literal = literal.replace( "_", "" );

            value = Long.parseLong( literal, 2 );

            currentOperand = new PlcOperand.Int(
            value, PlcType.fromElementaryType( PlcElementaryType.WORD )
            );
        }

    }

    /**
     * Parses a decimal literal, picking DINT for the L# form and INT otherwise. For example "L#-5"
     * becomes DINT -5 and "+12" becomes INT 12; a leading minus sign is kept because
     * Long.parseLong accepts it.
     */
    @Override
    public void caseADecimalLiteral(ADecimalLiteral node) {
        long value;
        PlcElementaryType elementary_type;
        if (node.getLiteralDecimal() != null) {
            String literal = node.getLiteralDecimal().getText();

            if( literal.contains( "L#" ) ) {
                elementary_type = PlcElementaryType.DINT;
                literal = literal.replace( "L#", "" );
            }
            else {
                elementary_type = PlcElementaryType.INT;
            }

            // A leading plus sign is stripped because the literal form allows it but the parse
            // step is given digits only.
            literal = literal.replace( "+", "" );
            value = Long.parseLong( literal );

            currentOperand = new PlcOperand.Int(
            value, PlcType.fromElementaryType( elementary_type )
            );
        }

    }

    /**
     * Parses a base-16 literal whose prefix selects the type: B#16# gives BYTE, W#16# gives WORD
     * and DW#16# gives DWORD. For example "W#16#12_AB" reduces to "12AB", which is 4779 as a WORD.
     */
    @Override
    public void caseAHexadecimalLiteral(AHexadecimalLiteral node) {
        long value;
        PlcElementaryType elementary_type;
        if (node.getLiteralHexadecimal() != null) {
            String literal = node.getLiteralHexadecimal().getText();

            if( literal.contains( "B#16#" ) ) {
                elementary_type = PlcElementaryType.BYTE;
                literal = literal.replace( "B#16#", "" );
            }
            // "DW#16#" also contains "W#16#", so it has to be checked first
            else if( literal.contains( "DW#16#" ) ) {
                elementary_type = PlcElementaryType.DWORD;
                literal = literal.replace( "DW#16#", "" );
            }
            else if( literal.contains( "W#16#" ) ) {
                elementary_type = PlcElementaryType.WORD;
                literal = literal.replace( "W#16#", "" );
            }
            else {
                // Reports the unexpected prefix on standard output and marks the type UNKNOWN;
                // parsing then continues with the text as it stands.
                System.out.println("Error parsing HexLiteral: This should be impossible to reach.");
                elementary_type = PlcElementaryType.UNKNOWN;
            }

            literal = literal.replace( "_", "" );
            value = Long.parseLong( literal, 16 );

            currentOperand = new PlcOperand.Int(
            value, PlcType.fromElementaryType( elementary_type )
            );
        }

    }




    // Operands

    // 1. Variable Operands

    // I   <memory type>|Bit<Adj> AbsoluteOperand 
    // Statusbit
    // <memory type>|Bit<Adj> Adj

    @Override
    public void caseAInputOperand(AInputOperand node){
        // Inputs, outputs and memory operands below share one resolution rule. The name is first
        // extracted through AbsoluteOperandWalker, then either a new abstract BOOL variable is
        // made or the name is looked up in the function block.
        String operand_name = AbsoluteOperandWalker.getNameFromOperand( node.getOperandInput() );

        PlcVariable var;

        // An abstract value variable is created when the name starts with the walker's marker
        // character and the remainder contains at least one underscore, so splitting on "_" gives
        // two or more parts. Each such occurrence creates a new LOCAL BOOL variable carrying this
        // operand's source position.
        if (operand_name.charAt(0) == AbsoluteOperandWalker.getAbsoluteOperandMarker() 
            && operand_name.substring(1).split("_").length > 1 ) {
            // Input is AbstractValueVariable
            var = new PlcVariable.AbstractValueVariable( operand_name, 
            (PlcType) plc.getProgram().getGlobalNamespace().lookupIdentifier("BOOL"), 
            StorageClass.LOCAL, null, 
            new PlcSourcePosition( sourceDescription, node.getOperandInput() ) );
        }        

        else {
            // Any other name must already be a member of the function block; otherwise compilation
            // stops with ParserError.
            var = fb.getMemberByName(operand_name);

            if (var == null) {
                throw new ParserError("unknown identifier " + operand_name );
            }
        }

        currentOperand = new PlcOperand.VarRef(var);
    }


    @Override
    public void caseAOutputOperand(AOutputOperand node){
        // Same resolution rule as caseAInputOperand, applied to the output operand token.
        String operand_name = AbsoluteOperandWalker.getNameFromOperand( node.getOperandOutput() );

        PlcVariable var;

        if (operand_name.charAt(0) == AbsoluteOperandWalker.getAbsoluteOperandMarker() 
            && operand_name.substring(1).split("_").length > 1 ) {
            // Input is AbstractValueVariable
            var = new PlcVariable.AbstractValueVariable( operand_name, 
            (PlcType) plc.getProgram().getGlobalNamespace().lookupIdentifier("BOOL"), 
            StorageClass.LOCAL, null, 
            new PlcSourcePosition( sourceDescription, node.getOperandOutput() ) );
        }   
        
        else {
            var = fb.getMemberByName( operand_name );
    
            if (var == null) {
                throw new ParserError("unknown identifier " + operand_name );
            }
        }

        currentOperand = new PlcOperand.VarRef(var);
    }

    @Override
    public void caseAMemoryOperand(AMemoryOperand node){
        // Same resolution rule as caseAInputOperand, applied to the memory operand token.
        String operand_name = AbsoluteOperandWalker.getNameFromOperand( node.getOperandMemory() );

        PlcVariable var;

        if (operand_name.charAt(0) == AbsoluteOperandWalker.getAbsoluteOperandMarker() 
            && operand_name.substring(1).split("_").length > 1 ) {
            // Input is AbstractValueVariable
            var = new PlcVariable.AbstractValueVariable( operand_name, 
            (PlcType) plc.getProgram().getGlobalNamespace().lookupIdentifier("BOOL"), 
            StorageClass.LOCAL, null, 
            new PlcSourcePosition( sourceDescription, node.getOperandMemory() ) );
        }
        else {
            var = fb.getMemberByName( operand_name );
    
            if (var == null) {
                throw new ParserError("unknown identifier " + operand_name );
            }
        }

        currentOperand = new PlcOperand.VarRef(var);
    }


    // 2. MiscOperands
    // #<identifier> / #<literal> / #<global identifier>

    @Override
    public void caseAMiscOperand(AMiscOperand node){
        // Every '#' is removed from the token, not only a leading one, before the name is
        // resolved.
        String name = node.getOperandMisc().getText().replace( "#","" );  

        PlcVariable var;
        // Members of the current function block take precedence over program organization units
        // with the same name.
        var = fb.getMemberByName( name );

        if (var == null) {
            // The loop does not stop at the first match, so if several units share the name, the
            // instance created for the last one is kept.
            for ( ProgramOrganizationUnit current : plc.getProgram().getProgramOrganizationUnits() ) {
                if ( current.getIdentifierName().equals( name ) ) {
                    var = current.createInstance( plc, name, current.getSourcePosition() );
                }
            }
        }

        if (var == null) {
            throw new ParserError("unknown identifier " + name );
        }

        currentOperand = new PlcOperand.VarRef(var);

    }


    // 3. LabelOperands
    // <Label>

    @Override 
    public void caseALabelOperand(ALabelOperand node) {
        // Wraps the label text as an operand; it is not checked against labelMap here, since
        // labels may appear later in the code.
        currentOperand = new PlcOperand.Label( node.getOperandLabel().getText() );
    }


    // 4. FunctionBlockOperands
    // FB<DB-Nummer>

    @Override
    public void caseAFunctionBlockOperand(AFunctionBlockOperand node) {
        // Resolves a function block name to a new instance of the matching program organization
        // unit. Line breaks and spaces inside the token are removed first, so "FB 12" split over
        // lines resolves as "FB12".
        String name = node.getOperandFunctionBlock().getText();
        name = name.replace( '\n', ' ' ).replace( '\r', ' ' );
        name = name.replace( " ", "" );

        PlcVariable var = null;

        // As in caseAMiscOperand, a later unit with the same name replaces an earlier match, and
        // each visit creates a fresh instance.
        for ( ProgramOrganizationUnit current : plc.getProgram().getProgramOrganizationUnits() ) {
            if ( current.getIdentifierName().equals( name ) ) {
                var = current.createInstance( plc, name, current.getSourcePosition() );
            }
        }

        if (var == null) {
            throw new ParserError("unknown identifier " + name );
        }
        currentOperand = new PlcOperand.VarRef(var);
    }


    // # ####################################################
    // # CallParameterList
    HashMap< String, PlcOperand > currentParameterMap = null;

    /**
     * Collects the first parameter and each continuation of the expected type into one list. It
     * then visits each parameter's operand and stores it under the parameter name, printing
     * progress to standard output.
     */
    @Override
    public void caseACallParameterList(ACallParameterList node){
        System.out.println("Creating Parameter Map:");

        Vector< ACallParameter > parameter_list = new Vector< ACallParameter >();

        if ( node.getCallParameter() != null) {
            parameter_list.add( (ACallParameter) node.getCallParameter() );
        }

        List<PCallParameterContinued> copy = new ArrayList<PCallParameterContinued>( node.getCallParameterContinued() ) ;
        for ( PCallParameterContinued e : copy ) {
            // Continuations of any other node type are skipped silently rather than causing an
            // error.
            if ( e instanceof ACallParameterContinued ) {
                parameter_list.add( (ACallParameter)(( (ACallParameterContinued) e ).getCallParameter()) );
            }
            
        }

        // A new map is built for each list, so maps handed to earlier instructions are not
        // changed; a repeated parameter name keeps its last operand.
        this.currentParameterMap = new HashMap<String, PlcOperand>();

        for (ACallParameter current : parameter_list) {
            String parameter_name = current.getId().getText();

            // Cleared per parameter so the assertion below catches a parameter whose operand
            // produced nothing, instead of it silently reusing the previous parameter's value.
            this.currentOperand = null;
            if (current.getOperand() != null) {
                current.getOperand().apply(this);
            }
            assert( this.currentOperand != null );

            this.currentParameterMap.put( parameter_name , currentOperand );
            System.out.println( parameter_name + " - " + currentOperand );
        }


    }


    // # ####################################################
    // # Counter Operand

    @Override
    public void caseACounterOperand(ACounterOperand node){
        // Resolves a counter and its three companion variables, named by appending "_edf_set",
        // "_edf_cu" and "_edf_cd". For counter "Z1", for example, the members "Z1_edf_set",
        // "Z1_edf_cu" and "Z1_edf_cd" must all exist in the function block.
        String operand_name = AbsoluteOperandWalker.getNameFromOperand( node.getOperandCounter() ); 

        String name_edf_set = operand_name + "_edf_set";
        String name_edf_cu = operand_name + "_edf_cu";
        String name_edf_cd = operand_name + "_edf_cd";

        PlcVariable var;

        // Fill Operands
        var = fb.getMemberByName( operand_name );
        if (var == null) {
            throw new ParserError("unknown identifier " + operand_name );
        }
        // The counter itself becomes currentOperand, so callers read it the same way as any other
        // operand.
        currentOperand = new PlcOperand.VarRef(var);

        var = fb.getMemberByName( name_edf_set );
        if (var == null) {
            // Each missing companion aborts with ParserError; the message carries the counter's
            // base name rather than the suffixed name.
            throw new ParserError("unknown identifier " + operand_name );
        }
        currentOperand_Counter_edf_set = new PlcOperand.VarRef(var);


        var = fb.getMemberByName( name_edf_cu );
        if (var == null) {
            throw new ParserError("unknown identifier " + operand_name );
        }
        currentOperand_Counter_edf_cu = new PlcOperand.VarRef(var);

        var = fb.getMemberByName( name_edf_cd );
        if (var == null) {
            throw new ParserError("unknown identifier " + operand_name );
        }
        currentOperand_Counter_edf_cd = new PlcOperand.VarRef(var);


    }



    /**
     * Source file description passed to each PlcSourcePosition created for abstract value
     * variables, so those variables can be traced back to their location.
     */
    SourceDescriptor sourceDescription;
}
