// A plain stand-in for Eclipse's IProgressMonitor (only a parameter type of doSave), because the Eclipse workbench cannot run on these machines; only what de.cynorex.graphlayout.test.TestEditor calls is here.
package org.eclipse.core.runtime;

public interface IProgressMonitor {
}
