/*
 * Does all its work in the constructor. For each INOUT, OUTPUT and LOCAL variable of main, it runs
 * a slicer seeded with that variable's address and records the vertices the slicer cannot remove
 * as the slice. It prints each slice's size, then intersects all the slices and prints the
 * vertices they share. getName returns null and perform does nothing.
 */
package arcade.staticanalyzer.plc;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlcVariableCouplingAnalysis extends Analysis 
{

	public PlcVariableCouplingAnalysis(PlcStaticAnalyzedProgram program)
	{
		super(program);
		
		ArrayList<PlcVariable> outVars = new ArrayList<>();
		outVars.addAll(((PlcProgramWrapper)program.program).getVariablesByType(
				program.getGraph().getMain().getFb(),
				StorageClass.INOUT, StorageClass.OUTPUT, StorageClass.LOCAL));
		
		HashMap<PlcVariable, List<SAVertex>> slices = new HashMap<>();
		
		
		System.out.println("****************************************");

		for(PlcVariable var : outVars)
		{
			Set<Integer> useVars = new HashSet<>();
			useVars.add(var.getAddress());
			// Seeded with a single address, with null lines and a null unreachable set.
			PlcAutomaticSlicer slicer = new PlcAutomaticSlicer(program, useVars, null , null);
			slicer.execute();

			List<SAVertex> slice = new ArrayList<>();
			for(SAVertex v : program.getGraph().getVertices())
			{
				// Vertices that the slicer cannot remove make up the slice for this variable.
				if( ! slicer.sliceableVertices.contains(v))
				{
					slice.add(v);
				}
			}

			slices.put(var, slice);
			
			System.out.println(new StringBuilder("Variable:\n").append(var.toString())
					.append(" : size of the slice : ").append(slice.size())
					.append(" instructions.").toString());
		}
	
		System.out.println("****************************************");

		// Empty if main has no such variables. The list used here is the first variable's own
		// stored entry, so retainAll narrows that entry in place.
		List<SAVertex> intersection = outVars.isEmpty() ? new ArrayList<SAVertex>() : slices.get(outVars.get(0));
		
		for(PlcVariable var : outVars)
		{
			// Starting from the first slice, each retainAll keeps only the vertices that are also
			// in the next variable's slice.
			intersection.retainAll(slices.get(var));
		}
		
		System.out.println("****************************************");

		System.out.println("VariableCouplingAnalysis Results:\n\nCore-actions of the program:");
		for(SAVertex v : intersection)
		{
			System.out.println(v.toString());
		}	
		
		System.out.println("****************************************");
	}

	@Override
	protected String getName() {
		return null;
	}

	@Override
	protected void perform() {
		
	}

}
