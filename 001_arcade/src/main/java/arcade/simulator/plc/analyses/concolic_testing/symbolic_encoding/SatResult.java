/*
 * Outcome of a satisfiability check: satisfiable, unsatisfiable or undetermined.
 */
package arcade.simulator.plc.analyses.concolic_testing.symbolic_encoding;

public enum SatResult {SAT, UNSAT, UNKNOWN}
