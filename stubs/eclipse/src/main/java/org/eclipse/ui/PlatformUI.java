// A plain stand-in for the Eclipse workbench's PlatformUI, because the Eclipse workbench cannot run on these machines; only what de.cynorex.graphlayout.test.TestEditor calls is here.
package org.eclipse.ui;

public final class PlatformUI {

	private PlatformUI() {
	}

	/**
	 * No workbench is ever running here, so this always throws, as the workbench's own
	 * PlatformUI does when no workbench has been created.
	 */
	public static IWorkbench getWorkbench() {
		throw new IllegalStateException("Workbench has not been created yet.");
	}
}
