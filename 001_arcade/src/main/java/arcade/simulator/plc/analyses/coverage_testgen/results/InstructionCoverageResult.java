/*
 * Reports instruction coverage over PLC IR instructions, mapping each unchecked, uncovered or
 * witness-covered instruction to the line of its source position. It sets toInteger so callers
 * know targets translate to integer lines; lines per witness are deduplicated, while the unchecked
 * and uncovered lists keep repeats.
 */
package arcade.simulator.plc.analyses.coverage_testgen.results;

import arcade.modelchecker.Counterexample;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Coverage information for instruction coverage of a program.
 *
 */
public class InstructionCoverageResult extends CoverageResult<PlcIRInstruction> {

    public InstructionCoverageResult(List<PlcIRInstruction> unreachable,
                                     Map<Counterexample, Collection<PlcIRInstruction>> coveringWitnesses
            , List<PlcIRInstruction> unchecked) {

        super(unreachable, coveringWitnesses, unchecked);
        // Must come after super, because the base constructor sets toInteger to false.
        this.toInteger = true;
    }

    @Override
    public String printTargetDomain() {
        return "instructions";
    }

    @Override
    public List<Integer> resolveUncheckedAdresses() {
        List<Integer> result = new ArrayList<>();
        unchecked.forEach(i -> result.add(i.getSourcePosition().getLine()));

        return result;
    }

    @Override
    public List<Integer> resolveUncoveredAdresses() {
        List<Integer> result = new ArrayList<>();
        uncovered.forEach(i -> result.add(i.getSourcePosition().getLine()));

        return result;
    }

    @Override
    public List<Integer> getCoveredIntegers(Counterexample w) {
        List<Integer> result = new ArrayList<>();
        // Requires a non-null map and w as one of its keys; otherwise get() throws
        // NoSuchElementException or forEach is called on null.
        coveringWitnesses.get().get(w).forEach(i -> result.add(i.getSourcePosition().getLine()));

        return result.stream().distinct().collect(Collectors.toList());
    }
}
