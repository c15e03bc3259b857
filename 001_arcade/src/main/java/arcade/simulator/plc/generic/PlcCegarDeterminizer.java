package arcade.simulator.plc.generic;

import arcade.simulator.plc.PlcHardware;
import arcade.simulator.plc.splitter.Lemmata;
import arcade.simulator.plc.splitter.PlcSplitter;

/**
 * The PlcCegarDeterminizer is used as part of the splitting based cegar algorithm. 
 */
public class PlcCegarDeterminizer extends PlcRefinementDeterminizer {
	
	private Lemmata lemmata;
	
	public PlcCegarDeterminizer(PlcHardware plc,
			Lemmata lemmata) {
		super(plc);
		this.lemmata = lemmata;
	}
	
	/**
	 * Every refinement has to be a lemma aswell if it does a state splitting
	 */
	@Override
	public void addSplitter(PlcSplitter splitter) {
		// Only refinements that split a state are recorded as lemmas; every splitter is still
		// passed to the base determinizer.
		if(splitter.needToSplitState()) {
			lemmata.addLemma(splitter.getLemma());
		}
		super.addSplitter(splitter);
	}

}
