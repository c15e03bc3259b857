/*
 * Models a sequential function chart as a graph of steps, transitions, jumps and hidden parallel
 * branches, and turns it into a function block in a PLC program. Adding a step also adds its
 * action block and links the two. Adding a transition also adds its up and down parallel branches.
 * Connections touching a transition get hidden mirror connections through those branches, and
 * these decide the transition's parallel flags. XStream saves and loads the diagram, and
 * readResolve re-registers the priority listeners after loading. The diagram's generation methods
 * register the POU in the program's global namespace.
 */
package arcade.simulator.plc.sfc;

import arcade.parser.plc.PlcSourcePosition;
import arcade.simulator.plc.PlcNamespace;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.PlcProgram;
import arcade.simulator.plc.PlcSimulatorParameters;
import arcade.simulator.plc.PlcType;
import arcade.simulator.plc.ProgramOrganizationUnit;
import arcade.simulator.plc.StorageClass;
import arcade.simulator.plc.st.smt.cfa.BlockEncoding;
import arcade.util.SourceDescriptor;
import arcade.util.model.AbstractDiagram;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class represents an SFC of a given POU
 * The diagram is an extension of a graph data structure
 * Allows for addition and removal of nodes from the containing graph
 */
@XStreamAlias("sfcDiagram")
public class SfcDiagram extends AbstractDiagram<SfcDiagramNode, SfcConnection> implements PropertyChangeListener {
	public final String name;
	/**
	 * Maps each action name to its Structured Text body; adding an action under an existing name
	 * replaces the old text.
	 */
	public Map<String, String> actionNameToSTMap;
	/**
	 * Cached connection priorities: an entry is evicted when its connection fires a "priority"
	 * change or is removed.
	 */
	public Map<SfcConnection, Integer> priorities;
	/**
	 * Set by addNode to the first step added, so a new diagram's first step becomes its start
	 * step.
	 */
	public SfcStep initialStep;
	public List<SFCVariable> variables;
	/**
	 * Immutable description of one variable declared for the SFC, as collected by addVariable.
	 */
	public static class SFCVariable{
		public final String name;
		public final PlcType type;
		public final PlcOperand.RValue initialValue;
		public final boolean retained;
		public final boolean constant;
		public final StorageClass storageClass;

		public SFCVariable(String name, PlcType type, PlcOperand.RValue initialValue, boolean retained, boolean constant, StorageClass storageClass) {
			this.name = name;
			this.type = type;
			this.initialValue = initialValue;
			this.retained = retained;
			this.constant = constant;
			this.storageClass = storageClass;
		}

	}
	public SfcDiagram(String name) {
		this.name = name;
		actionNameToSTMap = new HashMap<>();
		priorities = new HashMap<>();
		initialStep = null;
		variables = new ArrayList<>();
	}

	public String toDot() {
		String s = "digraph g {\n";
		
		for (SfcConnection c : transitions) {
			s += c.toDot() + "\n";
		}
		
		s += "}";
		return s;
	}

	public void addVariable(String name, PlcType type, PlcOperand.RValue initialValue, boolean retained, boolean constant, StorageClass storageClass){
		variables.add(new SFCVariable(name, type, initialValue, retained, constant, storageClass));
	}

	public void addAction(String actionName, String actionText) {
		actionNameToSTMap.put(actionName, actionText);
	}

	/**
	 * A step first brings in its action block, linked to the step, and disconnect() is called on
	 * that link right away. A transition first brings in its up and down branches, hidden and
	 * connected above and below it. The node itself is added last.
	 */
	public void addNode(SfcDiagramNode v) {
		if (v instanceof SfcStep) {
			super.addNode(((SfcStep) v).getAction());
			// The source is an action block and the target a step, so addConnection creates no
			// mirror here.
			SfcConnection connection = createAndAddConnection(((SfcStep) v).getAction(), v);
			((SfcStep) v).getAction().setConnection(connection);
			connection.disconnect();
			if (!hasInitialStep()) {
				((SfcStep) v).setIsInitialStep(true);
				initialStep = ((SfcStep) v);
			}
		}
		if (v instanceof SfcTransition) {
			super.addNode(((SfcTransition) v).getUpParallelBranch());
			// The source is the transition's own up branch, so addConnection skips its mirror
			// logic for this link.
			SfcConnection upConnection = createAndAddConnection(((SfcTransition) v).getUpParallelBranch(), v);
			((SfcTransition) v).getUpParallelBranch().setUpConnection(upConnection);
			upConnection.connect();
			((SfcTransition) v).getUpParallelBranch().setVisible(false);

			super.addNode(((SfcTransition) v).getDownParallelBranch());
			// The target is the transition's own down branch, so the same check prevents a mirror
			// here.
			SfcConnection downConnection = createAndAddConnection(v, ((SfcTransition) v).getDownParallelBranch());
			((SfcTransition) v).getDownParallelBranch().setDownConnection(downConnection);
			downConnection.connect();
			((SfcTransition) v).getDownParallelBranch().setVisible(false);
		}
		super.addNode(v);
		
	}

	/**
	 * A transition's two branches and a step's action block are removed with their owner, which
	 * undoes the extra nodes added by addNode.
	 */
	public void removeNode(SfcDiagramNode v) {
		if (v instanceof SfcTransition) {
			super.removeNode(((SfcTransition) v).getUpParallelBranch());
			super.removeNode(((SfcTransition) v).getDownParallelBranch());

		}
		if (v instanceof SfcStep) {
			super.removeNode(((SfcStep) v).getAction());
		}
		super.removeNode(v);
	}
	
	/**
	 * Goes through addConnection, so links that touch a transition also get their hidden branch
	 * mirrors.
	 */
	public SfcConnection createAndAddConnection(SfcDiagramNode source, SfcDiagramNode target) {
		SfcConnection connection = new SfcConnection(source, target);		
		addConnection(connection);
		return connection;
	}

	/**
	 * Beyond the plain add, a link that leaves a transition or enters one is copied as a hidden
	 * link through that transition's matching branch. The branch's connection count then sets the
	 * parallel flag.
	 */
	public void addConnection(SfcConnection e) {
		
		super.addConnection(e);
		
		// if direction is from transition to mid of down parallel transition
		if (e.getSource() instanceof SfcTransition) {
			
			SfcTransition sourceTransition = (SfcTransition) e.getSource();
			// Example: transition T already leads to step A, and T to B is added; a hidden link
			// from T's down branch to B is connected, the branch now holds two source links, and T
			// becomes down-parallel.
			if (sourceTransition.getDownParallelBranch() != e.getTarget()) {
				// The mirror goes through connect() only, not addConnection, so it triggers no
				// further mirroring.
				SfcConnection con = new SfcConnection(sourceTransition.getDownParallelBranch(), e.getTarget());
				con.setVisible(false);
				con.connect();
				
				// The count is read after connect(); one outgoing link means a plain sequence, two
				// or more mean a simultaneous divergence.
				if (sourceTransition.getDownParallelBranch().getSourceConnections().size() >= 2) {
					
					sourceTransition.setDownParallel(true);
				} else {
					
					sourceTransition.setDownParallel(false);
				}
			}
		}
		// if direction is from start of up parallel branch to transition
		if (e.getTarget() instanceof SfcTransition) {
			SfcTransition targetTransition = (SfcTransition) e.getTarget();
			
			if (e.getSource() != targetTransition.getUpParallelBranch()) {
				SfcConnection con = new SfcConnection(e.getSource(), targetTransition.getUpParallelBranch());
				con.setVisible(false);
				con.connect();
				
				// Two or more incoming links on the up branch mean several steps converge into
				// this transition.
				if (targetTransition.getUpParallelBranch().getTargetConnections().size() >= 2) {
					
					targetTransition.setUpParallel(true);
				} else {
					targetTransition.setUpParallel(false);
				}
			}
		}
	}

	/**
	 * Undoes addConnection: stops listening for priority changes, drops the cached priority,
	 * disconnects the first matching hidden mirror, and recomputes the parallel flag from what is
	 * left.
	 */
	public void removeConnection(SfcConnection e) {
		super.removeConnection(e);
		e.removePropertyChangeListener(this);
		priorities.remove(e);

		if (e.getSource() instanceof SfcTransition) {
			SfcTransition sourceTransition = (SfcTransition) e.getSource();
			if (sourceTransition.getDownParallelBranch() != e.getTarget()) {
				SfcConnection mirror = null;
				// The mirror is found by matching endpoints, so with duplicate mirrors only the
				// first found is disconnected.
				for (SfcConnection c : sourceTransition.getDownParallelBranch().getSourceConnections()) {
					if (c.getTarget() == e.getTarget()) {
						mirror = c;
						break;
					}
				}
				if (mirror != null) {
					mirror.disconnect();
				}
				sourceTransition.setDownParallel(sourceTransition.getDownParallelBranch().getSourceConnections().size() >= 2);
			}
		}
		if (e.getTarget() instanceof SfcTransition) {
			SfcTransition targetTransition = (SfcTransition) e.getTarget();
			if (e.getSource() != targetTransition.getUpParallelBranch()) {
				SfcConnection mirror = null;
				for (SfcConnection c : targetTransition.getUpParallelBranch().getTargetConnections()) {
					if (c.getSource() == e.getSource()) {
						mirror = c;
						break;
					}
				}
				if (mirror != null) {
					mirror.disconnect();
				}
				targetTransition.setUpParallel(targetTransition.getUpParallelBranch().getTargetConnections().size() >= 2);
			}
		}
	}

	/**
	 * Creates the XStream used to save and load diagrams: default security with types under
	 * arcade.* allowed, absolute XPath references so shared nodes keep their identity, and aliases
	 * taken from the annotations on the diagram, node and connection classes.
	 */
	public static XStream createSfcDiagramXStream() {
		XStream xstream = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "arcade.**" });
		xstream.setMode(XStream.XPATH_ABSOLUTE_REFERENCES);
		xstream.setClassLoader(SfcDiagram.class.getClassLoader());
		xstream.processAnnotations(SfcDiagram.class);
		xstream.processAnnotations(SfcDiagramNode.class);
		xstream.processAnnotations(SfcConnection.class);
		return xstream;
	}
	
	public boolean hasInitialStep() {
		if (initialStep == null) {
			return false;
		}
		return true;
	}
	/**
	 * Returns {minX, minY, width, height} covering every node. Example: nodes at (10,20) size
	 * 100x10 and at (50,5) size 30x30 give {10, 5, 100, 30}. With no nodes the result is {-1, -1,
	 * 0, 0}.
	 */
	public int[] getBounds() {
		int minX = -1, minY = -1;
		int maxX = -1, maxY = -1;
		
		if (states.size() != 0) {
			minX = states.get(0).getX();
			minY = states.get(0).getY();
			
			maxX = states.get(0).getX() + states.get(0).getWidth();
			maxY = states.get(0).getY() + states.get(0).getHeight();
			
			for (SfcDiagramNode state : states) {
				
				if (state.getX() < minX) minX = state.getX();
				if (state.getY() < minY) minY = state.getY();
				
				if (state.getY() + state.getHeight() > maxY) maxY = state.getY() + state.getHeight();
				if (state.getX() + state.getWidth() > maxX) maxX = state.getX() + state.getWidth();
				
			}
		}
		
		return new int[] { minX, minY, maxX - minX, maxY - minY }; 
	}
	/**
	 * Only "priority" events from connections matter; they evict the cached value so it will not
	 * be read stale.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (!evt.getPropertyName().equals("priority")) {
			return;
		}

		if (!(evt.getSource() instanceof SfcConnection)) {
			return;
		}

		SfcConnection c = (SfcConnection) evt.getSource();
		priorities.remove(c);
	}
	/**
	 * Runs after XStream deserialization: starts with an empty priority cache and listens again on
	 * every connection in transitions.
	 */
	private Object readResolve() {
		priorities = new HashMap<SfcConnection, Integer>();

		for (SfcConnection c : transitions) {
			c.addPropertyChangeListener("priority", this);
		}

		return this;
	}
	public SfcStep getInitialState() {
		return initialStep;
	}
	public void setInitialStep(SfcStep step) {
		this.initialStep = step;
	}
	/**
	 * Returns a new list on each call, filtering out actions, branches, transitions and jumps.
	 */
	public List<SfcStep> getSteps() {
		List<SfcStep> steps = new ArrayList<SfcStep>();

		for (SfcDiagramNode n : this.getNodes()) {
			if (n instanceof SfcStep) {
				steps.add((SfcStep) n);
			}
		}
		return steps;
	}
	/**
	 * Puts the connection back into the diagram's list and marks it visible; the "transitions"
	 * event tells listeners to redraw.
	 */
	public void showConnection(SfcConnection con) {
		this.transitions.add(con);
		con.setVisible(true);
		firePropertyChange("transitions");
	}

	public void hideConnection(SfcConnection con) {
		this.transitions.remove(con);
		con.setVisible(false);
		firePropertyChange("transitions");
	}

	/**
	 * Places a new transition 100 units below the step, for example a step at (40,60) gives
	 * (40,160), then connects step to transition.
	 */
	public void addTransition(SfcStep step) {

		SfcTransition transition = new SfcTransition();
		transition.setLocation(step.getX(), step.getY() + 100);
		this.addNode(transition);
		SfcConnection con = this.createAndAddConnection(step, transition);
		con.connect();
	}
	/**
	 * Mirror of addTransition: a new step 100 units below the transition, connected from it.
	 */
	public void addStep(SfcTransition transition) {

		SfcStep step = new SfcStep();
		step.setLocation(transition.getX(), transition.getY() + 100);
		this.addNode(step);
		SfcConnection con = this.createAndAddConnection(transition, step);
		con.connect();
	}
	/**
	 * Registers the diagram as a function-block POU in the global namespace, with a zero source
	 * position in the given source.
	 */
	public void generateProgram(PlcProgram program, SourceDescriptor sourceIdentifier, PlcNamespace namespace, String programName) {

		PlcSFCProgramOrganizationUnit pou = new PlcSFCProgramOrganizationUnit(program, new PlcNamespace.Scope(namespace), programName, ProgramOrganizationUnit.Type.FUNCTION_BLOCK, new PlcSourcePosition(sourceIdentifier, 0, 0, 0, 0), this);
		program.addProgramOrganizationUnit(program.getGlobalNamespace(), pou);

	}
	public final PlcSFCProgramOrganizationUnit generatePouType(PlcProgram program, String sourceIdentifier) {
		return generatePouType(program, sourceIdentifier, null, null);
	}
	/**
	 * Not supported for SFC diagrams.
	 */
	@Override
	public SfcConnection createAndAddConnection(SfcDiagramNode source, SfcDiagramNode target, boolean b) {
		// With assertions off, this returns null without adding anything.
		assert false : "Should not be called as this is currently a SpaSpecific Method";
		return null;
	}

	/**
	 * A null namespace falls back to the program's global namespace, and a null name to "PLC_PRG".
	 * After the POU is registered, the program's hardware is built from a fixed set of simulator
	 * parameters. The program must not be null, because it is dereferenced unconditionally.
	 */
	public PlcSFCProgramOrganizationUnit generatePouType(PlcProgram program, String sourceIdentifier, PlcNamespace namespace, String programName){
		if (namespace == null && program != null) {
			namespace = program.getGlobalNamespace();
		}
		if (programName == null) {
			programName = "PLC_PRG";
		}
		PlcSFCProgramOrganizationUnit pou = new PlcSFCProgramOrganizationUnit(program, new PlcNamespace.Scope(namespace), programName, ProgramOrganizationUnit.Type.FUNCTION_BLOCK, PlcSourcePosition.internalSourcePosition, this);
		program.addProgramOrganizationUnit(program.getGlobalNamespace(), pou);
		//generate hardware
		PlcSimulatorParameters params = new PlcSimulatorParameters(null,   true, true, true, false,false, false, false, true, false,false, false, false, false, false, false, 0,  "", false, false, false, BlockEncoding.SBE);
		program.createHardware(params,null);
		return pou;
	}

}
