/*
 * Walks every edge of the program graph and records, for each edge, an ordered list of the
 * variable reads, variable writes and calls that its IR instruction causes. perform calls
 * visit(SAEdge) per edge, which sets currentEdge and a fresh actionList, dispatches the
 * instruction to the matching visit overload, then stores the list in program.edgeResult. Operands
 * are turned into actions by the inner PlcAccessCollector, which appends to whichever list it is
 * handed. A call edge records the callee's input writes, while each Return edge records the output
 * copy-back for every call edge that enters its function.
 */
package arcade.staticanalyzer.plc;

import arcade.exceptions.StaticAnalyzerException;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.analyses.actionlist.Action;
import arcade.staticanalyzer.analyses.actionlist.ActionListVisitor;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class PlcActionListBuilder extends Analysis implements PlcIRInstructionVisitor {

    /**
     * A single collector serves every operand. It keeps its mode flags and target list only for
     * the duration of one collect or collectLhs call.
     */
    private final PlcAccessCollector accessCollector = new PlcAccessCollector();

    /**
     * The list for the edge currently being visited. It is replaced for every edge, so each visit
     * overload appends to that edge's list only.
     */
    private List<Action> actionList;
    /**
     * Needed by the Return handler to find the function that encloses the returning edge.
     */
    private SAEdge currentEdge;

    public PlcActionListBuilder( PlcStaticAnalyzedProgram program ) {
        super( program );
    }

    @Override
    public boolean reset() {
        // Seeds every edge with an empty list, so each edge has a stored result before perform
        // runs.
        for ( final SAEdge e : program.getGraph().getEdges() ) {
            program.edgeResult.storeActionList( e, new LinkedList<>() );
        }
        return super.reset();
    }

    @Override
    protected String getName() {
        return "Action List Builder";
    }

    @Override
    protected void perform() {
        // Edges are handled independently in graph order. No edge's list depends on another edge's
        // list.
        for ( final SAEdge e : program.getGraph().getEdges() ) {
            visit( e );
        }
    }

    private void visit( final SAEdge e ) {
        currentEdge = e;
        // A new list per edge keeps edges from sharing one list. An edge without an instruction
        // still gets an empty list stored.
        actionList = new ArrayList<>();
        if ( e.hasInstruction() ) {
            e.getInstruction().accept( this );
        }
        program.edgeResult.storeActionList( e, actionList );
    }

    @Override
    public void visit( PlcIRInstruction.Assign instr ) {

        // The right side is collected before the left side, so reads precede the write. For
        // example, x := x + 1 yields Read x followed by Write x.
        accessCollector.collect( instr.getRhs(), actionList );
        accessCollector.collectLhs( instr.getLhs(), actionList );

    }

    @Override
    public void visit( PlcIRInstruction.Assume instr ) {

        // An assumption only reads its expression.
        accessCollector.collect( instr.getExpression(), actionList );

    }

    /**
     * Only the alias pointer p is recorded, as a guaranteed write. The aliased target is not
     * listed as read.
     */
    @Override
    public void visit( PlcIRInstruction.Alias instr ) {

        // instr.p gets allocated
        actionList.add( new PlcVariableWrite( instr.getP().getRef(), true ) );

    }

    /**
     * Records the index read, then the array reference variable as read, then p as written, all in
     * that order.
     */
    @Override
    public void visit( PlcIRInstruction.ArrayIndex instr ) {

        // instr.index gets read
        accessCollector.collect( instr.getIndex(), actionList );

        // instr.arr gets read
        assert instr.getArr() instanceof PlcOperand.Reference;
        // The array operand must be a Reference. The assert checks this only when assertions are
        // enabled; otherwise a wrong operand fails at this cast.
        final PlcOperand.Reference r = (PlcOperand.Reference) instr.getArr();
        // Only the reference variable itself is added, bypassing the collector, so the variables
        // it may point to are not listed.
        actionList.add( new PlcVariableRead( r.getRef(), true ) );

        // instr.p gets allocated
        actionList.add( new PlcVariableWrite( instr.getP().getRef(), true ) );

    }

    @Override
    public void visit( PlcIRInstruction.Member instr ) {

        // instr.struct gets read
        assert instr.getStruct() instanceof PlcOperand.Reference;
        // Same rule as for arrays: the struct operand must be a Reference, and only the reference
        // variable is read, not its pointees.
        final PlcOperand.Reference r = (PlcOperand.Reference) instr.getStruct();
        actionList.add( new PlcVariableRead( r.getRef(), true ) );

        // instr.p gets allocated
        actionList.add( new PlcVariableWrite( instr.getP().getRef(), true ) );

    }

    /**
     * A jump reads and writes nothing, so its list stays empty.
     */
    @Override
    public void visit( PlcIRInstruction.Jump instr ) {

        /*
         * nothing to do
         */

    }

    /**
     * Handles a direct call. It writes the timer state for timers, then copies input and in-out
     * actuals into the formal members, then records the call target. Outputs of non-timer blocks
     * are handled on the callee's Return edges.
     */
    @Override
    public void visit( PlcIRInstruction.Call instr ) {
        final Vector<PlcOperand> actualParams = instr.getParams();
        // Only structured variables can be called; any other callee aborts the analysis.
        if ( instr.getCallee().getVar() instanceof PlcVariable.StructuredVariable ) {
            final PlcVariable.StructuredVariable fb = (PlcVariable.StructuredVariable) instr.getCallee().getVar();

            // For a timer, five members are listed as guaranteed writes before any parameter is
            // handled.
            if ( fb instanceof PlcVariable.TONTOF ) {
                final var tontof = (PlcVariable.TONTOF) fb;
                actionList.add( new PlcVariableWrite( tontof.getQ(), true ) );
                actionList.add( new PlcVariableWrite( tontof.getET(), true ) );
                actionList.add( new PlcVariableWrite( tontof.getIn(), true ) );
                actionList.add( new PlcVariableWrite( tontof.getQPre(), true ) );
                actionList.add( new PlcVariableWrite( tontof.getRunning(), true ) );

            }

            // Actual parameter i binds to member i. Take params (a, null, b) with members of kinds
            // INPUT, INPUT and OUTPUT: index 0 gives Read a and a write of the member, index 1 is
            // skipped, and index 2 writes b only for a timer.
            for ( int i = 0; i < actualParams.size(); i++ ) {
                final PlcVariable memberVariable = fb.getMemberByIndex( i );
                // Indexes with no member are skipped.
                if ( memberVariable == null ) {
                    continue;
                }
                switch ( memberVariable.getStorageType() ) {
                    case INPUT:
                    case INOUT:
                        // A null actual parameter records nothing for that index.
                        if ( actualParams.get( i ) == null ) {
                            break;
                        }
                        // The step behaves like the assignment formal := actual: the actual's
                        // reads come first, then the member write.
                        accessCollector.collect( actualParams.get( i ), actionList );
                        accessCollector.collectLhs( new PlcOperand.VarRef( memberVariable ), actionList );
                        break;
                    case OUTPUT:
                        // timer outputs are written to the actual parameters
                        if ( fb instanceof PlcVariable.TONTOF && actualParams.get( i ) != null ) {
                            // Timer outputs are written at the call edge itself. Other blocks get
                            // their output writes from addReturnsetValues on their Return edges.
                            accessCollector.collectLhs( actualParams.get( i ), actionList );
                        }
                    // OUTPUT has no break, so it falls into these cases and ends at the shared
                    // break.
                    case LOCAL:
                        // fall through
                    case GLOBAL:
                        // fall through
                    case TEMP:
                        break;
                    default:
                        // Any storage type outside those listed aborts the analysis.
                        throw new StaticAnalyzerException( "unexpected storage type " + memberVariable.getStorageType() );
                }
            }
            // A callee offset of -1 produces no PlcCall action. Any other offset is recorded as a
            // guaranteed call target.
            if ( instr.getCalleeOffset() != -1 ) {
                actionList.add( new PlcCall( instr.getCalleeOffset(), true ) );
            }

        } else {
            // The message includes the callee variable to identify the offending call.
            throw new StaticAnalyzerException( "call not a function block " + instr.getCallee().getVar() );
        }
    }

    /**
     * Handles a call through a reference by treating each possible target from the points-to set
     * in turn. Timer state writes, input member writes and call actions are added per target.
     */
    @Override
    public void visit( PlcIRInstruction.CallIndirect instr ) {
        final Vector<PlcOperand> actualParams = instr.getParams();

        // The analyzed program must be a PlcProgramWrapper, since its points-to sets are needed
        // here.
        final PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
        // The actual parameters are the same operands for every target, so their reads are
        // recorded only while handling the first target. Member writes are recorded for every
        // target.
        var first = true;
        final Set<PlcVariable> targets = ppw.getReferences( instr.getCallee().getRef() );
        for ( final PlcVariable v : targets ) {
            if ( v instanceof PlcVariable.TONTOF ) {
                final var tontof = (PlcVariable.TONTOF) v;
                actionList.add( new PlcVariableWrite( tontof.getQ(), true ) );
                actionList.add( new PlcVariableWrite( tontof.getET(), true ) );
                actionList.add( new PlcVariableWrite( tontof.getIn(), true ) );
                actionList.add( new PlcVariableWrite( tontof.getQPre(), true ) );
                actionList.add( new PlcVariableWrite( tontof.getRunning(), true ) );
            }

            // Every target must be a FunctionBlock; otherwise the whole call aborts. Actions
            // already added for earlier targets stay in the list.
            if ( !( v instanceof PlcVariable.FunctionBlock ) ) {
                throw new StaticAnalyzerException( "Could not handle indirect call: " + instr );
            }

            final PlcVariable.FunctionBlock fb = (PlcVariable.FunctionBlock) v;
            for ( int i = 0; i < actualParams.size(); i++ ) {
                final PlcVariable memberVariable = fb.getMemberByIndex( i );
                if ( memberVariable == null ) {
                    continue;
                }
                switch ( memberVariable.getStorageType() ) {
                    case INPUT:
                    case INOUT:
                        if ( actualParams.get( i ) == null ) {
                            break;
                        }
                        if ( first ) {
                            accessCollector.collect( actualParams.get( i ), actionList );
                        }
                        accessCollector.collectLhs( new PlcOperand.VarRef( memberVariable ), actionList );
                        break;
                    // Unlike a direct call, outputs are not written here, not even for timers.
                    // They come only from the Return edges.
                    case LOCAL:
                        // fall through
                    case OUTPUT:
                        // fall through
                    case GLOBAL:
                        // fall through
                    case TEMP:
                        break;
                    default:
                        throw new StaticAnalyzerException( "unexpected storage type " + memberVariable.getStorageType() );
                }
            }
            // Cleared after the first target, so later targets skip the actual-parameter reads.
            first = false;
            // A PlcCall is added only for targets that are GenericIRFunctionBlock, using their
            // entry offset.
            if ( v instanceof PlcVariable.GenericIRFunctionBlock ) {
                final var fbIR = (PlcVariable.GenericIRFunctionBlock) v;
                actionList.add( new PlcCall( fbIR.getEntryOffset(), true ) );
            }
        }
    }

    /**
     * Handled exactly like a direct Call, so the instruction must be a Call instance for this cast
     * to succeed.
     */
    @Override
    public void visit( PlcIRInstruction.CallSummary instr ) {
        // This is the summary from a call instruction
        // Thus the read/writes should be the same!
        visit( (PlcIRInstruction.Call) instr );
    }

    @Override
    public void visit( PlcIRInstruction.BranchUnless instr ) {

        // A branch only reads its condition.
        accessCollector.collect( instr.getCondition(), actionList );

    }

    @Override
    public void visit( PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr ) {
        // Same as BranchUnless: the condition is read and nothing is written.
        accessCollector.collect( instr.getCondition(), actionList );
    }

    /**
     * Finds the function that owns the returning edge and, for each instructed edge entering that
     * function's entry, adds the output copy-back of that call to this return edge's list. If a
     * function is entered from two call sites, both callers' output parameters appear here. Edges
     * with other instructions are ignored.
     */
    @Override
    public void visit( PlcIRInstruction.Return instr ) {
        final SAFunctionSubgraph f = currentEdge.getSource().getFunction();
        for ( final SAEdge caller : f.getEntry().getIncomingEdges() ) {
            if ( !caller.hasInstruction() ) {
                continue;
            }
            if ( caller.getInstruction() instanceof PlcIRInstruction.Call ) {
                addReturnsetValues( (PlcIRInstruction.Call) caller.getInstruction() );
            } else if ( caller.getInstruction() instanceof PlcIRInstruction.CallIndirect ) {
                addReturnsetValuesFromIndirect( (PlcIRInstruction.CallIndirect) caller.getInstruction() );
            }
        }
    }

    /**
     * Mirrors the indirect call. Formal outputs are read for every possible target, but the actual
     * parameters are written only for the first, since they are the same operands each time.
     */
    private void addReturnsetValuesFromIndirect( final PlcIRInstruction.CallIndirect instruction ) {
        final Vector<PlcOperand> actualParams = instruction.getParams();

        final PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
        var first = true;
        final Set<PlcVariable> targets = ppw.getReferences( instruction.getCallee().getRef() );
        for ( final PlcVariable v : targets ) {
            // A target that is not a FunctionBlock aborts, as it does for the call itself.
            if ( !( v instanceof PlcVariable.FunctionBlock ) ) {
                throw new StaticAnalyzerException( "Could not handle indirect call: " + instruction );
            }
            final PlcVariable.FunctionBlock fb = (PlcVariable.FunctionBlock) v;
            addReturnValuesForFB( fb, actualParams, first );
            first = false;
        }
    }

    /**
     * Copies OUTPUT and IN_OUT members back to the caller's actual parameters. Unlike Assign, the
     * actual's write is listed before the member read. With addWrites false, only the member reads
     * are added.
     */
    public void addReturnValuesForFB( final PlcVariable.StructuredVariable fb,
                                      final Vector<PlcOperand> actualParams,
                                      final boolean addWrites ) {
        for ( int i = 0; i < actualParams.size(); i++ ) {
            final PlcVariable memberVariable = fb.getMemberByIndex( i );
            if ( memberVariable == null ) {
                continue;
            }
            switch ( memberVariable.getStorageType() ) {
                case INPUT:
                case LOCAL:
                case GLOBAL:
                case TEMP:
                    break;
                case OUTPUT:
                case INOUT:
                    // Omitted actual parameters record nothing.
                    if ( actualParams.get( i ) == null ) {
                        break;
                    }
                    if ( addWrites ) {
                        accessCollector.collectLhs( actualParams.get( i ), actionList );
                    }
                    accessCollector.collect( new PlcOperand.VarRef( memberVariable ), actionList );
                    break;
                default:
                    throw new StaticAnalyzerException( "unexpected storage type " + memberVariable.getStorageType() );
            }
        }
    }

    /**
     * Direct-call variant: it always adds the actual-parameter writes and rejects callees that are
     * not structured variables.
     */
    public void addReturnsetValues( final PlcIRInstruction.Call instr ) {
        if ( instr.getCallee().getVar() instanceof PlcVariable.StructuredVariable ) {
            final PlcVariable.StructuredVariable fb = (PlcVariable.StructuredVariable) instr.getCallee().getVar();
            addReturnValuesForFB( fb, instr.getParams(), true );
        } else {
            throw new StaticAnalyzerException( "call not a function block " + instr.getCallee().getVar() );
        }
    }

    /**
     * The left side becomes unknown; it is only written and nothing is read.
     */
    @Override
    public void visit( PlcIRInstruction.AssignTop instr ) {
        accessCollector.collectLhs( instr.getLhs(), actionList );
    }

    @Override
    public void visit( PlcIRInstruction.TransferFunction transferFunction ) {
        // As for Assign, the read of the parameter is listed before the write of the left side.
        accessCollector.collect( transferFunction.getParam(), actionList );
        accessCollector.collectLhs( transferFunction.getLhs(), actionList );
    }


    /**
     * Visitor for the three PLC action kinds. Each action's accept casts the generic
     * ActionListVisitor to this interface.
     */
    public interface PLCActionListVisitor extends ActionListVisitor {
        void visit( PlcVariableWrite action );

        void visit( PlcVariableRead action );

        void visit( PlcCall action );
    }

    /**
     * Implements all three callbacks as no-ops, so visiting a list with it has no effect.
     */
    public static class PLCCompactActionListVisitor implements PLCActionListVisitor {

        @Override
        public void visit( final PlcVariableWrite action ) {
            // do nothing
        }

        @Override
        public void visit( final PlcVariableRead action ) {
            // do nothing
        }

        @Override
        public void visit( final PlcCall action ) {
            // do nothing
        }

    }

    /**
     * Turns an operand tree into read or write actions on the list passed to collect or
     * collectLhs. Two flags decide the kind of each leaf action.
     */
    protected class PlcAccessCollector implements PlcOperandVisitor {

        /**
         * When true, leaf variables become writes; otherwise they become reads.
         */
        private boolean isLhs;
        /**
         * Starts as true on each entry point and is lowered only while a Reference's pointees are
         * recorded.
         */
        private boolean guaranteed;
        /**
         * Set only for the duration of one collect or collectLhs call and nulled afterwards.
         */
        List<Action> actionList;

        public void collectLhs( PlcOperand lhs, List<Action> actions ) {
            actionList = actions;
            this.isLhs = true;
            this.guaranteed = true;
            lhs.accept( this );
            // Cleared so the collector holds no reference to the caller's list between calls.
            actionList = null;
        }

        public void collect( PlcOperand operand, List<Action> actions ) {
            actionList = actions;
            this.isLhs = false;
            this.guaranteed = true;
            operand.accept( this );
            actionList = null;
        }

        @Override
        public void visit( PlcOperand.Void operand ) {
            /*
             * nothing to do
             */
        }

        @Override
        public void visit( PlcOperand.Namespace operand ) {
            /*
             * nothing to do
             */
        }

        @Override
        public void visit( PlcOperand.Label operand ) {
            /*
             * nothing to do
             */
        }

        @Override
        public void visit( PlcOperand.Int operand ) {
            /*
             * nothing to do
             */
        }

        @Override
        public void visit( PlcOperand.AbstractValueOp operand ) {
            /*
             * nothing to do
             */
        }

        @Override
        public void visit( PlcOperand.StringOp operand ) {
            /*
             * nothing to do
             */
        }

        @Override
        public void visit( PlcOperand.Real operand ) {
            /*
             * nothing to do
             */
        }

        /**
         * Structured, Struct and FunctionBlock operands abort the analysis.
         */
        @Override
        public void visit( final PlcOperand.Structured operand ) {
            throw new StaticAnalyzerException( "Structured operands not implemented" );

        }

        @Override
        public void visit( final PlcOperand.Struct operand ) {
            throw new StaticAnalyzerException( "Structured operands not implemented" );

        }

        @Override
        public void visit( final PlcOperand.FunctionBlock operand ) {
            throw new StaticAnalyzerException( "Structured operands not implemented" );

        }

        @Override
        public void visit( PlcOperand.Array operand ) {

            // Each non-null element is visited in the current mode, so in a left-side position
            // every element becomes a write.
            for ( final PlcOperand.RValue r : operand.getRvalues() ) {
                if ( r != null ) {
                    r.accept( this );
                }
            }

        }

        @Override
        public void visit( PlcOperand.VarRef operand ) {

            // Composite variables are expanded into their leaf members by
            // addVariableReadsAndWrites.
            final PlcVariable var = operand.getVar();

            addVariableReadsAndWrites( var );
        }

        /**
         * Records the variable directly in the current mode, without composite expansion.
         */
        @Override
        public void visit( PlcOperand.NegatedVar operand ) {
            if ( isLhs ) {
                actionList.add( new PlcVariableWrite( operand.getVar(), guaranteed ) );
            } else {
                actionList.add( new PlcVariableRead( operand.getVar(), guaranteed ) );
            }
        }

        @Override
        public void visit( PlcOperand.Reference operand ) {
            // A reference with no pointer variable records nothing.
            if ( operand.getRef() == null ) {
                return;
            }
            final PlcProgramWrapper ppw = (PlcProgramWrapper) program.program;
            // When the pointer may target several variables or needs a weak update, the pointee
            // actions are marked not guaranteed.
            if ( ppw.getReferences( operand.getRef() ).size() > 1 || ppw.needsWeakUpdate( operand.getRef() ) ) {
                guaranteed = false;
            }
            // Each possible pointee is recorded in the current mode. For a left side with p
            // pointing to {a, b}, this yields Write a and Write b, both not guaranteed.
            for ( final PlcVariable v : ppw.getReferences( operand.getRef() ) ) {
                addVariableReadsAndWrites( v );
            }
            // Continuing the example, p itself is then recorded as a guaranteed Read p.
            guaranteed = true; // operand.getRef() is a local read as it's a local pointer
            // Writing through a pointer still only reads the pointer, so the mode is switched to
            // read for p and restored afterwards.
            if ( isLhs ) {
                isLhs = false;
                addVariableReadsAndWrites( operand.getRef() );
                isLhs = true;
            } else {
                addVariableReadsAndWrites( operand.getRef() );
            }
        }

        @Override
        public void visit( PlcOperand.Expression1 operand ) {

            operand.getOperand().accept( this );

        }

        @Override
        public void visit( PlcOperand.Expression2 operand ) {

            // Left operand actions are listed before right operand actions.
            operand.getLeftOperand().accept( this );
            operand.getRightOperand().accept( this );

        }

        @Override
        public void visit( PlcOperand.IntCast operand ) {

            operand.getOperand().accept( this );

        }

        /**
         * Null is ignored. Composites are flattened recursively, so a struct with members x and y
         * read as a whole yields Read x and Read y. Each leaf takes the current mode and
         * guaranteed flag.
         */
        private void addVariableReadsAndWrites( final PlcVariable var ) {
            if ( var == null ) {
                return;
            }

            if ( var instanceof PlcVariable.CompositeVariable ) {

                final PlcVariable.CompositeVariable s = (PlcVariable.CompositeVariable) var;
                s.forEach( variableToReadOrWrite -> addVariableReadsAndWrites( variableToReadOrWrite ) );
            } else if ( isLhs ) {
                actionList.add( new PlcVariableWrite( var, guaranteed ) );
            } else {
                actionList.add( new PlcVariableRead( var, guaranteed ) );
            }
        }

        @Override
        public void visit( PlcOperand.RefAddr refAddr ) {
            // Taking an address records the addressed variable in the current mode.
            addVariableReadsAndWrites( refAddr.getP() );
        }

        @Override
        public void visit( PlcOperand.Nullptr nullptr ) {
            // do nothing
        }

    }

    /**
     * Call action; target is the callee offset taken from the instruction.
     */
    public static class PlcCall extends Action {

        public final int target;

        public PlcCall( int target, boolean guaranteed ) {
            super( guaranteed );
            this.target = target;
        }

        /**
         * The visitor must implement PLCActionListVisitor, or this cast fails.
         */
        @Override
        public void accept( ActionListVisitor visitor ) {
            ((PLCActionListVisitor) visitor).visit( this );
        }

        @Override
        public String toString() {
            return "PlcCall [target=" + target + "]";
        }

    }

    /**
     * Action recording that var is read. The guaranteed flag is passed to the base Action.
     */
    public static class PlcVariableRead extends Action {

        public final PlcVariable var;

        public PlcVariableRead( PlcVariable var, boolean guaranteed ) {
            super( guaranteed );
            this.var = var;
        }

        @Override
        public void accept( ActionListVisitor visitor ) {
            ((PLCActionListVisitor) visitor).visit( this );
        }

        @Override
        public String toString() {
            return "PlcVariableRead [var=" + var + "]";
        }

    }

    /**
     * Action recording that var is written. It is not guaranteed when the write goes through a
     * pointer with several possible targets or a weak update.
     */
    public static class PlcVariableWrite extends Action {

        public final PlcVariable var;

        public PlcVariableWrite( PlcVariable var, boolean guaranteed ) {
            super( guaranteed );
            this.var = var;
        }

        @Override
        public void accept( ActionListVisitor visitor ) {
            ((PLCActionListVisitor) visitor).visit( this );
        }

        @Override
        public String toString() {
            return "PlcVariableWrite [var=" + var + "]";
        }


    }

}
