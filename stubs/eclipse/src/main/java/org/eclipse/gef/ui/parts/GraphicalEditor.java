// A plain stand-in for GEF's GraphicalEditor, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef.ui.parts;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;

/**
 * An editor holding one graphical viewer. The workbench calls createPartControl once the editor is
 * opened; this creates the viewer, then calls configureGraphicalViewer and
 * initializeGraphicalViewer.
 */
public abstract class GraphicalEditor implements IEditorPart {
	private GraphicalViewer graphicalViewer;

	/** Nothing here edits, so the domain is not kept. */
	protected void setEditDomain(DefaultEditDomain editDomain) {
	}

	/**
	 * The parent is not used: the viewer here has no SWT control, so null may be passed.
	 */
	public void createPartControl(Composite parent) {
		graphicalViewer = new GraphicalViewerImpl();
		configureGraphicalViewer();
		initializeGraphicalViewer();
	}

	protected GraphicalViewer getGraphicalViewer() {
		return graphicalViewer;
	}

	protected void configureGraphicalViewer() {
	}

	protected abstract void initializeGraphicalViewer();

	public abstract void doSave(IProgressMonitor monitor);
}
