/*
 * Flags which PLCopen elementary or generic type an element names. XStream sets the matching field
 * to a non-null object when that element appears, and DataType.fromSimpleType sets exactly one
 * field itself. Only null versus non-null matters; the objects' contents are never read. toString
 * turns the flag back into the type name.
 */
package arcade.simulator.plc.plcopen.xml;

public class ElementaryTypes{
	// PLCOpen elementary types
	public Object BOOL;
	public Object BYTE;
	public Object WORD;
	public Object DWORD;
	public Object LWORD;
	
    public Object SINT;
    public Object INT;
    public Object DINT;
    public Object LINT;
    public Object USINT;
    public Object UINT;
    public Object UDINT;
    public Object ULINT;

    public Object REAL;
    public Object LREAL;
    
    public Object TIME;
    public Object DATE;
    public Object DT; /** Date+Time */
    public Object TOD; /** Time of day */
    
    public Object string; /** Character string - 1 byte per character */
    public Object wstring; /** Character string - 2 bytes per character */

    
    /**
     * The generic ANY group is checked last in toString, after every concrete type.
     */
    public Object ANY;
    public Object ANY_DERIVED;
    public Object ANY_ELEMENTARY;
    public Object MAGNITUDE;
    public Object ANY_NUM;
    public Object ANY_REAL;
    public Object ANY_INT;
    public Object ANY_BIT;
    public Object ANY_STRING;
    public Object ANY_DATE;

	/**
	 * Checks fields in a fixed order and returns the name of the first one set, so if BOOL and INT
	 * are both set the result is "BOOL". string and wstring come back in lower case, matching
	 * their field names. With no field set it returns null. DataType.getElementaryTypeName turns
	 * that null into an empty Optional, so DataType.toString goes on to try derived, array and
	 * pointer names.
	 */
	@Override
	public String toString(){
		if (BOOL != null) {
			return "BOOL";
		}
		else if (BYTE != null) {
			return "BYTE";
		}
		else if (WORD != null) {
			return "WORD";
		}
		else if (DWORD != null) {
			return "DWORD";
		}
		else if (LWORD != null) {
			return "LWORD";
		}
		else if (SINT != null) {
			return "SINT";
		}
		else if (INT != null) {
			return "INT";
		}
		else if (DINT != null) {
			return "DINT";
		}
		else if (LINT != null) {
			return "LINT";
		}
		else if (USINT != null) {
			return "USINT";
		}
		else if (UINT != null) {
			return "UINT";
		}
		else if (UDINT != null) {
			return "UDINT";
		}
		else if (ULINT != null) {
			return "ULINT";
		}
		else if (REAL != null) {
			return "REAL";
		}
		else if (LREAL != null) {
			return "LREAL";
		}
		else if (TIME != null) {
			return "TIME";
		}
		else if (DATE != null) {
			return "DATE";
		}
		else if (DT != null) {
			return "DT";
		}
		else if (TOD != null) {
			return "TOD";
		}
		else if (string != null) {
			return "string";
		}
		else if (wstring != null) {
			return "wstring";
		}
		else if (ANY != null) {
			return "ANY";
		}
		else if (ANY_DERIVED != null) {
			return "ANY_DERIVED";
		}
		else if (ANY_ELEMENTARY != null) {
			return "ANY_ELEMENTARY";
		}
		else if (MAGNITUDE != null) {
			return "MAGNITUDE";
		}
		else if (ANY_NUM != null) {
			return "ANY_NUM";
		}
		else if (ANY_REAL != null) {
			return "ANY_REAL";
		}
		else if (ANY_INT != null) {
			return "ANY_INT";
		}
		else if (ANY_BIT != null) {
			return "ANY_BIT";
		}
		else if (ANY_STRING != null) {
			return "ANY_STRING";
		}
		else if (ANY_DATE != null) {
			return "ANY_DATE";
		}
		else {
			return null;
		}
	}
}
