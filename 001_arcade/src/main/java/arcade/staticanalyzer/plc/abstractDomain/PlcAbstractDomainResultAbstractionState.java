/*
 * Wraps a PlcAbstractDomainResult, a map from variable addresses to abstract values, so that a
 * generic analysis can drive it through the AbstractionState operations. Each operation either
 * builds a new wrapper or, in the *Self variants, replaces or changes the inner result in place.
 * New wrappers take the same address map and globals vector, and this state's written-variable
 * set. Scalar assignments go through generalAssign and composite ones through assignStructValues
 * and joinStructValues, all of which cast values to the target type with enforceType. A function
 * block call runs in two steps: applyCall builds the callee's entry state, and setReturnValues
 * copies outputs back into the actual parameters, with timers (TONTOF) handled on a separate path.
 */
package arcade.staticanalyzer.plc.abstractDomain;

import arcade.errors.NotImplementedError;
import arcade.exceptions.StaticAnalyzerException;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperandVisitor;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * Encapsulates a {@link PlcAbstractDomainResult} as an {@link AbstractionState}
 *
 */
public class PlcAbstractDomainResultAbstractionState extends AbstractionState {

    /** the actual state */
    private PlcAbstractDomainResult innerState;

    /** the map from addresses to plc variables */
    private final PlcVariable[] addressToVariableMap;

    /** the globals for this program */
    private final Vector<PlcVariable> globalVariables;

    /**
     * Copy Constructor.
     *
     * @param toCopyUncasted
     *            an {@link AbstractionState} of type
     *            {@link PlcAbstractDomainResultAbstractionState} to copy
     */
    public PlcAbstractDomainResultAbstractionState(final AbstractionState toCopyUncasted) {
        // The written-variable set comes from the source state. The argument is read before the
        // cast below, so it must not be null.
        super(toCopyUncasted.getWrittenVars());
        // With assertions disabled, a wrong state type fails at the cast on the next line with a
        // ClassCastException instead.
        assert toCopyUncasted instanceof PlcAbstractDomainResultAbstractionState;
        final PlcAbstractDomainResultAbstractionState toCopy = (PlcAbstractDomainResultAbstractionState) toCopyUncasted;

        // Starts from an empty result of the same kind and combines the source into it, rather
        // than taking the source's inner result object directly.
        this.innerState = toCopy.innerState.createEmptyResult();
        this.innerState = this.innerState.combine(toCopy.innerState, toCopy.addressToVariableMap);
        // The address map and globals vector are shared by reference with the source state, not
        // duplicated.
        this.addressToVariableMap = toCopy.addressToVariableMap;
        this.globalVariables = toCopy.globalVariables;
    }

    /**
     * Constructor.
     *
     * @param addressToVariableMap
     *            the map from addresses to variables
     * @param writtenVariables
     *            the set of variables written
     * @param state
     *            the actual state
     * @param globalVariables
     *            the globals
     */
    public PlcAbstractDomainResultAbstractionState(final PlcVariable[] addressToVariableMap,
            final Set<Integer> writtenVariables, final PlcAbstractDomainResult state,
            final Vector<PlcVariable> globalVariables) {
        super(writtenVariables);
        // This check runs only with assertions enabled. Without them a null state is stored and
        // fails on first use.
        assert state != null;
        this.innerState = state;
        this.addressToVariableMap = addressToVariableMap;
        this.globalVariables = globalVariables;
    }

    @Override
    public AbstractionState createEmptyState() {
        // Keeps the address map, globals and written variables. Only the inner result is replaced
        // by an empty one of the same kind.
        final AbstractionState r = new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap,
                this.getWrittenVars(), this.innerState.createEmptyResult(), this.globalVariables);
        return r;
    }

    @Override
    public boolean containsVariable(final PlcVariable var) {
        // A null variable is reported as absent instead of causing a NullPointerException on
        // getAddress.
        if (var == null) {
            return false;
        }
        return this.innerState.containsKey(var.getAddress());
    }

    @Override
    public void eliminate(final PlcVariable var) {
        // STRING, VOID, POINTER and ARRAY variables are not tracked as scalar values, so they are
        // left as they are.
        if (var.getElementaryType() == PlcElementaryType.STRING || var.getElementaryType() == PlcElementaryType.VOID
                || var.getElementaryType() == PlcElementaryType.POINTER
                || var.getElementaryType() == PlcElementaryType.ARRAY) {
            return;
        }

        if (var.getElementaryType() == PlcElementaryType.UNKNOWN) {
            // An UNKNOWN elementary type is assumed to come from a PlcUnknownType. An unknown type
            // whose underlying type is also unknown is skipped. One with a known underlying type
            // falls through and is set to top.
            final PlcUnknownType unknownType = (PlcUnknownType) var.getType();
            if (unknownType.getUnderlyingElementaryType() == PlcElementaryType.UNKNOWN) {
                return;
            }
        }

        // Eliminating forgets the value but keeps the entry, stored as the top element for the
        // variable.
        this.innerState.put(var.getAddress(), this.innerState.domain.getTopElement(var));
    }

    @Override
    public void remove(final PlcVariable var) {
        // Unlike eliminate, the address is dropped entirely, so containsVariable becomes false for
        // it.
        this.innerState.remove(var.getAddress());
    }

    @Override
    public boolean isSubset(final AbstractionState other) {
        assert other instanceof PlcAbstractDomainResultAbstractionState;
        final PlcAbstractDomainResultAbstractionState castedOther = (PlcAbstractDomainResultAbstractionState) other;
        // This state counts as a subset when the other inner result includes this one. The roles
        // of the two states are swapped in the call.
        return castedOther.innerState.includes(this.innerState);
    }

    @Override
    public AbstractValue projectToAbstractValue(final PlcOperand op) {
        // Evaluates a whole operand expression over the current values.
        return this.innerState.eval(op);
    }

    @Override
    public AbstractValue projectToAbstractValue(final PlcVariable var) {
        // Looks up the value stored for the variable's address only. No expression is evaluated.
        return this.innerState.get(var.getAddress());
    }

    @Override
    public boolean isEmpty() {
        return this.innerState.isEmpty();
    }

    @Override
    public AbstractionState intersect(final PlcOperand expression) {
        // The splitter is built from this state's domain and address map. It is freshly created on
        // each call.
        final PlcAbstractDomainAnalysisSplitter splitter = new PlcAbstractDomainAnalysisSplitter(
                this.innerState.domain, this.addressToVariableMap);
        // Only the first result of the split is kept. intersectWithSelf and
        // getMaximalValidStateForExpression use the same index.
        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                splitter.splitDependingOnCondition(expression, this.innerState).get(0),
                this.globalVariables);
    }

    @Override
    public AbstractionState intersect(final AbstractionState otherState) {
        assert otherState instanceof PlcAbstractDomainResultAbstractionState;
        final PlcAbstractDomainResultAbstractionState castedOtherState = (PlcAbstractDomainResultAbstractionState) otherState;

        // The result is a new wrapper, and this state's inner result is not reassigned.
        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                this.innerState.intersect(castedOtherState.innerState), this.globalVariables);
    }

    @Override
    public void intersectWithSelf(final PlcOperand expression) {
        final PlcAbstractDomainAnalysisSplitter splitter = new PlcAbstractDomainAnalysisSplitter(
                this.innerState.domain, this.addressToVariableMap);
        // Same split as intersect(PlcOperand), but the first result replaces this state's inner
        // result.
        this.innerState = splitter.splitDependingOnCondition(expression, this.innerState)
                .get(0);
    }

    @Override
    public void intersectWithSelf(final AbstractionState otherState) {
        assert otherState instanceof PlcAbstractDomainResultAbstractionState;
        final PlcAbstractDomainResultAbstractionState castedOtherState = (PlcAbstractDomainResultAbstractionState) otherState;
        // Replaces this state's inner result with the intersection. The other state is only read.
        this.innerState = this.innerState.intersect(castedOtherState.innerState);
    }

    @Override
    public AbstractionState assign(final PlcVariable var, final PlcOperand expression) {
        // Strong update on a copy. The old value of var is overwritten in the new state, and this
        // state keeps its values.
        return this.generalAssign(false, false, var, expression);
    }

    @Override
    public void assignSelf(final PlcVariable var, final PlcOperand expression) {
        // Strong update applied to this state. The returned wrapper is dropped because it wraps
        // this state's own inner result.
        this.generalAssign(false, true, var, expression);
    }

    /**
     * Assigns something to a variable
     *
     * @param isJoin
     *            does a join assignment
     * @param usesSelf
     *            we assign to self
     * @param var
     *            left hand variable
     * @param expression
     *            right side expression
     * @return the result state
     */
    private AbstractionState generalAssign(final boolean isJoin, final boolean usesSelf, final PlcVariable var,
            final PlcOperand expression) {
        // Every branch below writes into innerResult. Source values for composites are read from
        // this.innerState, which is the same object when usesSelf is true.
        PlcAbstractDomainResult innerResult;
        // With usesSelf the writes go straight into this state. Otherwise they go into a copy, and
        // this state is left as it was.
        if (usesSelf) {
            innerResult = this.innerState;
        } else {
            innerResult = this.innerState.copy();
        }
        // Built before any checks so that every early return yields a usable state. When usesSelf
        // is true it wraps this state's own inner result.
        final PlcAbstractDomainResultAbstractionState result = new PlcAbstractDomainResultAbstractionState(
                this.addressToVariableMap, this.getWrittenVars(), innerResult, this.globalVariables);

        // ignore void and string types
        if (expression.getElementaryType() == PlcElementaryType.VOID
                || expression.getElementaryType() == PlcElementaryType.STRING
                || var.getType().getElementaryType() == PlcElementaryType.STRING) {
            // Returning here leaves the target's previous value in place and does not add it to
            // the written variables.
            return result;
        }

        // ignore unknown types
        if (expression.getElementaryType() == PlcElementaryType.UNKNOWN) {
            // Only expressions whose underlying type is also unknown are skipped. A known
            // underlying type falls through to a normal assignment.
            final PlcUnknownType unknownType = (PlcUnknownType) expression.getType();
            if (unknownType.getUnderlyingElementaryType() == PlcElementaryType.UNKNOWN) {
                return result;
            }
        }

        // assigning to void is not expected
        if (var.getElementaryType() == PlcElementaryType.VOID) {
            // Logged to standard output. The state is returned unchanged.
            System.out.println("should not happen: assign to void: " + var + "   right side is "
                    + expression.getElementaryType());

            return result;
        }

        // left side is a composite variable
        if (var instanceof PlcVariable.CompositeVariable) {
            // A composite target is assigned member by member, not as one value.
            final PlcVariable.CompositeVariable cVarLhs = (PlcVariable.CompositeVariable) var;
            final PlcOperand rhs = expression;
            // A Reference right side may point to several composites, so the value is built from
            // every potential target.
            if (rhs instanceof PlcOperand.Reference) {
                // could be composed of more than one fb
                final PlcOperand.Reference rhsReference = (PlcOperand.Reference) rhs;
                boolean first = true;
                // The first target is strongly assigned and every later one is joined in. With
                // targets A and B, lhs first gets A's members and then lhs joined with B's. With
                // isJoin, even the first target is joined, so the old value of lhs takes part.
                for (final PlcVariable varRhs : innerState.pointerToPotentialTargetsMap.get(rhsReference.getRef())) {
                    assert varRhs instanceof PlcVariable.CompositeVariable;
                    final PlcVariable.CompositeVariable cVarRhs = (PlcVariable.CompositeVariable) varRhs;
                    if (first && !isJoin) {
                        this.assignStructValues(innerResult, this.innerState, cVarLhs, cVarRhs);
                        first = false;
                    } else {
                        this.joinStructValues(innerResult, this.innerState, cVarLhs, cVarRhs);
                    }
                }
            } else {
                // Any right side that is not a Reference must be a direct VarRef to a composite
                // variable.
                assert rhs instanceof PlcOperand.VarRef;
                final PlcVariable varRhs = ((PlcOperand.VarRef) rhs).getVar();
                assert varRhs instanceof PlcVariable.CompositeVariable;
                final PlcVariable.CompositeVariable cVarRhs = (PlcVariable.CompositeVariable) varRhs;
                if (isJoin) {
                    this.joinStructValues(innerResult, this.innerState, cVarLhs, cVarRhs);
                } else {
                    this.assignStructValues(innerResult, this.innerState, cVarLhs, cVarRhs);
                }
            }

            // The written addresses here are the leaf addresses added by the helpers, not the
            // address of the composite itself.
            return result;
        }

        // not composite: normal
        AbstractValue val = innerResult.eval(expression);
        // For a join, the new value is cast to the target type before being joined with the old
        // one. For example, unifyAssign x := 7 when x held 3 stores the join of 7 and 3 rather
        // than 7 alone.
        if (isJoin) {
            val = this.enforceType(val, var.getType());
            val = val.binary_operation(AbstractOperation.OP2.JOIN, innerResult.get(var.getAddress()));
        }

        final int lhsAddress = var.getAddress();
        final PlcType lhsType = var.getType();
        // The cast runs on both paths, so a joined value is restricted to the target type a second
        // time.
        final AbstractValue restrictedVal = this.enforceType(val, lhsType);
        innerResult.put(lhsAddress, restrictedVal);

        // The target address is recorded as written only on this scalar path and in the struct
        // helpers.
        this.getWrittenVars().add(lhsAddress);
        return result;
    }

    @Override
    public AbstractionState unifyAssign(final PlcVariable var, final PlcOperand expression) {
        return this.generalAssign(true, false, var, expression);
    }

    @Override
    public void unifyAssignSelf(final PlcVariable var, final PlcOperand expression) {
        this.generalAssign(true, true, var, expression);
    }

    /**
     * Members pair up by index. A right side that is not composite, or has a different member
     * count, is logged and leaves the destination unchanged. A leaf value, restricted to the
     * destination type, is joined with the destination entry and restricted again.
     */
    private void joinStructValues(final PlcAbstractDomainResult returnResult, final PlcAbstractDomainResult copyFrom,
            final PlcVariable lhs, final PlcVariable rhs) {
        // recursive call
        if (lhs instanceof PlcVariable.CompositeVariable) {
            // Recurses over members until both sides reach leaves.
            final PlcVariable.CompositeVariable clhs = (PlcVariable.CompositeVariable) lhs;

            // A composite on the left paired with a scalar on the right is logged to standard
            // output and skipped.
            if (!(rhs instanceof PlcVariable.CompositeVariable)) {
                System.out.println("is not a CompositeVariable " + rhs);
                return;
            }
            final PlcVariable.CompositeVariable crhs = (PlcVariable.CompositeVariable) rhs;

            // The recursion is by index, so differing member counts would misalign pairs. The
            // whole subtree is skipped instead.
            if (clhs.getNumberOfMembers() != crhs.getNumberOfMembers()) {
                System.out.println("cannot assign " + lhs + " := " + rhs);
                return;
            }

            for (int i = 0; i < clhs.getNumberOfMembers(); i++) {
                // Each pair of members is joined recursively, so nested composites are handled at
                // any depth.
                this.joinStructValues(returnResult, copyFrom, clhs.getMemberByIndex(i), crhs.getMemberByIndex(i));
            }

            return;
        }

        // single variable
        if (lhs instanceof PlcVariable.AbstractValueVariable) {
            // The source value comes from copyFrom and the old destination value from
            // returnResult. The destination's previous contents therefore take part in the join.
            final AbstractValue joinedValue = this.enforceType(copyFrom.get(rhs.getAddress()),
                    lhs.getType()).binary_operation(AbstractOperation.OP2.JOIN, returnResult.get(lhs.getAddress()));
            returnResult.put(lhs.getAddress(), this.enforceType(joinedValue, lhs.getType()));
            // Each leaf that is joined is recorded as written.
            this.getWrittenVars().add(lhs.getAddress());
        } else {
            // A leaf that is neither composite nor an abstract-value variable is logged and left
            // unchanged.
            System.out.println("cannot handle variable type " + lhs.getClass() + " in assignStructValues");
        }
    }

    /**
     * Assigns the values of a (possibly composite) variable to another one
     *
     * @param returnResult
     *            the destination state
     * @param copyFrom
     *            the source state
     * @param lhs
     *            destination variable
     * @param rhs
     *            source variable
     */
    private void assignStructValues(final PlcAbstractDomainResult returnResult, final PlcAbstractDomainResult copyFrom,
            final PlcVariable lhs, final PlcVariable rhs) {
        // recursive call
        if (lhs instanceof PlcVariable.CompositeVariable) {
            // Same traversal as joinStructValues, but leaves are overwritten instead of joined.
            final PlcVariable.CompositeVariable clhs = (PlcVariable.CompositeVariable) lhs;

            // A right side that is not composite is logged to standard output, and nothing under
            // lhs changes.
            if (!(rhs instanceof PlcVariable.CompositeVariable)) {
                System.out.println("is not a CompositeVariable " + rhs);
                return;
            }
            final PlcVariable.CompositeVariable crhs = (PlcVariable.CompositeVariable) rhs;

            // Members pair up by index, so a different member count stops the copy for this whole
            // subtree.
            if (clhs.getNumberOfMembers() != crhs.getNumberOfMembers()) {
                System.out.println("cannot assign " + lhs + " := " + rhs);
                return;
            }

            for (int i = 0; i < clhs.getNumberOfMembers(); i++) {
                // Recursion walks every member, so nested structures are copied down to their
                // leaves.
                this.assignStructValues(returnResult, copyFrom, clhs.getMemberByIndex(i), crhs.getMemberByIndex(i));
            }

            return;
        }

        // single variable
        if (lhs instanceof PlcVariable.AbstractValueVariable) {
            // Strong update: the source leaf, cast to the destination type, replaces whatever the
            // destination held.
            final AbstractValue valueWithEnforcedType = this.enforceType(copyFrom.get(rhs.getAddress()),
                    lhs.getType());
            returnResult.put(lhs.getAddress(), valueWithEnforcedType);
            // Every overwritten leaf is recorded as written.
            this.getWrittenVars().add(lhs.getAddress());
        } else {
            // Leaves of any other variable kind are logged and not copied.
            System.out.println("cannot handle variable type " + lhs.getClass() + " in assignStructValues");
        }
    }

    /**
     * Restricts a value to its type
     *
     * @param v
     *            the value
     * @param toType
     *            the type
     * @return the restricted value
     */
    private AbstractValue enforceType(AbstractValue v, PlcType toType) {

        // An unknown type is replaced by its best-fitting type first, so the checks below see a
        // concrete elementary type.
        if (toType.getElementaryType() == PlcElementaryType.UNKNOWN) {
            final PlcUnknownType unknownType = (PlcUnknownType) toType;
            toType = unknownType.selectBestType();
        }

        final PlcElementaryType elementaryType = toType.getElementaryType();

        // if the left variable is an int, then the right value can only be an
        // int
        if (elementaryType.isAnyInt()) {
            // This runs for every integer type, so real values are converted before the range
            // restriction.
            v = v.unary_operation(AbstractOperation.OP1.REAL_TO_INT);
        }

        // if the type is real, ensure we have real values
        if (elementaryType.isAnyReal()) {
            // For real types, integer values are converted to reals. Types that are neither
            // integer nor real get neither conversion.
            v = v.unary_operation(AbstractOperation.OP1.INT_TO_REAL);
        }

        // int restriction to type
        v = v.restrict(toType.getElementaryType().isSigned(), toType.getBitSize());
        // The returned value is new, and the argument v is not changed in place.
        return v;
    }

    @Override
    public AbstractionState union(final PlcOperand expression) {
        // A null expression returns this very object, not a copy, so callers must not assume a
        // fresh state.
        if (expression == null) {
            return this;
        }
        // Builds the largest state that satisfies the expression and then combines it with the
        // current values.
        final PlcAbstractDomainResult temp = this.getMaximalValidStateForExpression(expression);

        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                temp.combine(this.innerState, this.addressToVariableMap), this.globalVariables);
    }

    @Override
    public AbstractionState union(final AbstractionState otherState) {
        // A null state also returns this object unchanged.
        if (otherState == null) {
            return this;
        }
        assert otherState instanceof PlcAbstractDomainResultAbstractionState;
        final PlcAbstractDomainResultAbstractionState castedOther = (PlcAbstractDomainResultAbstractionState) otherState;

        // Combine is called on the other state's inner result with this one as the argument.
        // Neither input wrapper is changed.
        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                castedOther.innerState.combine(this.innerState, this.addressToVariableMap), this.globalVariables);
    }

    @Override
    public void unifyWithSelf(final PlcOperand expression) {
        // Same as union(PlcOperand), but the result replaces this state's inner result.
        final PlcAbstractDomainResult temp = this.getMaximalValidStateForExpression(expression);

        this.innerState = temp.combine(this.innerState, this.addressToVariableMap);
    }

    /**
     * Computes the maximal state satisfying an expression: every variable in
     * the expression is set to top (restricted by its type) and the state is
     * split according to the expression.
     *
     * @param expression
     *            compute the maximal valid state for the expression
     * @return maximal valid abstract state
     */
    private PlcAbstractDomainResult getMaximalValidStateForExpression(final PlcOperand expression) {
        // Starts empty, so any variable not mentioned in the expression has no entry in the
        // result.
        PlcAbstractDomainResult temp = this.innerState.createEmptyResult();

        // Fails with an AssertionError or NotImplementedError if the expression holds operand
        // kinds other than variables, literals, labels and casts.
        final Set<PlcVariable> vars = this.gatherVariablesInExpression(expression);

        for (final PlcVariable var : vars) {
            // Each variable in the expression starts at its top element. For example, for x > 3
            // the state holds only x, at top, before the split.
            temp.put(var.getAddress(), temp.domain.getTopElement(var));
        }

        final PlcAbstractDomainAnalysisSplitter splitter = new PlcAbstractDomainAnalysisSplitter(temp.domain,
                this.addressToVariableMap);
        // The split narrows those top values, and the first of its results is kept as the maximal
        // valid state.
        temp = splitter.splitDependingOnCondition(expression, temp).get(0);

        return temp;
    }

    @Override
    public void unifyWithSelf(final AbstractionState otherState) {
        // This method has no assert. A different state type fails at the cast with a
        // ClassCastException.
        final PlcAbstractDomainResultAbstractionState castedOther = (PlcAbstractDomainResultAbstractionState) otherState;

        // This state's inner result is the receiver of combine here, unlike
        // union(AbstractionState), which calls it on the other state.
        this.innerState = this.innerState.combine(castedOther.innerState, this.addressToVariableMap);
    }

    /**
     * gather all variables for an operand
     *
     * @param expression
     *            the operand
     * @return a set of variables
     */
    private Set<PlcVariable> gatherVariablesInExpression(final PlcOperand expression) {
        // A HashSet collects the variables, so a variable used twice appears once.
        final Set<PlcVariable> returnSet = new HashSet<PlcVariable>();
        // The visitor recurses through casts and unary and binary expressions. Each of the kinds
        // that throws below, including References, arrays, structs, strings and pointers, always
        // aborts the gathering.
        expression.accept(new PlcOperandVisitor() {

            @Override
            public void visit(final PlcOperand.IntCast intCast) {
                // Casts are looked through: only the variables inside them matter.
                intCast.getOperand().accept(this);
            }

            @Override
            public void visit(final PlcOperand.Expression2 operand) {
                // Both operands are visited, so variables on either side are collected.
                operand.getLeftOperand().accept(this);
                operand.getRightOperand().accept(this);
            }

            @Override
            public void visit(final PlcOperand.Expression1 operand) {
                operand.getOperand().accept(this);
            }

            @Override
            public void visit(final PlcOperand.Reference operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.NegatedVar operand) {
                // A negated variable contributes its underlying variable. The negation is left to
                // the splitter.
                returnSet.add(operand.getVar());
            }

            @Override
            public void visit(final PlcOperand.VarRef operand) {
                // Plain variable references are the main source of collected variables.
                returnSet.add(operand.getVar());
            }

            @Override
            public void visit(final PlcOperand.Array operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.FunctionBlock operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.Struct operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.Structured operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.Real operand) {
                // do nothing
            }

            @Override
            public void visit(final PlcOperand.StringOp operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.AbstractValueOp operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.Int operand) {
                // do nothing
            }

            @Override
            public void visit(final PlcOperand.Label operand) {
                // do nothing
            }

            @Override
            public void visit(final PlcOperand.Namespace operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.Void operand) {
                throw new AssertionError();
            }

            @Override
            public void visit(final PlcOperand.RefAddr refAddr) {
                throw new NotImplementedError();
            }

            @Override
            public void visit(final PlcOperand.Nullptr nullptr) {
                throw new NotImplementedError();
            }
        });
        // Contains only variables that were reached through the supported operand kinds.
        return returnSet;
    }

    @Override
    public AbstractionState widen(final PlcOperand expression) {
        // Widens the current values against the maximal state that satisfies the expression.
        final PlcAbstractDomainResult temp = this.getMaximalValidStateForExpression(expression);
        // Returns a new wrapper, and this state's inner result is not reassigned.
        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                this.innerState.widen(temp, this.addressToVariableMap), this.globalVariables);
    }

    @Override
    public AbstractionState widen(final AbstractionState otherState) {
        assert otherState instanceof PlcAbstractDomainResultAbstractionState;
        final PlcAbstractDomainResultAbstractionState castedOther = (PlcAbstractDomainResultAbstractionState) otherState;

        // The widening is called on this state's inner result, with the other state's inner result
        // as its argument.
        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                this.innerState.widen(castedOther.innerState, this.addressToVariableMap), this.globalVariables);
    }

    @Override
    public void widenWithSelf(final PlcOperand expression) {
        final PlcAbstractDomainResult temp = this.getMaximalValidStateForExpression(expression);
        // Same as widen(PlcOperand), but the widened result replaces this state's inner result.
        this.innerState = this.innerState.widen(temp, this.addressToVariableMap);
    }

    @Override
    public void widenWithSelf(final AbstractionState otherState) {
        // No assert precedes this cast, so a wrong type surfaces as a ClassCastException.
        final PlcAbstractDomainResultAbstractionState castedOther = (PlcAbstractDomainResultAbstractionState) otherState;
        this.innerState = this.innerState.widen(castedOther.innerState, this.addressToVariableMap);
    }

    @Override
    public AbstractionState narrow(final AbstractionState otherState) {
        final PlcAbstractDomainResultAbstractionState castedOther = (PlcAbstractDomainResultAbstractionState) otherState;

        // Narrowing has the same argument order as widen: this state's result is refined by the
        // other's.
        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                this.innerState.narrow(castedOther.innerState, this.addressToVariableMap), this.globalVariables);
    }

    @Override
    public void narrowWithSelf(final AbstractionState otherState) {
        final PlcAbstractDomainResultAbstractionState castedOther = (PlcAbstractDomainResultAbstractionState) otherState;

        // The narrowed result replaces this state's inner result.
        this.innerState = this.innerState.narrow(castedOther.innerState, this.addressToVariableMap);
    }

    @Override
    public AbstractionState applyCall(final PlcVariable.StructuredVariable fb, final Vector<PlcOperand> params) {

        // timer special case
        if (fb instanceof PlcVariable.TONTOF) {
            // Timer blocks take the visitTonCall path, which keeps the caller's values combined
            // with the timer's own.
            return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                    this.visitTonCall((PlcVariable.TONTOF) fb, params), this.globalVariables);
        }

        // other FB
        final PlcAbstractDomainResult newResult = this.innerState.createEmptyResult();

        // Members and actual parameters pair up by index, so params.get(i) feeds member i.
        for (int i = 0; i < fb.getNumberOfMembers(); i++) {
            final PlcVariable memberVariable = fb.getMemberByIndex(i);
            if (memberVariable == null) {
                // Null member slots are skipped without touching the state.
                continue;
            }

            switch (memberVariable.getStorageType()) {
            case INPUT:
            case INOUT: // init inputs
            {
                // A missing parameter, either past the end of params or null, skips this block and
                // falls through to the next cases.
                if (i < params.size() && params.get(i) != null) {
                    // assign actual parameters for FB inputs
                    final PlcOperand op = params.get(i);

                    if (memberVariable instanceof PlcVariable.CompositeVariable) {
                        // complex type: assign values

                        if (op instanceof PlcOperand.VarRef) {
                            final PlcOperand.VarRef op2 = (PlcOperand.VarRef) op;
                            // A composite input is copied leaf by leaf from the caller's variable
                            // into the callee state. Only direct variable references are
                            // supported.
                            this.assignStructValues(newResult, this.innerState, memberVariable, op2.getVar());
                        } else {
                            System.out.println("Can't assign " + op + " to " + memberVariable);
                        }

                    } else {
                        // not a complex type

                        // ignore void and string types
                        if (memberVariable.getElementaryType() == PlcElementaryType.VOID
                                || memberVariable.getElementaryType() == PlcElementaryType.STRING
                                || op.getElementaryType() == PlcElementaryType.VOID
                                || op.getElementaryType() == PlcElementaryType.STRING) {
                            // break leaves the switch, so this input gets no entry at all, not
                            // even an initial value.
                            break;
                        }

                        // ignore pointer types
                        if (memberVariable.getElementaryType() == PlcElementaryType.POINTER
                                || op.getElementaryType() == PlcElementaryType.POINTER) {
                            // Pointer inputs are likewise left without an entry.
                            break;
                        }

                        // The argument is evaluated in the caller's state and cast to the
                        // parameter's type before it is stored.
                        AbstractValue inputValue = this.innerState.eval(op);
                        inputValue = this.enforceType(inputValue, memberVariable.getType());
                        newResult.put(memberVariable.getAddress(), inputValue);
                        this.getWrittenVars().add(memberVariable.getAddress());
                    }
                    // Exits the switch once an actual parameter is handled, so it skips the
                    // initialisation below.
                    break;
                }
                // no actual parameter: handled like the other members
            }
            // An input that falls through to here is skipped by the general initVarsInCall, which
            // returns at once for INPUT and INOUT. The TONTOF overload does not check the storage
            // class, so a timer input still gets top leaves.
            case OUTPUT:
            case LOCAL:
            case GLOBAL:
            case TEMP:
                // init outputs and locals
                if (memberVariable instanceof PlcVariable.TONTOF) {
                    this.initVarsInCall(newResult, (PlcVariable.TONTOF) memberVariable, this.innerState.domain);
                } else {
                    // Other members take the caller's value where it is not bottom, and otherwise
                    // their initial value.
                    this.initVarsInCall(newResult, memberVariable, this.innerState.domain);
                }
                break;
            default:
                // A storage class not listed above throws StaticAnalyzerException.
                throw new StaticAnalyzerException("unexpected storage type " + memberVariable.getStorageType());

            }

        }

        // copy globals from this state
        this.copyGlobals(newResult);

        // Globals are copied into newResult on the line above, before it is wrapped here, so they
        // are present when the callee runs.
        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(), newResult,
                this.globalVariables);
    }

    /**
     * Copies the values for globals from the calling function
     *
     * @param r
     *            the destination state
     */
    private void copyGlobals(final PlcAbstractDomainResult r) {
        // Only integral abstract-value leaves of globals are copied. Leaves of any other type get
        // no entry in the callee state.
        this.forEachGlobalVariableLeaf((final PlcVariable var) -> {
            if (var instanceof PlcVariable.AbstractValueVariable && var.getType() instanceof PlcType.IntegralType) {
                this.copyVariable(var, r);
            }
        });
    }

    /**
     * Runs for each leaf of a global
     *
     * @param action
     *            the action to execute
     */
    private void forEachGlobalVariableLeaf(final Consumer<? super PlcVariable> action) {
        // Each global is walked down to its leaves, so struct globals contribute their members.
        for (final PlcVariable v : this.globalVariables) {
            v.forEachLeaf(action);
        }
    }

    /**
     * Copies a variable to another state if it is present in the calling state
     *
     * @param var
     *            the leaf to copy
     * @param r
     *            the destination state
     */
    private void copyVariable(final PlcVariable var, final PlcAbstractDomainResult r) {
        // Only addresses that the caller's state holds are copied, so globals the caller has no
        // entry for stay absent.
        var.forEachAbstractValueLeaf(variable -> {
            if (this.innerState.containsKey(variable.getAddress())) {
                // The value is cast to the leaf's type before storing.
                final AbstractValue v = this.enforceType(this.innerState.get(variable.getAddress()), variable.getType());
                r.put(variable.getAddress(), v);
            }
        });
    }

    /**
     * Initializes a state at a call
     *
     * @param r2
     *            the destination state
     * @param var
     *            the leaf to copy
     * @param domain
     *            the value
     */
    private void initVarsInCall(final PlcAbstractDomainResult r2, final PlcVariable var, final AbstractValue domain) {
        // do not init inputs if not set (treat at applyCall)
        final StorageClass storageClass = var.getStorageType();
        // Inputs are filled from actual parameters in applyCall. Initialising them here would
        // overwrite nothing useful, so they are skipped.
        if (storageClass == StorageClass.INPUT || storageClass == StorageClass.INOUT) {
            return;
        }

        // Values always come from this state, the caller's, and are written into r2, the callee
        // state.
        final PlcAbstractDomainResult copyFromState = this.innerState;
        var.forEachAbstractValueLeaf(aVar -> {
            if (!copyFromState.get(aVar.getAddress()).isBottomElement()) { // in
                // case
                // of
                // a
                // calling
                // split,
                // the
                // global
                // variables
                // might
                // be
                // empty
                r2.put(aVar.getAddress(), copyFromState.get(aVar.getAddress()));
            } else {
                // A bottom value in the caller is replaced by the leaf's initial value, as given
                // by its r-value, cast to its type. Values taken from the caller are stored
                // without this cast.
                final AbstractValue v = this.enforceType(aVar.makeRValue().asAbstractValue(domain), aVar.getType());
                r2.put(aVar.getAddress(), v);
            }
        });
    }

    /**
     * Initializes the leaves for a one timer
     *
     * @param r
     *            the destination state
     * @param ton
     *            the one timer
     * @param domain
     *            the value
     */
    private void initVarsInCall(final PlcAbstractDomainResult r, final PlcVariable.TONTOF ton,
            final AbstractValue domain) {
        // Q, QPre, Running and ET are all set to top. The timer's input members are not set here.
        r.put(ton.getQ().getAddress(), domain.getTopElement(ton.getQ()));
        r.put(ton.getQPre().getAddress(), domain.getTopElement(ton.getQPre()));
        r.put(ton.getRunning().getAddress(), domain.getTopElement(ton.getRunning()));
        r.put(ton.getET().getAddress(), domain.getTopElement(ton.getET()));
    }

    /**
     * Initializes a one timer at a call
     *
     * @param ton
     *            the one timer
     * @param params
     *            the parameters
     * @return the resulting state
     */
    private PlcAbstractDomainResult visitTonCall(final PlcVariable.TONTOF ton, final Vector<PlcOperand> params) {
        // do not change state, set outputs as top for FB instantiation and set
        // inputs
        final PlcAbstractDomainResult newResult = this.innerState.createEmptyResult();
        // The domain value serves only as a factory for top elements of each variable.
        final AbstractValue domain = this.innerState.domain;

        // Timer state leaves start at top, since elapsed time is not modelled concretely.
        newResult.put(ton.getQ().getAddress(), domain.getTopElement(ton.getQ()));
        newResult.put(ton.getQPre().getAddress(), domain.getTopElement(ton.getQPre()));
        newResult.put(ton.getRunning().getAddress(), domain.getTopElement(ton.getRunning()));
        newResult.put(ton.getET().getAddress(), domain.getTopElement(ton.getET()));

        // The loop runs over the actual parameters and reads the member with the same index. A
        // timer with fewer members than params would fail in getMemberByIndex.
        for (int i = 0; i < params.size(); i++) {
            final PlcVariable parameterVariable = ton.getMemberByIndex(i);
            switch (parameterVariable.getStorageType()) {
            case INPUT:
                if (params.get(i) == null) {
                    // continue, inside the switch, moves on to the next parameter.
                    continue;
                }
                // Input arguments are evaluated in the caller's state and stored without a cast to
                // the member's type.
                newResult.put(parameterVariable.getAddress(), this.innerState.eval(params.get(i)));
                break;
            case OUTPUT:
                if (params.get(i) == null) {
                    continue;
                }

                // we assign a value, but do not check its type
                newResult.put_forTimers(params.get(i).getAddress(), domain.getTopElement(parameterVariable));
                break;
            case INOUT:

                if (params.get(i) == null) {
                    continue;
                }
                // In-out arguments are stored the same way as inputs.
                newResult.put(parameterVariable.getAddress(), this.innerState.eval(params.get(i)));
                break;
            case LOCAL:
                // Local members of the timer are left as they are.
                break;
            default:
                throw new StaticAnalyzerException("unexpected storage type " + parameterVariable.getStorageType());

            }
        }

        // Unlike the general applyCall, the caller's state is kept and combined with the timer's
        // entries.
        return this.innerState.combine(newResult, this.addressToVariableMap);
    }

    @Override
    public AbstractionState setReturnValues(final PlcVariable.StructuredVariable fb, final Vector<PlcOperand> params) {
        // The result starts as a copy of the caller's state, and outputs are written into it.
        final PlcAbstractDomainResult returnResult = this.innerState.copy();
        final AbstractValue domain = this.innerState.domain;

        // special case for one timers
        if (fb instanceof PlcVariable.TONTOF) {
            // For timers, top is written into this state itself, not into the copy. The member
            // reads below therefore see Q, QPre and Running at top. ET is not changed here.
            final PlcVariable.TONTOF fb1 = (PlcVariable.TONTOF) fb;

            // set parameters after return
            this.innerState.put(fb1.getQ().getAddress(), domain.getTopElement(fb1.getQ()));
            this.innerState.put(fb1.getQPre().getAddress(), domain.getTopElement(fb1.getQPre()));
            this.innerState.put(fb1.getRunning().getAddress(), domain.getTopElement(fb1.getRunning()));
        }

        // other FBs
        for (int i = 0; i < fb.getNumberOfMembers(); i++) {
            final PlcVariable memberVariable = fb.getMemberByIndex(i);
            if (memberVariable == null) {
                continue;
            }

            switch (memberVariable.getStorageType()) {
            // These storage classes take no action in the switch, but they still reach the member
            // copy after it.
            case INPUT:
            case LOCAL:
            case GLOBAL:
            case TEMP:
                break;
            case OUTPUT:
            case INOUT: {
                // read return values
                if (i < params.size() && params.get(i) != null) {
                    // Only a variable reference can receive a value. Other operands are logged.
                    if (params.get(i) instanceof PlcOperand.VarRef) {
                        final PlcOperand.VarRef param = (PlcOperand.VarRef) params.get(i);

                        if (memberVariable.getType() instanceof PlcType.AnyType) {
                            // for botched code where the memberVariable is of
                            // abstracttype we just assign something
                            this.topVariable(param.getVar(), returnResult, this.innerState.domain);
                        } else if (param instanceof PlcOperand.NegatedVar) {
                            // if a call looks like: assign(source, !(dest));
                            final PlcVariable paramVar = param.getVar();
                            // The member value is evaluated, logically negated, and stored in the
                            // negated target. continue then skips the member copy below. For
                            // example, a member at TRUE stores FALSE in the target.
                            AbstractValue result = this.innerState.eval(new PlcOperand.VarRef(memberVariable));
                            result = result.unary_operation(AbstractOperation.OP1.LNOT);
                            returnResult.put(paramVar.getAddress(), result);
                            continue;
                        } else {
                            // set result as parameter
                            this.assignStructValues(returnResult, this.innerState, param.getVar(), memberVariable);
                        }

                    } else {
                        // Logged to standard output. The member's own value is still copied below.
                        System.out.println("Cannot store return value " + memberVariable.getFullyQualifiedName()
                                + " in parameter " + i + ":" + params.get(i));
                    }
                }
            }
                // Leaves the switch, so the member copy after it runs for this index.
                break;
            default:
                // Unknown storage classes abort with StaticAnalyzerException.
                throw new StaticAnalyzerException("unexpected storage type " + memberVariable.getStorageType());
            }

            // even the input parameters are handled again
            this.assignStructValues(returnResult, this.innerState, fb.getMemberByIndex(i), fb.getMemberByIndex(i));
        }

        // Wraps the copy holding the returned values. The written set holds the addresses added by
        // the copies above.
        return new PlcAbstractDomainResultAbstractionState(this.addressToVariableMap, this.getWrittenVars(),
                returnResult, this.globalVariables);
    }

    /**
     * assigns top to all leaves of a variable
     *
     * @param var
     *            the variable
     * @param r
     *            the destination state
     * @param domain
     *            the value
     */
    private void topVariable(final PlcVariable var, final PlcAbstractDomainResult r, final AbstractValue domain) {
        // Every abstract-value leaf is set to top, so a composite target loses all of its member
        // values.
        var.forEachAbstractValueLeaf(variable -> {
            r.put(variable.getAddress(), domain.getTopElement(variable));
        });
    }

    @Override
    public void copyGlobalsFrom(final AbstractionState copyFrom) {
        // Copies in the direction other to this: the other state's globals are written into this
        // state's inner result.
        assert copyFrom instanceof PlcAbstractDomainResultAbstractionState;
        final PlcAbstractDomainResultAbstractionState other = (PlcAbstractDomainResultAbstractionState) copyFrom;
        // Only integral leaves present in the other state are copied, as copyGlobals decides.
        other.copyGlobals(this.innerState);
    }

    @Override
    public void applyTransferFunction(final PlcIRInstruction.TransferFunction transferFunction) {
        // The left side's address is the target of the update.
        final PlcOperand.LValue lhs = transferFunction.getLhs();
        final int lhsAddress = lhs.getAddress();
        // The parameter is evaluated in the current state before the function sees it.
        final AbstractValue param = this.innerState.eval(transferFunction.getParam());
        // The function receives the left side, the domain and the evaluated parameter, and returns
        // the new value.
        final AbstractValue result = transferFunction.getFunction().call(lhs, this.innerState.domain, param);
        // Stored as it is, with no enforceType cast and no entry in the written variables, unlike
        // generalAssign.
        this.innerState.put(lhsAddress, result);
    }

    @Override
    public Set<PlcVariable> getVariables() {
        // Works from the stored addresses, so only variables that have entries are returned.
        final Set<Integer> variableAddresses = this.innerState.keySet();
        // A TreeSet ordered by address. Two variables with the same address count as one, and
        // contains() in mergeWith compares by address.
        final Set<PlcVariable> vars = new TreeSet<PlcVariable>(new Comparator<PlcVariable>() {
            @Override
            public int compare(final PlcVariable arg0, final PlcVariable arg1) {
                return arg0.getAddress() - arg1.getAddress();
            }
        });
        for (final int i : variableAddresses) {
            // The address indexes the map directly, so every stored address must be within the
            // array's bounds.
            final PlcVariable var = this.addressToVariableMap[i];
            // Addresses without a mapped variable are left out.
            if (var != null) {
                vars.add(var);
            }
        }

        return vars;
    }

    @Override
    public String toString() {
        // Delegates entirely to the inner result's text form.
        return this.innerState.toString();
    }

    @Override
    public void mergeWith(final AbstractionState callState, final Set<Integer> weakUpdate) {
        // Taken once, before any writes, so variables added during the loop do not change which
        // branch later variables take.
        final Set<PlcVariable> vars = this.getVariables();

        // For each variable in the call state, weak-update addresses are joined in, absent
        // variables are strongly assigned, and present ones keep this state's value.
        for (final PlcVariable v : callState.getVariables()) {

            if (weakUpdate.contains(v.getAddress())) {
                // A join into this state: the callee's value is wrapped as an operand so
                // generalAssign can evaluate and cast it. For example, x at 3 here and 7 in the
                // call state becomes the join of both.
                generalAssign(true, true, v,
                        new PlcOperand.AbstractValueOp(callState.projectToAbstractValue(v), v.getType()));
            } else if (!vars.contains(v)) {
                // A variable this state lacks gets the call state's value by strong assignment.
                generalAssign(false, true, v,
                        new PlcOperand.AbstractValueOp(callState.projectToAbstractValue(v), v.getType()));
            }
        }
    }
}
