/*
 * Translates a parsed Structured Text body into a flat list of intermediate instructions for one
 * function block, by visiting the syntax tree depth first. Expressions are built on an operand
 * stack: the handlers for child nodes push operands, and the out-handlers pop them and push the
 * combined expression. Anything that needs its own instruction, such as a call, an array index, a
 * member reached through a reference or an alias, is emitted at once and stands in the expression
 * as a temporary variable or reference. Control statements push work units that hold forward
 * labels, and each label gets its absolute offset once the code reaches its target. After the
 * visit, getCode resolves the end label and any pending goto labels and appends the final Return.
 * The temporaries and coverage variables created along the way are available through
 * getInternalTemporaries and getInstrVarMap.
 */
package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AAddExpression;
import arcade.parser.plc.st.node.AAdrExpression;
import arcade.parser.plc.st.node.AAndExpression;
import arcade.parser.plc.st.node.AArrayVariable;
import arcade.parser.plc.st.node.AAssignStatement;
import arcade.parser.plc.st.node.AAssignbitStatement;
import arcade.parser.plc.st.node.AAssumeStatement;
import arcade.parser.plc.st.node.ACallStatement;
import arcade.parser.plc.st.node.ACase2Statement;
import arcade.parser.plc.st.node.ACaseElementRewritten;
import arcade.parser.plc.st.node.ACaseElse;
import arcade.parser.plc.st.node.ACaselabelStatement;
import arcade.parser.plc.st.node.AConstantCaseListElement;
import arcade.parser.plc.st.node.AConstantExpression;
import arcade.parser.plc.st.node.AContinueStatement;
import arcade.parser.plc.st.node.ADerefVariable;
import arcade.parser.plc.st.node.ADirectVariable;
import arcade.parser.plc.st.node.ADivExpression;
import arcade.parser.plc.st.node.AElseStatement;
import arcade.parser.plc.st.node.AElsifStatement;
import arcade.parser.plc.st.node.AEmptyStatement;
import arcade.parser.plc.st.node.AEnumCaseListElement;
import arcade.parser.plc.st.node.AEnumExpression;
import arcade.parser.plc.st.node.AEqExpression;
import arcade.parser.plc.st.node.AExitStatement;
import arcade.parser.plc.st.node.AForStatement;
import arcade.parser.plc.st.node.AFunctionExpression;
import arcade.parser.plc.st.node.AFunctionkwExpression;
import arcade.parser.plc.st.node.AGeqExpression;
import arcade.parser.plc.st.node.AGotoStatement;
import arcade.parser.plc.st.node.AGtExpression;
import arcade.parser.plc.st.node.AIdentifierVariable;
import arcade.parser.plc.st.node.AIfStatement;
import arcade.parser.plc.st.node.ALabelStatement;
import arcade.parser.plc.st.node.ALeqExpression;
import arcade.parser.plc.st.node.ALtExpression;
import arcade.parser.plc.st.node.AModExpression;
import arcade.parser.plc.st.node.AMulExpression;
import arcade.parser.plc.st.node.AMultibitVariable;
import arcade.parser.plc.st.node.ANegExpression;
import arcade.parser.plc.st.node.ANeqExpression;
import arcade.parser.plc.st.node.ANotExpression;
import arcade.parser.plc.st.node.AOrExpression;
import arcade.parser.plc.st.node.APosExpression;
import arcade.parser.plc.st.node.APowExpression;
import arcade.parser.plc.st.node.ARepeatStatement;
import arcade.parser.plc.st.node.AReturnStatement;
import arcade.parser.plc.st.node.ASizeofElementaryExpression;
import arcade.parser.plc.st.node.ASizeofExpression;
import arcade.parser.plc.st.node.AStructVariable;
import arcade.parser.plc.st.node.ASubExpression;
import arcade.parser.plc.st.node.ASubrangeCaseListElement;
import arcade.parser.plc.st.node.AVariableCaseListElement;
import arcade.parser.plc.st.node.AWhileStatement;
import arcade.parser.plc.st.node.AXorExpression;
import arcade.parser.plc.st.node.PCaseElementRewritten;
import arcade.parser.plc.st.node.PCaseListElement;
import arcade.parser.plc.st.node.PElsifStatement;
import arcade.parser.plc.st.node.PParamAssignment;
import arcade.parser.plc.st.node.PVariable;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.simulator.plc.PlcBuiltinFunction;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcEnumValue;
import arcade.simulator.plc.PlcGlobalVariable;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcIdentifier.IdentifierClass;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.CONST_TYPE;
import arcade.simulator.plc.PlcOperand.Expression1;
import arcade.simulator.plc.PlcOperand.Expression2;
import arcade.simulator.plc.PlcOperand.IntCast;
import arcade.simulator.plc.PlcOperand.LValue;
import arcade.simulator.plc.PlcOperand.Label;
import arcade.simulator.plc.PlcOperand.Namespace;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcType.StructuredType;
import arcade.simulator.plc.PlcTypeArray;
import arcade.simulator.plc.PlcTypePointer;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.AbstractValueVariable;
import arcade.simulator.plc.PlcVariable.Pointer;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.util.SourceDescriptor;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.Vector;

/**
 * Visitor that appends instructions to the shared instruction vector as it walks a statement tree.
 * The adapter calls an in-method, then visits the children, then calls the out-method, so an
 * out-handler finds its children's operands already on currentExpression. A case-method that is
 * overridden replaces that walk, and it must apply every child it needs itself.
 */
public class Compile extends DepthFirstAdapter /* visitor */ {
    /**
     * Instrument code for branch coverage
     */
    public static final boolean branchCoverage = true;
    /**
     * Instrument code for line/instruction coverage
     */
    public static final boolean lineCoverage = true;
    /**
     * Treat all struct arguments as references
     */
    private static final boolean alwaysUseReferencesForStructs = false;

    /**
     * Target PLC. It supplies the starting instruction offset, the instances of global variables,
     * the compiler parameters that switch coverage variables on, and the record of used functions.
     */
    PlcGenericHardware plc;
    /**
     * Function block whose body is being compiled. Member lookup starts here, and every temporary
     * and coverage variable gets it as parent.
     */
    PlcVariable.GenericIRFunctionBlock fb;

    // namespace used to look up identifiers
    PlcNamespace.Scope lookupNamespace;

    // label marking the end of the code
    PlcOperand.Label endOfCode;

    // generate label counter; 0..n -> L0, L1, ...
    int labelCounter;

    // generate temporary variable counter; 0..n -> __TEMP0, __TEMP1, ...
    int temporaryVariableCounter;

    // generate pointer (for references) counter; 0..n -> __REF0, __REF1, ...
    int referenceCounter;

    // workUnits (stack of current environment)
    // when parsing if, case, for, while, repeat ... blocks

    protected static class WorkUnit {
        /**
         * Empty base, so the workUnits stack can hold IF, CASE and loop entries alike.
         */
        WorkUnit() {
        }
    }

    /**
     * State of an open IF: nextElse is the label that the current failing test jumps to, and endIf
     * is where every finished branch jumps.
     */
    protected static class WorkUnitIf extends WorkUnit {
        /**
         * Re-pointed to a fresh label each time an ELSIF or ELSE starts, after the old label has
         * been placed at that point.
         */
        PlcOperand.Label nextElse;
        PlcOperand.Label endIf;
        /**
         * End position of the statement, handed to the first branch instruction for its source
         * range.
         */
        PlcSourcePosition endifSourcePosition;

        WorkUnitIf(final Label nextElse, final Label endIf) {
            this.nextElse = nextElse;
            this.endIf = endIf;
        }

        /**
         * Used by IF so that the first BranchUnless can carry the position of the END_IF.
         */
        WorkUnitIf(final Label nextElse, final Label endIf, PlcSourcePosition endifPosition) {
            this.nextElse = nextElse;
            this.endIf = endIf;
            this.endifSourcePosition = endifPosition;
        }

        public PlcOperand.Label getNextElse() {
            return this.nextElse;
        }

        public PlcOperand.Label getEndIf() {
            return this.endIf;
        }

        public void setNextElse(final Label nextElse) {
            this.nextElse = nextElse;
        }

        public void setEndIF(final Label endIf) {
            this.endIf = endIf;
        }

    }

    /**
     * CASE reuses the IF layout: nextElse leads to the next arm's test (or to ELSE), and endIf
     * marks the end of the whole CASE.
     */
    protected static class WorkUnitCase extends WorkUnitIf {
        /**
         * Temporary that holds the selector value, evaluated once; every case-list element
         * compares against it.
         */
        PlcOperand cond;
        /**
         * Set just before the last arm of a CASE without ELSE is compiled, so that arm's branch is
         * flagged as the final test.
         */
        boolean lastUnlessOfElselessCase;

        PlcSourcePosition endCasePosition;

        WorkUnitCase(final PlcOperand cond, final Label nextElse, final Label endCase, PlcSourcePosition endCasePosition) {
            super(nextElse, endCase);
            this.cond = cond;
            this.endCasePosition = endCasePosition;
        }
    }

    /**
     * State of an open loop. beginLoop is the CONTINUE target, and endLoop is where the loop test
     * and EXIT jump to.
     */
    protected static class WorkUnitLoop extends WorkUnit {
        PlcOperand.Label beginLoop;
        PlcOperand.Label endLoop;
        PlcSourcePosition endLoopPosition;

        /**
         * The loop methods create both labels unplaced and set their offsets while the loop is
         * compiled.
         */
        WorkUnitLoop(final Label beginLoop, final Label endLoop, PlcSourcePosition endLoopPosition) {
            this.beginLoop = beginLoop;
            this.endLoop = endLoop;
            this.endLoopPosition = endLoopPosition;
        }

        public PlcOperand.Label getBeginLoop() {
            return this.beginLoop;
        }

        public PlcOperand.Label getEndLoop() {
            return this.endLoop;
        }
    }

    // a list of all temporary variables
    Vector<PlcVariable> temporaryVariables = new Vector<>();

    // a stack of all regions, such a IF
    Stack<WorkUnit> workUnits = new Stack<>();

    // a stack of the current loops, such a FOR
    Stack<WorkUnitLoop> currentLoop = new Stack<>();

    // a stack of the current expression
    Stack<PlcOperand> currentExpression = new Stack<>();

    // a map of all labels seen, so goto knows if it is a backward
    // or forward jump
    Map<String, PlcOperand.Label> labelsSeen = new HashMap<>();

    // a map of all labels (goto) which have been seen, but not
    // have been declared as ``label'' yet
    Map<String, PlcOperand.Label> labelsMissing = new HashMap<>();

    // all instructions which have output so far
    Vector<PlcIRInstruction> instructions;

    /**
     * Absolute offset of this body's first instruction, taken from the PLC when the object is
     * built; every label offset and coverage position is counted from it.
     */
    int offsetOfEntry;

    /**
     * Source file descriptor of the function block's type, used to build every source position
     * made here.
     */
    SourceDescriptor sourceDescription;

    /**
     * First branch of the innermost CASE being compiled; later arms add their condition's position
     * to it. It is saved and restored around a nested CASE.
     */
    PlcIRInstruction.BranchUnless firstCaseStatement = null;

    /**
     * Map from abstract interpretation instructions to their representation
     * variables for code coverage purposes.
     */
    private Map<PlcIRInstruction, PlcOperand.LValue> instrVarMap =
            new HashMap<>();

    /**
     * The caller owns the instruction vector, and this visitor appends to it. The start offset is
     * read from the PLC here, so the vector and the PLC must already agree on where this body
     * begins.
     */
    public Compile(final PlcGenericHardware plc, final PlcNamespace.Scope lookupNamespace,
            final PlcVariable.GenericIRFunctionBlock fb, final Vector<PlcIRInstruction> instructions) {
        this.plc = plc;
        this.fb = fb;
        this.lookupNamespace = lookupNamespace;
        this.sourceDescription = fb.getType().getSourcePosition().getSourceDescriptor();
        // Labels created later hold absolute offsets, for example 120 + number of instructions
        // emitted so far, if the PLC reports 120.
        this.offsetOfEntry = plc.getLastInstructionOffset();
        // As the first label made, endOfCode is always named L0, and the first label of a
        // statement is L1.
        this.endOfCode = freshLabel();

        this.instructions = instructions;
    }

    // note: caller needs to check whether result is constant or array
    protected PlcOperand popCurrentResultAsRValue() {
        // Every expression handler leaves exactly one operand, so a pop after applying one child
        // returns that child's value.
        return this.currentExpression.pop().makeAsPointerAsRValue();
    }

    private Optional<LValue> popCurrentResultAsLValue() {
        // The operand is popped even when it is not an lvalue, which keeps the stack balanced; the
        // caller gets an empty Optional and, as in assignments, emits nothing.
        final PlcOperand op1 = this.currentExpression.pop();
        if (op1.isLValue())
            return Optional.of((PlcOperand.LValue) op1);
        else
            return Optional.empty();
    }

    /**
     * @return sequence of instructions which represent the function body
     */
    public Vector<PlcIRInstruction> getCode() {
        // Placed before the Return is appended, so RETURN jumps land on that Return. Calling
        // getCode again appends another Return and moves these labels past the first one.
        this.endOfCode.setOffset(currentOffset());

        // set all missing labels to the offset of the return
        // instruction
        this.labelsMissing.forEach((name, label) -> label.setOffset(currentOffset()));

        // bottom of code
        emitInstruction(
                new PlcIRInstruction.Return(PlcSourcePosition.internalSourcePosition));
        return this.instructions;
    }

    /**
     * @return the temporary variables which have been created while parsing the
     *         code
     */
    public Vector<PlcVariable> getInternalTemporaries() {
        // The list holds __TEMP, __REF and coverage variables in creation order; the caller is
        // expected to add them to the function block's locals.
        return this.temporaryVariables;
    }

    // labels for goto and jump
    private String getFreshLabelName() {
        // Counter shared by all labels of this body, so names are unique within it: L0, L1, L2 and
        // so on.
        return new StringBuilder("L").append(this.labelCounter++).toString();
    }

    /**
     * The new label has no offset; someone must call setOffset before the code is run, or getCode
     * must resolve it.
     */
    private PlcOperand.Label freshLabel() {
        return new PlcOperand.Label(getFreshLabelName());
    }

    // create a temporary variable
    private PlcVariable getTemporaryVariable(final PlcType type) {
        // Names come from a counter per Compile, so __TEMP0, __TEMP1 and so on are unique within
        // one body only.
        final PlcVariable temp = type.createInstance(this.plc,
                (new StringBuilder("__TEMP").append(this.temporaryVariableCounter++)).toString(),
                new PlcSourcePosition.TemporaryVariable());

        temp.setAttributes(PlcIdentifier.ATTR_INTERNAL);
        temp.setStorageType(StorageClass.TEMP);
        temp.setParent(this.fb);

        // add to local variables
        this.temporaryVariables.add(temp);

        return temp;
    }

    // create a temporary variable which is a pointer (a.k.a. ``reference'')
    // and points/refers
    // to an existing/other variable.
    // It is an alias to that variable.
    // For WRITING to the variable, the PlcOperand.Reference needs to be
    // de-referenced (obviously)
    private PlcOperand.Reference getTemporaryReference(final PlcType type, final PlcSourcePosition pos) {

        // The variable's type is pointer-to-type, while the returned Reference operand stands for
        // the pointed-to value of that type.
        final PlcTypePointer ptype = new PlcTypePointer(null, type, PlcSourcePosition.internalSourcePosition);
        final PlcVariable.Pointer temp = (Pointer) ptype.createInstance(this.plc,
                (new StringBuilder("__REF").append(this.referenceCounter++)).toString(), pos);

        temp.setAttributes(PlcIdentifier.ATTR_INTERNAL);
        temp.setStorageType(StorageClass.TEMP);
        temp.setParent(this.fb);

        // add to local variables
        this.temporaryVariables.add(temp);

        return new PlcOperand.Reference(temp);
    }

    /**
     * Appends an instruction to the sequence of instructions. Also generates
     * the coverage variables for branch and instruction coverage
     * @param instruction The instruction to output
     */
    private void emitInstruction(final PlcIRInstruction instruction) {
        // The coverage position is the instruction's count after adding plus offsetOfEntry, which
        // is its absolute offset + 1. With offsetOfEntry 40, the third instruction sits at offset
        // 42 and gets position 43.
        this.instructions.add(instruction);
        instruction.setCoveragePosition(this.instructions.size() + this.offsetOfEntry);


        // Each BranchUnless gets two BOOL variables named by its count within this body, for
        // example __UNLESS_3_TRUE and __UNLESS_3_FALSE. They are also recorded in the function
        // block's true/false lists, together with that count.
        if (this.plc.parameters.generateConditionCoverageVariables
                && (instruction instanceof PlcIRInstruction.BranchUnless)) {

            // create __UNLESS_<n>_TRUE and __UNLESS_<n>_FALSE (BOOL)
            // variables
            final String name1 =
                    new StringBuilder("__UNLESS_").append(this.instructions.size()).append("_TRUE").toString();

            final PlcVariable temp1 = PlcType.fromElementaryType(PlcElementaryType.BOOL).createInstance(this.plc, name1,
                    new PlcSourcePosition.TemporaryVariable());
            temp1.setAttributes(PlcIdentifier.ATTR_INTERNAL);
            temp1.setParent(this.fb);
            temp1.setStorageType(StorageClass.TEMP);
            temp1.setIsCoverageVariable(true);

            this.temporaryVariables.add(temp1);

            final String name2 =
                    new StringBuilder("__UNLESS_").append(this.instructions.size()).append("_FALSE").toString();

            final PlcVariable temp2 = PlcType.fromElementaryType(PlcElementaryType.BOOL).createInstance(this.plc, name2,
                    new PlcSourcePosition.TemporaryVariable());
            temp2.setAttributes(PlcIdentifier.ATTR_INTERNAL);
            temp2.setParent(this.fb);
            temp2.setStorageType(StorageClass.TEMP);
            temp2.setIsCoverageVariable(true);

            this.temporaryVariables.add(temp2);

            // add to statistics
            this.fb.trueCoverage.add(temp1);
            this.fb.falseCoverage.add(temp2);
            // The recorded value is the count within this body, without offsetOfEntry, matching
            // the number in the variable names.
            this.fb.unlessOffsetCoverage.add(this.instructions.size());

            ((PlcIRInstruction.BranchUnless) instruction).variableForBranchTrueCoverage =
                    new PlcOperand.VarRef(temp1);
            ((PlcIRInstruction.BranchUnless) instruction).variableForBranchFalseCoverage =
                    new PlcOperand.VarRef(temp2);
        }


        // One BOOL per emitted instruction, named __INSTR_<count>, for example __INSTR_3. It is
        // stored only in instrVarMap, keyed by the instruction object, and not in the function
        // block's coverage lists.
        if (this.plc.parameters.generateInstructionCoverageVariables) {
            final String name = new StringBuilder("__INSTR_").append(this.instructions.size()).toString();
            final PlcVariable temp = PlcType.fromElementaryType(PlcElementaryType.BOOL).createInstance(this.plc, name,
                    new PlcSourcePosition.TemporaryVariable());
            temp.setAttributes(PlcIdentifier.ATTR_INTERNAL);
            temp.setStorageType(StorageClass.TEMP);
            temp.setIsCoverageVariable(true);
            this.instrVarMap.put(instruction, new PlcOperand.VarRef(temp));
            assert temp instanceof AbstractValueVariable;

            temp.setParent(this.fb);

            this.temporaryVariables.add(temp);
        }
    }

    /**
     * @return Map from abstract interpretation instructions to their
     * representation variables
     */
    public Map<PlcIRInstruction, PlcOperand.LValue> getInstrVarMap() {
        return this.instrVarMap;
    }

    // the next instruction to be ``emitted'' starts here
    private int currentOffset() {
        // Offset at which the next instruction will land; a label placed with this value marks the
        // instruction emitted next.
        return this.offsetOfEntry + this.instructions.size();
    }

    /**
     * Empty statements emit nothing, and the override also keeps the adapter from visiting any
     * children.
     */
    @Override
    public void caseAEmptyStatement(final AEmptyStatement node) {
    }

    // A_ASSIGNStatement = variable asn expression;

    @Override
    public void caseAAssignStatement(final AAssignStatement node) {
        // The right side is compiled first, so instructions it needs (calls, index computations)
        // come before those for the left side. For a[i] := f(x), the order is Call f, then
        // ArrayIndex, then Assign.
        node.getRhs().apply(this);
        PlcOperand rhs = popCurrentResultAsRValue();

        node.getLhs().apply(this);
        Optional<PlcOperand.LValue> lhs = popCurrentResultAsLValue();

        // A left side that is not an lvalue is dropped silently, with no instruction and no error.
        if (lhs.isPresent()) {
            // Pointer/DWORD conversion runs before the int/real cast, so a DWORD assigned to a
            // POINTER becomes an address operand before its types are compared.
            rhs = fixRhsInAssign(lhs.get(), rhs);
            rhs = fixIntRealTypeCasts(lhs.get(), rhs);
            emitInstruction(new PlcIRInstruction.Assign(lhs.get(), rhs));
        }
    }

    /**
     * Adds a conversion when integer and real meet in an assignment. INT := REAL wraps the value
     * in IntCast to the target type, and TIME is handled like an integer here. REAL := INT wraps
     * it in INT_TO_REAL. Any other pairing is returned unchanged.
     */
    private PlcOperand fixIntRealTypeCasts(LValue lhs, PlcOperand rhs) {

        if ((lhs.getType().getElementaryType().isAnyBitOrInt() || lhs.getType().getElementaryType() == PlcElementaryType.TIME)
                && rhs.getType().getElementaryType().isAnyReal()) {
            rhs = new IntCast(rhs, lhs.getType());

        } else if (lhs.getType().getElementaryType().isAnyReal()
                && rhs.getType().getElementaryType().isAnyBitOrInt()) {
            rhs = new Expression1(OP1.INT_TO_REAL, rhs);
        }
        return rhs;
    }

    /**
     * Applies the same int/real conversion to call arguments. Argument i is matched with the
     * callee's member type at index i, so the argument vector must be laid out in member order. A
     * null argument, a missing member type or a null callee leaves the entry unchanged.
     */
    private void fixParams(ProgramOrganizationUnit calleeType, final List<PlcOperand> params) {
        if (calleeType != null) {
            for (int i = 0; i < params.size(); ++i) {
                final PlcType paramType = calleeType.getMemberTypeByIndex(i);

                if (paramType != null && params.get(i) != null) {

                    // A nameless fixup operand of the formal's type serves only as a typed left
                    // side for fixIntRealTypeCasts; it is never emitted.
                    final PlcOperand.LValue formal =
                            new PlcOperand.FuncRef.Fixup(paramType, "", PlcSourcePosition.internalSourcePosition);
                    final PlcOperand newOperand = fixIntRealTypeCasts(formal, params.get(i));
                    // The list is changed only when a conversion wrapper was added, which the code
                    // checks by comparing identity.
                    if (newOperand != params.get(i)) {
                        params.set(i, newOperand);
                    }
                }
            }
        }
        return;
    }


    // A_ASSIGNBitStatement = multibit_variable asn expression;
    @Override
    public void caseAAssignbitStatement(final AAssignbitStatement node) {
        // Writing one bit of an integer (x.n := value) becomes a read-modify-write of the whole
        // variable, with the value compiled first.
        node.getRhs().apply(this);
        PlcOperand rhs = popCurrentResultAsRValue();

        // Only the base variable is visited; applying the whole multibit node would run
        // outAMultibitVariable and push a bit read instead of a target.
        final AMultibitVariable bitvar = (AMultibitVariable) node.getLhs();
        bitvar.getVariable().apply(this);
        final Optional<LValue> lhs = popCurrentResultAsLValue();

        if (lhs.isPresent()) {

            // Integer.valueOf accepts only a plain decimal int; any other text throws
            // NumberFormatException.
            final int bitPos = Integer.valueOf(bitvar.getIntegerLiteral().getText()).intValue();
            // Bit 0 has mask 1, so the value stays as it is. Otherwise it is scaled to the bit:
            // x.3 := b gives b * 8.
            if (bitPos > 0) {
                rhs = new Expression2(rhs, OP2.MUL, new PlcOperand.Int(1L << bitPos, lhs.get().getType()));
            }
            // A Java long shift uses only the low six bits of bitPos, so bit 64 uses mask 1 and
            // bit 67 uses mask 8.
            PlcOperand rhsNew =
                    new Expression2(lhs.get(), OP2.AND, new PlcOperand.Int(~(1L << bitPos), lhs.get().getType()));
            // For bit 3 the result is (x AND NOT 8) OR b*8: bit 3 is cleared and then set from the
            // value, and every other bit of x stays as it was.
            rhsNew = new Expression2(rhsNew, OP2.OR, rhs);
            emitInstruction(new PlcIRInstruction.Assign(lhs.get(), rhsNew));
        }
    }

    // A_ASSUMEStatement = {assume} expression;
    @Override
    public void caseAAssumeStatement(final AAssumeStatement node) {
        // The condition goes into the instruction as an expression, with no branch and no BOOL
        // conversion.
        node.getExpression().apply(this);
        final PlcOperand expression = popCurrentResultAsRValue();
        emitInstruction(new PlcIRInstruction.Assume(expression));
    }


    // CallStatement =
    // name paren_left param_assignment
    // paren_right;

    @Override
    public void caseACallStatement(final ACallStatement node) {
        // The callee name is compiled like any variable, so it resolves to a function block
        // instance, a reference or a namespace item.
        node.getName().apply(this);
        final PlcOperand callee = popCurrentResultAsRValue();

        // only function blocks can be called
        if (callee.getType().getElementaryType() != PlcElementaryType.FUNCTIONBLOCK) {
            // Calling anything that is not a function block instance emits nothing and raises no
            // error.
            return;
        }
        final ProgramOrganizationUnit funType = (ProgramOrganizationUnit) callee.getType();

        // collect the parameter assignments
        final ParseParameterAssignments parser =
                new ParseParameterAssignments(funType, this, 0, this.sourceDescription);
        // For a statement call, arguments are collected from slot 0. Function expressions pass 1,
        // and they read their first argument from slot 1.
        node.apply(parser);

        // create source code position
        final LinkedList<PlcSourcePosition> positions = new LinkedList<>();
        // The call's source range covers the name, every written argument and the positions of the
        // resolved operands; null slots are skipped.
        positions.add(new PlcSourcePosition(this.sourceDescription, node.getName()));
        for (final PParamAssignment element : node.getArgs()) {
            positions.add(new PlcSourcePosition(this.sourceDescription, element));
        }
        for (final PlcOperand op : parser.getParamsAssignment()) {
            if (op == null) {
                continue;
            }
            positions.add(op.getSourcePosition());
        }



        // A plain instance gets a direct Call, and a callee reached through a pointer gets
        // CallIndirect. Any other operand kind emits nothing.
        if (callee instanceof PlcOperand.VarRef) {
            fixParams((ProgramOrganizationUnit) callee.getType(), parser.getParamsAssignment());
            final PlcIRInstruction.Call call = new PlcIRInstruction.Call((PlcOperand.VarRef) callee,
                    parser.getParamsAssignment(), PlcSourcePosition.positionRange(positions));

            final boolean pushFormalParametersOutOfCall = false;

            emitInstruction(call);
        } else if (callee instanceof PlcOperand.Reference) {
            fixParams((ProgramOrganizationUnit) callee.getType(), parser.getParamsAssignment());
            emitInstruction(new PlcIRInstruction.CallIndirect((PlcOperand.Reference) callee,
                    parser.getParamsAssignment(), PlcSourcePosition.positionRange(positions)));
        }
    }


    // Just maps to a jump to the end of program
    // RETURNStatement
    // = {return} ;
    @Override
    public void caseAReturnStatement(final AReturnStatement node) {
        // endOfCode is placed by getCode on the final Return, so RETURN leaves the body from any
        // depth of nesting.
        emitInstruction(new PlcIRInstruction.Jump(this.endOfCode,
                new PlcSourcePosition(this.sourceDescription, node)));
    }

    /**
     * Converts the expression cond to a bool value used in a branch. In
     * particular, integer values are converted into LNOTs
     * @param cond An arbitrary expression which can be used as a compare
     * condition
     * @return A boolean expression
     */
    private static PlcOperand makeBooleanCondition(final PlcOperand cond) {
        // A non-BOOL value counts as true when it is nonzero: 5 gives NOT(5 = 0), which is true,
        // and 0 gives NOT(0 = 0), which is false.
        if (cond.getElementaryType() != PlcElementaryType.BOOL) {
            return (new Expression2(cond, OP2.EQ, new PlcOperand.Int(0L), cond.getSourcePosition()))
                    .LNOT();
        } else {
            return cond;
        }
    }

    // A_IFStatement = if expression then statementList elsif-statement
    // else-statement endif;
    @Override
    public void caseAIfStatement(final AIfStatement node) {
        // nextElse is the target when the IF test fails, and endIf is where every branch that ran
        // jumps to.
        WorkUnitIf workUnit = new WorkUnitIf(freshLabel(), freshLabel(),
                new PlcSourcePosition(this.sourceDescription, node.getEndif()));
        this.workUnits.push(workUnit);

        // The work unit is pushed before the condition is compiled, but a condition cannot hold
        // control statements, so nothing in it peeks at the unit.
        node.getCond().apply(this);
        final PlcOperand cond = makeBooleanCondition(popCurrentResultAsRValue());
        // The first branch carries the IF keyword position and the END_IF position, so coverage
        // can report the whole statement from it.
        final PlcIRInstruction.BranchUnless branch = new PlcIRInstruction.BranchUnless(cond, workUnit.getNextElse(),
                new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getIf())),
                workUnit.endifSourcePosition);
        branch.setCorrespondingControlStatementSourcePosition(
                new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getThen())));
        emitInstruction(branch);

        // Nested statements push and pop their own units, so this IF is back on top when the ELSIF
        // and ELSE handlers peek at it.
        node.getThenBranch().apply(this);

        // A copy is iterated, so the loop does not depend on the node's list staying unchanged
        // while its children are applied.
        final List<PElsifStatement> copy = new ArrayList<>(node.getElsifStatement());
        for (final PElsifStatement e : copy) {
            e.apply(this);
            // The position of every ELSIF and of ELSE is added to the first branch, so it alone
            // lists every arm of the statement.
            branch.addIntermediateStatementSourcePosition(new PlcSourcePosition(this.sourceDescription,
                    FirstTokenFromTree.apply(((AElsifStatement) e).getElsif())));
        }

        if (node.getElseStatement() != null) {
            node.getElseStatement().apply(this);
            branch.addIntermediateStatementSourcePosition(new PlcSourcePosition(this.sourceDescription,
                    FirstTokenFromTree.apply(node.getElseStatement())));
        }

        // Both labels are placed at the same point. nextElse is still unplaced when there was no
        // ELSE, or it is the fresh label made by ELSE. endIf receives the jumps out of every
        // branch.
        workUnit = (WorkUnitIf) this.workUnits.pop();
        workUnit.getEndIf().setOffset(currentOffset());
        workUnit.getNextElse().setOffset(currentOffset());
    }

    // ELSIFStatement = elsif expression then statementList ;

    @Override
    public void caseAElsifStatement(final AElsifStatement node) {

        // Placed after the previous arm's body: a jump ends that arm. The label its failing test
        // used is set here, so a failed test lands on this ELSIF's test.
        final WorkUnitIf workUnit = (WorkUnitIf) this.workUnits.peek();
        emitInstruction(
                new PlcIRInstruction.Jump(workUnit.getEndIf(), PlcSourcePosition.internalSourcePosition));
        workUnit.getNextElse().setOffset(currentOffset());
        // A fresh label for this ELSIF's own failing test; the next ELSIF, ELSE or the end of the
        // IF places it.
        workUnit.setNextElse(freshLabel());

        node.getCond().apply(this);
        final PlcOperand cond = makeBooleanCondition(popCurrentResultAsRValue());
        // Unlike the IF's first branch, this one has no END_IF position; only the position of its
        // THEN is attached.
        final PlcIRInstruction.BranchUnless branch =
                new PlcIRInstruction.BranchUnless(cond, workUnit.getNextElse());

        branch.setCorrespondingControlStatementSourcePosition(
                new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getThen())));
        emitInstruction(branch);
        node.getBody().apply(this);
    }

    // ELSEStatement = else statementList ;
    @Override
    public void inAElseStatement(final AElseStatement node) {

        // An in-method: the adapter compiles the ELSE body after this returns. The jump closes the
        // previous arm, and the failed-test label moves here so the last test falls into ELSE.
        final WorkUnitIf workUnit = (WorkUnitIf) this.workUnits.peek();
        emitInstruction(
                new PlcIRInstruction.Jump(workUnit.getEndIf(), PlcSourcePosition.internalSourcePosition));
        workUnit.getNextElse().setOffset(currentOffset());
        // The fresh label gets no jumps; caseAIfStatement places it at the end of the IF.
        workUnit.setNextElse(freshLabel());
    }

    // A_CASEStatement =
    // {case}
    // expression of case_element_rewritten_list CASEELSEStatement endcase;
    // case_element_rewritten
    // = case_list_element_list : statementList ;
    // case_list_element = constant
    // | variable
    // | enum_value
    // | constant_subrange
    @Override
    public void caseACase2Statement(final ACase2Statement node) {
        // The selector is compiled once, before any arm, and assigned to a temporary, so side
        // effects such as calls happen a single time.
        node.getCond().apply(this);
        final PlcOperand cond = popCurrentResultAsRValue();

        // The outer CASE's first branch is put aside, so a nested CASE starts collecting from its
        // own first arm.
        final PlcIRInstruction.BranchUnless enclosingFirstCase = this.firstCaseStatement;
        this.firstCaseStatement = null;

        // store the condition in a temporary so it is evaluated only once
        PlcOperand.LValue temp =
                new PlcOperand.VarRef(getTemporaryVariable(cond.getType()),
                        new PlcSourcePosition(this.sourceDescription, node));
        emitInstruction(new PlcIRInstruction.Assign(temp, cond));

        // nextElse starts as a label that no test targets; the first arm places it harmlessly at
        // its own test.
        WorkUnitCase workUnit = new WorkUnitCase(temp, freshLabel(), freshLabel(),
                new PlcSourcePosition(this.sourceDescription, node.getEndcase()));
        this.workUnits.push(workUnit);

        // The arms are visited here, in source order. Each compiles its label test and body and
        // ends with a jump to the end of the CASE.
        Iterator<PCaseElementRewritten> iter = node.getCases().iterator();
        while (iter.hasNext()) {
            PCaseElementRewritten e = iter.next();
            // the last PlcIRInstruction.BranchUnless is the one regarding
            // the elseless case statement
            if (!iter.hasNext() && node.getCaseElse() == null) {
                // Pop and push return the same object, so this only sets the flag on the top unit
                // before the last arm reads it.
                workUnit = (WorkUnitCase) this.workUnits.pop();
                workUnit.lastUnlessOfElselessCase = true;
                this.workUnits.push(workUnit);
            }
            e.apply(this);
        }

        // Restore the enclosing CASE's first branch, or null outside any CASE, so that it keeps
        // collecting the positions of its own later labels.
        this.firstCaseStatement = enclosingFirstCase;

        // The last arm's failed test lands here, at the start of ELSE, or at the end of the CASE
        // when there is no ELSE.
        workUnit = (WorkUnitCase) this.workUnits.pop();
        workUnit.getNextElse().setOffset(currentOffset());

        if (node.getCaseElse() != null) {
            node.getCaseElse().apply(this);
        }
        // Every arm's closing jump targets this point, after the ELSE body, so after an arm runs
        // control skips ELSE.
        workUnit.getEndIf().setOffset(currentOffset());
    }

    // case_list_element = constant

    @Override
    public void caseAConstantCaseListElement(final AConstantCaseListElement node) {
        // A literal label becomes selector = literal, and FEQ is used for real literals. The
        // comparison is pushed for the enclosing arm to combine.
        final WorkUnitCase workUnit = (WorkUnitCase) this.workUnits.peek();
        final PlcOperand op = ParseConstantLiteral.parse(node.getValue(), this.sourceDescription);

        final OP2 eqOp = op.getElementaryType().isAnyReal() ? OP2.FEQ : OP2.EQ;

        this.currentExpression.push(new Expression2(workUnit.cond, eqOp, op,
                new PlcSourcePosition(this.sourceDescription, node)));
    }

    // | enum_value

    @Override
    public void caseAEnumCaseListElement(final AEnumCaseListElement node) {
        final WorkUnitCase workUnit = (WorkUnitCase) this.workUnits.peek();
        // The enum value is looked up in the current scope only. An unknown name stops compilation
        // with an UnknownIdentifier error.
        final PlcIdentifier ident =
                this.lookupNamespace.lookupIdentifier(IdentifierClass.ENUM_VALUE, node.getValue().getText());
        if (ident == null) {
            throw new ParserError.UnknownIdentifier("enum value '%s' not found", node.getValue(),
                    this.sourceDescription);
        }

        final PlcEnumValue ev = ident.asEnumvalue();
        assert (ev != null);

        // The enum value is compared as an integer that carries the enum's type.
        this.currentExpression.push(new Expression2(workUnit.cond, OP2.EQ,
                new PlcOperand.Int(ev.getValue(), ev.getEnumType()),
                new PlcSourcePosition(this.sourceDescription, node)));
    }

    /**
     * Case labels are not compiled; overriding the case-method also keeps their children from
     * being visited.
     */
    @Override
    public void caseACaselabelStatement(final ACaselabelStatement node) {
        // disabled
        return;
    }

    // marks a label

    @Override
    public void caseALabelStatement(final ALabelStatement node) {
        // The Label object is shared with any earlier GOTO to this name, so placing it here also
        // resolves those forward jumps.
        final String labelName = node.getIdentifier().getText();

        PlcOperand.Label label = this.labelsMissing.get(labelName);

        // With no pending GOTO, a new label is made with the source position; its name gets a
        // leading underscore, like those made by GOTO.
        if (label == null)
            label = new PlcOperand.Label(new StringBuilder("_").append(labelName).toString(),
                    new PlcSourcePosition(this.sourceDescription, node.getIdentifier()));
        else
            this.labelsMissing.remove(labelName);

        label.setOffset(currentOffset());

        // The first label registered under a name is kept; a second declaration of the same name
        // is placed but not entered, so later GOTOs use the first.
        if (!this.labelsSeen.containsKey(labelName))
            this.labelsSeen.put(labelName, label);
    }

    // case_list_element = variable
    @Override
    public void outAVariableCaseListElement(final AVariableCaseListElement node) {
        // The variable has already been compiled by the adapter and sits on the stack; it is
        // replaced by selector = variable, with FEQ when the variable is real.
        final WorkUnitCase workUnit = (WorkUnitCase) this.workUnits.peek();
        final PlcOperand op = this.currentExpression.pop();

        final OP2 eqOp = op.getElementaryType().isAnyReal() ? OP2.FEQ : OP2.EQ;

        this.currentExpression.push(new Expression2(workUnit.cond, eqOp, op, op.getSourcePosition()));
    }

    // case_list_element = constant_subrange
    @Override
    public void outASubrangeCaseListElement(final ASubrangeCaseListElement node) {
        // The first pop returns the operand pushed last, the end bound. Both comparisons use GE,
        // so the range includes its ends.
        final PlcOperand end = this.currentExpression.pop();
        // For 3..7 and selector 5, the test is 5 >= 3 AND 7 >= 5, which is true; 8 fails the
        // second test.
        final PlcOperand start = this.currentExpression.pop();

        final WorkUnitCase workUnit = (WorkUnitCase) this.workUnits.peek();

        this.currentExpression
                .push(new Expression2(new Expression2(workUnit.cond, OP2.GE, start), OP2.AND,
                        new Expression2(end, OP2.GE, workUnit.cond)));
    }

    // case_element_rewritten = case_list_element_list : statementList

    @Override
    public void caseACaseElementRewritten(final ACaseElementRewritten node) {

        // Places the previous arm's failed-test label on this arm's test, then makes a fresh label
        // for this arm's own failure.
        final WorkUnitCase workUnit = (WorkUnitCase) this.workUnits.peek();

        workUnit.getNextElse().setOffset(currentOffset());
        workUnit.setNextElse(freshLabel());

        // Each element pushes one comparison, in list order.
        for (final PCaseListElement e : node.getList()) {
            e.apply(this);
        }

        // The comparisons are OR-ed from the top of the stack down: for c1, c2, c3 the result is
        // c1 OR (c2 OR c3).
        PlcOperand cur = this.currentExpression.pop();
        for (int i = 1; i < node.getList().size(); ++i) {
            cur = new Expression2(this.currentExpression.pop(), OP2.OR, cur);

        }

        // The lastUnlessOfElselessCase flag and the END_CASE position go to the branch; for the
        // last arm of a CASE without ELSE, the flag is true.
        final PlcIRInstruction.BranchUnless branch =
                new PlcIRInstruction.BranchUnless(cur, workUnit.getNextElse(),
                        workUnit.lastUnlessOfElselessCase, workUnit.endCasePosition);
        // The OF keyword of the enclosing CASE node serves as the control position, which assumes
        // the arm's parent is that CASE node.
        branch.setCorrespondingControlStatementSourcePosition(
                new PlcSourcePosition(this.sourceDescription,
                        FirstTokenFromTree.apply(((ACase2Statement) node.parent()).getOf())));
        emitInstruction(branch);

        // The first arm's branch collects the positions of the later arms' conditions, so one
        // branch lists every arm of this CASE.
        if (this.firstCaseStatement == null) {
            this.firstCaseStatement = branch;
        } else {
            this.firstCaseStatement.addIntermediateStatementSourcePosition(cur.getSourcePosition());
        }

        node.getBody().apply(this);
        // A matched arm always skips the remaining tests and ELSE by jumping to the CASE end
        // label.
        emitInstruction(new PlcIRInstruction.Jump(workUnit.getEndIf(), workUnit.endCasePosition));
    }

    // CASEELSEStatement
    // = else statementList;
    @Override
    public void caseACaseElse(final ACaseElse node) {
        // Only the body is compiled. The CASE method places the labels around it.
        node.getBody().apply(this);
    }

    // A_FORStatement = for variable := expression to expression by expression do
    // statementList end_for;

    @Override
    public void caseAForStatement(final AForStatement node) {
        // beginLoop becomes the step, which CONTINUE targets, and endLoop the exit. The loop is
        // pushed on both stacks, so EXIT and CONTINUE inside the body find it.
        WorkUnitLoop workUnit = new WorkUnitLoop(freshLabel(), freshLabel(),
                new PlcSourcePosition(this.sourceDescription, node.getEndfor()));
        this.workUnits.push(workUnit);
        this.currentLoop.push(workUnit);

        // The start value is compiled before the counter variable, so instructions it emits run
        // once, before the loop.
        node.getFrom().apply(this);
        final PlcOperand from = popCurrentResultAsRValue();

        node.getName().apply(this);
        final Optional<LValue> opt_name = popCurrentResultAsLValue();
        // When the counter is not an lvalue, both stacks are restored and nothing more is emitted;
        // the body is never compiled.
        if (!opt_name.isPresent()) {
            workUnit = this.currentLoop.pop();
            this.workUnits.pop();
            return;
        }
        final LValue name = opt_name.get();

        emitInstruction(new PlcIRInstruction.Assign(name, from));

        // The step defaults to 1 when BY is absent.
        PlcOperand by = new PlcOperand.Int(1L);
        if (node.getByExpression() != null) {
            node.getByExpression().apply(this);
            by = popCurrentResultAsRValue();
        }

        // Only a constant negative step counts down. A non-constant BY is treated as upward,
        // whatever its value at run time.
        boolean backwards = false;
        if (by.isConstant()) {
            if (by.asLong() < 0) {
                backwards = true;
            }
        }

        // The end value is compiled before the head label, so any instructions it emits run once
        // and are not repeated each pass.
        node.getTo().apply(this);
        final PlcOperand to = popCurrentResultAsRValue();

        PlcOperand cond;
        // Downward loops run while counter >= end. Upward ones run while NOT(counter > end), which
        // means counter <= end: for FOR i := 1 TO 3, i takes 1, 2 and 3.
        if (backwards) {
            cond = new Expression2(name, OP2.GE, to);
        } else {
            cond = (new Expression2(name, OP2.GT, to)).LNOT();
        }

        // With constant bounds, the analysis gets a widening hint that the counter stays within
        // them. The bounds are swapped when needed: FOR i := 10 TO 1 BY -1 yields the interval
        // 1..10.
        if (name instanceof PlcOperand.VarRef && from.isConstant() && to.isConstant()) {
            long start = from.asLong();
            long end = to.asLong();

            if (start > end) {
                start = to.asLong();
                end = from.asLong();
            }

            final PlcOperand interval =
                    new PlcOperand.AbstractValueOp(new Interval(start, end, false, false), name.getType());
            emitInstruction(new PlcIRInstruction.WideningHint(name, interval,
                    PlcBuiltinFunction.widenFromInterval));
        }

        // The head is the loop test, after the initial assignment and the hint, so these run only
        // once.
        final PlcOperand.Label head = freshLabel();
        head.setOffset(currentOffset());

        // A failed test leaves through endLoop. The FOR keyword and END_FOR positions give the
        // branch its range.
        final PlcIRInstruction.BranchUnless branch =
                new PlcIRInstruction.BranchUnless(cond, workUnit.getEndLoop(),
                        new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getFor())),
                        workUnit.endLoopPosition);
        branch.setCorrespondingControlStatementSourcePosition(
                new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getDo())));
        emitInstruction(branch);

        node.getBody().apply(this);

        // The step is added after the body and before the jump back, so the test sees the updated
        // counter. CONTINUE (beginLoop) goes to the step.
        workUnit.getBeginLoop().setOffset(currentOffset());
        // counter := counter + step; the step operand is reused each pass, so a non-constant BY is
        // read again each time.
        emitInstruction(new PlcIRInstruction.Assign(name,
                new Expression2(name, OP2.ADD, by)));

        // The stacks are popped before the back jump is emitted; the jump and the exit label
        // belong to this loop.
        workUnit = this.currentLoop.pop();
        this.workUnits.pop();

        emitInstruction(new PlcIRInstruction.Jump(head,
                new PlcSourcePosition(this.sourceDescription, node)));
        // endLoop lands after the back jump, so a failed test and EXIT leave the loop.
        workUnit.getEndLoop().setOffset(currentOffset());
    }

    @Override
    public void caseAWhileStatement(final AWhileStatement node) {
        // beginLoop is placed on the test, so CONTINUE re-evaluates the condition.
        WorkUnitLoop workUnit = new WorkUnitLoop(freshLabel(), freshLabel(),
                new PlcSourcePosition(this.sourceDescription, node.getEndwhile()));
        this.workUnits.push(workUnit);
        this.currentLoop.push(workUnit);

        workUnit.getBeginLoop().setOffset(currentOffset());

        // The condition is compiled after beginLoop is placed, so instructions it emits (calls,
        // index computations) run again on every pass.
        node.getCond().apply(this);

        final PlcOperand cond = makeBooleanCondition(popCurrentResultAsRValue());

        // When the condition is false, control goes to endLoop.
        final PlcIRInstruction.BranchUnless branch =
                new PlcIRInstruction.BranchUnless(cond, workUnit.getEndLoop(),
                        new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getWhile())),
                        workUnit.endLoopPosition);
        branch.setCorrespondingControlStatementSourcePosition(
                new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getDo())));
        emitInstruction(branch);
        // continue with do

        node.getBody().apply(this);

        workUnit = this.currentLoop.pop();
        this.workUnits.pop();
        // The back jump returns to the test, and the exit label is placed right after it.
        emitInstruction(new PlcIRInstruction.Jump(workUnit.getBeginLoop(),
                new PlcSourcePosition(this.sourceDescription, node)));
        workUnit.getEndLoop().setOffset(currentOffset());
    }

    // A_REPEATStatement = repeat statementList until expression;

    @Override
    public void caseARepeatStatement(final ARepeatStatement node) {
        // The loop test is at the bottom, after the body. The body runs at least once.
        WorkUnitLoop workUnit = new WorkUnitLoop(freshLabel(), freshLabel(),
                new PlcSourcePosition(this.sourceDescription, node.getEndrepeat()));
        this.workUnits.push(workUnit);
        this.currentLoop.push(workUnit);

        // head marks the first body instruction and is the back-jump target of the UNTIL test.
        final PlcOperand.Label head = freshLabel();
        head.setOffset(currentOffset());
        node.getBody().apply(this);

        // The loop stacks are popped before the UNTIL condition is compiled. CONTINUE (beginLoop)
        // goes to the UNTIL test.
        workUnit = this.currentLoop.pop();
        this.workUnits.pop();
        workUnit.getBeginLoop().setOffset(currentOffset());

        // Instructions emitted by the condition follow beginLoop, so CONTINUE runs them before the
        // test.
        node.getCond().apply(this);

        final PlcOperand cond = makeBooleanCondition(popCurrentResultAsRValue());

        // BranchUnless jumps back to head while the UNTIL condition is false; once it holds,
        // control falls through and leaves the loop.
        final PlcIRInstruction.BranchUnless branch =
                new PlcIRInstruction.BranchUnless(cond, head,
                        new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getRepeat())),
                        workUnit.endLoopPosition);
        branch.setCorrespondingControlStatementSourcePosition(
                new PlcSourcePosition(this.sourceDescription, FirstTokenFromTree.apply(node.getUntil())));
        emitInstruction(branch);
        // do-until
        workUnit.getEndLoop().setOffset(currentOffset());
    }

    // A_EXITStatement = exit;
    // just goes to the end of the current loop

    @Override
    public void caseAExitStatement(final AExitStatement node) {
        // EXIT outside any loop emits nothing. Inside one it targets the innermost loop; IF and
        // CASE units are not on currentLoop, so they are skipped.
        if (this.currentLoop.isEmpty())
            return;

        final WorkUnitLoop workUnit = this.currentLoop.peek();
        emitInstruction(new PlcIRInstruction.Jump(workUnit.getEndLoop(),
                new PlcSourcePosition(this.sourceDescription, node)));
    }

    // A_CONTINUEStatement = continue;
    // just goes to the beginning of the current loop

    @Override
    public void caseAContinueStatement(final AContinueStatement node) {
        // CONTINUE outside any loop is ignored and emits nothing. Inside a loop it jumps to
        // beginLoop: the test of WHILE, the step of FOR, the UNTIL test of REPEAT.
        if (this.currentLoop.isEmpty())
            return;

        // Only the innermost loop is used; IF or CASE entries between it and the CONTINUE do not
        // matter.
        final WorkUnitLoop workUnit = this.currentLoop.peek();
        emitInstruction(new PlcIRInstruction.Jump(workUnit.getBeginLoop(),
                new PlcSourcePosition(this.sourceDescription, node)));
    }

    // A_GOTOStatement = {goto} name;

    @Override
    public void caseAGotoStatement(final AGotoStatement node) {
        // A backward jump finds the label already placed in labelsSeen. A forward jump creates an
        // unplaced label that the later label statement or getCode places.
        final String labelName = node.getLabel().getText();
        PlcOperand.Label label = this.labelsSeen.get(labelName);
        if (label == null) {
            // The underscore prefix matches the labels made in caseALabelStatement, so both paths
            // give the same name.
            label = new PlcOperand.Label(new StringBuilder("_").append(labelName).toString());
            // Entered in both maps: labelsMissing lets the declaration reuse this object, and
            // labelsSeen lets later GOTOs to the same name share it.
            this.labelsMissing.put(labelName, label);
            this.labelsSeen.put(labelName, label);
        }
        emitInstruction(new PlcIRInstruction.Jump(label,
                new PlcSourcePosition(this.sourceDescription, node)));
    }


    // we do not support direct addressing
    // variable = A_variable | multibit_variable | struct_variable;
    // A_variable = direct_variable | array_variable;

    @Override
    public void caseADirectVariable(final ADirectVariable node) {
        // Direct addresses are not compiled: the node is printed to standard output, and an
        // assertion fails when assertions are enabled.
        node.apply(new TreeDumper(new PrintWriter(System.out)));
        assert (false);
    }

    /**
     * Function to handle TIdentifier occurrences.
     * @param name The TIdentifier
     * @return The PlcOperand resulting from the TIdentifier
     */
    public PlcOperand handleIdentifierVariable(final TIdentifier name) {

        // Lookup order is a member of the function block, then a namespace, then a global
        // variable, then a function. The first match wins; a name matching none throws
        // UnknownIdentifier.
        final String varName = name.getText();
        PlcVariable var = this.fb.getMemberByName(varName);

        if (var == null) {
            // no such local variable, check namespace and global
            // variables

            final PlcIdentifier ident =
                    this.lookupNamespace.lookupIdentifier(IdentifierClass.NAMESPACE, varName);

            // A namespace yields a Namespace operand; a following struct access resolves the name
            // inside it.
            if (ident != null) {
                final PlcNamespace namespace = (PlcNamespace) ident;

                return new PlcOperand.Namespace(namespace,
                        new PlcSourcePosition(this.sourceDescription, name));

            } else {
                // no namespace, so check for global
                // variable

                PlcIdentifier ident2 = this.lookupNamespace.lookupIdentifier(
                        IdentifierClass.GLOBAL_VARIABLE, varName);

                if (ident2 == null) {
                    // A function used as a value is marked used on the PLC and is referred to by
                    // its fully qualified name, resolved later.
                    ident2 = this.lookupNamespace.lookupIdentifier(IdentifierClass.FUNCTION, varName);
                    if (ident2 != null) {
                        final ProgramOrganizationUnit funType = ident2.asFunction();
                        assert (funType != null);
                        // the function is referenced through a
                        // fixup PlcOperand.VarRef
                        this.plc.useFunction(funType);
                        final PlcOperand.VarRef callee = new PlcOperand.FuncRef.Fixup(funType,
                                funType.getFullyQualifiedName(),
                                new PlcSourcePosition(this.sourceDescription, name));
                        return callee;
                    } else {

                        throw new ParserError.UnknownIdentifier(name, this.sourceDescription);
                    }
                } else {
                    // The declared global is mapped to its instance on this PLC, and the function
                    // block records that it reads or writes it.
                    final PlcGlobalVariable gvar = (PlcGlobalVariable) ident2;

                    // get the instance on the PLC
                    var = this.plc.getGlobalVariable(gvar);

                    // record the use
                    this.fb.useGlobalVariable(var);
                }
            }
        }
        return new PlcOperand.VarRef(var, new PlcSourcePosition(this.sourceDescription, name));
    }

    @Override
    public void caseAIdentifierVariable(final AIdentifierVariable node) {
        this.currentExpression.push(handleIdentifierVariable(node.getName()));
    }

    // make a reference out of a (normal) variable
    private PlcOperand.Reference makeReference(final PlcOperand.Var v) {
        // A reference is already an alias and is returned as it is, so no new temporary is made.
        if (v instanceof PlcOperand.Reference)
            return (PlcOperand.Reference) v;

        // look for the address
        final PlcOperand.Reference temp =
                getTemporaryReference(v.getType(), v.getSourcePosition());

        // The Alias instruction binds the new __REF pointer to v. Later reads and writes through
        // the reference act on v.
        emitInstruction(new PlcIRInstruction.Alias(temp, v));

        return temp;
    }

    // array_variable = variable subscript_list_paren;

    @Override
    public void outAArrayVariable(final AArrayVariable node) {
        // Children are visited first, array then subscript, so the index is on top of the stack
        // and is popped first.
        assert (node.getSubscripts().size() == 1) : "only single subscripts supported at the moment";

        final PlcOperand index = popCurrentResultAsRValue();

        final PlcOperand var = popCurrentResultAsRValue();
        assert (var instanceof PlcOperand.Var);

        final PlcOperand.Var arr = (PlcOperand.Var) var;

        PlcType type = arr.getType();


        // A variable of not yet known type gets its best guess from the unknown type before the
        // array check.
        if (type.getElementaryType() == PlcElementaryType.UNKNOWN) {
            final PlcUnknownType uT = (PlcUnknownType) type;
            type = uT.selectBestType();
        }
        // Indexing a non-array yields a Void operand rather than an error; outer handlers such as
        // struct access pass Void on.
        if (type.getElementaryType() != PlcElementaryType.ARRAY) {
            this.currentExpression.push(new PlcOperand.Void());
            return;
        }

        final PlcTypeArray arrType = (PlcTypeArray) type;

        // take the array as a reference
        final PlcSourcePosition position = new PlcSourcePosition(this.sourceDescription, node);
        // The array is taken as a reference (an Alias is emitted unless it is one already), so
        // ArrayIndex always works on a pointer.
        final PlcOperand.Reference r = makeReference(arr);


        // get temporary reference of the element type
        final PlcOperand.Reference result =
                getTemporaryReference(arrType.getTypeOfElements(), position);

        // ArrayIndex sets the element reference from the array and index. The statement that uses
        // the element runs after it and sees the element it selects.
        emitInstruction(new PlcIRInstruction.ArrayIndex(result, r, index));

        this.currentExpression.push(result);
    }

    @Override
    public void outAStructVariable(final AStructVariable node) {
        // Struct access a.b: the base has already been compiled and is popped. The base may be a
        // namespace, a void result, a reference or a direct variable, and each takes its own path.
        PlcOperand op = popCurrentResultAsRValue();

        if (op instanceof PlcOperand.Namespace) {
            final PlcOperand.Namespace namespaceOperand = (Namespace) op;
            final PlcNamespace namespace = namespaceOperand.getNamespace();
            final String name = node.getElement().getText();

            // Inside a namespace the name is tried as a nested namespace, then a function, then a
            // global variable.
            PlcIdentifier ident = namespace.lookupIdentifier(IdentifierClass.NAMESPACE, name);
            if (ident != null) {
                final PlcNamespace newNamespace = (PlcNamespace) ident;
                this.currentExpression
                        .push(new PlcOperand.Namespace(newNamespace, new PlcSourcePosition(
                                this.sourceDescription, node.getName())));
            } else {
                // a function call, a global variable or something bad
                ident = namespace.lookupIdentifier(IdentifierClass.FUNCTION, name);
                if (ident != null) {
                    final ProgramOrganizationUnit funType = ident.asFunction();
                    assert (funType != null);
                    // the function is referenced through a
                    // fixup PlcOperand.VarRef
                    this.plc.useFunction(funType);
                    final PlcOperand.VarRef callee =
                            new PlcOperand.FuncRef.Fixup(funType, funType.getFullyQualifiedName(),
                                    new PlcSourcePosition(this.sourceDescription, node.getName()));
                    this.currentExpression.push(callee);
                } else {
                    // A name that is none of these becomes a new global of unknown type in that
                    // namespace instead of an error; its type is worked out from how it is used
                    // later.
                    ident = namespace.lookupIdentifier(IdentifierClass.GLOBAL_VARIABLE, name);
                    final PlcGlobalVariable gvar;
                    if (ident == null) {
                        // create a new global variable with unknown
                        // type
                        gvar = new PlcGlobalVariable(name, new PlcUnknownType(),
                                null, PlcSourcePosition.internalSourcePosition);
                        namespace.addGlobalVariable(gvar);
                    } else {
                        gvar = (PlcGlobalVariable) ident;
                    }
                    final PlcVariable var = this.plc.getGlobalVariable(gvar);
                    this.currentExpression
                            .push(new PlcOperand.VarRef(var, new PlcSourcePosition(
                                    this.sourceDescription, node.getName())));
                }
            }
            return;
        }

        // not a namespace
        if (op instanceof PlcOperand.Void) {
            this.currentExpression.push(new PlcOperand.Void());
            return;
        }

        if (!(op instanceof PlcOperand.Var)) {
            throw new ParserError.SyntaxFatal.InternalError(
                    new StringBuilder("op is ").append(op.getClass().toString()).toString(),
                    PlcSourcePosition.fromTree(this.sourceDescription, node));
        }

        final PlcOperand.Var varref = (PlcOperand.Var) op;
        PlcType type = varref.getType();
        PlcType previousType = type;

        // The unknown type of the base variable may choose a structured type here; previousType
        // keeps the unknown type so members can still be added below.
        if (type.getElementaryType() == PlcElementaryType.UNKNOWN) {
            type = ((PlcUnknownType) type).selectBestType();
        }

        // it is struct or a FB (which is also struct)
        if (type.getElementaryType() != PlcElementaryType.STRUCT
                && type.getElementaryType() != PlcElementaryType.FUNCTIONBLOCK) {
            throw new ParserError.IncorrectType(new StringBuilder("variable '").append(varref)
                    .append("' is not a STRUCT or a FUNCTION_BLOCK").toString(),
                    new PlcSourcePosition(this.sourceDescription, node.getElement()));
        } else if (!(type instanceof StructuredType)) {
            throw new ParserError.SyntaxFatal.InternalError(
                    new StringBuilder("type is ").append(op.getClass().toString()).toString(),
                    PlcSourcePosition.fromTree(this.sourceDescription, node));

        }

        // is struct
        // check that variable has that member

        final StructuredType structType = (PlcType.StructuredType) type;

        int memberIndex = structType.getMemberIndexByName(node.getElement().getText());

        // A missing member is an error for a known type. For an unknown type the member is added
        // with shouldHaveMember and looked up again.
        if (memberIndex < 0) {
            if (previousType.getElementaryType() != PlcElementaryType.UNKNOWN)
                throw new ParserError.UnknownIdentifier(new StringBuilder("variable '")
                        .append(varref).append("' has no member named '")
                        .append(node.getElement().getText()).append("'").toString(),
                        node.getElement(), this.sourceDescription);
            else {
                final PlcUnknownType uT = (PlcUnknownType) previousType;
                uT.shouldHaveMember(node.getElement().getText());
                memberIndex = structType.getMemberIndexByName(node.getElement().getText());
            }
        }

        final TIdentifier ident = node.getElement();
        final PlcSourcePosition varPosition = varref.getSourcePosition();
        final PlcSourcePosition structVarPosition =
                new PlcSourcePosition(this.sourceDescription, varPosition.getLine(),
                        varPosition.getColumn(), ident.getLine(),
                        ident.getPos() + ident.getText().length());

        // a reference needs the member to be taken through a temporary reference
        if (varref.isReference()) {

            // Through a reference, the member's address is known only at run time, so a Member
            // instruction fills a fresh reference of the member's type.
            final PlcOperand.Reference result = getTemporaryReference(
                    structType.getMemberTypeByIndex(memberIndex), structVarPosition);

            emitInstruction(new PlcIRInstruction.Member(result, varref, memberIndex, ident));
            this.currentExpression.push(result);
        } else {
            // the var ref is pointing to a real variable,
            // so access the member directly

            final PlcVariable var = varref.getVar();

            if (var == null) {
                throw new ParserError.SyntaxFatal.InternalError("var is null",
                        PlcSourcePosition.fromTree(this.sourceDescription, node));
            }
            if (!(var instanceof PlcVariable.StructuredVariable)) {
                throw new ParserError.SyntaxFatal.InternalError(
                        new StringBuilder("var is ").append(var.getClass().toString())
                        .toString(),
                        PlcSourcePosition.fromTree(this.sourceDescription, node));
            }

            // A direct variable holds its member instances, so the member is used by name with no
            // instruction emitted.
            final PlcVariable.StructuredVariable varStruct = (PlcVariable.StructuredVariable) var;

            final PlcVariable member =
                    (PlcVariable) varStruct.getMemberByName(node.getElement().getText());

            if (member == null) {
                throw new ParserError.SyntaxFatal.InternalError("member is null",
                        PlcSourcePosition.fromTree(this.sourceDescription, node));
            }

            this.currentExpression.push(new PlcOperand.VarRef(member, structVarPosition));
        }
    }


    // A_DEREFERENCEExpression = {deref_acm} variable deref_acm;

    @Override
    public void caseADerefVariable(final ADerefVariable node) {
        // The identifier is resolved directly rather than through the stack, and it must name a
        // variable of pointer type; anything else stops compilation as unsupported.
        final PlcOperand vvar = handleIdentifierVariable(node.getName());

        if (!(vvar instanceof PlcOperand.Var))
            throw new ParserError.SyntaxFatal.UnsupportedError("Pointer type expected",
                    PlcSourcePosition.fromTree(this.sourceDescription, node));

        final PlcOperand.Var var = (PlcOperand.Var) vvar;

        if (var.getElementaryType() != PlcElementaryType.POINTER) {
            throw new ParserError.SyntaxFatal.UnsupportedError("Pointer type expected",
                    PlcSourcePosition.fromTree(this.sourceDescription, node));
        } else {

            // The Reference wraps the pointer variable itself, so the result reads and writes the
            // pointed-to value.
            this.currentExpression
            .push(new PlcOperand.Reference((Pointer) var.getVar(),
                    vvar.getSourcePosition()));
        }
    }

    // multibit_variable = variable bit_acm integer;

    @Override
    public void outAMultibitVariable(final AMultibitVariable node) {
        // Reading x.n pushes NOT((x AND 2^n) = 0), which is true when that bit is set: x.5 with x
        // = 32 gives NOT(32 = 0), which is true.
        final int bitPos = Integer.valueOf(node.getIntegerLiteral().getText()).intValue();

        // bit is target not source
        // return a logical not
        final PlcOperand op = this.currentExpression.pop();

        // The mask constant takes an unsigned type of the same width as x: 1, 8, 16 or 32 bits
        // give BOOL, BYTE, WORD or DWORD. Other widths, and values that are not integers, keep
        // INT.
        PlcType typeForMask = PlcType.fromElementaryType(PlcElementaryType.INT);

        if (op.getType().getElementaryType().isAnyBitOrInt()) {
            switch (op.getType().getBitSize()) {
                case 1:
                    typeForMask = PlcType.fromElementaryType(PlcElementaryType.BOOL);
                    break;
                case 8:
                    typeForMask = PlcType.fromElementaryType(PlcElementaryType.BYTE);
                    break;
                case 16:
                    typeForMask = PlcType.fromElementaryType(PlcElementaryType.WORD);
                    break;
                case 32:
                    typeForMask = PlcType.fromElementaryType(PlcElementaryType.DWORD);
                    break;
            }
        }

        final PlcOperand masked =
                new Expression2(op, OP2.AND, new PlcOperand.Int(1L << bitPos, typeForMask));
        final PlcOperand eq0 =
                new Expression2(masked, OP2.EQ, new PlcOperand.Int(0L, typeForMask));
        this.currentExpression.push(new Expression1(OP1.LNOT, eq0,
                PlcSourcePosition.fromTree(this.sourceDescription, node)));
    }


    // const_expression = constant;

    @Override
    public void caseAConstantExpression(final AConstantExpression node) {

        // constant = time_literal | real_literal | integer_literal | string |
        // boolean_literal;

        // parse a constant
        final ParseConstantLiteral parser = new ParseConstantLiteral(this.sourceDescription);
        // A separate literal visitor parses the constant; its result gets the position of the
        // whole expression node.
        node.getValue().apply(parser);
        final PlcOperand op = parser.getValue();
        op.setSourcePosition(new PlcSourcePosition(this.sourceDescription, node));
        this.currentExpression.push(op);
    }

    // expression = enum_value;

    @Override
    public void caseAEnumExpression(final AEnumExpression node) {
        final PlcIdentifier ident =
                this.lookupNamespace.lookupIdentifier(IdentifierClass.ENUM_VALUE, node.getValue().getText());
        if (ident == null) {
            throw new ParserError.UnknownIdentifier("enum value '%s' not found", node.getValue(),
                    this.sourceDescription);
        }

        final PlcEnumValue ev = ident.asEnumvalue();
        assert (ev != null);
        // The enum value is pushed as an integer constant of the enum type, so comparisons and
        // assignments treat it as a number.
        this.currentExpression.push(new PlcOperand.Int(ev.getValue(), ev.getEnumType(),
                new PlcSourcePosition(this.sourceDescription, node)));
    }

    // expression = {sizeof_acm} elemntary_type_name paren_left paren_right;

    @Override
    public void caseASizeofElementaryExpression(final ASizeofElementaryExpression node) {

        // The name is upper-cased with a fixed locale so the lookup does not depend on the default
        // locale.
        final String name = node.getElementaryTypeName().getText().toUpperCase(Locale.ENGLISH);
        final PlcElementaryType type = PlcElementaryType.stringToElementaryType(name);

        // An unrecognized type name gives size 0 instead of an error.
        if (type != PlcElementaryType.UNKNOWN) {
            this.currentExpression
                    .push(new PlcOperand.Int(PlcType.fromElementaryType(type).getByteSize(),
                            PlcSourcePosition.fromTree(this.sourceDescription, node)));
        } else {
            this.currentExpression.push(new PlcOperand.Int(0L,
                    PlcSourcePosition.fromTree(this.sourceDescription, node)));
        }
    }

    // expression = {sizeof_acm} paren_left variable paren_right;

    @Override
    public void caseASizeofExpression(final ASizeofExpression node) {

        // SIZEOF(x) first checks whether a plain identifier names a type; a type name gives the
        // byte size of that type.
        final PVariable var = node.getVariable();

        // may be a type or a variable
        if (var instanceof AIdentifierVariable) {
            final TIdentifier name = ((AIdentifierVariable) var).getName();

            final PlcIdentifier ident =
                    this.lookupNamespace.lookupIdentifier(IdentifierClass.TYPE, name.getText());

            if (ident != null) {
                // is a type
                this.currentExpression
                        .push(new PlcOperand.Int(ident.asType().getByteSize(),
                                PlcSourcePosition.fromTree(this.sourceDescription, node)));
                return;
            }

            // else it is a variable
        }
        // it is a variable
        var.apply(this);
        // Otherwise the variable is compiled, which may emit instructions such as ArrayIndex, and
        // the byte size of its type is pushed; a non-lvalue gives 0.
        final Optional<LValue> op = popCurrentResultAsLValue();
        if (op.isPresent()) {
            this.currentExpression.push(new PlcOperand.Int(op.get().getType().getByteSize(),
                    PlcSourcePosition.fromTree(this.sourceDescription, node)));
        } else {
            this.currentExpression.push(new PlcOperand.Int(0L,
                    PlcSourcePosition.fromTree(this.sourceDescription, node)));
        }
    }

    /**
     * The current scope is returned for any list, so only the last identifier of a qualified name
     * decides the lookup below.
     */
    private PlcNamespace.Scope selectNamespaceFromList(final LinkedList<TIdentifier> list) {
        return this.lookupNamespace;
    }

    // expression = name paren_left param_assignment paren_right;

    @Override
    public void caseAFunctionExpression(final AFunctionExpression node) {

        // get namespace from the list of TIDs,which is everything but
        // the tail
        final PlcNamespace.Scope namespace = selectNamespaceFromList(node.getName());

        // The last identifier is the function name; a function that is not found throws
        // UnknownIdentifier.
        final TIdentifier funNameToken = node.getName().getLast();
        final String funName = funNameToken.getText();

        PlcIdentifier ident =
                namespace.lookupIdentifier(IdentifierClass.FUNCTION, funName);

        if (ident == null) {
            throw new ParserError.UnknownIdentifier(funNameToken, this.sourceDescription);
        }

        ProgramOrganizationUnit funType =
                ident.asFunction();
        assert (funType != null);

        // Arguments are collected from slot 1, and slot 0 is left for the return value, as in
        // doCallFunction.
        final ParseParameterAssignments parser =
                new ParseParameterAssignments(funType, this, 1, this.sourceDescription);
        node.apply(parser);


        // checks if this is a type override function. if so, look up
        // the appropiate type
        if (funType instanceof ProgramOrganizationUnit.TypeOverride) {

            // look up the type of the (single) parameter
            if (parser.currentParamsAssignment.size() < 2) {
                throw new ParserError.SyntaxFatal.UnsupportedError("too few parameters",
                        new PlcSourcePosition(this.sourceDescription, funNameToken));
            }

            // For a type-override function the first argument's type picks the typed variant. With
            // an argument type that prints as INT and a function ABS, prependName gives INT_ABS
            // and otherwise ABS_INT.
            final PlcType op = parser.currentParamsAssignment.get(1).getType();

            String newname;

            if (((ProgramOrganizationUnit.TypeOverride) funType).prependName()) {
                newname = op.getElementaryType() + "_" + funName;
            } else {
                newname = funName + "_" + op.getElementaryType();
            }

            // The typed variant is looked up in the program's global namespace, not in the current
            // scope; if it is missing, or is not a function, compilation stops.
            ident = this.plc.getProgram().getGlobalNamespace()
                    .lookupIdentifier(IdentifierClass.FUNCTION, newname);
            // cannot find the typed function, throw exception
            if (ident == null) {
                throw new ParserError.UnknownIdentifier(funNameToken, this.sourceDescription);
            }
            funType = ident.asFunction();

            if (funType == null) {
                throw new ParserError.IncorrectType(funNameToken, "function",
                        ident.getIdentifierClass().toString(), this.sourceDescription);
            }
        }

        // Inline functions build an expression directly and emit no call. Missing arguments are
        // replaced by the integer 0.
        if (funType instanceof ProgramOrganizationUnit.InlineFunctor1) {
            final ProgramOrganizationUnit.InlineFunctor1 fun =
                    (ProgramOrganizationUnit.InlineFunctor1) funType;
            PlcOperand op1 = parser.getParamsAssignment().get(1);
            if (op1 == null) {
                op1 = new PlcOperand.Int(0L);
            }
            this.currentExpression.push(fun.fun1(op1));
            return;
        }
        if (funType instanceof ProgramOrganizationUnit.InlineFunctor2) {
            final ProgramOrganizationUnit.InlineFunctor2 fun =
                    (ProgramOrganizationUnit.InlineFunctor2) funType;
            PlcOperand op1 = parser.getParamsAssignment().get(1);
            PlcOperand op2 = parser.getParamsAssignment().get(2);
            if (op1 == null) {
                op1 = new PlcOperand.Int(0L);
            }
            if (op2 == null) {
                op2 = new PlcOperand.Int(0L);
            }
            this.currentExpression.push(fun.fun2(op1, op2));
            return;
        }
        // An N-ary inline function gets the whole argument vector, and a null result becomes the
        // integer 0.
        if (funType instanceof ProgramOrganizationUnit.InlineFunctorN) {
            final ProgramOrganizationUnit.InlineFunctorN fun =
                    (ProgramOrganizationUnit.InlineFunctorN) funType;
            final PlcOperand result = fun.funN(parser.getParamsAssignment());
            if (result == null) {
                this.currentExpression.push(new PlcOperand.Int(0L));
            } else {
                this.currentExpression.push(result);
            }
            return;
        }

        this.plc.useFunction(funType);

        // The function is marked used and its int/real arguments are converted before the call is
        // built, so the Call sees the converted operands.
        fixParams(funType, parser.getParamsAssignment());

        // The callee is referred to by its fully qualified name and resolved later. For a
        // type-override function this is the typed variant that was picked.
        emitInstruction(new PlcIRInstruction.Call(
                new PlcOperand.FuncRef.Fixup(funType, ident.getFullyQualifiedName(),
                        new PlcSourcePosition(this.sourceDescription, node)),
                parser.getParamsAssignment(), new PlcSourcePosition(this.sourceDescription, node)));

        // create a new intermediate variable
        final PlcVariable temporary =
                getTemporaryVariable(funType.getMemberTypeByName(ident.getIdentifierName()));
        // The result is copied right after the call into a fresh temporary whose source range runs
        // from the name to the closing parenthesis, so a later call to the same function cannot
        // overwrite it.
        final PlcOperand.LValue temp = new PlcOperand.VarRef(temporary, new PlcSourcePosition(
                new PlcSourcePosition(this.sourceDescription, funNameToken),
                new PlcSourcePosition(this.sourceDescription, node.getRightParen())));

        // and the return value
        final PlcOperand.LValue returnValue = new PlcOperand.VarRef.Fixup(
                funType.getMemberTypeByName(ident.getIdentifierName()),
                ident.getFullyQualifiedName() + "." + ident.getIdentifierName(),
                new PlcSourcePosition(this.sourceDescription, node));


        // The return value is the function's member that has the function's own name, read as
        // <qualified name>.<name>.
        emitInstruction(new PlcIRInstruction.Assign(temp, returnValue));


        this.currentExpression.push(temp);
    }

    // expression = {function_acm} name3;

    @Override
    public void caseAFunctionkwExpression(final AFunctionkwExpression node) {
        // Not compiled: the node is printed to standard output, and an assertion fails when
        // assertions are enabled.
        node.apply(new TreeDumper(new PrintWriter(System.out)));
        assert (false);
    }

    // A_ADRExpression = {adr_acm} expression;

    @Override
    public void outAAdrExpression(final AAdrExpression node) {
        // ADR needs an lvalue; anything else throws a fatal syntax error with an empty message.
        final Optional<LValue> oVar = popCurrentResultAsLValue();

        if (oVar.isPresent()) {
            assert (oVar.get() instanceof PlcOperand.Var);
            // look for the address

            final PlcOperand.Reference tempRef = makeReference((PlcOperand.Var) oVar.get());
            // The result is the address held by the alias pointer: makeReference emits an Alias
            // for a plain variable, and RefAddr exposes that pointer as a value.
            final PlcOperand refAddr = new PlcOperand.RefAddr(tempRef.getType(),
                    tempRef.getSourcePosition(), tempRef.getRef());
            this.currentExpression.push(refAddr);
        } else
            throw new ParserError.SyntaxFatal("", PlcSourcePosition.fromTree(this.sourceDescription, node));
    }

    // A_ADDExpression = {expr_acm} expression + expression;

    @Override
    public void outAAddExpression(final AAddExpression node) {
        // Binary operators first let one pointer operand be turned into a DWORD when the other is
        // a DWORD. The right operand is then popped first, because it was pushed last.
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        // The expression's source range runs from the left operand's start to the right operand's
        // end.
        currentExpression.push(new Expression2(left, OP2.ADD, right,
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    // A_SUBExpression = {expr_acm} expression - expression;

    @Override
    public void outASubExpression(final ASubExpression node) {
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        currentExpression.push(new Expression2(left, OP2.SUB, right,
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    // A_MULExpression = {expr_acm} expression * expression;

    @Override
    public void outAMulExpression(final AMulExpression node) {
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        currentExpression.push(new Expression2(left, OP2.MUL, right,
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    // A_DIVExpression = {expr_acm} expression / expression;

    @Override
    public void outADivExpression(final ADivExpression node) {
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        currentExpression.push(new Expression2(left, OP2.DIV, right,
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    // A_MODExpression = {expr_acm} expression mod expression;

    @Override
    public void outAModExpression(final AModExpression node) {
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        currentExpression.push(new Expression2(left, OP2.MOD, right,
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    // convert op to a REAL
    // the operation must be of some fundamentally real type
    // but given as an integer
    // (e.g., SIN(9), SQRT(4), ...)
    private static PlcOperand makeReal(final PlcOperand op) {
        // Integers are wrapped in INT_TO_REAL, and real values pass through unchanged.
        if (!op.getType().getElementaryType().isAnyReal()) {
            return new Expression1(OP1.INT_TO_REAL, op);
        } else {
            return op;
        }
    }

    // A_POWExpression = {expr_acm} expression ** expression;
    // exponentiation translated to builtin, force real

    @Override
    public void outAPowExpression(final APowExpression node) {
        // The operands are popped raw, without the pointer fix or RValue conversion that other
        // binary operators apply.
        final PlcOperand right = this.currentExpression.pop();
        final PlcOperand left = this.currentExpression.pop();

        final PlcSourcePosition sp =
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition());

        // Constant operands are folded: 2 ** 10 gives the integer 1024 through Math.round, and 2.0
        // ** 3 gives the real 8.0.
        if (left.isConstant() && right.isConstant()) {
            // compute result directly
            final double result = Math.pow(left.asDouble(), right.asDouble());
            if (left.getType().getElementaryType().isAnyReal()
                    || right.getType().getElementaryType().isAnyReal()) {
                this.currentExpression.push(new PlcOperand.Real(result, sp));
            } else {
                this.currentExpression.push(new PlcOperand.Int(Math.round(result), sp));
            }
            return;
        }

        // Otherwise EXPT is called with both operands converted to real, and the result comes back
        // as a REAL temporary.
        this.currentExpression.push(doCallFunction("EXPT", PlcElementaryType.REAL,
                makeReal(left), makeReal(right), sp));
    }


    /**
     * Emits a call to a two-argument function found by name in the current scope, and returns a
     * temporary of the given type that holds the result.
     */
    private PlcOperand doCallFunction(final String function, final PlcElementaryType type,
            final PlcOperand left, final PlcOperand right, PlcSourcePosition sp) {

        if (sp == null)
            sp = PlcSourcePosition.internalSourcePosition;

        final ProgramOrganizationUnit funType =
                (ProgramOrganizationUnit) this.lookupNamespace.lookupIdentifier(IdentifierClass.FUNCTION, function);


        this.plc.useFunction(funType);

        final Vector<PlcOperand> params = new Vector<>();
        // Slot 0 is the return position of the argument vector, so the operands sit at slots 1 and
        // 2, matching the function expression layout.
        params.add(null); // no return value per se
        params.add(left);
        params.add(right);

        // The call instruction itself has an internal position; only the callee reference and the
        // result carry sp.
        emitInstruction(new PlcIRInstruction.Call(
                new PlcOperand.FuncRef.Fixup(funType, function, sp),
                params, PlcSourcePosition.internalSourcePosition));

        // create a new intermediate variable
        final PlcVariable temporary = getTemporaryVariable(PlcType.fromElementaryType(type));
        // The result is read from the function's member that has the function's own name, for
        // example EXPT.EXPT, and copied into a new temporary right after the call.
        final PlcOperand.LValue temp = new PlcOperand.VarRef(temporary, sp);

        // and the return value
        final PlcOperand.LValue returnValue = new PlcOperand.VarRef.Fixup(
                PlcType.fromElementaryType(type), function + "." + function, sp);

        emitInstruction(new PlcIRInstruction.Assign(temp, returnValue));



        return temp;
    }


    // A_EQExpression = {expr_acm} expression = expression;
    // if expression is an ANY_REAL, force EQReal

    @Override
    public void outAEqExpression(final AEqExpression node) {
        // If either side is a STRING, the comparison calls EQ_STRING. If either side is real, FEQ
        // is used, and integer EQ is used otherwise.
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        final PlcSourcePosition sp =
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition());

        if (right.getElementaryType() == PlcElementaryType.STRING
                || left.getElementaryType() == PlcElementaryType.STRING) {
            this.currentExpression
            .push(doCallFunction("EQ_STRING", PlcElementaryType.BOOL, left, right, sp));
        } else {
            if (right.getElementaryType().isAnyReal()
                    || left.getElementaryType().isAnyReal()) {
                this.currentExpression.push(new Expression2(left, OP2.FEQ, right, sp));
            } else {
                this.currentExpression.push(new Expression2(left, OP2.EQ, right, sp));
            }

        }
    }

    // A_NEQExpression = {expr_acm} expression <> expression;

    @Override
    public void outANeqExpression(final ANeqExpression node) {
        // <> is built as NOT of the matching equality, with the same string, real and integer
        // choice as =.
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();

        final PlcSourcePosition sp =
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition());

        PlcOperand eq;

        if (right.getElementaryType() == PlcElementaryType.STRING
                || left.getElementaryType() == PlcElementaryType.STRING) {
            eq = doCallFunction("EQ_STRING", PlcElementaryType.BOOL, left, right, sp);
        } else {
            if (right.getElementaryType().isAnyReal()
                    || left.getElementaryType().isAnyReal()) {
                eq = new Expression2(left, OP2.FEQ, right, sp); // note the F
            } else {
                eq = new Expression2(left, OP2.EQ, right, sp);
            }
        }
        // The NOT gets the equality's source range, so the whole comparison points at both
        // operands.
        this.currentExpression.push(new Expression1(OP1.LNOT, eq, eq.getSourcePosition()));
    }

    // A_GEQExpression = {expr_acm} expression >= expression;

    @Override
    public void outAGeqExpression(final AGeqExpression node) {
        // >= maps to GE_STRING, FGE or GE, depending on whether a STRING or a real operand is
        // present.
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        final PlcSourcePosition sp =
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition());

        if (right.getElementaryType() == PlcElementaryType.STRING
                || left.getElementaryType() == PlcElementaryType.STRING) {
            this.currentExpression
            .push(doCallFunction("GE_STRING", PlcElementaryType.BOOL, left, right, sp));
        } else {
            if (right.getElementaryType().isAnyReal()
                    || left.getElementaryType().isAnyReal()) {
                this.currentExpression.push(new Expression2(left, OP2.FGE, right, sp));
            } else {
                this.currentExpression.push(new Expression2(left, OP2.GE, right, sp));
            }
        }
    }

    // A_GTExpression = {expr_acm} expression > expression;

    @Override
    public void outAGtExpression(final AGtExpression node) {
        // > maps to GT_STRING, FGT or GT, chosen the same way as for >=.
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        final PlcSourcePosition sp =
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition());

        if (right.getElementaryType() == PlcElementaryType.STRING
                || left.getElementaryType() == PlcElementaryType.STRING) {
            this.currentExpression
            .push(doCallFunction("GT_STRING", PlcElementaryType.BOOL, left, right, sp));
        } else {
            if (right.getElementaryType().isAnyReal()
                    || left.getElementaryType().isAnyReal()) {
                this.currentExpression.push(new Expression2(left, OP2.FGT, right, sp));
            } else {
                this.currentExpression.push(new Expression2(left, OP2.GT, right, sp));
            }
        }
    }


    // A_LEQExpression = {expr_acm} expression <= expression;

    @Override
    public void outALeqExpression(final ALeqExpression node) {
        // <= is built as NOT(left > right). 3 <= 5 gives NOT(3 > 5), which is true.
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        final PlcSourcePosition sp =
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition());

        PlcOperand gt;

        if (right.getElementaryType() == PlcElementaryType.STRING
                || left.getElementaryType() == PlcElementaryType.STRING) {
            gt = doCallFunction("GT_STRING", PlcElementaryType.BOOL, left, right, sp);
        } else {
            if (right.getElementaryType().isAnyReal()
                    || left.getElementaryType().isAnyReal()) {
                gt = new Expression2(left, OP2.FGT, right, sp);
            } else {
                gt = new Expression2(left, OP2.GT, right, sp);
            }
        }

        // For strings the negated result is the temporary from GT_STRING.
        this.currentExpression.push(new Expression1(OP1.LNOT, gt, gt.getSourcePosition()));
    }

    // A_LTExpression = {expr_acm} expression < expression;

    @Override
    public void outALtExpression(final ALtExpression node) {
        // < is built as NOT(left >= right). 3 < 3 gives NOT(3 >= 3), which is false.
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        final PlcSourcePosition sp =
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition());

        PlcOperand ge;

        if (right.getElementaryType() == PlcElementaryType.STRING
                || left.getElementaryType() == PlcElementaryType.STRING) {
            ge = doCallFunction("GE_STRING", PlcElementaryType.BOOL, left, right, sp);
        } else {
            if (right.getElementaryType().isAnyReal()
                    || left.getElementaryType().isAnyReal()) {
                ge = new Expression2(left, OP2.FGE, right, sp);
            } else {
                ge = new Expression2(left, OP2.GE, right, sp);
            }
        }

        this.currentExpression.push(new Expression1(OP1.LNOT, ge, ge.getSourcePosition()));
    }

    // A_ANDExpression = {expr_acm} expression and expression;

    @Override
    public void outAAndExpression(final AAndExpression node) {
        // AND, OR and XOR use one operator each for BOOL and bit-string operands; the operand
        // types decide the meaning.
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        this.currentExpression.push(new Expression2(left, OP2.AND, right,
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    // A_ORExpression = {expr_acm} expression or expression;

    @Override
    public void outAOrExpression(final AOrExpression node) {
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        this.currentExpression.push(new Expression2(left, OP2.OR, right,
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    // A_XORExpression = {expr_acm} expression xor expression;

    @Override
    public void outAXorExpression(final AXorExpression node) {
        fixPointerIfOtherTypeIsdword();

        final PlcOperand right = popCurrentResultAsRValue();
        final PlcOperand left = popCurrentResultAsRValue();
        this.currentExpression.push(new Expression2(left, OP2.XOR, right,
                new PlcSourcePosition(left.getSourcePosition(), right.getSourcePosition())));
    }

    // A_POSExpression = {pos_acm} expression;

    @Override
    public void outAPosExpression(final APosExpression node) {
        // Unary plus leaves the operand as it is, after RValue conversion.
        final PlcOperand right = popCurrentResultAsRValue();
        this.currentExpression.push(right);
    }

    // A_NEGExpression = {neg_acm} expression;
    @Override
    public void outANegExpression(final ANegExpression node) {
        // Negation goes through the constant simplifier, so -1 becomes the integer constant -1
        // rather than NEG applied to 1.
        final PlcOperand right = popCurrentResultAsRValue();
        // The range runs from the minus sign to the end of the operand.
        final PlcSourcePosition negPosition = new PlcSourcePosition(this.sourceDescription, node.getSub());
        pushAndSimplifyCurrentExpression(new Expression1(OP1.NEG, right,
                new PlcSourcePosition(negPosition, right.getSourcePosition())));
    }

    // A_NOTExpression = {not_acm} expression;

    @Override
    public void outANotExpression(final ANotExpression node) {
        final PlcOperand right = popCurrentResultAsRValue();
        final PlcSourcePosition notPosition = new PlcSourcePosition(this.sourceDescription, node.getNot());
        // NOT of an integer constant is folded to a single integer value.
        pushAndSimplifyCurrentExpression(new Expression1(OP1.LNOT, right,
                new PlcSourcePosition(notPosition, right.getSourcePosition())));
    }


    /**
     * Replaces an integer or bit-string expression made only of literals with one Int of its
     * value. A non-constant operand, a real value, a string or an operand that is already an Int
     * is pushed unchanged.
     */
    private void pushAndSimplifyCurrentExpression(PlcOperand op) {
        // simplify constant operations (-1)
        // do not simplify string literals!
        if (op.getElementaryType().isAnyBitOrInt()) {
            if (op.isConstant(CONST_TYPE.CONSTANT_LITERAL_EXPRESSION)) {
                if (!(op instanceof PlcOperand.Int)) {
                    // The expression is evaluated once as an RValue to a long, and the source
                    // position is kept.
                    op = new PlcOperand.Int(op.makeRValue().asLong(), op.getSourcePosition());
                }
            }
        }
        this.currentExpression.push(op);

    }

    // Vendor-specific functions
    //
    private final String arcadeNamespaceName = "ARCADE";
    /**
     * Names of the pointer/DWORD conversion functions, looked up in the ARCADE namespace. The
     * fully qualified forms below are ARCADE.POINTER_TO_DWORD and ARCADE.DWORD_TO_POINTER.
     */
    private final String p2dName = "POINTER_TO_DWORD";
    private final String d2pName = "DWORD_TO_POINTER";
    private final String fullyQualifiedp2dName = arcadeNamespaceName + "." + p2dName;
    private final String fullyQualifiedd2pName = arcadeNamespaceName + "." + d2pName;

    /**
     * Pops the two operands of a binary operator and, when one is a POINTER and the other a DWORD,
     * converts the pointer through POINTER_TO_DWORD, which emits a call. Both are pushed back in
     * their order, so the caller pops them again.
     */
    private void fixPointerIfOtherTypeIsdword() {
        PlcOperand right = popCurrentResultAsRValue();
        PlcOperand left = popCurrentResultAsRValue();

        // Only the POINTER-with-DWORD pairing is converted. Two pointers, or a pointer with any
        // other integer type, stay as they are.
        if (right.getElementaryType() == PlcElementaryType.DWORD
                && left.getElementaryType() == PlcElementaryType.POINTER) {

           left = pointer_to_dword(left);


        } else if (right.getElementaryType() == PlcElementaryType.POINTER
                && left.getElementaryType() == PlcElementaryType.DWORD) {

            right = pointer_to_dword(right);
        }

        // Pushing through the simplifier also folds any constant integer operand into an Int
        // before the operator uses it.
        pushAndSimplifyCurrentExpression(left);
        pushAndSimplifyCurrentExpression(right);

    }

    /**
     * Bridges pointers and DWORDs in an assignment. DWORD := pointer calls POINTER_TO_DWORD.
     * Pointer := DWORD calls DWORD_TO_POINTER and uses the address held in the result temporary.
     * Every other pairing is returned unchanged.
     */
    private PlcOperand fixRhsInAssign(LValue lhs, PlcOperand rhs) {

        if (lhs.getElementaryType().isAnyBitOrInt()) {

            // An integer target other than DWORD keeps a pointer value as it is.
            if (rhs.getElementaryType() == PlcElementaryType.POINTER) {
                if (lhs.getElementaryType() == PlcElementaryType.DWORD) {

                    return pointer_to_dword(rhs);
                }

            }
        } else if (lhs.getElementaryType() == PlcElementaryType.POINTER) {
            if (rhs.getElementaryType().isAnyBitOrInt()) {

                if (rhs.getElementaryType() == PlcElementaryType.DWORD) {
                    // The conversion's result lands in a pointer-to-BYTE temporary; the assignment
                    // receives that temporary's value as an address operand, not the temporary
                    // itself.
                    VarRef newRhs = dword_to_pointer(rhs);
                    PlcVariable v = newRhs.getVar();
                    PlcVariable.Pointer p = (PlcVariable.Pointer) v;
                    return new PlcOperand.RefAddr(p.getType(), p.getSourcePosition(), p);
                }

            }
        }
        return rhs;
    }

    /**
     * Emits a call to ARCADE.DWORD_TO_POINTER and returns a pointer-to-BYTE temporary that holds
     * the result. The ARCADE namespace must be visible from the current scope.
     */
    private VarRef dword_to_pointer(PlcOperand op) {

        PlcNamespace arcadeNamespace = (PlcNamespace) this.lookupNamespace
                .lookupIdentifier(IdentifierClass.NAMESPACE, arcadeNamespaceName);
        final ProgramOrganizationUnit funType =
                (ProgramOrganizationUnit) arcadeNamespace.lookupIdentifier(IdentifierClass.FUNCTION, d2pName);


        this.plc.useFunction(funType);

        // The argument vector holds only the operand, with no return slot at 0, unlike
        // doCallFunction.
        final Vector<PlcOperand> params = new Vector<>();
        params.add(op);

        emitInstruction(new PlcIRInstruction.Call(
                new PlcOperand.FuncRef.Fixup(funType, fullyQualifiedd2pName,
                        PlcSourcePosition.internalSourcePosition),
                params, PlcSourcePosition.internalSourcePosition));

        // create a new intermediate variable
        final PlcType pt = new PlcTypePointer(PlcType.fromElementaryType(PlcElementaryType.BYTE));
        final PlcVariable temporary = getTemporaryVariable(pt);
        final PlcOperand.VarRef temp =
                new PlcOperand.VarRef(temporary, PlcSourcePosition.internalSourcePosition);

        // take the function return value
        final PlcOperand.VarRef returnValue = new PlcOperand.VarRef.Fixup(pt,
                fullyQualifiedd2pName + "." + d2pName, PlcSourcePosition.internalSourcePosition);

        // The result is read from the member ARCADE.DWORD_TO_POINTER.DWORD_TO_POINTER right after
        // the call.
        emitInstruction(new PlcIRInstruction.Assign(temp, returnValue));

        return temp;

    }

    /**
     * Emits a call to ARCADE.POINTER_TO_DWORD with the pointer as its only argument, then copies
     * the result from ARCADE.POINTER_TO_DWORD.POINTER_TO_DWORD into a new DWORD temporary and
     * returns it.
     */
    private PlcOperand pointer_to_dword(PlcOperand op) {
        PlcNamespace arcadeNamespace = (PlcNamespace) this.lookupNamespace
                .lookupIdentifier(IdentifierClass.NAMESPACE, arcadeNamespaceName);
        final ProgramOrganizationUnit funType =
                (ProgramOrganizationUnit) arcadeNamespace.lookupIdentifier(IdentifierClass.FUNCTION,p2dName);

        this.plc.useFunction(funType);

        final Vector<PlcOperand> params = new Vector<>();
        params.add(op);

        emitInstruction(new PlcIRInstruction.Call(
                new PlcOperand.FuncRef.Fixup(funType, fullyQualifiedp2dName,
                        PlcSourcePosition.internalSourcePosition),
                params, PlcSourcePosition.internalSourcePosition));

        // create a new intermediate variable
        final PlcType pt = PlcType.fromElementaryType(PlcElementaryType.DWORD);
        final PlcVariable temporary = getTemporaryVariable(pt);
        final PlcOperand.LValue temp =
                new PlcOperand.VarRef(temporary, PlcSourcePosition.internalSourcePosition);

        // take the function return value
        final PlcOperand.LValue returnValue = new PlcOperand.VarRef.Fixup(pt,
                fullyQualifiedp2dName + "." + p2dName, PlcSourcePosition.internalSourcePosition);

        emitInstruction(new PlcIRInstruction.Assign(temp, returnValue));

        return temp;
    }


}
