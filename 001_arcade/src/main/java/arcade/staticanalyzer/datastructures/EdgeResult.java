/*
 * Keeps one action list per supergraph edge in an array indexed directly by edge id. The array is
 * sized once from the graph's edges at construction, and storing or getting a list is a plain
 * array write or read.
 */
package arcade.staticanalyzer.datastructures;

import arcade.errors.ShouldNotBeReachableError;
import arcade.staticanalyzer.analyses.actionlist.Action;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAGraph;

import java.util.Collection;
import java.util.List;

/** Class to store the actionlist at each edge of the supergraph. */
public class EdgeResult {

	private List<Action>[] actionLists;

	public EdgeResult(SAGraph sg) {
		int maxid = Integer.MIN_VALUE;
		Collection<SAEdge> edges = sg.getEdges();
		if (edges.size() == 0) {
			throw new ShouldNotBeReachableError("Supergraph without vertices should not be reachable");
		}
		for (SAEdge e : edges) {
			maxid = Math.max(maxid, e.getId());
		}
		// Length is the largest id plus one, so edge ids 0 to 3 give four slots; stored edges must
		// come from the graph passed in.
		maxid++;
		actionLists = new List[maxid];
	}

	public void storeActionList(SAEdge e, List<Action> actionList) {
		actionLists[e.getId()] = actionList;
	}

	public List<Action> getActionList(SAEdge e) {
		return actionLists[e.getId()];
	}
}
