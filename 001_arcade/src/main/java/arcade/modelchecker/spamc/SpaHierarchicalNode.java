package arcade.modelchecker.spamc;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * A hierarchical state node. It can generate a number of child nodes. It holds a
 * hashmap of states that can be replaced and a hashmap of formulas. This holds
 * the mappings of replacement strings and the said formulas. Holds a formula itself.
 */
@XStreamAlias("hierarchicalstate")
public class SpaHierarchicalNode extends AbstractSpaNode{

	/**
	 * Mappings for possible child nodes. To be replaced by children in the diagram
	 */
	private Map<Character, List<Character>> mappings;
	private Map<String, String> childformulas;
	private String key, value;
	private transient String childFormula;
	private transient String selectedDiagCode = "";
	
	
	
	/**
	 * Returns *this*.
	 * 
	 * @return this SpaNode
	 */
	protected Object readResolve(){ //need to set variable type not saved in XML
		// XStream skips transient fields and the constructor, so these are null after loading.
		// They are rebuilt here and the node starts inactive; diagram stays null until setDiagram.
		sourceConnections = new ArrayList<>();
		targetConnections = new ArrayList<>();
		this.setIsActive(false);
		child2IdMap = new HashMap<>();
		return this;
	}

	
	
	//Declare the children nodes
	transient List<SpaNode> children;
	private transient SpaDiagram diagram;
	private transient Map<String, Integer> child2IdMap = new HashMap<>();
	
	public void setDiagram(SpaDiagram diagram)
	{
		this.diagram = diagram;
	}
	
	private void reassignIds()
	{
		if(null == this.diagram)
		{
			return;
		}
		
		// Without a diagram, mapping changes do not renumber child ids.
		diagram.reassignIds(this);
	}
	
	public Collection<Integer> returnIds()
	{
		// The null checks cover instances whose initializer did not run.
		if(null == child2IdMap)
		{
			child2IdMap = new HashMap<>();
		}
		
		// Returns a new list, so callers cannot alter the id map through it.
		List<Integer> idsToReturn = new ArrayList<>();
		idsToReturn.addAll(child2IdMap.values());
		return idsToReturn;
	}
	
	
	public void setId(String diagCode, int id)
	{
		if(null == child2IdMap)
		{
			child2IdMap = new HashMap<>();
		}
		
		child2IdMap.put(diagCode, id);
	}
	
	
	public void clearIds()
	{
		if(null == child2IdMap)
		{
			child2IdMap = new HashMap<>();
		}
		
		child2IdMap.clear();
	}
	
	public Map<String, Integer> getIdMap()
	{
		if(null == child2IdMap)
		{
			child2IdMap = new HashMap<>();
		}
		
		return child2IdMap;
	}
	
	@Override
	public AbstractSpaNode copy()
	{
		SpaHierarchicalNode copy = new SpaHierarchicalNode();
		copy.setFormula(this.getFormula());
		copy.setIsAccepting(this.isIsAccepting());
		copy.setIsActive(this.isIsActive());
		copy.setIsAlarmState(this.isIsAlarmState());
		copy.setDiagCode(this.getDiagCode());
		copy.setHierarchical(true);
		copy.setLocation(this.getX(), this.getY());
		// Must follow setDiagCode, which reset mappings to the keys parsed from the code with
		// empty lists; this replaces them with copies of the values.
		for(Character key : mappings.keySet())
		{
			List<Character> chars = mappings.get(key);
			List<Character> copyChars = new ArrayList<>();
			chars.forEach( c -> copyChars.add((char)c));
			copy.mappings.put((char) key, copyChars);
		}
		
		childformulas.entrySet().stream().forEach( e -> copy.childformulas.put(new String(e.getKey()), new String(e.getValue())));
		
		copy.key = new String(this.key);
		copy.value = new String(this.value);
		
		// The copy has no diagram, so it keeps these ids until one is set.
		this.getIdMap().keySet().forEach( s -> copy.child2IdMap.put(new String(s), this.child2IdMap.get(s)));

		return copy;
	}
	
	//empty constructor
	public SpaHierarchicalNode(){
		childformulas = new HashMap<String, String>();
		// Runs before setMappings; addMapKeys creates the map here because mappings is still null.
		setDiagCode("");
		setMappings(new HashMap<Character, List<Character>>());
		this.setHierarchical(true);
		setFormula("");
		this.setIsActive(false);
		this.setIsAccepting(false);
		this.setIsAlarmState(false);
		setKey("");
		setValue("");
		childFormula = "";
		selectedDiagCode = "";
	}
	
	public SpaHierarchicalNode(String diagCode, HashMap<Character, List<Character>> mappings){
		this.setDiagCode(diagCode);
		// Replaces the keys that setDiagCode parsed from the code.
		this.setMappings(mappings);
		this.setHierarchical(true);
		childformulas = new HashMap<String, String>();
		key = "";
		value = "";
	}
	
	
	/**
	 * Returns the replacement mappings character map
	 * 
	 * @return A hashmap of characters. Holds characters to be replaced w/ arrays
	 */
	public Map<Character, List<Character>> getMappings() {
		return mappings;
	}

	
	/**
	 * Sets the replacement mappings character map
	 * 
	 * @param mappings A hashmap of characters. Holds characters to be replaced w/ arrays
	 */
	public void setMappings(Map<Character, List<Character>> mappings) {
		this.mappings = mappings;
		reassignIds();
	}

	
	/**
	 * Adds a new key to the replacement mappings hashmap
	 * 
	 * @param key A character key of the mappings hashmap
	 * @param values A list of characters, that key's associated values for replacement
	 */
	public void addMap(char key, List<Character> values){
		this.mappings.put(key, values);
		reassignIds();
	}

	
	/**
	 * Adds a value to a key list in the replacement mappings hashmap.
	 * 
	 * @param key Hashmap key for replacement mappings
	 * @param value char value to add to replacement mappings
	 */
	public void addMapValue(char key, char value){
		// The key must already be in mappings. Repeated values are ignored, which
		// createChildrenDiagCodes relies on.
		if (!this.mappings.get(key).contains(value)){this.mappings.get(key).add(value);}
		reassignIds();
	}
	
	
	/**
	 * Returns the mappings hashmap of characters
	 * 
	 * @return mappings hashmap of characters
	 */
	protected Map<Character, List<Character>> getMappingsMap() {
		return this.mappings;
	}
	
	
	/**
	 * Looks for character keys (all not letters or numbers) in the diagCode string and adds them to mappings
	 * A character is read as the replacement character, the following character is read as the character that should be replaced
	 * 
	 * @param diagCode String diagnosis code to be written
	 */
	
	public void addMapKeys(String diagCode){
		//set new mappings map
		if(this.getMappings() == null)
		{
			this.setMappings(new HashMap<Character, List<Character>>());
		}
		else
		{
			// Re-parsing drops every previously entered replacement value.
			this.getMappings().clear();
		}
		
		for (int i = 0; i < diagCode.length(); i++){
			//read any special character followed by its key
			if (!Character.isLetter(diagCode.charAt(i)) && !Character.isDigit(diagCode.charAt(i))
					&& i + 1 < diagCode.length()){
				// Each non-alphanumeric character marks the next character as a slot key. For
				// example, "A_1_b" gives keys '1' and 'b' with empty lists. A trailing marker with
				// nothing after it is ignored.
				char key = diagCode.charAt(i + 1);
				addMap(key, new ArrayList<Character>(16));
				i++;
				
			}
		}
		firePropertyChange("key");
	}
	
	@Override
	public void setDiagCode(String diagCode){
		// The stored code loses its underscores, but keys are parsed from the raw code. For
		// example, "X_a" is stored as "Xa" with slot 'a'.
		super.setDiagCode(diagCode.replaceAll("_", ""));
		addMapKeys(diagCode);
	}
	
	
	/**
	 * Returns the key value for mapping
	 * 
	 * @return String value of mapping key
	 */
	public String getKey() {
		return key;
	}

	
	/**
	 * Sets the mapping key value
	 * 
	 * @param key String value to be set as mapping key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	
	/**
	 * Returns the value associated to the key being mapped
	 * 
	 * @return String value of the key in mapping
	 */
	public String getValue() {
		return value;
	}
	
	
	/**
	 * Sets the value of the selected key in mappings
	 * Also handles adding letters as replacement values in the mapping (handles ranges)
	 * 
	 * @param value String character value to be used as replacement in mapping
	 */
	public void setValue(String value) {
		this.value = value;
		if (!getKey().equals("") && !value.equals("")){
			// Only the first character of the key is used, and it must already exist in mappings.
			char key = getKey().charAt(0);
			// The whole value is re-parsed each time, replacing the old list.
			this.mappings.get(key).clear();
			for (int m = 0 ; m < value.length(); m++){
				char val = value.charAt(m);
				if (!this.mappings.get(key).contains(val)){
					//handle range of numbers
					if (value.contains("-") && !value.endsWith("-")
							&& m + 1 < value.length() && value.charAt(m + 1) == '-'){
						int position = value.indexOf("-");
						// The characters on either side of the first '-' must be single digits, or
						// parsing throws. For example, "1-3" adds '1', '2', '3'.
						int start = Integer.parseInt(value.substring(position - 1, position));
						int end = Integer.parseInt(value.substring(position + 1, position + 2));
						for (int i = start; i <= end; i++){
							this.addMapValue(key, Character.forDigit(i, 20));
						}
						// Removing the dash lets a later '-' be read as a further range.
						value = value.replaceFirst("-", "");
					}
					//handle accepting all alphanumeric characters (ranges)
					else if (Character.isLetterOrDigit(val)){
						this.addMapValue(key, val);
					}
				}
			}
		}
		firePropertyChange("value");
	}

	
	/**
	 * Creates a list of all full diagnosis codes to be created by the program (replacements in mappings)
	 * 
	 * @return allCodes List of replacement permutations, used to generate children
	 */
	public List<String> createChildrenDiagCodes() {
		String diagCode = this.getDiagCode();
		int l = 1;
		for (char key : this.getMappings().keySet()){
			// l is the number of combinations. Any key with an empty list makes it 0.
			l *= mappings.get(key).size();
		}
		
		List<String> codes = new ArrayList<String>(l);
		int length = l;
		// With zero combinations, or no keys, the list stays empty. getChildren then falls back to a
		// single child carrying the unexpanded code.
		if (l > 1 || (l == 1 && !mappings.isEmpty())){
			//adds shell codes with the key characters as slots
			for (int n = 0; n < length; n++){
				codes.add(new String(diagCode));
			}
			int times = 1;
			// replacement of the key slots in shell strings
			for (char key : mappings.keySet()){
				int size = mappings.get(key).size();
				for(char value : mappings.get(key)){
					// Mixed-radix fill in which the first key iterated varies fastest. For "Pab"
					// with a:[1,2] and b:[x,y,z] the result is P1x, P2x, P1y, P2y, P1z, P2z. The
					// order follows HashMap iteration.
					int i = mappings.get(key).indexOf(value) * times;
					while (i < length){
						for (int h = 1; h <= times; h++){
							// Every occurrence of the key character is replaced, not only the
							// slot.
							String replace = codes.get(i + h - 1).replace(key + "", value + "");
							codes.set(i + h - 1, replace);
						}
						i += size * times;
					}
				}
				times *= size;
			}
			return codes;
		}
		return codes;
	}
	
	/**
	 * Returns list of all full diagnosis codes to be created by the program (replacements in mappings)
	 * Calls createChildrenDiagCodes method
	 * 
	 * @return List of replacement permutations, used to generate children
	 */
	public List<String> getChildrenDiagCodes() {
		// Recomputed on each call; nothing is cached.
		return createChildrenDiagCodes();
	}
	
	
	
	/**
	 * Returns diagCode for the selected child SpaNode.
	 * @return diagCode of the selected child
	 */
	public String getSelectedDiagCode()
	{
		return this.selectedDiagCode;
	}
	
	/**
	 * Sets diagCode for the selected child SpaNode.
	 */
	public void setSelectedDiagCode(String selectedDiagCode)
	{
		this.selectedDiagCode = selectedDiagCode;
		firePropertyChange("selectedDiagCode");
	}
	
	
	/**
	 * Returns a list of all children of this node.
	 * @return a list of all children of this node
	 */
	public List<SpaNode> getChildren() 
	{
		// Fresh child nodes are built on every call, so changes made to a returned child are not
		// kept.
		children = new ArrayList<SpaNode>();
		
	
		
		if(!this.getChildrenDiagCodes().isEmpty()){
			for (String code : this.getChildrenDiagCodes())
			{
				SpaNode child = new SpaNode();
				child.setDiagCode(code);
				child.setIsAlarmState(this.isIsAlarmState());
				child.setHierarchical(false);
				child.setIsAccepting(this.isIsAccepting());
				child.setIsInitialState(false);
				child.setIsActive(this.isIsActive());
				child.parenthc = this.hashCode();
				String cformula = childformulas.get(code);
				String parentFormula = this.getFormula();
				
				// An empty parent formula becomes "TT", so that a child formula can be conjoined.
				// For example, "p" with child "q" gives "p & q".
				if(null == parentFormula || parentFormula.equals(""))
				{
					parentFormula = "TT";
				}
				
				if(cformula != null && !cformula.equals(""))
				{
						child.setFormula(parentFormula + " & "+ cformula);
				}
				else
				{
					child.setFormula(parentFormula);
				}
				child.setLocation(this.getX(), this.getY());
				// The id comes from the map filled through setId and may be absent for a code.
				child.setId(child2IdMap.get(code));
				children.add(child);
			}
		}
		else
		{
			SpaNode child = new SpaNode();
			child.setDiagCode(this.getDiagCode());
			child.setIsAlarmState(this.isIsAlarmState());
			child.setHierarchical(false);
			child.setIsAccepting(this.isIsAccepting());
			child.setIsInitialState(false);
			child.setIsActive(this.isIsActive());
			child.parenthc = this.hashCode();
			
			String parentFormula = this.getFormula();
			if(null == parentFormula || parentFormula.equals(""))
			{
				parentFormula = "TT";
			}
			
			child.setFormula(parentFormula);
			child.setLocation(this.getX(), this.getY());
			children.add(child);
		}
		return children;
	}
	
	
	/**
	 * Sets the child formula for the user selected child node of interest.
	 * 
	 * @param diagCode of the child node to set the formula for
	 * @param formula that should be set
	 */
	public void setChildFormulaForChild(String diagCode, String formula){
		// This check covers nodes whose childformulas is unset.
		if (childformulas != null){
			this.childformulas.put(diagCode, formula);
		}
		
	}
	
	/**
	 * Returns the map of child formulas, keyed by the diagnosis code of the child.
	 * 
	 * @return the formulas of the children of this node
	 */
	protected Map<String, String> getChildFormulas(){
		return childformulas;
	}

	
	/**
	 * Returns the formula for currently selected child of hierarchical node, or the last known child formula if no child is selected.
	 * 
	 * @return the formula for the selected child, never null
	 */
	public String getChildFormula() {
		// When the selected child has no formula, the previously returned formula is kept.
		if (selectedDiagCode != null && !selectedDiagCode.equals("") && (childformulas.get(selectedDiagCode) != null)){
			this.childFormula = childformulas.get(selectedDiagCode);
		}
		if (childFormula == null)
		{
			childFormula = "";
		}
		return childFormula;
	}

	
	/**
	 * Sets the formula for currently selected child of hierarchical node.
	 * 
	 * @param childFormula the formula for the selected child
	 */
	public void setChildFormula(String childFormula) {
		// Stored under the current selection, which may be the empty code.
		childformulas.put(selectedDiagCode, childFormula);
		this.childFormula = childFormula;
	}

}
