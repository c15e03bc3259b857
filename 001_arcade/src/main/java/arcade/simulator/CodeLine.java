/*
 * Pairs a program counter with its text form. toString returns only the text, so a displayed line
 * shows no address.
 */
package arcade.simulator;

public class CodeLine
{
	private final int				programcounter;

	private final String		representation;

	public CodeLine(final int programcounter, final String representation)
	{
		this.programcounter = programcounter;
		this.representation = representation;
	}

	public final int getProgramcounter()
	{
		return programcounter;
	}

	public String getRepresentation()
	{
		return representation;
	}

	@Override
	public final String toString()
	{
		return representation;
	}

}
