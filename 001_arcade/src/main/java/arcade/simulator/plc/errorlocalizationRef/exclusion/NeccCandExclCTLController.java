/*
 * Narrows a counterexample's fault candidates to those needed for the failure, using repeated CTL
 * model checking. conduct seeds the candidates with the coverage position of each instruction on
 * the bad trace and then loops. In each round makeESF builds an AG formula requiring the listed
 * instructions whenever the checked property fails, and checkESF model-checks it. A failing check
 * returns the candidates missing from the first violating path, and those are dropped; a holding
 * check ends the loop. currentCandidate carries the candidate list from conduct into checkESF, so
 * it has to be set before each check.
 */
package arcade.simulator.plc.errorlocalizationRef.exclusion;

import arcade.modelchecker.Counterexample;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.modelchecker.ModelcheckingResult;
import arcade.modelchecker.onthefly.ctl.OnTheFlyCtlController;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.errorlocalizationRef.CounterExampleUtils;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocCanceledException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;

import java.util.ArrayList;
import java.util.List;

public class NeccCandExclCTLController extends CandExclCTLController {

    /**
     * Snapshot of the candidates under test; checkESF reads it to decide which lines the violating
     * path did not execute.
     */
    private List<Integer> currentCandidate;

    public NeccCandExclCTLController(Counterexample counterexample) {
        super(counterexample);
    }

    /* (non-Javadoc)
     * @see arcade.simulator.plc.errorlocalizationRef.ErrorLocalizationController#conduct()
     */
    @Override
    public ErrorLocResult conduct() throws ErrorLocException {
        //Compute counterexample trace
        List<IntermediateState> eTrace = getSingleBadIntermediateTrace();
        // Candidates keep trace order and may repeat a position when an instruction runs more than
        // once.
        List<Integer> errorCandidates = new ArrayList<>();
        eTrace.forEach(is -> {
            if (is.getInstr() != null) {
                errorCandidates.add(is.getInstr().getCoveragePosition());
            }
        });
        List<Integer> current = new ArrayList<>();
        boolean convergence = false;
        current.addAll(errorCandidates);

        while (!convergence) {
            // An empty list means every candidate was excluded; the check after the loop turns
            // this into an exception.
            if (current.isEmpty()) {
                break;
            }
            if (monitor.isPresent() && monitor.get().isCanceled()) {
                throw new ErrorLocCanceledException(null);
            }
            // No preconditions are passed, so every input is considered; AND requires all
            // remaining candidates to execute.
            String esf = makeESF("", "", current, Conjunction.AND);
            //Set current candidate for further CTL processing
            currentCandidate = new ArrayList<>();
            currentCandidate.addAll(current);

            // An empty answer ends the loop, either because the formula held or because the
            // formula is not an invariant.
            List<Integer> r = checkESF(esf);
            if (r.isEmpty()) {
                convergence = true;
                continue;
            }
            // Each non-empty answer holds only members of currentCandidate, which equals current,
            // so every such round shrinks the list and the loop terminates.
            current.removeIf(i -> r.contains(i));
        }
        if (current.isEmpty()) {
            throw new ErrorLocException("Fault candidate consists of multiple lines. Not supported yet");
        }
        List<List<Integer>> finRes = new ArrayList<>();
        finRes.add(current);
        return makeErrorStates(finRes, eTrace);
    }

    @Override
    protected String makeESF(String precondLoc, String precondGlob, List<Integer> E, Conjunction c) {
        assert precondLoc.isEmpty() : "Yet in research state. Not implemented for conditional faults";
        // With E = [3, 7] and AND this builds "AG( ! P=> (  __INSTR_3 & __INSTR_7 ) )", where P is
        // the printed property; conduct only calls it with a non-empty E.
        String result = "AG( ";
        result += "! " + CounterExampleUtils.makeStringRepresentation(
                ((CtlFormula) counterexample.getFormula()).getCTLTreeRootNode(),
                counterexample.getFormula().getAtomics()
        );
        result += "=>";
        result += " ( ";
        for (int i = 0; i < E.size(); i++) {
            if (i == E.size() - 1) {
                result += " " + "__INSTR_" + E.get(i) + " ) ";
            } else {
                result += " " + "__INSTR_" + E.get(i) + " " + c;
            }
        }
        result += ")";
        return result;
    }

    @Override
    protected List<Integer> checkESF(String esf) {
        ModelCheckerParameters parameters = generateParameters(esf,
                counterexample.getHardwareSimulator().getParameters().entryPoint);
        OnTheFlyCtlController controller = new OnTheFlyCtlController(parameters);
        ModelcheckingResult res = controller.run();
        // A holding formula means the remaining candidates always execute on failure, so nothing
        // is excluded.
        if (res.getStatistics().getModelCheckingResult().isTrue()) {
            return new ArrayList<>();
        }
        Counterexample e = res.getCounterexample();
        List<Integer> result = new ArrayList<>();
        // Only the first successor of each state is followed, so a single path of the
        // counterexample is examined.
        CounterExampleState cur = ((CounterExampleState) e.getStateSpace().getInitialState());
        if (((CtlFormula) e.getFormula()).isInvariant()) {
            /*
             * Search one single state with bad valuation
             */
            while (cur.getSuccessors().length > 0) {
                CounterExampleState succ = ((CounterExampleState) e.getStateSpace().getState(cur.getSuccessors()[0]));
                // The first state whose root formula is false is the violation; the instructions
                // on the step into it are compared with the candidates.
                if (succ.getFormulaStatus()[((CtlFormula) e.getFormula()).getCTLTreeRootNode().formulaElementID].isFalse()) {
                    List<IntermediateState> trace = cur.getIntermediateTraceTo(succ);
                    //Skip initial elements
                    List<Integer> lines = new ArrayList<>();
                    for (int i = 1; i < trace.size(); i++) {
                        lines.add(trace.get(i).getInstr().getCoveragePosition());
                    }
                    // Candidates the violating step never executed are not needed for the failure
                    // and are returned for exclusion.
                    currentCandidate.forEach(i -> {
                        if (!lines.contains(i)) {
                            result.add(i);
                        }
                    });
                    return result;
                } else {
                    cur = (CounterExampleState) e.getStateSpace().getState(cur.getSuccessors()[0]);
                }
            }
            // A path with no violating state yields nothing to exclude.
            return result;
        } else {
            return new ArrayList<>();
        }
    }

}
