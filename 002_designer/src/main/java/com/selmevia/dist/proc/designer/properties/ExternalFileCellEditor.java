/*
 * Edits a property whose value is a filesystem path, showing the path as a label and opening the
 * native file dialog from the editor's button. DialogCellEditor calls openDialogBox when the
 * button is pressed and applies any non-null result as the new value. updateContents redraws the
 * label, and the label's focus listener reports validator errors before handing focus loss on to
 * the editor.
 */
package com.selmevia.dist.proc.designer.properties;

import com.selmevia.dist.proc.designer.Messages;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;

public class ExternalFileCellEditor extends DialogCellEditor {

    /**
     * Kept so that the error and file dialogs are parented on the shell that holds the editor.
     */
    private Composite parent;
    private CLabel label;

    public ExternalFileCellEditor(Composite parent, int style) {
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
                    MessageDialog.openError(ExternalFileCellEditor.this.parent.getShell(),
                            Messages.ExternalFileCellEditor_InvalidResourceDialogTitle,
                            ExternalFileCellEditor.this.getErrorMessage());
                }
                ExternalFileCellEditor.this.focusLost();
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

        FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
        dialog.setFilterNames(new String[]{Messages.ExternalFileCellEditor_OpenFileDialogFilterNames});
        dialog.setFilterExtensions(new String[]{Messages.ExternalFileCellEditor_OpenFileDialogFilterExtensions});

        // The current value must be a String here; for example, a value of /tmp/in.xml pre-fills
        // only in.xml, since no filter path is set.
        if (getValue() != null && ((String) getValue()).length() != 0) {
            dialog.setFileName(new File((String) getValue()).getName());
        }
        // Returns the chosen absolute path, or null on cancel, which leaves the value unchanged.
        return dialog.open();
    }
}
