/*
 * Declares a public pattern type with a package-level accessor for its native handle.
 */
package arcade.util.solvers.z3;

/**
 * Patterns.
 */
public class Z3Pattern {
	Z3Header.Z3Pattern getPatternPointer()
	{
		assert(false):"Not implemented";
		return null;
	}
}
