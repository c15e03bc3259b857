/*
 * Holds the layout attributes and expression shared by graphical variables, with edge and storage
 * modifier enums read and written as their constant names.
 */
package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.enums.EnumToStringConverter;

public class GraphicalVariable {

	@XStreamConverter(value = EnumToStringConverter.class, types = EdgeModifierType.class)
	public enum EdgeModifierType {
		none, falling, rising;
	}

	@XStreamConverter(value = EnumToStringConverter.class, types = StorageModifierType.class)
	public enum StorageModifierType {
		none, set, reset;
	}

	public static class Position {
		@XStreamAsAttribute public Integer x;
		@XStreamAsAttribute public Integer y;
	}

	@XStreamAsAttribute public Long localId;
	@XStreamAsAttribute public Integer height;
	@XStreamAsAttribute public Integer width;
	@XStreamAsAttribute public Boolean negated = false;
	@XStreamAsAttribute public EdgeModifierType edge = EdgeModifierType.none;
	@XStreamAsAttribute public StorageModifierType storage = StorageModifierType.none;
	@XStreamAsAttribute public Long executionOrderId;

	public Position position;
	public String expression;

	@Override
	public String toString() {
		String s = "localId = " + localId;
		// A null negated counts as false. With localId 5, negated true and expression x the result
		// is "localId = 5, expression = !(x)"; a null expression prints only the id.
		if (expression != null) {
			s += ", expression = ";
			s += (negated != null && negated) ? "!(" + expression + ")" : expression;
		}
		return s;
	}
}
