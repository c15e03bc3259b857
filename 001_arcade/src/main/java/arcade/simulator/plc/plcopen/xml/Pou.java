/*
 * Models a program organization unit for XStream, with its name and kind as attributes, an
 * interface of variable sections, optional actions and a body. fromSTPou builds one from a parsed
 * Structured Text unit: it copies the body text and sorts the members into one group per storage
 * kind. Interfaze then offers those sections either as one stream of all variables or as
 * Structured Text VAR blocks through toString.
 */
package arcade.simulator.plc.plcopen.xml;

import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.st.PlcSTProgramOrganizationUnit;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.enums.EnumToStringConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class Pou {
	@XStreamAsAttribute
	public String name;

	@XStreamAsAttribute
	public PouType pouType;

	@XStreamAlias("interface")
	public Interfaze interfaze = new Interfaze();

	public static class Interfaze {

		/* content can consist of any number of these */
		@XStreamImplicit(itemFieldName = "inputVars") public List<VarList> inputVarsList = new ArrayList<>();
		@XStreamImplicit(itemFieldName = "outputVars") public List<VarList> outputVarsList = new ArrayList<>();
		@XStreamImplicit(itemFieldName = "inOutVars") public List<VarList> inOutVarsList = new ArrayList<>();

		@XStreamImplicit(itemFieldName = "localVars") public List<VarList> localVarsList = new ArrayList<>();
		@XStreamImplicit(itemFieldName = "tempVars") public List<VarList> tempVarsList = new ArrayList<>();

		public DataType returnType;

		/**
		 * Concatenates the variables in a fixed order: inputs, outputs, in-outs, locals,
		 * temporaries, and within each kind in group and list order.
		 */
		public Stream<Variable> allVariables() {
			return Stream.concat(
				inputVarsList.stream().flatMap(vl -> vl.variables.stream()),
				Stream.concat(
					outputVarsList.stream().flatMap(vl -> vl.variables.stream()),
					Stream.concat(
						inOutVarsList.stream().flatMap(vl -> vl.variables.stream()),
						Stream.concat(
							localVarsList.stream().flatMap(vl -> vl.variables.stream()),
							tempVarsList.stream().flatMap(vl -> vl.variables.stream())
						)
					)
				)
			);
		}

		/**
		 * Turns section kinds absent from the XML into empty lists, so allVariables and toString
		 * can walk all five without null checks.
		 */
		private Object readResolve() {
			if (inputVarsList == null) inputVarsList = new ArrayList<>();
			if (outputVarsList == null) outputVarsList = new ArrayList<>();
			if (inOutVarsList == null) inOutVarsList = new ArrayList<>();
			if (localVarsList == null) localVarsList = new ArrayList<>();
			if (tempVarsList == null) tempVarsList = new ArrayList<>();
			return this;
		}

		@Override
		public String toString() {
			// Emits one VAR block per non-empty group, with the keyword chosen by the section, and
			// skips empty groups. For example, one filled input group plus empty others gives only
			// "\nVAR_INPUT ...\nEND_VAR".
			String s = "";
			for (VarList vl : inputVarsList)
				s += vl.variables.isEmpty() ? "" : "\nVAR_INPUT " + vl + "\nEND_VAR";
			for (VarList vl : outputVarsList)
				s += vl.variables.isEmpty() ? "" : "\nVAR_OUTPUT " + vl + "\nEND_VAR";
			for (VarList vl : inOutVarsList)
				s += vl.variables.isEmpty() ? "" : "\nVAR_IN_OUT " + vl + "\nEND_VAR";
			for (VarList vl : localVarsList)
				s += vl.variables.isEmpty() ? "" : "\nVAR " + vl + "\nEND_VAR";
			for (VarList vl : tempVarsList)
				s += vl.variables.isEmpty() ? "" : "\nVAR_TEMP " + vl + "\nEND_VAR";
			return s;
		}
	}

	public Actions actions;

	public static class Actions {
		public static class Action {
			@XStreamAsAttribute public String name;

			public Body body;
			@Override
			public String toString() {
				return name + ", " + body.toString();
			}
		}

		@XStreamImplicit(itemFieldName = "action") public List<Action> actions = new ArrayList<>();

		private Object readResolve() {
			if (this.actions == null) {
				this.actions = new ArrayList<>();
			}
			return this;
		}
		@Override
		public String toString() {
			return this.actions.toString();
		}
	}

	public Body body = new Body();

	/**
	 * The constant names are the strings XStream uses for pouType. Each constant must implement
	 * asSTKeyword, which gives the Structured Text keyword; for example, functionBlock maps to
	 * FUNCTION_BLOCK.
	 */
	@XStreamConverter(value = EnumToStringConverter.class, types = PouType.class)
	public enum PouType {
		function {
			@Override
			public String asSTKeyword() {
				return "FUNCTION";
			}
		},
		functionBlock {
			@Override
			public String asSTKeyword() {
				return "FUNCTION_BLOCK";
			}
		}, program {
			@Override
			public String asSTKeyword() {
				return "PROGRAM";
			}
		};

		public abstract String asSTKeyword();
	}

	/**
	 * Prints the name and kind, for example "Main : program".
	 */
	@Override
	public String toString() {
		return this.name + " : " + this.pouType;
	}

	/**
	 * Builds a fresh XML POU from a Structured Text unit; the project is passed on to
	 * DataType.fromPlcType for each member's type.
	 */
	public static Pou fromSTPou(PlcSTProgramOrganizationUnit pou, PlcOpenProject project) {
		Pou xmlPou = new Pou();
		xmlPou.name = pou.getFullyQualifiedName();
		// The POU type is mapped, not the identifier class, which is TYPE for programs too.
		if (pou.getPouType() == ProgramOrganizationUnit.Type.PROGRAM)
			xmlPou.pouType = PouType.program;
		else if (pou.getPouType() == ProgramOrganizationUnit.Type.FUNCTION_BLOCK)
			xmlPou.pouType = PouType.functionBlock;
		else if (pou.getPouType() == ProgramOrganizationUnit.Type.FUNCTION)
			xmlPou.pouType = PouType.function;

		// Any unit type other than the three above leaves pouType null. The ST part is created if
		// the new body lacks one, and a missing body text becomes an empty string, so xhtml is set
		// on both paths.
		if (xmlPou.body.ST == null) {
			xmlPou.body.ST = new Body.STBody();
		}
		if (pou.getBodyRepresentation() != null)
			xmlPou.body.ST.xhtml = pou.getBodyRepresentation();
		else
			xmlPou.body.ST.xhtml = "";

		// Creates one group per section kind; all five are added to the interface even when empty,
		// and Interfaze.toString then skips the empty ones.
		VarList inputVars = new VarList();
		VarList outputVars = new VarList();
		VarList inoutVars = new VarList();
		VarList localVars = new VarList();
		VarList tempVars = new VarList();
		for (ProgramOrganizationUnit.POUMember member : pou.members) {
			Variable var = new Variable();
			var.name = member.getName();
			var.type = DataType.fromPlcType(member.getType(), project);
			// Only InitializedFromRValue members get an initialValue, a simple value holding the
			// text of what createInitialValue returns.
			if (member instanceof ProgramOrganizationUnit.POUMember.InitializedFromRValue) {
				var.initialValue = new Value();
				var.initialValue.simpleValue = new Value.SimpleValue();
				var.initialValue.simpleValue.value = member.createInitialValue().toString();
			}
			// GLOBAL members are not part of the POU interface
			switch (member.getStorage()) {
				case INPUT:
					inputVars.variables.add(var);
					break;
				case OUTPUT:
					outputVars.variables.add(var);
					break;
				case INOUT:
					inoutVars.variables.add(var);
					break;
				case LOCAL:
					localVars.variables.add(var);
					break;
				case TEMP:
					tempVars.variables.add(var);
					break;
				// Any storage kind other than the five cases drops the variable, so the member is
				// absent from the XML interface.
				default:
					break;
			}
		}
		xmlPou.interfaze.inputVarsList.add(inputVars);
		xmlPou.interfaze.outputVarsList.add(outputVars);
		xmlPou.interfaze.inOutVarsList.add(inoutVars);
		xmlPou.interfaze.localVarsList.add(localVars);
		xmlPou.interfaze.tempVarsList.add(tempVars);

		return xmlPou;
	}

}
