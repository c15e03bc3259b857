package arcade.simulator.plc.fbd_deprecated;

import arcade.simulator.plc.PlcIdentifier;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.fbd.FunctionBlockDiagram;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/** Provides a container for program code and variables. The type (<code>PROGRAM</code>,
 *  <code>FUNCTION</code>, or <code>FUNCTION_BLOCK</code>) is determined by the attribute
 *  <code>pouType</code>.
 */
public class FbdXmlPou {

	/** The fully qualified name (including namespaces) of the represented item.
	 */
	@XStreamAsAttribute
	public String name = "FBD1";
	
	/** The type of this POU. Can be one of the values <code>program</code>,
	 *  <code>functionBlock</code>, or <code>function.</code>
	 */
	@XStreamAsAttribute
	public String pouType;
	
	/** Declares input, output or in-out parameters and local or temporary variables.
	 */
	@XStreamAlias("interface")
	@XStreamConverter(InterfaceConverter.class)
	public Interfaze interfaze = new Interfaze();
	
	/** Defines the content of the POU.
	 */
	@XStreamConverter(BodyConverter.class)
	public Body body = new Body();

	/** ************************************************************************
	 * Creates an XML POU from an ST plc program organizational unit.
	 */
	public static FbdXmlPou fromSTPou(final ProgramOrganizationUnit pou) {
		FbdXmlPou xmlPou = new FbdXmlPou();
		xmlPou.name = pou.getFullyQualifiedName();
		if (pou.getIdentifierClass() == PlcIdentifier.IdentifierClass.TYPE) {
			xmlPou.pouType = "functionBlock";
		} else if (pou.getIdentifierClass() == PlcIdentifier.IdentifierClass.FUNCTION) {
			xmlPou.pouType = "function";
		}

		// insert the body
		if (pou.getBodyRepresentation() != null) {
			xmlPou.body.st = pou.getBodyRepresentation();
		} else {
			xmlPou.body.st = "";
		}

		// Insert all the variables listed in the POU into the proper place
		for (ProgramOrganizationUnit.POUMember member : pou.members) {
			Interfaze.Variable var = new Interfaze.Variable();
			var.name = member.getName();
			var.storageType = member.getStorage();
			var.type = member.getType().getTypeName();
			
			// Set an initializer if possible
			if(member instanceof ProgramOrganizationUnit.POUMember.InitializedFromRValue) {
				var.initialValue = member.createInitialValue().toString();
				if(var.type.equals("TIME")) {
					var.initialValue
					 = member.createInitialValue().toString();
				}
			} 
			
			switch(member.getStorage()) {
				case INPUT:
					xmlPou.interfaze.inputVariables.add(var);
					break;

				case OUTPUT:
					xmlPou.interfaze.outputVariables.add(var);
					break;

				case INOUT:
					xmlPou.interfaze.inOutVariables.add(var);
					break;
					
				case LOCAL:
					xmlPou.interfaze.localVariables.add(var);
					break;

				case TEMP:
					xmlPou.interfaze.tempVariables.add(var);
					break;
			}
		}
		return xmlPou;
	}
	
	// ---------------------------- POU/INTERFACE ------------------------------
	public static class Interfaze {
		public static class Variable {
			public static class Type {
			}
			
			/* The name of the variable defined in the body of the POU.
			 */
			public String name;
			
			/** The data type of the variable.
			 */
			public String type;
			
			/** The storage class of the variable.
			 */
			public StorageClass storageType;
			
			/** The initial value of the variable.
			 */
			public String initialValue;
		}
		
		/** Input parameters of the POU.
		 */
		@XStreamImplicit
		public List<Variable> inputVariables = new ArrayList<Variable>();
		
		/** Output parameters of the POU.
		 */
		@XStreamImplicit
		public List<Variable> outputVariables = new ArrayList<Variable>();
		
		/** InOut parameters of the POU.
		 */
		@XStreamImplicit
		public List<Variable> inOutVariables = new ArrayList<Variable>();
		
		/** Local variables of the POU.
		 */
		@XStreamImplicit
		public List<Variable> localVariables = new ArrayList<Variable>();
		
		/** Temporary variables of the POU.
		 */
		@XStreamImplicit
		public List<Variable> tempVariables = new ArrayList<Variable>();
	}

	// ----------------------------------- BODY --------------------------------
	public static class Body {
		/** Accommodates the FBD-function block graph format.
		 */
		@XStreamAlias(value = "FBD")
		public FunctionBlockDiagram fbd;
		
		/** Accommodates the structured text format.
		 */
		@XStreamAlias(value = "ST")
		public String st;
		
		/** Call for every instance upon completion of object deserialization. */
		Object readResolve() {
			if (fbd == null && st == null) {
				fbd = new FunctionBlockDiagram();
			}
			return this;
		}
	}
}
