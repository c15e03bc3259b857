/*
 * Holds only a project name, which defaults to "sfcProject".
 */
package arcade.simulator.plc.sfc;

public class SfcProject {
	public String name = "sfcProject";

	public SfcProject() {

	}

}
