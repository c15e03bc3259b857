package arcade.staticanalyzer.plc;

import arcade.core.MessageService;
import arcade.core.MessageService.MessageStyle;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.PlcIRCycleFreeEncoder;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAMarking;
import arcade.staticanalyzer.graph.transformer.CompoundTransformer;
import arcade.staticanalyzer.graph.transformer.PlcIRLoopUnroller;
import arcade.staticanalyzer.graph.transformer.PlcIRRepeater;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Model;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks whether the program is stable, i.e. whether a second cycle with the same inputs leaves
 * every output and local variable as the first cycle left it. The loops of the graph are unrolled,
 * the cycle is repeated once (the REPEAT edge joins both copies), the cycle-free graph is encoded
 * for Z3, and Z3 searches for a variable whose value after the second cycle differs from its value
 * after the first one.
 */
public class PlcStabilityChecker extends Analysis {

	private boolean stable;

	public PlcStabilityChecker(PlcStaticAnalyzedProgram program) {
		super(program);
	}

	@Override
	protected String getName() {
		return "Stability Checker";
	}

	/**
	 * Valid once the analysis has results.
	 */
	public boolean isStable() {
		return stable;
	}

	/**
	 * True only when the check ran and found the program stable; checkStability returns this.
	 */
	@Override
	public boolean execute() {
		return super.execute() && stable;
	}

	@Override
	protected void perform() {
		PlcProgramWrapper wrapper = (PlcProgramWrapper) program.program;

		// Unroll the loops first, while the main exit->entry edge is still known as the cycle edge,
		// then repeat the now cycle-free body.
		SAGraph graph = new CompoundTransformer(new PlcIRLoopUnroller(wrapper), new PlcIRRepeater())
				.transform(program.getGraph());

		SAEdge repeatEdge = null;
		for (SAEdge e : graph.getEdges()) {
			if (e.hasMarking() && e.getMarking() == SAMarking.REPEAT) {
				repeatEdge = e;
			}
		}
		assert repeatEdge != null;
		int firstCycleEnd = repeatEdge.getSource().getId();
		int secondCycleEnd = graph.getMain().getExit().getId();

		Context context = new Context();
		try {
			PlcIRCycleFreeEncoder encoder = new PlcIRCycleFreeEncoder(context, wrapper);
			Solver solver = context.mkSolver();
			for (BoolExpr e : encoder.encode(graph)) {
				solver.add(e);
			}

			// Outputs and locals are kept from one cycle to the next
			List<PlcVariable> stateVariables = new ArrayList<>();
			List<BoolExpr> differences = new ArrayList<>();
			for (PlcVariable var : wrapper.addressToVariableMap) {
				if (var == null || (var.getStorageType() != StorageClass.OUTPUT && var.getStorageType() != StorageClass.LOCAL)) {
					continue;
				}
				stateVariables.add(var);
				differences.add(context.mkNot(context.mkEq(
						context.mkBVConst(var.getFullyQualifiedName() + "@" + firstCycleEnd, var.getBitSize()),
						context.mkBVConst(var.getFullyQualifiedName() + "@" + secondCycleEnd, var.getBitSize()))));
			}
			solver.add(context.mkOr(differences.toArray(new BoolExpr[differences.size()])));

			Status status = solver.check();
			if (status == Status.UNSATISFIABLE) {
				stable = true;
				MessageService.println(MessageStyle.DARK_GREEN, "The program is stable.");
			} else if (status == Status.SATISFIABLE) {
				stable = false;
				MessageService.println(MessageStyle.RED, "The program is not stable. A second cycle with the same inputs may change:");
				Model model = solver.getModel();
				for (int i = 0; i < stateVariables.size(); i++) {
					if (model.eval(differences.get(i), true).isTrue()) {
						MessageService.println(MessageStyle.RED, "  " + stateVariables.get(i).getFullyQualifiedName());
					}
				}
			} else {
				stable = false;
				MessageService.println(MessageStyle.RED, "Stability could not be decided: " + solver.getReasonUnknown());
			}
		} finally {
			context.close();
		}
	}
}
