/*
 * Builds and holds the SMT encoding of the main PLC function block for later model checking
 * queries. The constructor maps variables to memory and then runs preProcess, which encodes the
 * program, initial state and exit line, indexes the encoded variables by identifier, and replaces
 * the program with its basic-block closure. All results live in one SharedResources object whose
 * monitor guards preprocessing and every accessor, so a read that runs while preProcess holds the
 * lock waits for both steps.
 */
package arcade.simulator.plc.st.smt_old;

import arcade.modelchecker.Formula;
import arcade.modelchecker.atomics.Atomic;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.simulator.smt.SMTConcreteAtomicProposition;
import arcade.simulator.smt.SMTConcreteProgram;
import arcade.simulator.smt.SMTConcreteVariable;
import arcade.simulator.smt.SMTContext;
import arcade.simulator.smt.SMTState;
import arcade.simulator.smt.SMTVariable;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.util.StringUtil;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PlcSMTHardware extends PlcGenericHardware {

	/**
	 * Groups everything preprocessing writes; its instance doubles as the lock.
	 */
	private class SharedResources {
		PlcSMTEncoder encoder;
		PlcSMTClosure closure;
		SMTConcreteProgram smtProgram;
		SMTState initialState;
		Integer exitLine;
		Map<String,SMTConcreteVariable<?>> identifierToVariable = new HashMap<>();
	}
	
	private SharedResources sharedResources = new SharedResources();
	private SMTContext context;

	public PlcSMTHardware(SMTContext context, PlcSimulatorParameters parameters, PlcProgram program, StaticAnalysisResult saResult) {
		super(parameters, program, saResult);
		// Checked only when assertions are enabled.
		assert parameters.SMTPredicateAbstraction : "SMT Predicate asbtraction (PA) must be enabled";
		this.mapVariablesToMem(program.getMainProgramOrganizationType());
		// The context must be set before preProcess, because encoding and closure both pass it on.
		this.context = context;
		preProcess();
	}

	/************************
	 * PRE PROCESSING
	 ************************/
	
	Thread parallelPreProcess() {
		// Reruns preprocessing on a new thread; the caller gets the started thread and can join
		// it.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				preProcess();
			}
		});
		t.start();
		return t;
	}
	
	void preProcess() {
		// Holding the lock across both steps keeps readers from seeing the encoded program before
		// the closure replaces it.
		synchronized(sharedResources) {
			applyEncoding();
			applyClosure();
		}
	}
	
	private void applyEncoding() {
		sharedResources.encoder = new PlcSMTEncoder(context);
		PlcSTProgramOrganizationUnit.FunctionBlockST main = (PlcSTProgramOrganizationUnit.FunctionBlockST)getMainProgramOrganizationInstance();
		sharedResources.smtProgram = sharedResources.encoder.encode(main);
		sharedResources.initialState = sharedResources.encoder.encodeInitialState();
		sharedResources.exitLine = sharedResources.encoder.getExitLine(); 
		// Entries are never cleared, so a rerun only adds or overwrites; a duplicate identifier
		// keeps the last variable seen.
		Set<SMTConcreteVariable<?>> symbolicDomain = sharedResources.smtProgram.states().variables();
		for (SMTConcreteVariable<?> variable : symbolicDomain) {
			sharedResources.identifierToVariable.put(variable.identifier(), variable);
		}
		System.out.println("(1) Encoding applied!");
	}

	private void applyClosure() {
		sharedResources.closure = new PlcSMTClosure.PlcSMTBasicBlockEncoding(context);
		// The closure result replaces the encoded program, while the identifier index built above
		// keeps the variables of the encoded program.
		sharedResources.smtProgram = sharedResources.closure.apply(sharedResources.smtProgram);
		System.out.println("(2) Closure applied!");
	}
	
	/************************
	 * GETTERS
	 ************************/
	
	public SMTConcreteProgram getConcreteProgram() {
		synchronized(sharedResources) {
			return sharedResources.smtProgram;
		}
	}

	public SMTState getInitialState() {
		synchronized(sharedResources) {
			return sharedResources.initialState;
		}
	}
	
	/************************
	 * FOR DEBUGGING
	 ************************/
	
	private void dump(PlcSTProgramOrganizationUnit.FunctionBlockST block) {
		// Numbers instructions from the block's entry offset, so with offset 10 the third
		// instruction is shown as 12.
		int entryOffset = block.getEntryOffset();
		int i = 0;
		for (PlcIRInstruction instr : block.instructions) {
			System.out.println(StringUtil.rightJustify(""+(entryOffset+i++), ' ', 4) + "   " + instr);
		}
	}
	
	@SuppressWarnings("unchecked")
	public Term<Sort.Bool> encode(Formula formula, SMTVariable<Sort.Bool>[] atomicPropositions) {
		synchronized(sharedResources) {
			return sharedResources.encoder.encode(formula, atomicPropositions);
		}
	}

	public SMTConcreteAtomicProposition encode(Atomic atomicProposition) {
		synchronized(sharedResources) {
			return sharedResources.encoder.encode(atomicProposition);
		}
	}

	public SMTConcreteVariable<?> getVariable(String identifier) {
		synchronized(sharedResources) {
			// Returns null for an identifier that was not encoded.
			return sharedResources.identifierToVariable.get(identifier);
		}
	}
	
	public Integer getExitLine() {
		synchronized(sharedResources) {
			return sharedResources.exitLine;
		}
	}
}
