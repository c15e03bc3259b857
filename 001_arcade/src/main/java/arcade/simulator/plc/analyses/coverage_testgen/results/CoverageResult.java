package arcade.simulator.plc.analyses.coverage_testgen.results;

import arcade.modelchecker.Counterexample;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Coverage information for a coverage measure
 *
 * @param <T> the target domain of the coverage measure
 */
public abstract class CoverageResult<T> {

    /**
     * A list of addresses that are not covered.
     */
    public List<T> uncovered;

    /**
     * Contains counterexamples, as well as what targets they cover.
     */
    public Optional<Map<Counterexample, Collection<T>>> coveringWitnesses;

    /**
     * Targets passed in as unchecked; subclasses map them to source lines in
     * resolveUncheckedAdresses.
     */
    public List<T> unchecked;

    /**
     * Set to true if target domain addresses can be translated to integer addresses.
     */
    public boolean toInteger;

    /**
     * The lists are stored as given, not copied. A null witness map becomes an empty Optional.
     */
    public CoverageResult(List<T> unreachable, Map<Counterexample, Collection<T>> coveringWitnesses, List<T> unchecked) {
        this.uncovered = unreachable;
        this.coveringWitnesses = Optional.ofNullable(coveringWitnesses);
        this.unchecked = unchecked;

        // Defaults to false; subclasses whose targets map to lines set it to true.
        this.toInteger = false;
    }

    public abstract String printTargetDomain();

    public abstract List<Integer> resolveUncheckedAdresses();

    public abstract List<Integer> resolveUncoveredAdresses();

    public abstract List<Integer> getCoveredIntegers(Counterexample w);

}
