/*
 * Writes a block's incoming VariableForward edges as XML variable elements, one per edge in list
 * order. Each element names the target pin and holds a connectionPointIn/connection that points
 * back to the source node by localId.
 */
package arcade.simulator.plc.fbd_deprecated;

import arcade.simulator.plc.fbd.FunctionBlockCall;
import arcade.simulator.plc.fbd.VariableForward;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Iterator;

public class BlockInputVarConverter implements Converter {

	/**
	 * Returns true for any class.
	 */
	@SuppressWarnings("unchecked")
	public boolean canConvert(Class clazz) {
		return true;
	}

	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ArrayList<VariableForward> incoming = (ArrayList<VariableForward>) value;

		Iterator<VariableForward> it = incoming.iterator();
		while (it.hasNext()) {
			VariableForward edge = it.next();
			writer.startNode("variable");
			writer.addAttribute("formalParameter", edge.getTargetVariableName());
			writer.startNode("connectionPointIn");

			writer.startNode("connection");
			// A source pin name is written only when the source is a FunctionBlockCall; any other
			// source is referenced by its localId alone.
			if (edge.getSource() instanceof FunctionBlockCall)
				writer.addAttribute("formalParameter", edge
						.getSourceVariableName());
			// refLocalId links this input to its source node, e.g. a source with localId 7 writes
			// refLocalId="7".
			writer.addAttribute("refLocalId", ""
					+ edge.getSource().getLocalId());
			writer.endNode();

			// Closes connectionPointIn and then variable, in the reverse order of opening.
			writer.endNode();
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

}
