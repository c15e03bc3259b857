/*
 * Holds one path state for concolic exploration of a PLC program: concrete variable values, a
 * parallel array of Z3 expressions, an optional path constraint, the pending and last branch
 * decisions, and why execution stopped. Return addresses and function blocks sit on two lists used
 * as stacks whose top is index 0, so push and pop both work at the head. calcHash folds the
 * concrete values, the call stack and the pending decision into one number and caches it for
 * getHash. copy builds an independent context so that a branch can be explored without changing
 * the original.
 */
package arcade.simulator.plc.analyses.concolic_testing.states;

import arcade.simulator.plc.PlcVariable.GenericIRFunctionBlock;
import arcade.simulator.plc.analyses.concolic_testing.BranchUnlessValue;
import arcade.simulator.plc.analyses.concolic_testing.simulator.BreakReason;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.statespace.HashStructure;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ConcolicContext {

	int cycleNum;
	/**
	 * Empty until setConstraints gets a non-null value; getConstraints throws
	 * NoSuchElementException when empty, so check hasConstraints first.
	 */
	Optional<BoolExpr> constraints;
	SymbolicState ss;
	ConcreteState cs;
	/**
	 * Kept free of duplicates by addNonLinearities, which compares elements with equals.
	 */
	List<Expr> nonLinearities;
	/**
	 * One map per entry, picked by its position n in getBackup.
	 */
	List<Map<Expr,Expr>> concreteBackup;
	/**
	 * Empty after setNextInstruction(null); getNextInstruction then throws, so check
	 * hasNextInstruction first.
	 */
	private Optional<PlcIRInstruction> nextInstruction;
	BreakReason breakReason;
	private boolean isInitial;

	/**
	 * Index 0 holds the block pushed most recently, because pushBlock inserts at the head; throws
	 * IndexOutOfBoundsException when no block is stacked.
	 */
	public GenericIRFunctionBlock getTopFunctionBlock() {
		return this.fbStack.get(0);
	}

	private long hash;
	Optional<BranchUnlessValue> nextDecision;
	private Optional<BranchUnlessValue> lastDecision;
	private List<Integer> callStack;
	private boolean doBreak;
	private List<GenericIRFunctionBlock> fbStack;

	/**
	 * Only the return-address stack is checked, not the block stack.
	 */
	public boolean isCycleEnd() {
		return this.isStackEmpty();
	}

	/**
	 * The symbolic state gets as many slots as the concrete state, so the same index refers to the
	 * same variable in both; s must not be null.
	 */
	public ConcolicContext (ConcreteState s, PlcIRInstruction ins) {
		this.hash = 0;
		this.doBreak = false;
		this.cs = s;
		setNextInstruction(ins);
		this.fbStack = new ArrayList<>();
		this.callStack = new ArrayList<>();
		this.nextDecision = Optional.ofNullable(null);
		this.lastDecision = Optional.ofNullable(null);
		this.constraints = Optional.ofNullable(null);
		this.ss = new SymbolicState(s.values.length);
		this.fbStack = new ArrayList<>();
		this.nonLinearities = new ArrayList<>();
		this.concreteBackup = new ArrayList<>();
		this.cycleNum = 0;
	}

	public void addBackup(Map<Expr,Expr> m) {
		this.concreteBackup.add(m);
	}

	/**
	 * Returns null when e has no entry in the n-th map, and throws when n is outside the list.
	 */
	public Expr getBackup(Expr e, int n ) {
		return this.concreteBackup.get(n).get(e);
	}

	public List<Expr> getNonLinearities(){
		return this.nonLinearities;
	}

	public void addNonLinearities(List<Expr> l) {
		// Each element is checked against the list as it grows, so repeats inside l are also added
		// only once.
		l.forEach(e -> {
			if(!nonLinearities.contains(e)) {
				nonLinearities.add(e);
			}
		});;
	}

	public void removeNonLinearity(Expr e) {
		this.nonLinearities.remove(e);
	}

	public void setCycleNum(int n) {
		this.cycleNum = n;
	}

	public int getCycleNum() {
		return this.cycleNum;
	}

	public void setNextDecision(BranchUnlessValue v) {
		this.nextDecision = Optional.of(v);
	}

	/**
	 * Throws when no decision is pending; check hasNextDecision first.
	 */
	public BranchUnlessValue getNexDecision() {
		return this.nextDecision.get();
	}

	/**
	 * Returns the value cached by the last calcHash, or 0 if calcHash has not run on this object.
	 */
	public long getHash() {
		return this.hash; 
	}

	public GenericIRFunctionBlock popBlock() {
		return this.fbStack.remove(0);
	}

	public void pushBlock(GenericIRFunctionBlock fb) {
		this.fbStack.add(0, fb);
	}

	public boolean hasNextDecision() {
		return this.nextDecision.isPresent();
	}

	public PlcIRInstruction getNextInstruction() {
		return this.nextInstruction.get();
	}

	public void setNextInstruction(PlcIRInstruction nextInstruction) {
		this.nextInstruction =  Optional.ofNullable(nextInstruction);
	}

	public void setConcreteState(ConcreteState s) {
		this.cs = s;
	}

	public boolean isInitial() {
		return isInitial;
	}

	public void setInitial(boolean isInitial) {
		this.isInitial = isInitial;
	}

	public ConcreteState getConcreteState() {
		return this.cs;
	}

	/**
	 * Each return address takes four bytes, low byte first, and one extra byte marks the pending
	 * decision; a stack [5] with no decision gives bytes 05 00 00 00 'S', and an empty stack gives
	 * the marker byte alone.
	 */
	public long calcHash() {
		byte[] arr = new byte[callStack.size() * Integer.BYTES + 1];
		for (int i = 0; i < callStack.size(); i++) {
			for (int j = 0; j < Integer.BYTES ; j++) {
				arr[i*Integer.BYTES + j] = (byte) ((callStack.get(i) >>> j*8) & 0xff);
			}
		}

		// last byte marks the pending decision
		if(!this.nextDecision.isPresent()) {
			arr[arr.length - 1] = 'S';
		} else {
			if(this.nextDecision.get().equals(BranchUnlessValue.BFALSE)) {
				arr[arr.length - 1] = 'Y';
			} else {
				arr[arr.length - 1] = 'a';
			}
		}

		// The symbolic state, constraints and block stack do not affect the hash.
		long res = HashStructure.calcHash(this.cs.calcHash(), arr); 
		this.hash = res;
		return this.hash; 
	}

	/**
	 * Compares only concrete values and return addresses. Because it takes a ConcolicContext
	 * rather than Object, collections that call Object.equals do not use it.
	 */
	public boolean equals(ConcolicContext cc) {
		if(cc.cs.equals(this.cs) && cc.callStack.equals(this.callStack)) {
			return true;
		}
		return false;

	}

	/**
	 * Requires a next instruction, since getNextInstruction throws otherwise. The concrete and
	 * symbolic arrays are new, but the lists are copied shallowly, so blocks, expressions and
	 * backup maps are shared. The pending decision, the last decision and the hash are not copied,
	 * so the result has no decision and a hash of 0.
	 */
	public ConcolicContext copy() {
		ConcolicContext result =  new ConcolicContext(this.getConcreteState().copy(), this.getNextInstruction());
		result.fbStack.addAll(this.fbStack);
		result.nonLinearities.addAll(this.nonLinearities);
		result.concreteBackup.addAll(this.concreteBackup);
		// Replaces the empty symbolic state that the constructor built.
		result.setSymbolicState(this.ss.copy());
		if(this.hasConstraints()) {
			result.setConstraints(this.getConstraints());
		}
		result.setInitial(this.isInitial);
		result.callStack.addAll(this.callStack);
		result.setCycleNum(this.cycleNum);
		result.setBreak(this.doBreak);
		result.setReason(this.breakReason);
		return result;
	}


	@Override
	public String toString() {
		String res = "";
		res = res + cs.toString() + "; ";
		// Prints the Optional wrapper, not just the instruction.
		res = res + nextInstruction.toString() + "; ";
		res = res + this.nextDecision ;
		res = res + "; " + this.callStack.toString();
		return res;
	}

	public void pushReturnAddress(int n) {
		this.callStack.add(0, n);
	}

	public Integer popReturnAddress() {
		return this.callStack.remove(0);
	}

	public boolean hasNextInstruction() {
		return this.nextInstruction.isPresent();
	}

	public boolean isStackEmpty() {
		return this.callStack.isEmpty();
	}

	public BranchUnlessValue getLastDecision() {
		return this.lastDecision.get();
	}

	public void setLastDecision(BranchUnlessValue lastDecision) {
		this.lastDecision = Optional.of(lastDecision);
	}

	public boolean hasLastDecision() {
		return this.lastDecision.isPresent();
	}

	/**
	 * Writes straight into the shared symbolic array; p must be below its slot count.
	 */
	public void setExpr(int p, Expr e) {
		this.ss.expressions[p] = e;
	}

	public void setConstraints(BoolExpr expr) {
		this.constraints = Optional.ofNullable(expr);
	}

	public Expr getExpr(int p) {
		return this.ss.expressions[p]; 
	}

	public BoolExpr getConstraints() {
		return this.constraints.get();
	}


	public SymbolicState getSymbolicState() {
		return ss;
	}

	public void setSymbolicState(SymbolicState ss) {
		this.ss = ss;
	}

	public boolean hasConstraints() {
		return this.constraints.isPresent();
	}

	public void setBreak(boolean b) {
		this.doBreak = b; 
	}

	public void setReason(BreakReason br) {
		this.breakReason = br; 
	}

	public BreakReason getReason() {
		return this.breakReason; 
	}

	public boolean getBreak() {
		return this.doBreak; 
	}

	/**
	 * Returns the live list, so changes to it change this context.
	 */
	public List<GenericIRFunctionBlock> getFBStack() {
		return this.fbStack;
	}

	public void pushAllBlocks(List<GenericIRFunctionBlock> blocks) {
		// Appends at the tail, which is the bottom of the stack, so the blocks are under any
		// already pushed.
		this.fbStack.addAll(blocks);		
	}

	public List<Map<Expr, Expr>> getBackup() {
		return this.concreteBackup;
	}

	public void setBackup(List<Map<Expr, Expr>> backup) {
		this.concreteBackup = backup;		
	}

}
