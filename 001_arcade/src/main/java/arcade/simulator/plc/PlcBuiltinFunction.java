/*
 * Defines builtin REAL functions whose effect in abstract analysis is given only by a
 * TransferFunction.Function that maps the parameter's abstract value to a result. The constructor
 * registers the single input IN and the return type, and the static factories log, sqrt, exp, sin
 * and cos supply the function for each builtin. createInstance yields an instance whose code is a
 * TransferFunction from IN into the member named as the instance, followed by a Return, placed at
 * the hardware's current last instruction offset.
 */
package arcade.simulator.plc;

import static arcade.simulator.plc.PlcElementaryType.REAL;

import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcOperand.VarRef;
import arcade.simulator.plc.PlcVariable.GenericIRFunctionBlock;
import arcade.simulator.plc.abstractiondomain.AbstractValue;
import arcade.simulator.plc.abstractiondomain.FloatInterval;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRGenericInstructionVisitor;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.st.PlcIRInstruction.Return;
import arcade.simulator.plc.st.PlcIRInstruction.TransferFunction;

import java.util.Vector;
import java.util.function.DoubleUnaryOperator;

/** Builtin functions that return code in terms of IR.
 *
 */
public class PlcBuiltinFunction extends ProgramOrganizationUnit {
	/**
	 * domain is the type of the single input IN and codomain the return type handed to the
	 * superclass.
	 */
	public PlcType domain, codomain;
	/** The transfer function applied to the input parameter. */
	public TransferFunction.Function func;
	
	/** Constructor of builtin functions.
	 *  
	 *  @param program  The program this function shall be part of.
	 *  @param name  Name of the function.
	 *  @param domain  Parameter type for the function.
	 *  @param codomain  Return type of the function.
	 *  @param func  The transfer function to apply in case of specific caller positions.
	 * 
	 **/
	public PlcBuiltinFunction(PlcProgram program, String name, PlcType domain, PlcType codomain, TransferFunction.Function func) {
		super(program, codomain, name, PlcSourcePosition.internalSourcePosition);
		// IN is the only parameter, an INPUT at position 0; the instance code reads its argument
		// from this name.
		addIO(StorageClass.INPUT, domain, "IN", PlcSourcePosition.internalSourcePosition, 0);
		this.domain = domain;
		this.codomain = codomain;
		this.func = func;
		
		setAttributes(ATTR_STATIC_ANALYSIS_CONTEXT_SENSITIVE);
	}
	
	/************* builtin functions *************/
	
	public static TransferFunction.Function widenFromInterval = new TransferFunction.Function() {
		@Override
		public AbstractValue call(PlcOperand.LValue lhs, AbstractValue domain, AbstractValue param) {
			// Rebuilds the parameter's interval in the domain of the target variable; only a plain
			// variable reference works as target, and any other lvalue raises AssertionError.
			if(lhs instanceof PlcOperand.VarRef) {
				PlcVariable var = ((PlcOperand.VarRef)lhs).getVar();
				return domain.fromInterval(param.toInterval(), var);
			}
			else {
				throw new AssertionError("fromInterval() and LHS is not a variable");
			}
		}
		
		public String toString() {
			return "widen_from_interval";
		}
	};
	
	/**
	 * Mapping only the two bounds gives the exact image just for an increasing operator, such as
	 * any logarithm with a base above one.
	 */
	static PlcBuiltinFunction log(String logName, PlcProgram program, DoubleUnaryOperator log) {
		return new PlcBuiltinFunction(program, logName, PlcType.fromElementaryType(REAL), PlcType.fromElementaryType(REAL), new TransferFunction.Function() {
			@Override
			public AbstractValue call(PlcOperand.LValue lhs, AbstractValue domain, AbstractValue param) {
				// Bottom and top REAL values pass through unchanged, so no bounds are read from
				// them.
				if (param.isBottomElement() || param.isTopElement(PlcType.fromElementaryType(REAL)))
					return param;

				FloatInterval interval = param.toFloatInterval();
				double lower = interval.getLowerBound();
				double upper = interval.getUpperBound();

				// RuntimeError: value < 0
				if (lower < 0) {
					// Any possibly negative input gives top, covering the runtime error case; for
					// example [-1, 4] yields top rather than a partial interval.
					return param.getTopElement(PlcType.fromElementaryType(REAL));
				}
				// RuntimeError: value == 0 and 0 is not excluded
				if (lower == 0 && !interval.getLeftOpenness()) {
					return param.getTopElement(PlcType.fromElementaryType(REAL));
				}

				// Each bound keeps its openness; for (0, 1] the open lower bound becomes log(0),
				// which for Math.log is negative infinity.
				return param.fromFloatInterval(new FloatInterval(log.applyAsDouble(lower), log.applyAsDouble(upper), interval.getLeftOpenness(), interval.getRightOpenness()));
			}

			@Override
			public String toString() {
				return logName;
			}
		});
	}
	static PlcBuiltinFunction sqrt(PlcProgram program) {
		return new PlcBuiltinFunction(program, "sqrt", PlcType.fromElementaryType(REAL), PlcType.fromElementaryType(REAL), new TransferFunction.Function() {
			@Override
			public AbstractValue call(PlcOperand.LValue lhs, AbstractValue domain, AbstractValue param) {
				if (param.isBottomElement() || param.isTopElement(PlcType.fromElementaryType(REAL)))
					return param;

				FloatInterval interval = param.toFloatInterval();
				double lower = interval.getLowerBound();
				double upper = interval.getUpperBound();

				// RuntimeError: value < 0
				if (lower < 0)
					return param.getTopElement(PlcType.fromElementaryType(REAL));

				// For example [4, 9] becomes [2, 3]; a lower bound of 0, open or closed, is kept
				// because sqrt(0) is defined.
				return param.fromFloatInterval(new FloatInterval(Math.sqrt(lower), Math.sqrt(upper), interval.getLeftOpenness(), interval.getRightOpenness()));
			}

			@Override
			public String toString() {
				return "sqrt";
			}
		});
	}
	static PlcBuiltinFunction exp(PlcProgram program) {
		return new PlcBuiltinFunction(program, "exp", PlcType.fromElementaryType(REAL), PlcType.fromElementaryType(REAL), new TransferFunction.Function() {
			@Override
			public AbstractValue call(PlcOperand.LValue lhs, AbstractValue domain, AbstractValue param) {
				// Only bottom returns early; exp is defined on all reals, so no range check
				// precedes the mapping, and [0, 1] becomes [1, e].
				if(param.isBottomElement())
					return param;

				FloatInterval interval = param.toFloatInterval();
				double lower = interval.getLowerBound();
				double upper = interval.getUpperBound();
				return param.fromFloatInterval(new FloatInterval(Math.exp(lower), Math.exp(upper), interval.getLeftOpenness(), interval.getRightOpenness()));
			}

			@Override
			public String toString() {
				return "exp";
			}
		});
	}

	/**
	 * Apart from bottom and top, the parameter's value is ignored: any other input maps to the
	 * closed interval [lower, upper], which sin and cos use with [-1, 1].
	 */
	static TransferFunction.Function fromFloatInterval(String name, double lower, double upper) {
		return new TransferFunction.Function() {
			@Override
			public AbstractValue call(PlcOperand.LValue lhs, AbstractValue domain, AbstractValue param) {
				if (param.isBottomElement() || param.isTopElement(PlcType.fromElementaryType(REAL))) {
					return param;
				}
				else {
					return param.fromFloatInterval(new FloatInterval(lower, upper, false, false));
				}
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	static PlcBuiltinFunction sin(PlcProgram program) {
		return new PlcBuiltinFunction(program, "sin", PlcType.fromElementaryType(REAL), PlcType.fromElementaryType(REAL), fromFloatInterval("sin", -1.0, 1.0));
	}
	static PlcBuiltinFunction cos(PlcProgram program) {
		return new PlcBuiltinFunction(program, "cos", PlcType.fromElementaryType(REAL), PlcType.fromElementaryType(REAL), fromFloatInterval("cos", -1.0, 1.0));
	}
	
	/************* instantiation *************/
	
	public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos) {
		return new PlcBuiltinFunctionInstance(hardware, this, instanceName);
	}
	
	/** Builtin function instance. These contain only the call to the transfer function followed by a return.
	 *  The IN and OUT variables are defined as in the class.
	 */
	public static class PlcBuiltinFunctionInstance extends GenericIRFunctionBlock {
		
		PlcBuiltinFunctionInstance(PlcGenericHardware hardware, PlcBuiltinFunction type, String name) {
			super(hardware, type, name, PlcSourcePosition.internalSourcePosition);
			// code -- calls the transfer function
			entryOffset = hardware.getLastInstructionOffset();
			instructions = new Vector<PlcIRInstruction>();
			// The result is written to the member whose name equals this instance's name, computed
			// from IN by the type's function.
			instructions.add(new TransferFunction(new VarRef(getMemberByName(name)), new VarRef(getMemberByName("IN")), type.func));
			instructions.add(new Return(PlcSourcePosition.internalSourcePosition));
			instrVisitor = new PlcIRGenericInstructionVisitor(hardware);
			hardware.setLastInstructionOffset(entryOffset + instructions.size());
		}
		
	}
}
