/*
 * Measures how far a neighbour trace is from a counterexample by aligning the instruction traces
 * of their final cycle with a Levenshtein table. The edit operations are backtraced from the table
 * and kept in lastOps, so callers can read them after distance returns.
 */
package arcade.simulator.plc.errorlocalizationRef.comparison.distanceFunctions;

import arcade.simulator.plc.errorlocalizationRef.exceptions.ErrorLocException;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;

import java.util.List;
import java.util.Vector;

public class LevenshteinDistance implements TraceDistanceFunction {

	
	private List<TraceEditOperation> lastOps;

	@Override
	public int distance(List<CounterExampleState> t1, List<CounterExampleState> t2) throws ErrorLocException {
		
		
		// Equal lengths compare only the intermediate trace between the last two states, so each
		// list needs at least two states.
		if(t1.size() == t2.size())
		{
			CounterExampleState orig = t1.get(t1.size()-2);
			CounterExampleState comp = t2.get(t2.size()-2);
			
			List<IntermediateState> origTrace = orig.getIntermediateTraceTo(t1.get(t1.size()-1));
			List<IntermediateState> compTrace = comp.getIntermediateTraceTo(t2.get(t2.size()-1));
			
			lastOps = intermediateTraceDistance(origTrace, compTrace);
			return lastOps.size();
		}
		
		
		// A longer counterexample yields 0 and leaves lastOps from the previous call.
		if (t1.size() > t2.size())
		{
			return 0;
		}
	
		throw new ErrorLocException("In Levenshtein distance, encountered a smaller counterexmaple than nieghbor, which should not happen");
		
	}

	public List<TraceEditOperation> getLastOps() {
		return lastOps;
	}
	
	
	
	private List<TraceEditOperation> intermediateTraceDistance(List<IntermediateState> v1, List<IntermediateState> v2)
	{
		// The table is sized by the list lengths, not lengths plus one, so element 0 of each trace
		// is never compared and D[0][0] is 0.
		int[][] D = new int[v1.size()][v2.size()];
		
		
		//initialize Table
		D[0][0] = 0;
		
		for(int i = 1; i < v1.size(); i++)
		{
			D[i][0] = i;
		}
		
		for(int j = 1; j < v2.size(); j++)
		{
			D[0][j] = j;
		}
		
		for(int i = 1; i < v1.size(); i++)
		{
			for(int j = 1; j < v2.size(); j++)
			{
				// Instructions match by their string form, for example [s,a,b] against [s,a,c]
				// gives D[2][2]=1 through the diagonal.
				D[i][j] = minimum(D[i-1][j] + 1, D[i][j-1] + 1, D[i-1][j-1] + (v1.get(i).getInstr().toString().equals(v2.get(j).getInstr().toString()) ? 0:1));
			}
		}
		
		
		List<TraceEditOperation> res = backtrace(D, v1, v2, v1.size()-1, v2.size()-1);

		
		return res;
	}

	/**
	 * Tries remove, add, replace, then match in that order; applied to the [s,a,b] and [s,a,c]
	 * example it yields one REPLACE of b by c.
	 */
	private List<TraceEditOperation> backtrace(int[][] D, List<IntermediateState> v1, List<IntermediateState> v2, int i, int j) {
		
		if(i > 0 && D[i-1][j] + 1 == D[i][j])
		{	
			List<TraceEditOperation> c = backtrace(D, v1, v2, i-1, j);
			c.add(new TraceEditOperation(TraceEditOperation.Label.REMOVE, v1.get(i), null));
			return c;
		}
		
		if(j > 0 && D[i][j-1] + 1 == D[i][j])
		{	
			List<TraceEditOperation> c = backtrace(D, v1, v2, i, j-1);
			c.add(new TraceEditOperation(TraceEditOperation.Label.ADD, v1.get(i), v2.get(j).getInstr()));
			return c;
		}
		
		
		if(i > 0 && j > 0 && D[i-1][j-1] + 1 == D[i][j])
		{
			List<TraceEditOperation> c = backtrace(D, v1, v2, i-1, j-1);
			c.add(new TraceEditOperation(TraceEditOperation.Label.REPLACE, v1.get(i), v2.get(j).getInstr()));
			return c;
		}
		
		if(i > 0 && j > 0 && D[i-1][j-1] == D[i][j])
		{
			return backtrace(D, v1, v2, i-1, j-1);
		}
		else
		{
			return new Vector<>();
		}
		
	}

	private static int minimum(int i, int j, int k) {
	      return Math.min(Math.min(i, j), k);
	}
	
	
	
	
}
