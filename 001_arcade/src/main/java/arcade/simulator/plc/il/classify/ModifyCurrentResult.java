/*
 * Marks instructions that both read and write the current result.
 */
package arcade.simulator.plc.il.classify;

public interface ModifyCurrentResult extends ReadCurrentResult, WriteCurrentResult {
}
