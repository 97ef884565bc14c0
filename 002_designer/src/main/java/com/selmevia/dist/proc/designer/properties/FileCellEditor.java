/*
 * Edits a property whose value is a path by letting the user pick a file from the workspace tree
 * instead of the raw filesystem. DialogCellEditor calls openDialogBox when its button is pressed
 * and applies any non-null result. updateContents redraws the label text, and the label's focus
 * listener shows validator errors before delegating focus loss to the editor.
 */
package com.selmevia.dist.proc.designer.properties;

import com.selmevia.dist.proc.designer.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class FileCellEditor extends DialogCellEditor {

    /**
     * The parent whose shell owns the error and chooser dialogs.
     */
    private Composite parent;
    private CLabel label;

    public FileCellEditor(Composite parent, int style) {
        super(parent, style);
        this.parent = parent;
    }

    @Override
    protected Control createContents(Composite cell) {
        label = new CLabel(cell, SWT.CENTER);
        label.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // Shows any validator error before the cell editor's own focus handling runs, so
                // the user sees why the value was rejected.
                if (getErrorMessage() != null) {
                    MessageDialog.openError(FileCellEditor.this.parent.getShell(),
                            Messages.FileCellEditor_InvalidResourceDialogTitle,
                            FileCellEditor.this.getErrorMessage());
                }
                FileCellEditor.this.focusLost();
            }
        });
        return label;
    }

    @Override
    protected void updateContents(Object value) {
        label.setText((value == null) ? "" : value.toString()); //$NON-NLS-1$
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
                parent.getShell(), new WorkbenchLabelProvider(),
                new WorkbenchContentProvider());

        // The tree is rooted at the workspace root, so every project and its folders can be
        // browsed; the current value is not used to preselect anything.
        IWorkspaceRoot rootElement = ResourcesPlugin.getWorkspace().getRoot();

        dialog.setAllowMultiple(false);
        dialog.setHelpAvailable(false);
        dialog.setTitle(Messages.FileCellEditor_FileChooserTitle);
        dialog.setMessage(Messages.FileCellEditor_FileChooserMessage);
        dialog.setInput(rootElement);

        // The return code is ignored; only getResult is used to tell whether something was chosen.
        dialog.open();

        Object[] results = dialog.getResult();

        // Covers cancel, an empty selection and a picked folder or project; returning null leaves
        // the property unchanged.
        if (results == null || results.length == 0 || !(results[0] instanceof IFile)) {
            return null;
        }

        IFile file = (IFile) results[0];

        // Converts the workspace file to its filesystem location with the operating system's
        // separators, so the stored value is a local path rather than a workspace-relative one.
        return file.getLocation().toOSString();
    }
}
