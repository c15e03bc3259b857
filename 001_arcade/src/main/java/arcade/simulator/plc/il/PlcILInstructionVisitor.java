package arcade.simulator.plc.il;

/**
 * Interface to visit all IL instructions.
 * 
 * For simplify multiple implementation, an implementation of this interface
 * is {@link PlcCompactILInstructionVisitor}. 
 * For more detail have a look into this class.
 */
public interface PlcILInstructionVisitor {
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Load}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Load instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.LoadNegative}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.LoadNegative instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Store}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Store instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.StoreNegative}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.StoreNegative instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Set}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Set instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Reset}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Reset instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Move}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Move instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Add}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Add instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Sub}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Sub instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Mul}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Mul instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Div}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Div instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Mod}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Mod instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Not}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Not instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.And}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.And instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.AndNot}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.AndNot instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Or}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Or instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.OrNegative}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.OrNegative instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Xor}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Xor instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.XorNegative}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.XorNegative instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.GreaterThan}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.GreaterThan instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.GreaterEqual}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.GreaterEqual instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Equals}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Equals instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.LessEqual}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.LessEqual instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.LessThan}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.LessThan instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.NotEqual}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.NotEqual instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.ShiftLeft}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.ShiftLeft instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.ShiftRight}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.ShiftRight instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.RotateLeft}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.RotateLeft instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.RotateRight}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.RotateRight instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Jump}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Jump instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.JumpConditional}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.JumpConditional instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.JumpConditionalNegative}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.JumpConditionalNegative instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Absolute}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Absolute instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.SquareRoot}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.SquareRoot instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.LogE}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.LogE instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Log10}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Log10 instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Exp}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Exp instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Expt}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Expt instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Sin}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Sin instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Cos}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Cos instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Tan}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Tan instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Asin}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Asin instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Acos}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Acos instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Atan}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Atan instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Select}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Select instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Max}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Max instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Min}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Min instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Limit}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Limit instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Multiplex}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Multiplex instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.AnyToAny}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.AnyToAny instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Length}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Length instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Left}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Left instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Right}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Right instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Mid}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Mid instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Concatenate}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Concatenate instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Insert}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Insert instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Delete}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Delete instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Replace}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Replace instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Find}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Find instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Empty}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Empty instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.SizeOf}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.SizeOf instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Truncate}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Truncate instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Address}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Address instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Nesting}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Nesting instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.FunctionCall}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.FunctionCall instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Call}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Call instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Return}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Return instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.ReturnConditional}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.ReturnConditional instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.ReturnConditionalNegative}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.ReturnConditionalNegative instruction);
	
	/**
	 * visits instruction of type {@link PlcILInstruction.Time}
	 * @param instruction
	 */
	public void visit(PlcILInstruction.Time instruction);
	
	

}
