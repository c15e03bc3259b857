/*
 * Maps the function block diagram part of an XML POU body onto Java objects for XStream. The body
 * holds repeated inVariable, outVariable and block elements. Each block holds input, in-out and
 * output variable sections whose connection points carry the connections. Attribute fields become
 * XML attributes, and implicit lists appear as repeated child elements with no wrapper. Each
 * readResolve hook runs after XStream reads an object and puts defaults back into absent lists,
 * enums and flags, so code walking a parsed body can iterate those fields without null checks.
 */
package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class FBDBody extends CommonObjects {
	public static class InVariable extends GraphicalVariable {
		public Block.ConnectionPointOut connectionPointOut;
	}

	@XStreamImplicit(itemFieldName = "inVariable")
	public List<InVariable> inVariables = new ArrayList<>();

	public static class OutVariable extends GraphicalVariable {
		public Block.ConnectionPointIn connectionPointIn;
	}

	@XStreamImplicit(itemFieldName = "outVariable")
	public List<OutVariable> outVariables = new ArrayList<>();

	public static class Block {
		public static class ConnectionPoint {
			public GraphicalVariable.Position relPosition;
			public String expression;
		}

		public static class ConnectionPointOut extends ConnectionPoint {}

		/**
		 * An input point lists the connections feeding it, and toString prints them as a list: one
		 * connection with refLocalId 4 gives "Connections = [refLocalId = 4]".
		 */
		public static class ConnectionPointIn extends ConnectionPoint {
			@Override
			public String toString() {
				return "Connections = " + connections;
			}

			public static class Connection {
				@XStreamAsAttribute public Long refLocalId;
				@XStreamAsAttribute public String formalParameter;

				@Override
				public String toString() {
					String s = "refLocalId = " + refLocalId;
					// formalParameter is appended only when present, so refLocalId 4 with
					// formalParameter OUT prints "refLocalId = 4, formalParameter = OUT".
					s += formalParameter == null ? "" :", formalParameter = " + formalParameter;
					return s;
				}
				public Connection() {}
			}

			@XStreamImplicit(itemFieldName = "connection")
			public List<Connection> connections = new ArrayList<>();

			/**
			 * Restores an empty list when the point has no connection children, so callers get
			 * size 0 instead of a NullPointerException.
			 */
			private Object readResolve() {
				if (connections == null) connections = new ArrayList<>();
				return this;
			}
		}

		/**
		 * Holds the attributes shared by every variable entry of a block; readResolve fills absent
		 * ones with false or none, so negated and hidden can be unboxed without a null check.
		 */
		public static class BasicVariable {
			@XStreamAsAttribute public String formalParameter;
			@XStreamAsAttribute public Boolean negated = false;
			@XStreamAsAttribute public GraphicalVariable.EdgeModifierType edge = GraphicalVariable.EdgeModifierType.none;
			@XStreamAsAttribute public GraphicalVariable.StorageModifierType storage = GraphicalVariable.StorageModifierType.none;
			@XStreamAsAttribute public Boolean hidden = false;

			private Object readResolve() {
				if (this.negated == null) this.negated = false;
				if (this.edge == null) this.edge = GraphicalVariable.EdgeModifierType.none;
				if (this.storage == null) this.storage = GraphicalVariable.StorageModifierType.none;
				if (this.hidden == null) this.hidden = false;
				return this;
			}

		}

		public static class InputVariables {
			public static class InputVariable extends BasicVariable {
				public ConnectionPointIn connectionPointIn;
			}

			@XStreamImplicit(itemFieldName = "variable")
			public List<InputVariable> inputVariables = new ArrayList<>();

			private Object readResolve() {
				if (this.inputVariables == null) this.inputVariables = new ArrayList<>();
				return this;
			}
		}

		public static class InOutVariables {
			public static class InOutVariable extends BasicVariable {
				public ConnectionPointIn connectionPointIn;
				public ConnectionPointOut connectionPointOut;
			}

			@XStreamImplicit(itemFieldName = "variable")
			public List<InOutVariable> inOutVariables = new ArrayList<>();

			private Object readResolve() {
				if (this.inOutVariables == null) this.inOutVariables = new ArrayList<>();
				return this;
			}
		}

		public static class OutputVariables {
			public static class OutputVariable extends BasicVariable {
				public ConnectionPointOut connectionPointOut;

			}

			@XStreamImplicit(itemFieldName = "variable")
			public List<OutputVariable> outputVariables = new ArrayList<>();

			private Object readResolve() {
				if (this.outputVariables == null) this.outputVariables = new ArrayList<>();
				return this;
			}
		}

		@XStreamAsAttribute public Long localId;

		@XStreamAsAttribute public Integer height;
		@XStreamAsAttribute public Integer width;
		@XStreamAsAttribute public String typeName;
		@XStreamAsAttribute public String instanceName;
		@XStreamAsAttribute public Long executionOrderId;

		public GraphicalVariable.Position position = new GraphicalVariable.Position();
		public InputVariables inputVariables = new InputVariables();
		/**
		 * Unlike the input and output sections, this field has no default either here or in
		 * readResolve, so it is null when a block has no in-out section.
		 */
		public InOutVariables inOutVariables;
		public OutputVariables outputVariables = new OutputVariables();

		/**
		 * Replaces missing input or output sections with empty ones, so a block without them still
		 * yields empty variable lists.
		 */
		private Object readResolve() {
			if (this.inputVariables == null) this.inputVariables = new InputVariables();
			if (this.outputVariables == null) this.outputVariables = new OutputVariables();
			return this;
		}

	}

	@XStreamImplicit(itemFieldName = "block")
	public List<Block> blocks = new ArrayList<>();

	/**
	 * Calls the superclass hook first so inherited fields are repaired, then fills the three lists
	 * declared here; SFCBody extends the chain by calling this method before its own lists.
	 */
	@Override
	protected Object readResolve() {
		super.readResolve();

		if (this.blocks == null) this.blocks = new ArrayList<>();
		if (this.inVariables == null) this.inVariables = new ArrayList<>();
		if (this.outVariables == null) this.outVariables = new ArrayList<>();
		return this;
	}
}
