// A plain stand-in for GEF's DefaultEditDomain, because GEF classic is not served in a version that has what de.cynorex.graphlayout.test.TestEditor calls; only what it and the example call is here.
package org.eclipse.gef;

import org.eclipse.ui.IEditorPart;

public class DefaultEditDomain {
	public DefaultEditDomain(IEditorPart editorPart) {
	}
}
