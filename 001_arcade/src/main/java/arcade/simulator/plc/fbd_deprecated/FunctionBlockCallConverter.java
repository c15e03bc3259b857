/*
 * Writes one function block call as the attributes and child elements of a block element that the
 * caller has already opened. Attributes come first, then position, input, in-out and output
 * children in that fixed order. Connections are handed to BlockInputVarConverter and
 * BlockOutputVarConverter through the marshalling context.
 */
package arcade.simulator.plc.fbd_deprecated;

import arcade.simulator.plc.fbd.FunctionBlockCall;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/** A <code>Converter</code> implementation for
 *  <code>&lt;block&gt;</code> elements in the context of a
 *  <code>&lt;FBD&gt;</code> element.
 */
public class FunctionBlockCallConverter implements Converter {

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class clazz) {
		return clazz.equals(FunctionBlockCall.class);
	}

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		FunctionBlockCall fbc = (FunctionBlockCall) value;
		// Every attribute is added before the first startNode, because an XStream writer attaches
		// attributes only to the node that is currently open.
		writer.addAttribute("height", ((Integer) fbc.getHeight()).toString());
		writer.addAttribute("width", ((Integer) fbc.getWidth()).toString());
		writer.addAttribute("localId", String.valueOf(fbc.getLocalId())); 
		// The type name is the namespace identifier immediately followed by the block type, with
		// no separator added here.
		writer.addAttribute("typeName", 
				fbc.getNamespaceIdentifier() + fbc.getFunctionBlockType()); 
		writer.addAttribute("instanceName", fbc.getIdentifierName());
		
		// metadata
		writer.startNode("position");
		// Coordinates go on a nested position element rather than on the block itself.
		writer.addAttribute("x", ((Integer) fbc.getX()).toString());
		writer.addAttribute("y", ((Integer) fbc.getY()).toString());
		writer.endNode();
		
		writer.startNode("inputVariables");
		// Target connections are the block's inputs and are written inside inputVariables.
		context.convertAnother(fbc.getTargetConnections(), new BlockInputVarConverter());
		writer.endNode();	

		// in-out variables are written as an empty element
		writer.startNode("inOutVariables");
		writer.endNode();
		
		writer.startNode("outputVariables");
		// Source connections are the block's outputs and are written inside outputVariables.
		context.convertAnother(fbc.getSourceConnections(), new BlockOutputVarConverter());
		writer.endNode();
	}

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}
}
