package arcade.simulator.plc.analyses.coverage_testgen.implementations;

import arcade.core.Problem;
import arcade.exceptions.ReportableException;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.simulator.plc.analyses.coverage_testgen.ModelCheckingBasedCoverageTester;
import arcade.simulator.plc.analyses.coverage_testgen.results.CoverageResult;
import arcade.simulator.plc.analyses.coverage_testgen.results.InstructionCoverageResult;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.staticanalyzer.StaticAnalyzer;
import arcade.staticanalyzer.plc.problems.DeadCodeChecker;
import arcade.util.SourcePosition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract Class to determine if an Instruction from the given program is Reachable. It builds a CTL formula over the
 * coverage variables of the chosen instructions and checks it via model checking. Optionally, statically unreachable
 * instructions are removed beforehand via the StaticAnalyzer.
 *
 */
public abstract class InstructionCoverage extends ModelCheckingBasedCoverageTester<PlcIRInstruction> {

    /**
     * Order in which chooseCurrent takes the next instruction from left.
     */
    public enum SampleStrategy {
        SS_RANDOM, // Chooses randomly an not already handled instruction.
        SS_FIRST, // Chooses the first not already handled instruction in the list
        SS_LAST // Chooses the last not already handled instruction in the list, Inverse of first
    }

    /**
     * Formula used to set up the parameters for the static analysis.
     */
    private static final String REACHABLE = "TT";

    /**
     * Creates a new Coverage Instruction Tester.
     *
     * @param instances
     *            That need to be covered
     * @param sim
     *            The simulator of the input program
     * @param entryPoint
     *            The given entry point
     * @param preSA
     *            Boolean if static analysis is enabled (true), false otherweise.
     */
    public InstructionCoverage(final List<PlcIRInstruction> instances, final PlcGenericSimulator sim,
            final String entryPoint, final boolean preSA) {
        super(instances, sim, entryPoint, preSA);
    }

    /**
     * Method that generates Coverage Results with the respect of the given set of witnesses.
     *
     * @param uncovered
     *            List of uncovered Input Values
     * @param witnesses
     *            A Map from Counterexamples to Input Values that they cover.
     * @param left
     * @return A Coverage Result for the Instructions.
     */
    @Override
    protected CoverageResult<PlcIRInstruction> generateResult(final List<PlcIRInstruction> uncovered,
            final Map<Counterexample, Collection<PlcIRInstruction>> witnesses, final List<PlcIRInstruction> left) {
        return new InstructionCoverageResult(uncovered, witnesses, left);
    }

    /**
     * Method that creates CTL formula from given input list of input values.
     *
     * @param current
     *            List of input values.
     * @return String containing the CTL Formula.
     */
    @Override
    protected String makeCoverageFormula(final List<PlcIRInstruction> current) {
        // Example: positions 3 and 7 give "EF( __INSTR_3 | __INSTR_7 ) ", which holds when at
        // least one listed instruction is reachable. current must be non-empty; with no entries
        // the result is just "EF( ".
        String res = "EF( ";
        for (int i = 0; i < current.size(); i++) {
            res += "__INSTR_" + (i == current.size() - 1 ? current.get(i).getCoveragePosition() + " ) "
                    : current.get(i).getCoveragePosition() + " | ");
        }
        return res;
    }

    /**
     * Method that executes a static analysis in order to decrease the amount of execution time, by removing statically
     * unreachable instructions, by determing them. It removes them from the current set of instructions.
     *
     * @param left
     *            Input instructions that are currently to be covered.
     * @param covered
     *            Covered Input instructions.
     * @param uncovered
     *            Uncovered Input instructions.
     * @param current
     *            Current Input instructions.
     * @param witnesses
     *            Map from counterexamples to the subset of input instructions that they cover.
     * @throws ReportableException
     */
    @Override
    protected void staticAnalysis(final List<PlcIRInstruction> left, final List<PlcIRInstruction> current,
            final List<PlcIRInstruction> covered, final List<PlcIRInstruction> uncovered,
            final Map<Counterexample, Collection<PlcIRInstruction>> witnesses) throws ReportableException {
        // REACHABLE only fills the formula key needed to build parameters. The analysis below uses
        // those parameters but never checks this formula.
        final ModelCheckerParameters parameters = generateParameters(REACHABLE,
                this.sim.getHardware().getProgram().findEntryPoint(this.entryPoint));

        final StaticAnalyzer staticAnalyzer = parameters.simulatorParameters.entryPoint.getProgram()
                .createStaticAnalyzer(parameters.simulatorParameters, parameters.staticAnalyzerParameters);

        staticAnalyzer.runGenerateAll();

        staticAnalyzer.setBooleanAnnotationOption("Unreachable Code", true);

        staticAnalyzer.buildCodeAnnotations();

        this.sim.getHardware().getProgram().getProblems().clear();
        final List<Problem> problems = staticAnalyzer.getCodeAnnotations();

        final List<SourcePosition> unrSource = new ArrayList<>();

        problems.forEach(p -> {
            if (p instanceof DeadCodeChecker.Unreachable) {
                unrSource.add(p.getSourcePosition());
            }
        });

        // Matched by source position, so every instruction at a dead position is moved from left
        // to uncovered.
        left.removeIf(i -> unrSource.contains(i.getSourcePosition()) && uncovered.add(i));
    }

    /**
     * Compares by address, not identity, so a different instruction object with the same address
     * counts as present.
     */
    protected boolean adressIsPresent(final List<PlcIRInstruction> covered, final int address) {

        // The AtomicBoolean is a holder the lambda can write to. The scan always walks the whole
        // list.
        final AtomicBoolean result = new AtomicBoolean(false);
        covered.forEach(c -> {
            if (c.getAddress() == address) {
                result.set(true);
            }
        });
        return result.get();
    }

}
