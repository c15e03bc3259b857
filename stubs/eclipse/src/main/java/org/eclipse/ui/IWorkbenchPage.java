// A plain stand-in for the Eclipse workbench's IWorkbenchPage, because the Eclipse workbench cannot run on these machines; only what de.cynorex.graphlayout.test.TestEditor calls is here.
package org.eclipse.ui;

public interface IWorkbenchPage {
	IEditorPart openEditor(IEditorInput input, String editorId) throws PartInitException;
}
