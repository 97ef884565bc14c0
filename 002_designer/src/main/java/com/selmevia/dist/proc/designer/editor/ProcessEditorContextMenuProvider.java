package com.selmevia.dist.proc.designer.editor;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.actions.ActionFactory;

//The class responsible for making our context menu
public class ProcessEditorContextMenuProvider extends ContextMenuProvider {

	private ActionRegistry actionRegistry;

	/**
	 * Instantiate a new menu context provider for the specified EditPartViewer
	 * and ActionRegistry.
	 * @param viewer The EditPartViewer.
	 * @param registry The ActionRegistry.
	 * @throws IllegalArgumentException if registry is <tt>null</tt>.
	 */
	public ProcessEditorContextMenuProvider(EditPartViewer viewer, 
			ActionRegistry registry) {
		super(viewer);

		// The check comes after super because the super call must come first. getAction relies on
		// a non-null registry.
		if (registry == null) {
			throw new IllegalArgumentException();
		}

		actionRegistry = registry;
	}

	/**
	 * Called when the context menu is about to show.  Actions, using the
	 * <tt>ActionRegistry</tt> should be added to the menu.
	 * @see ContextMenuProvider#buildContextMenu(IMenuManager)
	 */
	public void buildContextMenu(IMenuManager menu) {
		// appendToGroup needs the named group to exist, so the standard groups must be added
		// before any action.
		GEFActionConstants.addStandardActionGroups(menu);
		
		menu.appendToGroup(GEFActionConstants.GROUP_UNDO, 
				getAction(ActionFactory.UNDO.getId()));
		menu.appendToGroup(GEFActionConstants.GROUP_UNDO, 
				getAction(ActionFactory.REDO.getId()));

		menu.appendToGroup(GEFActionConstants.GROUP_EDIT, 
				getAction(ActionFactory.DELETE.getId()));

		menu.appendToGroup(GEFActionConstants.GROUP_REST, getAction(ProcessEditor.RUN_ACTION_ID));
		menu.appendToGroup(GEFActionConstants.GROUP_REST, getAction(ProcessEditor.SAVE_EXECUTION_STREAM_ACTION_ID));
	}

	/**
	 * Returns whatever the registry holds for the id. The menu expects undo, redo and delete to be
	 * registered under the ActionFactory ids.
	 */
	private IAction getAction(String actionId) {
		return actionRegistry.getAction(actionId);
	}

}
