/*
 * Abstract action that records whether it is guaranteed and dispatches itself to an
 * ActionListVisitor.
 */
package arcade.staticanalyzer.analyses.actionlist;

public abstract class Action {

	public final boolean guaranteed;

	public Action(boolean guaranteed) {
		this.guaranteed = guaranteed;
	}

	public abstract void accept(ActionListVisitor v);
}
