package arcade.simulator.plc;

import arcade.simulator.Simulator;
import arcade.simulator.plc.generic.PlcGenericSimulator;
import arcade.statespace.CounterExampleStateSpace;
import arcade.statespace.elements.State;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Performs counter example replay.
 * 
 */
public class PlcAbstractionReplay {
  
  private static class WorkUnit {
    State oldState;
    State newState;
    State newSource;
    
    public WorkUnit(State oldState, State newState, State newSource) {
      this.oldState = oldState;
      this.newState = newState;
      this.newSource = newSource;
    }
  }
  
  /**
   * Walks the counter example depth first and pairs each of its states with a simulator state that
   * entails it. Returns a new state space of the same shape, or null if any step finds no
   * entailing successor.
   */
  public static CounterExampleStateSpace replayUsingEntailment(CounterExampleStateSpace ce, PlcGenericSimulator sim, List<PlcVariable> suspectBAVariables) {
    CounterExampleStateSpace result = new CounterExampleStateSpace(sim);
    
    State simInitial = sim.getInitialState();
    State ceInitial = ce.getInitialState();
    
    // The restore runs whether or not assertions are enabled, so the simulator always starts from
    // the counter example's initial data.
    sim.restore(ceInitial);
    try {
      assert(sim.stateIsEntailedBy(simInitial, ceInitial));
      Stack<WorkUnit> stack = new Stack<WorkUnit>();
      Set<Long> visitedStates = new HashSet<Long>();
      
      stack.push(new WorkUnit(ceInitial, simInitial, null));
      while (stack.size() > 0) {
        WorkUnit workUnit = stack.pop();
        // visit the node
        workUnit.newState = result.createCounterExampleState(workUnit.newState.getCompressedData(), workUnit.oldState.getFormulaStatus());
        // A new state is created and linked on every pop. Only the expansion of successors is
        // limited to the first visit of an old state's name.
        result.addCounterExampleState(workUnit.newState, workUnit.newSource);
        
        if (!visitedStates.contains(workUnit.oldState.getName())) {
          visitedStates.add(workUnit.oldState.getName());
          
          long[] oldSucc = workUnit.oldState.getSuccessors();
          // old successor only exists if there is a real successor in reality
          // run the simulator
          State[] newSucc = createNewSuccessors(ce, sim, workUnit.newState, oldSucc, suspectBAVariables);
          // newSucc[i] matches oldSucc[i] by index, because createNewSuccessors fills one result
          // slot per old successor.
          for (int i = 0; i < oldSucc.length; ++i) {
            stack.push(new WorkUnit(ce.getState(oldSucc[i]), newSucc[i], workUnit.newState));
          }
        }
      }
    } catch (NoProperStateEntailmentFound e) {
      // One failed entailment discards the whole partial replay.
      return null;
    }
    return result;
  }
  
  /**
   * The simulator steps once from source. Each old successor is then restored, adjusted first when
   * Boolean abstraction is on and suspect variables are given, and matched against that same set
   * of new successors.
   */
  private static State[] createNewSuccessors(CounterExampleStateSpace ce, PlcGenericSimulator sim, State source, long[] oldSucc, List<PlcVariable> suspectBAVariables) throws NoProperStateEntailmentFound {
    State[] result = new State[oldSucc.length];
    State[] newSucc = sim.step(source);
    // iterate backwards so that the initial state is created as last, otherwise the restore to an entailed state together with initializing all walkers asserts in the beginning
    // TODO: do this better
    for (int i = oldSucc.length - 1; i >= 0; i--) {
      State old;
      if (sim.getParameters().booleanAbstraction && suspectBAVariables != null) {
        old = PlcBooleanAbstraction.adjustBAVariables(sim, ce.getState(oldSucc[i]), suspectBAVariables);
      } else {
        old = ce.getState(oldSucc[i]);
      }
      sim.restore(old);
      result[i] = findRealSuccessor(sim, newSucc, old);
      // This leaves the simulator at the matched state, so after the loop it holds the match for
      // index 0.
      sim.restore(result[i]);
    }

    return result;
  }

  /**
   * Returns the highest-index successor that both entails oldState and agrees with it on atomic
   * truth values. Throws if none does.
   */
  private static State findRealSuccessor(Simulator sim, State[] successors, State oldState) throws NoProperStateEntailmentFound {
    // iterate backwards so that the initial state is obtained, otherwise the restore to an entailed state asserts in the beginning
    // TODO: do this better
    for (int i = successors.length - 1; i >= 0; --i) {
      State succ = successors[i];
      // check if the successor has been entailed by the corresponding node in the original state space
      sim.restore(oldState);  // re-executed for every old successor to be sure that the data is still there
      if (sim.stateIsEntailedBy(succ, oldState) && sim.equalAtomicTruthValues(succ.getFormulaStatus(), oldState.getFormulaStatus())) {
        return succ;
      }
    }
    
    throw new NoProperStateEntailmentFound();
  }
  
  /**
   * Indicates a failed state entailment
   */
  private static class NoProperStateEntailmentFound extends Exception {
    private static final long serialVersionUID = 2517800605260807979L;

    public NoProperStateEntailmentFound()
    {
    }
  }
}
