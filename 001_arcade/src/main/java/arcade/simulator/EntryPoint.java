/*
 * Describes a named start point in a program: its owning program, its assembly line, its source
 * position and a map from identifier names to their kinds.
 */
package arcade.simulator;

import arcade.util.BeanInterface;
import arcade.util.SourcePosition;

import java.util.Map;

public interface EntryPoint<P extends Program<?,?>> extends BeanInterface
{
	public P getProgram();
	public String getEntryPointName();
	public int getEntryPointAssemblyLine();
	public SourcePosition getSourcePosition();
	public Map<String, Program.IdentifierKind> getAllIdentifiers();
}
