/*
 * Repairs a PLC program that violates a CTL formula, guided by a counterexample. Exclusion
 * localization runs once to find faulty instruction states. Each round then asks comparison
 * localization for a nearest neighbour trace and patches its edits from the one differing cycle
 * into the source text. The patched text is written to prog.st, loaded and model checked against
 * the same formula. A passing check returns the text; a failing check or an unloadable patch
 * blocks that neighbour's last state and starts another round, until no neighbour is left.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison.autocorrect;

import arcade.core.MessageService;
import arcade.core.MessageService.MessageStyle;
import arcade.exceptions.PlcFileException;
import arcade.modelchecker.Counterexample;
import arcade.modelchecker.ModelCheckerParameters;
import arcade.modelchecker.ModelcheckingResult;
import arcade.modelchecker.onthefly.ctl.OnTheFlyCtlController;
import arcade.simulator.EntryPoint;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.errorlocalizationRef.ErrorLocResult;
import arcade.simulator.plc.errorlocalizationRef.comparison.CTLComparisonController;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.LevenshteinDistance;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.TraceEditOperation;
import arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions.TraceEditOperation.Label;
import arcade.simulator.plc.errorlocalizationRef.exceptions.CorrectionFailedException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocCanceledException;
import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.simulator.plc.errorlocalizationRef.exclusion.CandExclCTLController;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;
import arcade.statespace.elements.State;
import arcade.staticanalyzer.StaticAnalyzerParameters;
import arcade.util.ProgressMonitor;
import arcade.util.parameters.MapParameterSource;
import arcade.util.parameters.ParameterSource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AutoCorrectionController {

	
	/**
	 * Every patched region of the generated source is enclosed by these two marker lines, written
	 * as Structured Text comments.
	 */
	private static final String CORRECTION_BEGIN_STRING = "(*------Begin Correction------*)\n";
	private static final String CORRECTION_END_STRING = "(*------End Correction------*)\n";
	
	
	
	Counterexample ce;
	
	/**
	 * Empty unless setMonitor gets a non-null monitor; cancellation is checked only at the start
	 * of each round.
	 */
	private Optional<ProgressMonitor> monitor = Optional.empty();

	public AutoCorrectionController(Counterexample ce)
	{
		this.ce = ce;
	}
	

	/**
	 * Throws CorrectionFailedException when exclusion finds no error states, when a round has no
	 * nearest neighbour to block, or when applyCorrections rejects a neighbour; model-checking
	 * exceptions other than PlcFileException propagate unchanged.
	 */
	public String conduct() throws Exception
	{
		// End states of neighbours already tried, one added per failed round and handed to every
		// new comparison run.
		Collection<State> blockedStates = new ArrayList<>();
	
		boolean corrected = false;
		
		// Exclusion does not depend on the blocked states, so it runs once and filters the
		// corrections of every round.
		ErrorLocResult excl = localizeExclusion(ce);
			
		if(excl.getErrorStates() == null)
		{
			throw new CorrectionFailedException("No Faulty Behaviour found");
		}
		
		while(corrected == false)
		{
				
			if(monitor.isPresent() && monitor.get().isCanceled())
			{
				throw new ErrorLocCanceledException("");
			}
			
			ErrorLocResult comp = null;

			comp = localizeErrorViaComparison(ce, blockedStates);
			
			CorrectionResult res = null;
			
			
			try
			{
				res = applyCorrections(ce, excl, comp);
			}
			catch(IOException e)
			{
				// This IOException also covers a NullPointerException that applyCorrections
				// rewraps, so both cases count as an unusable patch; res is still null, hence the
				// continue.
				MessageService.println(MessageStyle.ORANGE, "Created Syntactically Incorrect File");
				
				if(comp.hasNearestNeighbor())
				{
					addLastStateToSet(comp.getNearestNeighbor(), blockedStates);
					continue;
				}
				break;
			}
			
			
			// Only an exception-free run carries a verdict; the exception is reported inside the
			// result, not thrown.
			if(res.mcRes.getException() == null)
			{
				if(res.mcRes.getStatistics().getModelCheckingResult().isTrue())
				{
					return res.corrProg.get();
				}
				else
				{	
					if(comp.hasNearestNeighbor())
					{
						addLastStateToSet(comp.getNearestNeighbor(), blockedStates);
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				// A PlcFileException means the patched text did not load as a program and is
				// handled like a failing check.
				if(res.mcRes.getException() instanceof PlcFileException)
				{
					MessageService.println(MessageStyle.ORANGE, "Created Syntactically Incorrect File");
					
					if(comp.hasNearestNeighbor())
					{
						addLastStateToSet(comp.getNearestNeighbor(), blockedStates);
					}
					else 
					{
						break;
					}
				}
				else 
				{
				
					throw res.mcRes.getException();
				}
			}
			
			
		}
	
		throw new CorrectionFailedException("Correction failed");
		
	}

	/**
	 * The list must be non-empty, which is asserted only when assertions are enabled.
	 */
	private void addLastStateToSet(List<CounterExampleState> list, Collection<State> blockedStates) {

		assert(list != null && !list.isEmpty());
		
		blockedStates.add(list.get(list.size()-1));
	}


	

	/**
	 * The correction list holds one edit list per cycle, and at most one of them may be non-empty;
	 * a second non-empty cycle throws CorrectionFailedException.
	 */
	private CorrectionResult applyCorrections(Counterexample ce, ErrorLocResult exclRes, ErrorLocResult compres) throws IOException, CorrectionFailedException {
		
		assert(compres.hasCorrection());
		
		int pos = -1; 
		
		// Locate the single cycle in which the neighbour differs
		for(int j=0; j < compres.getCorrection().size(); j++)
		{
			if(!compres.getCorrection().get(j).isEmpty())
			{
				if(pos != -1)
				{
					throw new CorrectionFailedException("The neighbor differs in more than one cycle");
				}
				pos = j;
			}
			
		}
		
		PlcGenericSimulator genSim = (PlcGenericSimulator)ce.getHardwareSimulator();
		
		
		
		
		Vector<String> progView = genSim.getProgram().getProgramSources().get(ce.getHardwareSimulator().getParameters().entryPoint.getSourcePosition().getSourceDescriptor());
		
		
		StringBuilder sb = new StringBuilder();
	
		List<TraceEditOperation> corr = compres.getCorrection().get(pos);
		
		// Keep only operations whose target instruction is among the excluded error states
		if(exclRes != null)
		{
			// Drops every edit whose target instruction matches no excluded error state, even if
			// the distance function produced it.
			corr.removeIf((TraceEditOperation teo) -> {
			AtomicBoolean found = new AtomicBoolean(false);
			exclRes.getErrorStates().forEach(s -> {
			assert(s instanceof IntermediateState);
				if(((IntermediateState)s).getInstr().equals(teo.getTarget().getInstr()))
				{
					found.set(true);
					return;
				}
			});
			
			return !found.get();
			});
		}
		
		// Source positions are 1-based, hence the comparison against i+1 below.
		for(int i = 0; i < progView.size(); i++)
		{
			AtomicInteger lineIndex = new AtomicInteger(i);
			
			List<TraceEditOperation> ops = new ArrayList<>();
			
			corr.forEach((TraceEditOperation o) ->{
				
				if(o.getTarget().getInstr().getSourcePosition().getLine() == lineIndex.get()+1) {
					ops.add(o);
				}
			});
			
			if(ops.size() == 0)
			{
				sb.append(progView.get(i));
				continue;
			}
			
			boolean removedOrReplaced = false;
			for(int opIndex = 0; opIndex < ops.size(); opIndex++)
			{
				// A REPLACE writes the neighbour instruction's source line in place of this one;
				// several REPLACE edits on one line each get their own marked block.
				if(ops.get(opIndex).getLabel() == Label.REPLACE)
				{
					sb.append(CORRECTION_BEGIN_STRING);
					sb.append(progView.get(ops.get(opIndex).getInstruction().getSourcePosition().getLine()-1));
					sb.append(CORRECTION_END_STRING);
					
					removedOrReplaced = true;
					continue;
				}
				
				// A REMOVE keeps the original line but wraps it in a comment, which disables it.
				if(ops.get(opIndex).getLabel() == Label.REMOVE)
				{
					removedOrReplaced = true;
					sb.append(CORRECTION_BEGIN_STRING);
					sb.append("(* \n" + progView.get(i).toString() + " *)\n");
					sb.append(CORRECTION_END_STRING);
					
					continue;
				}
			}
			
			// Without REPLACE or REMOVE the original line stays, and any edits left are ADD edits.
			if(!removedOrReplaced)
			{
				sb.append(progView.get(i));
			}
			else
			{
				ops.removeIf((TraceEditOperation o) ->{
					
					if(o.getLabel() == Label.REPLACE || o.getLabel() == Label.REMOVE)
					{
						return true;
					}
					return false;
				});
			}			
			
			// ADD edits insert the neighbour's instruction lines after the current line, all in
			// one marked block.
			if(ops.size() > 0)
			{
				sb.append(CORRECTION_BEGIN_STRING);
				
				ops.forEach((TraceEditOperation o) -> {
					assert(o.getLabel() == Label.ADD);
					sb.append(progView.get(o.getInstruction().getSourcePosition().getLine()-1));
				});
				sb.append(CORRECTION_END_STRING);
			}
		}
		
		
		File f = null;
		
		try
		{
			// A relative path: the file lands in the working directory and is overwritten each
			// round.
			f = new File("prog.st");
			f.createNewFile();
			
			BufferedWriter output = new BufferedWriter(new FileWriter(f));
			output.write(sb.toString());
			output.close();
		}
		catch( IOException ex)
		{
			throw ex;
		}
		
		
		//Instantiate New Program with Corrections
		PlcProgram p = new PlcProgram(f);
		
		
		OnTheFlyCtlController mc = null;
		
		try 
		{
			 // A NullPointerException here is rethrown as IOException, so conduct treats it like
			 // an unloadable patch.
			 mc = new OnTheFlyCtlController(generateParameters(ce.getFormula().getFormulaString(), p.getMainProgramOrganizationType()));
		} 
		catch(NullPointerException e)
		{
			throw new IOException();
		}

		ModelcheckingResult res = mc.run();  

		return new CorrectionResult(res, sb.toString());
	}


	private ErrorLocResult localizeErrorViaComparison(Counterexample ce, Collection<State> blocked) throws ErrorLocException {
		
		CTLComparisonController controller = new CTLComparisonController(ce);
		controller.setDistanceFunction(new LevenshteinDistance());
		controller.setBlockedStates(blocked);
		return controller.conduct();
	}
	
	
	private ErrorLocResult localizeExclusion(Counterexample ce) throws ErrorLocException {
		
		CandExclCTLController controller = new CandExclCTLController(ce);
		return controller.conduct();
	}

	
	/**
	 * Starts from default model-checker, simulator and static-analyzer parameters and disables
	 * slicing. It sets the entry point, the formula and three simulator flags, all put before the
	 * simulator parameter object is created from the map.
	 */
	private static ModelCheckerParameters generateParameters(String formula, EntryPoint<?> entryPoint)
	{
		MapParameterSource parameters = new MapParameterSource();
		parameters.putAll(ParameterSource.getDefaults(ModelCheckerParameters.class));	
		parameters.putAll(ParameterSource.getDefaults(PlcSimulatorParameters.class));
		parameters.put("PlcSimulatorParameters.entryPoint", entryPoint);
		parameters.putAll(ParameterSource.getDefaults(StaticAnalyzerParameters.class));
		parameters.put("StaticAnalyzerParameters.slicingEnabled", false);
		parameters.put("ModelCheckerParameters.staticAnalyzerParameters", parameters.createParameters(StaticAnalyzerParameters.class));
		
		parameters.put("ModelCheckerParameters.formula", formula);
		parameters.put("PlcSimulatorParameters.refineAllVariables", true);
		parameters.put("PlcSimulatorParameters.resetDeadVariables", true);
		parameters.put("PlcSimulatorParameters.doNotStoreInputs", true);
		Object test = parameters.createParameters(entryPoint.getProgram().getSimulatorParametersClass());
		parameters.put("ModelCheckerParameters.simulatorParameters", test);
		return parameters.createParameters(ModelCheckerParameters.class);
	}


	public void setMonitor(ProgressMonitor monitor) {
		this.monitor = Optional.ofNullable(monitor);
		
	}
	
	
	
}
