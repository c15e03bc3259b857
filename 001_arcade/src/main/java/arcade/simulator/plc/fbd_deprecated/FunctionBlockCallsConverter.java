/*
 * Writes a list of function block calls, one block element per call, in list order. Each element
 * is opened and closed here, and FunctionBlockCallConverter fills in its content.
 */
package arcade.simulator.plc.fbd_deprecated;

import arcade.simulator.plc.fbd.FunctionBlockCall;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/** A <code>Converter</code> implementation for lists of
 *  <code>&lt;block&gt;</code> elements in the context of a
 *  <code>&lt;FBD&gt;</code> element.
 */
public class FunctionBlockCallsConverter implements Converter {

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class clazz) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// Because of erasure, a value that is not a list of FunctionBlockCall fails only when the
		// loop reads an element, not at this cast.
		@SuppressWarnings("unchecked")
		List<FunctionBlockCall> fbcs = (List<FunctionBlockCall>) value;
		
		// An empty list writes no block elements at all.
		for (FunctionBlockCall fbc : fbcs) { 
			writer.startNode("block");
			// The block's content goes to a fresh FunctionBlockCallConverter, which writes its
			// attributes into the node opened just above.
			context.convertAnother(fbc, new FunctionBlockCallConverter());
			writer.endNode();
		}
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
