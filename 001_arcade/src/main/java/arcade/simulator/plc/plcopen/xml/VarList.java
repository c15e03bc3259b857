package arcade.simulator.plc.plcopen.xml;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Simple list of variables as a FUP of a plcopen xml.
 * 
 */
public class VarList extends VarListPlain {

	@XStreamAsAttribute
	public String name;

	@XStreamAsAttribute
	public Boolean constant = false;

	/**
	 * Remanent variables. A remanent variables behaves like a non-remanent
	 * variables during engineering. After using the operational states
	 * "warmstart" or "coldrestart", the variables' values are undefined. If
	 * neither of the operational states restores the values (e.g. using an
	 * uninterruptible power supply), they remain "unchanged".
	 */
	@XStreamAsAttribute
	public Boolean retain = false;

	/**
	 * Non-remantent variables. A non-remantent variables behaves like a
	 * remanent variables during engineering.
	 */
	@XStreamAsAttribute
	public Boolean nonretain = false;

	/**
	 * Persistent variables are stored in persistent memory the same way as
	 * remantent variables and after a reset (warmstart) they get the values
	 * that have been stored at a defined time interval, e.g. running
	 * application program.
	 */
	@XStreamAsAttribute
	public Boolean persistent = false;

	@XStreamAsAttribute
	public Boolean nonpersistent = false;

	@Override
	public String toString() {
		// Only the RETAIN flag appears in the text. The other storage flags and the name are left
		// out. The declarations follow after a newline, one per line.
		String s = "";
		if (Boolean.TRUE.equals(retain)) s+=" RETAIN ";
		s+="\n";
		s+=super.toString();
		return s;
	}
}
