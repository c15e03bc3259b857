/*
 * Declares an enumeration in the graph package whose only constant is REPEAT.
 */
package arcade.staticanalyzer.graph;

public enum SAMarking {
	REPEAT
}
