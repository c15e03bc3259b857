// A plain stand-in for GEF's AbstractGraphicalEditPart, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef.editparts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;

/**
 * An edit part with a figure. refresh() does what the viewer needs when contents are set: it
 * creates the children for getModelChildren() through the viewer's factory and adds their figures
 * to this figure, and finds or creates the connection parts for getModelSourceConnections() and
 * getModelTargetConnections() and adds their figures to the connection layer.
 */
public abstract class AbstractGraphicalEditPart implements EditPart {
	private Object model;
	private GraphicalViewer viewer;
	private IFigure figure;
	private final List<EditPart> children = new ArrayList<>();
	private final List<AbstractConnectionEditPart> sourceConnections = new ArrayList<>();

	@Override
	public void setModel(Object model) {
		this.model = model;
	}

	@Override
	public Object getModel() {
		return model;
	}

	@Override
	public void setViewer(GraphicalViewer viewer) {
		this.viewer = viewer;
		createEditPolicies();
	}

	@Override
	public List<EditPart> getChildren() {
		return children;
	}

	public List<AbstractConnectionEditPart> getSourceConnections() {
		return sourceConnections;
	}

	/** Created on first access by createFigure. */
	public IFigure getFigure() {
		if (figure == null) {
			figure = createFigure();
		}
		return figure;
	}

	protected abstract IFigure createFigure();

	protected abstract void createEditPolicies();

	protected List<?> getModelChildren() {
		return Collections.emptyList();
	}

	protected List<?> getModelSourceConnections() {
		return Collections.emptyList();
	}

	protected List<?> getModelTargetConnections() {
		return Collections.emptyList();
	}

	protected IFigure getLayer(Object key) {
		return viewer.getLayer(key);
	}

	@Override
	public void refresh() {
		getFigure();
		for (Object childModel : getModelChildren()) {
			EditPart child = viewer.getEditPartFactory().createEditPart(this, childModel);
			child.setViewer(viewer);
			viewer.getEditPartRegistry().put(childModel, child);
			children.add(child);
			getFigure().add(((AbstractGraphicalEditPart) child).getFigure());
			child.refresh();
		}
		for (Object connectionModel : getModelSourceConnections()) {
			AbstractConnectionEditPart connection = findOrCreateConnection(connectionModel);
			connection.setSource(this);
			sourceConnections.add(connection);
		}
		for (Object connectionModel : getModelTargetConnections()) {
			AbstractConnectionEditPart connection = findOrCreateConnection(connectionModel);
			connection.setTarget(this);
		}
	}

	/**
	 * A connection has one part, shared by its source and target, so whichever end comes first
	 * creates it.
	 */
	private AbstractConnectionEditPart findOrCreateConnection(Object connectionModel) {
		EditPart part = viewer.getEditPartRegistry().get(connectionModel);
		if (part == null) {
			part = viewer.getEditPartFactory().createEditPart(this, connectionModel);
			part.setViewer(viewer);
			viewer.getEditPartRegistry().put(connectionModel, part);
			getLayer(LayerConstants.CONNECTION_LAYER).add(((AbstractGraphicalEditPart) part).getFigure());
		}
		return (AbstractConnectionEditPart) part;
	}
}
