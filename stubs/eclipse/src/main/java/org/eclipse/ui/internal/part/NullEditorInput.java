// A plain stand-in for the Eclipse workbench's NullEditorInput, because the Eclipse workbench cannot run on these machines; only what de.cynorex.graphlayout.test.TestEditor calls is here.
package org.eclipse.ui.internal.part;

import org.eclipse.ui.IEditorInput;

/**
 * An editor input that stands for no file.
 */
public class NullEditorInput implements IEditorInput {
}
