package arcade.staticanalyzer.plc;

import arcade.core.Problem;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.EntryPoint;
import arcade.simulator.Program;
import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.staticanalyzer.datastructures.StaticAnalysisResult;
import arcade.staticanalyzer.plc.graphIndependentAnalyses.PointerAnalysis;
import arcade.util.SourceDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The view of a PlcProgram that the static analyzer works on: the instructions of all function
 * block instances of one hardware, indexed by absolute address, and the variables of that hardware,
 * indexed by address. One extra global BOOL variable, the reachability variable, is placed behind
 * the hardware's variables. Problems added here go to the wrapped PlcProgram.
 */
public class PlcProgramWrapper extends Program<PlcGenericHardware, PlcGenericSimulator> {

    private static final String REACHABILITY_VARIABLE_NAME = "__REACHABILITY__";

    private final PlcProgram program;

    public final PlcGenericHardware hardware;

    /**
     * The instance of the entry point POU.
     */
    public final PlcVariable.FunctionBlock main;

    /**
     * Instruction at index i has the address i, i.e. the entry offset of its function block plus
     * its index in that block.
     */
    public final Vector<PlcIRInstruction> instructions;

    /**
     * The hardware's address map with the reachability variable appended.
     */
    public final PlcVariable[] addressToVariableMap;

    private final PlcVariable reachabilityVariable;

    /**
     * The hardware's global variables and the reachability variable, so that the reachability
     * variable is passed into called function blocks like a global.
     */
    private final Vector<PlcVariable> globalVariables;

    /**
     * Created on first use of the pointer queries.
     */
    private PointerAnalysis pointerAnalysis = null;

    /**
     * @param hardware a hardware of program whose variables are already mapped to memory
     */
    public PlcProgramWrapper(PlcGenericHardware hardware, PlcProgram program) {
        this.hardware = hardware;
        this.program = program;
        this.main = hardware.getMainProgramOrganizationInstance();

        this.instructions = new Vector<>();
        hardware.visitVariablesDepthFirst(var -> {
            if (var instanceof PlcVariable.GenericIRFunctionBlock) {
                PlcVariable.GenericIRFunctionBlock fb = (PlcVariable.GenericIRFunctionBlock) var;
                int entryOffset = fb.getEntryOffset();
                if (instructions.size() < entryOffset + fb.instructions.size()) {
                    instructions.setSize(entryOffset + fb.instructions.size());
                }
                for (int i = 0; i < fb.instructions.size(); i++) {
                    instructions.set(entryOffset + i, fb.instructions.get(i));
                }
            }
        });
        initializeProgram(0, instructions.size());

        PlcVariable[] addressMap = hardware.getAddressMap();
        this.reachabilityVariable = PlcType.fromElementaryType(PlcElementaryType.BOOL)
                .createInstance(hardware, REACHABILITY_VARIABLE_NAME, PlcSourcePosition.internalSourcePosition);
        this.reachabilityVariable.setStorageType(StorageClass.GLOBAL);
        int end = this.reachabilityVariable.setAddress(addressMap.length);
        this.addressToVariableMap = Arrays.copyOf(addressMap, end);
        this.addressToVariableMap[this.reachabilityVariable.getAddress()] = this.reachabilityVariable;

        this.globalVariables = new Vector<>(hardware.getGlobalVariables());
        this.globalVariables.add(this.reachabilityVariable);
    }

    public PlcProgram getPlcProgram() {
        return program;
    }

    @Override
    public int getProgramEntry() {
        return ((PlcVariable.GenericIRFunctionBlock) main).getEntryOffset();
    }

    /**
     * The variable that is 1 in every reachable state of the static analysis.
     */
    public PlcVariable getReachablityVar() {
        return reachabilityVariable;
    }

    public boolean isReachabilityVar(int address) {
        return reachabilityVariable.getAddress() == address;
    }

    /**
     * Returns the members of the function block fb (including its internal temporaries) that have
     * one of the given storage classes.
     */
    public Set<PlcVariable> getVariablesByType(PlcVariable.FunctionBlock fb, StorageClass... types) {
        List<StorageClass> storageClasses = Arrays.asList(types);
        Set<PlcVariable> result = new HashSet<>();
        fb.forEach(var -> {
            if (storageClasses.contains(var.getStorageType())) {
                result.add(var);
            }
        });
        return result;
    }

    public Set<PlcVariable> getMainPouVariablesByType(StorageClass... types) {
        return getVariablesByType(main, types);
    }

    public Vector<PlcVariable> getGlobalVariables() {
        return globalVariables;
    }

    private PointerAnalysis getPointerAnalysis() {
        if (pointerAnalysis == null) {
            Vector<PlcIRInstruction> allInstructions = new Vector<>();
            hardware.forEachIRInstruction(allInstructions::add);
            pointerAnalysis = new PointerAnalysis(allInstructions);
        }
        return pointerAnalysis;
    }

    public Set<PlcVariable> getReferences(PlcVariable.Pointer p) {
        return getPointerAnalysis().getReferences(p);
    }

    public boolean needsWeakUpdate(PlcVariable.Pointer p) {
        return getPointerAnalysis().needsWeakUpdate(p);
    }

    public Map<PlcVariable.Pointer, Set<PlcVariable>> getUnmodifiablePointerToTargetMap() {
        return getPointerAnalysis().getUnmodifiablePointerToTargetMap();
    }

    /**
     * Whether any variable of the hardware is declared RETAIN.
     */
    public boolean containsRetains() {
        boolean[] found = {false};
        hardware.visitVariablesDepthFirst(var -> {
            if (var.testAttribute(PlcIdentifier.ATTR_RETAIN)) {
                found[0] = true;
            }
        });
        return found[0];
    }

    @Override
    public Collection<Problem> getProblems() {
        return program.getProblems();
    }

    @Override
    public void addProblem(Problem problem) {
        program.addProblem(problem);
    }

    @Override
    public void addProblems(Collection<Problem> probs) {
        program.addProblems(probs);
    }

    @Override
    public void setSource(SourceDescriptor source, Vector<String> lines) {
        program.setSource(source, lines);
    }

    @Override
    public Map<SourceDescriptor, Vector<String>> getProgramSources() {
        return program.getProgramSources();
    }

    @Override
    public PlcIRInstruction readInstruction(int address) {
        return instructions.get(address);
    }

    @Override
    public List<EntryPoint<?>> getAllEntryPoints() {
        return program.getAllEntryPoints();
    }

    @Override
    public List<EntryPoint<?>> getEntryPoints() {
        return program.getEntryPoints();
    }

    @Override
    public PlcGenericHardware createHardware(PlcSimulatorParameters parameters, StaticAnalysisResult saResult) {
        return program.createHardware(parameters, saResult);
    }

    @Override
    public PlcGenericSimulator createSimulator(PlcSimulatorParameters parameters, StaticAnalysisResult saResult) {
        return program.createSimulator(parameters, saResult);
    }

    @Override
    public StaticAnalyzer createStaticAnalyzer(PlcSimulatorParameters simParams, StaticAnalyzerParameters saParams) {
        return program.createStaticAnalyzer(simParams, saParams);
    }
}
