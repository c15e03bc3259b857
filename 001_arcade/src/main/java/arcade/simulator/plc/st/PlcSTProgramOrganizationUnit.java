/*
 * Represents a Structured Text program organization unit: it keeps the parsed statement list and
 * its namespace scope, builds text representations from the source lines on demand, and creates
 * FunctionBlockST instances. Constructing a FunctionBlockST compiles the body into IR
 * instructions. It first adds Assume instructions for resolvable preconditions, then applies the
 * compiler to the body. Finally it picks a plain or coverage-marking instruction visitor from the
 * hardware parameters.
 */
package arcade.simulator.plc.st;

import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.st.Compile;
import arcade.parser.plc.st.Resolve;
import arcade.parser.plc.st.node.AStatementList;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.PlcTypeStruct;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.testgen.ProgramOrganizationUnitWithScope;

import java.util.Map;
import java.util.Vector;

public class PlcSTProgramOrganizationUnit extends ProgramOrganizationUnitWithScope {
    /**
     * Stays null until setBody is called; with a null body FunctionBlockST compiles nothing and
     * keeps no instruction map.
     */
    AStatementList statementList;
    PlcNamespace.Scope namespace;

    public PlcSTProgramOrganizationUnit(PlcProgram program, PlcNamespace.Scope namespace, ProgramOrganizationUnit.Type pouType, String name, PlcSourcePosition position) {
        super(program, name, pouType, position);
        this.namespace = namespace;
    }

    public PlcSTProgramOrganizationUnit(PlcProgram program, PlcNamespace.Scope namespace, PlcType type, String name, PlcSourcePosition namePos, PlcSourcePosition position) {
        super(program, type, name, namePos, position);
        this.namespace = namespace;
    }

    public void setBody(AStatementList body)
    {
        this.statementList = body;
    }

		public AStatementList getBody()
		{
			return statementList;
		}
    private void createRepresentation()
    {
        // Without source, both representations become empty strings rather than null, so the lazy
        // getters do not rebuild them again.
        if (programSource == null)
        {
            setBodyRepresentation("");
            setRepresentation("");
            return;
        }
        PlcSourcePosition bodyRange = getBodyRange();
        String pouRepresentation = "";
        String bodyRepresentation = "";
        Vector<String> codeLines = programSource;
        if ((getSourcePosition() != null) && (getSourcePosition().getLine() > 0))
        {
            for (int i = getSourcePosition().getLine() - 1; i < getSourcePosition().getEndLine(); i++)
            {
                pouRepresentation += codeLines.get(i);
            }
        }
        if ((bodyRange != null) && (bodyRange.getLine() > 0))
        {
            for (int i = bodyRange.getLine() - 1; i < bodyRange.getEndLine(); i++)
            {
                bodyRepresentation += codeLines.get(i);
            }
        }
        setBodyRepresentation(bodyRepresentation);
        setRepresentation(pouRepresentation);
    }

    @Override
    public String getBodyRepresentation()
    {
        // createRepresentation fills both strings, so the first call to either getter also
        // prepares the other.
        if (bodyRepresentation == null)
        {
            createRepresentation();
        }
        return bodyRepresentation;
    }

    @Override
    public String getRepresentation()
    {
        if (pouRepresentation == null)
        {
            createRepresentation();
        }
        return pouRepresentation;
    }

    @Override
    public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, PlcSourcePosition pos)
    {
        return new FunctionBlockST(hardware, this, instanceName, pos);
    }

    @Override
    public PlcType createAlias(String aliasName, PlcSourcePosition pos)
    {
        assert (false);
        return new PlcTypeStruct(aliasName, pos);
    }

    public void checkSyntax(PlcGenericHardware hardware, PlcSourcePosition pos)
    {
        // Create an instance of this function block to force syntax checking.
        new FunctionBlockST(hardware, this, "test", pos);
    }

    @Override
    public PlcNamespace.Scope getNamespaceScope() {
        return namespace;
    }

    static public class FunctionBlockST extends PlcVariable.GenericIRFunctionBlock {

			/**
			 * Null when the unit had no body at construction.
			 */
			protected Map<PlcIRInstruction,PlcOperand.LValue> instrVarMap;
			public FunctionBlockST(PlcGenericHardware hardware, PlcSTProgramOrganizationUnit type, String name, PlcSourcePosition position) {
				super(hardware, type, name, position);

				// The compiler receives the current instruction list and this block, so
				// precondition assumes are added to that list before the body is compiled.
				Compile compiler = new Compile(hardware, type.getNamespaceScope(), this, instructions);

				if (type.getBody() != null)
				{
					//create assumes for preconditions
					for (ProgramOrganizationUnit.Invariant invariant : type.getInvariants())
					{
						// Only PRECONDITION invariants become assumes, and a condition that
						// resolves to null is skipped without error.
						if (invariant.type == ProgramOrganizationUnit.Invariant.Type.PRECONDITION)
						{
							PlcOperand expression = Resolve.resolveSymbolicExpression(this, invariant.condition);
							if (expression != null)
							{
								instructions.add(new PlcIRInstruction.Assume(expression));
							}
						}
					}
					type.getBody().apply(compiler);

					// The instruction list, temporaries and instruction-to-lvalue map are all
					// taken from the compiler after the body has been applied.
					instructions = compiler.getCode();
					internalTemporaries = compiler.getInternalTemporaries();
					instrVarMap = compiler.getInstrVarMap();
					
					//create generic IR instruction visitor
					if (hardware.parameters.generateInstructionCoverageVariables)
					{
						instrVisitor = new PlcIRReachabilityGenericInstructionVisitor(hardware);
						((PlcIRReachabilityGenericInstructionVisitor) instrVisitor).setMap(instrVarMap);
					}
					else
					{
						instrVisitor = new PlcIRGenericInstructionVisitor(hardware);
					}
					// Example: with entryOffset 100 and 12 compiled instructions, the hardware's
					// last instruction offset becomes 112.
					hardware.setLastInstructionOffset(entryOffset + instructions.size());
				}
			}

			public Map<PlcIRInstruction,PlcOperand.LValue> getInstrVarMap()
			{
				return instrVarMap;
			}
    }
}
