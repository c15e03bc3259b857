// A plain stand-in for the Eclipse workbench's PartInitException, because the Eclipse workbench cannot run on these machines; only what de.cynorex.graphlayout.test.TestEditor calls is here.
package org.eclipse.ui;

public class PartInitException extends Exception {
	private static final long serialVersionUID = 1L;

	public PartInitException(String message) {
		super(message);
	}
}
