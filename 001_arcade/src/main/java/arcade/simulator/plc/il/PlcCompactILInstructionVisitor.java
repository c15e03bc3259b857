package arcade.simulator.plc.il;

/**
 * <b> IL Instruction visitor which implements all visit method. </b>
 * 
 * Class already implemented the {@link PlcILInstructionVisitor} and every visit
 * methods are implemented and assert (if desired) if the method is used.
 * Extending class just implement the needed visit methods <br>
 * <br>
 * For debugging and identifing faults, this class performes {@link AssertionError} on every <br>
 * visit method, which means that the method hasn't been implemented yet. This could be <br>
 * switched of in the constructor using the {@link PlcCompactILInstructionVisitor#unimplementedThrowAssertionError}
 * variable. <br>
 */
public abstract class PlcCompactILInstructionVisitor implements PlcILInstructionVisitor {
	
	// toggle to switch an assertionError on call of an visit method while class extending
	// hsan't been implemented by its own.
	protected boolean unimplementedThrowAssertionError;
	
	// true if assertions are disabled for this class, so no AssertionError is thrown
	private static final boolean assertionsOff = !PlcCompactILInstructionVisitor.class.desiredAssertionStatus();
	
	//init method to set unimplemented assertion.
	protected abstract void init();
	
	/**
	 * init runs inside this constructor, before any field initializer or constructor body of a
	 * subclass. A subclass's init must not depend on its own fields being set yet. Because
	 * unimplementedThrowAssertionError has no initializer here, the value init assigns is kept. A
	 * subclass that never assigns it keeps false, and every visit it does not override returns
	 * without effect.
	 */
	public PlcCompactILInstructionVisitor() {
		this.init();
	}


	/**
	 * Visit a {@link PlcILInstruction#Load} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Load instruction) {
		// Every default visit below follows this pattern. It throws only when two conditions hold:
		// the flag was turned on by the subclass, and assertions were enabled for this class when
		// it was loaded. Otherwise the call returns and the instruction has no effect. The status
		// checked is that of PlcCompactILInstructionVisitor itself. Enabling assertions only for a
		// subclass's class or package does not arm the check unless it also covers this class. The
		// error carries no message, so the stack trace is what shows which overload was hit.
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#LoadNegative} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.LoadNegative instruction) {
		// The negated forms (LoadNegative, StoreNegative, OrNegative, XorNegative, AndNot) each
		// have their own overload. Overriding the plain form does not cover its negated variant.
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Store} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Store instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#StoreNegative} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.StoreNegative instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Set} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Set instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Reset} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Reset instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Move} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Move instruction) {
		// Move has no connection to Load or Store here. Each must be overridden on its own to have
		// any effect.
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Add} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Add instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Sub} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Sub instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Mul} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Mul instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Div} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Div instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Mod} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Mod instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Not} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Not instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#And} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.And instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#AndNot} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.AndNot instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Or} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Or instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#OrNegative} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.OrNegative instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Xor} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Xor instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#XorNegative} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.XorNegative instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#GreaterThan} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.GreaterThan instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#GreaterEqual} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.GreaterEqual instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Equals} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Equals instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#LessEqual} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.LessEqual instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#LessThan} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.LessThan instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#NotEqual} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.NotEqual instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#ShiftLeft} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.ShiftLeft instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#ShiftRight} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.ShiftRight instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#RotateLeft} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.RotateLeft instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#RotateRight} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.RotateRight instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Jump} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Jump instruction) {
		// Left unoverridden, an unconditional jump does nothing whenever the check above is off. A
		// visitor that needs jumps to take effect has to override this overload and both
		// conditional variants below.
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#JumpConditional} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.JumpConditional instruction) {
		// Separate overload from JumpConditionalNegative. Overriding one leaves the other on the
		// default, which may silently ignore it.
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#JumpConditionalNegative} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.JumpConditionalNegative instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Absolute} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Absolute instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#SquareRoot} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.SquareRoot instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#LogE} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.LogE instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Log10} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Log10 instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Exp} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Exp instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Expt} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Expt instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Sin} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Sin instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Cos} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Cos instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Tan} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Tan instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Asin} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Asin instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Acos} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Acos instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Atan} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Atan instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Select} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Select instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Max} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Max instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Min} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Min instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Limit} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Limit instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Multiplex} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Multiplex instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#AnyToAny} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.AnyToAny instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Length} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Length instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Left} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Left instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Right} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Right instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Mid} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Mid instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Concatenate} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Concatenate instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Insert} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Insert instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Delete} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Delete instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Replace} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Replace instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Find} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Find instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Empty} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Empty instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#SizeOf} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.SizeOf instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Truncate} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Truncate instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Address} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Address instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Nesting} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Nesting instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#FunctionCall} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.FunctionCall instruction) {
		// FunctionCall and Call are distinct overloads with the same default. Overriding only one
		// leaves the other silently ignored when the check is off.
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Call} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Call instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Return} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Return instruction) {
		// Return, ReturnConditional and ReturnConditionalNegative are three separate overloads. A
		// visitor that handles returns has to override each, or the missing forms fall back to the
		// no-op default.
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#ReturnConditional} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.ReturnConditional instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#ReturnConditionalNegative} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.ReturnConditionalNegative instruction) {
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

	/**
	 * Visit a {@link PlcILInstruction#Time} instruction.
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Time instruction) {
		// Last overload. Every instruction type declared in PlcILInstructionVisitor has a default
		// here, so a new type added to the interface needs a matching default in this class or
		// every concrete subclass fails to compile.
		if(unimplementedThrowAssertionError)
			if (!assertionsOff)
				throw new AssertionError();
	}

}
