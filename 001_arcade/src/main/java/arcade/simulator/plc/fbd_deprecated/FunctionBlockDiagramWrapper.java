package arcade.simulator.plc.fbd_deprecated;

import static arcade.util.CollectionUtils.find;

import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.fbd.ConstantInput;
import arcade.simulator.plc.fbd.FunctionBlockCall;
import arcade.simulator.plc.fbd.FunctionBlockDiagram;
import arcade.simulator.plc.fbd.FunctionBlockDiagramIOVariable;
import arcade.simulator.plc.fbd.FunctionBlockDiagramNode;
import arcade.simulator.plc.fbd_deprecated.FbdXmlPou.Interfaze;
import arcade.simulator.plc.fbd_deprecated.FbdXmlPou.Interfaze.Variable;
import arcade.util.SourceDescriptor;

import com.thoughtworks.xstream.XStream;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * Wrapper for FBDs so they work inside the PLC simulator.
 */
public class FunctionBlockDiagramWrapper extends FunctionBlockDiagram implements PropertyChangeListener {
	private FbdProject project;
	private Map<FunctionBlockDiagramIOVariable, FbdXmlPou.Interfaze.Variable> interfaceVarMap;

	/**
	 * ctor that wraps an fbd project to simulate it
	 * 
	 * @param project
	 *            the project
	 */
	public FunctionBlockDiagramWrapper(FbdProject project) {
		this.project = project;

		interfaceVarMap = new HashMap<>();

		assert project.types.pous.pous != null;

		// check if there is already a main pou we can set up
		FbdXmlPou mainPou = getMainPou();

		if (mainPou == null) {
			// create a new main pou
			mainPou = new FbdXmlPou();
			mainPou.pouType = "functionBlock";

			// add it to the project
			mainPou.body.fbd = this;
			project.types.pous.pous.add(mainPou);
		} else {
			// use the original diagram
			this.functionBlockCalls = mainPou.body.fbd.getFunctionBlockCalls();
			this.ioVariables = mainPou.body.fbd.getIOVariables();
			this.constantInputs = mainPou.body.fbd.getConstantInputs();
			this.evaluationOrder = mainPou.body.fbd.getEvaluationOrder();
			this.transitions = new ArrayList<>(mainPou.body.fbd.getVariableForwarder());
			this.states = mainPou.body.fbd.getNodes();

			// replace with this
			mainPou.body.fbd = this;
		}

		// map each io variable to its interface variable and listen for changes
		for (FunctionBlockDiagramIOVariable var : ioVariables) {
			List<Variable> varList;

			switch (var.getIOType()) {
				case INPUT:
					varList = getMainPou().interfaze.inputVariables;
					break;
				case OUTPUT:
					varList = getMainPou().interfaze.outputVariables;
					break;
				case INOUT:
					varList = getMainPou().interfaze.inOutVariables;
					break;
				default:
					assert false;
					varList = null;
			}

			Variable xmlVar = find(//
					varList, //
					new Predicate<FbdXmlPou.Interfaze.Variable>() {
						@Override
						public boolean test(Variable xmlVar) {
							return xmlVar.name.equals(var.getVariableName());
						}
					});

			interfaceVarMap.put(var, xmlVar);

			var.addPropertyChangeListener(this);
		}

		// continue local ids after the highest one already present
		int maxLocalId = 0;
		for (FunctionBlockDiagramNode node : getNodes()) {
			maxLocalId = Math.max(maxLocalId, node.getLocalId());
		}
		this.localIdCount = maxLocalId + 1;

		recomputeBorders();
	}

	/**
	 * Returns the interface of another POU in the project.
	 * 
	 * @return the interface, or null if there is no POU with that name
	 */
	public Interfaze getInterfaceOfPou(String pouName) {
		FbdXmlPou xmlPou = find(project.types.pous.pous, new Predicate<FbdXmlPou>() {
			@Override
			public boolean test(FbdXmlPou pou) {
				return pou.name.equals(pouName);
			}
		});

		if (xmlPou != null) {
			return xmlPou.interfaze;
		} else {
			return null;
		}
	}

	/**
	 * Checks whether a pou with the given name exists in this diagram.
	 * 
	 * @param pouName
	 *            name of the pou
	 * @return true if such a pou exists
	 */
	public boolean containsPouWithName(String pouName) {
		if (getInterfaceOfPou(pouName) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds another pou to the project.
	 */
	public void addPou(String namespaceIdentifier, ProgramOrganizationUnit pou) {
		// create xml interface
		FbdXmlPou xmlPou = FbdXmlPou.fromSTPou(pou);
		xmlPou.name = namespaceIdentifier + pou.getTypeName();

		// add it to the project
		project.types.pous.pous.add(xmlPou);
	}

	/**
	 * Removes the POU with the given name.
	 * 
	 * @param type
	 *            name of the pou
	 */
	public void removePou(String type) {
		FbdXmlPou pou = null;
		for (FbdXmlPou p : project.types.pous.pous) {
			if (p.name.equals(type)) {
				pou = p;
				break;
			}
		}

		assert pou != null;
		project.types.pous.pous.remove(pou);
	}

	/**
	 * Creates a FBD wrapper
	 * 
	 * @param in
	 *            input stream
	 * @return fbd
	 */
	public static FunctionBlockDiagramWrapper createWrapperFromStream(InputStream in) {
		return new FunctionBlockDiagramWrapper((FbdProject) createDiagramXStream().fromXML(in));
	}

	/**
	 * Creates xstream for transforming a wrapper back and forth
	 * 
	 * @return xstream
	 */
	public static XStream createDiagramXStream() {
		return FbdProject.createProjectXStream();
	}

	/**
	 * Return the surrounding project.
	 * 
	 * @return the project
	 */
	public FbdProject getProject() {
		return project;
	}

	@Override
	protected void addFunctionBlockCall(FunctionBlockCall node) {
		if (!containsPouWithName(node.getNamespaceIdentifier() + node.getFunctionBlockType())) {
			addPou(node.getNamespaceIdentifier(), node.getTemplate());
		}

		super.addFunctionBlockCall(node);
	}

	@Override
	protected void removeFunctionBlockCall(FunctionBlockCall node) {
		boolean containsFurther = false;
		String type = node.getFunctionBlockType();

		super.removeFunctionBlockCall(node);

		for (FunctionBlockCall functionBlockCall : getFunctionBlockCalls()) {
			containsFurther |= functionBlockCall.getFunctionBlockType().equals(type);
		}

		if (!containsFurther) {
			removePou(node.getNamespaceIdentifier() + type);
		}
	}

	@Override
	protected void addIOVariable(FunctionBlockDiagramIOVariable var) {
		FbdXmlPou mainPou = getMainPou();

		assert mainPou != null;

		Variable xmlVar = new Variable();
		xmlVar.name = var.getIdentifierName();
		if (var.getType() != null) {
			xmlVar.type = var.getType().getTypeName();
		}

		interfaceVarMap.put(var, xmlVar);

		var.addPropertyChangeListener(this);

		assert mainPou.interfaze != null;

		switch (var.getIOType()) {
			case INPUT:
				xmlVar.storageType = StorageClass.INPUT;
				mainPou.interfaze.inputVariables.add(xmlVar);
				break;
			case OUTPUT:
				xmlVar.storageType = StorageClass.OUTPUT;
				mainPou.interfaze.outputVariables.add(xmlVar);
				break;
			case INOUT:
				xmlVar.storageType = StorageClass.INOUT;
				mainPou.interfaze.inOutVariables.add(xmlVar);
				break;
			default:
				// no other var types here
				break;
		}

		super.addIOVariable(var);
	}

	@Override
	protected void removeIOVariable(FunctionBlockDiagramIOVariable var) {
		FbdXmlPou mainPou = getMainPou();

		assert mainPou != null;

		final String varName = var.getIdentifierName();

		List<Variable> varList;

		switch (var.getIOType()) {
			case INPUT:
				varList = mainPou.interfaze.inputVariables;
				break;
			case OUTPUT:
				varList = mainPou.interfaze.outputVariables;
				break;
			case INOUT:
				varList = mainPou.interfaze.inOutVariables;
				break;
			default:
				assert false;
				varList = null;
		}

		Variable xmlVar = find(//
				varList, //
				new Predicate<FbdXmlPou.Interfaze.Variable>() {
					@Override
					public boolean test(Variable variable) {
						return variable.name.equals(varName);
					}
				});

		assert xmlVar != null;

		varList.remove(xmlVar);

		super.removeIOVariable(var);
	}

	@Override
	protected void removeConstantInputVariable(ConstantInput var) {
		FbdXmlPou mainPou = getMainPou();

		assert mainPou != null;

		mainPou.body.fbd.removeNode(var);

		super.removeConstantInputVariable(var);
	}

	private FbdXmlPou getMainPou() {
		return find(project.types.pous.pous, new Predicate<FbdXmlPou>() {
			@Override
			public boolean test(FbdXmlPou pou) {
				if (pou.body.fbd != null) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	@Override
	public void generateProgram(PlcProgram program, SourceDescriptor sourceIdentifier, PlcNamespace namespace,
			String programName) {
		super.generateProgram(program, sourceIdentifier, namespace, programName);

		Map<String, ProgramOrganizationUnit> templatesDummy = new HashMap<>();

		for (FbdXmlPou pou : project.types.pous.pous) {
			// ignore fbd pous here
			if (pou.body.st == null) {
				continue;
			}

			PousConverter.convertSTPou(pou, program, templatesDummy);
		}

		// generate complete source
		StringBuilder completeSource = new StringBuilder("");

		for (ProgramOrganizationUnit pou : templatesDummy.values()) {
			pou.getSourcePosition().setSourceDescriptor(sourceIdentifier);
			completeSource.append(pou.getRepresentation());
		}

		String code = completeSource.toString();
		Vector<String> lines = new Vector<>();
		for (String s : code.split("\\n")) {
			lines.add(s + "\n");
		}

		// set program source
		program.setSource(sourceIdentifier, lines);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof FunctionBlockDiagramIOVariable && (evt.getPropertyName().equals("type")
				|| evt.getPropertyName().equals("variableName") || evt.getPropertyName().equals("initialValue"))) {
			// find xml var
			FunctionBlockDiagramIOVariable ioVar = (FunctionBlockDiagramIOVariable) evt.getSource();

			Variable xmlVar = interfaceVarMap.get(ioVar);

			if (evt.getPropertyName().equals("type")) {
				if (ioVar.getType() == null) {
					xmlVar.type = null;
				} else {
					xmlVar.type = ioVar.getType().getTypeName();
				}
			} else if (evt.getPropertyName().equals("variableName")) {
				xmlVar.name = ioVar.getVariableName();
			} else if (evt.getPropertyName().equals("initialValue")) {
				xmlVar.initialValue = ioVar.getInitialValueString();
			}
		}
	}
}
