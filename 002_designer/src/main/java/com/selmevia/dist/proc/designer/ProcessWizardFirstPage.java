/*
 * Wizard page that collects a workspace folder and a file name with the xform extension. On finish
 * it writes an empty Process to that file and opens it in the editor the workbench picks for it.
 */
package com.selmevia.dist.proc.designer;

import com.selmevia.dist.proc.designer.model.Process;
import com.selmevia.dist.proc.designer.utils.DesignerLog;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;

/**
 * The new-process wizard's page: a file name in a workspace folder. Finishing writes an empty process
 * there and opens it in the process editor.
 */
public class ProcessWizardFirstPage extends WizardNewFileCreationPage {

	public static final String FILE_EXTENSION = "xform";

	private final IWorkbench workbench;

	public ProcessWizardFirstPage(IWorkbench workbench, IStructuredSelection selection) {
		super("ProcessWizardFirstPage", selection);
		this.workbench = workbench;
		setTitle(Messages.ProcessWizardFirstPage_Title);
		setDescription(Messages.ProcessWizardFirstPage_Description);
		setFileExtension(FILE_EXTENSION);
	}

	public boolean finish() {
		// The file handle is built from the workspace path; the file need not exist before
		// dehydrate writes it.
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(getContainerFullPath().append(getFileName()));
		try {
			Process.dehydrate(file, new Process(), null);
			IDE.openEditor(workbench.getActiveWorkbenchWindow().getActivePage(), file);
			return true;
		} catch (Exception e) {
			DesignerLog.logError("Unable to create process " + file.getFullPath(), e);
			setErrorMessage(e.toString());
			return false;
		}
	}
}
