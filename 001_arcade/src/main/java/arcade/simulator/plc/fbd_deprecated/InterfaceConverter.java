/*
 * Converts a POU interface to and from XML for XStream. Writing emits each non-empty variable
 * group (inputs, outputs, in-outs, locals, temps) as its own element, holding one "variable"
 * element per entry with an optional type and initial value. Reading walks the group elements,
 * picks the matching list, and builds each variable from its name, type and initial value.
 * canConvert limits the converter to the Interfaze class, and marshalVariables and isPrimitiveType
 * serve only the writing side.
 */
package arcade.simulator.plc.fbd_deprecated;

import arcade.simulator.plc.fbd_deprecated.FbdXmlPou.Interfaze;
import arcade.simulator.plc.fbd_deprecated.FbdXmlPou.Interfaze.Variable;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Arrays;
import java.util.List;

public class InterfaceConverter implements Converter {
	@Override
	public boolean canConvert(Class clazz) {
		return clazz.equals(Interfaze.class);
	}

	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		Interfaze interfaze = ((Interfaze) value);

		// A group with no variables writes no element at all, so an empty interface produces no
		// children.
		if (!interfaze.inputVariables.isEmpty()) {
			writer.startNode("inputVars");
			marshalVariables(writer, interfaze.inputVariables);
			writer.endNode();
		}

		if (!interfaze.outputVariables.isEmpty()) {
			writer.startNode("outputVars");
			marshalVariables(writer, interfaze.outputVariables);
			writer.endNode();
		}

		if (!interfaze.inOutVariables.isEmpty()) {
			writer.startNode("inOutVars");
			marshalVariables(writer, interfaze.inOutVariables);
			writer.endNode();
		}

		if (!interfaze.localVariables.isEmpty()) {
			writer.startNode("localVars");
			marshalVariables(writer, interfaze.localVariables);
			writer.endNode();
		}

		if (!interfaze.tempVariables.isEmpty()) {
			writer.startNode("tempVars");
			marshalVariables(writer, interfaze.tempVariables);
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Interfaze interfaze = new Interfaze();

		while (reader.hasMoreChildren()) {
			reader.moveDown();

			// find correct list for the stuff to insert into
			List<Variable> varList = null;

			// The node name is compared with each group name in turn; "globalVars" entries are put
			// into the local list, so reading and then writing turns them into "localVars".
			if (reader.getNodeName().equals("inputVars")) {
				varList = interfaze.inputVariables;
			}

			if (reader.getNodeName().equals("outputVars")) {
				varList = interfaze.outputVariables;
			}

			if (reader.getNodeName().equals("inOutVars")) {
				varList = interfaze.inOutVariables;
			}

			if (reader.getNodeName().equals("localVars")) {
				varList = interfaze.localVariables;
			}

			if (reader.getNodeName().equals("tempVars")) {
				varList = interfaze.tempVariables;
			}

			if (reader.getNodeName().equals("globalVars")) {
				varList = interfaze.localVariables;
			}

			// The returnType element is skipped without reading its children, and moveUp returns
			// to interface level before the next group.
			if (reader.getNodeName().equals("returnType")) {
				reader.moveUp();
				continue;
			}

			// Any other group name fails this assertion when assertions are enabled.
			assert varList != null : "no var list in: " + reader.getNodeName();

			while (reader.hasMoreChildren()) {
				FbdXmlPou.Interfaze.Variable var = new Variable();

				// The variable's name comes from its first attribute by position, not by attribute
				// name.
				reader.moveDown();

				// read var name
				var.name = reader.getAttribute(0);

				while (reader.hasMoreChildren()) {
					reader.moveDown();

					// parse type
					if (reader.getNodeName().equals("type")) {
						while (reader.hasMoreChildren()) {
							reader.moveDown();

							String rawTypeName;
							if (reader.getNodeName().equalsIgnoreCase("derived")) {
								rawTypeName = reader.getAttribute("name");
							} else if (reader.getNodeName().equalsIgnoreCase("array")) {
								// Array types are rebuilt as a structured-text string; for
								// example, dimension lower=0 upper=9 with baseType INT gives
								// "ARRAY[0..9] OF INT". Without a dimension the bounds stay 0 and
								// the base type "UNKNOWN"; with several dimensions only the last
								// one is kept.
								int lower = 0;
								int upper = 0;
								String baseType = "UNKNOWN";

								while (reader.hasMoreChildren()) {
									reader.moveDown();

									if (reader.getNodeName().equalsIgnoreCase("dimension")) {
										lower = Integer.parseInt(reader.getAttribute("lower"));
										upper = Integer.parseInt(reader.getAttribute("upper"));
									} else if (reader.getNodeName().equalsIgnoreCase("baseType")) {
										// baseType wraps one element whose name is the type, so
										// the reader steps into it and back out.
										reader.moveDown();
										baseType = reader.getNodeName();
										reader.moveUp();
									} else {
										System.err.println("unknown array sub element: '" + reader.getNodeName() + "'");
									}

									reader.moveUp();
								}

								rawTypeName = "ARRAY[" + lower + ".." + upper + "] OF " + baseType;
							} else {
								rawTypeName = reader.getNodeName();
							}

							// Every child of type overwrites var.type, so the last one wins.
							var.type = rawTypeName;

							reader.moveUp();
						}
					} else if (reader.getNodeName().equals("initialValue")) {
						// The value comes from the first child of initialValue, which matches the
						// simpleValue element that marshalVariables writes.
						reader.moveDown();

						var.initialValue = reader.getAttribute("value");

						reader.moveUp();
					} else {
						// ignore
						System.out.println("Unknown infertace variable node: " + reader.getNodeName());
					}

					reader.moveUp();
				}

				reader.moveUp();

				varList.add(var);
			}

			reader.moveUp();
		}

		return interfaze;
	}

	/**
	 * Elementary type names that are written directly as element names; isPrimitiveType
	 * upper-cases its argument first, so "int" matches "INT".
	 */
	private static final String[] definedDatatypes = {//
			"BOOL", "BYTE", "WORD", "DWORD", "LWORD", // bit data
			"SINT", "INT", "DINT", "LINT", // signed integers
			"USINT", "UINT", "UDINT", "ULINT", // unsigned integers
			"REAL", "LREAL", // floating point data
			"TIME", "DATE", "DT", "TOD", // calendar and chronometry data
			"STRING", "WSTRING" };

	private static boolean isPrimitiveType(String name) {
		String n = name.toUpperCase();
		return Arrays.stream(definedDatatypes).anyMatch((type) -> type.equals(n));
	}

	private void marshalVariables(HierarchicalStreamWriter writer, List<Variable> vars) {
		for (Variable var : vars) {
			writer.startNode("variable");
			writer.addAttribute("name", var.name);

			// An elementary type becomes the element name inside type, while anything else, ARRAY
			// strings included, is written as derived with a name attribute; in both cases "ARRAY"
			// is replaced by "ST_ARRAY".
			if (var.type != null) {
				writer.startNode("type");

				if (isPrimitiveType(var.type)) {
					// direct
					writer.startNode(var.type.replaceAll("ARRAY", "ST_ARRAY"));
				} else {
					// is derived
					writer.startNode("derived");
					writer.addAttribute("name", var.type.replaceAll("ARRAY", "ST_ARRAY"));
				}

				// The first endNode closes the type's inner element and the second closes type
				// itself.
				writer.endNode();
				writer.endNode();
			}

			if (var.initialValue != null) {
				writer.startNode("initialValue");

				writer.startNode("simpleValue");
				writer.addAttribute("value", var.initialValue);
				writer.endNode();

				writer.endNode();
			}

			writer.endNode();
		}
	}
}
