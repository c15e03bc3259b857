/*
 * Pairs the model-checking result of a patched program with its source text; corrProg is empty
 * only for null text.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison.autocorrect;

import arcade.modelchecker.ModelcheckingResult;

import java.util.Optional;

public class CorrectionResult {

	public ModelcheckingResult mcRes;
	public Optional<String> corrProg;
	
	public CorrectionResult(ModelcheckingResult res, String corrProg)
	{
		mcRes = res;
		this.corrProg = Optional.ofNullable(corrProg);
	}
	
}
