/*
 * Enumerates outputs by repeated SMT solving. Base constraints from knowledge() are asserted once.
 * Each input then gets its own pushed frame holding its own constraints, and every model found in
 * that frame is blocked by asserting the negation of learn(model) before checking again. When a
 * frame becomes unsatisfiable it is popped and the next input is tried. Subclasses supply the
 * inputs, constraints and outputs. Outputs are computed one step ahead, so hasNext() only needs to
 * ask hasOutput().
 */
package arcade.simulator.smt;

import arcade.util.solvers.z3.Context;
import arcade.util.solvers.z3.Model;
import arcade.util.solvers.z3.Sort;
import arcade.util.solvers.z3.Term;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class SMTEnumerator<I, O> implements Iterator<O> {
    
    private final arcade.util.solvers.z3.Solver solver;
    
    /**
     * True while the current input's frame is still pushed and its last check found a model; false
     * means the next loop step must open a frame for a new input.
     */
    private Boolean satisfiable = false;
    
    private boolean started = false;
    
    protected SMTEnumerator(final Context ctx) {
                
        solver = ctx.mkSolver();
        
    }
    
    protected SMTEnumerator(final Context ctx, String logic) {
                
        solver = ctx.mkSolver(logic);
        
    }

    public boolean hasNext() {
        
    	// Whichever of hasNext() or next() is called first asserts the base knowledge and fills
    	// the first output.
    	if (!started()) {
            
            start();
            computeNextOutput();
            
        }
        
        return hasOutput();
        
    }
    
    public O next() {
        
    	if (!started()) {
    		
    		start();
            computeNextOutput();
            
    	}
        
        if (hasOutput()) {
            
            O output = nextOutput();
            
            // Computes the following output now, so the next hasNext() call needs only
            // hasOutput().
            computeNextOutput();
            
            return output;
            
        } else throw new NoSuchElementException();
        
    }
    
    protected abstract Set<? extends Term<Sort.Bool>> knowledge();
    
    protected abstract boolean hasInput();
    
    protected abstract I nextInput();
    
    protected abstract Set<? extends Term<Sort.Bool>> knowledge(I input);
    
    protected abstract Term<Sort.Bool> learn(Model model);
    
    protected abstract boolean hasOutput();
    
    protected abstract O nextOutput();
    
    @Override
    public void remove() {
        
        throw new UnsupportedOperationException();
        
    }
    
    private boolean started() {
    	
    	return started;
    	
    }
        
    private void start() {
    	
    	started = true;
    	
    	solver.addAll(knowledge());
    	
    }
    
    private void computeNextOutput() {
        
        while (!hasOutput() && (satisfiable || hasInput())) {
            
            // learn new information
            if (!satisfiable) {
                
                solver.push();
                
                // add knowledge for the next input
                for (Term<Sort.Bool> knowledge : knowledge(nextInput())) solver.add(knowledge);
                
            } else {
                
                // construct learning formula
                Model model = solver.model();
                
                Term<Sort.Bool> learned = learn(model);
                
                // Blocking the learned term forces the next check to find a model outside it; for
                // example, two models and then UNSAT for one input means two learn calls and one
                // pop.
                solver.add(new Term.Not(learned));
                
            }
            
            // run SMT solver
            satisfiable = solver.check();
            
            assert satisfiable != null : "Unknown for Z3";
            
            // if UNSAT, revert to current frame
            if (!satisfiable) solver.pop(1);
            
        }
        
    }
    
}
