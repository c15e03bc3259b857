/*
 * Reads and writes a function block diagram as FBD XML. Writing emits one element per IO variable,
 * with its first incoming connection, position and expression. It then emits constant inputs as
 * inVariable elements and hands the block calls to FunctionBlockCallsConverter. Reading walks each
 * child element, collects geometry, names and connection references, builds a node through
 * factoryFromType and adds it to the diagram. Connections are not created while reading; they are
 * appended as VariableForwardTemplate records to the list passed to the constructor, and the
 * caller resolves them once all nodes exist.
 */
package arcade.simulator.plc.fbd_deprecated;

import arcade.simulator.plc.fbd.ConstantInput;
import arcade.simulator.plc.fbd.FunctionBlockCall;
import arcade.simulator.plc.fbd.FunctionBlockDiagram;
import arcade.simulator.plc.fbd.FunctionBlockDiagramIOVariable;
import arcade.simulator.plc.fbd.FunctionBlockDiagramIOVariable.IOType;
import arcade.simulator.plc.fbd.FunctionBlockDiagramNode;
import arcade.simulator.plc.fbd.VariableForward;
import arcade.simulator.plc.fbd.VariableForwardTemplate;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FBDConverter implements Converter {

	/**
	 * Filled by unmarshal and read afterwards by the caller. Marshal does not use it, so null is
	 * accepted when writing.
	 */
	private List<VariableForwardTemplate> templateList;

	@SuppressWarnings("unchecked")
	public boolean canConvert(Class clazz) {
		return (clazz.equals(FunctionBlockDiagram.class) || clazz.equals(FunctionBlockDiagramWrapper.class));
	}

	public FBDConverter(List<VariableForwardTemplate> templateList) {
		this.templateList = templateList;
	}

	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		FunctionBlockDiagram fbd = (FunctionBlockDiagram) value;

		Iterator<FunctionBlockDiagramIOVariable> it = fbd.getIOVariables()
				.iterator();

		while (it.hasNext()) {
			FunctionBlockDiagramIOVariable var = it.next();
			String nodeIdentifier = "";

			// The IO type selects the element name; INPUT becomes inVariable, which is also the
			// element used for constants below.
			switch (var.getIOType()) {
			case INPUT:
				nodeIdentifier = "inVariable";
				break;
			case OUTPUT:
				nodeIdentifier = "outVariable";
				break;
			case INOUT:
				nodeIdentifier = "inOutVariable";
				break;
			default:
				assert (false);
			}

			writer.startNode(nodeIdentifier);
			writer.addAttribute("height", "" + var.getHeight());
			writer.addAttribute("width", "" + var.getWidth());
			writer.addAttribute("localId", "" + var.getLocalId());

			// Only the connection at index 0 is written; any further incoming connections of the
			// variable are not written out.
			if (var.getTargetConnections().size() > 0) {
				VariableForward edge = var
						.getTargetConnections().get(0);
				writer.startNode("connectionPointIn");
				writer.startNode("connection");
				// formalParameter is added only when the edge carries a source pin name.
				if (edge.getSourceVariableName() != null)
					writer.addAttribute("formalParameter", edge
							.getSourceVariableName());
				writer.addAttribute("refLocalId", ""
						+ edge.getSource().getLocalId());
				writer.endNode();
				writer.endNode();
			}

			writer.startNode("position");
			writer.addAttribute("x", "" + var.getX());
			writer.addAttribute("y", "" + var.getY());
			writer.endNode();

			writer.startNode("expression");
			writer.setValue(var.getIdentifierName());
			writer.endNode();
			writer.endNode();
		}

		Iterator<ConstantInput> itCon = fbd.getConstantInputs().iterator();
		while (itCon.hasNext()) {
			ConstantInput var = itCon.next();
			// Constants share the inVariable element with input variables; on reading, only a
			// literal expression tells the two apart.
			String nodeIdentifier = "inVariable";

			writer.startNode(nodeIdentifier);
			writer.addAttribute("height", "" + var.getHeight());
			writer.addAttribute("width", "" + var.getWidth());
			writer.addAttribute("localId", "" + var.getLocalId());

			writer.startNode("position");
			writer.addAttribute("x", "" + var.getX());
			writer.addAttribute("y", "" + var.getY());
			writer.endNode();

			writer.startNode("expression");
			writer.setValue(var.getValue().toString());
			writer.endNode();

			writer.endNode();
		}

		context.convertAnother(fbd.getFunctionBlockCalls(),
				new FunctionBlockCallsConverter());
	}

	/**
	 * INPUT_OR_CONSTANT is held for an inVariable until its expression decides between INPUT and
	 * CONSTANT; UNKNOWN is the starting value before the element name is checked.
	 */
	private enum NodeType {
		INPUT, OUTPUT, INOUT, CONSTANT, INPUT_OR_CONSTANT, BLOCK, UNKNOWN
	};

	/**
	 * Creates a bare node of the final type, with empty names; unmarshal fills in id, position,
	 * size and names afterwards. INPUT_OR_CONSTANT and UNKNOWN have no case here, so they return
	 * null.
	 */
	private FunctionBlockDiagramNode factoryFromType(NodeType type) {
		FunctionBlockDiagramNode node = null;
		switch (type) {
		case INPUT:
			node = new FunctionBlockDiagramIOVariable("",
					IOType.INPUT);
			break;
		case OUTPUT:
			node = new FunctionBlockDiagramIOVariable("",
					IOType.OUTPUT);
			break;
		case INOUT:
			node = new FunctionBlockDiagramIOVariable("",
					IOType.INOUT);
			break;
		case CONSTANT:
			node = new ConstantInput("");
			break;
		case BLOCK:
			node = new FunctionBlockCall();
			break;
		default:
			assert (false);
		}

		return node;
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		FunctionBlockDiagram fbd = new FunctionBlockDiagram();

		while (reader.hasMoreChildren()) {
			NodeType type = NodeType.UNKNOWN;
			reader.moveDown();
			String nodeName = reader.getNodeName();

			// -1 and null mark values not yet read; the assertions after the child loop check that
			// each was set.
			int x = -1;
			int y = -1;
			int height = -1;
			int width = -1;
			int localId = -1;
			String expression = null;
			String constant = null;
			String typeName = null;
			String instanceName = null;
			String namespace = null;
			List<Integer> pendingSourceIds = new ArrayList<Integer>();
			List<String> pendingSourceVarNames = new ArrayList<String>();

			if (nodeName.equals("inVariable"))
				type = NodeType.INPUT_OR_CONSTANT;
			else if (nodeName.equals("outVariable"))
				type = NodeType.OUTPUT;
			else if (nodeName.equals("inOutVariable"))
				type = NodeType.INOUT;
			else if (nodeName.equals("block"))
				type = NodeType.BLOCK;
			else {
				// Unrecognized elements are skipped. moveUp keeps the reader at the same depth for
				// the next sibling.
				System.out
						.println("node name '"
								+ nodeName
								+ "' not recognized. Currently only inVariables, outVariables and blocks are supported, skipping.");
				reader.moveUp();
				continue;
			}

			// Integer.valueOf throws NumberFormatException when an attribute is missing or not
			// numeric.
			height = Integer.valueOf(reader.getAttribute("height"));
			width = Integer.valueOf(reader.getAttribute("width"));
			localId = Integer.valueOf(reader.getAttribute("localId"));

			if (type == NodeType.BLOCK) {
				// split "namespace.Type" into namespace (with trailing dot) and type name
				String typeIdentifier = reader.getAttribute("typeName");
				// Example: "lib.sub.TON" gives namespace "lib.sub." and typeName "TON", while
				// "TON" gives an empty namespace.
				if (typeIdentifier.contains(".")) {
					typeName = typeIdentifier.substring(typeIdentifier
							.lastIndexOf(".") + 1, typeIdentifier.length());
					namespace = typeIdentifier.substring(0, typeIdentifier
							.lastIndexOf(".") + 1);
				} else {
					namespace = "";
					typeName = typeIdentifier;
				}

				instanceName = reader.getAttribute("instanceName");
			}

			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String secondLevelName = reader.getNodeName();

				if (secondLevelName.equals("position")) {
					x = Integer.valueOf(reader.getAttribute("x"));
					y = Integer.valueOf(reader.getAttribute("y"));
				} else if (secondLevelName.equals("expression")) {
					expression = reader.getValue();
					// boolean, time and numeric literals make an inVariable a constant
					try {
						// Example: "TRUE" or "T#5s" is accepted without parsing, "3.5" passes
						// Double.parseDouble, and "Start" throws, which makes an inVariable an
						// INPUT.
						if (!(expression.equals("TRUE")
								|| expression.equals("FALSE") || expression
								.startsWith("T#"))) {
							Double.parseDouble(expression);
						}
						constant = expression;
						// Only an inVariable is reclassified. Output, inout and block elements
						// keep their type, though constant is still recorded for them.
						if (type == NodeType.INPUT_OR_CONSTANT)
							type = NodeType.CONSTANT;
					} catch (NumberFormatException e) {
						if (type == NodeType.INPUT_OR_CONSTANT)
							type = NodeType.INPUT;
					}
				} else if (secondLevelName.equals("connectionPointIn")) {
					while (reader.hasMoreChildren()) {
						reader.moveDown();
						String thirdLevelName = reader.getNodeName();
						if (thirdLevelName.equals("connection")) {
							// This node is the target, and its expression is the target pin name.
							// The template is added after all children are read, since the
							// expression element may come after connectionPointIn.
							int sourceLocalId = Integer.valueOf(reader
									.getAttribute("refLocalId"));
							String sourceVarName = reader
									.getAttribute("formalParameter");

							// Kept in two parallel lists, index for index, until the expression is
							// known.
							pendingSourceIds.add(sourceLocalId);
							pendingSourceVarNames.add(sourceVarName);

						} else {
							System.out.println("Unknown thirdLevelName: "
									+ thirdLevelName + ", secondLevel is "
									+ secondLevelName + ", ignoring");
						}
						reader.moveUp();
					}
				} else if (secondLevelName.equals("inputVariables")
						|| secondLevelName.equals("outputVariables")
						|| secondLevelName.equals("inOutVariables")) {
					// Block pins: each variable child names a pin through formalParameter and
					// holds either a connectionPointIn, where this block is the target, or a
					// connectionPointOut, where this block is the source.
					while (reader.hasMoreChildren()) {
						reader.moveDown();
						int targetId = -1;
						String targetVarName = null;
						int sourceId = -1;
						String sourceVarName = null;

						String nodeVarName = null;
						if (reader.getAttribute("formalParameter") != null) {
							nodeVarName = reader.getAttribute("formalParameter");
						}

						// Only the first child of a pin variable is read.
						if (reader.hasMoreChildren()) {
							reader.moveDown();

							if (reader.getNodeName()
									.equals("connectionPointIn")) {
								while (reader.hasMoreChildren()) {
									reader.moveDown();
									if (reader.getNodeName().equals(
											"connection")) {
										// If several connection elements appear, each overwrites
										// the previous ids, so only the last one yields a
										// template.
										sourceId = Integer.valueOf(reader
												.getAttribute("refLocalId"));
										sourceVarName = reader
												.getAttribute("formalParameter");

										targetId = localId;
										targetVarName = nodeVarName;
									}
									reader.moveUp();
								}
							} else if (reader.getNodeName().equals(
									"connectionPointOut")) {
								while (reader.hasMoreChildren()) {
									reader.moveDown();
									if (reader.getNodeName().equals(
											"connection")) {
										targetId = Integer.valueOf(reader
												.getAttribute("refLocalId"));
										targetVarName = reader
												.getAttribute("formalParameter");

										sourceId = localId;
										sourceVarName = nodeVarName;
									}
									reader.moveUp();
								}
							} else {
								System.out.println("Unknown thirdLevelName: "
										+ reader.getNodeName()
										+ ", secondLevel is " + secondLevelName
										+ ", ignoring");
							}

							reader.moveUp();
						}

						// A template is recorded only when both ends were set, so pins without a
						// connection add nothing. Block templates can be added at once, because
						// the pin name comes from formalParameter and not from the expression.
						if (targetId != -1 && sourceId != -1)
							templateList.add(new VariableForwardTemplate(
									sourceVarName, targetVarName, sourceId,
									targetId));

						reader.moveUp();
					}
				} else {
					System.out.println("Unknown secondLevelName: "
							+ secondLevelName + ", ignoring");
				}

				reader.moveUp();
			}

			// Each pending incoming connection becomes a template whose target pin is this node's
			// expression. Example: an outVariable with localId 5, expression "Motor" and
			// refLocalId 2 gives sourceId 2 and targetId 5, with target name "Motor".
			for (int i = 0; i < pendingSourceIds.size(); i++) {
				assert (templateList != null);
				templateList.add(new VariableForwardTemplate(
						pendingSourceVarNames.get(i), expression,
						pendingSourceIds.get(i), localId));
			}

			// These asserts run only when assertions are enabled; without them, missing values
			// pass through as -1 or null.
			assert (x != -1);
			assert (y != -1);
			assert (height != -1);
			assert (width != -1);
			assert (localId != -1);

			if (type == NodeType.BLOCK) {
				assert (typeName != null);
				assert (instanceName != null);
			} else {
				assert (expression != null);
			}

			// A type without a factory case gives null here, so the setters below require that the
			// type was resolved.
			FunctionBlockDiagramNode node = factoryFromType(type);
			node.setLocalId(localId);
			node.setLocation(x, y);
			node.setSize(width, height);
			if (type == NodeType.BLOCK) {
				((FunctionBlockCall) node).setIdentifierName(instanceName);
				((FunctionBlockCall) node).setFunctionBlockType(typeName);
				((FunctionBlockCall) node).setNamespaceIdentifier(namespace);
			} else if (type == NodeType.CONSTANT) {
				assert (constant != null);
				((ConstantInput) node).setValue(constant.toString());
				((ConstantInput) node)
						.setIdentifierName("CONSTANT_INPUT_" + localId);
			} else {
				((FunctionBlockDiagramIOVariable) node)
						.setVariableName(expression);
			}

			fbd.addNode(node);

			// Leaves this top-level element so the outer loop can read the next sibling.
			reader.moveUp();
		}

		return fbd;
	};

}
