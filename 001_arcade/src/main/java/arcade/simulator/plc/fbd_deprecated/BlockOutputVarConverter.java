/*
 * Writes a block's outgoing VariableForward edges as XML variable elements named by the source
 * pin, each with an empty connectionPointOut. Two edges from the same pin give two elements with
 * the same formalParameter.
 */
package arcade.simulator.plc.fbd_deprecated;

import arcade.simulator.plc.fbd.VariableForward;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Iterator;

public class BlockOutputVarConverter implements Converter {

	@SuppressWarnings("unchecked")
	public boolean canConvert(Class clazz) {
		return true;
	}

	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ArrayList<VariableForward> outgoing = (ArrayList<VariableForward>) value;

		Iterator<VariableForward> it = outgoing.iterator();
		while (it.hasNext()) {
			VariableForward out = it.next();
			writer.startNode("variable");
			// The pin name is the source-side name, because the link itself is written on the
			// receiving side as a refLocalId in a connectionPointIn.
			writer.addAttribute("formalParameter", out.getSourceVariableName());
			// Left empty, so no target information is written from this side.
			writer.startNode("connectionPointOut");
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
