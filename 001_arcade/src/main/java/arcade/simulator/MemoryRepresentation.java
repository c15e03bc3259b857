/*
 * Describes one memory cell or region for display: its address, its name, its value and detail
 * text, and whether it changed.
 */
package arcade.simulator;

public class MemoryRepresentation
{
	private int						address;
	private String				name;
	private final String	value;
	private final String	detail;
	private final boolean changed;

	/**
	 * Delegates to the full constructor with changed set to false, so callers that don't track
	 * changes get unmarked entries.
	 */
	public MemoryRepresentation(final int address, final String name, final String value, final String detail)
	{
		this(address, name, value, detail, false);
	}

	public MemoryRepresentation(final int address, final String name, final String value, final String detail, final boolean changed)
	{
		this.address = address;
		this.name = name;
		this.value = value;
		this.detail = detail;
		this.changed = changed;
	}

	public int getAddress()
	{
		return address;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getDetail()
	{
		return detail;
	}

	public boolean getChanged()
	{
		return changed;
	}

}
