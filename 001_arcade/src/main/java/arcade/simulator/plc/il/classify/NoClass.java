/*
 * Root marker, extended directly or indirectly by each classification interface here.
 */
package arcade.simulator.plc.il.classify;

public interface NoClass {
}
