/*
 * Bundles a counterexample or witness state space with the simulator and formula it belongs to,
 * and walks the path from the initial state along each state's first successor. Both walkers stop
 * when a state has no successors or when its first successor was already visited, so a loop in the
 * path is traversed once. They differ only in whether they hand over the intermediate states
 * themselves or their source line numbers.
 */
package arcade.modelchecker;

import arcade.simulator.Simulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.CounterExampleState;
import arcade.statespace.elements.IntermediateState;

import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

/**
 * A counterexample comprises of a statespace, a simulator, a formula and a flag that indicates
 * whether it is a witness for the formula.
 */
public class Counterexample {
  private final CounterExampleStateSpace stateSpace;
  private final Simulator hardwareSimulator;
  private final Formula formula;
  private final boolean isWitness;

  public Counterexample(CounterExampleStateSpace stateSpace, Simulator hardwareSimulator, Formula formula,
      boolean isWitness) {
    this.stateSpace = stateSpace;
    this.hardwareSimulator = hardwareSimulator;
    this.formula = formula;
    this.isWitness = isWitness;
  }

  public CounterExampleStateSpace getStateSpace() {
    return stateSpace;
  }

  public Simulator getHardwareSimulator() {
    return hardwareSimulator;
  }

  public Formula getFormula() {
    return formula;
  }

  public boolean isWitness() {
    return isWitness;
  }

  public void forEachIntermediateState(Consumer<IntermediateState> instrCons) {
    Vector<CounterExampleState> visited = new Vector<>();
    // The initial state is expected to be a CounterExampleState; any other state type makes this
    // cast throw ClassCastException.
    CounterExampleState s = (CounterExampleState) getStateSpace().getInitialState();
    visited.add(s);
    while (s.getSuccessors().length > 0
        && !visited.contains(getStateSpace().getState(s.getSuccessors()[0]))) {
      List<IntermediateState> trace = s.getIntermediateTraceTo(getStateSpace().getState(s.
          getSuccessors()[0]));
      for (int j = 1; j < trace.size(); ++j) {
        instrCons.accept(trace.get(j));
      }
      visited.add(s);
      s = (CounterExampleState) getStateSpace().getState(s.getSuccessors()[0]);
    }
  }

  public void forEachLine(Consumer<Integer> lineConsumer) {
    Vector<CounterExampleState> visited = new Vector<>();
    CounterExampleState s = (CounterExampleState) getStateSpace().getInitialState();
    visited.add(s);
    while (s.getSuccessors().length > 0
        && !visited.contains(getStateSpace().getState(s.getSuccessors()[0]))) {
      List<IntermediateState> trace = s.getIntermediateTraceTo(getStateSpace().getState(s.
          getSuccessors()[0]));
      for (int j = 1; j < trace.size(); ++j) {
        // Each intermediate state must carry an instruction with a source position, since the line
        // is read through both without null checks.
        lineConsumer.accept(trace.get(j).getInstr().getSourcePosition().getLine());
      }
      visited.add(s);
      s = (CounterExampleState) getStateSpace().getState(s.getSuccessors()[0]);
    }
  }

}
