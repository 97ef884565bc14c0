package com.selmevia.dist.proc.designer.editor.command;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.IFaucet;
import com.selmevia.dist.proc.designer.model.ISink;
import com.selmevia.dist.proc.designer.model.ISplitPipelineItem;
import com.selmevia.dist.proc.designer.model.ProcessStep;
import com.selmevia.dist.proc.designer.model.SplitPipelineItem;
import com.selmevia.dist.proc.designer.model.SplitTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;

//The command for removing an existing ProcessStep
public class ProcessStepDeleteCommand extends Command {

	private final com.selmevia.dist.proc.designer.model.Process parent;
	private final ProcessStep child;
	private IFaucet childFaucet;
	private Connection childFaucetConnection;
	private List<ISink> childSinks;
	private List<Connection> childSinkConnections;
	
	/**
	 * False when removeChild reported failure. canUndo then refuses, so undo never re-adds a step
	 * that was not removed.
	 */
	private boolean wasRemoved;

	/**
	 * Instantiate a command that will remove the step (child) from the Process parent.
	 * @param parent The Process containing the child.
	 * @param child The child step to remove from the parent.
	 * @throws IllegalArgumentException if parent or child are <tt>null</tt>.
	 */
	public ProcessStepDeleteCommand(com.selmevia.dist.proc.designer.model.Process parent, ProcessStep child) {
		if (parent == null || child == null) {
			throw new IllegalArgumentException();
		}
		setLabel(Messages.ProcessStepDeleteCommand_Label);
		this.parent = parent;
		this.child = child;
	}

	public boolean canUndo() {
		return wasRemoved;
	}

	public void execute() {
		// Reset on every execute so endpoints recorded by an earlier run are not restored.
		childFaucet = null;
		if (child instanceof ISink) {
			ISink childAsSink = (ISink) child;
			// Check if faucet has a connection, then get its source
			if (childAsSink.getFaucetConnection() != null) {
				childFaucetConnection = childAsSink.getFaucetConnection();
				childFaucet = childFaucetConnection.getFaucet();
			}
		}
		
		childSinks = new ArrayList<ISink>();
		childSinkConnections = new ArrayList<Connection>();
		if (child instanceof IFaucet) {
			IFaucet childAsFaucet = (IFaucet) child;
			// Get the target of every connection
			if(child instanceof ISplitPipelineItem) {
				ISplitPipelineItem splitChild = (ISplitPipelineItem) child;
				// The sinks and their connections are recorded before redo disconnects them, because
				// undo needs them to rebuild the links.
				for(Connection c : splitChild.getCopyOfSinkConnections()) {
					childSinks.add(c.getSink());
					childSinkConnections.add(c);
				}
			}
			// Otherwise there is at most one sink connection
			else if (childAsFaucet.getSinkConnection() != null) {
				childSinks.add(childAsFaucet.getSinkConnection().getSink());
				childSinkConnections.add(childAsFaucet.getSinkConnection());
			}
		}
		
		redo();
	}

	public void redo() {
		wasRemoved = parent.removeChild(child);
		if (wasRemoved) {
			if (childFaucet != null) {
				// Clears both sides of the incoming link, and a split faucet's list entry for it.
				((ISink) child).getFaucetConnection().disconnect();
			}
			// Disconnect from all outgoing connections
			if(child instanceof SplitPipelineItem) {
				((SplitPipelineItem) child).removeAllSinks();
			}
			if(child instanceof SplitTemplate) {
				((SplitTemplate) child).removeAllSinks();
			}
			// The removed step drops its own outgoing connection too (a split's list is cleared above).
			if (child instanceof IFaucet)
				((IFaucet) child).setSinkConnection(null);
			// Each downstream sink drops its faucet connection, which detaches the removed step
			// from both directions.
			for(ISink childSink : childSinks) {
				childSink.setFaucetConnection(null);
			}
		}
	}

	public void undo() {
		// undo reconnects the original Connection objects, so earlier commands that hold them still
		// find them in the model.
		parent.add(child);
		
		if (child instanceof ISink && childFaucet != null) {
			childFaucetConnection.connect(childFaucet, (ISink) child);
		}
		if(child instanceof IFaucet) {
			for(int i = 0; i < childSinks.size(); i++) {
				// redo left this connection's ends set, and connect ignores the same ends, so it is
				// disconnected first.
				childSinkConnections.get(i).disconnect();
				childSinkConnections.get(i).connect(((IFaucet)child), childSinks.get(i));
			}
		}
	}

}
