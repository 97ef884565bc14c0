/*
 * Single-page new-item wizard that creates its page in init, registers it in addPages and lets
 * that page decide whether finishing succeeds.
 */
package com.selmevia.dist.proc.designer;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class ProcessWizard extends Wizard implements INewWizard {

	private ProcessWizardFirstPage firstPage;

	public void addPages() {
		// Relies on init having run first; otherwise firstPage is still null here.
		addPage(firstPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		firstPage = new ProcessWizardFirstPage(workbench, selection);
	}

	@Override
	public boolean performFinish() {
		return firstPage.finish();
	}
	
}
