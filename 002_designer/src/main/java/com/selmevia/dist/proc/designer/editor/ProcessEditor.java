/*
 * GEF editor for a process file. setInput loads the Process model, and the canvas, the outline
 * tree, the Properties view and both actions all work on that one instance. Palette entries carry
 * a model class that the canvas's drop listener instantiates. Every edit goes through the command
 * stack, which also decides the dirty state and is marked at each save. The run and
 * execution-stream actions validate first and stop on any error, showing the messages.
 */
package com.selmevia.dist.proc.designer.editor;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.editor.parts.ProcessEditPartFactory;
import com.selmevia.dist.proc.designer.editor.parts.ProcessTreeEditPartFactory;
import com.selmevia.dist.proc.designer.model.Process;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.utils.DesignerLog;

import java.util.EventObject;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.dnd.TemplateTransferDragSourceListener;
import org.eclipse.gef.dnd.TemplateTransferDropTargetListener;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.requests.SimpleFactory;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.palette.PaletteViewerProvider;
import org.eclipse.gef.ui.parts.ContentOutlinePage;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * The graphical editor of a process file: a canvas of steps with a flyout palette, an outline page,
 * the Properties view for the selected step, and two actions in the context menu that run the
 * process and write its execution stream for ProcessExecutor.
 */
public class ProcessEditor extends GraphicalEditorWithFlyoutPalette {

	/**
	 * Ids under which the two actions are registered in the editor's action registry.
	 */
	public static final String RUN_ACTION_ID = "com.selmevia.dist.proc.designer.run";
	public static final String SAVE_EXECUTION_STREAM_ACTION_ID = "com.selmevia.dist.proc.designer.saveExecutionStream";

	/**
	 * GEF's edit parts hand out their model when the Properties view asks them for an
	 * IPropertySource.
	 */
	private static final IAdapterFactory PROPERTY_SOURCE_ADAPTER = new IAdapterFactory() {
		// The cast holds because the factory is registered for EditPart only. Models that are not
		// property sources give null, so the Properties view shows nothing for them.
		public Object getAdapter(Object adaptableObject, Class adapterType) {
			Object model = ((EditPart) adaptableObject).getModel();
			return model instanceof IPropertySource ? model : null;
		}

		public Class[] getAdapterList() {
			return new Class[] { IPropertySource.class };
		}
	};

	static {
		// Runs once, when the class is loaded, and applies to every edit part in the workbench,
		// not just this editor's.
		Platform.getAdapterManager().registerAdapters(PROPERTY_SOURCE_ADAPTER, EditPart.class);
	}

	/**
	 * Set only in setInput; the canvas, outline and actions all hold this same instance.
	 */
	private Process process;

	public ProcessEditor() {
		// Set in the constructor so that the palette, canvas and outline viewer share one edit
		// domain, and thus one command stack.
		setEditDomain(new DefaultEditDomain(this));
	}

	@Override
	protected void setInput(IEditorInput input) {
		super.setInput(input);
		// Assumes a file input; any other editor input fails this cast.
		IFile file = ((IFileEditorInput) input).getFile();
		try {
			process = Process.hydrate(file);
		} catch (Exception e) {
			DesignerLog.logError("Unable to load process from " + file.getFullPath(), e);
			// On a load failure the editor still opens, on an empty process.
			process = new Process();
		}
		setPartName(file.getName());
	}

	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		GraphicalViewer viewer = getGraphicalViewer();
		viewer.setEditPartFactory(new ProcessEditPartFactory());
		// The freeform root lets the canvas grow with its steps and supports zooming.
		viewer.setRootEditPart(new ScalableFreeformRootEditPart());
		ProcessEditorContextMenuProvider menuProvider = new ProcessEditorContextMenuProvider(viewer,
				getActionRegistry());
		viewer.setContextMenu(menuProvider);
		// Registering with the site lets the workbench add contributions to this context menu.
		getSite().registerContextMenu(menuProvider, viewer);
	}

	@Override
	protected void initializeGraphicalViewer() {
		GraphicalViewer viewer = getGraphicalViewer();
		// Runs after configureGraphicalViewer, so the edit part factory is already set when the
		// process becomes the contents.
		viewer.setContents(process);
		viewer.addDropTargetListener(new TemplateTransferDropTargetListener(viewer) {
			@Override
			protected CreationFactory getFactory(Object template) {
				// The palette's entries carry their model class as the template.
				return new SimpleFactory((Class) template);
			}
		});
	}

	@Override
	protected void createActions() {
		super.createActions();
		// Added after super.createActions so that the default actions stay registered alongside
		// these two.
		getActionRegistry().registerAction(new RunAction());
		getActionRegistry().registerAction(new SaveExecutionStreamAction());
	}

	@Override
	protected PaletteRoot getPaletteRoot() {
		return ProcessEditorPaletteFactory.createPalette();
	}

	@Override
	protected PaletteViewerProvider createPaletteViewerProvider() {
		return new PaletteViewerProvider(getEditDomain()) {
			@Override
			protected void configurePaletteViewer(PaletteViewer viewer) {
				super.configurePaletteViewer(viewer);
				// Pairs with the drop listener on the canvas; without this, palette entries could
				// not be dragged.
				viewer.addDragSourceListener(new TemplateTransferDragSourceListener(viewer));
			}
		};
	}

	@Override
	public void commandStackChanged(EventObject event) {
		// Fired on every stack change so that the editor's dirty marker follows isDirty.
		firePropertyChange(PROP_DIRTY);
		super.commandStackChanged(event);
	}

	@Override
	public boolean isDirty() {
		return getCommandStack().isDirty();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			Process.dehydrate(((IFileEditorInput) getEditorInput()).getFile(), process, monitor);
			// Marked only after a successful write, so a failed save leaves the editor dirty.
			getCommandStack().markSaveLocation();
		} catch (Exception e) {
			DesignerLog.logError("Unable to save process", e);
			MessageDialog.openError(getSite().getShell(), Messages.ProcessEditor_SaveErrorTitle, e.toString());
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public Object getAdapter(Class type) {
		// A new outline page is created each time one is asked for.
		if (type == IContentOutlinePage.class)
			return new OutlinePage();
		return super.getAdapter(type);
	}

	/**
	 * Validates the process; shows the errors and returns false when there are any.
	 */
	private boolean validate() {
		List<ValidationError> errors = process.validate();
		if (errors.isEmpty())
			return true;
		StringBuilder text = new StringBuilder();
		for (ValidationError error : errors) {
			// Errors on a step are prefixed with its id; other errors show the message alone.
			if (error.getElement() instanceof com.selmevia.dist.proc.designer.model.ProcessStep)
				text.append(((com.selmevia.dist.proc.designer.model.ProcessStep) error.getElement()).getId()).append(": ");
			text.append(error.getErrorMessage()).append('\n');
		}
		MessageDialog.openError(getSite().getShell(), Messages.ProcessEditor_ValidationErrorsTitle, text.toString());
		return false;
	}

	/**
	 * Runs the validated process in a background job.
	 */
	private class RunAction extends Action {
		RunAction() {
			super(Messages.ProcessEditor_RunActionLabel);
			setId(RUN_ACTION_ID);
		}

		@Override
		public void run() {
			if (!validate())
				return;
			// setUpExecution runs on the UI thread before the job is scheduled; only execute runs
			// in the background.
			final Process running = process;
			running.setUpExecution();
			new Job(Messages.ProcessEditor_RunActionLabel) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						running.execute();
						return Status.OK_STATUS;
					} catch (RuntimeException e) {
						DesignerLog.logError("Process run failed", e);
						return new Status(IStatus.ERROR, "com.selmevia.dist.proc.designer", e.toString(), e);
					}
				}
			}.schedule();
		}
	}

	/**
	 * Writes the validated process as the execution stream that ProcessExecutor runs.
	 */
	private class SaveExecutionStreamAction extends Action {
		SaveExecutionStreamAction() {
			super(Messages.ProcessEditor_SaveExecutionStreamActionLabel);
			setId(SAVE_EXECUTION_STREAM_ACTION_ID);
		}

		@Override
		public void run() {
			if (!validate())
				return;
			String path = new FileDialog(getSite().getShell(), SWT.SAVE).open();
			// The dialog returns null when cancelled.
			if (path == null)
				return;
			try {
				process.saveExecutionSetUpToStream(path);
			} catch (Exception e) {
				DesignerLog.logError("Unable to write the execution stream", e);
				MessageDialog.openError(getSite().getShell(), Messages.ProcessEditor_SaveErrorTitle, e.toString());
			}
		}
	}

	/**
	 * The Outline view: the steps of the process in a GEF tree.
	 */
	private class OutlinePage extends ContentOutlinePage {
		OutlinePage() {
			super(new TreeViewer());
		}

		@Override
		public void createControl(Composite parent) {
			getViewer().createControl(parent);
			// Uses the editor's edit domain, so edits made from the tree share the canvas's
			// command stack and dirty state.
			getViewer().setEditDomain(getEditDomain());
			getViewer().setEditPartFactory(new ProcessTreeEditPartFactory());
			// Keeps the selection matched between canvas and tree; the viewer is removed again in
			// dispose.
			getSelectionSynchronizer().addViewer(getViewer());
			getViewer().setContents(process);
		}

		@Override
		public Control getControl() {
			return getViewer().getControl();
		}

		@Override
		public void dispose() {
			getSelectionSynchronizer().removeViewer(getViewer());
			super.dispose();
		}
	}
}
