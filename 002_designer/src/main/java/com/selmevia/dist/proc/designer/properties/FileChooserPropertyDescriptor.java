/*
 * Describes a property that the properties view edits with a workspace file chooser; each
 * createPropertyEditor call returns a new FileCellEditor on the given parent.
 */
package com.selmevia.dist.proc.designer.properties;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class FileChooserPropertyDescriptor extends PropertyDescriptor {

    public FileChooserPropertyDescriptor(Object id, String displayName) {
        super(id, displayName);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent) {
        return new FileCellEditor(parent, SWT.NONE);
    }
}
