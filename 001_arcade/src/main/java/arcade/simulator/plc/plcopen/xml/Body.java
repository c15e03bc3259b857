/*
 * Holds a POU body read by XStream with ST, FBD and SFC parts. toString gives the ST text: empty
 * when its xhtml is missing, and Object's default text when ST is absent.
 */
package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class Body {
	public static class STBody {
		public String xhtml;
		
		@Override
		public String toString() {
			if (xhtml == null) {
				return "";
			}
			else {
				return xhtml;
			}
		}
	}
	
	@XStreamAsAttribute
	public String WorksheetName;
	
	@XStreamAsAttribute
	public STBody ST;
	
	@XStreamAsAttribute
	public FBDBody FBD;
	
	@XStreamAsAttribute
	public SFCBody SFC;


	@Override
	public String toString() {
		if (ST == null) {
			return super.toString();
		}
		else{
			return ST.toString();
		}
	}
}
