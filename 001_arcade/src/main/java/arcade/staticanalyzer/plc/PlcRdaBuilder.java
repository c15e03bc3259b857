package arcade.staticanalyzer.plc;

import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstructionInspector;
import arcade.staticanalyzer.Analysis;
import arcade.staticanalyzer.analyses.actionlist.Action;
import arcade.staticanalyzer.datastructures.PlcStaticAnalyzedProgram;
import arcade.staticanalyzer.datastructures.Property;
import arcade.staticanalyzer.datastructures.RdaLatticeElement;
import arcade.staticanalyzer.graph.SABasicBlock;
import arcade.staticanalyzer.graph.SAEdge;
import arcade.staticanalyzer.graph.SAFunctionSubgraph;
import arcade.staticanalyzer.graph.SAGraph;
import arcade.staticanalyzer.graph.SAVertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

/**
 * Strategy for calculating Reaching Variable Definitions.
 *
 * This strategy calculates on interprocedural level Function Summaries which are
 * used at call sites to make a flow-sensitive analysis. Intraprocedural edges
 * are calculated using iterateSparse.
 */
public class PlcRdaBuilder extends Analysis {

	/** Contains all pending property for each vertex of the graph */
	Map<SAVertex, Set<RdaLatticeElement>> depositedPropertyForVertex = new HashMap<>();

	/** Contains RDA-Element for each vertex of the graph (result of RDA-analysis) */
	Map<SAVertex, RdaLatticeElement> vertexProperties = new HashMap<>();

	/** Contains RDA-Element for each function of the graph (result of RDA-analysis) */
	Map<SAFunctionSubgraph, RdaLatticeElement> functionBehaviors = new HashMap<>();

	/** Contains Function-Summaries for each function */
	Map<SAFunctionSubgraph, FunctionSummary> functionSummaries = new HashMap<>();

	private PlcProgramWrapper wrapper;

	public PlcRdaBuilder(PlcStaticAnalyzedProgram program) {
		super(program);
		this.wrapper = (PlcProgramWrapper) program.program;
	}

	@Override
	protected String getName() {
		return "Reaching Definition Analysis";
	}

	@Override
	protected void perform() {
		init();
		calculateFunctionSummaries();
		performInterprocedural();
		save();
	}

	private void init() {
		for (SAFunctionSubgraph function : program.getGraph().getFunctions()) {
			functionBehaviors.put(function, new RdaLatticeElement());
			for (SAVertex vertex : function.getVertices()) {
				vertexProperties.put(vertex, new RdaLatticeElement());
			}
		}
	}

	/**
	 * Only leaf variables are given definitions; composite nodes have no address entry of their
	 * own. put replaces the existing definitions.
	 */
	private void putVarRecusivelyToRdaElement(PlcVariable var, RdaLatticeElement el, SAEdge e) {
		var.forEachRecursive(iterateVar -> {
			if (!(iterateVar instanceof PlcVariable.CompositeVariable)) {
				el.put(iterateVar.getAddress(), e.getId());
			}
		});
	}

	/**
	 * Same as the method above, but add keeps the existing definitions.
	 */
	private void addVarRecusivelyToRdaElement(PlcVariable var, RdaLatticeElement el, SAEdge e) {
		var.forEachRecursive(iterateVar -> {
			if (!(iterateVar instanceof PlcVariable.CompositeVariable)) {
				el.add(iterateVar.getAddress(), e.getId());
			}
		});
	}

	/**
	 * Calculates reaching-definitions using sparse-analysis for the given function.
	 *
	 * Strategy to calculate the RDA for each vertex by iterating over very instruction.
	 * The first instruction of each vertex uses globalProperty and sets the corresponding
	 * RDA to each vertex. Next an instruction uses localProperty to add possible found
	 * reaching definitions to the globalProperty
	 */
	protected void iterateSparse(SAFunctionSubgraph function, Property initialProperty, boolean intraProcedural) {
		// Global starts empty on every call; only deposits and main's setup feed it.
		RdaLatticeElement globalProperty = new RdaLatticeElement();
		if (initialProperty != null) {
			depositPropertyForVertex((RdaLatticeElement) initialProperty, function.getEntry());
		}
		
		// Blocks are polled in the order given by BasicBlockComparator, not in insertion order.
		PriorityQueue<SABasicBlock> worklist = new PriorityQueue<>(1, new SAGraph.BasicBlockComparator());

		// Intra-procedural analysis: set all basic-blocks to worklist
		// Inter-procedural analysis: only set entry
		if (intraProcedural) {
			function.getVertices().stream()
					// 1. map vertices to basic-blocks
					.map(SAVertex::getBasicBlock)
					// 2. ignore order
					.unordered()
					// 3. filter duplicates
					.distinct()
					// 4. push to worklist
					.forEach(block -> worklist.add(block));
		} else {
			worklist.add(function.getEntry().getBasicBlock());
		}

		if (function == program.getGraph().getMain()) {
			// Main's exit is assumed to have an edge back to its entry, the loop edge of the scan
			// cycle; get() throws if it is absent. Main's variables are given that edge as their
			// definition at entry.
			SAEdge loopEdge = function.getExit().getOutgoingEdge(function.getEntry()).get();
			
			PlcProgramWrapper ppw = (PlcProgramWrapper) this.program.program;
			
			for (PlcVariable v : ppw.getMainPouVariablesByType(StorageClass.INOUT, StorageClass.INPUT)) {
				// Inputs and in-outs are replaced by the loop edge, so any earlier definition of
				// these addresses is dropped.
				putVarRecusivelyToRdaElement(v, globalProperty, loopEdge);
			}

			for (PlcVariable v : ppw.getMainPouVariablesByType(StorageClass.LOCAL, StorageClass.OUTPUT)) {
				// Locals and outputs only gain the loop edge and keep any definitions already
				// present.
				addVarRecusivelyToRdaElement(v, globalProperty, loopEdge);
			}
			
			// A clone is deposited, since global is cleared again when the entry block is merged.
			depositPropertyForVertex((RdaLatticeElement) globalProperty.clone(), function.getEntry());
		} else {
			// Local and output variables of the fb are defined by the loop edge of main
			RdaLatticeElement prop = new RdaLatticeElement();

			// For a function block, its locals and outputs start out defined by main's loop edge,
			// here taken as the first outgoing edge of main's exit.
			SAEdge loopEdge = function.getSupergraph().getMain().getExit().getOutgoingEdges().iterator().next();

			this.wrapper.getVariablesByType(function.getFb(), StorageClass.LOCAL, StorageClass.OUTPUT)
					.forEach(variable -> prop.add(variable.getAddress(), loopEdge.getId()));

			depositPropertyForVertex(prop, function.getEntry());
		}

		while (!worklist.isEmpty()) {
			SABasicBlock bb = worklist.poll();

			SAVertex firstVertex = bb.getFirst();
			
			// A return block keeps the current global definitions and only gains registers that
			// global does not hold yet, taken from the property set up in initReturnNodes and
			// handleReturn.
			if (firstVertex.getType() == SAVertex.VERTEX_TYPE.RETURN) {
				RdaLatticeElement localProperty = vertexProperties.get(bb.getFirst());

				localProperty.getRegisterAddresses().forEach(address -> {
					if (!globalProperty.containsRegister(address)) {
						// Add every definition for current register
						for (int definition : localProperty.getDefinitions(address)) {
							globalProperty.add(address, definition);
						}
					}
				});					
			} else
				// if vertex is a merge vertex - replace global with local + pending
				if (depositedPropertyForVertex.containsKey(bb.getFirst())) {
					// Set global property to empty
					globalProperty.clear();

					// Store it locally
					RdaLatticeElement localProperty = vertexProperties.get(bb.getFirst());

					// Combine local (which was empty before) with all incoming properties
					depositedPropertyForVertex.get(bb.getFirst()).forEach(property -> localProperty.combine(property));

					// Remove all deposited properties
					depositedPropertyForVertex.remove(bb.getFirst());

					// Initialize global with local
					globalProperty.combine(localProperty);
				}

			for (SAVertex v : bb.getMembers()) {
				
				// See if this call is an internal function
				// 1. Get callee
				// 2. Set callee entry with new properties
				// 3. Calculate new properties for callee
				// 4. Send new properties to return-vertex
				if (bb.getLast() == v && v.isCall()) {
					
					// Set current global property to vertex property of call node
					vertexProperties.get(v).combine(globalProperty);

					HashSet<PlcVariable> writtenVariables = new HashSet<>();

					for (SAEdge out : v.getOutgoingEdges()) {
						// Edges with an instruction lead to the called function
						if (out.hasInstruction()) {
							PlcIRInstructionInspector instructionInspector = new PlcIRInstructionInspector(program);
							out.getInstruction().accept(instructionInspector);
							// Reassigned on each call edge, so every callee gets the writes of its
							// own instruction.
							writtenVariables = instructionInspector.getWriteVars();

							handleCall(out, globalProperty, writtenVariables);
						}
					}

					handleReturn(v, globalProperty);

					// Get return vertex and add it to the worklist
					SAVertex returnVertex = v.getLocalSuccessors().iterator().next();
					assert returnVertex.getType() == SAVertex.VERTEX_TYPE.RETURN;

					if (!worklist.contains(returnVertex.getBasicBlock())) {
						worklist.add(returnVertex.getBasicBlock());
					}

					// The call vertex's edges have been handled by handleCall and handleReturn and
					// must not be processed again below.
					continue;
				}

				for (SAEdge e : v.getOutgoingEdges()) {		

					boolean instructionIsCall = false;

					// List of variable which need to be added to the globalproperty (setP)
					HashSet<PlcVariable> relevantVariables = new HashSet<>();
					// List of variables which need to be removed from the globalproperty (setD)
					HashSet<PlcVariable> writtenVariables  = new HashSet<>();
					HashSet<PlcVariable> mayBeWrittenVariables = new HashSet<>();

					if (e.hasInstruction()) {			
						// Check every Instruction and see whether they have something to do with Definitions
						PlcIRInstruction vInstruction = e.getInstruction();

						PlcIRInstructionInspector instructionInspector = new PlcIRInstructionInspector(program);

						vInstruction.accept(instructionInspector);

						writtenVariables = instructionInspector.getWriteVars();
						mayBeWrittenVariables = instructionInspector.getMayBeWrittenVars();
						relevantVariables = instructionInspector.getVars();

						instructionIsCall = instructionInspector.isCall();

						// For calls only the variable writes of the action list count
						if (instructionIsCall) {
							// For a call instruction, the inspector's write set is replaced by the
							// writes in the edge's action list.
							instructionIsCall = false;
							writtenVariables.clear();
							
							for (Action a : program.edgeResult.getActionList(e)) {
								if (a instanceof PlcActionListBuilder.PlcVariableWrite) {
									PlcVariable vari = ((PlcActionListBuilder.PlcVariableWrite)a).var;
									writtenVariables.add(vari);
								}
							}
						}
					}

					RdaLatticeElement localProperty = vertexProperties.get(v);

					// Combine all global properties to our local one
					for (PlcVariable localVar : relevantVariables) {
						// Uses record, in this vertex's property, the definitions that reach it.
						// Only registers that global already holds are copied.
						if (globalProperty.containsRegister(localVar.getAddress())) {
							ArrayList<Integer> defs = globalProperty.getDefinitions(localVar.getAddress());
							for (Integer def : defs)
								localProperty.add(localVar.getAddress(), def);
						}
					}

					// Remove all written variables from global and set new definition
					for (PlcVariable var : writtenVariables) {
						// A definite write replaces all earlier definitions of the address with
						// this edge.
						globalProperty.put(var.getAddress(), e.getId());
					}

					for (PlcVariable var : mayBeWrittenVariables) {
						// A possible write adds this edge and keeps the earlier definitions.
						globalProperty.add(var.getAddress(), e.getId());
					}

					if (v == bb.getLast()) {
						if (v.getType() == SAVertex.VERTEX_TYPE.EXIT) {
							// The target of an exit vertex's edge is updated directly, without a
							// deposit and without being queued.
							localProperty.combine(globalProperty);
							vertexProperties.get(e.getTarget()).combine(globalProperty);
						} else {
							// The exit-to-entry loop edge is not followed when working
							// intraprocedurally, so the whole subgraph is not iterated a second
							// time.
							if (v == function.getExit() && e.getTarget() == function.getEntry()
									&& intraProcedural) {

								// We only want to calculate OVERALL property on the subgraph once
							} else {

								// The test runs on a clone so that the stored property of the
								// target is left unchanged; combine reports whether anything was
								// added.
								boolean setChanged = ((RdaLatticeElement)vertexProperties.get(e.getTarget()).clone())
										.combine(globalProperty);

								if (setChanged) {
									depositPropertyForVertex(globalProperty, e.getTarget());
									// Add basic-block to worklist if necessary
									if (!worklist.contains(e.getTarget().getBasicBlock())
											&& function.getVertices().contains(e.getTarget())) {
										worklist.add(e.getTarget().getBasicBlock());
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stores a copy of the property as pending for the given vertex
	 */
	private void depositPropertyForVertex(RdaLatticeElement p, SAVertex vertex) {
		// Deposits are always clones, so later changes to the global property do not alter what
		// was deposited.
		if (this.depositedPropertyForVertex.containsKey(vertex)) {
			this.depositedPropertyForVertex.get(vertex).add((RdaLatticeElement) p.clone());
		} else {
			Set<RdaLatticeElement> succSet = new HashSet<>();
			succSet.add((RdaLatticeElement) p.clone());
			this.depositedPropertyForVertex.put(vertex, succSet);
		}
	}
	
	/**
	 * Handles interprocedural call 
	 * 
	 * 1. Project global property onto function globals
	 * 2. Replace function globals which are in FB variables
	 * 3. Replace function globals with globalproperty
	 */
	private void handleCall(SAEdge callEdge, RdaLatticeElement globalProperty, HashSet<PlcVariable> writtenVariables) {
		// Precondition: the callee's summary exists. calculateFunctionSummaries only adds
		// summaries for functions whose callees were all summarised first.
		SAFunctionSubgraph callee = callEdge.getTarget().getFunction();
		
		// 1. Project global property onto function globals
		RdaLatticeElement propagateProperty =  projectLatticeElementToVariables(globalProperty, 
				functionSummaries.get(callee).globalsForFunction);

		PlcProgramWrapper ppw = (PlcProgramWrapper) this.program.program;
	
		// 2. Replace function globals which are in FB variables
		Set<PlcVariable> FbVars = ppw.getVariablesByType(callEdge.getTarget().getFunction().getFb(), 
				StorageClass.INOUT, StorageClass.INPUT);
		
		// In-outs and inputs of the callee that are written at the call are redefined by the call
		// edge itself.
		for (PlcVariable var : writtenVariables) {
			if (FbVars.contains(var)) {
				propagateProperty.put(var.getAddress(), callEdge.getId());
			}
		}
	
		// 3. Replace function globals with globalproperty
		depositPropertyForVertex(propagateProperty, callee.getEntry());
	}

	/**
	 * Handles interprocedural return to a call 
	 */
	private void handleReturn(SAVertex callVertex, RdaLatticeElement globalProperty) {
		SAFunctionSubgraph callerFunction = callVertex.getFunction();

		PlcIRInstructionInspector instructionInspector = new PlcIRInstructionInspector(this.program);
		int localEdgeId = -1;
		SAVertex returnVertex = null;
		boolean analyzedOnce = false;
		HashSet<PlcVariable> writtenAsParamVariables = null;
		RdaLatticeElement propertyForPropagating = new RdaLatticeElement();

		// Every outgoing edge with an instruction corresponds to a call
		for (SAEdge e : callVertex.getOutgoingEdges()) {
			// The edge without instruction leads to the return vertex
			if (!e.hasInstruction()) {
				localEdgeId = e.getId();
				returnVertex = e.getTarget();
				assert returnVertex.getType() == SAVertex.VERTEX_TYPE.RETURN;
				continue;
			}

			// We only need to inspect the instruction once
			if (!analyzedOnce) {
				// At least one edge with an instruction is required, since this is the only place
				// writtenAsParamVariables is set.
				e.getInstruction().accept(instructionInspector);
				writtenAsParamVariables = instructionInspector.getWriteAsParamVars();
				
				analyzedOnce = true;
			}
			
			this.functionSummaries.get(e.getTarget().getFunction()).getVisibleKill(callerFunction.getId()).forEach( v-> {
				// A callee kill replaces the definition with the callee's exit-to-return edge and
				// drops it from global. A gen only adds that edge.
				propertyForPropagating.put(v.getAddress(), e.getExitToReturnEdgeForCall().getId());
				globalProperty.remove(v.getAddress());
			});
			
			this.functionSummaries.get(e.getTarget().getFunction()).getVisibleGen(callerFunction.getId()).forEach( v-> {
				propertyForPropagating.add(v.getAddress(), e.getExitToReturnEdgeForCall().getId());
			});
		}
		
		// Earlier deposits on the return vertex are merged into the new one, and the new one is
		// then deposited next to them.
		if (depositedPropertyForVertex.containsKey(returnVertex)) {
			depositedPropertyForVertex.get(returnVertex).forEach( property -> {
				propertyForPropagating.combine(property);
			});
		}
		
		this.depositPropertyForVertex(propertyForPropagating, returnVertex);

		// Send to return
		depositedPropertyForVertex.get(returnVertex).forEach( property -> {
			globalProperty.combine(property);					
		});
		
		final int finalLocalEdgeId = localEdgeId;
		
		// Variables written as parameters are redefined by the call-to-return edge, overriding any
		// definitions the callee reported.
		writtenAsParamVariables.forEach(v -> {
			globalProperty.put(v.getAddress(), finalLocalEdgeId);
		});
		
		this.vertexProperties.get(returnVertex).combine(globalProperty);
	}

	/**
	 * Projects from the overall Lattice domain to the provided variables
	 */
	private RdaLatticeElement projectLatticeElementToVariables(RdaLatticeElement le, HashSet<PlcVariable> vars) {
		// Only the addresses of the given variables are kept, for example the callee's globals.
		HashSet<Integer> varAdresses = new HashSet<>();
		
		
		for (PlcVariable var : vars) {
			varAdresses.add(var.getAddress());
		}

		return le.reduceTo(varAdresses);
	}

	/**
	 * This function creates a summary of every function for other functions to use
	 */
	public void calculateFunctionSummaries() {
		Collection<SAFunctionSubgraph> functions = program.getGraph().getFunctions();
		Map<SAFunctionSubgraph, Set<PlcVariable>> globalsForFunction = new HashMap<>();
		boolean analysedAtLeastOneFunction = true;

		// Functions are summarised bottom-up: a function only runs once every callee has an entry
		// in globalsForFunction. The loop ends when a pass makes no progress, for example on a
		// call cycle, and leaves those functions in the collection.
		while (!functions.isEmpty() && analysedAtLeastOneFunction) {
			analysedAtLeastOneFunction = false;
			Iterator<SAFunctionSubgraph> it = functions.iterator();

			while (it.hasNext()) {
				SAFunctionSubgraph f = it.next();
				boolean allCalleesDone = true;

				Set<SAFunctionSubgraph> callees = f.getCallees();
				Iterator<SAFunctionSubgraph> calleeIt = callees.iterator();

				while (calleeIt.hasNext() && allCalleesDone) {
					SAFunctionSubgraph callee = calleeIt.next();

					if (!globalsForFunction.containsKey(callee)) {
						allCalleesDone = false;
					}
				}

				if (allCalleesDone) {

					HashSet<PlcVariable> set = new HashSet<>();

					// Every globals of our callees is also a USED global for our current function
					calleeIt = callees.iterator();

					while (calleeIt.hasNext()) {
						SAFunctionSubgraph callee = calleeIt.next();
						set.addAll(globalsForFunction.get(callee));
					}

					analysedAtLeastOneFunction = true;

					PlcVariable.GenericIRFunctionBlock irfb = (PlcVariable.GenericIRFunctionBlock) f.getFb();

					// The used globals of a function are the union of its callees' globals and the
					// globals it uses directly.
					set.addAll(irfb.getUsedGlobalVariables());

					globalsForFunction.put(f, set);

					FunctionSummary sum = new FunctionSummary(f, set);

					// The order matters. Gen and kill sets are built first. initReturnNodes then
					// reads the callees' summaries. iterateSparse reads the return vertices it
					// filled. The behavior is taken from the exit vertex afterwards.
					this.generateGenKillSets(sum);
					this.initReturnNodes(f);

					this.iterateSparse(f, null, true);

					Property behavior = this.generateFunctionBehavior(f);

					// The behavior is combined into the entry set up by init, which requires init
					// to have run first.
					functionBehaviors.get(f).combine(behavior);
					sum.behavior = behavior;

					functionSummaries.put(f, sum);
					this.program.functionResult.setFunctionSummary(f, sum);

					it.remove();
				}

			}
		}

		for (SAFunctionSubgraph f : functions) {
			// Functions that remain are given every global variable as used.
			System.out.println("Function "+ f +" has apparently callees which are not analyzed.");
			Set<PlcVariable> set = new HashSet<>();

			// Assume every variable which is globally defined
			set.addAll(this.wrapper.getGlobalVariables());
			globalsForFunction.put(f, set);
		}
	}

	/**
	 * Extract the behavior from the exit vertex of the function
	 */
	private Property generateFunctionBehavior(SAFunctionSubgraph function) {
		Property behavior = new RdaLatticeElement();

		// A missing exit property yields an empty behavior, and an empty element is stored for
		// later readers.
		if (vertexProperties.get(function.getExit()) != null) {
			behavior.combine(vertexProperties.get(function.getExit()));
		} else {
			vertexProperties.put(function.getExit(), new RdaLatticeElement());
		}

		return behavior;
	}

	/**
	 * Generates the genKill sets of each functionSubgraph.
	 * The FunctionSummary saves the generated and killed variables between the initial vertex
	 * and the functionSubgraph
	 */
	private void generateGenKillSets(FunctionSummary sum) {
		HashSet<PlcVariable> killSet = new HashSet<>();
		HashMap<SAVertex, Queue<HashSet<PlcVariable>>> depositedKillSets = new HashMap<>();
		HashSet<PlcVariable> genSet = new HashSet<>();

		PriorityQueue<SABasicBlock> worklist = new PriorityQueue<>(1, new SAGraph.BasicBlockComparator());
		worklist.add(sum.func.getEntry().getBasicBlock());

		Set<SABasicBlock> processedBasicBlock = new HashSet<>();
		
		while (!worklist.isEmpty()) {
			SABasicBlock bb = worklist.poll();
			processedBasicBlock.add(bb);

			// If flow is a merge flow
			if (depositedKillSets.containsKey(bb.getFirst())) {
				// Get deposited sets
				Queue<HashSet<PlcVariable>> deposited = depositedKillSets.get(bb.getFirst());

				// Take the first set of predecessors as base for our intersection iteration
				HashSet<PlcVariable> intersectSet = deposited.poll();
				
				// Retains only the variables in the set which are also contained in the specified collection (in this case all other predecessors)
				while (!deposited.isEmpty()) {
					intersectSet.retainAll(deposited.poll());
				}

				killSet = intersectSet;

				// Delete deposits
				depositedKillSets.remove(bb.getFirst());
			}

			for (SAVertex v : bb.getMembers()) {
				
				// Do not process exit edge
				if (v == sum.func.getExit()) {
					continue;
				}

				if (v == bb.getLast() && v.isCall()) {
					SAVertex returnVertex = null;
					PlcIRInstructionInspector instructionInspector = new PlcIRInstructionInspector(program);
					boolean inspectedOnce = false;

					// Every outgoing edge which has an instruction is an edge to an internal function call
					for (SAEdge callEdge : v.getOutgoingEdges()) {
						if (callEdge.hasInstruction()) {
							if (!inspectedOnce) {
								callEdge.getInstruction().accept(instructionInspector);
								// Parameters written at the call are both killed and generated.
								// Parameters that may be written are only generated.
								killSet.addAll(instructionInspector.getWriteAsParamVars());
								genSet.addAll(instructionInspector.getWriteAsParamVars());
								genSet.addAll(instructionInspector.getMayBeWrittenAsParamVars());

								inspectedOnce = true;
							}
							
							genSet.addAll(this.functionSummaries.get(callEdge.getTarget().getFunction()).getVisibleGen(sum.func.getId()));
							killSet.addAll(this.functionSummaries.get(callEdge.getTarget().getFunction()).getVisibleKill(sum.func.getId()));
						} else {
							returnVertex = callEdge.getTarget();
						}
						
						
					}


					// If returnVertex already has deposited kill sets
					if (depositedKillSets.containsKey(returnVertex)) {
						depositedKillSets.get(returnVertex).add((HashSet<PlcVariable>)killSet.clone());
					} else {
						Queue<HashSet<PlcVariable>> deposit = new LinkedList<>();
						deposit.add((HashSet<PlcVariable>)killSet.clone());

						depositedKillSets.put(returnVertex, deposit);

						// Add basic-block of the return vertex to worklist if necessary
						if (!processedBasicBlock.contains(returnVertex.getBasicBlock()) && !worklist.contains(returnVertex.getBasicBlock()))
							worklist.add(returnVertex.getBasicBlock());
					}

					// Once we encountered a call - we need to stop processing - and continue here
					continue;
				}

				for (SAEdge e : v.getOutgoingEdges()) {		
					boolean edgeIsCall = false;

					// List of variables which need to be removed from the globalproperty (setD)
					HashSet<PlcVariable> writtenVariables  = new HashSet<>();
					HashSet<PlcVariable> maybeWrittenVariables = new HashSet<>();

					if (e.hasInstruction()) {			
						// Check every Instruction and see whether they have something to do with Definitions
						PlcIRInstruction vInstruction = e.getInstruction();

						PlcIRInstructionInspector instructionInspector = new PlcIRInstructionInspector(program);
						vInstruction.accept(instructionInspector);

						writtenVariables = (HashSet<PlcVariable>) instructionInspector.getWriteVars().clone();
						maybeWrittenVariables.addAll(instructionInspector.getMayBeWrittenVars());

						edgeIsCall = instructionInspector.isCall();

						if (edgeIsCall) {
							edgeIsCall = false;
							writtenVariables.clear();
							
							for (Action a : this.program.edgeResult.getActionList(e)) {
								
								if (a instanceof PlcActionListBuilder.PlcVariableWrite) {
									writtenVariables.add(((PlcActionListBuilder.PlcVariableWrite)a).var);
								}
							}
						}
					}

					// Definite writes are generated and killed. Possible writes are generated
					// only.
					genSet.addAll(writtenVariables);
					genSet.addAll(maybeWrittenVariables);
					killSet.addAll(writtenVariables);

					if (bb.getLast() == v) {
						// Blocks are processed at most once; only the first deposit on a target
						// queues its block.
						if (depositedKillSets.containsKey(e.getTarget())) {
							depositedKillSets.get(e.getTarget()).add((HashSet<PlcVariable>)killSet.clone());
						} else {
							Queue<HashSet<PlcVariable>> deposit = new LinkedList<>();
							deposit.add((HashSet<PlcVariable>)killSet.clone());

							depositedKillSets.put(e.getTarget(), deposit);

							// Edge needs to be flowed
							// Add basic-block to worklist if necessary
							if (!processedBasicBlock.contains(e.getTarget().getBasicBlock()) && !worklist.contains(e.getTarget().getBasicBlock()))
								worklist.add(e.getTarget().getBasicBlock());
						}
					}
				}
			}
		}

		sum.setGen(genSet);
		sum.setKill(killSet);
	}	

	/**
	 * Initialize every return vertex of the func with the RDA appropriate to the caller of the function.
	 */
	private void initReturnNodes(SAFunctionSubgraph func) {
		for (SAVertex vertex : func.getVertices()) {
			if (vertex.getType() ==  SAVertex.VERTEX_TYPE.RETURN) {
				SAVertex callerVertex = vertex.getCallVertex();

				PlcIRInstructionInspector instructionInspector = new PlcIRInstructionInspector(program);
				boolean analyzedOnce = false;

				RdaLatticeElement localProperty = this.vertexProperties.get(vertex);
				// The function containing the return vertex is the caller, so the callee summaries
				// are filtered by its id.
				int callerId = func.getId();
				HashSet<PlcVariable> writtenAsParamVariables = null;
				// Integer.MIN_VALUE stays in place only when the call vertex has no edge without
				// an instruction.
				int callToReturnEdgeId = Integer.MIN_VALUE;

				for (SAEdge out : callerVertex.getOutgoingEdges()) {
					if (!out.hasInstruction()) {
						callToReturnEdgeId = out.getId();
						continue;
					}

					// We only need to detect variable needs once
					if (!analyzedOnce) {
						PlcIRInstruction vInstruction = out.getInstruction();

						vInstruction.accept(instructionInspector);					
						writtenAsParamVariables = instructionInspector.getWriteAsParamVars();
					}

					SAFunctionSubgraph callee = out.getTarget().getFunction();
					// Callee gens are merged in, while callee kills overwrite the matching
					// addresses.
					localProperty.combine(this.functionSummaries.get(callee).getVisibleGenBehavior(callerId));
					localProperty.combineWithOverwrite(this.functionSummaries.get(callee).getVisibleKillBehavior(callerId));
				}
				
				assert writtenAsParamVariables != null;

				if (!writtenAsParamVariables.isEmpty()) {	
					for (PlcVariable writeVar : writtenAsParamVariables) {			
						localProperty.put(writeVar.getAddress(), callToReturnEdgeId);
					}
				}
			}
		}
	}

	/**
	 * Iterates interprocedural
	 */
	private void performInterprocedural() {
		Queue<SAFunctionSubgraph> worklist = new LinkedList<>();
		Set<SAFunctionSubgraph> processedFunctions = new HashSet<>();
		worklist.add(program.getGraph().getMain());

		while (!worklist.isEmpty()) {
			SAFunctionSubgraph func = worklist.poll();
			processedFunctions.add(func);
			boolean postpone = false;

			// A function is postponed while some caller has not yet been polled. Each caller that
			// runs queues its callees again, so the function gets another turn.
			for (SAFunctionSubgraph caller : func.getCallers()) {
				if (!processedFunctions.contains(caller)) {
					postpone = true;
				}
			}

			if (!postpone) {

				// The initial property is the function's own gen behavior. Since the id is its
				// own, no locals are filtered out.
				this.iterateSparse(func, this.functionSummaries.get(func).getVisibleGenBehavior(func.getId()), false);

				// A callee may be queued once by each of its callers.
				for (SAFunctionSubgraph call : func.getCallees()) {
					worklist.add(call);
				}

				Property behavior = this.generateFunctionBehavior(func);
				functionBehaviors.get(func).combine(behavior);
				this.functionSummaries.get(func).behavior = behavior;
			}
		}		
	}

	/**
	 * Save RDA-Analysis to graph
	 */
	private void save() {
		for (SAFunctionSubgraph function : this.program.getGraph().getFunctions()) {
			this.program.functionResult.setRdaResult(function, functionBehaviors.get(function));

			for (SAVertex vertex : function.getVertices()) {
				this.program.vertexResult.setRdaResult(vertex, vertexProperties.get(vertex));
			}
		}		
	}

	public static class FunctionSummary {

		public SAFunctionSubgraph func;
		private HashSet<PlcVariable> gen;
		private HashSet<PlcVariable> kill;

		public Property behavior;

		public HashSet<PlcVariable> globalsForFunction;
		
		public FunctionSummary(SAFunctionSubgraph func, HashSet<PlcVariable> globals) {
			this.func = func;
			this.globalsForFunction = globals;
		}

		/**
		 * @return the gen
		 */
		public Set<PlcVariable> getVisibleGen(int funcId) {
			// Queried from another function, locals are hidden. For example, gen {x LOCAL, g
			// GLOBAL} is seen as {g}.
			Set<PlcVariable> out = (HashSet<PlcVariable>) gen.clone();
			
			if (this.func.getId() != funcId) {
				for (PlcVariable var : gen) {
					if (var.getStorageType() == StorageClass.LOCAL) {
						out.remove(var);
					}
				}	
			}
			
			return out;
		}
		
		/**
		 * @return the Visible gen behavior
		 */
		public RdaLatticeElement getVisibleGenBehavior(int funcId) {
			// Requires behavior to be set, which calculateFunctionSummaries does before the
			// summary is stored.
			RdaLatticeElement out = (RdaLatticeElement) ((RdaLatticeElement)this.behavior).clone();
			
			if (this.func.getId() != funcId) {
				for (PlcVariable var : gen) {
					if (var.getStorageType() == StorageClass.LOCAL) {
						out.remove(var.getAddress());
					}
				}	
			}
			
			return out;
		}
		
		/**
		 * @return the Visible kill behavior
		 */
		public RdaLatticeElement getVisibleKillBehavior(int funcId) {
			RdaLatticeElement out = (RdaLatticeElement) ((RdaLatticeElement)this.behavior).clone();

			
			if (this.func.getId() != funcId) {
				// Keep only non-local variables which are killed
				for (PlcVariable var : gen) {
					if (var.getStorageType() == StorageClass.LOCAL || !kill.contains(var))
						out.remove(var.getAddress());
				}				
			}
			
			return out;
		}
		
		/**
		 * @return the kill
		 */
		public Set<PlcVariable> getVisibleKill(int funcId) {
			// Cloned so that callers may change the result without affecting the summary.
			HashSet<PlcVariable> out = (HashSet<PlcVariable>) this.kill.clone();
			
			if (this.func.getId() != funcId) {
				for (PlcVariable var : kill) {
					if (var.getStorageType() == StorageClass.LOCAL) {
						out.remove(var);
					}
				}	
			}
			
			return out;
		}

		/**
		 * @param gen the gen to set
		 */
		public void setGen(HashSet<PlcVariable> gen) {
			this.gen = gen;
		}

		/**
		 * @param kill the kill to set
		 */
		public void setKill(HashSet<PlcVariable> kill) {
			this.kill = kill;
		}	    
	}
}
