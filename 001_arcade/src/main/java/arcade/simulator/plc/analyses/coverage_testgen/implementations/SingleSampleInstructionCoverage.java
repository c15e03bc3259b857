/*
 * Covers PLC instructions one at a time. chooseCurrent moves a single instruction from left to
 * current using the configured strategy, and the base loop model-checks whether it is reachable.
 * On a reachable result, the handler removes from left every newly reached instruction in the
 * witness trace, adds them to covered and records the trace as their witness. On an unreachable
 * result, the chosen instruction goes to uncovered. Both handlers clear current so the next
 * iteration selects afresh.
 */
package arcade.simulator.plc.analyses.coverage_testgen.implementations;

import arcade.modelchecker.Counterexample;
import arcade.modelchecker.ModelcheckingResult;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SingleSampleInstructionCoverage extends InstructionCoverage {

    private SampleStrategy strat;

    public SingleSampleInstructionCoverage(final List<PlcIRInstruction> instances, final PlcGenericSimulator sim,
            final String entryPoint, final SampleStrategy strat, final boolean preSA) {
        super(instances, sim, entryPoint, preSA);
        this.strat = strat;
        // Gives names such as "SingleSample+SS_FIRST".
        this.name = "SingleSample+" + strat;
    }

    @Override
    protected void handleTrueCase(final List<PlcIRInstruction> left, final List<PlcIRInstruction> covered,
            final List<PlcIRInstruction> uncovered, final List<PlcIRInstruction> current,
            final ModelcheckingResult mcRes, final Map<Counterexample, Collection<PlcIRInstruction>> witnesses) {

        // Extract the counterexample and retrieve all Instructions that are covered by this witness trace.
        final Counterexample witness = mcRes.getCounterexample();
        // Instructions are deduplicated and skipped when their address already appears in covered,
        // so each witness lists only newly covered instructions.
        final List<PlcIRInstruction> tempReached = new ArrayList<>();
        witness.forEachIntermediateState(is -> {

            // Only consider new coverd instructions
            if (is.getInstr() != null && !tempReached.contains(is.getInstr())
                    && !adressIsPresent(covered, is.getInstr().getAddress())) {

                tempReached.add(is.getInstr());
            }
        });

        // Removal from left matches by address, not identity. For example, left [a@3, b@5] with
        // r@3 reached leaves [b@5].
        tempReached.forEach(r -> {
            left.removeIf(l -> {
                if (l.getAddress() == r.getAddress()) {
                    return true;
                }
                return false;
            });
        });



        covered.addAll(tempReached);

        // The base class later prunes this list in place while minimizing witnesses.
        witnesses.put(witness, tempReached);

        // Finally reset Current
        current.clear();
    }

    @Override
    protected void handleFalseCase(final List<PlcIRInstruction> left, final List<PlcIRInstruction> covered,
            final List<PlcIRInstruction> uncovered, final List<PlcIRInstruction> current,
            final ModelcheckingResult mcRes, final Map<Counterexample, Collection<PlcIRInstruction>> witnesses) {

        // This Strategy only selects one Sample per call at the same time, so current must contain exactly one value.
        uncovered.add(current.get(0));
        // The base loop runs while current is nonempty, so clearing it here lets the loop advance.
        current.clear();
    }

    @Override
    protected void chooseCurrent(final List<PlcIRInstruction> current, final List<PlcIRInstruction> left) {

        // Every case expects left to be nonempty, since get(0) throws on an empty list.
        switch (this.strat) {
        case SS_RANDOM:
            if (left.size() > 1) {
                // Math.random() is below 1, so the floored index stays within bounds. For example,
                // with 4 left and 0.6, r = 2.4, which gives index 2.
                final double r = Math.random() * left.size();
                final Double pos = Math.floor(r);
                current.add(left.get(pos.intValue()));
                left.remove(pos.intValue());
            } else {
                // If there is only one value left in the list just use it.
                current.add(left.get(0));
                left.remove(0);
            }
            break;
        case SS_FIRST:
            current.add(left.get(0));
            left.remove(0);
            break;
        case SS_LAST:
            current.add(left.get(left.size() - 1));
            left.remove(left.get(left.size() - 1));
            break;
        default:
            break;

        }

    }

}
