package arcade.staticanalyzer.graph;

import arcade.core.Problem;
import arcade.exceptions.StaticAnalyzerException;
import arcade.simulator.Instruction;
import arcade.simulator.Program;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstructionVisitor;
import arcade.staticanalyzer.plc.PlcProgramWrapper;
import arcade.staticanalyzer.plc.problems.DeadCodeChecker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

/**
 * This class builds an SA Graph from an IR program
 *
 */
public class PlcGraphBuilder implements PlcIRInstructionVisitor {

	/**
	 * Must be a PlcProgramWrapper; the constructor casts to it and fails with a ClassCastException
	 * otherwise.
	 */
	private final PlcProgramWrapper program;
	public final SAGraph sg;
	public boolean isBuilt;
	private final Map<PlcVariable.GenericIRFunctionBlock, SAFunctionSubgraph> functionBlockToFunctionGraph;
	private final Set<SAFunctionSubgraph> functions;
	private SAFunctionSubgraph currentfs;
	// the address of the instruction that is currently being visited
	private int currentAddress;
	// worklist of jump targets that have to be processed
	private Queue<Integer> worklist;
	// map from addresses to graph vertices
	private Map<Integer, SAVertex> jumpTargets;
	// the id for successive vertex priorities
	private int globalVertexPriority = 0;
	private Set<Instruction> visitedInstructions;
	private List<Problem> unseenLines;
	
	/**
	 * Constructor; the graph is built by calling {@link #build()}
	 * @param program
	 */
	public PlcGraphBuilder(Program<?,?> program){

		this.program = (PlcProgramWrapper)program;

		this.sg = new SAGraph(this.program.main);
		this.isBuilt = false;

		this.functionBlockToFunctionGraph = new HashMap<>();
		this.functions = new HashSet<>();

		visitedInstructions = new HashSet<>();
		unseenLines = new ArrayList<>();
	}

	/**
	 * Builds the Graph and returns it
	 * @return the graph
	 */
	public SAGraph build(){
		// Building twice returns the same graph and does not report unreachable instructions a
		// second time.
		if(this.isBuilt==true){
			return this.sg;
		}

		// start with exploring the program
		buildFromTo(sg.getMain(), program.getProgramEntry());

		// connect the main exit back to the main entry
		SAVertex mainEntry = sg.getMain().getEntry();
		SAVertex mainExit = sg.getMain().getExit();

		// This back edge makes the main body repeat; the encoder skips exactly this edge by its
		// vertex ids.
		sg.createEdge(mainExit, mainEntry);

		this.isBuilt = true;
	
		// instructions that were never visited are reported as unreachable
		for (PlcIRInstruction i : program.instructions)
			if (!visitedInstructions.contains(i))
				unseenLines.add(new DeadCodeChecker.Unreachable(i.getSourcePosition()));

		// Integer.MAX_VALUE counts as "no priority assigned" here.
		assert allVerticesHavePriorites();

		return this.sg;
	}
	
	
	private boolean allVerticesHavePriorites() {
		for (SAVertex v: sg.getVertices()) 
			if (v.getPriority() == Integer.MAX_VALUE)
				return false;
		return true;
	}

	/**
	 * fix gotos to merge nodes (there's no explicit CFG merge node in the IR)
	 * @param fs
	 */
	private void fixGotos(SAFunctionSubgraph fs) {
		// first collect the edges to modify, then insert the intermediate successors
		Set<SAEdge> toChange = new HashSet<SAEdge>();
		for (SAVertex v : fs.getVertices()) {
			// Only merge vertices with more than one incoming edge are affected; instruction-free
			// edges such as jumps stay as they are.
			if (v.getIncomingEdges().size() <= 1) continue;
			for (SAEdge e : v.getIncomingEdges()) {
				if (!e.hasInstruction()) continue;
				toChange.add(e);
			}
		}
		
		// The edges are collected first so incoming-edge sets are not changed while they are
		// iterated.
		for (SAEdge e : toChange) {
			fs.createIntermediateSuccessor(e);
		}
	}

	/**
	 * Builds up a subgraph starting from the
	 * given offset and ending when no further successors
	 * exists in the instruction-list
	 */
	private void buildFromTo(SAFunctionSubgraph fs, int startAddress) {
		// stash the old state on the stack
		SAFunctionSubgraph stackCurrentFs = currentfs;
		// This method recurses through call() while instructions are visited, so the caller's
		// state is saved here and restored at the end.
		Queue<Integer> stackWorklist = worklist;
		Map<Integer, SAVertex> stackJumpTargets = jumpTargets;
		int stackCurrentAddress = currentAddress;

		// set up fresh state for the new program section
		currentfs = fs;
		functions.add(fs);

		worklist = new ArrayDeque<>();
		worklist.add(startAddress);

		jumpTargets = new HashMap<>();
		// The start address maps to a fresh vertex behind the subgraph entry, so the entry itself
		// is never a jump target.
		SAVertex newEntry = fs.createEmptyVertex();
		fs.createEdge(fs.getEntry(), newEntry);
		jumpTargets.put(startAddress, newEntry);

		while(!worklist.isEmpty()) {
			// Each address is queued once: getVertexFor queues only when it first creates a
			// vertex, and the start address is mapped before the loop.
			currentAddress = worklist.poll();
			PlcIRInstruction in = program.instructions.get(currentAddress);
			in.accept(this);
			// Shared by all subgraphs, so an instruction counts as reachable if any subgraph
			// visited it.
			visitedInstructions.add(in);
		}

		// Must run before assignPriorities so the inserted vertices also get priorities.
		fixGotos(fs);

		assignPriorities(fs);

		// restore old state
		currentAddress = stackCurrentAddress;
		currentfs = stackCurrentFs;
		worklist = stackWorklist;
		jumpTargets = stackJumpTargets;
	}

	private void assignPriorities(SAFunctionSubgraph fs) {
		// build a sorted list of jump targets (which are anchors for the graph traversal below)
		List<Integer> instructionAddresses = new ArrayList<Integer>();
		// Holds the vertex of every visited address, not only jump targets. Sorting gives
		// priorities in instruction order, e.g. addresses 9, 5, 6 are processed as 5, 6, 9.
		instructionAddresses.addAll(jumpTargets.keySet());
		Collections.sort(instructionAddresses);

		Iterator<Integer> it = instructionAddresses.iterator();
		Set<SAVertex> verticesWithPriority = new HashSet<>();

		// Assign priority to initial vertex
		SAVertex entry = fs.getEntry();
		// The counter is shared by all subgraphs, so priorities are unique graph-wide; a callee
		// built during recursion is numbered before its caller.
		entry.setPriority(globalVertexPriority++);
		verticesWithPriority.add(entry);

		while (it.hasNext()) {
			// process the lowest remaining jump target
			int currentLowestInstructionIndex = it.next();
			SAVertex initialVertex = jumpTargets.get(currentLowestInstructionIndex);

			initialVertex.setPriority(globalVertexPriority++);
			verticesWithPriority.add(initialVertex);

			Stack<SAVertex> worklist = new Stack<>();
			worklist.add(initialVertex);

			while (!worklist.isEmpty()) {
				SAVertex v = worklist.pop();
				for (SAVertex succ : v.getSuccessors()) {
					// Jump-target vertices get their priority in address order instead; only other
					// vertices such as the exit or inserted intermediates are numbered here.
					if (!verticesWithPriority.contains(succ) && !jumpTargets.values().contains(succ)) {
						// Only add successors of the same state graph to the worklist
						if (fs.getVertices().contains(succ)) {
							succ.setPriority(globalVertexPriority++);
							verticesWithPriority.add(succ);
							worklist.add(succ);
						}
					}
				}
			}
		}
	}

	public List<Problem> getUnseenLines() {
		return unseenLines;
	}
	
	/**
	 * All generic instruction types that have no influence on the control flow
	 * e.g. assignments, loads, stores, ...
	 */ 
	private void handleGenericInstruction(PlcIRInstruction instr) {
		SAVertex v;

		v = getVertexFor(currentAddress + 1);
		SAEdge e;
		// The vertex for currentAddress always exists because an address is queued only after its
		// vertex is mapped.
		e = currentfs.createEdge(jumpTargets.get(currentAddress), v);
		e.setInstruction(new SAEdge.InstructionWrapper(instr));
	}


	@Override
	public void visit(PlcIRInstruction.Assign instr) {
		handleGenericInstruction(instr);
	}

	@Override
	public void visit(PlcIRInstruction.Assume instr) {
		handleGenericInstruction(instr);
	}

	@Override
	public void visit(PlcIRInstruction.AssignTop instr) {
		handleGenericInstruction(instr);
	}

	@Override
	public void visit(PlcIRInstruction.Alias instr) {
		handleGenericInstruction(instr);
	}

	@Override
	public void visit(PlcIRInstruction.ArrayIndex instr) {
		handleGenericInstruction(instr);
	}

	@Override
	public void visit(PlcIRInstruction.Member instr) {
		handleGenericInstruction(instr);
	}

	@Override
	public void visit(PlcIRInstruction.Jump instr) {
		SAVertex v = getVertexFor(instr.getTarget());
		// A jump edge carries no instruction.
		currentfs.createEdge(jumpTargets.get(currentAddress), v);
	}

	@Override
	public void visit(PlcIRInstruction.Return instr) {
		SAVertex exit = currentfs.getExit();
		SAEdge e = currentfs.createEdge(jumpTargets.get(currentAddress), exit);
		e.setInstruction(new SAEdge.InstructionWrapper(instr));
	}


	/**
	 * Handle a call to a function block. A function block is inlined if its type has the
	 * inline attribute, otherwise it is outlined
	 * @param instr
	 */

	@Override
	public void visit(PlcIRInstruction.Call instr) {
		PlcVariable var = instr.getCallee().getVar();
		if (var instanceof PlcVariable.GenericIRFunctionBlock) {
			// The call vertex gets a direct edge to the return vertex in this subgraph, plus edges
			// into and out of the callee subgraph.
			SAVertex returnVertex = getVertexFor(currentAddress + 1);
			returnVertex.type = SAVertex.VERTEX_TYPE.RETURN;

			SAVertex callVertex = jumpTargets.get(currentAddress);
			callVertex.setIsCall();
			currentfs.createEdge(callVertex, returnVertex);

			call(instr, (PlcVariable.GenericIRFunctionBlock)var, returnVertex, true);
		}
		else if (var instanceof PlcVariable.TONTOF ){
			// TONTOF calls are treated like plain instructions and get no subgraph.
			this.handleGenericInstruction(instr);
		} else {
			throw new StaticAnalyzerException("Call to unknown function block type");
		}
	}

	private void call(PlcIRInstruction instr, PlcVariable.GenericIRFunctionBlock fb, SAVertex returnVertex, boolean mayBeInlined) {
		SAFunctionSubgraph newFs = null;

		// attribute 64 marks function block types to be inlined
		if (mayBeInlined && fb.getType().testAttribute(PlcIdentifier.ATTR_STATIC_ANALYSIS_CONTEXT_SENSITIVE)) {
			// create a function subgraph for each call
			newFs = sg.createNewFunctionSubgraph(fb);
			// Each inlined call builds its own subgraph, so the callee's instructions are visited
			// again.
			buildFromTo(newFs, fb.getEntryOffset());
		}
		else {
			// outline (create a function subgraph for each function block exactly once)
			if (functionBlockToFunctionGraph.containsKey(fb)) {
				newFs = functionBlockToFunctionGraph.get(fb);
			} else {
				newFs = sg.createNewFunctionSubgraph(fb);
				// Registered before building, so a call to the same block inside its own body
				// reuses this subgraph instead of building it again.
				functionBlockToFunctionGraph.put(fb, newFs);

				buildFromTo(newFs, fb.getEntryOffset());
			}
		}

		// Uses sg instead of currentfs because the edge crosses subgraphs; jumpTargets and
		// currentAddress have already been restored to the caller by buildFromTo.
		SAEdge e = sg.createEdge(jumpTargets.get(currentAddress), newFs.getEntry());
		e.setInstruction(new SAEdge.InstructionWrapper(instr));
		sg.createEdge(newFs.getExit(), returnVertex);
	}

	/**
	 * Handle a call to a function block via a pointer. We assume that the pointer might point to
	 * multiple function blocks and thus handle it as if we had multiple calls (each giving rise to a subgraph).
	 * @param instr
	 */
	@Override
	public void visit(PlcIRInstruction.CallIndirect instr) {
		PlcOperand.Reference ref = instr.getCallee();
		PlcVariable.Pointer p = ref.getRef();
		Set<PlcVariable> targets = program.getReferences(p);

		// ensure that there is a possible branch target, user needs to add cast to function block.
		if (targets == null || targets.isEmpty()) {
			// Thrown even when assertions are disabled.
			throw new AssertionError();
		}

		SAVertex returnVertex = getVertexFor(currentAddress + 1);
		returnVertex.type = SAVertex.VERTEX_TYPE.RETURN;

		SAVertex callVertex = jumpTargets.get(currentAddress);
		callVertex.setIsCall();
		currentfs.createEdge(callVertex, returnVertex);

		for (PlcVariable var : targets) {
			// Checked only with assertions enabled; otherwise a wrong target fails at the cast.
			assert (var instanceof PlcVariable.GenericIRFunctionBlock);
			PlcVariable.GenericIRFunctionBlock fb = (PlcVariable.GenericIRFunctionBlock)var;
			// Indirect calls never inline, so each possible target shares one subgraph.
			call(instr, fb, returnVertex, false);
		}
	}

	@Override
	public void visit(PlcIRInstruction.CallSummary instr) {
		visit((PlcIRInstruction.Call)instr);
	}

	/**
	 * Handle a branch depending on a boolean condition.
	 * @param instr
	 */
	@Override
	public void visit(PlcIRInstruction.BranchUnless instr) {
		SAVertex v;

		v = getVertexFor(currentAddress + 1);
		SAEdge e;
		e = currentfs.createEdge(jumpTargets.get(currentAddress), v);
		// BranchUnless jumps when the condition is false, so the fall-through edge is the true
		// branch.
		e.setInstruction(new SAEdge.BranchInstructionWrapper(instr, true));

		// If the target is the next address, both edges lead to the same vertex, which fixGotos
		// then treats as a merge.
		v = getVertexFor(instr.getTarget());
		e = currentfs.createEdge(jumpTargets.get(currentAddress), v);
		e.setInstruction(new SAEdge.BranchInstructionWrapper(instr, false));
	}

	@Override
	public void visit(PlcIRInstruction.BranchUnlessOrBooleanAbstraction instr) {
		this.visit((PlcIRInstruction.BranchUnless)instr);
	}


	@Override
	public void visit(PlcIRInstruction.TransferFunction transferFunction) {
		this.handleGenericInstruction(transferFunction);
	}

	/**
	 * Retrieve the requested vertex. If there is no such vertex, then
	 * it will be created in the current subgraph and its address added to the worklist.
	 * @param address
	 * @return the vertex for the address
	 */
	private SAVertex getVertexFor(int address) {
		SAVertex v;
		if(jumpTargets.containsKey(address)){
			v = jumpTargets.get(address);
		}
		else{
			v = currentfs.createEmptyVertex();
			jumpTargets.put(address, v);
			// add the corresponding instruction to the worklist
			worklist.add(address);
		}
		return v;
	}

}
