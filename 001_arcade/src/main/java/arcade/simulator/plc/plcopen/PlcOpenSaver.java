/*
 * Builds a fresh PLCopen project from a PlcProgram. save converts each entry point that is a
 * structured-text POU into an XML Pou. When the program is a PlcOpenProgram, save also has saveFbd
 * add one Pou per loaded FBD. saveFbd copies the loaded POU's name and type and declares the
 * diagram's IO variables in the interface. It then emits input and constant in-variables,
 * out-variables with their connections, and blocks.
 */
package arcade.simulator.plc.plcopen;

import arcade.errors.ShouldNotBeReachableError;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.fbd.FunctionBlockDiagram;
import arcade.simulator.plc.fbd.FunctionBlockDiagramIOVariable.IOType;
import arcade.simulator.plc.fbd.VariableForward;
import arcade.simulator.plc.plcopen.xml.DataType;
import arcade.simulator.plc.plcopen.xml.FBDBody;
import arcade.simulator.plc.plcopen.xml.FBDBody.Block;
import arcade.simulator.plc.plcopen.xml.FBDBody.Block.ConnectionPointIn;
import arcade.simulator.plc.plcopen.xml.FBDBody.Block.ConnectionPointIn.Connection;
import arcade.simulator.plc.plcopen.xml.FBDBody.Block.ConnectionPointOut;
import arcade.simulator.plc.plcopen.xml.FBDBody.Block.InputVariables;
import arcade.simulator.plc.plcopen.xml.FBDBody.Block.OutputVariables.OutputVariable;
import arcade.simulator.plc.plcopen.xml.FBDBody.InVariable;
import arcade.simulator.plc.plcopen.xml.FBDBody.OutVariable;
import arcade.simulator.plc.plcopen.xml.GraphicalVariable;
import arcade.simulator.plc.plcopen.xml.PlcOpenProject;
import arcade.simulator.plc.plcopen.xml.Pou;
import arcade.simulator.plc.plcopen.xml.VarList;
import arcade.simulator.plc.plcopen.xml.Variable;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;

import java.util.List;
import java.util.stream.Collectors;

public class PlcOpenSaver {
	private PlcProgram program;
	
	public PlcOpenSaver(PlcProgram program) {
		this.program = program;
	}
	/**
	 * The loaded Pou supplies only name and pouType; everything else comes from the diagram. The
	 * result is appended to project.types.pous.pous, so this must run after save has assigned that
	 * list.
	 */
	private void saveFbd(Pou loaded, FunctionBlockDiagram fbd, PlcOpenProject project) {
		Pou pou = new Pou(); 
		pou.name = loaded.name;
		pou.pouType = loaded.pouType;
		pou.body.FBD = new FBDBody();
		
		// Each IO variable is declared in the first VarList of the list for its kind, and one is
		// created if the list is empty, so all inputs share one VarList, all outputs another. The
		// type comes from inferIOVariableType mapped through DataType.fromPlcType against the
		// target project.
		fbd.getIOVariables().stream().forEach(iovar -> {
			List<VarList> vl;
			switch(iovar.getIOType()) {
				case INPUT -> 
					vl = pou.interfaze.inputVarsList;
				case OUTPUT -> 
					vl = pou.interfaze.outputVarsList;
				case INOUT -> 
					vl = pou.interfaze.inOutVarsList;					
				default -> 
					throw new ShouldNotBeReachableError("missing case");
			}
			
			if (vl.isEmpty()) 
				vl.add(new VarList());
				
			Variable var = new Variable();
			vl.get(0).variables.add(var);
			var.name = iovar.getVariableName();
			var.type = DataType.fromPlcType(fbd.inferIOVariableType(iovar), project);
				
		});

		// Only INPUT variables get a graphical in-variable here; INOUT variables appear in the
		// interface only.
		fbd.getIOVariables().stream()
			.filter(iovar -> iovar.getIOType()  == IOType.INPUT)
			.forEach(iovar -> {
				InVariable inVar = new InVariable();
				inVar.expression = iovar.getVariableName();
				inVar.height = iovar.getHeight();
				inVar.width = iovar.getWidth();
				inVar.position = new GraphicalVariable.Position();
				inVar.position.x = iovar.getX();
				inVar.position.y = iovar.getY();
				inVar.localId = new Long(iovar.getLocalId());
				pou.body.FBD.inVariables.add(inVar);
			});

		// Constants also become in-variables, with the literal value as the expression in place of
		// a variable name.
		fbd.getConstantInputs().stream()
			.forEach(ci -> {
				InVariable inVar = new InVariable();
				inVar.expression = ci.getValue();
				inVar.height = ci.getHeight();
				inVar.width = ci.getWidth();
				inVar.position = new GraphicalVariable.Position();
				inVar.position.x = ci.getX();
				inVar.position.y = ci.getY();
				inVar.localId = new Long(ci.getLocalId());
				pou.body.FBD.inVariables.add(inVar);
			});

		fbd.getIOVariables().stream()
		.filter(iovar -> iovar.getIOType()  == IOType.OUTPUT)
		.forEach(iovar -> {
			OutVariable outVar = new OutVariable();
			outVar.expression = iovar.getVariableName();
			outVar.height = iovar.getHeight();
			outVar.width = iovar.getWidth();
			outVar.position = new GraphicalVariable.Position();
			outVar.position.x = iovar.getX();
			outVar.position.y = iovar.getY();
			outVar.localId = new Long(iovar.getLocalId());
			//Addition of connections here
			outVar.connectionPointIn = new ConnectionPointIn();
			// Each incoming VariableForward becomes a Connection to the source element's localId.
			// formalParameter is set only when the source names a pin, e.g. a block output "Q",
			// and left unset for a null or empty name.
			for (VariableForward vf : iovar.getTargetConnections()) {
				Connection xmlConn = new Connection();
				xmlConn.refLocalId = new Long(vf.getSource().getLocalId());
				if (vf.getSourceVariableName() != null && !vf.getSourceVariableName().isEmpty())
					xmlConn.formalParameter = vf.getSourceVariableName();
				outVar.connectionPointIn.connections.add(xmlConn);
			}
			pou.body.FBD.outVariables.add(outVar);
		});
		
		fbd.getFunctionBlockCalls().stream().forEach(call -> {
			Block block = new Block();
			String namespacesPrefix = call.getNamespaceIdentifier();
			// Normalizes the namespace so the type name is qualified once: "Lib" with "TON" gives
			// "Lib.TON", "Lib." stays as is, and an empty prefix gives plain "TON".
			if (!namespacesPrefix.isEmpty() && !namespacesPrefix.endsWith("."))
				namespacesPrefix = namespacesPrefix + ".";
			block.localId = new Long(call.getLocalId());
			block.position.x = call.getX();
			block.position.y = call.getY();
			block.width = call.getWidth();
			block.height = call.getHeight();
			block.typeName = namespacesPrefix + call.getFunctionBlockType();
			block.instanceName = call.getIdentifierName();
			call.getInputVariableNames().forEach(inVarName -> {
				InputVariables.InputVariable inputVar = new InputVariables.InputVariable();
				
				inputVar.formalParameter = inVarName;
				inputVar.connectionPointIn = new ConnectionPointIn();

				// Connections are matched to this input pin by target variable name. A pin with no
				// match keeps an empty connectionPointIn.
				call.getTargetConnections().stream()
					.filter(conn -> conn.getTargetVariableName().equals(inVarName))
					.forEach(conn -> {
						Connection xmlConn = new Connection();
						xmlConn.refLocalId = new Long(conn.getSource().getLocalId());
						if (conn.getSourceVariableName() != null && !conn.getSourceVariableName().isEmpty())
							xmlConn.formalParameter = conn.getSourceVariableName();
						inputVar.connectionPointIn.connections.add(xmlConn);
					});
				block.inputVariables.inputVariables.add(inputVar);
			});

			// Output pins get an empty connectionPointOut; links are recorded only on the
			// consuming side, at block inputs and out-variables.
			call.getOutputVariableNames().forEach(outVarName -> {
				OutputVariable outVar = new OutputVariable();
				outVar.formalParameter = outVarName;
				outVar.connectionPointOut = new ConnectionPointOut();
				
				block.outputVariables.outputVariables.add(outVar);
			});
			
			pou.body.FBD.blocks.add(block);
		});
		
		project.types.pous.pous.add(pou);
	}
	/**
	 * Primary method, builds a new PlcOpenProject from the ST POUs of the program and, for a PlcOpenProgram, its FBDs.
	 */
	public PlcOpenProject save() {
		PlcOpenProject project = new PlcOpenProject();

		
		// Entry points that are not structured-text POUs are skipped here.
		List<Pou> podList = program.getEntryPoints().stream()
			.filter(ep -> ep instanceof PlcSTProgramOrganizationUnit)
			.map(ep -> (PlcSTProgramOrganizationUnit) ep)
			.map(pou -> Pou.fromSTPou(pou, project))
			.collect(Collectors.toList());
			

		// The ST POUs come first, and the FBD POUs are appended after them in the map's iteration
		// order.
		project.types.pous.pous = podList;
		
		System.out.println("POP coming");
		if (program instanceof PlcOpenProgram) {
			PlcOpenProgram plcOpenProgram = (PlcOpenProgram) program;
			
			plcOpenProgram.getFBDs().forEach((loaded, fbd) ->  saveFbd(loaded, fbd, project));
		}
		return project;
	}
}
