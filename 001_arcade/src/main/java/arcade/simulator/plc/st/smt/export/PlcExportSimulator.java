/*
 * Writes DOT and SMT-LIB CHC files of the program's CFA into dumpDir for a formula instead of
 * exploring states, and reports TRUE once all files are written. check writes a "composite" pair,
 * a "composite_ma" pair whose CHC export receives the useModeSpace flag, then transforms the
 * shared main CFA in place and writes an "inlined" pair. The composite exports must come before
 * that transformation, because later exports and later calls see the changed CFA.
 */
package arcade.simulator.plc.st.smt.export;

import arcade.errors.ShouldNotBeReachableError;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.simulator.plc.st.smt.cfa.CFAPass;
import arcade.statespace.CounterExampleStateSpace;

public class PlcExportSimulator extends PlcGenericSimulator {

    final String dumpDir;

    public PlcExportSimulator(PlcCfaHardware plc, PlcSimulatorParameters parameters) {
        super(plc, parameters);
        dumpDir = parameters.exportDumpPath;
    }

    public FormulaStatus check(CtlFormula formula) {
        plc.restore(getInitialState());

        // Every character other than letters, digits, dot and dash becomes "_"; names longer than
        // 100 characters are replaced by their hash code, where a leading minus sign survives the
        // same pattern.
        String formulaStr = formula.getFormulaString().replaceAll("[^a-zA-Z0-9.-]", "_");
        if (formulaStr.length() > 100) {
            formulaStr = String.valueOf(formulaStr.hashCode()).replaceAll("[^a-zA-Z0-9.-]", "_");
        }
        String fileName = plc.parameters.entryPoint.getEntryPointName() + "_" + formulaStr;

        new DotExporter((PlcCfaHardware) plc, 100, true).export(String.format("%s/%s/%s.%s", dumpDir, "composite", fileName, "dot"));

        new ChcExporter((PlcCfaHardware) plc, formula, false).export(String.format("%s/%s/%s.%s", dumpDir, "composite", fileName, "smt2"));

        new DotExporter((PlcCfaHardware) plc, 100, true).export(String.format("%s/%s/%s.%s", dumpDir, "composite_ma", fileName, "dot"));

        new ChcExporter((PlcCfaHardware) plc, formula, plc.parameters.useModeSpace).export(String.format("%s/%s/%s.%s", dumpDir, "composite_ma", fileName, "smt2"));

        // The no-argument inlining pass modifies the main CFA held by the hardware, unlike the
        // constructor's pass, which was given only the stateless function types.
        new CFAPass.InlineCallsPass().applyTo(((PlcCfaHardware) plc).getMain());

        // Block encoding is applied again after inlining, following the same switch as the
        // hardware constructor.
        switch (plc.parameters.blockEncoding) {
            case SBE:
                break;
            case LBE:
                new CFAPass.LargeBlockPass().applyTo(((PlcCfaHardware) plc).getMain());
                break;
            case BBE:
                new CFAPass.BasicBlockPass().applyTo(((PlcCfaHardware) plc).getMain());
                break;
            default:
                throw new ShouldNotBeReachableError();
        }

        new DotExporter((PlcCfaHardware) plc, 100, true).export(String.format("%s/%s/%s.%s", dumpDir, "inlined", fileName, "dot"));

        new ChcExporter((PlcCfaHardware) plc, formula, false).export(String.format("%s/%s/%s.%s", dumpDir, "inlined", fileName, "smt2"));

        return FormulaStatus.TRUE;
    }

    public Counterexample extractCounterexample(CtlFormula formula) {
        // A state space holding only the initial state, registered as its own counterexample
        // successor.
        CounterExampleStateSpace cexss = new CounterExampleStateSpace(this);
        cexss.initializeStateSpace(getInitialState());
        cexss.addCounterExampleState(getInitialState(), getInitialState());
        return new Counterexample(cexss, this, formula, false);
    }

}
