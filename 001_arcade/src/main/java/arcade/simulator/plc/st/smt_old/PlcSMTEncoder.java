package arcade.simulator.plc.st.smt_old;

import arcade.modelchecker.atomics.Atomic;
import arcade.simulator.Program;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Expression1;
import arcade.simulator.plc.PlcOperand.Expression2;
import arcade.simulator.plc.PlcOperand.IntCast;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeArray;
import arcade.simulator.plc.PlcTypeEnum;
import arcade.simulator.plc.PlcTypeRange;
import arcade.simulator.plc.PlcTypeStruct;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.CompositeVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstruction.Alias;
import arcade.simulator.plc.st.PlcIRInstruction.ArrayIndex;
import arcade.simulator.plc.st.PlcIRInstruction.Assign;
import arcade.simulator.plc.st.PlcIRInstruction.BranchUnless;
import arcade.simulator.plc.st.PlcIRInstruction.Call;
import arcade.simulator.plc.st.PlcIRInstruction.Jump;
import arcade.simulator.plc.st.PlcIRInstruction.Member;
import arcade.simulator.plc.st.PlcIRInstruction.Return;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit.FunctionBlockST;
import arcade.simulator.smt.SMTAtomicProposition;
import arcade.simulator.smt.SMTConcreteAtomicProposition;
import arcade.simulator.smt.SMTConcreteProgram;
import arcade.simulator.smt.SMTConcreteStateDomain;
import arcade.simulator.smt.SMTConcreteStateSet;
import arcade.simulator.smt.SMTConcreteTransitionRelation;
import arcade.simulator.smt.SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation;
import arcade.simulator.smt.SMTConcreteVariable;
import arcade.simulator.smt.SMTContext;
import arcade.simulator.smt.SMTEncoder;
import arcade.simulator.smt.SMTState;
import arcade.util.ArrayPair;
import arcade.util.Pair;
import arcade.util.StackMap;
import arcade.util.StructPair;
import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Numeral;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Sort.Bool;
import arcade.util.solvers.z3.Sort.Bv;
import arcade.util.solvers.z3.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Plc specific encoding
 */
public final class PlcSMTEncoder extends SMTEncoder {

	/* ======================= BEGIN STATIC FIELDS  ======================= */

	
	/**
	 * Line number of the initial state
	 */
	static final Integer INITIALSTATELINE = -1;
	
	/**
	 * Line number of the entry of the main block
	 */
	static final Integer ENTRYLINE = 0;
	
	/**
	 * Line number of an instruction pointer pointing nowhere
	 */
	private final static Point RETURN = null;
	
	/**
	 * Variables encoding
	 */
	private static final String PREVARSUFFIX = "";
	/**
	 * Post-state constants carry this prime after the variable key; pre-state constants use
	 * PREVARSUFFIX instead, and both encodeVariable and encodeTimer append the suffixes the same
	 * way.
	 */
	private static final String POSTVARSUFFIX = "'";

	
	/**
	 * Boolean Values Encoding
	 */
	private final static Integer PLC_TRUE = 1;
	/**
	 * BOOL values are modelled as 1-bit vectors, and formulas compare such a vector with the
	 * numeral built from PLC_TRUE rather than using a solver Boolean; the timer's ON flag is the
	 * one exception.
	 */
	private final static Integer PLC_FALSE = 0;
	
	/* ======================= END OF STATIC FIELDS  ======================= */

	
	
	/* ======================= BEGIN ENCODER NUMERISTICS ======================= */
	
	/**
	 * Z3 context
	 */
	private final Context ctx;
	
	/**
	 * Guards the call order: encode(FunctionBlockST) is allowed once, and the property,
	 * initial-state, entry-line and exit-line queries only after it.
	 */
	private enum State { PROGRAMTOENCODE, PROGRAMENCODED };
	
	/**
	 * Switched to PROGRAMENCODED only after getProgram returns, so the field reports an encoded
	 * program only once outputVariables, states and exitLine are set.
	 */
	private State state = State.PROGRAMTOENCODE;
	
	/**
	 * Variables in environment
	 */
	private final Map<String, Variable<? extends Sort>> variables = new TreeMap<String, Variable<? extends Sort>>();
	
	/**
	 * Function Blocks in environment
	 */
	private final Map<String, FunctionBlock> functionBlocks = new TreeMap<String, FunctionBlock>();
	
	/**
	 * Holds the initialization equation pre = initial value for every variable that passes through
	 * encodeVariable, whatever its storage class; getInitialState turns each into an atomic
	 * proposition. Timer variables never enter this map.
	 */
	private final Map<String, Term.Eq> uniqueInitialState = new TreeMap<String, Term.Eq>();
	/**
	 * Extra loop constraint for each timer's Q output, keyed like Q itself, so that in encodeLoop
	 * it replaces the identity that the timer block placed in its loop map.
	 */
	private final Map<String, Term<Sort.Bool>> timers = new TreeMap<String, Term<Sort.Bool>>();
	
	/**
	 * Constraint sets for the variables declared directly in one block, registered in
	 * functionBlocks under the block's fully qualified name. start and loop feed encodeStart,
	 * encodeLoop and encodeControlFlow; env is pushed while that block's own lines are unfolded.
	 */
	private class FunctionBlock {
		/**
		 * Holds pre = initial value, only for storage classes that isInitializedAtStartup accepts;
		 * it is conjoined into startFormula.
		 */
		final Map<String, Term.Eq> start = new TreeMap<String, Term.Eq>();
		/**
		 * Holds what is true across the end of a scan cycle: post = pre for retained classes, post
		 * = initial value for reset ones; input variables get no entry here.
		 */
		final Map<String, Term.Eq> loop = new TreeMap<String, Term.Eq>();
		
		/**
		 * Variable names to identity updates
		 * for all variables declared in this function block.
		 */
		final Map<String, Term.Eq> env = new TreeMap<String, Term.Eq>();
	}
	
	/**
	 * Maps an operand's variable to its pre-state constant; used for right-hand sides, branch
	 * conditions, call arguments and the pre half of atomic propositions.
	 */
	private Domain PREVARIABLES = new Domain() {
		@Override
		public Const<Bv> variable(PlcVariable plcVariable) {
			return variableOf(plcVariable).pre;
		}
		
	};
	
	/**
	 * Maps an operand's variable to its post-state constant; used for assignment targets, input
	 * parameters on a call, output arguments on a return and the post half of atomic propositions.
	 */
	private Domain POSTVARIABLES = new Domain() {
		@Override
		public Const<Bv> variable(PlcVariable plcVariable) {
			return variableOf(plcVariable).post;
		}
		
	};
	
	/**
	 * Instructions encodings
	 */
	private Map<String, Instruction[]> instructions = new TreeMap<String, Instruction[]>();
	
	/**
	 * Copy-back instruction of each call site, keyed by the caller's Point key; encodingOfCall
	 * hands it to the callee's unfolding so every RETURN reached inside that call uses its output
	 * equations.
	 */
	private Map<String, Instruction> returns = new TreeMap<String, Instruction>();
	
	/**
	 * Conjunction encoding of env's start/loop of the functions in all previous encoded scopes.
	 */
	private StackMap<String, Term<Sort.Bool>> currentConjunction = new StackMap.Hash<>();

	/**
	 * Formula for restricting the env at the program start.
	 */
	private Term<Sort.Bool> startFormula;
	
	/**
	 * Formula for restricting the env during loop executions.
	 */
	private Term<Sort.Bool> loopFormula;
	
	
	/**
	 * Unfolded graph of the main block; getProgram wires its entry and exit sets to the loop
	 * relation.
	 */
	private FlowGraph flowGraph;
	
	/**
	 * Entry offset of the main block, handed to newTransitionRelation together with the entry
	 * relations.
	 */
	private Integer entryOffset;
	
	/**
	 * One triple per Transition, filled by newTripleOf; keys compare by identity because
	 * Transition does not override equals.
	 */
	private final Map<Transition, PlcSMTTransitionTriple> triplesMap = new HashMap<Transition, PlcSMTTransitionTriple>();
	
	/**
	 * Next free line id; it starts at 1 because 0 (ENTRYLINE) is reserved for the successor set
	 * equal to the main entry set.
	 */
	private Integer currentId = 1;
	
	/**
	 * Line ids per successor set. Keys compare by set content, so two transitions whose next sets
	 * hold the same Transition objects share one post id, and a set equal to the main entry set
	 * maps to 0.
	 */
	private final Map<Set<Transition>, Integer> preIdMap = new HashMap<Set<Transition>, Integer>();
	
	/**
	 * Built from the variables map in getProgram; encode(Atomic) and getInitialState pass it to
	 * every proposition they create.
	 */
	private Set<SMTConcreteVariable<? extends Sort>> outputVariables = null;
	
	/**
	 * Id shared by all exit transitions of the main graph, recorded by getProgram and returned by
	 * getExitLine.
	 */
	private Integer exitLine = null;

	/**
	 * State domain over outputVariables; newLineTransitionRelation asserts it is set, so it has to
	 * be created before any triple.
	 */
	private SMTConcreteStateDomain states = null;

	/* ======================= END OF ENCODER NUMERISTICS ======================= */

	
	public PlcSMTEncoder(SMTContext context) {
		super(context);
		// The solver context is kept for building sorts, numerals and the TRUE and FALSE constants
		// throughout the encoding.
		ctx = context.z3Context();
	}

	
	/**
	 * @param program is not used
	 */
	@Override
	public SMTConcreteProgram encode(Program<?, ?> program) {
		throw new UnsupportedOperationException("Use encode(FunctionBlockST block) instead");
	}
	
	@Override
	public SMTConcreteAtomicProposition encode(Atomic atomicProposition) {
		// outputVariables only exists after encode(FunctionBlockST), hence this order check.
		assert state == State.PROGRAMENCODED : "Encode the program before the properties";
		PlcOperand operand = atomicProposition.toOperand();
		System.out.println("++"+operand);
		
		// The same operand is encoded twice, once over pre-state and once over post-state
		// constants, so the proposition can be evaluated on either side of a transition.
		Term<Sort.Bool> pre = formulaOf(operand, PREVARIABLES).simplify();
		Term<Sort.Bool> post = formulaOf(operand, POSTVARIABLES).simplify();
		return newAtomicProposition(outputVariables, pre, post);
	}
	
	SMTConcreteProgram encode(FunctionBlockST block) {
		assert state == State.PROGRAMTOENCODE : "Program already encoded. Create a new encoder";
		// Declarations come first: instruction encoding looks variables up in the variables map
		// through the Domain objects, and control-flow encoding reads the per-block maps filled
		// here.
		encodeDeclarations(block);
		encodeInstructions(block);
		// Needs every branch and every return instruction already stored, since it walks them by
		// Point key.
		encodeControlFlow(block);
		// getProgram numbers the transitions and builds the relations; the state changes only
		// after it returns.
		SMTConcreteProgram program = getProgram();
		state = State.PROGRAMENCODED;
		return program;
	}
	
	SMTState encodeInitialState() {
		assert state == State.PROGRAMENCODED : "Encode the program before the initial state";
		// The initial state sits at line -1 and is labelled with each variable's initialization
		// equation.
		return getInitialState();
	}

	Integer getEntryLine() {
		assert state == State.PROGRAMENCODED : "Encode the program before getting the entry line";
		// Always 0, the same id preIdOf gives to the main entry set.
		return PlcSMTEncoder.ENTRYLINE;
	}

	Integer getExitLine() {
		assert state == State.PROGRAMENCODED : "Encode the program before getting the exit line";
		// exitLine is set inside getProgram from getExitId, which yields null when the main graph
		// has no exit transition.
		assert exitLine != null;
		return exitLine;
	}	
	
	/**
	 * Declaration encoding.
	 * Each variable is encoded as a pair of constants (pre, post),
	 * together with the constraints on its start value (start),
	 * on its value after a loop (loop) and an identity update (env).
	 * These constraints are stored in the enclosing function block.
	 */
	private void encodeDeclarations(PlcVariable.FunctionBlock block) {
		// Declarations of the whole program start from the main block, encoded like any
		// function-block member: built-in timers through encodeTimer, user blocks by encoding each
		// member recursively.
		encodeFunctionBlock(block);
	}
	
	/**
	 * Dispatches on the declared type. Arrays share the struct path because both are
	 * CompositeVariable whose elements are encoded one by one, and function-block members start
	 * their own FunctionBlock rather than adding to the enclosing one.
	 */
	private void encode(PlcVariable variable, FunctionBlock block) {
		PlcType type = variable.getType();
		if (isInteger(type)) encodeInteger(variable, block);
		else if (isFloat(type)) encodeFloat(variable, block);
		else if (isDuration(type)) encodeDuration(variable, block);
		else if (isDate(type)) encodeDate(variable, block);
		else if (isString(type)) encodeString(variable, block);
		else if (isBitString(type)) encodeBitString(variable, block);
		else if (isStruct(type)) encodeStruct(variable, block);
		else if (isEnum(type)) encodeEnum(variable, block);
		else if (isSubRange(type)) encodeSubRange(variable, block);
		else if (isArray(type)) encodeStruct(variable, block);
		else if (isFunctionBlock(type)) encodeFunctionBlock(variable);
		else assert false : "Variable type not encodable: " + type;
	}

	
	private static boolean isInteger(PlcType type) {
		return isInteger(type.getElementaryType());
	}

	private static boolean isInteger(PlcElementaryType type) {
		return type.isAnyInt();
	}
	
	/**
	 * Only meaningful for integer types; the assertion guards the signed or unsigned choices made
	 * in castTo, divisionOf, moduleOf and the comparisons.
	 */
	private static boolean isSigned(PlcElementaryType type){
		assert isInteger(type) : "You asked 'isSigned?', but it is not an Integer";
		return type.isSigned();
		
	}
	
	private static boolean isUnsigned(PlcElementaryType type){
		assert isInteger(type) : "You asked 'isUnsigned?', but it is not an Integer";
		return !type.isSigned();
	}
	
	private static boolean isFloat(PlcType type) {
		return isFloat(type.getElementaryType());
	}
	
	private static boolean isFloat(PlcElementaryType type) {
		return type.isAnyReal();
	}
	
	private static boolean isDuration(PlcType type) {
		return isDuration(type.getElementaryType());
	}
	
	private static boolean isDuration(PlcElementaryType type) {
		// Only TIME counts as a duration; it is encoded as a bit vector of its elementary bit
		// size, like an integer.
		switch (type) {
			case TIME:
				return true;
			default:
				return false;
		}
	}
	
	private static boolean isDate(PlcType type) {
		switch (type.getElementaryType()) {
			case TOD: case DATE: case DT:
				return true;
			default:
				return false;
		}
	}
	
	private static boolean isString(PlcType type) {
		return type instanceof PlcType.StringType;
	}
	
	private static boolean isBitString(PlcType type) {
		return isBitString(type.getElementaryType());
	}
	
	private static boolean isBitString(PlcElementaryType type) {
		return type.isAnyBit();
	}
	
	private static boolean isStruct(PlcType type) {
		return type instanceof PlcTypeStruct;
	}

	private static boolean isEnum(PlcType type) {
		return type instanceof PlcTypeEnum;
	}

	private static boolean isSubRange(PlcType type) {
		return type instanceof PlcTypeRange;
	}

	private static boolean isArray(PlcType type) {
		return type instanceof PlcTypeArray;
	}
	
	/**
	 * Recognised through the elementary type, so both built-in blocks such as TON and user
	 * FunctionBlockST members reach encodeFunctionBlock.
	 */
	private static boolean isFunctionBlock(PlcType type) {
		switch (type.getElementaryType()) {
			case FUNCTIONBLOCK:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * The initial value is the variable's r-value read as a long, turned into a numeral of the
	 * variable's bit width; encodeVariable then derives start, loop and env constraints from it
	 * and the storage class.
	 */
	private void encodeInteger(PlcVariable variable, FunctionBlock block) {
		String name = keyOf(variable);
		Sort.Bv sort = sortFor(variable.getType().getElementaryType());
		StorageClass storageClass = variable.getStorageType();
		//TODO check if makeRvalue is correct
		Numeral<Bv> initialValue = new Numeral<>(sort, (Long) variable.makeRValue().asLong());
		encodeVariable(name, sort, storageClass, initialValue, block);
	}
	
	private void encodeFloat(PlcVariable declaration, FunctionBlock block) {
		assert false : "Floats are not supported yet (Encoding "+declaration+" in "+block+")";
	}
	
	/**
	 * Encoded exactly like an integer: a bit vector of TIME's bit size with its r-value as the
	 * initial numeral.
	 */
	private void encodeDuration(PlcVariable declaration, FunctionBlock block) {
		String name = keyOf(declaration);
		Sort.Bv sort = sortFor(declaration.getType().getElementaryType());
		StorageClass storageClass = declaration.getStorageType();
		//TODO check if makeRvalue is correct
		Numeral<Bv> initialValue = new Numeral<>(sort, (Long) declaration.makeRValue().asLong());
		encodeVariable(name, sort, storageClass, initialValue, block);
	}
	
	private void encodeDate(PlcVariable declaration, FunctionBlock block) {
		assert false : "Dates are not supported (Endoding "+declaration+" in "+block+")";
	}
	
	private void encodeString(PlcVariable declaration, FunctionBlock block) {
		assert false : "Strings are not supported (Endoding "+declaration+" in "+block+")";
	}
	
	/**
	 * Same scheme as integers; the difference matters later, since castTo, division and the
	 * comparisons choose unsigned operations for bit strings.
	 */
	private void encodeBitString(PlcVariable declaration, FunctionBlock block) {
		String name = keyOf(declaration);
		Sort.Bv sort = sortFor(declaration.getType().getElementaryType());
		StorageClass storageClass = declaration.getStorageType();
		//TODO check if makeRvalue is correct
		Numeral<Bv> initialValue = new Numeral<>(sort, (Long) declaration.makeRValue().asLong());
		encodeVariable(name, sort, storageClass, initialValue, block);
	}
	
	private void encodeStruct(PlcVariable declaration, FunctionBlock block) {
		((CompositeVariable) declaration).forEach(v -> encode(v, block));
	}

	private void encodeEnum(PlcVariable declaration, FunctionBlock block) {
		assert false : "Enums are not supported (Endoding "+declaration+" in "+block+")";
	}
	
	private void encodeSubRange(PlcVariable declaration, FunctionBlock block) {
		assert false : "Sub ranges are not supported (Endoding "+declaration+" in "+block+")";
	}
	
	/**
	 * Built-in blocks are recognised by type name; anything else is cast to FunctionBlockST.
	 */
	private void encodeFunctionBlock(PlcVariable declaration) {
		if (isBuiltIn(declaration)) encodeBuiltInFunctionBlock((PlcVariable.FunctionBlock) declaration);
		else encodeUserFunctionBlock((FunctionBlockST) declaration);
	}
	
	/**
	 * Members are encoded before the block is registered, so nested function-block members appear
	 * in functionBlocks ahead of their parent; this block's own variables go into
	 * newFunctionBlock's start, loop and env.
	 */
	private void encodeUserFunctionBlock(FunctionBlockST declaration) {
		FunctionBlock newFunctionBlock = new FunctionBlock();
		declaration.forEach(v -> encode(v, newFunctionBlock));
		functionBlocks.put(keyOf(declaration), newFunctionBlock);
	}
	
	private void encodeBuiltInFunctionBlock(PlcVariable.FunctionBlock declaration) {
		if (isTimer(declaration)) encodeTimer(declaration);
		else assert false : declaration + "is not built in";
	}
	
	/**
	 * The timer's instruction is stored here and not in encodeInstructions, because
	 * encodeInstructions skips built-in blocks.
	 */
	private void encodeTimer(PlcVariable.FunctionBlock declaration) {
		/*
		 * A TON timer is encoded with the variables
		 * IN : 1 bit, PT : TIME, ON : Bool, Q : 1 bit
		 */
		
		//TODO find the name of IN, PT, Q
	    String name = keyOf(declaration);
	    
	    // Keys are the timer's fully qualified name plus a member name, the same dotted form used
	    // for other variable keys.
	    String IN = name + ".IN";
	    String PT = name + ".PT";
	    String ON = name + ".ON";
	    String Q = name + ".Q";
	      
		FunctionBlock newTON = new FunctionBlock();
		
		// IN and Q are 1-bit vectors like other BOOL values, while ON is a solver Boolean that
		// only the timer's own formulas touch.
		Sort.Bv oneBit = ctx.BV(1);
		Sort.Bool bool = ctx.BOOL;
		
		Numeral<Bv> plcTrue = new Numeral<>(oneBit, PLC_TRUE);
		Numeral<Bv> plcFalse = new Numeral <>(oneBit, PLC_FALSE);
		
		Const<Bv> preIN = new Const<Bv>(oneBit, IN + PREVARSUFFIX);
		Const<Bv> postIN = new Const<Bv>(oneBit, IN + POSTVARSUFFIX);
		//TODO here we assume PT is TIME
		Const<Bv> prePT = new Const<Bv>(sortFor(PlcElementaryType.TIME), PT + PREVARSUFFIX);
		Const<Bv> postPT = new Const<Bv>(sortFor(PlcElementaryType.TIME), PT + POSTVARSUFFIX);
		
		Const<Bool> preON = new Const<Bool>(bool, ON + PREVARSUFFIX);
		Const<Bool> postON = new Const<Bool>(bool, ON + POSTVARSUFFIX);
		
		Const<Bv> preQ = new Const<Bv>(oneBit, Q + PREVARSUFFIX);
		Const<Bv> postQ = new Const<Bv>(oneBit, Q + POSTVARSUFFIX);
		
		// Registered straight into variables, bypassing encodeVariable: no initialization equation
		// goes to uniqueInitialState, and IN and PT get no start, loop or env entries, so they are
		// unconstrained in every transition that does not update them.
		variables.put(IN, new Variable<Bv>(preIN, postIN));
		variables.put(PT, new Variable<Bv>(prePT, postPT));//TIME
		variables.put(ON, new Variable<Bool>(preON, postON));
		variables.put(Q, new Variable<Bv>(preQ, postQ));
		
		// At startup Q is 0 and ON is false; IN and PT have no start value.
		newTON.start.put(Q, new Term.Eq(preQ, plcFalse));// false = 0
		newTON.start.put(ON, new Term.Eq(preON, ctx.FALSE));
		
		// Q and ON keep their values across the cycle boundary; encodeLoop later swaps the Q entry
		// for the constraint stored in timers.
		newTON.loop.put(Q, new Term.Eq(postQ, preQ));
		newTON.loop.put(ON, new Term.Eq(postON, preON));

		// While the timer block is in scope these identities hold Q and ON unchanged, except where
		// the timer transition's update replaces them.
		newTON.env.put(Q, new Term.Eq(postQ, preQ));
		newTON.env.put(ON, new Term.Eq(postON, preON));
		
		functionBlocks.put(name, newTON);	

		//TODO update structure with network semantics
		Map<String, Term<Bool>> update;
		update = new TreeMap<String, Term<Bool>>();
		// ON' is true exactly when the pre-state IN equals 1, so ON follows the input given to
		// this call.
		Term<Bool> switchON = new Term.Eq(preIN, plcTrue);
		update.put(ON, new Term.Iff(postON, switchON));
		// When ON' is false Q' is forced to 0; when ON' is true this update leaves Q' open for the
		// solver to choose.
		update.put(Q, new Term.Implies(new Term.Not(postON), new Term.Eq(postQ, plcFalse) ));
		// The target is line 0 of the timer, which returns: a RETURN target would take its formula
		// from the call's return instruction and drop this update.
		Instruction tr = new Instruction(ctx.TRUE, update, new Point(name, 0), null);
		// A single branch with condition TRUE, stored under the bare timer name, which is the key
		// of the built-in entry Point from entryPointOf.
		Instruction[] trs = {tr} ;
		instructions.put(name, trs);
		put(new Point(name, 0).key, new Instruction(null, null, RETURN, null));
		// Loop constraint for Q: if ON was false or Q was already 1, Q keeps its value across the
		// cycle; if ON was true and Q was 0, Q is free to become 1 or stay 0.
		timers.put(Q, new Term.Implies(new Term.Or(new Term.Not(preON), new Term.Eq(preQ, plcTrue)),
									 new Term.Eq(postQ, preQ)));
		
	}
	
	/**
	 * Store (key) and all the constraints
	 * on (key), (key') into the global environment (variables)
	 * The type of (key), (key') is declared inside sort
	 * An expression for their entry value (initialValue) and retention values (storageClass)
	 * is written. An identity expression is also produced (env).
	 * 
	 * These predicates are placed into the start/loop/env
	 * of the enclosing function block.
	 * 
	 * @param key
	 * @param sort
	 * @param storageClass
	 * @param initialValue
	 * @param block
	 */
	private void encodeVariable(String key, Sort.Bv sort, StorageClass storageClass, Numeral<Bv> initialValue, FunctionBlock block) {
		// Each key may be declared once; the assertion fires when two declarations share a fully
		// qualified name.
		assert ! variables.containsKey(key) :  "encoding " + key + " twice";
		Const<Bv> preVar = new Const<>(sort, key + PlcSMTEncoder.PREVARSUFFIX);
		Const<Bv> postVar = new Const<>(sort, key + PlcSMTEncoder.POSTVARSUFFIX);
		// Built once and reused for both the start map and uniqueInitialState.
		Term.Eq initialization = new Term.Eq(preVar, initialValue);
		variables.put(key, new Variable<>(preVar, postVar));
		// Every declared variable gets an identity env entry, used while its block is in scope to
		// carry the value through transitions that do not assign it.
		block.env.put(key, new Term.Eq(postVar, preVar));
		
		// Worked by storage class: LOCAL and OUTPUT get start pre = init and loop post = pre; TEMP
		// gets start pre = init and loop post = init; INPUT gets neither, so it is free at startup
		// and after each cycle.
		if (isInitializedAtStartup(storageClass)) block.start.put(key, initialization);
		if (isRetainedAfterLoop(storageClass)) block.loop.put(key, new Term.Eq(postVar, preVar));
		if (isResetAfterLoop(storageClass)) block.loop.put(key, new Term.Eq(postVar, initialValue));
		uniqueInitialState.put(key, initialization);
	}
	
	
	
	private static boolean isBuiltIn(PlcVariable functionBlock) {
		if (isTimer(functionBlock)) return true;
		return false;
	}
	
	private static boolean isTimer(PlcVariable functionBlock) {
		// Only the type name TON is treated as built in; other block types take the user-block
		// path.
		if ("TON".equals(functionBlock.getType().getTypeName())) return true;
		
		/* TODO 
		 * probably when talking about builtin functions, such as timers,
		 * the codenames used in production do not match these ones.
		 */
		return false;
	}
	
	/**
	 * Fully qualified names key variables, functionBlocks, the constraint maps and Point block
	 * keys alike.
	 */
	private static String keyOf(PlcVariable plcVariable) {
		return plcVariable.getFullyQualifiedName();
	}	
	
	/**
	 * Together with the two methods below this decides what encodeVariable adds: startup
	 * initialization adds a start equation, retention adds post = pre to the loop, reset adds post
	 * = initial value to the loop.
	 */
	private static boolean isInitializedAtStartup(StorageClass storageClass) {
		switch(storageClass) {
		case INPUT:
			return false;
		case OUTPUT:
			return true;
		case INOUT:
			assert false : "INOUT not directly supported. Spit it";
			return false;
		case LOCAL:
			return true;
		case TEMP:
			return true;
		default:
			assert false : "Switch not exaustive";
			return false;
		}
	}
	
	/**
	 * TODO make sure this can be called from a FB context
	 * @param storageClass
	 * @return
	 */
	private static boolean isRetainedAfterLoop(StorageClass storageClass) {
		switch(storageClass) {
		case INPUT:
			return false;
		case OUTPUT:
			return true;
		case INOUT:
			assert false : "INOUT not directly supported. Split it";
			return true;
		case LOCAL:
			return true;
		case TEMP:
			return false;
		default:
			assert false : "Switch not exaustive";
			return false;
		}
	}

	private static boolean isResetAfterLoop(StorageClass storageClass) {
		switch(storageClass) {
		case INPUT:
			return false;
		case OUTPUT:
			return false;
		case INOUT:
			assert false : "INOUT not directly supported. Split it";
			return false;
		case LOCAL:
			return false;
		case TEMP:
			return true;
		default:
			assert false : "Switch not exaustive";
			return false;
		}
	}
	

	/**
	 * Every encodable scalar becomes a bit vector whose width is the elementary type's bit size;
	 * TypedTerm checks each term's sort against this result.
	 */
	Sort.Bv sortFor(PlcElementaryType type) {
		Sort.Bv sort = null;
		if (isInteger(type)) sort = ctx.BV(type.getBitSize());
		else if (isFloat(type)) assert false : "No sort for floats yet";
		else if (isBitString(type)) sort = ctx.BV(type.getBitSize());
		else if (isDuration(type)) sort = ctx.BV(type.getBitSize());
		else assert false : "Variable type not encodable: " + type;
		return sort;
	}
	
	/**
	 * START DEBUG
	 */
	private void printDeclarations() {
		// Debug dump of declared sorts and each block's start, loop and env constraints; no method
		// in this class calls it.
		System.out.println("===begin_vars===");
		for(Map.Entry<String, Variable<? extends Sort>> var : variables.entrySet()){
			System.out.println(var.getValue().pre.sort() + " "+ var.getKey());
		}
		for(Map.Entry<String, FunctionBlock> fb : functionBlocks.entrySet()) {
			System.out.println(fb.getKey());
			System.out.println("\tStart:="+fb.getValue().start.values());
			System.out.println("\tLoop:="+fb.getValue().loop.values());
			System.out.println("\tEnv:="+fb.getValue().env.values());
		}
		System.out.println("===end_vars===");
	}
	/*
	 * END DEBUG
	 */
	
	/**
	 * Resolve the jumps and the call sites,
	 * encode and store each single operand
	 * @param block the block to be encoded
	 */
	private void encodeInstructions(PlcVariable.FunctionBlock block) {
			// Built-in blocks have no IR instructions here; the timer's single instruction was
			// already stored by encodeTimer.
			if (!isBuiltIn(block)) encodeUserInstructions((FunctionBlockST) block);
	}
	
	/**
	 * Resolve the jumps and the call sites,
	 * encode and store each single operand
	 * @param block the block to be encoded
	 */
	private void encodeUserInstructions(FunctionBlockST block) {
		// Recurses into every function-block member, so the instructions of all nested blocks are
		// stored and not only those of the main block.
		block.forEach(m -> {
				if (isFunctionBlock(m.getType())) encodeInstructions((PlcVariable.FunctionBlock) m);
		});
		// Line numbers start at the block's entry offset, the same origin entryPointOf uses, so
		// jump targets and callee entry Points address these keys.
		Integer pc = block.getEntryOffset();
		for (PlcIRInstruction i : block.instructions) {
			encodeInstruction(positionOf(block, pc), i);
			pc++;
		}
	}
	
	/**
	 * Wraps assertion failures so their message names the block and line being encoded, keeping
	 * the original stack trace.
	 */
	private void encodeInstruction(Point position, PlcIRInstruction instruction) {
		try {
			tryEncodeInstruction(position, instruction);
		} catch(AssertionError e) {
			AssertionError err = new AssertionError(position+": "+e.getMessage());
			err.setStackTrace(e.getStackTrace());
			throw err;
		}
	}
	
	private void tryEncodeInstruction(Point position, PlcIRInstruction instruction) {
		    // Instances are tested in order and each kind goes to its own overload; every overload
		    // that succeeds stores an Instruction array under the position key.
		    if (instruction instanceof PlcIRInstruction.Assign) encodeInstruction(position, (PlcIRInstruction.Assign) instruction);
		    else if (instruction instanceof PlcIRInstruction.Alias) encodeInstruction(position, (PlcIRInstruction.Alias) instruction);
		    else if (instruction instanceof PlcIRInstruction.ArrayIndex) encodeInstruction(position, (PlcIRInstruction.ArrayIndex) instruction);
		    else if (instruction instanceof PlcIRInstruction.Member) encodeInstruction(position, (PlcIRInstruction.Member) instruction);
		    else if (instruction instanceof PlcIRInstruction.Jump) encodeInstruction(position, (PlcIRInstruction.Jump) instruction);
		    else if (instruction instanceof PlcIRInstruction.Return) encodeInstruction(position, (PlcIRInstruction.Return) instruction);
		    else if (instruction instanceof PlcIRInstruction.Call) encodeInstruction(position, (PlcIRInstruction.Call) instruction);
		    else if (instruction instanceof PlcIRInstruction.BranchUnless) encodeInstruction(position, (PlcIRInstruction.BranchUnless) instruction);
		    else {
		    	assert false : "Instruction encoder is not exaustive";
		    }
	}

	/**
	 * Produce the assignment equation from
	 * the rhs to the (primed lhs variable)
	 * and store it as the update of the lhs variable.
	 */
	private void encodeInstruction(Point position, Assign instruction) {
		// The target is the post-state constant of the left-hand variable and the source is built
		// from pre-state constants, so every read sees values from before this line.
		TypedTerm leftTerm = variableOf(instruction.getLhs(), POSTVARIABLES);
		TypedTerm rightTerm = termOf(instruction.getRhs(),PREVARIABLES);
		// Example: assigning an 8-bit signed expression to a 16-bit signed variable sign-extends
		// the right side to 16 bits before the equation is built.
		if (leftTerm.type != rightTerm.type) rightTerm = castTo(rightTerm, leftTerm.type);
		
		Map<String, Term<Bool>> update;
		update = new TreeMap<String, Term<Bool>>();
		// Keyed by the assigned variable, so pushUpdate replaces that variable's identity or loop
		// constraint in currentConjunction for this transition only.
		update.put(keyOf(instruction.getLhs()), new Term.Eq(leftTerm.ast, rightTerm.ast));
		// Condition TRUE and a single branch; control falls through to the next line of the same
		// block.
		Instruction assignment = new Instruction(ctx.TRUE, update, position.nextLine(), pair(position, instruction));
		put(position.key, assignment);
	}
	
	/**
	 * Assignment targets are expected to be plain variables; the cast to PlcOperand.Var fails
	 * otherwise.
	 */
	private String keyOf(PlcOperand.LValue lhs) {
		return keyOf(((PlcOperand.Var) lhs).getVar());
	}
	
	private void encodeInstruction(Point position, Alias instruction) {
		assert false : "Alias encoding not supported ("+position +": "+instruction+")";
	}
	
	private void encodeInstruction(Point position, ArrayIndex instruction) {
		assert false : "ArrayIndex encoding not supported ("+position +": "+instruction+")";
	}

	private void encodeInstruction(Point position, Member instruction) {
		assert false : "Member encoding not supported ("+position +": "+instruction+")";
	}

	/**
	 * the jump is a UNCONDITIONAL jump
	 */
	private void encodeInstruction(Point position,Jump instruction) {
		// No update, so only the frame constraints in currentConjunction shape this transition;
		// the target is an absolute line in the same block.
		Instruction jump = new Instruction(ctx.TRUE, new TreeMap<>(), position.goToLine(instruction.getTarget()), pair(position, instruction));
		put(position.key, jump);
	}
	
	private void encodeInstruction(Point position, Return instruction) {
		// Condition and update stay null because RETURN branches never read them:
		// encodingOfInstructionSequence substitutes the return instruction of the enclosing call
		// or of main.
		Instruction ret = new Instruction(null, null, RETURN, pair(position, instruction));
		put(position.key, ret);
	}

	/**
	 * Input arguments are assigned to the callee parameters on the call,
	 * output parameters are copied back to the arguments on the return.
	 */
	private void encodeInstruction(Point position, Call instruction) {
		Vector<PlcOperand> args = instruction.getParams();
		PlcVariable.FunctionBlock callee = (PlcVariable.FunctionBlock) instruction.getCallee().getVar();
		
		Map<String, Term<Bool>> update;
		update = new TreeMap<String, Term<Bool>>();
		
		Map<String, Term<Bool>> output;
		output = new TreeMap<String, Term<Bool>>();

		// Arguments are matched to callee members by position: argument i binds the member at
		// index i.
		for(int index = 0; index < args.size() ; index++) {
			PlcOperand arg = args.elementAt(index);
			PlcVariable param = callee.getMemberByIndex(index);
			
			// Only input parameters require an argument; a null argument for an output or in-out
			// parameter binds nothing.
			assert param.getStorageType() != StorageClass.INPUT || arg!= null : "Null input argument: "+instruction;
			if (arg != null){
				
		
				// Input and in-out parameters receive the argument's pre-state value in the
				// callee's post-state constant, as part of the call transition itself.
				if (param.getStorageType() == StorageClass.INPUT || param.getStorageType() == StorageClass.INOUT) {
					TypedTerm parameter = variableOf(param, POSTVARIABLES);
					TypedTerm argument = termOf(arg, PREVARIABLES);
					if (argument.type != parameter.type) argument = castTo(argument, parameter.type);
					// Example: for an 8-bit argument passed to a 16-bit parameter, the argument is
					// widened first, then param' = widened argument is stored under the
					// parameter's key.
					update.put(keyOf(param), new Term.Eq(parameter.ast, argument.ast));
				}
					
				// Output and in-out parameters are copied back on return as arg' = param, with the
				// parameter cast to the argument's type; the argument has to be a variable
				// constant.
				if (param.getStorageType() == StorageClass.OUTPUT || param.getStorageType() == StorageClass.INOUT) {
					TypedTerm argument = termOf(arg, POSTVARIABLES);
					TypedTerm parameter = variableOf(param, PREVARIABLES);
					assert argument.ast instanceof Const :  "Invalid return variable: " +arg+" in " + instruction;
					if (parameter.type != argument.type) parameter = castTo(parameter, argument.type);
					// Keyed by the argument variable, since that is the variable the return
					// transition updates.
					output.put(keyOf(((PlcOperand.VarRef) arg).getVar()), new Term.Eq(argument.ast, parameter.ast));
				}
			}
		}		
		// The call branch enters the callee's entry Point, whose block differs from the caller's,
		// which is how encodingOfInstructionSequence tells a call from a jump.
		Instruction call = new Instruction(ctx.TRUE, update, entryPointOf(callee),
										   pair(position, instruction));
		put(position.key, call);
		// The copy-back is kept apart, keyed by this call position, and becomes the formula of
		// every RETURN branch reached inside this call's unfolding.
		returns.put(position.key, new Instruction(ctx.TRUE, output, RETURN, null));
	}

	
	/**
	 * target is the target node in case of jumping (fallthrough is next on)
	 */
	private void encodeInstruction(Point position, BranchUnless instruction) {
		// The condition reads pre-state values; neither branch updates a variable, so all of them
		// follow the frame constraints.
		Term<Bool> condition = formulaOf(instruction.getCondition(), PREVARIABLES);
		// Branch 0 falls through when the condition holds, branch 1 jumps to the target when it
		// does not; the array index becomes the Transition order.
		Instruction branchTrue = new Instruction(condition, new TreeMap<String, Term<Bool>>(), position.nextLine(), pair(position, instruction));
		Instruction branchFalse = new Instruction(new Term.Not(condition), new TreeMap<String, Term<Bool>>(), position.goToLine(instruction.getTarget()), pair(position, instruction));
		put(position.key, branchTrue, branchFalse);
	}

	private Pair<Integer, PlcIRInstruction> pair(Point position, PlcIRInstruction instruction) {
		// Only the line number is kept with the IR instruction; the block key is dropped.
		return new StructPair<Integer, PlcIRInstruction>(position.line, instruction);
	}

	private void put(String key, Instruction... branches) {
		// A second put under the same key replaces the earlier branches.
		instructions.put(key, branches);
	}
	
	private Point entryPointOf(PlcVariable.FunctionBlock block) {
		// Built-in blocks are entered at a Point without a line, whose key is the bare block name
		// under which encodeTimer stored its instruction.
		if (isBuiltIn(block)) return new Point(keyOf(block));
		assert block instanceof FunctionBlockST : "User defined block "+block+" is not FunctionBlockST";
		FunctionBlockST blockST = (FunctionBlockST) block;
		// User blocks are entered at their entry offset, matching the first line stored by
		// encodeUserInstructions.
		return new Point(keyOf(block), blockST.getEntryOffset());
	}

	
	private Point positionOf(FunctionBlockST block, Integer pc) {
		return new Point(keyOf(block), pc);
	}
	
	private TypedTerm variableOf(PlcOperand.LValue lhs, Domain domain) {
		// The operand's own elementary type is kept with the constant; TypedTerm checks that it
		// matches the constant's sort.
		return new TypedTerm(domain.variable(((PlcOperand.Var) lhs).getVar()),
				      lhs.getElementaryType());
	}		
	
	private TypedTerm variableOf(PlcVariable var, Domain domain) {
		return new TypedTerm(domain.variable(var), var.getElementaryType());
	}

	
	/**
	 * Builds a bit-vector term tagged with its PLC elementary type; branches recurse for
	 * subexpressions, so every node keeps the sort-equals-type rule of TypedTerm.
	 */
	private TypedTerm termOf(PlcOperand operand, Domain domain) {
		if (operand instanceof PlcOperand.Int) return constantOf((PlcOperand.Int) operand);
		else if (operand instanceof PlcOperand.AbstractValueOp) return constantOf((PlcOperand.AbstractValueOp) operand);
		else if (operand instanceof PlcOperand.VarRef) return variableOf((PlcOperand.VarRef) operand, domain);
        else if (operand instanceof PlcOperand.Expression1) return applicationOf((PlcOperand.Expression1) operand, domain);
		else if (operand instanceof PlcOperand.Expression2) return applicationOf((PlcOperand.Expression2) operand, domain);
		else if (operand instanceof PlcOperand.IntCast) return applicationOf((PlcOperand.IntCast) operand, domain);
		else {
			assert operand != null : "Null operand is not a Term";
			assert false : operand.getClass()+" of "+operand+" is not a Term";
			return null;
		}
	}
	
	
	
	private TypedTerm constantOf(PlcOperand.Int operand) {
		PlcElementaryType type = operand.getElementaryType();
		// The literal's long value becomes a numeral of its type's width.
		Numeral<Bv> num = new Numeral<Bv>(ctx.BV(type.getBitSize()), (Long) operand.asLong());
		return new TypedTerm(num, type);
	}

	private TypedTerm constantOf(PlcOperand.AbstractValueOp operand) {
		PlcElementaryType type = operand.getElementaryType();
		Numeral<Bv> num = null;
		// Abstract values have to be integer or bit string; anything else hits the assertion
		// before a term is built.
		if (isInteger(type)) num = new Numeral<Bv>(ctx.BV(type.getBitSize()), (Long) operand.asLong());//need cast for avoiding the ambiguity
		else if (isBitString(type)) num = new Numeral<Bv>(ctx.BV(type.getBitSize()), (Long) operand.asLong());//need cast for avoiding the ambiguity
		else assert false : operand +" should be either Integer of BitString";
		return new TypedTerm(num, type);
	}
	
	/**
	 * Used for constant casts in applicationOf(IntCast), taking the value the operand reports for
	 * its cast type.
	 */
	private TypedTerm constantOf(PlcOperand.RValue operand) {
		PlcElementaryType type = operand.getElementaryType();
		Numeral<Bv> num = null;
		if (isInteger(type)) num = new Numeral<Bv>(ctx.BV(type.getBitSize()), (Long) operand.asLong());//need cast for avoiding the ambiguity
		else if (isBitString(type)) num = new Numeral<Bv>(ctx.BV(type.getBitSize()), (Long) operand.asLong());//need cast for avoiding the ambiguity
		else assert false : operand +" should be either Integer of BitString";
		return new TypedTerm(num, type);
	}

	private TypedTerm variableOf(PlcOperand.VarRef operand, Domain domain) {
		Const<Bv> var = domain.variable(operand.getVar());
		PlcElementaryType type = operand.getElementaryType();
		return new TypedTerm(var, type);
	}


	/**
	 * a term where ast.sort() is equivalent to sortFor(newType)
	 * @param term
	 * @param newType
	 * @return
	 */
	private TypedTerm castTo(TypedTerm term, PlcElementaryType newType) {
		// Chooses the extension by the source type: a signed integer source is sign-extended only
		// when the target is also a signed integer, every other listed pair is zero-extended, and
		// narrowing keeps the low bits. Pairs not listed reach the assertion.
		PlcElementaryType oldType = term.type;
		Term<Bv> cast = null;
		// Example: an 8-bit signed 0xFF (-1) widened to a 16-bit signed type becomes 0xFFFF (-1);
		// the same value widened to a 16-bit unsigned type becomes 0x00FF (255).
		if		(isInteger(oldType) && isSigned(oldType) 	&& isInteger(newType) && isSigned(newType)) 	{cast = castSignedBvToSignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());}
		else if (isInteger(oldType) && isSigned(oldType) 	&& isInteger(newType) && isUnsigned(newType)) 	cast = castSignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isInteger(oldType) && isSigned(oldType) 	&& isBitString(newType))						cast = castSignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isInteger(oldType) && isSigned(oldType) 	&& isDuration(newType))							cast = castSignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());


		else if (isInteger(oldType) && isUnsigned(oldType)	&& isInteger(newType) && isSigned(newType)) 	cast = castUnsignedBvToSignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isInteger(oldType) && isUnsigned(oldType)	&& isInteger(newType) && isUnsigned(newType)) 	cast = castUnsignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isInteger(oldType) && isUnsigned(oldType)	&& isBitString(newType))						cast = castUnsignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isInteger(oldType) && isUnsigned(oldType) 	&& isDuration(newType))							cast = castUnsignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());


		else if (isBitString(oldType)&& isInteger(newType)	&& isSigned(newType)) 						cast = castUnsignedBvToSignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isBitString(oldType)&& isInteger(newType)	&& isUnsigned(newType)) 					cast = castUnsignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isBitString(oldType)&& isBitString(newType)) 											cast = castUnsignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());


		else if (isDuration(oldType) && isInteger(newType) && isSigned(newType))						cast = castUnsignedBvToSignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isDuration(oldType) && isInteger(newType) && isUnsigned(newType))						cast = castUnsignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());
		else if (isDuration(oldType) && isBitString(newType))											cast = castUnsignedBvToUnsignedBv(term.ast, oldType.getBitSize(), newType.getBitSize());


		else assert false : "Cast from "+term.type+ " to " +newType+ " is not supported yet";

		return new TypedTerm(cast, newType);
	}

	private Term<Bv> castSignedBvToSignedBv(Term<Bv> termAst, int oldSize, int newSize) {
		return signExtOrExtract(termAst, oldSize, newSize);
	}

	private Term<Bv> castSignedBvToUnsignedBv(Term<Bv> termAst, int oldSize, int newSize) {
		return zeroExtOrExtract(termAst, oldSize, newSize);
	}

	private Term<Bv> castUnsignedBvToSignedBv(Term<Bv> termAst, int oldSize, int newSize) {
		return zeroExtOrExtract(termAst, oldSize, newSize);
	}

	private Term<Bv> castUnsignedBvToUnsignedBv(Term<Bv> termAst, int oldSize, int newSize) {
		return zeroExtOrExtract(termAst, oldSize, newSize);
	}

	/**
	 * Changes the width only: widening pads with zeros, narrowing extracts bits newSize-1 down to
	 * 0, and equal sizes return the term unchanged.
	 */
	private Term<Bv> zeroExtOrExtract(Term<Bv> termAst, int oldSize,int newSize) {
		
		assert astSort(termAst).size() == oldSize :  "Sort inconsistent cast: "+ termAst + " -> (Bv " +newSize+ ")";
		Term<Bv> cast;
		// Example: a 16-bit 0x012C (300) narrowed to 8 bits gives 0x2C (44); an 8-bit 0xC8 widened
		// to 16 bits gives 0x00C8 (200).
		if (newSize > oldSize) cast = new Term.ZeroExt(newSize - oldSize, termAst);
		else if (newSize < oldSize) cast = new Term.Extract(newSize-1, 0, termAst); // E: e[i:0] 
		else cast = termAst;
		return cast;
	}
	private Term<Bv> signExtOrExtract(Term<Bv> termAst, int oldSize,int newSize) {
		
		assert astSort(termAst).size() == oldSize :  "Sort inconsistent cast: "+ termAst + " -> (Bv " +newSize+ ")";
		Term<Bv> cast;
		// Widening copies the sign bit, so an 8-bit 0x80 (-128) becomes the 16-bit 0xFF80 (-128);
		// narrowing truncates exactly as zeroExtOrExtract does.
		if (newSize > oldSize) cast = new Term.SignExt(newSize - oldSize, termAst);
		else if (newSize < oldSize) cast = new Term.Extract(newSize-1, 0, termAst); // E: e[i:0] 
		else cast = termAst;
		
		return cast;
	}

	private TypedTerm applicationOf(IntCast operand, Domain domain) {
		// A constant takes its value as the simulator reads it: 0 - 1 cast to INT is -1, not USINT 255.
		if (operand.isConstant()) return constantOf((PlcOperand.RValue) operand);
		// A non-constant operand is encoded first and then converted with castTo to the cast's
		// elementary type.
		TypedTerm term = termOf(operand.getOperand(), domain);
		return castTo(term, operand.getElementaryType());
	}

	private TypedTerm applicationOf(Expression1 operand, Domain domain) {
		TypedTerm term = termOf(operand.getOperand(), domain);
		return applicationOf(operand.getOperator(), term);
	}
	
	/**
	 * In case of logic not only boolean weak 1 bit
	 * @param operator
	 * @param operand
	 * @return
	 */
	private TypedTerm applicationOf(OP1 operator, TypedTerm operand) {
        // Unary operators keep the operand's PLC type; only NEG, LNOT and BNOT produce a term.
        TypedTerm app = null;
        switch (operator) {
			case NEG: 	app = negativeOf(operand); 			break;
        	case LNOT:	app = logicNotOf(operand);			break;
        	case BNOT:	app = binaryNotOf(operand); 		break;
        	case MIN : assert false : "MIN unary function not supported";
        	case MAX : assert false : "MAX unary function not supported";
		default: assert false : "Unary operator encoder is not exaustive";
		}
        return app;
	}
	
	/**
	 * Bitwise negation: bvnot(term)
	 * @param term
	 * @return
	 */
	private TypedTerm binaryNotOf(TypedTerm term) {
		// Flips every bit: an 8-bit 0x0F becomes 0xF0.
		Term<Bv> not = new Term.BvNot(term.ast);
		return new TypedTerm(not, term.type);
	}
	
	/**
	 * It should always be bvnot(term) and it requires the sort of term to be potentially BOOL (1bit wide)
	 * @param term
	 * @return
	 */
	private TypedTerm logicNotOf(TypedTerm term) {
		// Logical not on a term is a 1-bit bvnot, mapping 1 to 0 and 0 to 1; wider operands are
		// rejected by the assertion.
		assert astSort(term.ast).size() == 1 : "Logic negation of a no 1 bit Bv";
		Term<Bv> not = new Term.BvNot(term.ast);
		return new TypedTerm(not, term.type);
	}
	private TypedTerm negativeOf(TypedTerm term) {
		Sort sort = astSort(term.ast);
		Term<Bv> neg;
		if (sort instanceof Sort.Bv) {
			// Two's-complement negation, the same for signed and unsigned: an 8-bit 5 becomes
			// 0xFB, read as -5 signed or 251 unsigned.
			neg = new Term.BvNeg(term.ast);
		}
		else {
			assert false;
			neg = null;
		}
		return new TypedTerm(neg, term.type);
	}
	
	private static<S extends Sort> S astSort(Term<S> ast) {
		return ast.sort();
	}



	/**
	 * Application encoding is produced by recursive
	 * invocation on {@link #termOf}
	 * @param operand
	 * @param domain
	 * @return
	 */
	private TypedTerm applicationOf(Expression2 operand, Domain domain) {
		// Both sides are encoded in the same domain before dispatch; no implicit cast is applied
		// here, so the operand types must already agree.
		TypedTerm leftTerm = termOf(operand.getLeftOperand(), domain);
		TypedTerm rightTerm = termOf(operand.getRightOperand(), domain);
		return applicationOf(operand.getOperator(), leftTerm, rightTerm); 
	}
	
	/**
	 * Bv operations on ints with sign are considered
	 */
	private TypedTerm applicationOf(OP2 operator, TypedTerm leftOperand,
			TypedTerm rightOperand) {
		// Arithmetic and bitwise operators only; equality and comparisons are encoded as formulas
		// in binaryExpressionOf, not as terms.
		TypedTerm app = null;
        switch (operator) {
        case ADD: app = additionOf(leftOperand, rightOperand); 		break;
        case SUB: app = subtractionOf(leftOperand, rightOperand);	break;
        case MUL: app = multiplicationOf(leftOperand, rightOperand);break;
        case DIV: app = divisionOf(leftOperand, rightOperand); 		break;
        case MOD: app = moduleOf(leftOperand, rightOperand); 		break;
        case AND: app = andOf(leftOperand, rightOperand);			break;
        case OR : app = orOf(leftOperand, rightOperand);			break;
        case XOR: app = xorOf(leftOperand, rightOperand);			break;
        case EQ : assert false : operator+" binary operation not supported";
        case JOIN:assert false : operator+" binary operation not supported";
        case MEET:assert false : operator+" binary operation not supported";
        case GT : assert false : operator+" binary operation not supported";
        case GE : assert false : operator+" binary operation not supported";
        case SUBSETEQ:assert false : operator+" binary operation not supported";
		default: assert false : "Binary operator encoder is not exaustive"; return null;
		}
        return app;
	}

	/**
	 * TODO remove overflow/underflow clause,
	 * TODO make sure of it (rules in PlcPrograms for
	 * prohibition or admissance of operations with
	 * multiple types)
	 * @param leftTerm
	 * @param rightTerm
	 * @return
	 */
	private TypedTerm additionOf(TypedTerm leftTerm, TypedTerm rightTerm) {
		// Both operands must share one PLC type and the sort that sortFor gives it.
		assert leftTerm.type == rightTerm.type : "Type inconsistensy: "+leftTerm+" + "+rightTerm;
		assert astSort(leftTerm.ast).equals(sortFor(leftTerm.type)) && astSort(leftTerm.ast).equals(astSort(rightTerm.ast)) : "Sort inconsistency";
		
		PlcElementaryType type = leftTerm.type;
		Term<Bv> add = null;
		// Bit-vector addition wraps modulo two to the width: with 8 bits, 200 + 100 yields 44;
		// signed and unsigned integers share this operation.
		if (isInteger(type))add = new Term.BvAdd(leftTerm.ast, rightTerm.ast);
		else if (isBitString(type)) add = new Term.BvAdd(leftTerm.ast, rightTerm.ast);
		else if (isFloat(type)) {
			assert false : "Float addition not supported";
		}
		else {
			assert false : "Addition of illegal type (" + type + ")";
			return null;
		}
		return new TypedTerm(add, leftTerm.type);
	}
	/**
	 * Bitwise and, meant for bit strings
	 * @param leftTerm
	 * @param rightTerm
	 * @return
	 */
	private TypedTerm andOf(TypedTerm leftTerm, TypedTerm rightTerm) {
		assert leftTerm.type == rightTerm.type : "Type inconsistensy: "+leftTerm+" & "+rightTerm;
		assert astSort(leftTerm.ast).equals(sortFor(leftTerm.type)) && astSort(leftTerm.ast).equals(astSort(rightTerm.ast)) : "Sort inconsistency";
		// Restricted to bit strings by the assertion; integers are rejected.
		assert isBitString(leftTerm.type) : "And of illegal type ("+leftTerm.type+")";

		Term<Bv> and = new Term.BvAnd(leftTerm.ast, rightTerm.ast);
		return new TypedTerm(and, leftTerm.type);
	}
	
	/**
	 * (signed) 		bvsdiv
	 * (unsigned or binstring) 	bvudiv
	 * @param leftTerm
	 * @param rightTerm
	 * @return
	 */
	private TypedTerm divisionOf(TypedTerm leftTerm, TypedTerm rightTerm) {
		assert leftTerm.type == rightTerm.type : "Type inconsistensy: "+leftTerm+" / "+rightTerm;
		assert astSort(leftTerm.ast).equals(astSort(rightTerm.ast)) : "Sort inconsistency";
		PlcElementaryType type = leftTerm.type;
		Term<Bv> div = null;
		// Signedness picks the division: for 8-bit 0xFE divided by 2, the signed form gives 0xFF
		// (-1) and the unsigned form gives 0x7F (127).
		if (isInteger(type) && isSigned(type))	div = new Term.BvSDiv(leftTerm.ast, rightTerm.ast);
		else if (isInteger(type) && isUnsigned(type)) div = new Term.BvUDiv(leftTerm.ast, rightTerm.ast);
		else if (isBitString(type))	div = new Term.BvUDiv(leftTerm.ast, rightTerm.ast);// TODO in the case of bitstrings it has to be thought better
		else if (isFloat(type))	{
			assert false : "Float division not supported";
		}
		else {assert false : "Division of illegal type ("+type+")"; }
		return new TypedTerm(div, type);
	}
	
	/**
	 * (signed) 	bvsrem
	 * (unsigned)	bvurem
	 * 
	 * @param leftTerm
	 * @param rightTerm
	 * @return
	 */
	private TypedTerm moduleOf(TypedTerm  leftTerm, TypedTerm rightTerm) {
		assert leftTerm.type == rightTerm.type : "Type inconsistensy: "+leftTerm+" mod "+rightTerm;
		assert astSort(leftTerm.ast).equals(astSort(rightTerm.ast)) : "Sort inconsistency";
		PlcElementaryType type = leftTerm.type;
		Term<Bv> mod = null;
		// bvsrem takes the sign of the dividend, as the simulator's MOD does: -7 mod 3 is -1.
		if (leftTerm.type.isAnyInt() && isSigned(type)) mod = new Term.BVSRem(leftTerm.ast, rightTerm.ast);
		else if (isInteger(type) && isUnsigned(type)) mod = new Term.BvURem(leftTerm.ast, rightTerm.ast);
		else {assert false: "Division of illegal type ("+type+")";}
		return new TypedTerm(mod, type);
	}

	private TypedTerm multiplicationOf(TypedTerm leftTerm, TypedTerm rightTerm) {
		assert leftTerm.type == rightTerm.type : "Type inconsistensy: "+leftTerm+" * "+rightTerm;
		assert astSort(leftTerm.ast).equals(astSort(rightTerm.ast)) : "Sort inconsistency";
		PlcElementaryType type = leftTerm.type;
		Term<Bv> mul = null;
		// The product keeps only the low bits, which agree for signed and unsigned operands, so
		// one operation serves both; bit strings are not accepted.
		if (isInteger(type)) mul = new Term.BvMul(leftTerm.ast, rightTerm.ast);
		else if (isFloat(type))	{
			assert false : "Float multiplication not supported";
		}
		else {assert false : "Multiplication of illegal type ("+type+")";}
		return new TypedTerm(mul, type);
	}
	
	/**
	 * Bitwise or, meant for bit strings
	 * @param leftTerm
	 * @param rightTerm
	 * @return
	 */
	private TypedTerm orOf(TypedTerm leftTerm, TypedTerm rightTerm) {
		assert leftTerm.type == rightTerm.type : "Type inconsistensy: "+leftTerm+" | "+rightTerm;
		assert astSort(leftTerm.ast).equals(astSort(rightTerm.ast)) : "Sort inconsistency";
		// Restricted to bit strings by the assertion, like andOf and xorOf.
		assert isBitString(leftTerm.type) : "Or of illegal type ("+leftTerm.type+")";

		Term<Bv> and = new Term.BvOr(leftTerm.ast, rightTerm.ast);
		return new TypedTerm(and, leftTerm.type);
	}
	
	/**
	 * signed (signed-unsigned, unsigned-signed(unsigned?) are prohibited) 	bvsub
	 * unsigned or binstring (binstring??) 	bvsub
	 * @param leftTerm
	 * @param rightTerm
	 * @return
	 */
	private TypedTerm subtractionOf(TypedTerm leftTerm, TypedTerm rightTerm) {
		assert leftTerm.type == rightTerm.type : "Type inconsistensy: "+leftTerm+" - "+rightTerm;
		assert	astSort(leftTerm.ast).equals(sortFor(leftTerm.type)) &&
				astSort(leftTerm.ast).equals(astSort(rightTerm.ast)) : "Sort inconsistency";
		PlcElementaryType type = leftTerm.type;
		Term<Bv> sub = null;
		// Wrapping subtraction shared by signed and unsigned integers: with 8 bits, 3 - 5 yields
		// 0xFE, read as -2 or 254.
		if (leftTerm.type.isAnyInt()) sub = new Term.BvSub(leftTerm.ast, rightTerm.ast);
		else if (isBitString(type))	sub = new Term.BvSub(leftTerm.ast, rightTerm.ast);// TODO in the case of bitstrings it has to be thought better
		else if (isFloat(type))	{
			assert false : "Float subtraction is not supported";
		}
		else {assert false : "Subtraction of illegal type ("+type+")"; return null;}
		return new TypedTerm(sub, leftTerm.type);
	}
	
	private TypedTerm xorOf(TypedTerm leftTerm, TypedTerm rightTerm) {
		assert leftTerm.type == rightTerm.type : "Type inconsistensy: "+leftTerm+" | "+rightTerm;
		assert astSort(leftTerm.ast).equals(astSort(rightTerm.ast)) : "Sort inconsistency";
		// Restricted to bit strings by the assertion.
		assert isBitString(leftTerm.type) : "Xor of illegal type ("+leftTerm.type+")";

		Term<Bv> xor = new Term.BvXor(leftTerm.ast, rightTerm.ast);
		return new TypedTerm(xor, leftTerm.type);
	}
	
	/**
	 * Produce a term of type Bool
	 * from a boolean operand.
	 * @param operand
	 * @param domain
	 * @return
	 */
	private Term<Bool> formulaOf(PlcOperand operand, Domain domain) {
		// Builds a solver Boolean from a PLC BOOL operand: leaves become comparisons with the
		// 1-bit true numeral, and logical operators become Boolean connectives rather than
		// bit-vector operations.
		if (operand instanceof PlcOperand.Int) return formulaOfConstant((PlcOperand.Int) operand);
		else if (operand instanceof PlcOperand.AbstractValueOp) return formulaOfConstant((PlcOperand.AbstractValueOp) operand);
		else if (operand instanceof PlcOperand.VarRef) return formulaOfVariable((PlcOperand.VarRef) operand, domain);
		else if (operand instanceof PlcOperand.Expression1) return unaryExpressionOf((PlcOperand.Expression1) operand, domain);
		else if (operand instanceof PlcOperand.Expression2) return binaryExpressionOf((PlcOperand.Expression2) operand, domain);
		else if (operand instanceof PlcOperand.IntCast) return formulaOfCast((PlcOperand.IntCast) operand, domain);
		else {
			assert operand != null : "Null operand is not a formula";
			assert false : operand.getClass()+" of "+operand+" is not a Formula";
			return null;
		}
	}
	
	
	/**
	 * A cast used as a condition must target BOOL; the operand is converted with castTo before the
	 * comparison.
	 */
	private Term<Bool> formulaOfCast(IntCast operand, Domain domain) {
		TypedTerm term = termOf(operand.getOperand(), domain);
		assert operand.getElementaryType() == PlcElementaryType.BOOL : "Formula " + operand + " is not BOOL";
		TypedTerm cast = castTo(term, operand.getElementaryType());
		// The cast result must be BOOL. It is compared with a 1-bit true.
		return new Term.Eq(cast.ast, new Numeral<Bv>(ctx.BV(1), PLC_TRUE));
	}


	/**
	 * A BOOL literal yields (value = 1), so a literal 0 gives an unsatisfiable equation and a
	 * literal 1 a valid one.
	 */
	private Term.Eq formulaOfConstant(PlcOperand.Int operand) {
		TypedTerm term = constantOf(operand);
		assert term.type == PlcElementaryType.BOOL : "Formula " + operand + " is not BOOL" + " but " +operand.getElementaryType();
		Numeral<Bv> plcTrue = new Numeral<Bv>(ctx.BV(1), PLC_TRUE);
		return new Term.Eq(term.ast, plcTrue);
	}
	
	private Term.Eq formulaOfConstant(PlcOperand.AbstractValueOp operand) {
		TypedTerm term = constantOf(operand);
		assert term.type == PlcElementaryType.BOOL : "Formula " + operand + " is not BOOL";
		Numeral<Bv> plcTrue = new Numeral<Bv>(ctx.BV(1), PLC_TRUE);
		return new Term.Eq(term.ast, plcTrue);
	}

	/**
	 * Only 1-bit variables may appear as conditions; the check is on the constant's sort, not on
	 * the declared type.
	 */
	private Term.Eq formulaOfVariable(PlcOperand.VarRef operand, Domain domain) {
		Const<Bv> var = domain.variable(operand.getVar());
		Sort.Bv boolSort = ctx.BV(1);
		assert var.sort().equals(boolSort) : "Formula " + operand + " is not BOOL";
		Numeral<Bv> plcTrue = new Numeral<Bv>(boolSort, PLC_TRUE);
		return new Term.Eq(var, plcTrue);
	}
	
	/**
	 * Only logical not is a formula operator, and its operand is itself encoded as a formula.
	 */
	private Term<Bool> unaryExpressionOf(Expression1 operand, Domain domain) {
		Term<Bool> formula = formulaOf(operand.getOperand(), domain);
		Term<Bool> expression = null;
		switch (operand.getOperator()) {
		case LNOT: expression = new Term.Not(formula); break;
		default: assert false : operand + " is not a formula"; break;
		}
		return expression;
	}
	


	/**
	 * AND, OR and XOR recurse on sub-formulas; EQ, GT and GE compare terms instead, so their
	 * operands may be integers or bit strings of any width.
	 */
	private Term<Bool> binaryExpressionOf(Expression2 operand, Domain domain) {
		PlcOperand leftOperand = operand.getLeftOperand();
		PlcOperand rightOperand = operand.getRightOperand();
		Term<Bool> expression = null;
		switch (operand.getOperator()) {
		case AND: expression = conjuctionOf(leftOperand, rightOperand, domain); break;
		case OR: expression = disjunctionOf(leftOperand, rightOperand, domain); break;
		case XOR: expression = exclusiveOrOf(leftOperand, rightOperand, domain); break;
		case EQ: expression = equalityOf(leftOperand, rightOperand, domain); break;
		case GT: expression = greaterThanOf(leftOperand, rightOperand, domain); break;
		case GE: expression = greaterThanOrEqualToOf(leftOperand, rightOperand, domain); break;
		case SUBSETEQ: assert false : operand.getOperator() + " is not a supported formula"; break;
		default: assert false : operand + " is not a formula"; break;
		}
		return expression;
	}
	

	private Term.And conjuctionOf(PlcOperand leftOperand, PlcOperand rightOperand, Domain domain) {
		Term<Bool> leftFormula = formulaOf(leftOperand, domain);
		Term<Bool> rightFormula = formulaOf(rightOperand, domain);
		return new Term.And(leftFormula, rightFormula);
	}
	
	/**
	 * Equality of two same-typed terms; with BOOL operands this compares the 1-bit values
	 * directly.
	 */
	private Term.Eq equalityOf(PlcOperand leftOperand, PlcOperand rightOperand, Domain domain) {
		TypedTerm leftTerm = termOf(leftOperand, domain);
		TypedTerm rightTerm = termOf(rightOperand, domain);
		assert leftTerm.type == rightTerm.type : "Type inconsisitent equality: ("+leftOperand+") = ("+rightOperand+") are "+leftTerm.type+" and "+rightTerm.type;
		return new Term.Eq(leftTerm.ast, rightTerm.ast);
	}

	private Term.Or disjunctionOf(PlcOperand leftOperand, PlcOperand rightOperand, Domain domain) {
		Term<Bool> leftFormula = formulaOf(leftOperand, domain);
		Term<Bool> rightFormula = formulaOf(rightOperand, domain);
		return new Term.Or(leftFormula, rightFormula);
	}
	
	private Term.Xor exclusiveOrOf(PlcOperand leftOperand, PlcOperand rightOperand, Domain domain) {
		Term<Bool> leftFormula = formulaOf(leftOperand, domain);
		Term<Bool> rightFormula = formulaOf(rightOperand, domain);
		return new Term.Xor(leftFormula, rightFormula);
	}
	
	private Term<Bool> greaterThanOrEqualToOf(PlcOperand leftOperand, PlcOperand rightOperand, Domain domain) {
		TypedTerm leftTerm = termOf(leftOperand, domain);
		TypedTerm rightTerm = termOf(rightOperand, domain);
		assert leftTerm.type == rightTerm.type : "Type inconsisitent inequality: ("+leftOperand+") >= ("+rightOperand+") are "+leftTerm.type+" and "+rightTerm.type;
		PlcElementaryType type = leftTerm.type;
		Term<Bool> ge = null;
		// Signed integers use signed order, unsigned integers and bit strings unsigned order:
		// 8-bit 0xFF >= 0x01 is false when signed (-1 >= 1) and true when unsigned (255 >= 1).
		if (isInteger(type) && isSigned(type)) ge = new Term.BvSGe(leftTerm.ast, rightTerm.ast);// >= (signed)
		else if (isInteger(type) && isUnsigned(type)) ge = new Term.BvUGe(leftTerm.ast, rightTerm.ast);// >= (unsigned)
		else if (isBitString(type)) ge = new Term.BvUGe(leftTerm.ast, rightTerm.ast);//TODO lexicographical order has to be implemented
		else if (isFloat(type)) {
			assert false: "Float comparison not supported: "+leftOperand+" >= "+rightOperand;
		}
		else assert false : "Invalid type inequality: "+leftOperand+" >= "+rightOperand;
		return ge;
	}

	private Term<Bool> greaterThanOf(PlcOperand leftOperand, PlcOperand rightOperand, Domain domain) {
		TypedTerm leftTerm = termOf(leftOperand, domain);
		TypedTerm rightTerm = termOf(rightOperand, domain);
		assert leftTerm.type == rightTerm.type : "Type inconsisitent inequality: ("+leftOperand+") > ("+rightOperand+") are "+leftTerm.type+" and "+rightTerm.type;
		PlcElementaryType type = leftTerm.type;
		Term<Bool> ge = null;
		// Same split as for >=, with strict comparisons.
		if (isInteger(type) && isSigned(type)) ge = new Term.BvSGt(leftTerm.ast, rightTerm.ast);// > (signed)
		else if (isInteger(type) && isUnsigned(type)) ge = new Term.BvUGt(leftTerm.ast, rightTerm.ast);// > (unsigned)
		else if (isBitString(type)) ge = new Term.BvUGt(leftTerm.ast, rightTerm.ast);//TODO lexicographical order has to be implemented
		else if (isFloat(type)) {
			assert false: "Float comparison not supported: "+leftOperand+" > "+rightOperand;
		}
		else assert false : "Invalid type inequality: "+leftOperand+" > "+rightOperand;
		return ge;
	}

	
	/**
	 * Update the start state ({@link #startFormula}) and the loop state ({@link #loopFormula})
	 * and build the flow graph of the main block.
	 */
	private void encodeControlFlow(FunctionBlockST block) {
		// Start and loop formulas are built before the unfolding; the unfolding does not touch the
		// per-block maps they read.
		encodeStart();
		encodeLoop();
		// Every block's loop constraints go into currentConjunction first, so a variable not
		// covered by a pushed env or update keeps its loop relation in each transition, and input
		// variables, having no loop entry, stay free wherever their block's env is not pushed.
		for (FunctionBlock fb : functionBlocks.values()) currentConjunction.putAll(fb.loop);
		Point entryPoint = entryPointOf(block);
		flowGraph = encodingOfMain(entryPoint);
		// Kept for getProgram, which passes it to newTransitionRelation.
		entryOffset = block.getEntryOffset();
	}

	
	/**
	 * Substitute {@link #startFormula} with a conjunction
	 * of all starting sets from all the block in the program.
	 */
	private void encodeStart() {
		// Start equations of every block are merged by variable key; a program with none gets the
		// formula TRUE.
		Map<String, Term<Bool>> startMap = new HashMap<String, Term<Bool>>();
		for (FunctionBlock fb : functionBlocks.values()) startMap.putAll(fb.start);
		if (startMap.isEmpty()) startFormula = ctx.TRUE;
		else {
			Term.Eq[] eqs = new Term.Eq[startMap.size()];
			eqs = startMap.values().toArray(eqs);
			startFormula = new Term.And(eqs);
		}
	}
	
	/**
	 * Substitute {@link #loopFormula} with a conjunction
	 * of all loop sets from all the block in the program.
	 */
	private void encodeLoop() {
		Map<String, Term<Bool>> loopMap = new HashMap<String, Term<Bool>>();
		for (FunctionBlock fb : functionBlocks.values()) loopMap.putAll(fb.loop);	
		// timers is added last, so each timer's Q entry replaces the identity stored in that
		// timer's loop map.
		loopMap.putAll(timers);
		if (loopMap.isEmpty()) loopFormula = ctx.TRUE;
		else {
			Term[] eqs = new Term[loopMap.size()];
			eqs = loopMap.values().toArray(eqs);
			loopFormula = new Term.And(eqs);
		}
	}
	
	
	/**
	 * Encode the sequence corresponding to
	 * the called block, from its entry line to its exit point.
	 * 
	 * Calls are resolved by recursion.
	 * @param caller
	 * @param entryPoint
	 * @return
	 */
	private FlowGraph encodingOfCall(Point caller, Point entryPoint) {
		// Each call gets a fresh scope, so a block called from two sites is unfolded twice and has
		// distinct transitions per call site.
		FunctionBlock block = functionBlocks.get(entryPoint.blockKey);
		pushEnv(block);
		Map<String, Transition[]> scope = new HashMap<String, Transition[]>();
		// The caller's stored copy-back becomes the RETURN formula for the whole callee unfolding.
		Instruction returnInstruction = returns.get(caller.key);
		assert returnInstruction != null : caller + " is not a caller";
		FlowGraph res = encodingOfInstructionSequence(entryPoint, scope, returnInstruction);
		// Removed after the callee is unfolded, so transitions after the call are built without
		// the callee's identity entries.
		popEnv(block);
		return res;
	}
	
	private FlowGraph encodingOfMain(Point entryPoint) {
		FunctionBlock block = functionBlocks.get(entryPoint.blockKey);
		pushEnv(block);
		Map<String, Transition[]> scope = new HashMap<String, Transition[]>();
		// Main has no caller, so a RETURN in it is encoded with condition TRUE and no updates.
		Instruction returnInstruction = new Instruction(ctx.TRUE, Collections.emptyMap(), RETURN, null);
		FlowGraph res = encodingOfInstructionSequence(entryPoint, scope, returnInstruction);
		popEnv(block);
		return res;
	}
	
	/**
	 * Add the identity updates of the block to the current conjunction
	 * @param block
	 */
	private void pushEnv(FunctionBlock block) {
		// The block's identity equations are pushed over the loop constraints already present for
		// the same keys; popEnv removes the same keys once the block's graph is built.
		currentConjunction.putAll(block.env);
	}
	
	private void popEnv(FunctionBlock block) {
		for (String key : block.env.keySet()) currentConjunction.remove(key);
	}
	
	/**
	 * Push and Pop the update of {@code instruction}'s formula
	 * This method produce the formula for each instruction that can be performed from {@code first}
	 * according to this rule:
	 * 
	 * If {@code first} is a Jump node, the output flow graph is 
	 * encoded as follow:
	 * * Entry/Exit are the entry/exit nodes of the result of recursively encoding {@code instructions.get(first.key)}
	 *   
	 * If {@code first} is a BranchUnless node, the output flow graph is 
	 * encoded as follow:
	 * * Entry/Exit are the entry/exit nodes of the transitive closure of the encoded flow graphs following the two branches
	 * 
	 * Each time a Call is found, a new flow graph is created recursively, and the current flow graph
	 * continues after the call line.
	 */
	private FlowGraph encodingOfInstructionSequence(Point first, Map<String, Transition[]> scope, Instruction returnInstruction) {
		// Each line is unfolded at most once per scope; revisits go through flowIntoScope, which
		// reuses the stored transitions.
		assert !scope.containsKey(first.key) : "Encoding a flow graph node twice in the same scope ("+first+")";
		// instructions must hold an entry for every Point key reachable from the entry.
		Instruction[] firstInstructions = instructions.get(first.key);
		Transition[] firstTransitions = new Transition[firstInstructions.length];
		FlowGraph currentFlow = new FlowGraph();
		
		for (int i = 0; i < firstInstructions.length; i++) {
			// A RETURN branch takes its formula from the returnInstruction of the current call or
			// of main instead of its own null fields.
			if (firstInstructions[i].target == RETURN) {
				firstTransitions[i] = new Transition(formulaOfInstruction(returnInstruction), i,firstInstructions[i].instruction);
				// Labels such as key[0] and key[1] name branches for the debug printer.
				firstTransitions[i].label = first.key.concat("["+i+"]");
			} else {
				firstTransitions[i] = new Transition(formulaOfInstruction(firstInstructions[i]), i,firstInstructions[i].instruction);
				firstTransitions[i].label = first.key.concat("["+i+"]");
			}			
		}
		// Stored before any successor is unfolded, so a backward jump to this line finds these
		// transitions in scope instead of unfolding the line again.
		scope.put(first.key, firstTransitions);
		for (int i = 0; i < firstInstructions.length; i++) {
			Point target = firstInstructions[i].target;
			Transition currentTransition = firstTransitions[i];
			// All branches of the first line form the entry of this subgraph.
			currentFlow.entry.add(currentTransition);
			if (target == RETURN) {
				currentFlow.exit.add(currentTransition);
			} else if (!target.sameBlock(first)) {
				//Warning when the call site is the exit node of the graph
				FlowGraph callFlow = encodingOfCall(first, target);
				// The callee is unfolded in its own scope, then the caller resumes at the next
				// line in the current scope; the call branch leads into the callee's entry, each
				// callee exit leads into the resumed line, and the resumed part's exits become
				// this subgraph's exits.
				FlowGraph flowAfterReturn = flowIntoScope(first.nextLine(), scope, returnInstruction);
				currentTransition.next.addAll(callFlow.entry);
				for (Transition callReturn : callFlow.exit) callReturn.next.addAll(flowAfterReturn.entry);
				// Previous links for the resumed line are set here because the loop below only
				// links currentTransition's own successors.
				for (Transition returnPoint : flowAfterReturn.entry) returnPoint.previous.addAll(callFlow.exit);
				currentFlow.exit.addAll(flowAfterReturn.exit);
				
			} else {
				// Jumps, branches and fall-throughs within the same block continue here, possibly
				// into a line already in scope.
				FlowGraph flowFromNext = flowIntoScope(target, scope, returnInstruction);
				currentTransition.next.addAll(flowFromNext.entry);
				currentFlow.exit.addAll(flowFromNext.exit);
			}
			// Keeps previous links in step with next links for connectAll.
			for (Transition next : currentTransition.next) next.previous.add(currentTransition);
			
		}
		return currentFlow;
	}

	
	private FlowGraph flowIntoScope(Point first, Map<String, Transition[]> scope, Instruction returnInstruction) {
		// A line already unfolded contributes only its transitions as entry; its exits were
		// collected where it was first unfolded.
		if (scope.containsKey(first.key)) {
			FlowGraph flow = new FlowGraph();
			for (Transition transition : scope.get(first.key)) flow.entry.add(transition);
			return flow;
		}
		else return encodingOfInstructionSequence(first, scope, returnInstruction);
	}

	
	/**
	 * Conjunction of the instruction condition with
	 * {@link #currentConjunction} updated by the instruction
	 * @param instruction
	 * @return
	 */
	private Term<Bool> formulaOfInstruction(Instruction instruction) {
		// Overlays the branch's updates on the frame: for x' = y + 1 in a block whose env holds z'
		// = z, the result is condition and x' = y + 1 and z' = z and the loop constraints of
		// variables out of scope, with x's identity replaced.
		pushUpdate(instruction);
		ArrayList<Term<Bool>> formulae= new ArrayList<Term<Bool>>(currentConjunction.values().size()+1);
		formulae.add(instruction.condition);
		for (Term<Bool> formula : currentConjunction.values()) formulae.add(formula);
		// The conjunction is simplified once here; transitions keep this simplified formula.
		Term<Bool> res = new Term.And(formulae.toArray(new Term[formulae.size()])).simplify();
		// Removed right after building, so sibling branches and later lines do not see this
		// update.
		popUpdate(instruction);
		return res;
	}
	
	private void pushUpdate(Instruction instruction) {
		currentConjunction.putAll(instruction.update);
	}

	private void popUpdate(Instruction instruction) {
		for (String key : instruction.update.keySet()) currentConjunction.remove(key);
	}
	
	
	/**
	 * DEBUG
	 */
	public void printFlowGraph() {
		System.out.println("===begin_controlflow===");
		Set<Transition> printed = new HashSet<Transition>();
		for (Transition entry : flowGraph.entry) printTransition(entry, printed);
		System.out.println("===end_controlflow===");
	}
	
	/**
	 * Depth-first over next links, printing each transition once even in cyclic graphs.
	 */
	private void printTransition(Transition transition, Set<Transition> printed) {
		if (!printed.contains(transition)) {
			printTransition(transition);
			printed.add(transition);
			for (Transition next : transition.next) printTransition(next, printed);
		}
			
	}
	
	private void printTransition(Transition transition) {
		for (Transition prev : transition.previous) System.out.print(prev.label+", ");
		System.out.print(" -> "+transition.label+" -> ");
		for (Transition next : transition.next) System.out.print(next.label+", ");
		System.out.print("\n");
	}
	/** 
	 * END DEBUG
	 */
	
	
	@Override
	protected Set<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation> newLineTransitionRelationsSet() {
		return super.newLineTransitionRelationsSet();
	}
	
	protected SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation
	newLineTransitionRelation(Pair<Integer, Integer> id, Set<SMTConcreteVariable<?>> variables,
							  Set<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation> previous, Term<Bool> formula,
							  Set<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation> next, Pair<Integer, PlcIRInstruction> instruction) {
		// The instruction pair, if any, is wrapped in a one-element list; the loop relation passes
		// null and gets an empty list.
		assert states != null;
		List<? extends Pair<Integer, PlcIRInstruction>> instructions;
		if (instruction == null) instructions = Collections.emptyList();
		else instructions = Collections.singletonList(instruction);
		return super.newLineTransitionRelation(states, id, variables, previous, formula, next, instructions);
	}
	


	/**
	 * get Program
	 */
	private SMTConcreteProgram getProgram() {
		// Triples are rebuilt from scratch for this program.
		triplesMap.clear();

		
		// Every declared variable, timer members included, belongs to every relation and to the
		// state domain.
		outputVariables = toSMTVariableSet(variables);
		// Must precede triple creation, since newLineTransitionRelation asserts that states is
		// set.
		states = newStateDomain(outputVariables);
		
		Set<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation> entry = newLineTransitionRelationsSet();
		Integer entryId = preIdOf(flowGraph.entry);
		for (Transition transition : flowGraph.entry) {
			// Creating the entry triples recursively creates triples for every reachable
			// transition, numbering successor sets as it goes.
			PlcSMTTransitionTriple triple = newTripleOf(entryId, transition, (Set) outputVariables);
			entry.add(triple.it);
		}

		Set<SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation> exit = newLineTransitionRelationsSet();
		// Read after all triples exist, since getExitId looks exit transitions up in triplesMap.
		Integer exitId =  getExitId();
		exitLine = exitId;
		// The loop relation goes from the exit id back to 0 under loopFormula, with the exit
		// relations as previous and the entry relations as next.
		SMTConcreteTransitionRelation.SMTConcreteLineTransitionRelation loop = newLineTransitionRelation(new ArrayPair<Integer>(exitId, entryId), (Set) outputVariables, exit, loopFormula, entry, null);

		//Connect with the loop
		for (Transition transition : flowGraph.exit) {
			PlcSMTTransitionTriple triple = existingTripleOf(transition);
			exit.add(triple.it);
			triple.next.add(loop);
		}
		
		// Wires the prev and next sets of every triple from the Transition links; the loop
		// relation was added to the exit triples before and is added to the entry triples after.
		connectAll();
		
		// Connect the entry transitions back to the loop
		for (Transition transition : flowGraph.entry) {
			PlcSMTTransitionTriple triple = existingTripleOf(transition);
			triple.prev.add(loop);
		}


		SMTConcreteStateSet start = newStateSet(states,entryId, startFormula);
		
		return newProgram(states, start, newTransitionRelation(entry, entryOffset));
	}

	private Integer getExitId() {
		Integer exitId = null; 
		for (Transition transition : flowGraph.exit) {
			PlcSMTTransitionTriple triple = existingTripleOf(transition);
			// Main exit transitions are RETURN branches with empty successor sets, which preIdOf
			// maps to one id; the assertion checks that they agree.
			if (exitId == null) exitId = triple.it.lineTransition().right();
			else { 
				assert exitId.equals(triple.it.lineTransition().right()) : "Inconsistent id";
			}
		}
		return exitId;
	}


	private Set<SMTConcreteVariable<? extends Sort>> toSMTVariableSet(Map<String, Variable<? extends Sort>> input) {
		Set<SMTConcreteVariable<? extends Sort>> output = new HashSet<SMTConcreteVariable<? extends Sort>>();
		for (Map.Entry<String, Variable<? extends Sort>> e : input.entrySet()) {
			// Bit-vector and Boolean variables are both accepted here; the timer's ON flag is the
			// Boolean case.
			if (e.getValue().pre.sort() instanceof Bv) {
				output.add(newVariable(e.getKey(), (Const<Bv>) e.getValue().pre, (Const<Bv>) e.getValue().post));
			} else if (e.getValue().pre.sort() instanceof Bool) {
				output.add(newVariable(e.getKey(), (Const<Bool>) e.getValue().pre, (Const<Bool>) e.getValue().post));
			} else {
				assert false : "unsupported sort";
			}
		}
		return output;
	}
	
	
	private PlcSMTTransitionTriple tripleOf(Integer preId, Transition transition, Set<SMTConcreteVariable<?>> variables) {
		// Shared successors and cycles reuse the triple already made instead of creating a second
		// one.
		if (triplesMap.containsKey(transition)) return existingTripleOf(transition);
		else return newTripleOf(preId, transition, variables);
	}
	

	private PlcSMTTransitionTriple existingTripleOf(Transition transition) {
		assert triplesMap.containsKey(transition) : "The triple does not exist";
		return triplesMap.get(transition);
	}
	

	/**
	 * Create the triple of the transition and, recursively,
	 * the triples of all the transitions following it
	 * @param preId
	 * @param transition
	 * @param variables
	 * @return
	 */
	private PlcSMTTransitionTriple newTripleOf(Integer preId, Transition transition, Set<SMTConcreteVariable<?>> variables) {
		assert !triplesMap.containsKey(transition) : "The triple already exists";
		// The post id is the id of this transition's successor set, so the successors created
		// below get it as their pre id and relations meet at shared line ids.
		Integer postId = preIdOf(transition.next);
		PlcSMTTransitionTriple triple = new PlcSMTTransitionTriple(preId, postId, (Set) variables, transition.formula, transition.instruction);
		// Registered before recursing, so a cycle back to this transition is resolved by tripleOf
		// through existingTripleOf.
		triplesMap.put(transition, triple);
		
		for (Transition next : transition.next) tripleOf(postId, next, variables);
		return triple;
	}

	private Integer preIdOf(Set<Transition> next) {
		if (!preIdMap.containsKey(next)) {
			Integer newId;
			// Identity test against the main entry set; later lookups of a set with the same
			// content, such as a jump back to the entry line, find 0 through the map.
			if (next == flowGraph.entry) newId = ENTRYLINE;
			else {
				assert currentId != ENTRYLINE;
				newId = currentId;
				currentId++;
			}
			preIdMap.put(next, newId);
			return newId;
		}
		else return preIdMap.get(next);

	}
	
	private void connectAll() {
		// Every previous and next Transition link becomes a link between the matching relations,
		// and the assertions check that connected relations meet at the same line id.
		for (Map.Entry<Transition, PlcSMTTransitionTriple> e : triplesMap.entrySet()) {
			for (Transition prev : e.getKey().previous) {
				PlcSMTTransitionTriple from = triplesMap.get(prev);
				PlcSMTTransitionTriple to = e.getValue();
				to.prev .add(from.it);
				assert from.it.lineTransition().right().equals(to.it.lineTransition().left()) : "to -> from Inconsistent id";
			}
			for (Transition next : e.getKey().next) {
				PlcSMTTransitionTriple from = e.getValue();
				PlcSMTTransitionTriple to = triplesMap.get(next);
				from.next.add(to.it);
				assert from.it.lineTransition().right().equals(to.it.lineTransition().left()) : "from -> to Inconsistent id";
			}			
		}
		
	}
	
	
	private PlcSMTInitialState getInitialState() {
		Set<SMTConcreteAtomicProposition> label = new HashSet<SMTConcreteAtomicProposition>();
		// Each initialization equation becomes a proposition with post formula TRUE; the label
		// covers variables of every storage class, unlike startFormula.
		for (Term.Eq init : uniqueInitialState.values()) label.add(newAtomicProposition(outputVariables, init, ctx.TRUE));
		return new PlcSMTInitialState(label);
	}



	/**
	 * Position in the scope object.
	 * Each {@code line} inside {@code scope} is assumed to be well addressed.
	 * If {@code scope} is built-in, {@code line} can be null;
	 */
	private class Point {
		/**
		 * Fully qualified name of the block that owns the line.
		 */
		public final String blockKey;
		public final Integer line;
		public final String key;
		
		public Point(String blockKey, Integer pc) {
			this.blockKey = blockKey;
			this.line = pc;
			// Example: block key Main and pc 26 give the key Main.1a, the form used to store and
			// look up instructions.
			this.key = blockKey+"."+Integer.toHexString(pc);
		}
		
		/**
		 * Built-in entry points have no line, and their key is the bare block name.
		 */
		public Point(String builtInBlockKey) {
			this.blockKey = builtInBlockKey;
			this.key = builtInBlockKey;
			this.line = null;
		}
		
		@Override
		public String toString() {
			return blockKey+" (0x"+Integer.toHexString(line)+")";
		}

		/**
		 * Fall-through successor; only valid for points that have a line.
		 */
		public Point nextLine() {
			assert line != null : "Cannot move point in built-in block";
			return new Point(blockKey, line+1);
		}

		public Point goToLine(Integer line) {
			assert line != null : "Cannot move point in built-in block";
			return new Point(blockKey, line);
		}
		
		/**
		 * Reaching a point in a different block as a branch target marks a call.
		 */
		public boolean sameBlock(Point other) {
			return blockKey.equals(other.blockKey);
		};
	}

	/**
	 * Pre-state and post-state constants of one variable key.
	 */
	private class Variable<S extends Sort> {
		final Const<S> pre;
		final Const<S> post;
		
		public Variable(Const<S> pre, Const<S> post) {
			this.post = post;
			this.pre = pre;
		}
	}
	
	/**
	 * A type aware term.
	 */
	private class TypedTerm {
		/**
		 * Always a bit vector, never a solver Boolean; BOOL values are 1-bit vectors.
		 */
		public Term<Bv> ast;
		public PlcElementaryType type;//terminal
		public TypedTerm(Term<Bv> ast, PlcElementaryType type) {
			this.ast = ast;
			this.type = type;
			assert ast != null : "Null ast is illegal in a term"; 
			// Every TypedTerm checks that its sort is sortFor(type), so casts and operators can
			// read the width from the type.
			assert ast.sort().equals(sortFor(type)) : "Type inconsistent typedTerm: "+this;
		}
		
		@Override
		public String toString() {
			return "("+ast.toString()+","+type+")";
		}
	}
	
	
	/**
	 * One branch of an encoded line: taken when condition holds, applying update and moving to
	 * target; target is null (RETURN) for returns.
	 */
	private class Instruction  {
		public Term<Bool> condition;
		/**
		 * Keyed by variable key; each value is an equation over post-state constants that replaces
		 * that key's frame constraint.
		 */
		public Map<String, Term<Bool>> update; //Parallel updates
		public Point target;
		/**
		 * Line and IR instruction attached to the relation built from this branch; null for
		 * branches without a source instruction.
		 */
		public Pair<Integer, PlcIRInstruction> instruction;

		public Instruction(Term<Bool> condition, Map<String, Term<Bool>> update, Point target,
				Pair<Integer, PlcIRInstruction> instruction) {
			this.condition = condition;
			this.update = update;
			this.target = target;
			this.instruction = instruction;
		}

		@Override
		public String toString() {
			return "when "+condition+" do "+update.values()+" then "+target;
		}
	}

		
	
	
	/**
	 * Uniquely identifies a transition.
	 * Totally ordered by {@link #order}
	 */
	private static class Transition {
		/**
		 * Orders the branches of one line by index; since successor sets use it, two distinct
		 * transitions with the same index in one set would compare equal, which the assertion
		 * guards against.
		 */
		static Comparator<Transition> ORDERCOMPARATOR = new Comparator<Transition>() {
			@Override
			public int compare(Transition o1, Transition o2) {
				assert o1 == o2 || !o1.order.equals(o2.order) : "Different transitions with same order. Do not use the SortedSet";
				return o1.order.compareTo(o2.order);
			}
		};
		/**
		 * Predecessors in the unfolded graph; filled by encodingOfInstructionSequence and read by
		 * connectAll and the debug printer.
		 */
		Set<Transition>  previous = new HashSet<Transition>();
		final Term<Bool> formula;
		/**
		 * Successors ordered by branch index, so a BranchUnless successor set lists the
		 * fall-through before the jump.
		 */
		Set<Transition>   next = new TreeSet<Transition>(ORDERCOMPARATOR);
		String 		label;
		/**
		 * Branch index within its line.
		 */
		final Integer order;
		final Pair<Integer, PlcIRInstruction> instruction;
		
		
		public Transition(Term<Bool> formula, Integer order,
				Pair<Integer, PlcIRInstruction> instruction) {
			this.formula = formula;
			this.order = order;
			this.instruction = instruction;
		}

		
		@Override
		public String toString() {
			return label;
		}
	}


	/**
	 * Entry and exit transitions of an encoded instruction sequence
	 */
	private class FlowGraph {
		/**
		 * entry holds the transitions of the first line unfolded; exit holds the RETURN
		 * transitions reached in this scope.
		 */
		Set<Transition> entry = new HashSet<Transition>();
		Set<Transition> exit = new HashSet<Transition>();
	}
	
	
	/**
	 * Line transition relation of a transition,
	 * together with its previous and next relations
	 */
	private class PlcSMTTransitionTriple {
		/**
		 * prev and next are created empty and passed to the relation; connectAll and getProgram
		 * fill them afterwards.
		 */
		Set<SMTConcreteLineTransitionRelation> prev;
		SMTConcreteLineTransitionRelation it;
		Set<SMTConcreteLineTransitionRelation> next;
		
		public PlcSMTTransitionTriple(Integer preId, Integer postId,
					Set<SMTConcreteVariable<? extends Sort>> variables, Term<Bool> formula,
					Pair<Integer, PlcIRInstruction> instruction) {
			prev = newLineTransitionRelationsSet();
			next = newLineTransitionRelationsSet();
			it    = newLineTransitionRelation(new ArrayPair<Integer>(preId, postId), (Set) variables, prev, formula, next, instruction);
		}
	}
	
	/**
	 * Initial state at line -1, labelled only by the initialization propositions.
	 */
	private class PlcSMTInitialState implements SMTState {
		
		private final Set<SMTConcreteAtomicProposition> label;
		
		PlcSMTInitialState (Set<SMTConcreteAtomicProposition> label){
			this.label=label;
		}
		
		@Override
		public Set<? extends SMTAtomicProposition> label() {
			return label;
		}
		
		@Override
		public Integer line() {
			return PlcSMTEncoder.INITIALSTATELINE;
		}
		
	}

	/**
	 * Lets one operand encoder serve both sides of a transition by choosing pre-state or
	 * post-state constants.
	 */
	private abstract class Domain {
		/**
		 * This method is overridden in POSTVARIABLES
		 * and PREVARIABLES objects
		 * @param plcVariable
		 * @return
		 */
		abstract Const<Bv> variable(PlcVariable plcVariable);
		
		/**
		 * Looks the variable up by fully qualified name and insists on a bit-vector sort, so the
		 * timer's Boolean ON cannot be referenced through an operand.
		 */
		protected Variable<Bv> variableOf(PlcVariable plcVariable) {
			assert variables.containsKey(keyOf(plcVariable)) : "Variable of "+keyOf(plcVariable)+" was not encoded";
			Variable<?> var = variables.get(keyOf(plcVariable));
			assert var.pre.sort() instanceof Bv : "A plc variable was assumed to be of sort Bv";
			return (Variable<Bv>)variables.get(keyOf(plcVariable));
		}
		
	}

}
