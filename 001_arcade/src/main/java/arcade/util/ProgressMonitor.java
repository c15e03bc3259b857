package arcade.util;

/**
 * A progress monitor definition.
 */
public interface ProgressMonitor {

	/**
	 * Constants indicating an unknown amount of work.
	 */
	public static final int UNKNOWN = -1;

	/**
	 * Begins a new progress tasks with specified name and the specified amount of work.
	 * 
	 * @param taskName
	 * @param totalWork
	 */
	public void beginTask(String taskName, int totalWork);

	/**
	 * Marks the progress monitor as closed after monitoring a certain operation.
	 */
	public void done();

	/**
	 * Checks whether the operation has been canceled.
	 */
	public boolean isCanceled();

	/**
	 * Sets whether the operation should be canceled.
	 * 
	 * @param canceled
	 */
	public void setCanceled(boolean canceled);

	/**
	 * Sets the name of the current task.
	 * 
	 * @param taskName
	 */
	public void setTaskName(String taskName);

	/**
	 * Starts a new subtask with the specified name.
	 * 
	 * @param taskName
	 */
	public void subTask(String taskName);

	/**
	 * Increases the completed task amount by the specified amount.
	 * 
	 * @param aggregate
	 */
	public void worked(int aggregate);

}
