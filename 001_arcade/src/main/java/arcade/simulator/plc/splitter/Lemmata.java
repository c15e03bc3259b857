package arcade.simulator.plc.splitter;

import arcade.core.Ternary;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

import java.util.ArrayList;

/**
 * Data structure that manages lemmata in CEGAR that are not local to an ARG node.
 */
public class Lemmata {

    /**
     * @see Lemmata
     */
    public static class Lemma {

        PlcVariable var;
        Predicate refinement;
        RefineReason reason;

        public Lemma(PlcVariable var, Predicate refinement, RefineReason reason) {
            this.var = var;
            this.refinement = refinement;
            this.reason = reason;
        }

        /**
         * Apply this lemma if the refinement is a strengthening of the current value of the variable
         * 
         * @return The resulting splitter or null
         */
        public PlcSplitter apply() {
            // Reads the variable's current abstract value, which the refinement is tested against.
            AbstractValue av = var.makeRValue().asAbstractValue(null);
            // TRUE or FALSE means the whole value lies on one side of the predicate, so a split
            // would give a single successor.
            if (refinement.test(av) != Ternary.MAYBE) {
                // The current abstract value of the variable will not be splitted by the refinement
                return null;
            }

            return av.refine(refinement, reason);
        }

        @Override
        public String toString() {
            return "Lemma: " + var;
        }
    }

    /**
     * Insertion order decides which lemma applyRefinements returns when several apply.
     */
    private ArrayList<Lemma> lemmata = new ArrayList<Lemma>();

    private boolean foundNewLemma;

    public Lemmata() {
        markClean();
    }

    /**
     * Marks the structure dirty until the next markClean call; deleteAll leaves this flag
     * unchanged.
     */
    public void addLemma(Lemma lemma) {
        lemmata.add(lemma);
        foundNewLemma = true;
    }

    /**
     * Try to apply each lemma. Returns the first successful splitter.
     * 
     * @return The first successful splitter or null
     */
    public PlcSplitter applyRefinements() {
        // Stops at the first lemma that yields a splitter; later lemmas are not tried. An empty
        // list returns null.
        for (Lemma lemma : lemmata) {
            PlcSplitter splitter = lemma.apply();
            if (splitter != null) {
                return splitter;
            }
        }
        return null;
    }

    public ArrayList<Lemma> getLemmata() {
        return lemmata;
    }

    public void deleteAll() {
        lemmata.clear();
    }

    /**
     * @return Whether no new lemma was discovered since the last markClean() call
     */
    public boolean isClean() {
        return foundNewLemma == false;
    }

    /**
     * Mark our data structure as "clean"
     */
    public void markClean() {
        foundNewLemma = false;
    }
}
