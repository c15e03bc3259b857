/*
 * Candidate exclusion for CTL counterexamples: builds CTL formulas stating that passing a set of
 * instruction coverage variables under given preconditions never violates the checked property,
 * and checks each with a fresh on-the-fly CTL model checker. The constructor stores a
 * CTLErrorLogicSupport in the inherited logicSupport field, which supplies the bad intermediate
 * trace. Known non-input values form the global precondition under AG, and known input values form
 * the local precondition inside AX. checkESF returns the coverage positions of the instructions on
 * the failing step of the new counterexample, or an empty list when the formula holds.
 */
package arcade.simulator.plc.errorlocalizationRef.exclusion;

import arcade.modelchecker.Counterexample;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.modelchecker.ModelcheckingResult;
import arcade.modelchecker.onthefly.ctl.OnTheFlyCtlController;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.EntryPoint;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.errorlocalizationRef.CounterExampleUtils;
import arcade.simulator.plc.errorlocalizationRef.implLogics.CTLErrorLogicSupport;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.util.parameters.MapParameterSource;
import arcade.util.parameters.ParameterSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class CandExclCTLController.
 */
public class CandExclCTLController extends CandExclusionController<CTLErrorLogicSupport> {

	/* prefix for the instruction coverage variables. */
	protected static final String INSTR_IDENT = "__INSTR_";

	/**
	 * Casts the formula to CtlFormula, so a counterexample with any other formula type fails here
	 * with ClassCastException.
	 */
	public CandExclCTLController(Counterexample counterexample) {
		super(counterexample);
		logicSupport = new CTLErrorLogicSupport((CtlFormula) counterexample.getFormula());
	}

	@Override
	protected List<IntermediateState> getSingleBadIntermediateTrace() {
		// Delegates to the CTL logic support, which derives the trace from the stored
		// counterexample.
		return logicSupport.resolveBadIntermediateTrace(this.counterexample);
	}

	/**
	 * Example with precondGlob "a=1", precondLoc "i=TRUE" and E=[3,5] gives, spacing aside, AG(
	 * (a=1) => AX ( ( (i=TRUE) & ( __INSTR_3 c __INSTR_5 ) ) => ! φ)), where c is the
	 * conjunction's string form and φ is the property.
	 */
	@Override
	protected String makeESF(String precondLoc, String precondGlob, List<Integer> E, Conjunction c) {
		// AG( (precondGlob) => AX ( ( (precondLoc) & ( x1 c x2 c .. ) ) => ! ctl ) )
		String result = "AG( ";

		// Without a global precondition, neither the guard nor AX is emitted, and the matching
		// closing parenthesis at the end is skipped as well.
		if (!precondGlob.equals("")) {
			result += "(" + precondGlob + ") ";

			result += " => AX ( ";
		}

		result += " ( ";
		if (!precondLoc.equals("")) {
			result += "(" + precondLoc + ") & ";
		}
		result += " ( ";
		for (int i = 0; i < E.size(); i++) {
			// The last index closes both inner groups and adds the implication, so E needs at
			// least one element.
			if (i == E.size() - 1) {
				result += " " + INSTR_IDENT + E.get(i) + " ) ) => ";
			} else {
				result += " " + INSTR_IDENT + E.get(i) + " " + c;
			}
		}
		// The property is negated in a string form rebuilt from its root node and atomic
		// propositions.
		result += "! " + CounterExampleUtils.makeStringRepresentation(((CtlFormula) counterexample.getFormula()).getCTLTreeRootNode(), counterexample.getFormula().getAtomics());

		result += ")";

		if (!precondGlob.equals("")) {
			result += ")";
		}
		return result;
	}

	/**
	 * Transforms the non-input program variables with a known value into a conjunction {@code x=v1 & y=v2}.
	 * 
	 * @param vars
	 *            The variables that have to be transformed into a precondition
	 * @return specified precondition
	 */
	@Override
	protected String makePreCondGlob(List<PlcVariable> vars) {
		String res = "";
		if (!vars.isEmpty()) {
			for (PlcVariable var : vars) {
				// Skips inputs, values for which checkTop holds, and variables at internal source
				// positions.
				if (!checkTop(var.makeRValue()) && !var.getStorageType().equals(StorageClass.INPUT)) {
					if (!var.getSourcePosition().isInternal()) {
						res += " & " + variableIdentifierMap.get(var) + "=" + prettyPrint(var.makeRValue());
					}
				}
			}
			// Each kept variable adds " & name=value", so substring(2) drops the leading
			// ampersand: " & a=1 & b=2" becomes " a=1 & b=2".
			if (res.length() > 0) {
				// cut the leading ' &'
				return res.substring(2);
			} else {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Transforms the input variables with a known value into a conjunction {@code x=v1 & y=v2}.
	 *
	 * @param vars
	 *            The variables that have to be transformed into a precondition
	 * @return specified precondition
	 */
	@Override
	protected String makePreCondLoc(List<PlcVariable> vars) {
		String res = "";
		if (!vars.isEmpty()) {
			for (PlcVariable var : vars) {
				// Same filter as the global precondition, except that only input variables are
				// kept.
				if (!checkTop(var.makeRValue()) && var.getStorageType().equals(StorageClass.INPUT)) {
					if (!var.getSourcePosition().isInternal()) {
						res += " & " + variableIdentifierMap.get(var) + "=" + prettyPrint(var.makeRValue());
					}
				}
			}
			if (res.length() > 0) {
				// cut the leading ' &'
				return res.substring(2);
			} else {
				return "";
			}
		} else {
			return "";
		}

	}

	@Override
	protected List<Integer> checkESF(String formula) {

		// Uses the counterexample's own entry point, so the new check runs on the same program.
		ModelCheckerParameters parameters = generateParameters(formula, this.counterexample.getHardwareSimulator().getParameters().entryPoint);

		OnTheFlyCtlController controller = new OnTheFlyCtlController(parameters);
		ModelcheckingResult res = controller.run();
		// formula is true
		if (res.getStatistics().getModelCheckingResult().isTrue()) {
			return new ArrayList<Integer>();
		}

		Counterexample e = res.getCounterexample();
		List<Integer> result = new ArrayList<Integer>();
		CounterExampleState cur = (CounterExampleState) e.getStateSpace().getInitialState();
		CounterExampleState succ;

		// For invariants, the search follows first successors until the root formula is false in a
		// state and returns only that step's instructions; a path with no such state yields an
		// empty list.
		if (((CtlFormula) e.getFormula()).isInvariant()) {
			while (cur.getSuccessors().length > 0) {

				succ = (CounterExampleState) e.getStateSpace().getState(cur.getSuccessors()[0]);
				if (succ.getFormulaStatus()[((CtlFormula) e.getFormula()).getCTLTreeRootNode().formulaElementID].isFalse()) {
					List<IntermediateState> trace = cur.getIntermediateTraceTo(succ);
					List<Integer> lines = new ArrayList<>();
					// Starts at index 1, so the first intermediate state's instruction is not
					// reported.
					for (int i = 1; i < trace.size(); i++) {
						lines.add(trace.get(i).getInstr().getCoveragePosition());
					}
					result.addAll(lines);
					return result;
				}
				cur = (CounterExampleState) e.getStateSpace().getState(cur.getSuccessors()[0]);
			}

			return result;
		} else {
			// For other formulas, the last step of the first-successor path is used; source stays
			// one state behind cur.
			CounterExampleState source = cur;
			while (cur.getSuccessors().length > 0) {

				source = cur;
				cur = (CounterExampleState) e.getStateSpace().getState(cur.getSuccessors()[0]);

			}
			List<IntermediateState> trace = source.getIntermediateTraceTo(cur);
			List<Integer> lines = new ArrayList<>();
			for (int i = 1; i < trace.size(); i++) {
				lines.add(trace.get(i).getInstr().getCoveragePosition());
			}
			result.addAll(lines);
			return result;
		}
	}

	/**
	 * Defaults are loaded first and the explicit puts override them, so the order of these calls
	 * matters.
	 */
	protected ModelCheckerParameters generateParameters(String formula, EntryPoint<?> entryPoint) {
		MapParameterSource parameters = new arcade.util.parameters.MapParameterSource();
		parameters.putAll(ParameterSource.getDefaults(ModelCheckerParameters.class));
		parameters.putAll(ParameterSource.getDefaults(PlcSimulatorParameters.class));

		parameters.put("PlcSimulatorParameters.entryPoint", entryPoint);

		parameters.putAll(ParameterSource.getDefaults(StaticAnalyzerParameters.class));
		parameters.put("ModelCheckerParameters.staticAnalyzerParameters", parameters.createParameters(StaticAnalyzerParameters.class));
		parameters.put("StaticAnalyzerParameters.slicingEnabled", true);

		parameters.put("ModelCheckerParameters.formula", formula);
		parameters.put("PlcSimulatorParameters.refineAllVariables", true);
		parameters.put("PlcSimulatorParameters.doNotStoreInputs", true);
		parameters.put("PlcSimulatorParameters.generateInstructionCoverageVariables", true);
		parameters.put("PlcSimulatorParameters.generateInstructionCoverageVariables", true);
		// Created after the PlcSimulatorParameters settings above, so the program's simulator
		// parameters pick up the refinement, input-storage and coverage-variable flags.
		Object test = parameters.createParameters(entryPoint.getProgram().getSimulatorParametersClass());
		
		parameters.put("ModelCheckerParameters.simulatorParameters", test );
		return parameters.createParameters(ModelCheckerParameters.class);

	}

}
