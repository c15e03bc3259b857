/*
 * Tests instruction and branch coverage by model checking on one small ST program, and the ST test
 * function blocks generated from the coverage witnesses. Each test builds a fresh simulator
 * through simulator(), which parses the source and takes its simulator parameters from
 * ModelCheckingBasedCoverageTester.generateParameters. CTLReachabilityChecker computes the
 * coverage results, and StTestGenerator turns them into ST text. SingleSampleInstructionCoverage
 * runs on the instructions of the main POU, once without and once with the static pre-analysis.
 * Both runs must report the same uncovered line.
 */
package arcade.analyses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arcade.LibraryRun;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.analyses.coverage_testgen.CTLReachabilityChecker;
import arcade.simulator.plc.analyses.coverage_testgen.ModelCheckingBasedCoverageTester;
import arcade.simulator.plc.analyses.coverage_testgen.implementations.InstructionCoverage;
import arcade.simulator.plc.analyses.coverage_testgen.implementations.SingleSampleInstructionCoverage;
import arcade.simulator.plc.analyses.coverage_testgen.results.CoverageResult;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.testgen.StTestGenerator;
import arcade.util.ProgressMonitor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Coverage by model checking (CTLReachabilityChecker, SingleSampleInstructionCoverage) and ST test
 * function blocks generated from the witnesses (StTestGenerator).
 */
class CoverageTestGenerationTest {

    // Line 9 needs x = 7; line 12 is never reached.
    private static final String ST = "PROGRAM main\nVAR_INPUT\n x : INT;\nEND_VAR\nVAR_OUTPUT\n y : INT;\nEND_VAR\n"
            + "IF x = 7 THEN\n  y := 1;\nEND_IF;\nIF x > 10 AND x < 5 THEN\n  y := 3;\nEND_IF;\nEND_PROGRAM\n";

    /**
     * No-op progress monitor. isCanceled always returns false, so no checker stops early. It holds
     * no state, so all tests can share it.
     */
    private static final ProgressMonitor MONITOR = new ProgressMonitor() {
        public void beginTask(String taskName, int totalWork) { }
        public void done() { }
        public boolean isCanceled() { return false; }
        public void setCanceled(boolean canceled) { }
        public void setTaskName(String taskName) { }
        public void subTask(String taskName) { }
        public void worked(int aggregate) { }
    };

    /** A simulator with the coverage variables, built from the testers' own parameters. */
    private static PlcGenericSimulator simulator() throws Exception {
        PlcProgram program = LibraryRun.program("a.st", ST);
        // Only the simulatorParameters part of the generated result is used. The other tests build
        // theirs with LibraryRun.parameters instead.
        PlcSimulatorParameters parameters = (PlcSimulatorParameters) ModelCheckingBasedCoverageTester
                .generateParameters("TT", program.findEntryPoint("main")).simulatorParameters;
        return program.createSimulator(parameters, null);
    }

    /**
     * Collects the IR instructions that come from the same source descriptor as the main program
     * instance, in the order forEachIRInstruction visits them. Instructions from any other
     * descriptor are left out, and the list is empty if none match.
     */
    private static List<PlcIRInstruction> mainInstructions(PlcGenericSimulator sim) {
        List<PlcIRInstruction> result = new ArrayList<>();
        sim.getHardware().forEachIRInstruction(i -> {
            // The descriptors are compared by reference with ==, not with equals, so a match needs
            // the very same descriptor object.
            if (i.getSourcePosition().getSourceDescriptor()
                    == sim.getHardware().getMainProgramOrganizationInstance().getSourcePosition().getSourceDescriptor()) {
                result.add(i);
            }
        });
        return result;
    }

    @Test
    void instructionCoverageGeneratesStTests() throws Exception {
        PlcGenericSimulator sim = simulator();
        CoverageResult<PlcIRInstruction> coverage = new CTLReachabilityChecker("main").checkIRInstructionCoverage(sim, MONITOR);
        assertEquals(List.of(12), coverage.resolveUncoveredAdresses());

        String tests = new StTestGenerator(sim, coverage).run(MONITOR);
        assertTrue(tests.contains("FUNCTION_BLOCK main_Test_1\n"), tests);
        assertTrue(tests.contains("main_Test(x := 7);"), tests);
        // The uncovered line is named in a comment of the generated text rather than dropped.
        assertTrue(tests.contains("(* There were uncovered instructions in lines: 12 *)"), tests);
        assertTrue(tests.contains("FUNCTION_BLOCK Test_Main\n"), tests);
    }

    @Test
    void branchAndSingleSampleCoverage() throws Exception {
        PlcGenericSimulator sim = simulator();
        CTLReachabilityChecker checker = new CTLReachabilityChecker("main");
        assertEquals("[11 : BTRUE]", checker.checkBranchCoverage(sim, MONITOR).uncovered.toString());

        // resolveLineNumber returns the IR instructions on that source line, and the test takes
        // the first.
        PlcIRInstruction unreachable = checker.resolveLineNumber(sim, 12).get(0);
        assertNull(checker.checkIRInstructionReachable(unreachable, (PlcProgram) sim.getProgram()).getCounterexample());
        PlcIRInstruction reachable = checker.resolveLineNumber(sim, 9).get(0);
        assertNotNull(checker.checkIRInstructionReachable(reachable, (PlcProgram) sim.getProgram()).getCounterexample());

        // Without the static pre-analysis the model checker itself finds line 12 unreachable.
        CoverageResult<PlcIRInstruction> sample = new SingleSampleInstructionCoverage(mainInstructions(sim), sim, "main",
                InstructionCoverage.SampleStrategy.SS_FIRST, false).conduct();
        assertEquals(List.of(12), sample.resolveUncoveredAdresses());
    }

    @Test
    void singleSampleCoverageWithStaticPreAnalysis() throws Exception {
        // The static pre-analysis finds line 12 dead before any model checking.
        PlcGenericSimulator sim = simulator();
        CoverageResult<PlcIRInstruction> sample = new SingleSampleInstructionCoverage(mainInstructions(sim), sim, "main",
                InstructionCoverage.SampleStrategy.SS_FIRST, true).conduct();
        assertEquals(List.of(12), sample.resolveUncoveredAdresses());
    }
}
