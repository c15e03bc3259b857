/*
 * Enumerates the minimal unsatisfiable subsets of a set of Boolean assumption constants in two
 * phases. First, on the caller's solver, it finds all minimal correction sets by allowing at most
 * k assumptions to be false for k = 1, 2, and so on, using a sequential counter. Then, on a
 * private second solver, it finds the minimal hitting sets of those correction sets with the same
 * counter, now bounding how many assumptions are true. These hitting sets are returned as the
 * cores. The counter array x and the cache s are shared by both phases.
 */
package arcade.simulator.smt.pa;

import arcade.util.solvers.z3.Const;
import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Solver;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CAMUS {

    private final Solver solver;

    private final Sort.Bool bool;

    /**
     * Counter inputs, 1-based through x(i): negated assumptions in the first phase, the
     * assumptions themselves in the second.
     */
    private Term<Sort.Bool>[] x;

    /**
     * Lazy cache of counter constants: s.get(j-1).get(i-1) is s(i,j), defined to be true when at
     * least j of x(1)..x(i) are true.
     */
    private List<List<Term<Sort.Bool>>> s = new ArrayList<>();

    private final Solver solver2;

    public CAMUS(Context context, Solver solver) {

        this.solver = solver;

        this.bool = context.BOOL;

        solver2 = context.mkSolver();

    }

    public Set<Set<Const<Sort.Bool>>> unsatCores(Set<Const<Sort.Bool>> assumptions) {

        Set<Set<Const<Sort.Bool>>> MCSes = MCSes(assumptions);

        Set<Set<Const<Sort.Bool>>> MUSes = allMUSes2(MCSes);

        return asSet(MUSes.toArray(new Set[MUSes.size()]));

    }

    private Set<Set<Const<Sort.Bool>>> MCSes(Set<Const<Sort.Bool>> assumptions) {

        Set<Set<Const<Sort.Bool>>> MCSes = new HashSet<>();

        Set<Set<Const<Sort.Bool>>> newMCSes = new HashSet<>();

        // Everything asserted after this push, counter definitions and blocking clauses included,
        // is undone by the matching pop at the end.
        solver.push();

        encodeAtMost(assumptions);

        for (int k = 1; solver.check(); ++k) {

            newMCSes.clear();

            // Definitions for column k are added outside the inner frame so they remain for larger
            // k, which also needs column k-1; this is why k rises one step at a time.
            wireAtMostTo(k);

            solver.push();

            assertAtMost(k);

            while (solver.check()) {

                Set<Const<Sort.Bool>> newMCS = getMCS(assumptions);

                assert !MCSes.contains(newMCS);

                MCSes.add(newMCS);

                // Requiring one of the set's assumptions to be true excludes this correction set
                // and every superset of it, so later models give new, minimal sets.
                solver.add(new Term.Or(newMCS));

                newMCSes.add(newMCS);

            }

            solver.pop();

            // The inner pop dropped both the bound and the blocking clauses, so the clauses are
            // asserted again; the outer loop ends when no assignment escapes all of them.
            for (Set<Const<Sort.Bool>> mcs : newMCSes) solver.add(new Term.Or(mcs));

        }

        solver.pop();

        return MCSes;

    }

    private Set<Const<Sort.Bool>> getMCS(Set<Const<Sort.Bool>> assumptions) {

        Model model = solver.model();

        Set<Const<Sort.Bool>> set = new HashSet<>();

        for (Const<Sort.Bool> bool : assumptions) {

            Term<Sort.Bool> interpretation = model.get(bool);

            // An assumption whose model value comes back as anything other than Term.False is left
            // out.
            if (interpretation instanceof Term.False) {

                set.add(bool);

            }

        }

        return set;

    }

    private <T> Set<T> asSet(T[] array) {

        return asSet(Arrays.asList(array));

    }

    private <T> Set<T> asSet(final Collection<T> collection) {

        return new AbstractSet<T>() {

            @Override
            public Iterator<T> iterator() {

                return collection.iterator();

            }

            @Override
            public int size() {

                return collection.size();

            }

        };

    }

    private void wireAtMostTo(int j) {

        // s(i,1) is the OR of x(1)..x(i). For j > 1, s(1,j) is false, and s(i,j) holds if x(i) and
        // s(i-1,j-1) hold or s(i-1,j) already held.
        if (j == 1) {

            solver.add(new Term.Iff(s(1, 1), x(1)));

            for (int i = 2; i <= x.length; ++i) {
                solver.add(new Term.Iff(s(i, 1), new Term.Or(x(i), s(i - 1, 1))));

            }

        } else {
            solver.add(new Term.Not(s(1, j)));

            for (int i = 2; i <= x.length; ++i) {
                solver.add(new Term.Iff(s(i, j), new Term.Or(new Term.And(x(i), s(i - 1, j - 1)), s(i - 1, j))));

            }

        }

    }

    private void assertAtMost(int k) {

        // Forbids x(i) once k earlier inputs are true. For example, with three inputs and k = 1 it
        // adds "not x(2) or not s(1,1)" and "not x(3) or not s(2,1)", which allows at most one
        // true input.
        for (int i = 2; i <= x.length; ++i) {
            solver.add(new Term.Or(new Term.Not(x(i)), new Term.Not(s(i - 1, k))));

        }

    }

    private void encodeAtMost(Collection<? extends Term<Sort.Bool>> assumptions) {

        x = new Term[assumptions.size()];

        int i = 0;

        for (Term<Sort.Bool> bool : assumptions) x[i++] = new Term.Not(bool);

    }

    private Term<Sort.Bool> x(int i) {

        return x[i - 1];

    }

    private Term<Sort.Bool> s(int i, int j) {

        assert j - 1 <= s.size();

        // Columns and rows are created one step at a time, so (i,j) must be requested in order;
        // the wiring loops do this, going up in i within each new j.
        if (s.size() == j - 1) s.add(new ArrayList<>());

        assert i - 1 <= s.get(j - 1).size();

        if (s.get(j - 1).size() == i - 1)
            s.get(j - 1).add(new Const<Sort.Bool>(bool, new StringBuilder("s").append(i).append(",").append(j).toString()));

        return s.get(j - 1).get(i - 1);

    }

    private void encodeAtMost2(Collection<? extends Term<Sort.Bool>> assumptions) {

        x = new Term[assumptions.size()];

        int i = 0;

        for (Term<Sort.Bool> bool : assumptions) x[i++] = bool;

    }

    private void wireAtMostTo2(int j) {

        if (j == 1) {

            solver2.add(new Term.Iff(s(1, 1), x(1)));

            for (int i = 2; i <= x.length; ++i) {
                solver2.add(new Term.Iff(s(i, 1), new Term.Or(x(i), s(i - 1, 1))));

            }

        } else {

            solver2.add(new Term.Not(s(1, j)));

            for (int i = 2; i <= x.length; ++i) {
                solver2.add(new Term.Iff(s(i, j), new Term.Or(new Term.And(x(i), s(i - 1, j - 1)), s(i - 1, j))));

            }

        }

    }

    private void assertAtMost2(int k) {

        for (int i = 2; i <= x.length; ++i) {
            solver2.add(new Term.Or(new Term.Not(x(i)), new Term.Not(s(i - 1, k))));

        }

    }

    private final Set<Set<Const<Sort.Bool>>> allMUSes2(Set<? extends Set<Const<Sort.Bool>>> MCSes) {

        solver2.clear();

        Set<Const<Sort.Bool>> assumptions = new HashSet<>();

        for (Set<Const<Sort.Bool>> mcs : MCSes) {

            // Each correction set must be hit by at least one true assumption; the union of all
            // the sets becomes the new assumption list.
            solver2.add(new Term.Or(mcs));

            assumptions.addAll(mcs);

        }

        Set<Set<Const<Sort.Bool>>> MUSes = new HashSet<>();

        Set<Set<Const<Sort.Bool>>> newMUSes = new HashSet<>();

        if (MCSes.isEmpty()) {

            // No MCS to meet, so the empty set is the only core.
            MUSes.add(assumptions);

            return MUSes;

        }

        solver2.push();

        encodeAtMost2(assumptions);

        for (int k = 1; solver2.check(); ++k) {

            newMUSes.clear();

            wireAtMostTo2(k);

            solver2.push();

            assertAtMost2(k);

            while (solver2.check()) {

                Set<Const<Sort.Bool>> newMUS = getMUS(assumptions);

                assert !MUSes.contains(newMUS);

                MUSes.add(newMUS);

                solver2.add(new Term.Not(new Term.And(newMUS)));

                newMUSes.add(newMUS);

            }

            solver2.pop();

            for (Set<Const<Sort.Bool>> mus : newMUSes) solver2.add(new Term.Not(new Term.And(mus)));

        }

        solver2.pop();

        return MUSes;

    }

    private Set<Const<Sort.Bool>> getMUS(Set<? extends Const<Sort.Bool>> assumptions) {

        Model model = solver2.model();

        Set<Const<Sort.Bool>> set = new HashSet<>();

        for (Const<Sort.Bool> bool : assumptions) {

            Term<Sort.Bool> interpretation = model.get(bool);

            if (interpretation instanceof Term.True) {

                set.add(bool);

            }

        }

        return set;

    }

}
