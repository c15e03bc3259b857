package arcade.simulator.plc.fbd_deprecated;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Represents the top-level struct of the PLCOpen XML project.
 *  
 * <p>
 * <b>Usage instructions:</b>
 * <br>Instances of this class can be serialized and de-serialized using the
 * <code>XStream</code> instance returned by {@link #createProjectXStream()}.
 * </p>
 */
@XStreamAlias("project")
public class FbdProject {
	@XStreamAsAttribute
	public final String xmlns = "http://www.plcopen.org/xml/tc6_0200.xml";
	
	@XStreamAlias("xmlns:ns1") @XStreamAsAttribute
	public final String xmlns_ns1 = "http://www.plcopen.org/xml/tc6.xsd";
	
	@XStreamAlias("xmlns:xhtml") @XStreamAsAttribute
	public final String xmlns_xhtml = "http://www.w3.org/1999/xhtml";
	
	@XStreamAlias("xmlns:xsi") @XStreamAsAttribute
	public final String xmlns_xsi = "http://www.w3.org/2001/XMLSchema-instance";
	
	@XStreamAlias("xsi:schemaLocation") @XStreamAsAttribute
	public final String xsi_schemaLocation
		= "http://www.plcopen.org/xml/tc6_0200 http://www.plcopen.org/xml/tc6_0200";

	// ------------------------------ FILE HEADER ------------------------------
	
	private static class FileHeader {
		@XStreamAsAttribute
		String companyName = "Arcade";
		@XStreamAsAttribute
		String creationDateTime = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		@XStreamAsAttribute
		String productName = "Arcade-Product";
		@XStreamAsAttribute
		String productVersion = "1";
	}
	/** An object of type <code>&lt;fileHeader&gt;</code>. */
	public FileHeader fileHeader = new FileHeader();
	
	// ----------------------------- CONTENT HEADER ----------------------------
	
	private static class ContentHeader {
		@XStreamAsAttribute
		public String name = "prj";
		
		public static class CoordinateInfo {
			public static class ScalingTag {
				public static class Scaling {
					@XStreamAsAttribute
					public int x = 1;
					@XStreamAsAttribute
					public int y = 1;
				}
				
				public Scaling scaling = new Scaling();
			}
			
			public ScalingTag fbd = new ScalingTag();
			public ScalingTag ld = new ScalingTag();
			public ScalingTag sfc = new ScalingTag();
		}
		
		public CoordinateInfo coordinateInfo = new CoordinateInfo();
	}
	
	/** An object of type <code>&lt;contentHeader&gt;</code>.*/
	public ContentHeader contentHeader = new ContentHeader();
	
	// ------------------------------ TYPES STRUCT ------------------------------
	
	/** The <code>&lt;types&gt;</code> struct contains the set of data types and
	 * program organizational units that make up a project.
	 */
	public static class Types {
		/** The set of data types.
		 * 	<strong>Currently not supported.</strong>
		 */
		public static class DataTypes {
		}

		public DataTypes dataTypes = new DataTypes();
		
		/** The set of program organizational units (POUs) that make up a project,
		 *  each of which defines a hierarchical grouping of zero or more blocks or
		 *  programs. 
		 */
		@XStreamConverter(value = PousConverter.class)
		public static class Pous {
			@XStreamImplicit(itemFieldName = "pou")
			public List<FbdXmlPou> pous = new ArrayList<FbdXmlPou>();
			
			/** Call for every instance upon completion of object deserialization. */
			Object readResolve() {
				if (pous == null) {
					pous = new ArrayList<FbdXmlPou>();
				}
				return this;
			}
		}
		
		public Pous pous = new Pous();
	}
	
	/** An object of type <code>&lt;types&gt;</code>. */
	public Types types = new Types();
	
	// --------------------------- INSTANCES STRUCT -----------------------------
	
	/** Declares the structure of the set of instances that make up a project. */
	public static class Instances {
		/** The set of configurations that make up a project. */
		public static class Configurations {
		}
		
		public Configurations configurations = new Configurations();
	}
	
	public Instances instances = new Instances();
	
	// ----------------------------- ADD DATA STRUCT ----------------------------
	
	/** Declares the structure for exchanging vendor-specific data.
	 * 	<strong>Currently not supported.</strong>
	 */
	public static class AddData {
		public static class Data {
			@XStreamAsAttribute
			String name;
			@XStreamAsAttribute
			String handleUnknown;
			Object value;
		}

		/** The list of <code>&lt;data&gt;</code> elements. */
		@XStreamImplicit(itemFieldName = "data")
		public List<Data> datas = new ArrayList<Data>();
		
		/** Call for every instance upon completion of object deserialization. */
		Object readResolve() {
			if (datas == null) {
				datas = new ArrayList<AddData.Data>();
			}
			return this;
		}
	}
	
	/** A factory method for creating an appropriately configured <code>XStream</code>. */
	public static XStream createProjectXStream() {		
		XStream xstream = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder("_-", "_")));
		xstream.setMode(XStream.XPATH_ABSOLUTE_REFERENCES);
	
		xstream.processAnnotations(FbdProject.class);
		xstream.processAnnotations(FileHeader.class);
		xstream.processAnnotations(ContentHeader.class);
		xstream.processAnnotations(ContentHeader.CoordinateInfo.ScalingTag.Scaling.class);
		xstream.processAnnotations(Types.Pous.class);
		xstream.processAnnotations(FbdXmlPou.class);
		
		// skip elements that have no matching field
		xstream.ignoreUnknownElements(".*");
		
		return xstream;
	}
}
