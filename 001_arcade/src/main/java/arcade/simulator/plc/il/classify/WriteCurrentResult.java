/*
 * Marks instructions that write the current result; it adds no methods.
 */
package arcade.simulator.plc.il.classify;

public interface WriteCurrentResult extends NoClass {
}
