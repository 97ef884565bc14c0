package com.selmevia.dist.proc.designer.editor.command;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.IFaucet;
import com.selmevia.dist.proc.designer.model.ISink;
import com.selmevia.dist.proc.designer.model.SplitPipelineItem;
import com.selmevia.dist.proc.designer.model.SplitTemplate;

import org.eclipse.gef.commands.Command;

//A command for making a new Connection via drag
public class ConnectionCreateCommand extends Command {

	/**
	 * Built once by execute. undo disconnects it and redo reconnects this same object, so a later
	 * command that holds it still finds it in the model.
	 */
	private Connection connection;
	private final IFaucet source;
	private ISink target;

	/**
	 * Instantiate a command that can create a connection between a source and 
	 * target.
	 * @param source The source for the connection.
	 * @throws IllegalArgumentException if <tt>source</tt> is <tt>null</tt>.
	 */
	public ConnectionCreateCommand(IFaucet source) {
		if (source == null) {
			throw new IllegalArgumentException();
		}
		
		setLabel(Messages.ConnectionCreateCommand_Label);
		this.source = source;
	}

	public IFaucet getSource() {
		return source;
	}

	/**
	 * This command can execute unless the connection would start and end on
	 * the same step or the source is already connected to the target.
	 * @see Command#canExecute()
	 */
	public boolean canExecute() {
		//Your connection cannot start and end on the same step
		if(source.equals(target)) {
			return false;
		}
		 //A split source must not already be connected to the target
		else if(source instanceof SplitPipelineItem) {
			//Check if there are already connections
				for(Connection c : ((SplitPipelineItem)source).getCopyOfSinkConnections()) {
					// A split source may feed many sinks, so every existing outgoing connection is
					// scanned for a duplicate. Connections with a null sink are skipped.
					if(c.getSink() != null && c.getSink().equals(target)) {
						return false;
					}
				}
				
		}
		 //A split source must not already be connected to the target
		else if(source instanceof SplitTemplate) {
			//Check if there are already connections
			for(Connection c : ((SplitTemplate)source).getCopyOfSinkConnections()) {
				if(c.getSink() != null && c.getSink().equals(target)) {
					return false;
				}
			}
			
		}
		else if(source.getSinkConnection() != null && 
				source.getSinkConnection().getSink() != null && 
				source.getSinkConnection().getSink().equals(target)) {
			// Other sources hold at most one sink connection. Only a connection to the same target
			// is refused; a different target passes.
			return false;
		}
		
		return true;
	}

	/**
	 * Execute the command.  Connect the source and target.
	 * @see Command#execute()
	 */
	public void execute() {
		// The Connection is built here once; redo reuses it after an undo.
		connection = new Connection();
		redo();
	}

	/**
	 * Connect the source and target.
	 * @see Command#redo()
	 */
	public void redo() {
		connection.connect(source, target);
	}

	/**
	 * Set the target of the connection.
	 * @param sink The target.
	 * @throws IllegalArgumentException if <tt>sink</tt> is <tt>null</tt>.
	 */
	public void setTarget(ISink sink) {
		if (sink == null) {
			throw new IllegalArgumentException();
		}
		target = sink;
	}

	/**
	 * Disconnect the source and target.
	 * @see Command#undo()
	 */
	public void undo() {
		connection.disconnect();
	}

}
