package arcade.staticanalyzer.plc.abstractDomain;

import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.Set;
import java.util.Vector;

/**
 * Represents the State data. Classes implementing this should contain the abstract data.
 */
public abstract class AbstractionState {
    /**
     * One instance is shared by every state built without a write-set, so it must never carry data
     * belonging to a single state.
     */
    private static final AbsorbingEmptySet<Integer> ABSORBING_EMPTY_SET = new AbsorbingEmptySet<Integer>();

    /**
     * May be null; getWrittenVars() hides this behind the shared empty set. The constructor keeps
     * the given reference without copying it, so later changes to the caller's set show up here.
     */
    private final Set<Integer> writtenVariables;

    /**
     * A null write-set is allowed and means this state records no writes of its own.
     */
    protected AbstractionState(Set<Integer> writtenVars) {
        writtenVariables = writtenVars;
    }

    /**
     * Gets the write-set of the abstraction state, that is the set of variable addresses to which was written.
     * 
     * @return The set of written variable addresses, if such a set was given to this instance. Otherwise an absorbing
     *         empty set.
     */
    public Set<Integer> getWrittenVars() {
        // Never returns null. Callers such as PlcAbstractDomainAnalysis.initMainEntry call
        // contains() and remove() on the result without checking it.
        if (writtenVariables != null) { return writtenVariables; }
        return ABSORBING_EMPTY_SET;
    }

    /**
     * Creates a clean and fresh empty state of an instance of this class
     * 
     * @return clean and fresh empty state
     * 
     */
    public abstract AbstractionState createEmptyState();

    /**
     * 
     * projects a PLCOperand to the AbstractValue representation
     * 
     * @param e
     *            PLCOperand which should be projected
     * @return AbstractionLayer representation of the PLCOperand
     */
    public abstract AbstractValue projectToAbstractValue(PlcOperand e);

    /**
     * 
     * returns a AbstractValue which describes the relational set of all possible values this variable can have
     * 
     * @param var
     *            the variable to project
     * @return the possible values of the variable
     */
    public abstract AbstractValue projectToAbstractValue(PlcVariable var);

    /**
     * 
     * intersects the given object with the PLCOperand object, and returns the resulting AbstractionState object
     * 
     * @param e
     *            PLCOperand
     * @return result of the intersection
     */
    public abstract AbstractionState intersect(PlcOperand e);

    /**
     * 
     * intersects the internal AbstractionState object with the given AbstractionState object, and returns the
     * resulting AbstractionState object
     * 
     * @param pd
     *            the other state
     * @return result of the intersection
     */
    public abstract AbstractionState intersect(AbstractionState pd);

    /**
     * 
     * intersects itself instead of returning a new intersected object
     * 
     * @param e
     *            PLCOperand
     */
    public abstract void intersectWithSelf(PlcOperand e);

    /**
     * 
     * intersects itself with given AbstractionState object
     * 
     * @param pd
     *            the other state
     */
    public abstract void intersectWithSelf(AbstractionState pd);

    /**
     * 
     * returns true, if the intersection of the PLCOperand expression with the AbstractData is unsatisfiable (empty)
     * 
     * @param expression
     *            the expression to intersect with
     * @return true, if the intersection is empty
     */
    public boolean unsat(PlcOperand expression) {
        // Uses the non-mutating intersect and throws the result away. Implementations of
        // intersect(PlcOperand) must return a separate state, or a satisfiability query would
        // change this state.
        return this.intersect(expression).isEmpty();
    }

    /**
     * 
     * returns true, if it is unsatisfiable
     * 
     * @return true, if the state is empty
     */
    public abstract boolean isEmpty();

    /**
     * 
     * computes an AbstractionState for which holds: e is assigned to var
     * 
     * @param var
     * @param e
     * @return the assigned Abstract Data
     */
    public abstract AbstractionState assign(PlcVariable var, PlcOperand e);

    /**
     * 
     * changes the AbstractionState such that: e is assigned to var
     * 
     * @param var
     * @param e
     */
    public abstract void assignSelf(PlcVariable var, PlcOperand e);

    /**
     * 
     * computes an AbstractionState for which holds: e is assigned to var, unified assignment
     * 
     * @param var
     * @param e
     * @return the assigned Abstract Data
     */
    public abstract AbstractionState unifyAssign(PlcVariable var, PlcOperand e);

    /**
     * 
     * changes the AbstractionState such that: e is assigned to var, unified assignment on self
     * 
     * @param var
     * @param e
     */
    public abstract void unifyAssignSelf(PlcVariable var, PlcOperand e);

    /**
     * 
     * unifies internal AbstractionState with the parameter PLCOperand object
     * 
     * @param e
     * @return the unified state
     */
    public abstract AbstractionState union(PlcOperand e);

    /**
     * 
     * unifies internal AbstractionState with the parameter AbstractionState object
     * 
     * @param pd
     * @return the unified state
     */
    public abstract AbstractionState union(AbstractionState pd);

    /**
     * 
     * unifies with the internal AbstractionState with the parameter PLCOperand object on self
     * 
     * @param e
     */
    public abstract void unifyWithSelf(PlcOperand e);

    /**
     * 
     * unifies on self with the parameter AbstractionState object
     * 
     * @param pd
     */
    public abstract void unifyWithSelf(AbstractionState pd);

    /**
     * 
     * widens internal AbstractionState with the parameter PLCOperand object
     * 
     * @param e
     * @return the widened state
     */
    public abstract AbstractionState widen(PlcOperand e);

    /**
     * 
     * widens the internal AbstractionState with the parameter AbstractionState object
     * 
     * @param pd
     * @return the widened state
     */
    public abstract AbstractionState widen(AbstractionState pd);

    /**
     * 
     * widens internal AbstractionState with the parameter PLCOperand object on self
     * 
     * @param e
     */
    public abstract void widenWithSelf(PlcOperand e);

    /**
     * 
     * widens on self with the parameter AbstractionState object
     * 
     * @param pd
     */
    public abstract void widenWithSelf(AbstractionState pd);

    /**
     * 
     * narrows internal AbstractionState with the parameter AbstractionState object
     * 
     * @param pd
     * @return the narrowed state
     */
    public abstract AbstractionState narrow(AbstractionState pd);

    /**
     * 
     * narrows on self the parameter AbstractionState object
     * 
     * @param pd
     */
    public abstract void narrowWithSelf(AbstractionState pd);

    /**
     * 
     * removes the AbstractValue of the PLCVariable element
     * 
     * @param var
     */
    public abstract void eliminate(PlcVariable var);

    /**
     * 
     * removes the PLCVariable. Does nothing by default
     * 
     * @param var
     */
    public void remove(PlcVariable var) {}

    /**
     * 
     * Checks, if internal AbstractionState is a subset of the other AbstractionState
     * 
     * @param pd
     * @return true, if this state is a subset of pd
     */
    public abstract boolean isSubset(AbstractionState pd);

    /**
     * 
     * returns true if the internal AbstractionState contains the parameter PLCVariable element
     * 
     * @param e
     * @return true, if the variable is contained
     */
    public abstract boolean containsVariable(PlcVariable e);

    /**
     * Returns a set of all mentioned variables in this abstraction state.
     * 
     * @return The set of all variables mentioned in this abstraction state.
     */
    public abstract Set<PlcVariable> getVariables();

    /**
     * Computes the transfer function at a call edge.
     * 
     * @param function
     *            The signature of the called function.
     * @param callArguments
     *            The arguments given as PlcOperands.
     * @return The transfer function of calling into the function.
     */
    public abstract AbstractionState applyCall(PlcVariable.StructuredVariable function, Vector<PlcOperand> callArguments);

    /**
     * Computes the transfer function for setting the return values of a function to the call site.
     * 
     * @param function
     *            The signature of the called function.
     * @param returnValues
     *            The symbolic return values to be set.
     * @return The resulting abstraction state with set return values.
     */
    public abstract AbstractionState setReturnValues(PlcVariable.StructuredVariable function, Vector<PlcOperand> returnValues);

    /**
     * Copies all global variables from another abstract data.
     * 
     * @param other
     *            The AbstractData from which the global variables are copied.
     */
    public abstract void copyGlobalsFrom(AbstractionState other);

    /**
     * Applies an abstract transfer function to self.
     * 
     * @param function
     *            The transfer function to apply
     */
    public abstract void applyTransferFunction(PlcIRInstruction.TransferFunction function);

    /**
     * Merges self with the other abstract state.
     * 
     * @param other
     *            The other abstract state.
     * @param registers
     *            The register addresses relevant for the merge.
     */
    public abstract void mergeWith(AbstractionState other, Set<Integer> registers);

}
