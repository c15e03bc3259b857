// A plain stand-in for GEF's graphical viewer, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef.ui.parts;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;

/**
 * A viewer without an SWT control: it builds the edit parts and figures and shows nothing.
 */
public class GraphicalViewerImpl implements GraphicalViewer {
	private EditPartFactory factory;
	private EditPart contents;
	private final Map<Object, EditPart> registry = new HashMap<>();
	private ScalableFreeformRootEditPart root;

	@Override
	public void setRootEditPart(ScalableFreeformRootEditPart root) {
		this.root = root;
	}

	@Override
	public void setEditPartFactory(EditPartFactory factory) {
		this.factory = factory;
	}

	@Override
	public EditPartFactory getEditPartFactory() {
		return factory;
	}

	@Override
	public void setContents(Object model) {
		contents = factory.createEditPart(null, model);
		contents.setViewer(this);
		registry.put(model, contents);
		contents.refresh();
	}

	@Override
	public EditPart getContents() {
		return contents;
	}

	@Override
	public Map<Object, EditPart> getEditPartRegistry() {
		return registry;
	}

	@Override
	public IFigure getLayer(Object key) {
		return root == null ? null : root.getLayer(key);
	}
}
