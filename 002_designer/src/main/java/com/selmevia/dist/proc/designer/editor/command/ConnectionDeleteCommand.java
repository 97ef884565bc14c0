package com.selmevia.dist.proc.designer.editor.command;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.IFaucet;
import com.selmevia.dist.proc.designer.model.ISink;

import org.eclipse.gef.commands.Command;

//A command for deleting an existing Connection
public class ConnectionDeleteCommand extends Command {

	private final Connection connection;
	private IFaucet oldSource;
	private ISink oldTarget;

	/**
	 * Instantiate a command that can delete a connection.
	 * @param conn The connection to delete.
	 * @throws IllegalArgumentException if <tt>conn</tt> is <tt>null</tt>.
	 */
	public ConnectionDeleteCommand(Connection conn) {
		if (conn == null) {
			throw new IllegalArgumentException();
		}
		
		setLabel(Messages.ConnectionDeleteCommand_Label);
		connection = conn;
		// Get these two points before we execute so we can add back the 
		// connection later.
		oldSource = conn.getFaucet();
		// Endpoints are captured at construction, not at execute. undo reconnects this same
		// Connection object to them.
		oldTarget = conn.getSink();
	}

	/**
	 * Disconnect the connection.
	 * @see Command#execute()
	 */
	public void execute() {
		// There is no redo override, so GEF's default redo repeats this disconnect.
		connection.disconnect();
	}

	/**
	 * Connect the connection.
	 * @see Command#undo()
	 */
	public void undo() {
		connection.connect(oldSource, oldTarget);
	}

}
