package arcade.modelchecker.onthefly.ctl;

import arcade.errors.ModelCheckingError;
import arcade.modelchecker.FormulaStatus;
import arcade.modelchecker.onthefly.ModelChecker;
import arcade.parser.ctl.parsetree.CtlFormula;
import arcade.parser.ctl.parsetree.CtlSubformula;
import arcade.statespace.StateSpace;

import java.util.Stack;

/**
 * On-the-fly model checker for CTL formulas, driven by a stack of
 * {@link VerificationJob}s.
 */
public class OnTheFlyCtlModelChecker implements ModelChecker<CtlFormula> {

    /**
     * The job on top of the global stack in the current round of check(); all handlers read it,
     * and it is reassigned from peek() each round.
     */
    private VerificationJob currentVerificationJob              = null;
    private final Stack<VerificationJob> verificationJobs;

    /**
     * The state space the formula will be checked on.
     */
    protected final StateSpace                 stateSpace;

    /**
     * Running count of entries held across the global job stack and every job's local job stack
     * and state stack. Each push adds one, each pop or clear subtracts the entries removed, and
     * the total is reported to the state space after each step.
     */
    private long openStates;

    private CtlFormula formula;


    public OnTheFlyCtlModelChecker(final StateSpace stateSpace,
                                   final CtlFormula formula) {

        this.formula    = formula;
        this.stateSpace = stateSpace;
        this.verificationJobs        = new Stack<VerificationJob>();
    }

    @Override
    public FormulaStatus doModelChecking() throws InterruptedException {

        final CtlSubformula rootFormula = formula.getCTLTreeRootNode();
        
        // The handle returned here is the state the root job works on; the final result is read
        // back by the initial state's name instead.
        final long rootStateHandle = 
                    stateSpace.initializeStateSpace(stateSpace.getInitialState());
        
        verificationJobs.push(new VerificationJob(rootStateHandle, rootFormula));
        
        // Counts the root job just pushed.
        openStates = 1;

        check();

        // Read only after check() has emptied the stack, when the root formula's status for the
        // initial state has been set.
        return(stateSpace.getSubformulaStatus(stateSpace.getInitialStateName(),
                                              rootFormula.formulaElementID));
    }

    private final void check() throws InterruptedException {

        while(!verificationJobs.empty()) {

            // Peek, not pop: a handler pops its job only once the job's status is set. If it
            // pushes a child job, this job stays underneath and is handled again after the child
            // is done.
            this.currentVerificationJob = verificationJobs.peek();

            switch (currentVerificationJob.subFormula.type) {

                    case AU:

                        aU();

                        break;

                    case EU:

                        eU();

                        break;

                    case AX:

                        checkAX();

                        break;

                    case NOT:

                        checkNot();

                        break;

                    case AND:

                        checkAnd();

                        break;

                    case ATOMIC:

                        // Atomic statuses are expected to be set already; this branch only
                        // consumes the job.
                        final FormulaStatus formulaValue = stateSpace.getSubformulaStatus(
                                                                currentVerificationJob.state,
                                                                currentVerificationJob.subFormula.formulaElementID);

                        if(formulaValue.isKnown()) {
                            
                            verificationJobs.pop();
                            openStates--;

                        } else {
                            
                            // An atomic node is never evaluated here, so an unknown value has no
                            // handler to resolve it.
                            throw new ModelCheckingError("Atomic Node visited "
                                                       + "and formula value not known.");
                        }

                        break;

                    default:

                        throw new ModelCheckingError("Unknown Node visited: "
                                                   + currentVerificationJob.subFormula.type.toString());

            }

            // Reported after every step so the count stays current while checking runs.
            stateSpace.setNumberOfStatesOpen(openStates);

        }

    }

    /**
     * Checks the local formula. Is called if the local node of the formula
     * tree is a node with the type Not.
     *
     * Computes the corresponding subformula for the current state:
     *        1. Checks whether the subformula is known.
     *        2. If it is not known, create a new {@link VerificationJob}
     *           with the corresponding node and push it on the verificationJobs Stack,
     *           else compute the negated truth value.
     *        3. Set the truth value for the current state.
     */
    private final void checkNot() {

        final CtlSubformula child =
                currentVerificationJob.subFormula.leftChild;

        final FormulaStatus formulaValue = stateSpace.getSubformulaStatus(
                currentVerificationJob.state, child.formulaElementID);

        if(formulaValue.isKnown()) {

            // Note that the local state can only be of type
            // FormulaStatus#TRUE or FormulaStatus#FALSE.
            if(formulaValue.isTrue())
                stateSpace.setFormulaStatus(
                        currentVerificationJob.state,
                        currentVerificationJob.subFormula.formulaElementID,
                        FormulaStatus.FALSE);
            else
                stateSpace.setFormulaStatus(
                        currentVerificationJob.state,
                        currentVerificationJob.subFormula.formulaElementID,
                        FormulaStatus.TRUE);

            // The job is popped only when its child's status is known.
            verificationJobs.pop();
            openStates--;
            
        }  else {
            
            // This job stays below the child job and repeats the lookup once the child is done.
            verificationJobs.push(new VerificationJob(
                    currentVerificationJob.state, child));
            openStates++;
            
        }

    }

    /**
     * Checks the local formula. Is called if the local node of the formula
     * tree is a node with the type AND.
     *
     * Computes the corresponding subformula for the current state:
     *
     *        1. Checks whether the left child is known; if not,
     *           create a new {@link VerificationJob} with the corresponding
     *           node and push it on the verificationJobs Stack.
     *        2. If the left child is false, the conjunction is false.
     *        3. Otherwise check whether the right child is known,
     *           if not, create a new {@link VerificationJob} with the corresponding
     *           node and push it on the verificationJobs Stack.
     *        4. If the right child is also known, set the status of the
     *           conjunction accordingly.
     */
    private final void checkAnd() {

        final CtlSubformula leftChild =
                currentVerificationJob.subFormula.leftChild;
        
        FormulaStatus formulaValue = stateSpace.getSubformulaStatus(
                                        currentVerificationJob.state,
                                        leftChild.formulaElementID);
        
        if(formulaValue.isKnown()) {
            
            // A false left child decides the conjunction, so the right child is never checked.
            if(formulaValue.isFalse()) {
                
                stateSpace.setFormulaStatus(
                        currentVerificationJob.state,
                        currentVerificationJob.subFormula.formulaElementID,
                        FormulaStatus.FALSE);
                
                verificationJobs.pop();
                openStates--;
                
            } else {

                final CtlSubformula rightChild =
                        currentVerificationJob.subFormula.rightChild;

                formulaValue = stateSpace.getSubformulaStatus(
                        currentVerificationJob.state,
                        rightChild.formulaElementID);
                
    
                if(formulaValue.isKnown()) {
                    
                    if(formulaValue.isFalse()) {
                        
                        stateSpace.setFormulaStatus(
                                currentVerificationJob.state,
                                currentVerificationJob.subFormula.formulaElementID,
                                FormulaStatus.FALSE);
                        
                        verificationJobs.pop();
                        openStates--;
                        
                    } else {
                        
                        stateSpace.setFormulaStatus(
                                currentVerificationJob.state,
                                currentVerificationJob.subFormula.formulaElementID,
                                FormulaStatus.TRUE);
                        
                        verificationJobs.pop();
                        openStates--;
                        
                    }
    
                } else {
                    
                    // The left child is already known to be true, so only the right child is
                    // missing.
                    verificationJobs.push(new VerificationJob(
                            currentVerificationJob.state, rightChild));
                    openStates++;

                }

            }
            
        } else {

            verificationJobs.push(new VerificationJob(
                    currentVerificationJob.state, leftChild));
            openStates++;

        }
    }

    /**
     * Checks the local formula. Is called if the local node of the formula
     * tree is a node with the type AX.
     *
     * Computes the corresponding subformula for the current state:
     *
     *        1. Generate all successor states of the current state.
     *
     *        2. For each of these child states, check whether the subformula
     *           is known; if not, create a new {@link VerificationJob} with
     *           the corresponding node, push it on the verificationJobs Stack,
     *           and return.
     *
     *        3. If the subformula is false for a child state, the
     *           AX-expression is false.
     *
     *        4. If no child state matched, the AX-expression is true.
     */
    private final void checkAX() {

        final CtlSubformula child =
                currentVerificationJob.subFormula.leftChild;

        // All successors are generated on every visit; the loop restarts from the first one each
        // time.
        final long[] successors = stateSpace.generateAndGetSuccessors(
                currentVerificationJob.state);

        for(final long succname : successors) {

            final FormulaStatus formulaValue = stateSpace.getSubformulaStatus(
                    succname, child.formulaElementID);

            if(!formulaValue.isKnown()) {
                
                // Only the first unknown successor gets a job; the rest are handled on later
                // visits, after this one is known.
                verificationJobs.push(new VerificationJob(succname, child));
                openStates++;
                return;
                
            } else {
                
                // One false successor decides AX, so the remaining successors are not examined.
                if(formulaValue.isFalse()) {

                    stateSpace.setFormulaStatus(
                            currentVerificationJob.state,
                            currentVerificationJob.subFormula.formulaElementID,
                            FormulaStatus.FALSE);
                    
                    verificationJobs.pop();
                    openStates--;
                    return;
                    
                }
            
            }

        }

        // Reached only when every successor is known and none is false, which includes a state
        // with no successors.
        stateSpace.setFormulaStatus(currentVerificationJob.state,
                currentVerificationJob.subFormula.formulaElementID,
                FormulaStatus.TRUE);
        
        verificationJobs.pop();
        openStates--;

    }

    /**
     * Checks the local formula. Is called if the local node of the formula
     * tree is a node with the type AU.
     *
     *        1. Prepare the local stacks of the current job on its first visit.
     *        2. Call checkAU on the top of the local job stack until the
     *           stack is empty or a new global job was pushed.
     *        3. If a new global job was pushed, control returns to
     *           {@link #check()}.
     *        4. Otherwise the job is finished and popped.
     */

    private final void aU() throws InterruptedException {

        // The local stacks are null only before the first visit, so this setup and its count
        // happen once per job.
        if(currentVerificationJob.localJobStack == null) {

            currentVerificationJob.prepareStacks();

            openStates++;

        }

        while(!currentVerificationJob.localJobStack.empty()) {

            // Termination was invoked
            if(Thread.interrupted()) {
                // Thread.interrupted() also clears the flag, so the interrupt is reported only by
                // this exception.
                throw new InterruptedException();
            }

            // Only the top of the local stack is examined; checkAU either pops it, pushes a
            // successor, clears the stacks, or pushes a global job.
            boolean newGlobalJob = checkAU(
                        currentVerificationJob.localJobStack.peek().longValue(),  // successorState
                        currentVerificationJob.subFormula                         // current node
                        );


            // The local stacks are left as they are, so the next visit resumes at the same local
            // top once the child job is resolved.
            if(newGlobalJob) {

                // Control returns to the 'check' method.
                return;

            }

            stateSpace.setNumberOfStatesOpen(openStates);
        }


        // Local stack is empty.

        // The implementation of this method is specific to the subclass of this class.
        // This is due to the fact that the StateSpace implementation differs for
        // different subclasses.
        reCreateStateSpace();

        // Runs only after the local stack is empty and the AU statuses for this search have been
        // set.
        verificationJobs.pop();
        openStates--;

    }  // Control returns to the 'check' method.

    /**
     * Checks a single state of the local job stack for an AU node.
     *
     *        1. If a child's status is unknown, push a global job for it
     *           and return true.
     *        2. If the right child is true, AU is true in this state.
     *        3. If the left child is false, all states on the state stack
     *           are labelled false.
     *        4. Otherwise mark the state and examine its successors: an
     *           unknown successor is pushed on the local stack, a false one
     *           labels the states on the state stack false, a marked one
     *           closes a loop. If all successors are true, AU is true here.
     *
     * @return <code>true</code> if a new global job was pushed.
     */
    private final boolean checkAU(final long currentState,
                                  final CtlSubformula currentNode) {

        final CtlSubformula leftChild  = currentNode.leftChild;
        final CtlSubformula rightChild = currentNode.rightChild;

        final int currentFormulaId = currentNode.formulaElementID;

        // The right child is checked first, because a true right child decides AU without looking
        // at the left child or the successors.
        FormulaStatus rightFormulaValue = stateSpace.getSubformulaStatus(
                                                    currentState,
                                                    rightChild.formulaElementID);

        if(rightFormulaValue.isKnown()) {

            if(rightFormulaValue.isTrue()) {

                stateSpace.setFormulaStatus(currentState,
                                            currentFormulaId,
                                            FormulaStatus.TRUE);

                currentVerificationJob.localJobStack.pop();
                openStates--;

                return false;
            }

            final FormulaStatus leftFormulaValue = stateSpace.getSubformulaStatus(
                                                                currentState,
                                                                leftChild.formulaElementID);

            if(leftFormulaValue.isKnown()) {

                // With the right child false and the left child false, AU fails here. Every state
                // on the state stack reached this one along states with AU still open, so all of
                // them are labelled false. labelAU also empties the local stack, which ends this
                // job's search.
                if(leftFormulaValue.isFalse()) {

                    stateSpace.setFormulaStatus(currentState,
                                                currentFormulaId,
                                                FormulaStatus.FALSE);

                    // Label the states on the state stack.
                    labelAU();

                    return false;
                }

                // Marking and pushing on the state stack happen only once per state, so revisits
                // do not add duplicates.
                if(!stateSpace.getSubformulaStatus(currentState,
                                                   currentFormulaId).isMarked()) {

                    stateSpace.setFormulaStatus(currentState,
                                                currentFormulaId,
                                                FormulaStatus.MARKED_UNKNOWN);

                    currentVerificationJob.stateStack.push(currentState);
                    openStates++;
                }

                final long[] successors = stateSpace.generateAndGetSuccessors(
                                                                currentState);

                for(final long stateName : successors) {

                    final FormulaStatus formulaValue = stateSpace.getSubformulaStatus(
                                                    stateName, currentFormulaId);

                    // A marked successor is still on the state stack of the current search.
                    if(!formulaValue.isMarked()) {
                        if(!formulaValue.isKnown()) {

                            // Only the first unknown successor is pushed; this state is checked
                            // again after it and then reaches the next successor.
                            currentVerificationJob.localJobStack.push(stateName);
                            openStates++;
                            return false;
                        }

                        // A false successor also makes AU false for every state on the state
                        // stack.
                        if(formulaValue.isFalse()) {

                        //  --> label states on the local set

                            labelAU();
                            
                            return false;
                        }
                    } else {

                        // A marked successor closes a cycle through states that are all still
                        // open. With the default checkForValidLoop, such a cycle makes AU false
                        // for the whole stack.
                        if(checkForValidLoop(currentState, stateName, currentFormulaId)) {
                            
                            // We safely can label AU-expression
                            labelAU();

                        } else {
                            
                            // Nothing to label, model checking continues.
                        }
                        
                        return false;
                    }

                }

                // Every successor is known and none is false or marked, so AU holds here.
                stateSpace.setFormulaStatus(currentState,
                                            currentFormulaId,
                                            FormulaStatus.TRUE);

                // This state is on top of both stacks here, since all its successors have
                // finished. Two entries are removed, hence the count drops by 2.
                currentVerificationJob.stateStack.pop();
                currentVerificationJob.localJobStack.pop();
                openStates-=2;
                return false;
            }

            // The right child is known to be false, but the left child is not yet known.
            verificationJobs.push(new VerificationJob(
                    currentState, leftChild));
            openStates++;
            return true;

        }

        // The right child is unknown, so neither child has been used yet.
        verificationJobs.push(new VerificationJob(currentState, rightChild));
        openStates++;
        return true;

    }

    /**
     * Checks whether this is really a valid loop for the chosen CTL formula.
     *
     * @param currentState the state the check is done for
     * @param stateName the state on the stack there is a loop back to
     *
     * @param currentFormulaId the id of the current formula.
     * @return <code>true</code> if the loop is valid, <code>false</code> else.
     */
    protected boolean checkForValidLoop(final long currentState,
            final long stateName,
            final int currentFormulaId) {

        // The default accepts every loop, so any cycle back into the state stack labels AU false.
        return true;
    }

    /**
     * Hook run once per finished AU job, before the job is popped; does nothing here.
     */
    protected void reCreateStateSpace() {
        // Overridden in subclasses.
    }

    /**
     * Sets AU false for every state on the state stack and drops the pending local entries, which
     * ends the current AU search. Each removed entry is subtracted from openStates.
     */
    private final void labelAU() {

        final int currentFormulaId = currentVerificationJob.subFormula.formulaElementID;

        while(!currentVerificationJob.stateStack.empty()) {
            
            final long stateName = currentVerificationJob.stateStack.pop().longValue();
            openStates--;

            stateSpace.setFormulaStatus(stateName, currentFormulaId, FormulaStatus.FALSE);

        }

        openStates -= currentVerificationJob.localJobStack.size();
        currentVerificationJob.localJobStack.clear();
    }

    /**
     * Checks the local formula. Is called if the local node of the formula
     * tree is a node with the type EU.
     *
     *        1. Prepare the local stacks of the current job on its first visit.
     *        2. Call checkEU on the top of the local job stack until the
     *           stack is empty or a new global job was pushed.
     *        3. If a new global job was pushed, control returns to
     *           {@link #check()}.
     *        4. Otherwise all states left on the state stack are set
     *           to false and the job is popped.
     */

    private final void eU() throws InterruptedException {

        // Prepare the local stacks on the first visit.
        if(currentVerificationJob.localJobStack == null) {

            // Same one-time setup and count as in aU.
            currentVerificationJob.prepareStacks();

            openStates++;

        }

        while(!currentVerificationJob.localJobStack.empty()) {

            // Termination was invoked
            if(Thread.interrupted()) {
                throw new InterruptedException();
            }

            boolean newGlobalJob = checkEU(
                    currentVerificationJob.localJobStack.peek().longValue(),  // current state.
                    currentVerificationJob.subFormula
                    );

            if(newGlobalJob) {
                return;
            }

            stateSpace.setNumberOfStatesOpen(openStates);

        }

        // For all states in local marked states:
        while(!currentVerificationJob.stateStack.empty()) {
            // The local search ended without finding a goal, so every state still marked on the
            // state stack gets EU false.
            final long t = currentVerificationJob.stateStack.pop().longValue();

            openStates--;

            stateSpace.setFormulaStatus(t,
                    currentVerificationJob.subFormula.formulaElementID,
                    FormulaStatus.FALSE);

        }

        verificationJobs.pop();
        openStates--;

    }  // Control returns to the 'check' method.

    /**
     * Checks a single state of the local job stack for an EU node.
     *
     *        1. If a child's status is unknown, push a global job for it
     *           and return true.
     *        2. If the right child is true, this state is a goal state
     *           and the path to it is labelled via labelEU.
     *        3. If the left child is false, EU is false in this state.
     *        4. Otherwise mark the state and examine its unmarked successors:
     *           an unknown one is pushed on the local stack, a true one is
     *           a goal state. If none is left, the state is popped.
     *
     * @return <code>true</code> if a new global job was pushed.
     */
    private final boolean checkEU(final long currentState,
                                  final CtlSubformula currentNode) throws InterruptedException {

        final CtlSubformula leftChild  = currentNode.leftChild;
        final CtlSubformula rightChild = currentNode.rightChild;

        final int currentFormulaId  = currentNode.formulaElementID;

        FormulaStatus rightFormulaValue = stateSpace.getSubformulaStatus(
                                                            currentState,
                                                            rightChild.formulaElementID);

        if(rightFormulaValue.isKnown()) {

            if(rightFormulaValue.isTrue()) {

                // A goal state is only marked here; labelEU's second search sets TRUE along the
                // path to it.
                stateSpace.setFormulaStatus(currentState,
                                            currentFormulaId,
                                            FormulaStatus.MARKED_UNKNOWN);

                // labelEU's search stops when it reaches this state.
                currentVerificationJob.goalState = currentState;

                labelEU();

                return false;
            }

            final FormulaStatus leftFormulaValue = stateSpace.getSubformulaStatus(
                                                                currentState,
                                                                leftChild.formulaElementID);

            if(leftFormulaValue.isKnown()) {

                if(leftFormulaValue.isFalse()) {

                    // A state is pushed on the state stack only after this check, so only the
                    // local stack needs a pop.
                    stateSpace.setFormulaStatus(currentState,
                                                currentFormulaId,
                                                FormulaStatus.FALSE);

                    currentVerificationJob.localJobStack.pop();
                    openStates--;
                    return false;
                }

                if(!stateSpace.getSubformulaStatus(currentState,
                        currentFormulaId).isMarked()) {

                    stateSpace.setFormulaStatus(currentState,
                                                currentFormulaId,
                                                FormulaStatus.MARKED_UNKNOWN);

                    currentVerificationJob.stateStack.push(currentState);
                    openStates++;
                }

                final long[] successors = stateSpace.generateAndGetSuccessors(
                        currentState);

              
                for(final long stateName : successors) {

                    // Marked successors are already part of the current search and are skipped.
                    if(!stateSpace.getSubformulaStatus(stateName,
                            currentFormulaId).isMarked()) {

                        final FormulaStatus currentFormulaValue =
                                stateSpace.getSubformulaStatus(stateName, currentFormulaId);

                        if(!currentFormulaValue.isKnown()) {

                            // Push the state for evaluation.
                            currentVerificationJob.localJobStack.push(stateName);
                            openStates++;

                            return false;
                        }

                        // A successor already known to be true is also a goal state.
                        if(currentFormulaValue.isTrue()) {

                            stateSpace.setFormulaStatus(stateName,
                                                        currentFormulaId,
                                                        FormulaStatus.MARKED_UNKNOWN);

                            currentVerificationJob.goalState = stateName;
                                        
                            labelEU();
                            
                            return false;
                        }

                    }

                }

                
                // All unmarked successors are known and none is true. The state stays marked on
                // the state stack and is set false only if the whole search finds no goal.
                currentVerificationJob.localJobStack.pop();
                
                openStates--;

                return false;
            }

            // The right child is known to be false; the left child decides whether to continue
            // from this state.
            verificationJobs.push(new VerificationJob(
                    currentState, leftChild));
            
            openStates++;
            
            return true;
        }

        // The right child is unknown, so it is resolved first.
        verificationJobs.push(new VerificationJob(
                currentState, rightChild));
        openStates++;
        
        return true;
    }

    /**
     * Discards the current search and runs a second search from the job's own state with evalEU.
     * Each state it visits is set TRUE, until the goal state is reached.
     */
    private final void labelEU() throws InterruptedException {
        
        openStates -= currentVerificationJob.stateStack.size();     
        openStates -= currentVerificationJob.localJobStack.size(); 

        currentVerificationJob.stateStack.clear();                  
        currentVerificationJob.localJobStack.clear(); 

        // The new search starts at the job's state, counted as one local entry.
        currentVerificationJob.localJobStack.push(
                currentVerificationJob.state);
        
        openStates++;
        
        while(!currentVerificationJob.localJobStack.empty()) {

            if(Thread.interrupted()) {
                throw new InterruptedException();
            }
            
            // Stops as soon as evalEU reports reaching the goal state; the stacks are then cleaned
            // up below.
            final boolean goalReached = evalEU(currentVerificationJob.localJobStack.peek().longValue(), currentVerificationJob.subFormula);
            
            if(goalReached)
                break;
        }
                 
        // Only DFS numbers are dropped for the states left here; their status stays as evalEU set
        // it.
        while(!currentVerificationJob.stateStack.empty()) {
            
            final long t = currentVerificationJob.stateStack.pop().longValue();
            
            openStates--;
            
            currentVerificationJob.dfsNumbers.remove(t);
            
        }
        
        openStates -= currentVerificationJob.localJobStack.size();
                currentVerificationJob.localJobStack.clear(); 
    }
    
    /**
     * One step of the second EU search. It numbers states in visiting order and keeps in min the
     * lowest number reachable. States of a strongly connected component without the goal are set
     * back to false when the search leaves the component's root.
     */
    private final boolean evalEU(final long currentState, 
                                 final CtlSubformula currentNode) {
        
        final int currentFormulaID = currentNode.formulaElementID;
       
        // Set all states on this run to TRUE
        // thus avoiding expensive re-evaluation.
        stateSpace.setFormulaStatus(currentState, currentFormulaID, FormulaStatus.TRUE);
        
        // A goal state keeps the TRUE just set. The caller clears the stacks, so no counters are
        // updated here.
        if(currentState == currentVerificationJob.goalState) {
            
            // We have found the goal state for our current local task!
            return true;

            // Note, that we do not need to change any of the data structures
            // marked above (like # of open states or set dfs numbers),
            // since the dfs is completely aborted from here on.
            
        }
            
       int min = 0;
       
       // Calculate dfs number if not present already.
       if(!currentVerificationJob.dfsNumbers.containsKey(currentState)) {
           
           // The counter is incremented before it is stored, so each newly numbered state gets a
           // number one above the previous one.
           currentVerificationJob.dfs++;
           currentVerificationJob.dfsNumbers.put(currentState, currentVerificationJob.dfs);
           currentVerificationJob.stateStack.push(currentState);
           openStates++;
                
           min = currentVerificationJob.dfs;
           
       } else {
           
           // On a revisit, min starts from the stored value, which may already be lowered by
           // earlier successors.
           min = currentVerificationJob.dfsNumbers.get(currentState);
           
       }

       // Generate all successor states and try to mark them.
       final long[] successors = stateSpace.generateAndGetSuccessors(currentState);

       states : for(final long stateName : successors) {
       
           int m = 0;
           
           if(currentVerificationJob.dfsNumbers.containsKey(stateName)) {

               // Numbered and not marked?
               if(!stateSpace.getSubformulaStatus(stateName, currentFormulaID).isMarked()) {
               
                   // We have visited this state before!
                   
                   
                   m = currentVerificationJob.dfsNumbers.get(stateName);
               
                   // Numbers are only ever taken from the incremented counter, and this guard
                   // ignores anything not above 0.
                   if (m > 0 && m < min) {
                       min = m;
                   }
               
                  // Numbered successors only lower min and are never explored again.
                  continue states;
               }
           }

           // Unmarked successors are already decided or outside the search and are skipped.
           if(!stateSpace.getSubformulaStatus(stateName, currentFormulaID).isMarked()) {
               continue states;
           }

           // This successor is not numbered yet and still marked: explore it next.
           currentVerificationJob.localJobStack.push(stateName);
           // Only one successor is explored at a time; this state is revisited after it and then
           // reads its number.
           openStates++;
                   
           return false;
       }
       
       
       // No unexplored successors left.
       
       if(currentVerificationJob.dfsNumbers.get(currentState) == min) {
           
           // currentState is the root of its SCC.
           
           // Pop the states of this SCC, in which no
           // goal state is contained, from the stack.
           
           long t = currentVerificationJob.stateStack.peek();
           
           // Example: A is numbered 1 and B is numbered 2, with B leading back to A. B gets min 1
           // and is not a root. A then has min 1, equal to its own number, so A pops B and then
           // itself. Both are set false.
           while(t != currentState) {
               
               t = currentVerificationJob.stateStack.pop();
              
               openStates--;
               
               currentVerificationJob.dfsNumbers.remove(t);
               
               // Overwrites the TRUE set when the state was visited, since no goal is reachable
               // from this component.
               stateSpace.setFormulaStatus(t, currentFormulaID, FormulaStatus.FALSE);
               
               t = currentVerificationJob.stateStack.peek();
               
           }
           
           
           // The loop stops with currentState on top, so this pop removes exactly it.
           currentVerificationJob.stateStack.pop(); // removes s
           openStates--;
           currentVerificationJob.dfsNumbers.remove(currentState);
           stateSpace.setFormulaStatus(currentState, currentFormulaID, FormulaStatus.FALSE);
           
       } else {
           
           // Update
           currentVerificationJob.dfsNumbers.put(currentState, min);
        
       }
       
       
       // This state is done for this search; its parent on the local stack continues next.
       currentVerificationJob.localJobStack.pop();
       openStates--;
       
       return false;
       
    }

}
