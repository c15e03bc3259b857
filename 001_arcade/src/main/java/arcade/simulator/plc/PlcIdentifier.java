package arcade.simulator.plc;

import arcade.parser.plc.PlcSourcePosition;
import arcade.util.AbstractModelObject;

/** Identifier class for PLC, similar to entries in the C symbol table.
 * 
 * Identifiers in different namespaces are treated as different symbols.
 * Keywords, punctuations, etc. are not included herein.
 * 
 *
 */
public abstract class PlcIdentifier extends AbstractModelObject
{
	/** The only visibility for identifiers of storage class INTERNAL */
	public static final int ATTR_INTERNAL = 1;
	/** Whether a variable is read-only after initialization **/
	public static final int ATTR_CONSTANT = 2;
	/** Signifies that these variables should be persisted in non-volatile memory */
	public static final int ATTR_RETAIN = 4;
	/** Variable or type is deprecated */
	public static final int ATTR_DEPRECATED = 8;
	/** Whether an explicit initialization value was given **/
	public static final int ATTR_EXPLICIT_INITIALIZATION = 16;
	/** Marks the return value of a function **/
	public static final int ATTR_FUNCTION_RETURN_VALUE = 32;
	/** Whether the static analysis treats this variable as context-sensitive **/
	public static final int ATTR_STATIC_ANALYSIS_CONTEXT_SENSITIVE = 64;

	/**
	 * Null marks an anonymous identifier. getIdentifierName then reports e.g. "ANONYMOUS global
	 * variable".
	 */
	private final String identifierName;
	private final PlcSourcePosition position;
	private PlcIdentifier parent;
	/**
	 * OR-ed bitfield of ATTR_* values. Each constant is a distinct power of two, so flags combine
	 * without overlap; starts at 0.
	 */
	private int attributes;

	/**
	 * The class of an identifier.
	 * 
	 *
	 */
	public enum IdentifierClass
	{
		NAMESPACE("namespace"),
		TYPE("type"),
		FUNCTION("function"),
		VARIABLE("variable"),
		GLOBAL_VARIABLE("global variable"),
		ENUM_VALUE("enum value");
		    
		/**
		 * Printed form, e.g. GLOBAL_VARIABLE prints as "global variable".
		 */
		private String name;
		private IdentifierClass(final String name)
		{
			this.name = name;
		}

		/**
		 * Name of this class we would use for printing text messages.
		 */
		public String toString()
		{
			return name;
		}
	}

	public PlcIdentifier(String identifierName, PlcSourcePosition position)
	{
		this.identifierName = identifierName;
		this.position = position;
		this.parent = null;
		this.attributes = 0;
	}

	public String getIdentifierName()
	{
		if (isAnonymous())
			return getAnonymousIdentifierName();
		else
			return this.identifierName;
	}

	/**
	 * Sets an identifier attribute(s). Multiple attributes can be specified by ORing them.
	 * @param attr one of ATTR_*
	 */
	public void setAttributes(int attr)
	{
		// Only adds bits and never clears any, e.g. attributes 2 followed by setAttributes(16)
		// gives 18.
		this.attributes |= attr;
	}

	/**
	 * Set an identifier attribute by flag
	 * @param attr one of ATTR_*
	 * @param value true if it should be set, otherwise false
	 */
	public void setAttribute(int attr, boolean value)
	{
		if(value)
			setAttributes(attr);
		else
			resetAttributes(attr);
	}

	/**
	 * Return all set attributes.
	 * @return attributes, flagged by ATTR_* identifier OR-ed bitfield
	 */
	protected int getAttributes()
	{
		return attributes;
	}

	
	/**
	 * Resets all attributes set by the passed bitfield.
	 * @param attr one of ATTR_* 
	 */
	public void resetAttributes(int attr)
	{
		// Clears only the passed bits, e.g. 18 with attr 2 gives 16.
		this.attributes &= ~attr;
	}
	
	/**
	 * Return if this attribute is set
	 * @param attr bitfield of the attribute flag, ATTR_*
	 * @return if the passed attribute/-s are set.
	 */
	public boolean testAttribute(int attr)
	{
		// True if any of the passed bits is set, not all of them. testAttribute(ATTR_CONSTANT |
		// ATTR_RETAIN) is true when only ATTR_RETAIN is set.
		return (this.attributes & attr) != 0;
	}
	
	public String getNamespaceString()
	{
		// Top-level identifiers have an empty namespace string.
		if (parent != null)
			return parent.getFullyQualifiedName();
		else
			return "";
	}
	
	public String getFullyQualifiedName()
	{
		// Walks the parent chain and joins names with dots, e.g. "A.B.x". A cycle in the parent
		// links would recurse without end.
		if (parent != null)
			return parent.getFullyQualifiedName()+"."+getIdentifierName();
		else
			return getIdentifierName();
	}
		
	protected String getAnonymousIdentifierName()
	{
		// Uses the IdentifierClass print name, e.g. "ANONYMOUS namespace".
		return "ANONYMOUS " + getIdentifierClass();
	}

	public boolean isAnonymous()
	{
		return (identifierName == null);
	}

	public PlcSourcePosition getSourcePosition()
	{
		return position;
	}

	abstract public IdentifierClass getIdentifierClass();

	public PlcIdentifier getParent() {
		return parent;
	}

	public void setParent(PlcIdentifier parent) {
		this.parent = parent;
	}
	
	@Override
	public String toString() 
	{
		return getIdentifierName();
	}

	/**
	 * Cast to a namespace if and only if PlcIdentifier is of specified type namespace.
	 */
	public PlcNamespace asNamespace()
	{
		// These casts go by getIdentifierClass, not instanceof. A subclass must report the class
		// matching its Java type, or the cast throws ClassCastException.
		if (this.getIdentifierClass() == IdentifierClass.NAMESPACE)
		{
			return (PlcNamespace) this;
		}
		else
		{
			return null;
		}			
	}

	/**
	 * Cast to PlcType if and only if PlcIdentifier is of specified type.
	 * 
	 * @return PlcType object for the identifier
	 */
	public PlcType asType()
	{
		if (this.getIdentifierClass() == IdentifierClass.TYPE)
		{
			return (PlcType) this;
		}
		else
		{
			return null;
		}			
	}

	/**
	 * Cast to ProgramOrganizationUnit if and only if PlcIdentifier is of specified type.
	 * 
	 * @return ProgramOrganizationUnit object for the identifier
	 */
	public ProgramOrganizationUnit asFunction()
	{
		if (this.getIdentifierClass() == IdentifierClass.FUNCTION)
		{
			return (ProgramOrganizationUnit) this;
		}
		else
		{
			return null;
		}			
	}

	/**
	 * Cast to PlcVariable if and only if PlcIdentifier is of specified type.
	 * @return PlcVariable object for the identifier
	 */
	public PlcVariable asVariable()
	{
		// A PlcGlobalVariable reports GLOBAL_VARIABLE, so this returns null for it.
		if (getIdentifierClass() == IdentifierClass.VARIABLE)
			return (PlcVariable) this;
		else
			return null;
	}

	/**
	 * Cast to PlcEnumValue if and only if PlcIdentifier is of specified type.
	 * @return PlcEnumValue object for the identifier
	 */
	public PlcEnumValue asEnumvalue()
	{
		if (getIdentifierClass() == IdentifierClass.ENUM_VALUE)
			return (PlcEnumValue) this;
		else
			return null;
	}
}
