/*
 * Represents an S7 program unit that holds its parsed code section and, when instantiated, builds
 * a function block whose constructor compiles that section. The steps run in order: a Compile
 * visitor walks the parse tree into S7 instructions and a label map, S7toIRConverter turns these
 * into intermediate instructions, the converter's local and temporary variables are added to the
 * block, and each IR function block in the variable tree then gets a running entry offset.
 */
package arcade.simulator.plc.s7;

import arcade.parser.plc.PlcSourcePosition;
import arcade.parser.plc.s7.Compile;
import arcade.parser.plc.s7.node.ACodeSection;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcVariable;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.generic.PlcGenericHardware;
import arcade.simulator.plc.st.PlcIRInstruction;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class PlcS7ProgramOrganizationUnit extends ProgramOrganizationUnit {

	/**
	 * Stays null until setCodeSection is called, and createInstance must not run before that,
	 * because the FunctionBlockS7 constructor applies the compiler to this section.
	 */
	private ACodeSection code_section = null;
	public PlcS7ProgramOrganizationUnit(PlcProgram program, String name, ProgramOrganizationUnit.Type pouType, PlcSourcePosition position) {
		super(program, name, pouType, position);
	}

	public void setCodeSection(ACodeSection code_section) {
		this.code_section = code_section;
	}
	
	public ACodeSection getCodeSection() {
		return code_section;
	}

	@Override
	public PlcVariable createInstance(PlcGenericHardware hardware, String instanceName, 
			PlcSourcePosition pos) {
		return new FunctionBlockS7(hardware, this, instanceName, pos);
	}

	public static class FunctionBlockS7 extends PlcVariable.GenericIRFunctionBlock {
		public FunctionBlockS7(PlcGenericHardware hardware, PlcS7ProgramOrganizationUnit pou, String name, PlcSourcePosition position) {
			super(hardware, pou, name, position);

			//Convert the s7 code to an intermediate representation
			Compile compiler = new Compile(hardware,this, position.getSourceDescriptor());
			pou.getCodeSection().apply(compiler);

			Vector<PlcS7Instruction> s7instructions = compiler.getCode();
			HashMap<String,Integer> labelMap = compiler.getLabelMap();

			S7toIRConverter converter = new S7toIRConverter(s7instructions, labelMap);
			
			instructions = converter.convert();
			for(PlcIRInstruction i : instructions) System.out.println(i);
			
			// The converter's local variables go into this block's members, and the temporaries it
			// created go into internalTemporaries.
			converter.addLocalVars(members);
			for(PlcVariable v : converter.getNewTemporaryVariables())
				internalTemporaries.add(v);
			
			//Store the position of the instructions from each instance in the code			
			AtomicInteger address = new AtomicInteger(0);
			// Assigns consecutive entry offsets in visit order, so each IR block starts where the
			// previous one's instructions end. For example, blocks of 10 and 4 instructions get
			// offsets 0 and 10, and the next block starts at 14.
			visitTree(new PlcVariable.CompositeVariable.Visitor3() {
				@Override
				public void visit(PlcVariable var) {
					// TONTOF variables and anything that is not an IR function block take no
					// offset and do not advance the counter.
					if(var instanceof PlcVariable.TONTOF) return;
					if(!(var instanceof PlcVariable.GenericIRFunctionBlock)) return;
					PlcVariable.GenericIRFunctionBlock fb = (PlcVariable.GenericIRFunctionBlock)var;
					fb.setEntryOffset(address.get());
					address.set(address.get() + fb.instructions.size());
				}
				@Override
				public void leave(PlcVariable var) {}
			});
		}
	}

}
