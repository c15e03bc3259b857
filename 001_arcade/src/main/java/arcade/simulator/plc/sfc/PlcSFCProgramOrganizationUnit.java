/*
 * Turns a parsed sequential function chart diagram into a program unit whose steps, transitions
 * and actions are indexed and parsed as Structured Text, and builds per-instance function blocks
 * that compile that text. The constructor registers the diagram's variables, one struct variable
 * per step and one BOOL variable per transition. It then parses each transition guard as an
 * assignment to its variable and each named action body, and runs semantic analysis over all of
 * them. createInstance builds a FunctionBlockSFC, which compiles the actions and then the
 * transition conditions into one shared instruction list, records where each one sits, and wraps
 * steps with their timed action entries. Its call, save and restore throw NotImplementedError.
 */
package arcade.simulator.plc.sfc;

import arcade.errors.NotImplementedError;
import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.Compile;
import arcade.parser.plc.st.PlcSTParser;
import arcade.parser.plc.st.SemanticAnalyzer;
import arcade.parser.plc.st.node.Start;
import arcade.simulator.Simulator;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeStruct;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;
import arcade.util.ArrayPair;
import arcade.util.Pair;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class PlcSFCProgramOrganizationUnit extends ProgramOrganizationUnitWithScope {
    
    /**
     * Maps each action name from the diagram to its parsed ST tree; instances compile these in the
     * map's iteration order and record each action's instruction range under the same key.
     */
    public final Map<String, Start> nameToActionMap = new HashMap<String, Start>();
    /**
     * Count of steps in the diagram; it sizes the preset and postset bit sets and each instance's
     * active-step set.
     */
    public final int numberOfSteps;
    public final Set<IntermediateTransition> transitions = new HashSet<>();
    public final Set<IntermediateStep> steps = new HashSet<>();
    protected PlcNamespace.Scope namespace;
    
    /**
     * Step as indexed by the constructor: stateIndex 0 for the initial step, otherwise numbered
     * from 1 upward in diagram order, together with the qualified actions from its action block.
     */
    public static class IntermediateStep {
        public final boolean initial;
        public final int stateIndex;
        
        /**
         * One action block entry: ref names either a named action (isAction) or a member variable
         * (isVariable), never both, as the assertion checks. duration keeps the qualifier details
         * text, which is parsed later for timed qualifiers.
         */
        static public class IntermediateAction {
            public final SfcInstruction.SFC_ACTION_QUALIFIER qualifier;
            public final String duration;
            public final boolean isVariable;
            public final boolean isAction;
            public final String ref;
            
            public IntermediateAction(SfcInstruction.SFC_ACTION_QUALIFIER q, String duration, String reference, boolean isVariable, boolean isAction) {
                this.qualifier = q;
                assert !isVariable || !isAction;
                this.duration = duration;
                this.isVariable = isVariable;
                this.ref = reference;
                this.isAction = isAction;
            }
        }
        
        /**
         * IntermediateAction has no equals or hashCode of its own, so entries are distinct by
         * identity even with equal contents, and iteration order is not the diagram order.
         */
        public final Set<IntermediateAction> actions = new HashSet<>();
        public final String name;
        
        public IntermediateStep(String name, boolean initial, int index) {
            this.initial = initial;
            this.stateIndex = index;
            this.name = name;
        }
                
        public void addAction(SfcInstruction.SFC_ACTION_QUALIFIER q, String duration, String reference, boolean isVariable , boolean isAction) {
            actions.add(new IntermediateAction(q, duration, reference, isVariable, isAction));
        }
    }

	/**
	 * Transition expressed as bit sets over step indices: preset holds the steps leading into it
	 * and postset the steps it leads to. condition is the parsed assignment of its guard to the
	 * BOOL variable named by TRANSITIONVARIABLEPREFIX plus variableIndex.
	 */
	public static class IntermediateTransition {
	    public final int variableIndex;
	    public final BitSet preset;
	    public final BitSet postset;
	    public final Start condition;
		
	    public IntermediateTransition(int variableIndex, BitSet preset, BitSet postset, Start condition) {
	        this.variableIndex = variableIndex;
	        this.preset = preset;
	        this.postset = postset;
	        this.condition = condition;
        }
	    
	    @Override
	    public String toString() {
	        return "(" + preset + ", " + postset + ")" + " - " + condition;
	    }
	}
	
	/**
	 * Prefix of the generated per-transition BOOL locals, numbered from 0 in node order, e.g.
	 * __TRANSITION0, __TRANSITION1.
	 */
	public static final String TRANSITIONVARIABLEPREFIX = "__TRANSITION";
	
	@Override
	public PlcNamespace.Scope getNamespaceScope() {
		return namespace;
	}
	
    /**
     * Each instance gets its own FunctionBlockSFC, which compiles its own copy of the action and
     * transition code.
     */
    @Override
    public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
        return new FunctionBlockSFC(hardware, this, instanceName, pos);
    }
	
    public PlcSFCProgramOrganizationUnit(PlcProgram program, PlcNamespace.Scope namespace, String name, Type pouType, PlcSourcePosition position, SfcDiagram diagram) {
        super(program, name, pouType, position);
        this.namespace = namespace;
        this.numberOfSteps = diagram.getSteps().size();
        //Add all the inputs/outputs/locals
        for (SfcDiagram.SFCVariable v : diagram.variables) {
            // attribute bits: 2 = constant, 4 = retained
            int attributes = (v.constant ? 2 : 0) | (v.retained ? 4 : 0);
            addIO(v.storageClass, v.type, v.name, v.initialValue, PlcSourcePosition.internalSourcePosition, attributes);
        }
        
        //create a struct type __steptype = STRUCT X:BOOL; T:TIME; END_STRUCT
        PlcTypeStruct stepType = new PlcTypeStruct("__steptype", PlcSourcePosition.internalSourcePosition);
        stepType.addMember(PlcType.fromElementaryType(PlcElementaryType.BOOL), "X", null, PlcSourcePosition.internalSourcePosition);
        stepType.addMember(PlcType.fromElementaryType(PlcElementaryType.TIME), "T", null, PlcSourcePosition.internalSourcePosition);
        
        //Add all the steps; the initial step gets index 0
        Map<String, Integer> stateToIndex = new HashMap<String, Integer>();
        // Non-initial steps are numbered from 1 in the diagram's step order, so steps A (initial),
        // B and C map to A→0, B→1, C→2. tempIndex advances only past non-initial steps.
        int tempIndex = 1;
        for (SfcStep step : diagram.getSteps()) {
        	// Each step becomes a LOCAL struct variable under its own name; timed action
        	// conditions later read its T member through getMemberByName.
        	this.addIO(StorageClass.LOCAL, stepType, step.getName(), null, PlcSourcePosition.internalSourcePosition, 0);
        	assert !stateToIndex.containsKey(step.name);
        	IntermediateStep state;
        	if (step.isIsInitialStep()) {
            	stateToIndex.put(step.name, 0);
        		state = new IntermediateStep(step.name, step.isIsInitialStep(), 0);
        	} else {
            	stateToIndex.put(step.name, tempIndex);
        		state = new IntermediateStep(step.name, step.isIsInitialStep(), tempIndex);
        	}
        	SfcActionBlock ab = step.getAction();
    		steps.add(state);
    		// Text that is a key of actionNameToSTMap is an action reference. Otherwise it counts
    		// as a variable reference only if it equals a member name, ignoring case, and text
    		// matching neither adds nothing. The labelled continue stops at the first matching
    		// member, so one instruction yields at most one entry.
    		nextInstruction: for (SfcInstruction i : ab.getInstructions()) {
    			String text = i.getInstructionText();
    			if (diagram.actionNameToSTMap.containsKey(text)) {
    				state.addAction(i.getQualifier(), i.getQualifierDetails(), i.getInstructionText(), false, true);
    			} else {
	    			for (ProgramOrganizationUnit.POUMember m : this.members) {
	    				if (text.equalsIgnoreCase(m.getName())) {
	    					state.addAction(i.getQualifier(), i.getQualifierDetails(), i.getInstructionText(), true,  false);
	    					continue nextInstruction;
	     				}
	    			}
    			}
    		}
        	if (!step.isIsInitialStep()) {
            	tempIndex++;
        	}
        }
       
        // Transition numbering restarts at 0 and follows getNodes() order, counting only
        // SfcTransition nodes.
        tempIndex = 0;
        for (SfcDiagramNode n : diagram.getNodes()) {
            if (!(n instanceof SfcTransition)) {
                continue;
            }
            SfcTransition t = (SfcTransition) n;
        	this.addIO(StorageClass.LOCAL, PlcType.fromElementaryType(PlcElementaryType.BOOL), TRANSITIONVARIABLEPREFIX + tempIndex, null, PlcSourcePosition.internalSourcePosition, 0);
        	// The guard is wrapped as an ST assignment: a guard a AND b becomes "__TRANSITION0 :=
        	// a AND b;", so evaluating it stores the result in the transition's variable.
        	Start condition = PlcSTParser.parseString(TRANSITIONVARIABLEPREFIX + tempIndex + " := " + t.getCondition() + ";", program, this);
        	BitSet preset = new BitSet(numberOfSteps);
        	BitSet postset = new BitSet(numberOfSteps);
        	// The preset gets the steps that are sources of connections ending at this transition.
        	// A name absent from stateToIndex makes get return null, and the unboxing then throws
        	// NullPointerException.
        	for (SfcConnection c : t.getTargetConnections()) {
                //If the source of a target connection is a step, add this to the precondition.
                if (c.getSource() instanceof SfcStep) {
                	preset.set(stateToIndex.get(c.getSource().getName()));
                }
            }
        	// The postset gets a step target by its own name and a jump target by the step named
        	// in its jump string, so a jump back to initial step A sets bit 0.
        	for (SfcConnection c : t.getSourceConnections()) {
                //If the target of a source connection is a step or jump, add this to the postcondition.
                if (c.getTarget() instanceof SfcStep || c.getTarget() instanceof SfcJump) {
                	if (c.getTarget() instanceof SfcJump) {
                		SfcJump j = (SfcJump) c.getTarget();
                		postset.set(stateToIndex.get(j.getJumpString()));
                	} else {
                		postset.set(stateToIndex.get(c.getTarget().getName()));
                	}
                }
            }
        	transitions.add(new IntermediateTransition(tempIndex, preset, postset, condition));
        	tempIndex++;
        }
        
        // Each named action's ST body is parsed against this unit once, however many steps
        // reference it.
        for (String key : diagram.actionNameToSTMap.keySet()) {
        	String stCode = diagram.actionNameToSTMap.get(key);
        	nameToActionMap.put(key, PlcSTParser.parseString(stCode, program, this));
        }

        //apply semantic analysis
        List<ParserError> parserErrors = new ArrayList<ParserError>();
        SemanticAnalyzer sa = new SemanticAnalyzer(parserErrors, this, null, position.getSourceDescriptor());
        for (Start s : nameToActionMap.values()) {
			s.apply(sa);        	
        }
        for (IntermediateTransition t : this.transitions) {
        	t.condition.apply(sa);
        }
    }

	/**
	 * Instance of the unit: one flat instruction list holding every action and transition
	 * condition with index ranges to locate each, plus the active-step bit set and per-step action
	 * entries.
	 */
	public static class FunctionBlockSFC extends PlcVariable.GenericIRFunctionBlock {
    			
        public FunctionBlockSFC(PlcGenericHardware hardware, PlcSFCProgramOrganizationUnit type, String name, PlcSourcePosition position) {
            super(hardware, type, name, position);
            this.instructions = new Vector<>();
            // The active-step set starts empty and receives the initial step's bit below; the
            // assertion there permits at most one initial step.
            state = new BitSet(type.numberOfSteps); 
            this.instructions = new Vector<>();
            // One compiler appends all code. Each action's range runs from the size before
            // compiling to the size after, so actions of 4 and then 3 instructions get (0,4) and
            // (4,7). The field is re-read from getCode() after each apply so the sizes come from
            // the compiler's current list.
            Compile compiler = new Compile(hardware, type.getNamespaceScope(), this, instructions);
            for (String actionName : type.nameToActionMap.keySet()) {
                Start a = type.nameToActionMap.get(actionName);
                int previousIndex = instructions.size();
                a.apply(compiler);
                this.instructions = compiler.getCode();
                actionToInstructionMap.put(actionName, new ArrayPair<Integer>(previousIndex, instructions.size()));
            }
            for (IntermediateStep s : type.steps) {
            	if (s.initial) {
            	    assert state.cardinality() == 0;
            		state.set(s.stateIndex);
            	}
            	stateIndexToStateMap.put(s.stateIndex, new Step(this, s));
            }
            // Transitions are compiled after all actions, so their condition code follows the
            // action code in the same list.
            for (IntermediateTransition t : type.transitions) {
            	transitions.add(new Transition(compiler,t, this));
            }
            // Temporaries allocated while compiling all actions and conditions are kept for this
            // instance.
            internalTemporaries = compiler.getInternalTemporaries();
            System.out.println();
        }

    	/**
    	 * Runtime transition: the preset and postset from the intermediate form, the BOOL variable
    	 * its condition assigns, and the startsAt to endsAt range of that condition's code in the
    	 * instance's instruction list.
    	 */
    	public static class Transition {
    		public final BitSet preset;
    		public final BitSet postset;
    		public List<PlcIRInstruction> condition;
    		public PlcVariable var;
    		public final int startsAt;
    		public final int endsAt;
    		
    		public Transition(Compile compiler, IntermediateTransition t, FunctionBlockSFC fb) {
    			preset = t.preset;
    			postset = t.postset;
                var = fb.getMemberByName(TRANSITIONVARIABLEPREFIX+t.variableIndex);
                startsAt = fb.getInstructions().size();
                t.condition.apply(compiler);
                fb.instructions = compiler.getCode();
                endsAt = fb.instructions.size();
    		}
        	
    		@Override
    		public String toString() {
    			return preset + "->" + postset + "-" + condition;
    		}
    	}

    	public static class Step {
    	
    	    public static class ActionBlockEntry {
    	        
    	        /**
    	         * Timing part of an action entry, derived from the qualifier. duration is null for
    	         * untimed qualifiers; otherwise it is an expression comparing the step's elapsed
    	         * time T with the constant parsed from the duration text.
    	         */
    	        public static class Condition {
    	            
    	            public final SfcInstruction.SFC_ACTION_QUALIFIER qualifier;
    	            public final PlcOperand duration;
    	            
    	            public Condition(FunctionBlockSFC fb, IntermediateStep step, IntermediateStep.IntermediateAction a) {
    	                this.qualifier = a.qualifier;
    	                // CODESYS_ACTIVE, CODESYS_ENTRY and CODESYS_EXIT fall through to the
    	                // untimed group; any qualifier not listed here throws AssertionError.
    	                switch (qualifier) {
    	                    case CODESYS_ACTIVE:
    	                     
                            case CODESYS_ENTRY:
                            case CODESYS_EXIT:
                                            
        	                case N:
        	       	        case R:    
        	       	        case S:
        	        	    case P0:
        	            	case P1:{
        	                    duration = null;
        	                    break;
        	                }
    	                	// Delayed forms test T >= duration, so with a 5-second duration the
    	                	// expression becomes true once the step has been active for 5 seconds.
    	                	case D:
    	                	case SD:
                            case DS:{
                                assert a.duration != null && !a.duration.isEmpty();
                                PlcOperand duration2 = new PlcOperand.Int(PlcElementaryType.timeValueToInt(a.duration), PlcType.fromElementaryType(PlcElementaryType.TIME));
                                PlcVariable stepVar = fb.getMemberByName(step.name);
                                PlcVariable.StructuredVariable cStepVar = (PlcVariable.StructuredVariable) stepVar;
                                PlcOperand.VarRef compareVar = new PlcOperand.VarRef(cStepVar.getMemberByName("T"));
                                duration = new PlcOperand.Expression2(compareVar, AbstractOperation.OP2.GE, duration2);
                                break;
                            }
                            // Limited forms reverse the operands, duration >= T, which holds from
                            // activation until T passes the duration.
                            case L:
                            case SL:{
                                assert a.duration != null && !a.duration.isEmpty();
                                PlcOperand duration2 = new PlcOperand.Int(PlcElementaryType.timeValueToInt(a.duration), PlcType.fromElementaryType(PlcElementaryType.TIME));
                                PlcVariable stepVar = fb.getMemberByName(step.name);
                                PlcVariable.StructuredVariable cStepVar = (PlcVariable.StructuredVariable) stepVar;
                                PlcOperand.VarRef compareVar = new PlcOperand.VarRef(cStepVar.getMemberByName("T"));
                                duration = new PlcOperand.Expression2(duration2, AbstractOperation.OP2.GE, compareVar);
                                break;
                            }
                            default: 
                                duration = null;
                                throw new AssertionError();
    	                }
    	            }
    	        }
    	        
        	    public Condition condition;
        	    
        	    public final PlcVariable var;
        	    public final boolean isVariable;
        	    public final boolean isAction;
        	    public final String actionReference;
        	    
        	    /**
        	     * Exactly one of isAction and isVariable must be set. An action keeps its name for
        	     * lookup in actionToInstructionMap, and a variable is resolved to the instance
        	     * member of that name. An entry with neither flag throws AssertionError.
        	     */
        	    public ActionBlockEntry(FunctionBlockSFC fb, IntermediateStep step, IntermediateStep.IntermediateAction a) {
        	            	    	
        	        isVariable = a.isVariable;
        	        isAction = a.isAction;
        	        if (isAction) {
        	            var = null;
        	            actionReference = a.ref;  
        	        } else if (isVariable) {
        	            actionReference = null;
        	            var = fb.getMemberByName(a.ref);
        	        } else {
        	            throw new AssertionError();
        	        }
        	        this.condition = new Condition(fb, step, a);
        	    }
        	
    	    }
    	    
    	    public final List<ActionBlockEntry> actions = new ArrayList<>();
    	    public final int index;
    	    
    	    /**
    	     * Wraps each intermediate action in an ActionBlockEntry, resolving variables and
    	     * timing against this instance; the list follows the iteration order of the step's
    	     * action set.
    	     */
    	    public Step(FunctionBlockSFC fb, IntermediateStep step) {
    	        this.index = step.stateIndex;
                step.actions.stream().map(a -> new ActionBlockEntry(fb, step, a))
                    .forEach((ActionBlockEntry entry) -> this.actions.add(entry));
            }
        }
    	

    	
    	/**
    	 * One bit per step index, set for active steps; after construction it holds only the
    	 * initial step's bit.
    	 */
    	public final BitSet state;
    	/**
    	 * Maps an action name to the start and end indices of its code in the instance's
    	 * instruction list.
    	 */
    	public final Map<String, Pair<Integer, Integer>> actionToInstructionMap = new HashMap<>();
    	public final Map<Integer, Step> stateIndexToStateMap = new HashMap<>();
    	public final Set<Transition> transitions = new HashSet<>();
    	    	
    	@Override
        public PlcSplitter call(Vector<PlcOperand> params, Simulator sim) {
            throw new NotImplementedError("Simulation of SFCs is currently not supported.");          
        }
    	
    	/**
    	 * Adds 4 bytes, plus one bit per step rounded up to whole bytes, to the inherited count.
    	 * For example, 10 steps give (10+7)/8 = 2, so the result is 6 bytes more than super.
    	 */
    	@Override
    	public int getStorageByteCount() {
    	    int sbc = 4;
    	    sbc += (stateIndexToStateMap.size()+7)/8;
    	    sbc += super.getStorageByteCount();
    	    return sbc;
    	}
    
    	/**
    	 * Saving and restoring instance state are not supported; both throw, as call does.
    	 */
    	@Override
    	public int save(byte[] array, int index) {
    	    throw new NotImplementedError("Simulation of SFCs is currently not supported.");
    	}

    	@Override
    	public int restore(byte[] array, int index) {
    	    throw new NotImplementedError("Simulation of SFCs is currently not supported.");
    	}
    	
	}
	
	
}
