package arcade.simulator.plc.errorlocalizationRef.exclusion;

import arcade.modelchecker.Counterexample;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.errorlocalizationRef.CounterExampleUtils;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocLogicSupport;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocalizationController;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocCanceledException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Root class for conduction candidate exclusion approaches.
 */
public abstract class CandExclusionController<T extends ErrorLocLogicSupport<?>> extends ErrorLocalizationController<T> {

    /**
     * Filled by getVariables with the name each variable is written under: "FB1.x" for a variable
     * x inside instance FB1, and plain "x" for a main-program variable.
     */
    Map<PlcVariable, String> variableIdentifierMap = new HashMap<>();

    enum Conjunction {
        AND, OR;

        /**
         * These symbols join candidate lines in the formula strings built by makeESF.
         */
        @Override
        public String toString() {
            switch (this) {
                case AND:
                    return "&";
                case OR:
                    return "|";
            }
            // Unreachable for the two constants, but the compiler needs a return after the switch.
            return "";
        }
    }


    public CandExclusionController(Counterexample counterexample) {
        super(counterexample);
    }

    /**
     * @param val value to check
     * @return <code>true</code> if val is the top element of the abstraction domain
     */
    public boolean checkTop(PlcOperand.RValue val) {
        return val.asAbstractValue(
                ((PlcGenericHardware) counterexample.getHardwareSimulator().getHardware()).getAbstractionDomain())
                .isTopElement(val.getType());
    }

    /**
     * @param val value to convert to String
     * @return string representation of the value
     */
    public String prettyPrint(PlcOperand.RValue val) {
        String result = val.asAbstractValue(
                ((PlcGenericHardware) counterexample.getHardwareSimulator().getHardware()).getAbstractionDomain())
                .unary_operation(AbstractOperation.OP1.MIN).prettyPrintValue(val.getType());
        // Booleans print as 1/0 and hexadecimal literals get a 0x prefix, so 16#FF becomes 0xFF.
        // Other radix prefixes stay as printed.
        if (result.equals("TRUE")) return "1";
        if (result.equals("FALSE")) return "0";
        if (result.contains("#")) {
            result = result.replace("16#", "0x");
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see arcade.simulator.plc.errorlocalizationRef.ErrorLocalizationController#
     * conduct()
     */
    @Override
    public ErrorLocResult conduct() throws ErrorLocException {
        return conduct_int();
    }

    private ErrorLocResult conduct_int() throws ErrorLocException {
        // Candidates are the coverage positions of executed instructions, in trace order. A line
        // run twice appears twice. States without an instruction are skipped.
        List<IntermediateState> eTrace = getSingleBadIntermediateTrace();
        List<Integer> errorCandidates = new ArrayList<>();
        eTrace.forEach(is -> {
            if (is.getInstr() != null) {
                errorCandidates.add(is.getInstr().getCoveragePosition());
            }
        });
        List<Integer> current = new ArrayList<>();
        boolean convergence = false;
        boolean preconditionChecked = false;
        List<PlcVariable> precond = new ArrayList<>();
        while (!convergence) {
            // current is always empty here, because the inner loop ends only when it empties or on
            // convergence, and convergence also ends this loop. Each round therefore restarts from
            // all candidates.
            current.addAll(errorCandidates);
            while (!convergence && !current.isEmpty()) {
                if (monitor.isPresent() && monitor.get().isCanceled()) {
                    throw new ErrorLocCanceledException(null);
                }
                // With OR, returned lines are dropped and the check repeats until nothing is
                // returned.
                String esf = makeESF(makePreCondLoc(precond), makePreCondGlob(precond), current, Conjunction.OR);
                List<Integer> r = checkESF(esf);
                if (r.isEmpty()) {
                    convergence = true;
                    continue;
                }
                current.removeIf(i -> r.contains(i));
            }
            // Every candidate was excluded. The first time, retry once under a minimal
            // precondition from the first trace state. A second time, or with an empty trace, no
            // candidate remains.
            if (current.isEmpty()) {
                if (preconditionChecked || eTrace.isEmpty()) {
                    throw new ErrorLocException("Fault candidate consists of multiple lines. Not supported yet");
                }
                precond = getMinimalPrecondition(errorCandidates, eTrace.get(0));
                preconditionChecked = true;

            }
        }
        List<List<Integer>> finRes = new ArrayList<>();
        finRes.add(current);
        ErrorLocResult eRes = makeErrorStates(finRes, eTrace);
        // precond stays empty when the first round already converged.
        eRes.setVariables(precond);
        return eRes;
    }

    /**
     * Method collects all error states based on the computed set of problematic code lines.
     *
     * @param result Result
     * @param eTrace erroreous trace
     * @return error states
     */
    protected ErrorLocResult makeErrorStates(List<List<Integer>> result, List<IntermediateState> eTrace) {
        ErrorLocResult res = new ErrorLocResult();
        List<CounterExampleState> eStates = new ArrayList<>();
        // Each line maps to every trace state that executes it. A line run twice yields two
        // states, ordered by candidate list first and then by trace.
        result.forEach(l -> {
            l.forEach(i -> {
                eTrace.forEach(is -> {
                    if (is.getInstr() != null && is.getInstr().getCoveragePosition() == i) {
                        eStates.add(is);
                    }
                });
            });

        });
        res.setErrorStates(eStates);
        return res;
    }

    private List<Integer> getNextCandidate(int errorCandSize, List<Integer> errorCandidates,
                                           List<List<Integer>> excludedCandidates, List<List<Integer>> includedCandidates) {
        return getNextCandidate(errorCandSize, 1, errorCandidates, new ArrayList<Integer>(), excludedCandidates, includedCandidates);
    }

    private List<Integer> getNextCandidate(int limit, int cur, List<Integer> pot, List<Integer> res, List<List<Integer>> X,
                                           List<List<Integer>> I) {
        for (int i = 0; i < pot.size(); i++) {
            if (res.contains(pot.get(i))) continue;
            res.add(pot.get(i));
            if (CounterExampleUtils.existsSuperset(res, X) || CounterExampleUtils.existsSubset(res, I)) {
                // Undo the choice before trying the next element.
                res.remove(pot.get(i));
                continue;
            }
            if (limit == cur) return res;
            List<Integer> l = getNextCandidate(limit, cur + 1, pot, res, X, I);
            if (!l.isEmpty()) {
                return l;
            }
            // Backtrack: no completion exists with this element at this depth.
            res.remove(pot.get(i));
        }
        return new ArrayList<Integer>();
    }

    /**
     * @return set of intermediate states leading from an initial state to an erroneous one.
     */
    protected abstract List<IntermediateState> getSingleBadIntermediateTrace();

    /**
     * Function to execute an enumerative fault simulation for all possible inputs satisfying the preconditions.
     *
     * @param precondLoc  local preconditions
     * @param precondGlob global preconditions
     * @param E           set of potentially erroneous lines
     * @param c           conjunction joining the candidate lines
     * @return enumerative fault simulation formula
     */
    protected abstract String makeESF(String precondLoc, String precondGlob, List<Integer> E, Conjunction c);

    /**
     * Function that returns a set of PLC variables which represent a minimal set of precondition
     * variables.
     *
     * @param E  candidate lines
     * @param is state whose variables are considered
     * @return minimal set of precodnition variables
     */
    protected List<PlcVariable> getMinimalPrecondition(List<Integer> E, IntermediateState is) {
        // Greedy shrinking: each variable is dropped in turn and stays dropped while the AND
        // formula still checks without it. i is then not advanced, because the next variable
        // shifts into slot i. This costs one check per variable, and the result depends on
        // variable order.
        List<PlcVariable> partition = new ArrayList<>();
        partition.addAll(getVariables(is));
        int i = 0;
        while (i < partition.size()) {
            PlcVariable save = partition.get(i);
            partition.remove(i);
            String formula = makeESF(makePreCondLoc(partition), makePreCondGlob(partition), E, Conjunction.AND);
            if (!checkESF(formula).isEmpty()) {
                partition.add(i, save);
                i++;
            }
        }
        return partition;
    }

    /**
     * @return Global precondition string
     */
    protected abstract String makePreCondGlob(List<PlcVariable> variables);

    /**
     * @return Local precondition string
     */
    protected abstract String makePreCondLoc(List<PlcVariable> variables);

    /**
     * Checks the given ESF.
     *
     * @param esf ESF
     * @return candidate lines to exclude; empty if there are none
     */
    protected abstract List<Integer> checkESF(String esf);

    /**
     * Returns a set of declared variables
     *
     * @param s state
     * @return declared state
     */
    protected List<PlcVariable> getVariables(IntermediateState s) {
        ((PlcGenericHardware) counterexample.getHardwareSimulator().getHardware()).restore(s);
        // The hardware now holds state s, so the values and top checks below refer to s. It stays
        // in s after return.
        PlcVariable[] vars =
                ((PlcGenericHardware) counterexample.getHardwareSimulator().getHardware()).getVariableMap();
        List<PlcVariable> varList = new ArrayList<>(Arrays.asList(vars));
        varList.removeIf((v) -> {
            // A top value carries no constraint, so such variables are dropped along with internal
            // ones.
            if (v == null || v.getSourcePosition().isInternal() || checkTop(v.makeRValue())) return true;
            return false;
        });
        for (PlcVariable var : varList) {
            if (var == null) continue;
            // Variables outside the main program instance are prefixed with their parent's
            // identifier.
            if (var.getParent() != ((PlcGenericHardware) counterexample.getHardwareSimulator().getHardware())
                    .getMainProgramOrganizationInstance()) {
                variableIdentifierMap.put(var, var.getParent().getIdentifierName() + "." + var.getIdentifierName());
            } else {
                variableIdentifierMap.put(var, var.getIdentifierName());
            }
        }
        return varList;
    }

}
