package arcade.staticanalyzer;

import arcade.util.parameters.DefaultValue;

/** General parameters for the static analyzer */
public class StaticAnalyzerParameters {

	@DefaultValue("true")
	/** Flag to indicate if the static analyzer is enabled */
	public final boolean staticAnalyzerEnabled;

	@DefaultValue("false")
	/** Flag to indicate if slicing is enabled */
	public final boolean slicingEnabled;

	public StaticAnalyzerParameters() {
		this.slicingEnabled = false;
		this.staticAnalyzerEnabled = true;
	}
}
