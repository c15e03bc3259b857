/*
 * Turns the first specification state's invariant, and the propositions on that state's outgoing
 * transitions, into lists of PLC operand expressions. doModelChecking picks that state and calls
 * getStateFormula, then getTransitionFormula once per outgoing transition. Both methods match the
 * formula's identifier names against the simulator's hardware address map. They then hand the
 * parse tree to getVariableConstraintsAsOperands, which walks it recursively and appends each
 * comparison or arithmetic node to a shared list. The state space's simulator must be a
 * PlcGenericSimulator, because both methods cast it.
 */
package arcade.modelchecker.spamc;

import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.ParseTreeNode;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcOperand.Expression1;
import arcade.simulator.plc.PlcOperand.Expression2;
import arcade.simulator.plc.PlcOperand.Int;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP1;
import arcade.simulator.plc.abstractiondomain.AbstractOperation.OP2;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.StateSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Experimental simple model checker, which uses a similar approach than IC3 to
 * spamc.
 */
public class SpaIC3BasedModelChecker implements ModelChecker<CtlFormula> {
	private final StateSpace stateSpace;
	private final ConjunctionSpecAutomaton specAutomaton;
	private Map<SpecTransition, Boolean> transitionUsage;

	public SpaIC3BasedModelChecker(StateSpace stateSpace,
			ConjunctionSpecAutomaton specAutomaton) {
		super();
		this.specAutomaton = specAutomaton;
		this.stateSpace = stateSpace;

		transitionUsage = new HashMap<SpecTransition, Boolean>();
	}

	@Override
	public FormulaStatus doModelChecking() throws InterruptedException {

		// Assumes the conjunction automaton has at least one inner automaton and that this
		// automaton has at least one state; the first state of the first inner automaton is taken
		// as the starting point.
		SpecState firstSpecState = specAutomaton.getInnerAutomata().get(0)
				.getSpecStates().get(0);

		getStateFormula(firstSpecState);
		
		// Each outgoing transition gets its own operand list, so a transition's constraints can be
		// looked up by the transition itself.
		Map<SpecTransition, List<PlcOperand>> transitionOperands = new HashMap<SpecTransition, List<PlcOperand>>();
		for (SpecTransition st : firstSpecState.getOutgoingTransitions()) {
			transitionOperands.put(st, getTransitionFormula(st));
		}
		
		return null;
	}
	
	private List<PlcOperand> getStateFormula(SpecState state) {
		// The cast fails with a ClassCastException if the state space was built on any other
		// simulator type.
		PlcVariable[] vars = ((PlcGenericSimulator)stateSpace.simulator).getHardware().getAddressMap();
		CtlFormula formula = state.getInvariant();
		List<String> varsInInvariant = new ArrayList<String>();
		List<PlcVariable> varsForFormula = new ArrayList<PlcVariable>();
		formula.gatherIdentifierNames(varsInInvariant);
		// Nested scan over the address map; null slots are skipped, and a variable is added once
		// for every time its name appears in the gathered identifier list.
		for (String s : varsInInvariant) {
			for (PlcVariable var : vars) {
				if (var != null) {
					if (var.getIdentifierName().equals(s)) {
						varsForFormula.add(var);
					}
				}
			}
		}
		ParseTreeNode ptn = formula.getParseTree();
		List<PlcOperand> ops = new ArrayList<PlcOperand>();
		
		getVariableConstraintsAsOperands(varsForFormula, ptn, ops);
		
		return ops;
	}
	
	/**
	 * Same steps as getStateFormula, but it reads the transition's proposition instead of a state
	 * invariant.
	 */
	private List<PlcOperand> getTransitionFormula(SpecTransition trans) {
		PlcVariable[] vars = ((PlcGenericSimulator)stateSpace.simulator).getHardware().getAddressMap();
		CtlFormula formula = trans.getProposition();
		List<String> varsInInvariant = new ArrayList<String>();
		List<PlcVariable> varsForFormula = new ArrayList<PlcVariable>();
		formula.gatherIdentifierNames(varsInInvariant);
		for (String s : varsInInvariant) {
			for (PlcVariable var : vars) {
				if (var != null) {
					if (var.getIdentifierName().equals(s)) {
						varsForFormula.add(var);
					}
				}
			}
		}
		ParseTreeNode ptn = formula.getParseTree();
		List<PlcOperand> ops = new ArrayList<PlcOperand>();
		
		getVariableConstraintsAsOperands(varsForFormula, ptn, ops);
		
		return ops;
	}
	
	/**
	 * Leaf nodes return an operand (VarRef or Int) and add nothing to the list. Relational and
	 * arithmetic nodes append one expression to ops and return null. For example, "x = 3 AND y <
	 * 5" yields [x EQ 3, NEG(y GE 5)].
	 */
	private PlcOperand getVariableConstraintsAsOperands(List<PlcVariable> varsForFormula, ParseTreeNode ptn, List<PlcOperand> ops) {
		switch (ptn.getType()) {
		// AND and OR both flatten their children into the same list, so the list does not record
		// which connective joined the constraints.
		case AND: 
		case OR:
			getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			break;
		case EQUALS: 
		{
			PlcOperand left = getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			PlcOperand right = getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			ops.add(new Expression2(left, OP2.EQ, right));
		}
			break;
		case NEQUALS: 
		{
			PlcOperand left = getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			PlcOperand right = getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			ops.add(new Expression1(OP1.NEG, new Expression2(left, OP2.EQ, right)));
		}
			break;
		case LESS: 
		{
			PlcOperand left = getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			PlcOperand right = getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			// Strict less-than is written as the negation of GE, because the operand set here
			// builds it from EQ, GE and GT only.
			ops.add(new Expression1(OP1.NEG, new Expression2(left, OP2.GE, right)));
		}
			break;
		case LOE: 
		{
			PlcOperand left = getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			PlcOperand right = getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			// Less-or-equal is written as the negation of GT.
			ops.add(new Expression1(OP1.NEG, new Expression2(left, OP2.GT, right)));
		}
			break;
		case GREATER:
		{
			PlcOperand left = getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			PlcOperand right = getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			ops.add(new Expression2(left, OP2.GT, right));
		}
			break;
		case GOE:
		{
			PlcOperand left = getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			PlcOperand right = getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			ops.add(new Expression2(left, OP2.GE, right));
		}
			break;

		case ADD: 
		{
			PlcOperand left = getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			PlcOperand right = getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			ops.add(new Expression2(left, OP2.ADD, right));
		}
			break;
		case SUBTRACT: 
		{
			PlcOperand left = getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), ops);
			PlcOperand right = getVariableConstraintsAsOperands(varsForFormula, ptn.getRightChild(), ops);
			ops.add(new Expression2(left, OP2.SUB, right));
		}
			break;
		case NOT:
		{
			// The child's constraints are collected into a separate list so that each one can be
			// negated on its own. For example, NOT(x = 3) becomes NEG(x EQ 3).
			List<PlcOperand> inner = new ArrayList<PlcOperand>();
			getVariableConstraintsAsOperands(varsForFormula, ptn.getLeftChild(), inner);
			for (PlcOperand op : inner) {
				ops.add(new Expression1(OP1.NEG, op));
			}
		}
			break;
		case VARIABLE:
			// Returns a reference only if the name matches a variable resolved from the address
			// map; otherwise the switch falls through and null is returned.
			for (PlcVariable v : varsForFormula) {
				if (v.getIdentifierName().equals(ptn.getNodeName())) {
					return new VarRef(v);
				}
			}
			break;
		case VALUE: 
		{
			// The node name is parsed as a decimal long, so a non-numeric value throws
			// NumberFormatException.
			return new Int(Long.parseLong(ptn.getNodeName()));
		}
		default:
			break;
		}
		
		return null;
	}


	public Map<SpecTransition, Boolean> getTransitionUsage() {
		// TODO: report which transitions could not be fulfilled in the product automaton
		return null;
	}

}
