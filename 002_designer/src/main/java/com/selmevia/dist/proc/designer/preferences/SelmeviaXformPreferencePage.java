/*
 * Presents a preference page with one text field and a Browse button for choosing the library
 * directory, bound to the plugin's preference store under the library-location key. The page stays
 * valid only while the field names an existing directory. getCurrentValue sets the first state
 * when the contents are built, a modify listener rechecks every edit, and the browse handler fills
 * the field from a directory dialog. performOk writes the field text back to the store, and
 * performDefaults restores the stored default and marks the page invalid.
 */
package com.selmevia.dist.proc.designer.preferences;

import com.selmevia.dist.proc.designer.SelmeviaXformPlugin;
import com.selmevia.dist.proc.designer.Messages;

import java.io.File;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SelmeviaXformPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Created in createContents; performOk and performDefaults both read it, so they rely on the
     * contents having been built first.
     */
    private Text libraryPath;

    public SelmeviaXformPreferencePage() {
        setPreferenceStore(SelmeviaXformPlugin.getDefault().getPreferenceStore());
        setDescription(Messages.SelmeviaXformPreferencePage_Description);
    }

    protected Control createContents(final Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout());

        Group classpathContainerGroup = new Group(container, SWT.NONE);
        classpathContainerGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        classpathContainerGroup.setText(Messages.SelmeviaXformPreferencePage_GroupText);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        classpathContainerGroup.setLayout(gridLayout);

        libraryPath = new Text(classpathContainerGroup, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
        // getCurrentValue also sets the page's first valid state, because the modify listener is
        // only attached below and never sees this initial text.
        libraryPath.setText(getCurrentValue());
        libraryPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        libraryPath.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                File f = new File(libraryPath.getText());
                // Rechecks on each edit; for example, a path to a plain file or to a missing
                // folder makes isDirectory false and marks the page invalid.
                setValid(f.isDirectory());
            }
        });

        Button browseBtn = new Button(classpathContainerGroup, SWT.PUSH);
        browseBtn.setText(Messages.SelmeviaXformPreferencePage_BrowseButtonText);
        browseBtn.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
                dialog.setText(Messages.SelmeviaXformPreferencePage_DialogTitle);
                dialog.setMessage(Messages.SelmeviaXformPreferencePage_DialogMessage);
                String userSelection = dialog.open();
                if (userSelection == null) {
                    /* user Cancel'ed */
                    return;
                }

                File f = new File(userSelection);
                if (!f.isDirectory()) {
                    /* the file is not a directory */
                    return;
                }

                // setText fires the modify listener, which rechecks validity on its own; the
                // explicit setValid(true) agrees with that check for a directory that was just
                // confirmed.
                libraryPath.setText(f.getAbsolutePath());
                setValid(true);
            }
        });

        return container;
    }

    private String getCurrentValue() {

        String value = SelmeviaXformPlugin.getDefault().getPreferenceStore().getString(PreferencesConstants.SelmeviaXformLibLocation);

        File f = new File(value);
        setValid(f.isDirectory());

        return value;
    }

    public void init(IWorkbench workbench) {
    }

    public boolean performOk() {
        // Stores the raw field text, not a normalized path, before the base class finishes the OK
        // handling.
        SelmeviaXformPlugin.getDefault().getPreferenceStore().setValue(PreferencesConstants.SelmeviaXformLibLocation, libraryPath.getText());
        return super.performOk();
    }

    protected void performDefaults() {
        super.performDefaults();
        libraryPath.setText(SelmeviaXformPlugin.getDefault().getPreferenceStore().getDefaultString(PreferencesConstants.SelmeviaXformLibLocation));
        // The default text passes through the modify listener first; forcing invalid afterwards
        // keeps the page invalid until a directory is entered, whatever that check returned.
        setValid(false);
    }

}
