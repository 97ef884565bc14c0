package com.selmevia.dist.proc.designer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for adding the SelmeviaXform classpath container. It has no options, so it is complete
 * from construction and always yields the same container entry.
 */
public class SelmeviaXformClasspathContainerPage extends WizardPage implements IClasspathContainerPage {

	public SelmeviaXformClasspathContainerPage() {
		super(Messages.SelmeviaXformClasspathContainerPage_PageName, 
				Messages.SelmeviaXformClasspathContainerPage_Title, null);
		
		setDescription(Messages.SelmeviaXformClasspathContainerPage_Description);
		
		// No user configurable parts on this page, so this can be set to complete now.
		setPageComplete(true);
	}

	/**
	 * Nothing to save, because the page holds no state. Finishing always succeeds.
	 */
	public boolean finish() {
		return true;
	}

	public IClasspathEntry getSelection() {
		// This page makes no user configurable choices, so we'll always return the
		// classpath entry that represents a reference to the SelmeviaXformClasspathContainer
		IPath containerPath = SelmeviaXformClasspathContainer.ID;

		return JavaCore.newContainerEntry(containerPath);
	}

	public void setSelection(IClasspathEntry containerEntry) {
		// Nothing to restore, the page has no choices
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Fill and grab in both directions so the empty page takes up the whole page area of the
		// wizard.
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(layoutData);
		container.setLayout(new GridLayout());
		setControl(container);
	}

}
