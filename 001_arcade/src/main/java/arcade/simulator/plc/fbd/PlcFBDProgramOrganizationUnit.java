/*
 * Holds a function-block-diagram program unit (its calls, I/O variables, forwards and evaluation
 * order) and turns it into a flat list of IR instructions when an instance is created.
 * FunctionBlockFBD walks the evaluation order once. Inline functors are folded into operands kept
 * in a map. Other functions become a call plus a copy of the return value into a fresh temporary.
 * Function block instances become calls on the member of the same name. getInputFor resolves each
 * input by following the incoming forward to its source and looking in those maps, so a source has
 * to be visited before the nodes it feeds. Output and in/out variables are then assigned, and a
 * return ends the listing.
 */
package arcade.simulator.plc.fbd;

import arcade.exceptions.PlcFileException;
import arcade.parser.plc.ParserError;
import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRGenericInstructionVisitor;
import arcade.simulator.plc.st.PlcIRInstruction;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;
import arcade.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PlcFBDProgramOrganizationUnit extends ProgramOrganizationUnitWithScope {
    protected PlcNamespace.Scope namespace;
    protected List<FunctionBlockCall> functionBlockCalls = new ArrayList<>();

    protected List<FunctionBlockDiagramIOVariable> ioVariables = new ArrayList<>();

    /**
     * Has to be set before createInstance, because the FunctionBlockFBD constructor iterates it
     * directly.
     */
    protected Iterable<FunctionBlockCall> evaluationOrder;

    protected List<VariableForward> variableForwards = new ArrayList<>();

    public PlcFBDProgramOrganizationUnit(PlcProgram p, PlcNamespace.Scope namespace, String pouname, ProgramOrganizationUnit.Type pouType, PlcSourcePosition sp) {
		super(p, pouname, pouType, sp);
		this.namespace = namespace;
	}

	public PlcFBDProgramOrganizationUnit(PlcProgram p, PlcNamespace.Scope namespace, PlcType result, String pouname, PlcSourcePosition sp) {
		super(p, result, pouname, sp);
		this.namespace = namespace;
	}

	public void setFunctionBlockCalls(List<FunctionBlockCall> calls) {
		this.functionBlockCalls = calls;
	}

	public void setIOVariables(List<FunctionBlockDiagramIOVariable> ioVariables) {
		this.ioVariables = ioVariables;
	}

	public List<FunctionBlockDiagramIOVariable> getIOVariables() {
		return ioVariables;
	}

	public void setEvaluationOrder(Iterable<FunctionBlockCall> evaluationOrder) {
		this.evaluationOrder = evaluationOrder;
	}

	public Iterable<FunctionBlockCall> getEvaluationOrder() {
	    return evaluationOrder;
	}

	public void setVariableForwards(List<VariableForward> variableForwards) {
		this.variableForwards = variableForwards;
	}

	@Override
	public PlcVariable createInstance(PlcGenericHardware hw, String pouname, PlcSourcePosition position) {
		return new FunctionBlockFBD(hw, this, pouname, position);
	}

	public static class FunctionBlockFBD extends PlcVariable.GenericIRFunctionBlock {
		
		/**
		 * Results of inline functors, read in place of a call by any node that consumes them.
		 */
		private Map<FunctionBlockCall, PlcOperand> inLineFunctionOperandMap;
		/**
		 * The temporary that holds each function call's copied return value.
		 */
		private Map<FunctionBlockCall, PlcOperand> functionsOutputMap;
		
		int temporaryVariableCounter;
		Vector<PlcVariable> temporaryVariables;

		public FunctionBlockFBD(PlcGenericHardware hw, PlcFBDProgramOrganizationUnit type, String name, PlcSourcePosition position) {
			super(hw, type, name, position);
			this.instructions = new Vector<PlcIRInstruction>();
			this.inLineFunctionOperandMap = new HashMap<FunctionBlockCall, PlcOperand>();
			this.temporaryVariableCounter = 0;
			this.temporaryVariables = new Vector<PlcVariable>();
			this.functionsOutputMap = new HashMap<FunctionBlockCall, PlcOperand>();

			// The walk order matters: getInputFor can find a call's result in the maps only if
			// that call was visited earlier.
			for (FunctionBlockDiagramNode node : type.evaluationOrder) {
				if (node instanceof FunctionBlockCall) {
					FunctionBlockCall fbCall = (FunctionBlockCall)node;
					ProgramOrganizationUnit template = fbCall.getTemplate();
					ProgramOrganizationUnit funType = null;
					Vector<PlcOperand> params = new Vector<PlcOperand>();
					// Functions go through this branch; anything else is treated as a function
					// block instance declared as a member of this unit.
					if (fbCall.getTemplate().getIdentifierClass().equals(PlcIdentifier.IdentifierClass.FUNCTION)) {
						// For these templates, inputs are gathered in the order of
						// getInputVariableNames; any other function keeps funType null and is
						// looked up by name below.
						if (template instanceof ProgramOrganizationUnit.TypeOverride || template instanceof ProgramOrganizationUnit.InlineFunctor) {
							for (String varName : fbCall.getInputVariableNames()) {
								PlcOperand input = getInputFor(fbCall, varName);
								params.add(input);
							}
							funType = template.asFunction();
							if (funType instanceof ProgramOrganizationUnit.TypeOverride) {
								// The typed variant is chosen from the second input's elementary
								// type, e.g. a function F whose second input is INT resolves to
								// F_INT; the result then falls through to the ordinary call path.
								if (params.size() < 2 || params.get(1) == null) {
									throw new ParserError.SyntaxFatal.UnsupportedError("too few parameters", position);
								}
								PlcType op = params.get(1).getType();
								PlcIdentifier ident = hw.getProgram().getGlobalNamespace().lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, funType.getIdentifierName() + "_" + op.getElementaryType().toString());
								//lookup for typed function
								funType = ident.asFunction();
								if (funType == null) {
									throw new ParserError.IncorrectType(fbCall.getFunctionBlockType(), position);
								}
							}
							else if (funType instanceof ProgramOrganizationUnit.InlineFunctor1) {
								ProgramOrganizationUnit.InlineFunctor1 fun = (ProgramOrganizationUnit.InlineFunctor1)funType;
								PlcOperand op1 = params.get(0);
								// An unconnected input becomes the integer literal 0.
								if (op1 == null) {
									op1 = new PlcOperand.Int(0L);
								}
								PlcOperand op = fun.fun1(op1);
								inLineFunctionOperandMap.put(fbCall, op);
								continue;
							}
							else if (funType instanceof ProgramOrganizationUnit.InlineFunctor2) {
								ProgramOrganizationUnit.InlineFunctor2 fun = (ProgramOrganizationUnit.InlineFunctor2)funType;
								PlcOperand op1 = params.get(0);
								PlcOperand op2 = params.get(1);
								if (op1 == null) {
									op1 = new PlcOperand.Int(0L);
								}
								if (op2 == null) {
									op2 = new PlcOperand.Int(0L);
								}
								// No instruction is emitted; consumers take this operand directly
								// through getInputFor.
								inLineFunctionOperandMap.put(fbCall, fun.fun2(op1, op2));
								continue;
							}
							else if (funType instanceof ProgramOrganizationUnit.InlineFunctorN) {
								ProgramOrganizationUnit.InlineFunctorN fun = (ProgramOrganizationUnit.InlineFunctorN)funType;
								Vector<PlcOperand> ops = new Vector<PlcOperand>();
								for (int i = 0; i < params.size(); i++) {
									ops.add(i, params.get(i));
								}
								PlcOperand result = fun.funN(ops);
								//TODO how to handle no return
								if (result == null) {
									inLineFunctionOperandMap.put(fbCall, new PlcOperand.Int(0L));
									continue;
								}
								else {
									inLineFunctionOperandMap.put(fbCall, result);
									continue;
								}
							}
						}
						// call normal function
						if (funType == null) {
							funType = hw.getProgram().getGlobalNamespace().lookupIdentifier(PlcIdentifier.IdentifierClass.FUNCTION, fbCall.getTemplate().getIdentifierName()).asFunction();
						}
						assert(funType != null);

						hw.useFunction(funType);
						// The inputs gathered for the inline paths are dropped, because call
						// arguments are placed by member index rather than by input order.
						params.clear();

						for (String varName : fbCall.getInputVariableNames()) {
							// Only members with INPUT storage become arguments; any other
							// connected name is not passed.
							if (funType.getPouMemberByName(varName).getStorage() == StorageClass.INPUT) {
								int index = funType.getMemberIndexByName(varName);
								// Parameters are positional by member index. Padding with nulls
								// lets set() place the value at that index. For example, size 0
								// with index 2 becomes [null, null, x].
								if (index >= params.size()) {
									params.setSize(index + 1);
								}
								params.set(funType.getMemberIndexByName(varName), getInputFor(fbCall, varName));
							}
						}

						// The call is followed by a copy of the return-value member (named like
						// the function itself) into a new temporary, and later consumers read that
						// temporary through functionsOutputMap.
						PlcIRInstruction callInstr = new PlcIRInstruction.Call(new PlcOperand.FuncRef.Fixup(funType, funType.getFullyQualifiedName(), new PlcSourcePosition.NotAssigned()), params, new PlcSourcePosition.NotAssigned());
						PlcVariable temporary = getTemporaryVariable(funType.getMemberTypeByName(funType.getIdentifierName()),hw);
						PlcOperand.LValue temp = new PlcOperand.VarRef(temporary, new PlcSourcePosition.NotAssigned());
						PlcOperand.LValue returnValue = new PlcOperand.VarRef.Fixup(funType.getMemberTypeByName(funType.getIdentifierName()), funType.getFullyQualifiedName() + "." + funType.getIdentifierName(), new PlcSourcePosition.NotAssigned());
						PlcIRInstruction assignInstr = new PlcIRInstruction.Assign(temp, returnValue);
						functionsOutputMap.put(fbCall, temp);
						this.instructions.add(callInstr);
						this.instructions.add(assignInstr);
					} else {
						// The instance is looked up as a member of this unit under the node's
						// identifier name.
						PlcVariable.FunctionBlock fb = (PlcVariable.FunctionBlock)this.getMemberByName(node.getIdentifierName());

						for (String varName : fbCall.getInputVariableNames()) {
							if (varName.endsWith("]")) continue; // array element inputs are skipped
							assert(fb.getMemberByName(varName) != null);
							// Every non-OUTPUT member is passed at its member index; indexes with
							// no connection stay null.
							if (fb.getMemberByName(varName).getStorageType() != StorageClass.OUTPUT) {
								int index = fb.getMemberIndexByName(varName);
								if (index >= params.size()) {
									params.setSize(index + 1);
								}
								params.set(fb.getMemberIndexByName(varName), getInputFor(fbCall, varName));
							}
						}
						this.instructions.add(new PlcIRInstruction.Call(new PlcOperand.VarRef(fb, new PlcSourcePosition.NotAssigned()), params, new PlcSourcePosition.NotAssigned()));
					}
				}
			}

			// The temporaries created during the walk are handed over as this instance's internal
			// storage.
			this.internalTemporaries = temporaryVariables;
			// assign the connected values to output and in/out variables
			for (FunctionBlockDiagramIOVariable io : type.getIOVariables()) {
				// Output and in/out variables are assigned from their incoming forward; one with
				// no connection gets no instruction.
				if (io.getIOType() != FunctionBlockDiagramIOVariable.IOType.INPUT) {
					PlcOperand assignment = getInputFor(io, io.getIdentifierName());
					if (assignment != null) {
						PlcOperand.LValue assignee = new PlcOperand.VarRef(getMemberByName(io.getIdentifierName()), new PlcSourcePosition.NotAssigned());
						this.instructions.add(new PlcIRInstruction.Assign(assignee, assignment));
					}
				}
			}

			int i = 0;
			// print the generated instruction listing
			for (PlcIRInstruction instr : this.instructions) {
				// Each instruction is printed to stdout with its address (entryOffset plus
				// position) right-justified to width 4; the return added below comes after this
				// listing and is not printed.
				System.out.println(StringUtil.rightJustify(entryOffset+(i++)+"", ' ', 4) + "   " + instr);
			}

			// Final return instruction
			this.instructions.add(new PlcIRInstruction.Return(PlcSourcePosition.internalSourcePosition));
			// The offset counts the return as well, e.g. entryOffset 10 with 5 instructions plus
			// the return gives 16.
			hw.setLastInstructionOffset(entryOffset + this.instructions.size());
			instrVisitor = new PlcIRGenericInstructionVisitor(hw);
		}

		/**
		 * Temporaries are named __TEMP0, __TEMP1, and so on per instance, marked internal and
		 * parented to this block.
		 */
		private PlcVariable getTemporaryVariable(PlcType type, PlcGenericHardware hardware) {
			PlcVariable temp = type.createInstance(hardware, "__TEMP"+temporaryVariableCounter++, new PlcSourcePosition.TemporaryVariable());
			temp.setAttributes(PlcIdentifier.ATTR_INTERNAL);
			temp.setParent(this);
			temporaryVariables.add(temp);
			return temp;
		}

		/**
		 * Returns null when the node has no incoming forward; otherwise it checks the source's
		 * kinds in a fixed order, so an inline result wins over any other interpretation.
		 */
		public PlcOperand getInputFor(FunctionBlockDiagramNode node, String varName) {

			PlcOperand output = null;
			if (node.getVariableForwardOf(varName) != null) {
				VariableForward edge = node.getVariableForwardOf(varName);
				FunctionBlockDiagramNode source = edge.getSource();
				if (inLineFunctionOperandMap.containsKey(source)) {
					output = inLineFunctionOperandMap.get(source);
				} else if (source instanceof FunctionBlockDiagramIOVariable) {
					output = new PlcOperand.VarRef(getMemberByName(source.getIdentifierName()), new PlcSourcePosition.NotAssigned());
				} else if (source instanceof ConstantInput) {
					ConstantInput input = (ConstantInput) source;
					try {
						// A constant is parsed using the type of this block's member that has the
						// constant's identifier name; a parse failure is rethrown unchecked.
						output = getMemberByName(input.getIdentifierName()).getType().parseLiteral(input.getValue());
					} catch (PlcFileException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				} else if (functionsOutputMap.containsKey(source)) {
					output = functionsOutputMap.get(source);
				} else {
					// Any remaining source is taken as a function block instance, and the operand
					// refers to its member named by the edge's source variable.
					PlcVariable.FunctionBlock fb = (PlcVariable.FunctionBlock)this.getMemberByName(source.getIdentifierName());
					output = new PlcOperand.VarRef(fb.getMemberByName(edge.getSourceVariableName()), new PlcSourcePosition.NotAssigned());
				}
			}
			return output;
		}
	}

	@Override
	public PlcNamespace.Scope getNamespaceScope() {
		return namespace;
	}

}
