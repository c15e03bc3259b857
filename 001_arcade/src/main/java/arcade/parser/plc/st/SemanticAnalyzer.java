package arcade.parser.plc.st;

import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.analysis.DepthFirstAdapter;
import arcade.parser.plc.st.node.AAssignStatement;
import arcade.parser.plc.st.node.AAssignbitStatement;
import arcade.parser.plc.st.node.ACallStatement;
import arcade.parser.plc.st.node.ACase2Statement;
import arcade.parser.plc.st.node.ACaseElementRewritten;
import arcade.parser.plc.st.node.ACaseElse;
import arcade.parser.plc.st.node.ACaselabelStatement;
import arcade.parser.plc.st.node.AConstantCaseListElement;
import arcade.parser.plc.st.node.AContinueStatement;
import arcade.parser.plc.st.node.AElseStatement;
import arcade.parser.plc.st.node.AElsifStatement;
import arcade.parser.plc.st.node.AEmptyStatement;
import arcade.parser.plc.st.node.AEnumCaseListElement;
import arcade.parser.plc.st.node.AExitStatement;
import arcade.parser.plc.st.node.AForStatement;
import arcade.parser.plc.st.node.AIdentifierVariable;
import arcade.parser.plc.st.node.AIfStatement;
import arcade.parser.plc.st.node.ALabelStatement;
import arcade.parser.plc.st.node.AMultibitVariable;
import arcade.parser.plc.st.node.ARepeatStatement;
import arcade.parser.plc.st.node.AReturnStatement;
import arcade.parser.plc.st.node.ASubrange;
import arcade.parser.plc.st.node.ASubrangeCaseListElement;
import arcade.parser.plc.st.node.AVariableCaseListElement;
import arcade.parser.plc.st.node.AWhileStatement;
import arcade.parser.plc.st.node.PCaseElementRewritten;
import arcade.parser.plc.st.node.PCaseListElement;
import arcade.parser.plc.st.node.PElsifStatement;
import arcade.parser.plc.st.node.PParamAssignment;
import arcade.parser.plc.st.node.TIdentifier;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcEnumValue;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcIdentifier.IdentifierClass;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcUnknownType;
import arcade.simulator.plc.PlcUnknownType.UnknownTypeClass;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;
import arcade.util.SourceDescriptor;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

/**
 * This analyzer does semantic analysis and performs type checking for
 * statements; for each expression a {@link PlcOperand} is created.
 * 
 */
public class SemanticAnalyzer extends DepthFirstAdapter {
    private final boolean unknownCallsAreVoidFunctionCalls = true;
    /**
     * the ProgramOrganizationUnit being currently analyzed; used to access scope
     * information
     */
    ProgramOrganizationUnitWithScope fb;

    /**
     * the namespace for looking up variables in the current scope; INTERNAL,
     * local, external variables, ...
     */
    PlcNamespace.Scope lookupNamespace;

    /**
     * a label that marks the end of the code
     */
    PlcOperand.Label endOfCode;

    /**
     * counter for fresh generated labels
     */
    int labelCounter;

    /**
     * counter for temporary variables
     */
    int temporaryVariableCounter;

    /**
     * a list of all temporary variables that have been generated for storing
     * intermediate results during expression analysis
     */
    Vector<PlcVariable> temporaryVariables = new Vector<PlcVariable>();

    /**
     * <b>internal stack</b>
     * a stack where the abstract syntax tree for expressions in statements is put.
     * This is used for building an AST during traversal.
     */
    Stack<PlcOperand> currentExpression = new Stack<PlcOperand>();

    /**
     * a stack of structured statements currently being analyzed, e.g.
     * CASE-Statement
     */
    Stack<WorkUnit> workUnits = new Stack<WorkUnit>();

    /**
     * a stack of nested loops; used to check that EXIT/CONTINUE occur inside a
     * loop
     */
    Stack<Object> currentLoop = new Stack<Object>();

    /**
     * a description for generating positions in the source code (e.g.: in which
     * file is the parsed code)
     */
    SourceDescriptor sourceDescription;

    /**
     * a list of parser errors occurred
     */
    Collection<ParserError> errors;

    /**
     * root namespace (with functions and global variables)
     */
    PlcNamespace rootNamespace;

    /**
     * Instantiates a new statement list analyzer.
     *
     * @param fb the fb to be analyzed; used for symbol lookup (e.g. for checking
     *              of local variables)
     * @param rootNamespace root namespace (i.e., global namespace and functions)
     */
    public SemanticAnalyzer(Collection<ParserError> errors, ProgramOrganizationUnitWithScope fb, PlcNamespace rootNamespace, SourceDescriptor sourceDescription) {
        this.fb = fb;
        this.lookupNamespace = fb.getNamespaceScope();
        this.sourceDescription = sourceDescription;
        // labelCounter starts at 0, so the end-of-code label always takes the name "L0", and
        // labels created later start at "L1".
        this.endOfCode = freshLabel();
        this.errors = errors;
        this.rootNamespace = rootNamespace;
    }

    /**
     * get internal temporaries that have been introduced for storing results of
     * expressions, function calls, ...
     *
     * @return the internal temporaries
     */
    public Vector<PlcVariable> getInternalTemporaries() {
        return temporaryVariables;
    }

    // ********************************************************************************/
    // * auxiliary functions for labels and unification
    // ********************************************************************************/

    /**
     * get a fresh name of a label
     *
     * @return a fresh name of a label
     */
    private String getFreshLabelName() {
        // Post-increment yields "L0", "L1", "L2", ... Names are unique only within one analyzer
        // instance, because each instance has its own counter.
        return "L" + (labelCounter++);
    }

    /**
     * get a fresh label
     *
     * @return a fresh label
     */
    private PlcOperand.Label freshLabel() {
        return new PlcOperand.Label(getFreshLabelName());
    }

    // ********************************************************************************/
    // * cases for each type of statement in the ST-language
    // ********************************************************************************/
    @Override
    public void caseAEmptyStatement(AEmptyStatement node) {
    }

    /**
     * t1 must be a PlcUnknownType, or the cast throws ClassCastException. A failed unification is
     * only printed: nothing is added to errors, and analysis of the statement continues.
     */
    private static void doUnify(PlcType t1, PlcType t2) {
        /* TODO: allow failed unifications and output warnings/errors */
        PlcUnknownType unknownLhs = (PlcUnknownType) t1;
        System.out.println("unifying " + t1 + " with " + t2);
        if (!unknownLhs.unifyWith(t2)) {
            System.out.println("unify did not work (TODO: error)");
        }
    }

    @Override
    public void caseAAssignStatement(AAssignStatement node) {
        PlcOperand rhs = AnalyzeExpression.parseExpression(this, node.getRhs());
        PlcOperand lhs = AnalyzeExpression.parseExpression(this, node.getLhs());
        PlcType lhsType = lhs.getType();
        PlcType rhsType = rhs.getType();
        // If only one side is unknown, that side is unified with the other. If both are unknown,
        // the lhs is unified with the rhs. If both types are known, no unification happens.
        if (lhsType instanceof PlcUnknownType) {
            doUnify(lhsType, rhsType);
        } else if (rhsType instanceof PlcUnknownType) {
            doUnify(rhsType, lhsType);
        }
        // Mixing bit/integer and real types in either direction gives only a warning, so the
        // assignment is still analyzed. The reported position spans from the lhs to the rhs.
        if ((lhsType.getElementaryType().isAnyBitOrInt()
                && (rhsType.getElementaryType().isAnyReal())) ||
                (lhsType.getElementaryType().isAnyReal()
                        && (rhsType.getElementaryType().isAnyBitOrInt()))) {
            PlcSourcePosition sp = new PlcSourcePosition(lhs.getSourcePosition(), rhs.getSourcePosition());
            errors.add(new ParserError.SemanticWarning("Assignment of " + rhsType.getTypeName() + " to " + lhsType.getTypeName() + " requires an explicit cast.", sp));
        }
        // This check is independent of the cast warning above, so one statement can report both.
        if (!lhs.isLValue()) {
            errors.add(new arcade.parser.plc.ParserError.SyntaxError("l-value expected", lhs.getSourcePosition()));
        }
    }

    @Override
    public void caseAAssignbitStatement(AAssignbitStatement node) {
        AMultibitVariable bitvar = (AMultibitVariable) node.getLhs(); // each bitaccess causes rewrite to AMultibitVariable
        // Integer.valueOf throws NumberFormatException if the literal text is not a decimal that
        // fits in an int. Bits 0..31 are accepted, and 32 is reported. After an invalid bit, both
        // sides are still analyzed.
        int bitPos = Integer.valueOf(bitvar.getIntegerLiteral().getText());
        if (bitPos < 0 || bitPos > 31) {
            errors.add(new arcade.parser.plc.ParserError.SyntaxError("Invalid bit", PlcSourcePosition.fromTree(sourceDescription, node)));
        }
        AnalyzeExpression.parseExpression(this, node.getRhs());
        AnalyzeExpression.parseExpression(this, bitvar.getVariable());
    }

    /**
     * creates a new unknown variable
     */
    protected PlcUnknownType createNewUnknownVariable(String name) {
        // The name is registered as an INPUT of the current unit, at an internal source position.
        // The returned object is the member type as fb reports it for that name.
        PlcType type = new PlcUnknownType();
        fb.addIO(StorageClass.INPUT, type, name, PlcSourcePosition.internalSourcePosition, 0);
        return (PlcUnknownType) fb.getMemberTypeByName(name);
    }

    @Override
    public void caseACallStatement(ACallStatement node) {
        if (node.getName() instanceof AIdentifierVariable) {

            // first case: direct function/FB call
            TIdentifier token = ((AIdentifierVariable) node.getName()).getName();
            String calleeName = token.getText();
            // check if this is a local function call
            PlcType ident = fb.getMemberTypeByName(calleeName);
            if (ident == null) {
                // check if a global function exists
                PlcIdentifier funIdent = this.lookupNamespace.lookupIdentifier(IdentifierClass.FUNCTION, calleeName);
                // An unknown callee is reported, but it is still given an unknown type constrained
                // to FUNCTION and added to the root namespace. This lets the arguments below still
                // be analyzed.
                if (funIdent == null) {
                    errors.add(new ParserError.UnknownIdentifier(token, sourceDescription));
                    PlcUnknownType fun = new PlcUnknownType(calleeName);
                    fun.shouldBeClass(UnknownTypeClass.FUNCTION);
                    this.rootNamespace.addFunction(fun.selectBestType());
                    ident = fun;
                } else if (funIdent instanceof PlcUnknownType) {
                    PlcUnknownType type = (PlcUnknownType) funIdent;
                    type.shouldBeClass(UnknownTypeClass.FUNCTION);
                    ident = type;
                } else {
                    ident = funIdent.asFunction();
                }
                assert (ident != null);
            } else if (ident instanceof PlcUnknownType) {
                PlcUnknownType type = (PlcUnknownType) ident;
                type.shouldBeClass(UnknownTypeClass.FUNCTION_BLOCK);
            }

            // analyze arguments
            LinkedList<PlcSourcePosition> positions = new LinkedList<PlcSourcePosition>();
            for (PParamAssignment element : node.getArgs()) {
                positions.add(new PlcSourcePosition(sourceDescription, element));
            }
            PlcUnknownType unknownType = null;
            // Unknown types are resolved only after their class constraint is set. The unknown
            // type itself is passed on so that parameter analysis can refine it.
            if (ident instanceof PlcUnknownType) {
                unknownType = (PlcUnknownType) ident;
                ident = unknownType.selectBestType();
            }
            // Only ProgramOrganizationUnit types accept parameter assignments; every other
            // resolved type is reported as not a function block.
            if (ident instanceof ProgramOrganizationUnit) {
                node.apply(new AnalyzeParameterAssignments(errors, fb, (ProgramOrganizationUnit) ident, unknownType, this, 0, sourceDescription, lookupNamespace, rootNamespace));
            } else {
                errors.add(new ParserError.NotAFunctionBlock(token, sourceDescription));
            }
        } else {
            // function call via expression, i.e. we cannot resolve the expression and the result is a function block
            PlcOperand callee = AnalyzeExpression.parseExpression(this, node.getName());
            PlcType type = callee.getType();
            PlcType calleeType;
            PlcUnknownType unknownType = null;
            // Any type whose elementary type is UNKNOWN must be a PlcUnknownType, or this cast
            // throws.
            if (type.getElementaryType() == PlcElementaryType.UNKNOWN) {
                unknownType = (PlcUnknownType) type;
                unknownType.shouldBeClass(UnknownTypeClass.FUNCTION_BLOCK);
                calleeType = unknownType.selectBestType();
            } else {
                calleeType = type;
            }
            if (calleeType instanceof ProgramOrganizationUnit) {
                node.apply(new AnalyzeParameterAssignments(errors, fb, (ProgramOrganizationUnit) calleeType, unknownType, this, 0, sourceDescription, lookupNamespace, rootNamespace));
            } else {
                errors.add(new ParserError.NotAFunctionBlock("Expression does not resolve to a FUNCTION_BLOCK instance", callee.getSourcePosition()));
            }
        }
    }

    @Override
    public void caseAReturnStatement(AReturnStatement node) {
    }

    @Override
    public void caseAIfStatement(AIfStatement node) {
        PlcOperand condition = AnalyzeExpression.parseExpression(this, node.getCond());
        PlcType conditionType = condition.getType();
        // Only the IF condition is constrained to boolean here. ELSIF conditions are parsed in
        // inAElsifStatement without that constraint.
        if (conditionType instanceof PlcUnknownType) {
            ((PlcUnknownType) conditionType).shouldBeBoolean();
        }

        node.getThenBranch().apply(this);
        // Applying this visitor to an ELSIF runs inAElsifStatement for its condition, then the
        // default traversal visits its body.
        for (PElsifStatement e : node.getElsifStatement()) {
            e.apply(this);
        }
        if (node.getElseStatement() != null) {
            node.getElseStatement().apply(this);
        }
    }

    @Override
    public void inAElsifStatement(AElsifStatement node) {
        AnalyzeExpression.parseExpression(this, node.getCond());
    }

    @Override
    public void inAElseStatement(AElseStatement node) {
    }

    @Override
    public void caseACaselabelStatement(ACaselabelStatement node) {
        /* this case has been rewritten to ACase2Statement */
    }

    @Override
    public void caseALabelStatement(ALabelStatement node) {

    }

    @Override
    public void caseACase2Statement(ACase2Statement node) {
        // The selector is parsed once, and this one operand is shared by every comparison built
        // for the case labels.
        PlcOperand cond = AnalyzeExpression.parseExpression(this, node.getCond());

        // check if case statement is ok
        SwitchChecker.checkCaseStatement(this, node, cond.getType());

        // collect conditions for case elements
        WorkUnitCase workUnit = new WorkUnitCase(cond);

        // The list-element handlers peek this unit, so it must be pushed before the branches are
        // visited. A nested CASE pushes its own unit, so peek always sees the innermost one. The
        // ELSE branch needs no condition and runs after the pop.
        workUnits.push(workUnit);

        // handle cases
        for (PCaseElementRewritten e : node.getCases()) {
            e.apply(this);
        }

        workUnits.pop();

        // handle case else
        if (node.getCaseElse() != null) {
            node.getCaseElse().apply(this);
        }
    }

    @Override
    public void caseAConstantCaseListElement(AConstantCaseListElement node) {
        // This assumes the top work unit is a WorkUnitCase; in this class only CASE pushes work
        // units.
        WorkUnitCase workUnit = (WorkUnitCase) workUnits.peek();
        ParseConstantLiteral parser = new ParseConstantLiteral(sourceDescription);
        node.getValue().apply(parser);

        // This pushes exactly one condition, "selector = value", which caseACaseElementRewritten
        // pops.
        currentExpression.push(new PlcOperand.Expression2(workUnit.cond, OP2.EQ, parser.getValue()));
    }

    @Override
    public void caseAEnumCaseListElement(AEnumCaseListElement node) {
        WorkUnitCase workUnit = (WorkUnitCase) workUnits.peek();

        PlcIdentifier ident = lookupNamespace.lookupIdentifier(IdentifierClass.ENUM_VALUE, node.getValue().getText());
        // An unknown enum value throws and aborts analysis, instead of being added to errors.
        // SwitchChecker has already passed over the same element silently, because it runs first.
        if (ident == null) {
            throw new ParserError.UnknownIdentifier("enum value '%s' not found",
                    node.getValue(), sourceDescription);
        }
        PlcEnumValue ev = ident.asEnumvalue();
        assert (ev != null);
        // The enum value is compared as an Int carrying its enum type.
        currentExpression.push(
                new PlcOperand.Expression2(workUnit.cond, OP2.EQ,
                        new PlcOperand.Int(ev.getValue(), ev.getEnumType())));
    }

    @Override
    public void caseAVariableCaseListElement(AVariableCaseListElement node) {
        WorkUnitCase workUnit = (WorkUnitCase) workUnits.peek();
        PlcOperand expression = AnalyzeExpression.parseExpression(this, node.getValue());

        currentExpression.push(new PlcOperand.Expression2(workUnit.cond, OP2.EQ, expression));
    }

    @Override
    public void caseASubrangeCaseListElement(ASubrangeCaseListElement node) {
        ASubrange subrange = (ASubrange) node.getValue();

        PlcOperand start = AnalyzeExpression.parseExpression(this, subrange.getStart());
        PlcOperand end = AnalyzeExpression.parseExpression(this, subrange.getEnd());

        WorkUnitCase workUnit = (WorkUnitCase) workUnits.peek();

        /* create condition start <= workUnit.cond && workUnit.cond <= end */
        currentExpression.push(new PlcOperand.Expression2(
                new PlcOperand.Expression2(workUnit.cond, OP2.GE, start),
                OP2.AND,
                new PlcOperand.Expression2(end, OP2.GE, workUnit.cond)));
    }

    @Override
    public void caseACaseElementRewritten(ACaseElementRewritten node) {
        /*
         * for each element in the list a boolean expression (condition) is pushed on
         * currentExpression
         */
        for (PCaseListElement e : node.getList()) {
            // Each element pushes exactly one condition, so the number of pops below must equal
            // the list size.
            e.apply(this);
        }

        /* accumulate conditions with OR */
        PlcOperand cur = currentExpression.pop();
        for (int i = 1; i < node.getList().size(); i++) {
            cur = new PlcOperand.Expression2(cur, OP2.OR, currentExpression.pop());
        }

        /* handle actual case code */
        node.getBody().apply(this);
    }

    @Override
    public void caseACaseElse(ACaseElse node) {
        node.getBody().apply(this);
    }

    @Override
    public void caseAForStatement(AForStatement node) {
        // The marker is what lets EXIT/CONTINUE in the body pass; only the stack's emptiness is
        // ever checked, never the value.
        currentLoop.push(new Boolean(true));

        // the loop variable is unified with the type of the start value
        PlcOperand from = AnalyzeExpression.parseExpression(this, node.getFrom());
        PlcOperand name = AnalyzeExpression.parseExpression(this, node.getName());
        PlcType lhsType = name.getType();
        if (lhsType instanceof PlcUnknownType) {
            PlcUnknownType unknownLhs = (PlcUnknownType) lhsType;
            // As in doUnify, a failed unification is only printed and does not stop analysis.
            if (!unknownLhs.unifyWith(from.getType())) {
                System.out.println("unify did not work (TODO: error)");
            }
        }
        PlcOperand to = AnalyzeExpression.parseExpression(this, node.getTo());
        // NOT (i > to) means i <= to, so FOR i := 1 TO 3 keeps the loop going for i = 1, 2, 3.
        PlcOperand condition = new PlcOperand.Expression2(name, OP2.GT, to).LNOT();

        node.getBody().apply(this);
        // When BY is omitted, the step defaults to 1.
        PlcOperand by = new PlcOperand.Int(1L);
        if (node.getByExpression() != null) {
            by = AnalyzeExpression.parseExpression(this, node.getByExpression());
        }

        currentLoop.pop();
    }

    @Override
    public void caseAWhileStatement(AWhileStatement node) {
        currentLoop.push(new Boolean(true));
        PlcOperand condition = AnalyzeExpression.parseExpression(this, node.getCond());
        PlcType conditionType = condition.getType();
        if (conditionType instanceof PlcUnknownType) {
            ((PlcUnknownType) conditionType).shouldBeBoolean();
        }

        node.getBody().apply(this);
        currentLoop.pop();
    }

    @Override
    public void caseARepeatStatement(ARepeatStatement node) {
        // The body is analyzed before the UNTIL condition, and the marker stays pushed until after
        // the condition.
        currentLoop.push(new Boolean(true));
        node.getBody().apply(this);
        PlcOperand condition = AnalyzeExpression.parseExpression(this, node.getCond());
        PlcType conditionType = condition.getType();
        if (conditionType instanceof PlcUnknownType) {
            ((PlcUnknownType) conditionType).shouldBeBoolean();
        }

        currentLoop.pop();
    }

    @Override
    public void caseAExitStatement(AExitStatement node) {
        // Any enclosing loop counts, including loops outside a CASE or IF that directly contains
        // this EXIT.
        if (currentLoop.isEmpty()) {
            errors.add(new ParserError.SyntaxError.ExitContinueSyntaxError("EXIT statement outside loop", new PlcSourcePosition(sourceDescription, node.getExit())));
        }
    }

    @Override
    public void caseAContinueStatement(AContinueStatement node) {
        if (currentLoop.isEmpty()) {
            errors.add(new ParserError.SyntaxError.ExitContinueSyntaxError("CONTINUE statement outside loop", new PlcSourcePosition(sourceDescription, node.getContinue())));
        }
    }

    // ********************************************************************************/
    // * work units are used for storing the current state of partially parsed
    // * structures
    // ********************************************************************************/

    /**
     * base class of all work units
     */
    protected static class WorkUnit {
    }

    /**
     * a work unit for case statements (generation of conditional expressions for
     * branches)
     */
    protected static class WorkUnitCase extends WorkUnit {
        /**
         * This is the parsed CASE selector, reused as the left operand of every label comparison.
         */
        PlcOperand cond;

        WorkUnitCase(PlcOperand cond) {
            this.cond = cond;
        }
    }
}
