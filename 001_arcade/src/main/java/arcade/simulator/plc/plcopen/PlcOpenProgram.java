/*
 * Wraps a PLCopen XML project as a PlcProgram. The project is either parsed from a file or passed
 * in, and a PlcOpenLoader built on it fills per-POU maps of function block diagrams and SFC
 * diagrams, which the getters expose.
 */
package arcade.simulator.plc.plcopen;

import arcade.parser.plc.st.Dialect;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.fbd.FunctionBlockDiagram;
import arcade.simulator.plc.plcopen.loader.PlcOpenLoader;
import arcade.simulator.plc.plcopen.xml.PlcOpenProject;
import arcade.simulator.plc.plcopen.xml.Pou;
import arcade.simulator.plc.sfc.SfcDiagram;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class PlcOpenProgram extends PlcProgram {
	private final PlcOpenProject project;
	private final PlcOpenLoader loader;

	public PlcOpenProgram(File file, Dialect dialect) {
		this((PlcOpenProject) PlcOpenProject.createProjectXStream(false).fromXML(file), dialect);
	}

	public PlcOpenProgram(PlcOpenProject project, Dialect dialect) {
		super(dialect);
		this.project = project;
		this.loader = new PlcOpenLoader(this, this.project);
		// Loading runs inside the constructor, so both maps are already filled when any getter is
		// first called.
		this.loader.load();
	}

	public PlcOpenProject getProject() {
		return project;
	}

	public Map<Pou, FunctionBlockDiagram> getFBDs() {
		return loader.pouToFBD;
	}

	public Map<Pou, SfcDiagram> getSFCs() {
		return Collections.unmodifiableMap(loader.pouToSfc);
	}

}
