// A plain stand-in for the Eclipse workbench's IWorkbench (its Display is real SWT), because the Eclipse workbench cannot run on these machines; only what de.cynorex.graphlayout.test.TestEditor calls is here.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public interface IWorkbench {
	Display getDisplay();

	IWorkbenchWindow getActiveWorkbenchWindow();
}
