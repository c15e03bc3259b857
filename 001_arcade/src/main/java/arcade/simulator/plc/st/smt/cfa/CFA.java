package arcade.simulator.plc.st.smt.cfa;

import arcade.simulator.plc.PlcVariable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CFA {

	public final String name;
	private final PlcVariable.FunctionBlock originalFb;

	private Set<CFANode> nodes;
	/**
	 * The constructor creates both nodes and adds them to nodes, and the shown code never
	 * reassigns them.
	 */
	private CFANode entryNode, exitNode; // Default CFA has one entry and one exit
	private Set<CFAEdge> edges;

	public CFA(String name, PlcVariable.FunctionBlock originalFb) {
		this.name = name;
		this.originalFb = originalFb;
		nodes = new HashSet<>();

		// Initialize entry and exit locations
		entryNode = new CFANode(false);
		exitNode = new CFANode(false);
		nodes.add(entryNode);
		nodes.add(exitNode);

		edges = new HashSet<>();
	}

	/**
	 * Copies the other CFA with fresh nodes and edges.
	 */
	public CFA(CFA other) {
		this(other.name, other.originalFb);

		// Seeding the map with the entry and exit pairs makes edges that touch other's entry or
		// exit attach to this CFA's own entry and exit.
		Map<CFANode, CFANode> otherNode2thisNodeMap = new HashMap<>();
		otherNode2thisNodeMap.put(other.getEntryNode(), this.getEntryNode());
		otherNode2thisNodeMap.put(other.getExitNode(), this.getExitNode());

		for (CFANode otherNode : other.getNodes()) {
			// The entry and exit nodes are skipped because this() already created their
			// counterparts.
			if (otherNode != other.getEntryNode() && otherNode != other.getExitNode()){
				CFANode freshNode = new CFANode(otherNode);
				this.addNode(freshNode);
				otherNode2thisNodeMap.put(otherNode, freshNode);
			}
		}

		for (CFAEdge otherEdge : other.getEdges()) {
			// Each edge is rebuilt through the map, so no copied edge refers to a node of other.
			CFAEdge freshEdge = new CFAEdge(otherEdge, otherNode2thisNodeMap);
			this.addEdge(freshEdge);
		}
	}

	/**
	 * Gets original FB after which this CFA was named.
	 *
	 * @return Respective FB.
	 */
	public PlcVariable.FunctionBlock getOriginalFB() {
		return originalFb;
	}

	public Set<CFANode> getNodes() {
		return nodes;
	}

	public CFANode getEntryNode() {
		return entryNode;
	}

	public CFANode getExitNode() {
		return exitNode;
	}

	public Set<CFANode> getErrorNodes() {
		// This set is recomputed by filtering on every call and is not cached.
		return nodes.stream().filter(n -> n.isError()).collect(Collectors.toSet());
	}

	public void addNode(CFANode node) {
		nodes.add(node);
	}

	public void addNodes(Collection<CFANode> newNodes) {
		// These asserts only run when the JVM has assertions enabled.
		assert !newNodes.stream().anyMatch(node -> nodes.contains(node));
		nodes.addAll(newNodes);
	}

	public void removeNode(CFANode node) {
		// Edges that touch the removed node stay in edges, so callers must remove them separately.
		assert nodes.contains(node);
		nodes.remove(node);
	}

	public void removeEdge(CFAEdge edge) {
		assert edges.contains(edge);
		edges.remove(edge);
	}

	public void addEdge(CFAEdge edge) {
		assert nodes.contains(edge.getSrc());
		assert nodes.contains(edge.getDst());
		edges.add(edge);
	}

	public void addEdges(Collection<CFAEdge> newEdges) {
		assert !newEdges.stream().anyMatch(edge -> !nodes.contains(edge.getSrc()) || !nodes.contains(edge.getDst()));
		edges.addAll(newEdges);
	}

	public Set<CFAEdge> getEdges() {
		return edges;
	}

	public List<CFAEdge> getIncoming(CFANode to) {
		// This scans all edges and matches by identity, so the cost is linear in the edge count.
		return edges.stream().filter(edge -> edge.getDst() == to).collect(Collectors.toList());
	}

	public List<CFAEdge> getOutgoing(CFANode from) {
		return edges.stream().filter(edge -> edge.getSrc() == from).collect(Collectors.toList());
	}

	/**
	 * Splits ref after its instruction: for example, a->b becomes a->f plus a new edge f->b
	 * carrying postInstr. ref is changed in place and the new edge is returned.
	 */
	public CFAEdge insertPostInstruction(CFAEdge ref, CFAInstruction postInstr){

		CFANode refDst = ref.getDst();

		CFANode freshNode = new CFANode(false);
		addNode(freshNode);
		ref.setDst(freshNode);

		CFAEdge edge = new CFAEdge(freshNode, postInstr, refDst);
		addEdge(edge);

		return edge;
	}

	/**
	 * Splits ref before its instruction: for example, a->b becomes a new edge a->f carrying
	 * preInstr plus f->b. ref keeps its instruction and the new edge is returned.
	 */
	public CFAEdge insertPreInstruction(CFAEdge ref, CFAInstruction preInstr){

		CFANode refSrc = ref.getSrc();
		
		CFANode freshNode = new CFANode(false);
		addNode(freshNode);
		ref.setSrc(freshNode);

		CFAEdge edge = new CFAEdge(refSrc, preInstr, freshNode);
		addEdge(edge);

		return edge;
	}
	
	public Set<CFA> getCallees() {
		// Collecting the calls into a set first, and then the callees into a second set, yields
		// each callee CFA once even when it is called from several edges.
		Set<CFAInstruction.Call> calls = edges.stream().filter(e -> e.getInstr() instanceof CFAInstruction.Call).map(c -> (CFAInstruction.Call) c.getInstr()).collect(Collectors.toSet());
		return calls.stream().map(call -> call.getCallee()).collect(Collectors.toSet());
	}

	// Note: Uses typename as key, assuming there are no duplicate typenames
	public Map<String, CFA> getCfasRecursively() {
		return getCfasRecursively(new HashMap<>());
	}

	/**
	 * Does a depth-first walk in which the result map also serves as the visited set, so recursive
	 * call cycles end. The first CFA seen for a type name is the one kept.
	 */
	private Map<String, CFA> getCfasRecursively(Map<String, CFA> result) {
		String typeName = getOriginalFB().getType().getIdentifierName();
		if (!result.containsKey(typeName)) {
			result.put(typeName, this);
			getCallees().forEach(cfa -> cfa.getCfasRecursively(result));
		}
		return result;
	}

	public String toDot() {
		StringBuilder bldr = new StringBuilder();
		bldr.append("digraph ");
		// Dots are replaced so that the qualified name forms a valid DOT identifier.
		bldr.append(name.replace(".", "_"));
		bldr.append(" {\n");
		bldr.append(toDotCore(false));
		bldr.append("}");
		return bldr.toString();
	}

	private String toDotCore(boolean nested) {
		StringBuilder bldr = new StringBuilder();

		if (nested) {
			bldr.append("subgraph cluster_");
			bldr.append(name.replace(".", "_"));
			bldr.append(" {");
		}

		// Locations
		for (CFANode node : nodes) {
			// The rank constraints are applied only at the top level, which pins the entry node to
			// the top and the exit node to the bottom.
			if (!nested && node == entryNode)
				bldr.append("{rank=source; ");
			else if (!nested && node == exitNode)
				bldr.append("{rank=sink; ");
			bldr.append(node.getId());
			bldr.append("[");
			
			List<String> attributes = new LinkedList<>();			
			// Entry or exit location
			if (node == entryNode || node == exitNode)
				attributes.add("shape=doublecircle");
			// Error location
			if (node.isError()) {
				attributes.add("color=red");
			}
			bldr.append(String.join(",", attributes));
			bldr.append("];");
			
			if (!nested && (node == entryNode || node == exitNode))
				bldr.append("}");
			bldr.append("\n");
		}
		bldr.append("\n");

		// Edges
		for (CFAEdge edge : edges) {
			bldr.append(edge.getSrc().getId());
			bldr.append("->");
			bldr.append(edge.getDst().getId());
			if (edge.getInstr() instanceof CFAInstruction.Call) {
				// Call edges are drawn dashed and without a label. The labelled links into and out
				// of the callee are emitted further below.
				bldr.append("[style=dashed]");
			} else {
				bldr.append("[label=\"" + edge.toString() + "\"]");
			}
			bldr.append(";\n");
		}
		bldr.append("\n");

		if (nested) {
			bldr.append("}");
		}

		// Include inline call flowcharts in dot format
		// Note: Each callee is converted to dot format only once
		Set<CFA> dumpedCFA = new HashSet<>();
		Set<CFAEdge> inlineCalls = edges.stream().filter(e -> e.getInstr() instanceof CFAInstruction.Call)
			.collect(Collectors.toSet());
		for (CFAEdge callEdge : inlineCalls) {
			CFAInstruction.Call call = (CFAInstruction.Call)callEdge.getInstr();
			CFA callee = call.getCallee();
			if (!dumpedCFA.contains(callee)) {
				bldr.append(callee.toDotCore(true));
				dumpedCFA.add(callee);
			}
			// Each call edge gets a labelled edge from the caller's source to the callee's entry,
			// and a RETURN edge from the callee's exit to the caller's destination.
			bldr.append(callEdge.getSrc().getId());
			bldr.append("->");
			bldr.append(callee.getEntryNode().getId());
			bldr.append("[label=\"" + callEdge.toString() + "\"]");
			bldr.append(";\n");
			bldr.append(callee.getExitNode().getId());
			bldr.append("->");
			bldr.append(callEdge.getDst().getId());
			bldr.append("[label=\"" + "RETURN" + "\"");
			bldr.append("]");
			bldr.append(";\n");
		}

		return bldr.toString();
	}
}
