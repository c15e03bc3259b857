/*
 * Reports condition coverage over branch/unless pairs from the reachability checker, turning the
 * unchecked and uncovered pairs into source line numbers through the left element of each pair.
 * Unlike instruction coverage, it leaves toInteger false and yields no covered lines for a
 * witness.
 */
package arcade.simulator.plc.analyses.coverage_testgen.results;

import arcade.modelchecker.Counterexample;
import arcade.simulator.plc.analyses.coverage_testgen.CTLReachabilityChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Coverage information for condition coverage of a program.
 *
 */
public class ConditionCoverageResult extends CoverageResult<CTLReachabilityChecker.BranchUnlessPair> {

    public ConditionCoverageResult(List<CTLReachabilityChecker.BranchUnlessPair> unreachable,
                                   Map<Counterexample, Collection<CTLReachabilityChecker.BranchUnlessPair>> map,
                                   List<CTLReachabilityChecker.BranchUnlessPair> unchecked) {
        super(unreachable, map, unchecked);
    }

    @Override
    public String printTargetDomain() {
        return "branches";
    }

    @Override
    public List<Integer> resolveUncheckedAdresses() {

        List<Integer> result = new ArrayList<>();
        // Each pair contributes the line of its left element, so two pairs on one line give that
        // number twice; order follows the unchecked list.
        unchecked.forEach(i -> result.add(i.left().getSourcePosition().getLine()));

        return result;
    }

    @Override
    public List<Integer> resolveUncoveredAdresses() {
        List<Integer> result = new ArrayList<>();
        uncovered.forEach(i -> result.add(i.left().getSourcePosition().getLine()));

        return result;
    }

    /**
     * Returns a new empty list for any witness, without reading coveringWitnesses.
     */
    @Override
    public List<Integer> getCoveredIntegers(Counterexample w) {
        return new ArrayList<>();
    }

}
