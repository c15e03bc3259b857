// A plain stand-in for the Eclipse workbench's IStartup, because the Eclipse workbench cannot run on these machines; only what de.cynorex.graphlayout.test.TestEditor calls is here.
package org.eclipse.ui;

public interface IStartup {
	void earlyStartup();
}
