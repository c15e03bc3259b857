/*
 * Builds and owns the memory image of a PLC program for the simulator, either with concrete
 * integers or with an abstract value domain. mapVariablesToMem sets it up in a fixed order: global
 * variables, the main program instance, a scratch copy of main, the linked functions, fix-up of
 * named references, address assignment, domain assignment and timer collection. After that, the
 * visitors walk functions, globals and main, and the state methods save, restore, compare and join
 * snapshots. Snapshot comparison and joining restore a saved state into the scratch copy of main
 * and then compare it with, or join it into, the live main instance.
 */
package arcade.simulator.plc.generic;

import arcade.exceptions.SimulatorException;
import arcade.modelchecker.atomics.AbstractAtomicFactory;
import arcade.modelchecker.atomics.abstractvalue.AtomicAbstractValueFactory;
import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.HardwareDependentExpressionResolver;
import arcade.simulator.MemoryRepresentation;
import arcade.simulator.Saveable;
import arcade.simulator.plc.PlcDeterminizer;
import arcade.simulator.plc.PlcGlobalVariable;
import arcade.simulator.plc.PlcHardware;
import arcade.simulator.plc.PlcHardwareExceptions;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcModularAbstraction;
import arcade.simulator.plc.PlcNameLookup;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Fixup;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.PlcVariable.AbstractValueVariable;
import arcade.simulator.plc.PlcVariable.CompositeVariable;
import arcade.simulator.plc.PlcVariable.CompositeVariable.Visitor2;
import arcade.simulator.plc.PlcVariable.CompositeVariable.Visitor3;
import arcade.simulator.plc.PlcVariable.GenericIRFunctionBlock;
import arcade.simulator.plc.PlcVariable.StructuredVariable;
import arcade.simulator.plc.PlcVariable.TONTOF;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.ProgramOrganizationUnit.InlineFunctor1;
import arcade.simulator.plc.ProgramOrganizationUnit.InlineFunctor2;
import arcade.simulator.plc.ProgramOrganizationUnit.TypeOverride;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.abstractiondomain.AbstractExpression;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.AbstractValueProduct;
import arcade.simulator.plc.abstractiondomain.BitSet;
import arcade.simulator.plc.abstractiondomain.IntValue;
import arcade.simulator.plc.abstractiondomain.Interval;
import arcade.simulator.plc.abstractiondomain.ValueSet;
import arcade.simulator.plc.expressions.ExpressionResolver;
import arcade.simulator.plc.splitter.Lemmata;
import arcade.simulator.plc.splitter.PlcModularAbstractionSplitter;
import arcade.simulator.plc.splitter.PlcSplitter;
import arcade.simulator.plc.splitter.PlcSplitterTop;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;
import arcade.simulator.variables.Variable;
import arcade.simulator.variables.VariablesSet;
import arcade.statespace.elements.IntermediateState;
import arcade.statespace.elements.State;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.function.Consumer;

import static arcade.simulator.plc.PlcIdentifier.IdentifierClass.FUNCTION;
import static arcade.simulator.plc.PlcIdentifier.IdentifierClass.NAMESPACE;

public class PlcGenericHardware extends PlcHardware {

    /**
     * Prototype value that every abstract-value variable is assigned during setup: an integer in
     * concrete mode, a product of domains in abstract mode.
     */
    private final AbstractValue abstractionDomain;
    private boolean isAbstractSimulation;
    private PlcVariable.FunctionBlock mainPou = null;
    /**
     * Scratch instance of the main program's type that receives saved states for entailment checks
     * and joins; it is null until mapVariablesToMem runs.
     */
    private PlcVariable.FunctionBlock tempPou = null;

    private final Map<PlcIdentifier, PlcVariable.FunctionBlock> functionMap;
    private final Vector<PlcVariable.FunctionBlock> functions;
    /**
     * FIFO queue of program units waiting to be instantiated; the set alongside it keeps a unit
     * from being queued twice.
     */
    private final Deque<ProgramOrganizationUnit> functionsToLink;
    private final Set<ProgramOrganizationUnit> functionsToLinkMap;
    private final Map<PlcIdentifier, PlcVariable> globalVariablesMap;
    private final Vector<PlcVariable> globalVariables;
    /**
     * Timer blocks found during setup, polled in order by callBackTONs.
     */
    protected Vector<TONTOF> tons;
    /**
     * Next free address. Each allocation starts here and stores the value that setAddress returns,
     * so variables are laid out in the order they are created.
     */
    private int maxAddress;
    /**
     * Indexed by address, holding only non-composite variables with a positive byte size; other
     * slots stay null.
     */
    protected PlcVariable[] addressMap;
    private int lastInstructionOffset;
    private final PlcHardwareExceptions exceptions;

    public PlcVariable[] getAddressMap() {
        return addressMap;
    }

    public PlcGenericHardware(
            PlcSimulatorParameters parameters, PlcProgram program,
            StaticAnalysisResult saResult) {
        super(program, parameters, saResult);
        // The assignment inside the assert runs only when assertions are enabled, so the flag
        // becomes true only then; otherwise the process prints a notice and exits.
        boolean assertionsEnabled = false;
        assert assertionsEnabled = true; // Intentional side effect!!!
        if (!assertionsEnabled) {
            System.out.println("Please enable assertions.");
            System.exit(-1);
        }

        if (parameters.abstractSimulation) {
            AbstractValue.runTests();

            // Abstract mode builds a product domain of an interval and a bit set, plus a value set
            // when that parameter is on, and wraps it as an abstract expression.
            AbstractValueProduct ad = AbstractValueProduct.NIL;
            if (parameters.valueSetDomain) {
                ad = ad.cons(new ValueSet());
            }
            ad = ad.cons(new BitSet(0)).cons(new Interval(0, 0, false, false));
            abstractionDomain = new AbstractExpression(ad);
            isAbstractSimulation = true;
        } else {
            abstractionDomain = new IntValue(0);
            isAbstractSimulation = false;
        }

        functionMap = new HashMap<>();
        functions = new Vector<>();
        functionsToLink = new ArrayDeque<>();
        functionsToLinkMap = new HashSet<>();
        globalVariablesMap = new HashMap<>();
        globalVariables = new Vector<>();
        tons = new Vector<>();

        exceptions = new PlcHardwareExceptions();
        maxAddress = 0;
        registerSaveable(exceptions);
    }

    public void addException(SimulatorException exception) {
        this.exceptions.setException(exception);
    }

    public boolean hasExceptions() {
        return exceptions.hasException();
    }

    public SimulatorException getException() {
        return exceptions.getException();
    }

    public AbstractValue getAbstractionDomain() {
        return abstractionDomain;
    }

    /**
     * Inputs are the main instance's abstract-value inputs plus every non-deterministic leaf.
     * Abstract simulation gets a CEGAR determinizer whose splitter is modular or top-level
     * depending on the parameters; concrete simulation gets the generic determinizer over the same
     * inputs.
     */
    public PlcDeterminizer getDeterminizer(Lemmata lemmata) {
        Vector<PlcVariable> inputs = new Vector<>();
        mainPou.forEachAbstractValueInput(var -> inputs.add(var));
        mainPou.forEachAbstractValueLeaf(var -> {
            if (var.isNonDeterministic()) {
                inputs.add(var);
            }
        });
        PlcDeterminizer newDeterminizer;
        if (isAbstractSimulation) {
            newDeterminizer = new PlcCegarDeterminizer(this, lemmata);
            if (parameters.modularAbstraction) {
                newDeterminizer.addSplitter(new PlcModularAbstractionSplitter(
                        getAbstractionDomain(),
                        inputs,
                        PlcModularAbstraction.getCallSummarys((PlcSTProgramOrganizationUnit.FunctionBlockST) mainPou, false)));
            } else {
                newDeterminizer.addSplitter(new PlcSplitterTop(getAbstractionDomain(), inputs));
            }
        } else {
            newDeterminizer = new PlcGenericDeterminizer(this, inputs);
        }
        return newDeterminizer;
    }

    @Override
    public HardwareDependentExpressionResolver createHardwareDependentExpressionResolver() {
        return new ExpressionResolver(this);
    }

    @Override
    public PlcVariable.FunctionBlock getMainProgramOrganizationInstance() {
        assert mainPou != null;
        return mainPou;
    }

    /**
     * Queues a unit for instantiation unless it is already queued or already in the function map,
     * so calling this repeatedly for one unit has no further effect.
     */
    public void useFunction(ProgramOrganizationUnit function) {
        if (!functionsToLinkMap.contains(function) &&
                !functionMap.containsKey(function)) {
            functionsToLink.offerLast(function);
            functionsToLinkMap.add(function);
        }
    }

    private void addFunction(PlcVariable.FunctionBlock functionBlock) {
        functions.add(functionBlock);
        functionMap.put(functionBlock.getType(), functionBlock);
    }

    /**
     * Drains the queue until it is empty, so units queued while the loop runs are handled as well.
     * Non-function units, type overrides and inline functors are dropped without an instance. Each
     * remaining function is addressed from the current maximum and registered by its type.
     */
    public void createAllFunctions() {
        while (!functionsToLink.isEmpty()) {
            ProgramOrganizationUnit pou = functionsToLink.pollFirst();
            if (pou.getPouType() != ProgramOrganizationUnit.Type.FUNCTION
                    || (pou instanceof TypeOverride
                    || pou instanceof InlineFunctor1
                    || pou instanceof InlineFunctor2)) {
                continue;
            }
            PlcVariable.FunctionBlock inst = (PlcVariable.FunctionBlock) pou.createInstance(
                    this,
                    pou.getIdentifierName(),
                    pou.getSourcePosition());
            setMaxAddress(inst.setAddress(getMaxAddress()));
            addFunction(inst);
        }
    }

    public Vector<PlcVariable.FunctionBlock> getFunctions() {
        return functions;
    }

    /**
     * Only function-class identifiers are allowed; an unlinked function gives null.
     */
    public PlcVariable.FunctionBlock getFunction(PlcIdentifier ident) {
        assert ident.getIdentifierClass() == FUNCTION;
        return functionMap.get(ident);
    }

    /**
     * Instantiates one global, indexes it by its declaration and places it at the next free
     * address.
     */
    void createGlobalVariable(PlcGlobalVariable type) {
        PlcVariable var = type.createInstance(this);
        globalVariablesMap.put(type, var);
        globalVariables.add(var);
        setMaxAddress(var.setAddress(getMaxAddress()));
    }

    public void createAllGlobalVariables() {
        program.getGlobalNamespace().forEachGlobalVariable(var -> createGlobalVariable(var));
    }

    public PlcVariable getGlobalVariable(PlcGlobalVariable ident) {
        return globalVariablesMap.get(ident);
    }

    public int getMaxAddress() {
        return maxAddress;
    }

    public void setMaxAddress(int maxAddress) {
        this.maxAddress = maxAddress;
    }

    public int getLastInstructionOffset() {
        return lastInstructionOffset;
    }

    public void setLastInstructionOffset(int offset) {
        this.lastInstructionOffset = offset;
    }

    /**
     * Collects [type name, dotted name, value] rows for variables of the given storage class that
     * are non-deterministic, local, or at the top level. With onlyDeterminized set, abstract
     * variables whose value is the domain's top element are skipped. The dotted name joins the
     * enclosing composite names, so x inside a and then b becomes "a.b.x".
     */
    @Override
    protected Vector<String[]> getVarString(StorageClass storageType, boolean onlyDeterminized) {
        Vector<String[]> result = new Vector<>();
        // The names list and level counter track the composite nesting as levelUp and levelDown
        // bracket each member walk.
        mainPou.visitDepthFirst(new Visitor2() {
            LinkedList<String> names = new LinkedList<>();
            int level = 0;

            @Override
            public void visit(PlcVariable var) {
                if (var.getStorageType() == storageType
                        && (var.isNonDeterministic()
                        || storageType == StorageClass.LOCAL
                        || level == 0)) {
                    if (onlyDeterminized && var instanceof AbstractValueVariable
                            && var.makeRValue().asAbstractValue(getAbstractionDomain()).isTopElement(var.getType())) {
                        return;
                    }
                    String[] r = new String[3];
                    r[0] = var.getType().getIdentifierName();
                    String qualifiedName = "";
                    for (String q : names) {
                        qualifiedName += q + ".";
                    }
                    r[1] = qualifiedName + var.getIdentifierName();
                    r[2] = var.returnValueAsString();
                    result.add(r);
                }
            }

            @Override
            public void levelUp(CompositeVariable var) {
                names.add(var.getIdentifierName());
                level++;
            }

            @Override
            public void levelDown(CompositeVariable var) {
                names.removeLast();
                level--;
            }
        });
        return result;
    }

    public PlcVariable getQualifiedVariable(String variableName) {
        return ExpressionResolver.walkQualifiedVariable(getMainProgramOrganizationInstance(), variableName);
    }

    public void registerAtomics(Saveable saveable) {
    }

    public void dumpMain() {
        mainPou.forEachRecursive(var -> {
            System.out.println(var.getFullyQualifiedName() + " = " + var.returnValueAsString());
        });
    }

    public void dumpTemp() {
        tempPou.forEachRecursive(var -> {
            System.out.println(var.getFullyQualifiedName() + " = " + var.returnValueAsString());
        });
    }

    /**
     * Resolves a dotted path from the global namespace. Each segment is looked up first as a
     * namespace and then as a function, whose linked instance replaces the identifier. Once the
     * walk reaches a structured variable, the next segment is returned as its member. An
     * unresolved segment gives null.
     */
    PlcVariable lookupVariable(String identifierWithNamespace) {
        PlcIdentifier current = program.getGlobalNamespace();
        String[] identifiers = identifierWithNamespace.split("\\.");
        for (String identifier : identifiers) {
            if (current instanceof StructuredVariable) {
                StructuredVariable sv = (StructuredVariable) current;
                return sv.getMemberByName(identifier);
            }
            PlcNameLookup namespace = (PlcNameLookup) current;
            current = namespace.lookupIdentifier(NAMESPACE, identifier);
            if (current == null) {
                current = namespace.lookupIdentifier(FUNCTION, identifier);
                if (current == null) {
                    return null;
                }
                current = getFunction(current);
            }
        }
        return (PlcVariable) current;
    }

    /**
     * Binds a named reference operand to the variable its name resolves to; the name must resolve.
     */
    void doFixup(Fixup varref) {
        String name = varref.getVarName();
        PlcVariable var = lookupVariable(name);
        assert var != null: "";
        varref.fixup(var);
    }

    /**
     * A null argument selects the program's own main unit. This method must run before the
     * visitors, the dump methods or any state method, since they all dereference mainPou.
     */
    public void mapVariablesToMem(
            ProgramOrganizationUnit mainProgramOrganizationUnit) {
        if (mainProgramOrganizationUnit == null) {
            mainProgramOrganizationUnit = program.getMainProgramOrganizationType();
        }

        // Globals are created first, so they take the lowest addresses, starting from zero.
        createAllGlobalVariables();
        // The instruction offset is saved before creating the main instance and put back
        // afterwards, so any change made while the main instance is created is discarded.
        int lastOffset = getLastInstructionOffset();
        try {
            mainPou = (PlcVariable.FunctionBlock) mainProgramOrganizationUnit.
                    createInstance(this, mainProgramOrganizationUnit.getTypeName(),
                    mainProgramOrganizationUnit.getSourcePosition());
            registerSaveable(mainPou);
        } catch (ParserError e) {
            program.addProblem(e);
            throw e;
        }
        setLastInstructionOffset(lastOffset);
        tempPou = (PlcVariable.FunctionBlock) mainPou.getType().
                createInstance(this, "", PlcSourcePosition.internalSourcePosition);
        // The scratch copy gets the domain now because the later domain pass walks only main,
        // functions and globals.
        tempPou.forEachAbstractValueLeaf(var -> var.assignDomain(getAbstractionDomain()));

        // Functions are created after globals and placed above them in memory; fix-ups below need
        // the function instances to exist.
        createAllFunctions();

        // Resolve callbacks and global variable references
        visitVariablesDepthFirst(var -> {
            if (var instanceof GenericIRFunctionBlock) {
                GenericIRFunctionBlock fbVar = (GenericIRFunctionBlock) var;
                for (PlcIRInstruction instruction : fbVar.instructions) {
                    if (instruction instanceof PlcIRInstruction.Assign) {
                        PlcIRInstruction.Assign assign = (PlcIRInstruction.Assign) instruction;
                        PlcOperand rhs = assign.getRhs();
                        if (rhs instanceof Fixup) {
                            doFixup((Fixup) rhs);
                        }
                    } else if (instruction instanceof PlcIRInstruction.Call) {
                        PlcIRInstruction.Call call = (PlcIRInstruction.Call) instruction;
                        PlcOperand rhs = call.getCallee();
                        if (rhs instanceof Fixup) {
                            doFixup((Fixup) rhs);
                        }
                    }
                }
            }
        });

        // Main is addressed last, after globals and functions, so the final maximum equals the
        // total size and fixes the length of the address map.
        setMaxAddress(mainPou.setAddress(getMaxAddress()));
        addressMap = new PlcVariable[getMaxAddress()];
        visitVariablesDepthFirst(var -> {
            if (!(var instanceof CompositeVariable) &&
                    var.getByteSize() > 0) {
                // Composites are skipped so that each address maps to its leaf variable and not to
                // an enclosing block.
                addressMap[var.getAddress()] = var;
            }
        });

        visitVariablesDepthFirst(var -> {
            if (var instanceof AbstractValueVariable) {
                AbstractValueVariable av = (AbstractValueVariable) var;
                av.assignDomain(getAbstractionDomain());
            }
        });

        visitVariablesDepthFirst(var -> {
            if (var instanceof TONTOF) {
                tons.add((TONTOF) var);
            }
        });
        // Program initialisation receives the instruction offset as it stands after all instances
        // and functions have been created.
        program.initializeProgram(0, getLastInstructionOffset());
    }

    /**
     * Composite globals are expanded recursively; plain globals are handed to the action directly.
     */
    public void visitGlobalVariablesDepthFirst(Consumer<? super PlcVariable> action) {
        for (PlcVariable var : globalVariables) {
            if (var instanceof CompositeVariable) {
                ((CompositeVariable) var).forEachRecursive(action);
            } else {
                action.accept(var);
            }
        }
    }

    /**
     * Visits linked functions, then globals, then every variable under main, in that order.
     */
    public void visitVariablesDepthFirst(Consumer<? super PlcVariable> action) {
        for (PlcVariable.FunctionBlock fun : getFunctions()) {
            fun.forEachRecursive(action);
        }
        visitGlobalVariablesDepthFirst(action);
        mainPou.forEachRecursive(action);
    }

    /**
     * Feeds the action every instruction of every IR function block found anywhere in the visited
     * variables.
     */
    public void forEachIRInstruction(Consumer<? super PlcIRInstruction> action) {
        visitVariablesDepthFirst(var -> {
            if (var instanceof GenericIRFunctionBlock) {
                GenericIRFunctionBlock stVar = (GenericIRFunctionBlock) var;
                for (PlcIRInstruction instr : stVar.instructions) {
                    action.accept(instr);
                }
            }
        });
    }

    /**
     * Writes one "qualified name = value" line per main variable, encoded as UTF-8. Write errors
     * are rethrown unchecked, and a failure on close trips an assertion.
     */
    public void dumpInFile(String path) {
        StringBuilder b = new StringBuilder();
        mainPou.forEachRecursive(var -> {
            b.append(var.getFullyQualifiedName() + " = " + var.returnValueAsString() + "\n");
        });
        Writer writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(path), "utf-8"));
            writer.write(b.toString());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception ex) {
                assert false;
            }
        }
    }

    /**
     * A new operand visitor per instruction passes each matching operand node, and each of its
     * sub-operands, to the action in pre-order.
     */
    public void forEachIRInstructionOperand(Consumer<? super PlcOperand> action) {
        forEachIRInstruction(instr -> {
            instr.visitOperands(new ConsumingOperandVisitor(this, action));
        });
    }

    public Vector<PlcVariable> getGlobalVariables() {
        return globalVariables;
    }

    /**
     * Calls the timers in collection order and returns the first non-null splitter, so timers
     * after it are not called in this round. It returns null when none requests a split.
     */
    public PlcSplitter callBackTONs() {
        for (TONTOF ton : tons) {
            PlcSplitter splitter = ton.callBack();
            if (splitter != null) {
                return splitter;
            }
        }
        return null;
    }

    /**
     * Drops everything up to and including the first dot, so "main.a.b" becomes "a.b". A name
     * without a dot is returned whole, because indexOf gives -1. Addresses outside the map or in
     * empty slots give null.
     */
    @Override
    public String getRegisterName(int address) {
        if (address >= 0 && address < addressMap.length && addressMap[address] != null) {
            String fullName = addressMap[address].getFullyQualifiedName();
            return fullName.substring(fullName.indexOf(".")+1);
        }
        return null;
    }


    /**
     * Reads the saved bytes in the order of the registered saveables. The segment belonging to
     * mainPou goes into tempPou, while every other saveable, such as the exception holder, is
     * restored in place. This depends on tempPou having the same type, and so the same layout, as
     * mainPou. The assertion checks that every byte was consumed.
     */
    public void restoreTempPou(byte[] uncompressedData) {
        int index = 0;
        for (Saveable s : saveables) {
            if (s == mainPou) {
                index = tempPou.restore(uncompressedData, index);
                continue;
            }
            index = s.restore(uncompressedData, index);
        }
        assert index == uncompressedData.length: "Expected " + uncompressedData.length + ", but received " + index;
    }

    /**
     * Tests whether the live main state is entailed by the saved state that was loaded into the
     * scratch copy.
     */
    @Override
    public boolean stateIsEntailedBy(byte[] uncompressedState) {
        restoreTempPou(uncompressedState);
        return mainPou.isEntailedBy(tempPou);
    }

    /**
     * Merges the saved state, loaded into the scratch copy, into the live main instance.
     */
    @Override
    public void joinState(byte[] uncompressedState) {
        restoreTempPou(uncompressedState);
        mainPou.join(tempPou);
    }

    @Override
    public AbstractAtomicFactory getAtomicFactory() {
        return new AtomicAbstractValueFactory(getHardwareDependentExpressionResolver());
    }

    /**
     * Builds a label from top-level inputs and non-deterministic variables, skipping abstract
     * variables at the top element, as "a=1, b.c=2". When an exception is pending, it appends an
     * assertion marker.
     */
    @Override
    public String getInstructionName() {
        boolean onlyDeterminized = true;
        Vector<String[]> result = new Vector<>();
        mainPou.visitDepthFirst(new Visitor2() {
            LinkedList<String> names = new LinkedList<>();
            int level = 0;
            @Override
            public void visit(PlcVariable var) {
                if ((var.getStorageType().isInput() && level == 0) || var.isNonDeterministic()) {
                    if (onlyDeterminized && var instanceof AbstractValueVariable
                            && var.makeRValue().asAbstractValue(getAbstractionDomain()).isTopElement(var.getType())) {
                        return;
                    }
                    String[] r = new String[3];
                    r[0] = var.getType().getIdentifierName();
                    String qualifiedName = "";
                    for (String q : names) {
                        qualifiedName += q + ".";
                    }
                    r[1] = qualifiedName + var.getIdentifierName();
                    r[2] = var.returnValueAsString();
                    result.add(r);
                }
            }

            @Override
            public void levelUp(CompositeVariable var) {
                names.add(var.getIdentifierName());
                level++;
            }

            @Override
            public void levelDown(CompositeVariable var) {
                names.removeLast();
                level--;
            }
        });
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String[] input : result) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(input[1]);
            sb.append("=");
            sb.append(input[2]);
        }
        if (exceptions.hasException()) {
            sb.append("   (Assertion Error)");
        }
        return sb.toString();
    }

    /**
     * Builds a display tree with a stack of child lists. visit pushes a fresh list for each
     * composite that has members, and leave pops it as that node's children and adds the finished
     * node to the list below. The bottom list therefore ends up holding the outermost node, and
     * that node's children form the single returned set. Names and values are captured as strings
     * when each node is left.
     */
    @Override
    public List<VariablesSet> getVariablesSets() {
        List<VariablesSet> varSets = new ArrayList<>();
        Stack<List<Variable>> vars = new Stack<>();
        vars.add(new ArrayList<>());
        mainPou.visitTree(new Visitor3() {
            @Override
            public void visit(PlcVariable var) {
                if (var instanceof CompositeVariable) {
                    CompositeVariable compositeVariable = (CompositeVariable) var;
                    if (compositeVariable.hasMember()) {
                        vars.push(new ArrayList<>());
                    }
                }
            }

            @Override
            public void leave(PlcVariable var) {
                final String name = var.getIdentifierName();
                final String value = var.returnValueAsString();
                final List<Variable> children;
                if (var instanceof CompositeVariable && ((CompositeVariable)var).hasMember()) {
                    children = vars.pop();
                } else {
                    children = new ArrayList<>();
                }
                Variable variable = new Variable() {
                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public String getValueRepresentation() {
                        return value;
                    }

                    @Override
                    public String getAdditionalOutput() {
                        return "";
                    }

                    @Override
                    public List<Variable> getChildren() {
                        return children;
                    }
                };
                vars.peek().add(variable);
            }
        });
        varSets.add(new VariablesSet(mainPou.getIdentifierName(), vars.get(0).get(0).getChildren()));
        return varSets;
    }

    @Override
    public Map<String, List<MemoryRepresentation>> getMemoryRepresentations() {
        return Collections.emptyMap();
    }

    public PlcVariable[] getVariableMap() {
        return addressMap;
    }

    /**
     * Returns variables of the given storage class at any nesting depth, dropping abstract
     * variables at the top element when onlyDeterminized is set.
     */
    public Vector<PlcVariable> getTypeVariables(boolean onlyDeterminized, StorageClass type) {
        Vector<PlcVariable> result = new Vector<>();
        mainPou.visitDepthFirst(new Visitor2() {
            @Override
            public void visit(PlcVariable var) {
                if (var.getStorageType().equals(type)) {
                    if (onlyDeterminized && var instanceof AbstractValueVariable
                            && var.makeRValue().asAbstractValue(getAbstractionDomain()).isTopElement(var.getType())) {
                        return;
                    }
                    result.add(var);
                }
            }

            @Override
            public void levelUp(CompositeVariable var) {
            }

            @Override
            public void levelDown(CompositeVariable var) {
            }
        });
        return result;
    }

    public void restore(State s) {
        super.restore(s.getUncompressedData());
        if (s instanceof IntermediateState) {
            IntermediateState intermediate = (IntermediateState)s;
            if (intermediate.getInstr() != null) {
                programCounter = intermediate.getInstr().getSourcePosition().getLine() - 1;
            } else {
                programCounter = 1;
            }
        } else {
            programCounter = -1;
        }
    }
}
