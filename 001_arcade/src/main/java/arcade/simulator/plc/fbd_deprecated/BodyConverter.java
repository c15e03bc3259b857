/*
 * Converts a POU body between its object form and XML, where the body holds either an FBD graph or
 * ST text. Marshalling writes an FBD element through FBDConverter, or an ST/xhtml element with the
 * text. When both fields are set, fbd is checked first and wins. Unmarshalling works in two
 * phases: FBDConverter parses the nodes and fills a shared list of VariableForwardTemplate records
 * keyed by localId, then this class maps each localId to its node and turns every template into a
 * VariableForward connection.
 */
package arcade.simulator.plc.fbd_deprecated;

import arcade.simulator.plc.fbd.FunctionBlockDiagram;
import arcade.simulator.plc.fbd.FunctionBlockDiagramNode;
import arcade.simulator.plc.fbd.VariableForward;
import arcade.simulator.plc.fbd.VariableForwardTemplate;
import arcade.util.CollectionUtils;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BodyConverter implements Converter {
	
	public boolean canConvert(Class clazz)
	{
		return clazz.equals(FbdXmlPou.Body.class);
	}
	
	public void marshal (Object value, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		FbdXmlPou.Body body = (FbdXmlPou.Body) value;
		
		if (body.fbd != null)
		{
			writer.startNode("FBD");
			// A null template list is enough here, because FBDConverter's marshal never touches
			// the list.
			context.convertAnother(body.fbd, new FBDConverter(null));
			writer.endNode();
		}
		else if (body.st != null)
		{
			writer.startNode("ST");
			writer.startNode("xhtml");
			// Carriage returns are removed, so "\r\n" line endings are stored as "\n".
			context.convertAnother(body.st.replaceAll("\r", ""));
			writer.endNode();
			writer.endNode();
		}
	}
	
	public Object unmarshal (HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		FbdXmlPou.Body body = new FbdXmlPou.Body();
		
		// Steps into the single child element, which is FBD or ST; the matching moveUp comes just
		// before readResolve.
		reader.moveDown();
		
		if (reader.getNodeName().equals("FBD"))
		{
			List<VariableForwardTemplate> templateList = new ArrayList<VariableForwardTemplate>();
			
			body.fbd = (FunctionBlockDiagram) context.convertAnother(body, FunctionBlockDiagram.class, new FBDConverter(templateList));
			
			// Connections are resolved only after every node has been parsed, so a connection may
			// refer to a node that appears later in the XML.
			final Map<Integer, FunctionBlockDiagramNode> idToFbd = new HashMap<Integer, FunctionBlockDiagramNode>();
			CollectionUtils.each(body.fbd.getNodes(), new CollectionUtils.Function<FunctionBlockDiagramNode>() {
				public void bind(FunctionBlockDiagramNode node) {
					idToFbd.put(node.getLocalId(), node);
				}
			});
			
			// resolve the collected connection templates to the parsed nodes
			CollectionUtils.each(templateList, new CollectionUtils.Function<VariableForwardTemplate>() {
				public void bind(VariableForwardTemplate template) {
					// An id with no parsed node maps to null, and the VariableForward is then
					// built with that null end.
					body.fbd.addConnection(new VariableForward(idToFbd.get(template.sourceId), idToFbd.get(template.targetId), template.sourceVariableName, template.targetVariableName));
				}
			});
		}
		else if (reader.getNodeName().equals("ST"))
		{
			reader.moveDown();
			assert (reader.getNodeName().equals("xhtml"));
			body.st = (String) context.convertAnother(body, String.class);
			reader.moveUp();
		}
		
		reader.moveUp();
		// Called by hand, because this converter builds the body itself.
		body.readResolve();
		return body;
	}
}
