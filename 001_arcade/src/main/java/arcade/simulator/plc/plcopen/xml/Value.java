/*
 * Represents a variable's initial value in simple, array or struct form, nested recursively, and
 * renders it as text.
 */
package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Value {
	public SimpleValue simpleValue;
	public ArrayValue arrayValue;
	public StructValue structValue;

	public static class SimpleValue {
		@XStreamAsAttribute
		public String value;
		@Override
		public String toString() {
			return this.value;
		}
	}

	public static class ArrayValue {
		@XStreamImplicit(itemFieldName = "value")
		public List<Value> values = new ArrayList<>();
		@Override
		public String toString() {
			// Joins the element texts recursively; for example, two simple values 1 and 2 give
			// "[1, 2]".
			return "[" +
				this.values.stream()
					.map(Object::toString)
					.collect(Collectors.joining(", ")) +
			"]";
		}
	}

	public static class StructValue {
		public static class StructValueValue extends Value{
			@XStreamAsAttribute public String member;
		}

		@XStreamImplicit(itemFieldName = "value")
		public List<StructValueValue> values = new ArrayList<>();
		@Override
		public String toString() {
			return "(* struct_value NOT YET IMPLEMENTED *)";
		}
	}

	@Override
	public String toString() {
		// Checks the forms in the order simple, array, struct and uses the first non-null one;
		// with all three null it throws AssertionError.
		if (this.simpleValue != null)
			return this.simpleValue.toString();
		else if (this.arrayValue != null)
			return this.arrayValue.toString();
		else if (this.structValue != null)
			return this.structValue.toString();
		throw new AssertionError("Unknown Value");
	}
}
