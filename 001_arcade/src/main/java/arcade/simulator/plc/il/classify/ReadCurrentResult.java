/*
 * Marks instructions that read the current result; it adds no methods.
 */
package arcade.simulator.plc.il.classify;

public interface ReadCurrentResult extends NoClass {
}
