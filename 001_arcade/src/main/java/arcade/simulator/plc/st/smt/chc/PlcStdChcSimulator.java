/*
 * Decides an invariant by encoding the main control flow automaton as Horn clauses and asking Z3's
 * fixedpoint engine whether any state violating the invariant is reachable. The steps of check
 * depend on their order: the CFA is encoded first, so relations and rules exist; the relations are
 * then registered, the rules added, the main program wrapped in its cycle, and finally the negated
 * invariant is queried. A satisfiable query maps to FALSE and an unsatisfiable one to TRUE. Any
 * other answer raises ModelCheckingError.
 */
package arcade.simulator.plc.st.smt.chc;

import arcade.errors.ModelCheckingError;
import arcade.modelchecker.FormulaStatus;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.st.smt.cfa.CFA;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Fixedpoint;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.Params;
import com.microsoft.z3.Status;

public class PlcStdChcSimulator extends PlcChcSimulator {
    private final CFA mainCfa;
    private final EncodingManager encMan;

    public PlcStdChcSimulator(PlcChcHardware plc, PlcSimulatorParameters parameters) {
        super(plc, parameters);
        this.mainCfa = plc.getMain();
        // The mode-space flag from the parameters is passed on to the encoding manager, and the
        // plc's determined mode spaces are handed to it right after.
        this.encMan = new EncodingManager(plc, parameters.useModeSpace);
        encMan.useModeSpaceDb(plc.getDeterminedModeSpaces());
    }

    @Override
    public FormulaStatus check(CtlFormula formula) {
        // restore to initial state
        plc.restore(getInitialState());

        // enable the PDR-style engine (spacer)
        Params p = encMan.ctx.mkParams();
        // Selects the Spacer engine in Z3's fixedpoint solver for CHC solving.
        p.add("engine", "spacer");

        // obtain CHC representation of program
        encMan.encodeCFA(mainCfa);

        // initialise fixed point engine
        Fixedpoint fp = encMan.ctx.mkFixedpoint();
        fp.setParameters(p);
        // The relations are registered with the engine before the rules that use them are added.
        for (FuncDecl decl : encMan.getRelations()) {
            fp.registerRelation(decl);
        }
        for (BoolExpr rule : encMan.getRules()) {
            // Null leaves the rule unnamed.
            fp.addRule(rule, null);
        }

        // wrap main program in cycle
        encMan.wrapInCycle(mainCfa, fp);

        // check for property and leave
        PlcOperand invar = formula.toOperand();
        // The bad states are those where the invariant does not hold.
        PlcOperand bad = invar.LNOT();
        System.out.println("Checking reachability of: " + bad);
        // backwards model checking (test bad states for reachability)
        BoolExpr badExpr = encMan.getBadExpr(mainCfa, bad);
        // SATISFIABLE means a bad state is reachable, so the invariant can be violated.
        Status status = fp.query(badExpr);
        if(status == Status.SATISFIABLE) {
            System.out.println("=> Unsafe");
            return FormulaStatus.FALSE;
        }
        if(status == Status.UNSATISFIABLE) {
            System.out.println("=> Safe");
            return FormulaStatus.TRUE;
        }
        // Reached when Z3 returns UNKNOWN, for example when the engine gives up without a verdict.
        throw new ModelCheckingError("Cannot solve resulting constraints");
    }
}
