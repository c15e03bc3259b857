/*
 * Computes immediate dominators, or immediate postdominators when isPost is set, for the basic
 * blocks of every function, then turns them into a per-vertex map stored on program.vertexResult.
 * For each function, a depth-first search starts at the entry block (or the exit block in post
 * mode) and numbers the blocks in preorder, recording each block's DFS parent. Blocks are then
 * visited in falling DFS number order, and semidominators, buckets and a NumberForest give each
 * block its tentative dominator, which a final pass in rising order resolves. Only edges that stay
 * inside one function are followed, and in post mode predecessors and successors swap roles.
 */
package arcade.staticanalyzer.plc;

import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.graph.SABasicBlock;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class PlcDominatorTree extends Analysis {

	/**
	 * When true, edges are walked backwards from the function exit, and the result goes to
	 * setPostDominator instead of setDominator.
	 */
	protected boolean isPost;

	public PlcDominatorTree(PlcStaticAnalyzedProgram _program, boolean _isPost) {
		super(_program);
		isPost = _isPost;
	}

	@Override
	protected String getName() {
		return (isPost ? "Postdominator" : "Dominator") + " Tree";
	}

	@Override
	protected void perform() {

		// The map from main collects the other functions' maps through putAll; main is skipped in
		// the loop by id so it is not computed twice.
		HashMap<SABasicBlock, SABasicBlock> iDoms = perform(
				program.getGraph().getMain());

		// Compute the dominator trees of the remaining functions
		for (SAFunctionSubgraph func : program.getGraph().getFunctions()) {
			if (func.getId() != program.getGraph().getMain().getId()) {
				HashMap<SABasicBlock, SABasicBlock> funcDoms = perform(func);
				iDoms.putAll(funcDoms);
			}
		}
		savePropertyToVertexResult(iDoms);
	}

	/**
	 * Block results map block boundaries: in dominator mode a block's first vertex points to the
	 * last vertex of its idom block, and in post mode a block's last vertex points to the first
	 * vertex of its ipdom block. Every other vertex in a block points to its direct predecessor
	 * (or successor). The DFS root has no key in iDoms, so its boundary vertex gets no entry.
	 */
	protected void savePropertyToVertexResult(
			HashMap<SABasicBlock, SABasicBlock> iDoms) {
		Map<SAVertex, SAVertex> doms = new HashMap<>();
		Map<SAVertex, SAVertex> postDoms = new HashMap<>();
		for (SABasicBlock b : program.getGraph().getAllBasicBlocks()) {
			if (isPost) {
				// Translate postdominators for basic blocks to postdominators
				// for vertices
				if (iDoms.keySet().contains(b)) {
					postDoms.put(b.getLast(), iDoms.get(b).getFirst());
				}

				// Fill remaining postdominators for vertices in basic blocks
				for (SAVertex v : b.getMembers()) {
					if (v.getId() != b.getLast().getId()) {

						// Since only branching vertices (len(outgoing Edges) >
						// 1) can also be part of several basic blocks, this
						// check is sufficient
						if (v.getSuccessors().size() > 1) {
							System.out.println(
									"Warning : Vertex in basic block has more than one successor!");
						}

						// If a vertex has several successors, each put overwrites the last, so the
						// one iterated last stays.
						v.getSuccessors().forEach(succ -> {
							postDoms.put(v, succ);
						});
					}
				}
			} else {
				// Translate dominators for basic blocks to dominators for
				// vertices
				if (iDoms.keySet().contains(b)) {
					doms.put(b.getFirst(), iDoms.get(b).getLast());
				}

				// Fill remaining dominators for vertices in basic blocks
				for (SAVertex v : b.getMembers()) {
					if (v.getId() != b.getFirst().getId()) {

						// Since only branching vertices (len(incoming Edges) >
						// 1) can also be part of several basic blocks, this
						// check is sufficient
						if (v.getPredecessors().size() > 1) {
							System.out.println(
									"Warning : Vertex in basic block has more than one predecessor!");
						}

						v.getPredecessors().forEach(pred -> {
							doms.put(v, pred);
						});
					}
				}
			}

		}
		// Only the map for the current mode is stored; the other stays empty and is dropped.
		if (isPost) {
			program.vertexResult.setPostDominator(postDoms);
		} else {
			program.vertexResult.setDominator(doms);
		}
	}

	/**
	 * Indices are DFS numbers from 0 to maxNumber - 1, with 0 as the root, and parents holds each
	 * number's DFS parent number. Returns each non-root block mapped to its computed dominator
	 * block.
	 */
	private HashMap<SABasicBlock, SABasicBlock> computeDominators(
			ArrayList<Integer> parents,
			ArrayList<SABasicBlock> dfsNumberToSABasicBlock,
			HashMap<SABasicBlock, Integer> dfsSABasicBlockToNumber,
			int maxNumber) {

		NumberForest F = new NumberForest(maxNumber);
		// For all nodes containing its idom
		ArrayList<Integer> dom = new ArrayList<Integer>();
		ArrayList<Integer> semi = new ArrayList<Integer>();
		// dom starts at -1 (unknown), and semi starts as each number itself.
		for (int i = 0; i < maxNumber; i++) {
			dom.add(-1);
			semi.add(i);
		}

		// The root dominates itself, so step 4's dom.get(dom.get(w)) stays in range when a chain
		// reaches 0.
		dom.set(0, 0);

		// Containing semidominatees
		HashMap<Integer, ArrayList<Integer>> buckets = new HashMap<Integer, ArrayList<Integer>>();

		// Falling order makes sure every block with a larger number has already been linked into F
		// before w is evaluated.
		for (int w = maxNumber - 1; w >= 1; w--) {
			// step 2
			SABasicBlock currentSABasicBlock = dfsNumberToSABasicBlock.get(w);
			Set<SABasicBlock> predecessors = getPredecessors(
					currentSABasicBlock);
			for (SABasicBlock v : predecessors) {
				Integer vNumber = dfsSABasicBlockToNumber.get(v);
				// Predecessors the DFS never reached have no number and are ignored.
				if (vNumber == null) {
					continue;
				}
				int u = F.eval(vNumber, semi);
				if (semi.get(u) < semi.get(w)) {
					semi.set(w, semi.get(u));
				}
			}
			if (buckets.containsKey(semi.get(w))) {
				buckets.get(semi.get(w)).add(w);
			} else {
				ArrayList<Integer> s = new ArrayList<Integer>();
				s.add(w);
				buckets.put(semi.get(w), s);
			}
			// Linking happens only after w's semidominator is final, so later evals can pass
			// through w.
			F.link(parents.get(w), w);

			// step 3
			if (!buckets.containsKey(parents.get(w))) {
				buckets.put(parents.get(w), new ArrayList<Integer>());
			}
			// Each block whose semidominator is w's parent gets a tentative dom: the eval result u
			// if its semi is smaller, otherwise the parent itself.
			for (Integer v : buckets.get(parents.get(w))) {
				int u = F.eval(v, semi);
				if (semi.get(u) < semi.get(v)) {
					dom.set(v, u);
				} else {
					dom.set(v, parents.get(w));
				}
			}
			// Emptying the bucket means each block in it is resolved only once.
			buckets.get(parents.get(w)).clear();
		}

		// step 4
		for (int w = 1; w < maxNumber; w++) {
			if (dom.get(w).intValue() != semi.get(w).intValue()) {
				dom.set(w, dom.get(dom.get(w)));
			}
		}

		HashMap<SABasicBlock, SABasicBlock> dominators = new HashMap<SABasicBlock, SABasicBlock>();
		for (int i = 1; i < maxNumber; i++) {
			dominators.put(dfsNumberToSABasicBlock.get(i),
					dfsNumberToSABasicBlock.get(dom.get(i)));
		}

		return dominators;
	}

	/**
	 * Blocks from other functions are excluded by comparing function ids. In post mode the
	 * successors count as predecessors.
	 */
	private Set<SABasicBlock> getPredecessors(SABasicBlock block) {
		if (isPost) {
			Set<SABasicBlock> out = new HashSet<SABasicBlock>();
			for (SABasicBlock b : block.getSuccessors()) {
				if (b.getFirst().getFunction()
						.getId() == block.getFirst().getFunction().getId()) {
					out.add(b);
				}
			}
			return out;
		}
		Set<SABasicBlock> out = new HashSet<SABasicBlock>();
		for (SABasicBlock b : block.getPredecessors()) {
			if (b.getLast().getFunction()
					.getId() == block.getFirst().getFunction().getId()) {
				out.add(b);
			}
		}
		return out;
	}

	/**
	 * In post mode the DFS root is the exit block.
	 */
	private SABasicBlock getEntry(SAFunctionSubgraph function) {
		if (isPost) {
			return function.getExit().getBasicBlock();
		}
		return function.getEntry().getBasicBlock();
	}

	/**
	 * This mirrors getPredecessors, so in post mode it walks incoming edges.
	 */
	private Set<SABasicBlock> getSuccessors(SABasicBlock block) {
		if (isPost) {
			Set<SABasicBlock> out = new HashSet<SABasicBlock>();
			for (SABasicBlock b : block.getPredecessors()) {
				if (b.getLast().getFunction()
						.getId() == block.getFirst().getFunction().getId()) {
					out.add(b);
				}
			}
			return out;
		}
		Set<SABasicBlock> out = new HashSet<SABasicBlock>();
		for (SABasicBlock b : block.getSuccessors()) {
			if (b.getFirst().getFunction()
					.getId() == block.getFirst().getFunction().getId()) {
				out.add(b);
			}
		}
		return out;
	}

	private HashMap<SABasicBlock, SABasicBlock> perform(
			SAFunctionSubgraph function) {
		ArrayList<SABasicBlock> dfsNumberToSABasicBlock = new ArrayList<SABasicBlock>();
		HashMap<SABasicBlock, Integer> dfsSABasicBlockToNumber = new HashMap<SABasicBlock, Integer>();
		// For all nodes containing its parent
		ArrayList<Integer> parents = new ArrayList<Integer>();
		// parents is sized to all blocks of the supergraph, which covers any DFS number this
		// function can produce.
		for (int i = 0; i < function.getSupergraph().getAllBasicBlocks()
				.size(); i++) {
			parents.add(-1);
		}

		// Die Anzahl an nummerierten Knoten
		int nbr_vertices = genDFSnumbering(dfsNumberToSABasicBlock,
				dfsSABasicBlockToNumber, getEntry(function), null, parents, 0);

		// The count returned by the DFS becomes maxNumber, so only reached blocks take part.
		HashMap<SABasicBlock, SABasicBlock> dominators = computeDominators(
				parents, dfsNumberToSABasicBlock, dfsSABasicBlockToNumber,
				nbr_vertices);

		return dominators;
	}

	/**
	 * Gives vertex the number currentNumber and returns the size of its DFS subtree, so siblings
	 * get consecutive numbers. Example: A has successors B and C, and B has successor D, with B
	 * iterated first; then A=0, B=1, D=2, C=3, and the call returns 4.
	 */
	private int genDFSnumbering(ArrayList<SABasicBlock> dfsNumberToSABasicBlock,
			HashMap<SABasicBlock, Integer> dfsSABasicBlockToNumber,
			SABasicBlock vertex, SABasicBlock parent,
			ArrayList<Integer> parents, int currentNumber) {

		if (vertex == null) {
			return 1;
		}

		dfsNumberToSABasicBlock.add(vertex);
		dfsSABasicBlockToNumber.put(vertex, currentNumber);
		int akku = 1;
		currentNumber++;

		// record the DFS parent of the vertex
		if (parent != null) {
			// The parent's number is stored at the child's number.
			parents.set(dfsSABasicBlockToNumber.get(vertex),
					dfsSABasicBlockToNumber.get(parent));
		}

		Set<SABasicBlock> successors = getSuccessors(vertex);

		for (SABasicBlock succ : successors) {
			if (!dfsSABasicBlockToNumber.containsKey(succ)) {
				// The -1 placeholder marks succ as visited before the recursion, so another path
				// cannot enter it again; the recursive call then replaces it with the real number.
				dfsSABasicBlockToNumber.put(succ, -1);

				int nbr_nodes = genDFSnumbering(dfsNumberToSABasicBlock,
						dfsSABasicBlockToNumber, succ, vertex, parents,
						currentNumber);

				akku += nbr_nodes;
				currentNumber += nbr_nodes;
			}
		}
		return akku;
	}

	/**
	 * Maps each DFS number to the tree it currently belongs to. At the start there is one
	 * single-node tree per number.
	 */
	private class NumberForest {
		// rootSABasicBlockToNumberTree
		private Map<Integer, NumberTree> trees;

		public NumberForest(int maxNumber) {
			trees = new HashMap<Integer, NumberTree>();
			for (int i = 0; i < maxNumber; i++) {
				trees.put(i, new NumberTree(i));
			}
		}

		/**
		 * The edge v→w is added to w's tree, which drops that tree's root to v if v is smaller. A
		 * merge happens only when both trees then report the same root: v's tree's edges are
		 * copied in, and every number reachable from that root through v's tree's edges is
		 * reassigned to w's tree.
		 */
		public void link(int v, int w) {
			trees.get(w).addEdge(v, w);
			if (trees.get(w).getRoot() != trees.get(v).getRoot()) {
				return;
			}
			trees.get(w).merge(trees.get(v));
			int vRoot = trees.get(v).getRoot();
			trees.put(vRoot, trees.get(w));

			Deque<Integer> q = new ArrayDeque<Integer>();
			q.addAll(trees.get(v).getEdges().get(vRoot));
			while (!q.isEmpty()) {
				int next = q.pop();
				trees.put(next, trees.get(w));
				Set<Integer> nextEdges = trees.get(v).getEdges().get(next);
				if (nextEdges != null) {
					q.addAll(trees.get(v).getEdges().get(next));
				}
			}

		}

		/**
		 * A tree root returns itself. Any other number returns the smallest semi value found by
		 * searchMin.
		 */
		public int eval(int v, ArrayList<Integer> semi) {
			NumberTree t = trees.get(v);
			if (t.getRoot() == v) {
				return v;
			}

			return t.searchMin(v, semi);
		}
	}

	/**
	 * Edges maps source to targets and backwardEdges maps target to sources. root is the smallest
	 * source ever added, or the starting number.
	 */
	private class NumberTree {
		private int root;
		private HashMap<Integer, Set<Integer>> Edges;
		private HashMap<Integer, Set<Integer>> backwardEdges;

		public NumberTree(int root) {
			this.root = root;
			this.Edges = new HashMap<Integer, Set<Integer>>();
			this.backwardEdges = new HashMap<Integer, Set<Integer>>();
		}

		/**
		 * Walks backward edges breadth-first from v and takes the minimum semi over v and the
		 * visited numbers. The root is neither counted nor expanded.
		 */
		public int searchMin(int v, ArrayList<Integer> semi) {
			int min = semi.get(v);
			LinkedList<Integer> q = new LinkedList<Integer>();
			q.addAll(backwardEdges.get(v));
			while (!q.isEmpty()) {
				int next = q.poll();
				if (next == root) {
					continue;
				}
				if (semi.get(next) < min) {
					min = semi.get(next);
				}
				q.addAll(backwardEdges.get(next));
			}
			return min;
		}

		public void addEdge(int u, int v) {
			if (Edges.containsKey(u)) {
				Edges.get(u).add(v);
			} else {
				HashSet<Integer> s = new HashSet<Integer>();
				s.add(v);
				Edges.put(u, s);
			}
			// The root only moves down, to the smallest number seen as an edge source.
			if (u < root) {
				root = u;
			}
			if (backwardEdges.containsKey(v)) {
				backwardEdges.get(v).add(u);
			} else {
				HashSet<Integer> s = new HashSet<Integer>();
				s.add(u);
				backwardEdges.put(v, s);
			}
		}

		public int getRoot() {
			return root;
		}

		public HashMap<Integer, Set<Integer>> getEdges() {
			return Edges;
		}

		public HashMap<Integer, Set<Integer>> getBackwardEdges() {
			return backwardEdges;
		}

		/**
		 * putAll would replace this tree's child set for root if t has the same key, so the old
		 * set is saved and added back.
		 */
		public void merge(NumberTree t) {
			Set<Integer> temp = Edges.get(root);
			Edges.putAll(t.getEdges());
			if (temp != null) {
				Edges.get(root).addAll(temp);
			}
			backwardEdges.putAll(t.getBackwardEdges());
		}
	}
}
