package arcade.modelchecker.spamc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A connection between two nodes of which at least one may be hierarchical.
 * Holds one guarded transition for every pair of source and target diagnosis codes.
 */
@XStreamAlias("hierarchicalTransition")
public class SpaHierarchicalConnection extends SpaConnection {
	
	/**
	 * Transitions start empty and are filled on the first getTransitions or updateTransitions
	 * call, not here.
	 */
	public SpaHierarchicalConnection(AbstractSpaNode source, AbstractSpaNode target) {
		super(source, target);
		transitions = new LinkedList<>();
	}
	
	
	/**
	 * Adds the specified transition to the list of transitions
	 * the transition will begin with the source node
	 * the transition will end with the target node
	 * the guard starts with TT
	 * 
	 * @param source diagnosis code of the transition source
	 * @param target diagnosis code of the transition target
	 */
	private void addConnection(String source, String target){
		// A pair that already exists is left alone, so a guard edited earlier survives repeated
		// rebuilds. Only new pairs get the default guard "TT".
		if (this.getIndex(source, target) < 0) {
			String[] toadd = new String[3];
			toadd[0] = source;
			toadd[1] = "TT";
			toadd[2] = target;
			
			transitions.add(toadd);
		}
	}
	
	
	/**
	 * Sets the specified transition guard for the transition beginning at the given source and the transition target
	 * 
	 * @param source diagnosis code of the transition source
	 * @param guard Guard value to be set
	 * @param target diagnosis code of the transition target
	 */
	public void setGuard (String source, String guard, String target){
		
		// An unknown source/target pair is a silent no-op; no transition is created.
		int indextoChange = getIndex(source, target);
		if (indextoChange >= 0){
			transitions.get(indextoChange)[1] = guard;
		}
	}
	
	/**
	 * Searches through the transitions to find the one starting with the given source value and ending with the given
	 * target value
	 * 
	 * @param source diagnosis code of the transition source
	 * @param target diagnosis code of the transition target
	 * @return Returns the guard for the specified transition
	 */
	public String getGuard(String source, String target){
		
		int indextoReturn = getIndex(source, target);
		if (indextoReturn >= 0){
			return transitions.get(indextoReturn)[1];
		}
		// An empty string means no such pair exists; a stored guard is never empty unless set so.
		return "";
	}
	
	
	/**
	 * Searches through the transitions to find a transition beginning with
	 * the source value and ending with the target value
	 * 
	 * @param source diagnosis code of the transition source
	 * @param target diagnosis code of the transition target
	 * @return Returns the index of the specified transition
	 */
	private int getIndex(String source, String target){
		int index = -1;
		// Linear scan that returns the first match, or -1 when no entry has both codes.
		for (int k = 0; k < transitions.size(); k++){
			String[] transcase = transitions.get(k);
			if (transcase[0].equals(source)){
				if (transcase[2].equals(target)){
					index = k;
					break;
				}
			}
		}
		return index;
	}
	
	public boolean isSourceHierarchical(){
		return this.getSource().isHierarchical();
	}
	
	
	private List<String[]> transitions;
	public List<String[]> getTransitions(){
		// The list is rebuilt on every read, so callers always see pairs matching the nodes'
		// current diagnosis codes.
		updateTransitions();
		return transitions;
	}
	public void setTransitions(List<String[]> transitions) {this.transitions = transitions;}
	
	public void updateTransitions()
	{
		String sourcediagCode;
		String targetdiagCode;
		
		List<String> sourceChildrenDiagCodes;
		List<String> targetChildrenDiagCodes;
		
		// A deserialized connection may carry no list at all.
		if(null == transitions)
		{
			transitions = new LinkedList<String[]>();
		}
		
		//source not hierarchical
		if(!this.isSourceHierarchical())
		{
			//Get the Diagnosis Code from the node
			sourcediagCode    = this.source.getDiagCode();
			
			//replace the source codes for this transition
			for (String[] t : transitions)
			{
				// A plain source has a single code, so every entry is rewritten to it rather than
				// dropped. This keeps existing guards when the node's code is renamed.
				t[0] = sourcediagCode;
			}
		}
		//source is hierarchical
		else
		{
			// The cast assumes a node reporting itself hierarchical is a SpaHierarchicalNode.
			// Entries whose source is no longer a child code are pruned.
			sourceChildrenDiagCodes = ((SpaHierarchicalNode) this.source).getChildrenDiagCodes();
			if(null != sourceChildrenDiagCodes )
			{
				Iterator<String[]> itr = transitions.iterator();
				while (itr.hasNext()) 
				{
					String[] t = itr.next();
					if (!sourceChildrenDiagCodes.contains(t[0]))
					{
						itr.remove();
						
					}
				}
			}
			else
			{
				// With no child codes, no entry can be valid.
				transitions.clear();
			}
					
		}
		
		//target not hierarchical
		if(!this.isTargetHierarchical())
		{
			targetdiagCode    = this.target.getDiagCode();
			
			//replace the target codes for this transition
			for (String[] t : transitions)
				t[2] = targetdiagCode;
		}
		//target is hierarchical
		else
		{
			targetChildrenDiagCodes = ((SpaHierarchicalNode) this.target).getChildrenDiagCodes();
			
			if(null != targetChildrenDiagCodes)
			{
				
				Iterator<String[]> itr = transitions.iterator();
				while (itr.hasNext()) 
				{
					String[] t = itr.next();
					if (!targetChildrenDiagCodes.contains(t[2]))
					{
						itr.remove();
					}
				}
			}
			else
			{
				transitions.clear();
			}
			
		}
		
		// Must run after both pruning passes so that missing pairs are added with "TT" and
		// surviving ones keep their guards.
		addConnection();
		
	}
	
	
	/**
	 * Builds the cross product of source codes and target codes. A plain node contributes just its
	 * own code. A hierarchical node whose child list is empty contributes nothing, so no
	 * transitions result. For example, 2 source children and 3 target children give 6 pairs.
	 */
	public void addConnection()
	{
		String sourceDiagCode = "";
		String targetDiagCode = "";
		
		List<String> sourcecodes = null, targetcodes= null;
		
		if(this.isSourceHierarchical())
		{
			sourcecodes = ((SpaHierarchicalNode) this.getSource()).getChildrenDiagCodes();
		}
		else
		{
			sourceDiagCode    = this.getSource().getDiagCode();
		}
		
		if(this.isTargetHierarchical())
		{
			targetcodes = ((SpaHierarchicalNode) this.getTarget()).getChildrenDiagCodes();
		}
		else
		{
			targetDiagCode    = this.getTarget().getDiagCode();
		}
		
		if((this.isSourceHierarchical() && null == sourcecodes) || (this.isTargetHierarchical() && null == targetcodes))
		{
			return;
		}
		
		if(null != sourcecodes)
		{
			for(String scode : sourcecodes)
			{
				if(null != targetcodes)
				{
					for(String tcode : targetcodes)
					{
						addConnection(scode, tcode);
					}
				}
				else
				{
					addConnection(scode, targetDiagCode);
				}
			}
		}
		else
		{
			
			if(null != targetcodes)
			{
				for(String tcode : targetcodes)
				{
					addConnection(sourceDiagCode, tcode);
				}
			}
			else
			{
				addConnection(sourceDiagCode, targetDiagCode);
			}
		}
	}
	
	
	public boolean isTargetHierarchical(){return this.getTarget().isHierarchical();}
	
	int key = -1; // index of the transition whose guard is edited
	
	/**
	 * Returns the index of the transition whose guard is edited
	 * 
	 * @return index of the selected transition
	 */
	public int getKey() {
		return key;
	}

	
	/**
	 * Selects the transition whose guard is edited and resets the guard value
	 * 
	 * @param key index of the selected transition
	 */
	public void setKey(int key) {
		// Selecting another transition discards the pending text but leaves stored guards
		// unchanged.
		this.key = key;
		this.value = "";
	}
	
	
	String value = ""; // guard value from input in the text box
	
	
	
	/**
	 * Returns the value that has been set for the guard (input from the text box)
	 * 
	 * @return Guard value for condition on transition
	 */
	public String getValue() {
		return value;
	}

	
	/**
	 * Sets the value for the guard on the transition (value from the text box)
	 * calls changeGuard once the value has been set
	 * 
	 * @param value Guard value for condition on transition
	 */
	public void setValue(String value) {
		this.value = value;
		// Writes straight into the selected transition, so setKey must first be given a valid
		// index; with the default -1 the list lookup throws.
		changeGuard(this.key);
	}
	
	/**
	 * Sets the guard for the transition at the given index based on the
	 * value given from setValue.
	 * 
	 * @param index index of the transition to change
	 */
	private void changeGuard(int index){
		// Property listeners react to this event.
		transitions.get(index)[1] = value;
		//Notification of property change triggers action listener
		firePropertyChange("transitions");
	}
	
	boolean ready; // test value for whether textbox is ready to have value entered
	
	/**
	 * Returns whether the textbox is ready to accept input
	 * 
	 * @return Boolean value for whether the textbox is ready to accept input
	 */
	public boolean isReady() {
		return ready;
	}

}
