/*
 * Immutable bundle of switches and limits for a simulation run, exposed as public final fields.
 * Every field is assigned in the single public constructor, from its arguments or as a fixed
 * false. No @DefaultValue string is applied there, so callers must pass every value themselves.
 */
package arcade.simulator.plc;

import arcade.simulator.plc.st.smt.cfa.BlockEncoding;
import arcade.util.parameters.DefaultValue;

public class PlcSimulatorParameters {
    /**
     * The program organization unit the run starts from.
     */
    public final ProgramOrganizationUnit entryPoint;
    @DefaultValue("true")
    public final boolean abstractSimulation;
    @DefaultValue("false")
    public final boolean refineAllVariables;
    @DefaultValue("false")
    public final boolean doNotStoreInputs;
    @DefaultValue("false")
    public final boolean predicateAbstraction;
    @DefaultValue("false")
    public final boolean SMTPredicateAbstraction;
    @DefaultValue("false")
    public final boolean SMTPointerPredicateAbstraction;
    @DefaultValue("false")
    public final boolean booleanAbstraction;
    @DefaultValue("false")
    public final boolean modularAbstraction;
    @DefaultValue("false")
    public final boolean valueSetDomain;
    @DefaultValue("false")
    public final boolean compressStates;
    @DefaultValue("false")
    public final boolean resetDeadVariables;
    @DefaultValue("false")
    public final boolean generateInstructionCoverageVariables;
    @DefaultValue("false")
    public final boolean generateConditionCoverageVariables;
    @DefaultValue("false")
    public final boolean ic3PredicateAbstraction;
    @DefaultValue("false")
    public final boolean useStdBmcForInvariant;
    @DefaultValue("false")
    public final boolean useAbeBmcForInvariant;
    @DefaultValue("false")
    public final boolean useDlbeBmcForInvariant;
    @DefaultValue("true")
    public final boolean exportMcJob;
    @DefaultValue("~/Desktop/JDEDS_Bench/programs/smtlib")
    public final String exportDumpPath;
    /**
     * Taken as an int from the constructor, with no check of its range.
     */
    @DefaultValue("1")
    public final int bmcCycleBound;
    @DefaultValue("false")
    public final boolean useBvEncoding;
    @DefaultValue("false")
    public final boolean useChcSolver;
    @DefaultValue("true")
    public final boolean useModeSpace;
    /**
     * Set directly from the constructor argument; the constructor does not check it for null.
     */
    @DefaultValue("LBE")
    public final BlockEncoding blockEncoding;

    /**
     * A subclass that relied on this constructor would throw at construction, so any subclass has
     * to call the full constructor.
     */
    protected PlcSimulatorParameters() {
        throw new UnsupportedOperationException();
    }

    /**
     * The parameter order differs from the field order: instruction coverage comes before
     * condition coverage, and bmcCycleBound comes before the dump path. Swapping two arguments of
     * the same type compiles without error.
     */
    public PlcSimulatorParameters(ProgramOrganizationUnit newEntryPoint,
                                  boolean abstractSimulation,
                                  boolean refineAllVariables,
                                  boolean doNotStoreInput,
                                  boolean smtPredicateAbstraction,
                                  boolean smtPointerPredicateAbstraction,
                                  boolean booleanAbstraction,
                                  boolean modularAbstraction,
                                  boolean valueSetDomain,
                                  boolean generateInstructionCoverageVariables,
                                  boolean generateConditionCoverageVariables,
                                  boolean ic3PredicateAbstraction,
                                  boolean useStdBmc,
                                  boolean useAbeBmc,
                                  boolean useDlbeBmc,
                                  boolean exportMcJob,
                                  int bmcCycleBound,
                                  String cExportDumpPath,
                                  boolean useBvEncoding,
                                  boolean useChcSolver,
                                  boolean useModeSpace,
                                  BlockEncoding blockEncoding) {
        this.entryPoint = newEntryPoint;
        this.abstractSimulation = abstractSimulation;
        this.refineAllVariables = refineAllVariables;
        // Some parameter names differ from their fields: doNotStoreInput, useStdBmc, useAbeBmc,
        // useDlbeBmc and cExportDumpPath.
        this.doNotStoreInputs = doNotStoreInput;
        // predicateAbstraction, compressStates and resetDeadVariables have no constructor
        // parameter and are always false here.
        this.predicateAbstraction = false;
        this.SMTPredicateAbstraction = smtPredicateAbstraction;
        this.SMTPointerPredicateAbstraction = smtPointerPredicateAbstraction;
        this.booleanAbstraction = booleanAbstraction;
        this.modularAbstraction = modularAbstraction;
        this.compressStates = false;
        this.resetDeadVariables = false;
        this.generateConditionCoverageVariables = generateConditionCoverageVariables;
        this.generateInstructionCoverageVariables = generateInstructionCoverageVariables;
        this.ic3PredicateAbstraction = ic3PredicateAbstraction;
        this.useStdBmcForInvariant = useStdBmc;
        this.useAbeBmcForInvariant = useAbeBmc;
        this.useDlbeBmcForInvariant = useDlbeBmc;
        this.exportMcJob = exportMcJob;
        this.bmcCycleBound = bmcCycleBound;
        this.exportDumpPath = cExportDumpPath;
        this.useBvEncoding = useBvEncoding;
        this.useChcSolver = useChcSolver;
        this.useModeSpace = useModeSpace;
        this.blockEncoding = blockEncoding;
        this.valueSetDomain = valueSetDomain;
    }
}
