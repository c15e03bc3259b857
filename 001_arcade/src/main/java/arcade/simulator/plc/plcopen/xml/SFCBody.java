/*
 * Models a sequential function chart body for XStream. It inherits the block diagram lists of
 * FBDBody and adds steps, transitions, jump steps, and selection and simultaneous divergences and
 * convergences, each read from repeated child elements. Elements are wired through connection
 * points: input points reuse FBDBody's type, while output points use this file's own class with a
 * formalParameter attribute. readResolve runs up the chain (CommonObjects, then FBDBody, then this
 * class), so every list declared here or in FBDBody is non-null after reading.
 */
package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class SFCBody extends FBDBody {

	public static class Step extends CommonFields {

		@XStreamAsAttribute public String name;
		@XStreamAsAttribute public Boolean initialStep = false;
		@XStreamAsAttribute public Boolean negated = false;
		@XStreamAsAttribute public Long executionOrderId;

		public FBDBody.Block.ConnectionPointIn connectionPointIn;
		/**
		 * Unqualified ConnectionPointOut resolves to this file's class, not FBDBody.Block's, so
		 * step outputs carry a formalParameter attribute.
		 */
		public ConnectionPointOut connectionPointOut;
		public ConnectionPointOutAction connectionPointOutAction;

		/**
		 * Absent initialStep or negated attributes become false, so they can be unboxed without a
		 * null check.
		 */
		private Object readResolve() {
			if (this.initialStep == null) this.initialStep = false;
			if (this.negated == null) this.negated = false;
			return this;
		}

		@Override
		public String toString() {
			String returnString = "";
			returnString += super.toString();
			// Appends to the CommonFields text; for example, name Start with initialStep true adds
			// ", name =Start initial = true".
			returnString += ", name =" + this.name + " initial = " + this.initialStep;
			return returnString;
		}
	}

	public static class ConnectionPointOut extends FBDBody.Block.ConnectionPoint {
		@XStreamAsAttribute
		String formalParameter;

		@Override
		public String toString() {
			return "formalParameter = " + this.formalParameter;
		}
	}

	/**
	 * Has the same shape as ConnectionPointOut but is a separate type, so a step's action output
	 * and its normal output map to distinct classes.
	 */
	public static class ConnectionPointOutAction extends FBDBody.Block.ConnectionPoint {
		@XStreamAsAttribute String formalParameter;

		@Override
		public String toString() {
			return "formalParameter = " + this.formalParameter;
		}
	}

	public static class Transition extends CommonFields {

		/**
		 * Holds a transition condition as a connection input or a reference; readResolve defaults
		 * negated to false, which toString relies on when it unboxes it.
		 */
		public static class Condition {
			@XStreamAsAttribute public Boolean negated = false;

			public FBDBody.Block.ConnectionPointIn connectionPointIn;
			public CommonObjects.ActionBlock.Action.Reference reference;

			private Object readResolve() {
				if (negated == null) negated = false;
				return this;
			}

			@Override
			public String toString() {
				String s = this.connectionPointIn == null ? "" :  this.connectionPointIn.toString();
				// With negated true and one connection to refLocalId 7 this prints "negated
				// Connections = [refLocalId = 7]"; a null input leaves only "negated ".
				s = this.negated ? "negated " + s : s;
				return s;
			}
		}

		@XStreamAsAttribute public Long priority;
		@XStreamAsAttribute public Long executionOrderId;

		public FBDBody.Block.ConnectionPointIn connectionPointIn;
		public ConnectionPointOut connectionPointOut;

		public Condition condition;

		@Override
		public String toString() {
			// A null priority or null connection input is skipped, and the condition text is
			// appended directly after the rest.
			String s = super.toString();
			s += this.priority == null ? "" : ", priority = " + this.priority;
			s += this.connectionPointIn == null ? "" : ", " +  this.connectionPointIn.toString();
			s += this.condition == null ? "" : this.condition.toString();
			return s;
		}
	}

	public static class JumpStep extends CommonFields {
		@XStreamAsAttribute public String targetName;
		@XStreamAsAttribute public Long executionOrderId;

		public FBDBody.Block.ConnectionPointIn connectionPointIn;

		@Override
		public String toString() {
			return super.toString() + ", jumpTarget = " + this.targetName;
		}
	}

	public static class SelectionDivergence extends CommonFields {
		public FBDBody.Block.ConnectionPointIn connectionPointIn;

		@XStreamImplicit(itemFieldName = "connectionPointOut")
		public List<ConnectionPointOut> connectionPointsOut = new ArrayList<>();

		private Object readResolve() {
			if (this.connectionPointsOut == null) this.connectionPointsOut = new ArrayList<>();
			return this;
		}
	}

	public static class SelectionConvergence extends CommonFields {
		@XStreamImplicit(itemFieldName = "connectionPointIn")
		public List<FBDBody.Block.ConnectionPointIn> connectionPointsIn = new ArrayList<>();

		public ConnectionPointOut connectionPointOut;

		private Object readResolve() {
			if (this.connectionPointsIn == null) this.connectionPointsIn = new ArrayList<>();
			return this;
		}

		@Override
		public String toString() {
			return this.connectionPointsIn.toString();
		}
	}

	/**
	 * Reuses the selection divergence shape, one input point and a list of output points, and adds
	 * a name attribute.
	 */
	public static class SimultaneousDivergence extends SelectionDivergence {
		@XStreamAsAttribute String name;
	}

	/**
	 * Reuses the selection convergence shape unchanged: a list of input points and one output
	 * point.
	 */
	public static class SimultaneousConvergence extends SelectionConvergence {
	}

	public static class MacroStep extends CommonFields {
		@XStreamAsAttribute public String name;
		@XStreamAsAttribute public Long executionOrderId;

		public FBDBody.Block.ConnectionPointIn connectionPointIn;
		public ConnectionPointOut connectionPointOut;

	}

	@XStreamImplicit(itemFieldName = "step")
	public List<Step> steps = new ArrayList<>();

	@XStreamImplicit(itemFieldName = "transition")
	public List<Transition> transitions = new ArrayList<>();

	@XStreamImplicit(itemFieldName = "jumpStep")
	public List<JumpStep> jumpSteps = new ArrayList<>();

	@XStreamImplicit(itemFieldName = "selectionDivergence")
	public List<SelectionDivergence> selectionDivergence = new ArrayList<>();

	@XStreamImplicit(itemFieldName = "selectionConvergence")
	public List<SelectionConvergence> selectionConvergence = new ArrayList<>();

	@XStreamImplicit(itemFieldName = "simultaneousDivergence")
	public List<SimultaneousDivergence> simultaneousDivergence = new ArrayList<>();

	@XStreamImplicit(itemFieldName = "simultaneousConvergence")
	public List<SimultaneousConvergence> simultaneousConvergence = new ArrayList<>();

	@Override
	protected Object readResolve() {
		// Calls FBDBody's hook first, which itself calls CommonObjects', so inherited lists are
		// repaired before the seven SFC lists here.
		super.readResolve();

		if (this.steps == null) this.steps = new ArrayList<>();
		if (this.transitions == null) this.transitions = new ArrayList<>();
		if (this.jumpSteps == null) this.jumpSteps = new ArrayList<>();
		if (this.selectionDivergence == null) this.selectionDivergence = new ArrayList<>();
		if (this.selectionConvergence == null) this.selectionConvergence = new ArrayList<>();
		if (this.simultaneousDivergence == null) this.simultaneousDivergence = new ArrayList<>();
		if (this.simultaneousConvergence == null) this.simultaneousConvergence = new ArrayList<>();
		return this;
	}
}
