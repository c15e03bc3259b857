/*
 * Maps PLCopen common objects read and written by XStream. These are action blocks, each holding
 * ordered actions with a qualifier, duration, indicator and reference name. It also maps the
 * addData extension tree of named data entries with guid/value attributes. CommonFields carries
 * the local id, size, position and addData that both action blocks and actions inherit. Each class
 * holding a list repairs it in readResolve after reading, so the toString methods can walk the
 * lists without null checks.
 */
package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import java.util.ArrayList;
import java.util.List;

public class CommonObjects {
	public static class AddData {
		static public class Data {
			static public class Attributes {
				/**
				 * The converter puts the element's text content into value, while guid stays an
				 * XML attribute.
				 */
				@XStreamConverter(value = ToAttributedValueConverter.class, strings = "value")
				static public class Attribute {
					@XStreamAsAttribute
					public String guid;
					
					public String value;
					
					@Override
					public String toString() {
						return "guid = "+guid+", value = "+value;
					}
				}
				
				@XStreamAsAttribute
				public String xmlns;
				
				@XStreamImplicit(itemFieldName = "attribute")
				public List<Attribute> attributes = new ArrayList<>();

				
				/**
				 * XStream can build objects without running field initializers, so when no
				 * attribute element appears the implicit list stays null. Resetting it to an empty
				 * list keeps toString from failing.
				 */
				@SuppressWarnings("unused")
				private Object readResolve() {
					if (attributes == null){
						attributes = new ArrayList<>();
					}
					return this;
				}

				
				@Override
				public String toString() {
					// The prefix runs straight into the list text: xmlns "x" with one attribute
					// gives "xmlns = x[guid = g, value = v]".
					String prefix = xmlns == null ? "" : "xmlns = "+xmlns;
					
					return prefix + attributes.toString();
				}
			}
			
			@XStreamAsAttribute
			public String name;
			
			@XStreamAsAttribute
			public String handleUnknown;
			
			@XStreamAsAttribute
			public Attributes attributes;
			
			
			@Override
			public String toString() {
				String returnString = "";
				
				returnString += (name == null ? "" : "name = "+name+",");
				returnString += (handleUnknown == null ? "" : "handleUnknown = "+handleUnknown+", ");
				returnString += "attributes = "+attributes.toString();
				
				return returnString;
			}
		}
		
		@XStreamImplicit(itemFieldName = "data")
		/* required */ public List<Data> data = new ArrayList<>();
		
		
		/**
		 * Same repair for the data list, which toString below reads directly.
		 */
		@SuppressWarnings("unused")
		private Object readResolve() {
			if (data == null){
				data = new ArrayList<>();
			}
			return this;
		}
		
		
		@Override
		public String toString() {
			return data.toString();
		}
	}

	public static class CommonFields {
		@XStreamAsAttribute
		public Long localId; // required
		
		@XStreamAsAttribute
		public Integer height;
		
		@XStreamAsAttribute
		public Integer width;
		
		public GraphicalVariable.Position position;
		
		public AddData addData;
		
		/**
		 * Only localId is printed; size, position and addData are left out.
		 */
		@Override
		public String toString() {
			return "localId = "+localId;
		}
	}

	public static class ActionBlock extends CommonFields {
		public static class Action extends CommonFields {
			public static class Reference {
				@XStreamAsAttribute
				public String name;

				@Override
				public String toString() {
					return name;
				}
			}
			
			@XStreamAsAttribute
			public String qualifier; //TODO: convert to enum?
			
			@XStreamAsAttribute
			public String duration;
			
			@XStreamAsAttribute
			public String indicator;
			
			@XStreamAsAttribute
			public Long executionOrderId;
			
			/** NOTE: actions seem to be allowed to not have references.. They appear in
			 * TC6 albeit in FBD.*/
			public GraphicalVariable.Position relPosition;
			
			public Reference reference;
			
			public SFCBody.ConnectionPointOut connectionPointOut;

			@Override
			public String toString() {
				String s = "";
				// Skip invalid actions
				if (qualifier != null && reference != null) {
					s += qualifier;

					if (duration != null) {
						s += duration;
					}

					s += " " + reference;

					if (indicator != null) {
						s += indicator;
					}
				}				
								
				return s;
			}
			
			
			
		}
		
		@XStreamAsAttribute
		public FBDBody.Block.ConnectionPointIn connectionPointIn;
		
		@XStreamAsAttribute
		public Boolean negated;
		
		@XStreamImplicit(itemFieldName = "action")
		/* required */ public List<Action> actions = new ArrayList<>();

		/**
		 * Prints the actions through List.toString; an action lacking a qualifier or reference
		 * shows as an empty entry.
		 */
		@Override
		public String toString() {
			return actions.toString();
		}		
		
		/**
		 * Restores an empty action list when the block had no action elements.
		 */
		@SuppressWarnings("unused")
		protected Object readResolve(){
			if(actions==null){
				actions = new ArrayList<>();
			}
			return this;
		};
	}
	
	@XStreamImplicit(itemFieldName = "actionBlock")
	/* required */ public List<ActionBlock> actionBlocks = new ArrayList<>();
	
	
	/**
	 * Top-level counterpart of the repair above, for the actionBlocks list.
	 */
	@SuppressWarnings("unused")
	protected Object readResolve(){
		if(actionBlocks==null){
			actionBlocks = new ArrayList<>();
		}
		return this;
	};
}
