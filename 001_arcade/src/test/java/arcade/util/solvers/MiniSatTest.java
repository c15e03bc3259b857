package arcade.util.solvers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import arcade.util.solvers.MiniSat.LiftedBoolean;

/**
 * Runs MiniSat through its JNI library (stubs/native/build.sh, found on java.library.path).
 */
class MiniSatTest {

	@Test
	void solvesClausesAndAssumptions() {
		MiniSat sat = new MiniSat();
		int a = sat.addVariable();
		int b = sat.addVariable();
		int c = sat.addVariable();
		// (a or b) and (not a or c) and (not b) forces a, then c.
		assertTrue(sat.addClause(MiniSat.makeLiteral(a, true), MiniSat.makeLiteral(b, true)));
		assertTrue(sat.addClause(new int[] { MiniSat.makeLiteral(a, false), MiniSat.makeLiteral(c, true) }));
		assertTrue(sat.addClause(MiniSat.makeLiteral(b, false)));
		assertEquals(3, sat.getNumberOfVars());

		assertTrue(sat.solve());
		assertEquals(LiftedBoolean.TRUE, sat.getModelValue(a));
		assertEquals(LiftedBoolean.FALSE, sat.getModelValue(b));
		assertEquals(LiftedBoolean.TRUE, sat.getModelValue(c));

		// Assuming not c contradicts the clauses, but only under that assumption.
		assertFalse(sat.solve(MiniSat.makeLiteral(c, false)));
		assertTrue(sat.solve(new int[] { MiniSat.makeLiteral(c, true) }));
		assertTrue(sat.okay());

		// Adding not a makes the set unsatisfiable.
		sat.addClause(MiniSat.makeLiteral(a, false));
		assertFalse(sat.solve());
		assertFalse(sat.okay());
	}

	@Test
	void unsatisfiableSet() {
		MiniSat sat = new MiniSat();
		int x = sat.addVariable();
		int y = sat.addVariable();
		sat.addClause(MiniSat.makeLiteral(x, true), MiniSat.makeLiteral(y, true));
		sat.addClause(MiniSat.makeLiteral(x, true), MiniSat.makeLiteral(y, false));
		sat.addClause(MiniSat.makeLiteral(x, false), MiniSat.makeLiteral(y, true));
		sat.addClause(MiniSat.makeLiteral(x, false), MiniSat.makeLiteral(y, false));
		assertFalse(sat.solve());
	}
}
