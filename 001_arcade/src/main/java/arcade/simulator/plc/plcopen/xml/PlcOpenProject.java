package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level element of a PLCopen XML project. Only the types section is modelled; fileHeader,
 * contentHeader, instances and addData are skipped when reading and not written back.
 */
@XStreamAlias("project")
public class PlcOpenProject {

	/**
	 * The data types and POUs that make up the project.
	 */
	public static class Types {

		public static class DataTypes {

			/**
			 * A named user type. The definition itself sits in baseType, for example a struct or an
			 * enum.
			 */
			public static class DataType {
				@XStreamAsAttribute
				public String name;

				public arcade.simulator.plc.plcopen.xml.DataType baseType;
			}

			@XStreamImplicit(itemFieldName = "dataType")
			public List<DataType> dataTypes = new ArrayList<>();

			/**
			 * XStream can build objects without running field initializers, so an absent list
			 * arrives as null; this restores an empty one.
			 */
			@SuppressWarnings("unused")
			private Object readResolve() {
				if (dataTypes == null) {
					dataTypes = new ArrayList<>();
				}
				return this;
			}
		}

		public static class Pous {
			@XStreamImplicit(itemFieldName = "pou")
			public List<Pou> pous = new ArrayList<>();

			@SuppressWarnings("unused")
			private Object readResolve() {
				if (pous == null) {
					pous = new ArrayList<>();
				}
				return this;
			}
		}

		public DataTypes dataTypes = new DataTypes();
		public Pous pous = new Pous();

		/**
		 * A types element without dataTypes or pous leaves these null after loading; callers
		 * iterate both unchecked.
		 */
		@SuppressWarnings("unused")
		private Object readResolve() {
			if (dataTypes == null) {
				dataTypes = new DataTypes();
			}
			if (pous == null) {
				pous = new Pous();
			}
			return this;
		}
	}

	public Types types = new Types();

	@SuppressWarnings("unused")
	private Object readResolve() {
		if (types == null) {
			types = new Types();
		}
		return this;
	}

	/**
	 * Creates an XStream that reads and writes projects. Names keep their underscores (e.g.
	 * ANY_INT), and elements that have no matching field are skipped unless strict is set, in
	 * which case they make reading fail.
	 *
	 * @param strict whether elements that are not modelled are an error instead of being skipped
	 */
	public static XStream createProjectXStream(boolean strict) {
		XStream xstream = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("_-", "_")));
		// PLCopen knows no XStream references, so an object used twice is written out twice
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.allowTypesByWildcard(new String[] { "arcade.simulator.plc.plcopen.xml.**" });

		// also configures the classes reached through the fields, down to every element class here
		xstream.processAnnotations(PlcOpenProject.class);

		if (!strict) {
			// fileHeader, contentHeader, instances, addData and the like have no field here
			xstream.ignoreUnknownElements();
		}

		return xstream;
	}
}
