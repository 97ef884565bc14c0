package com.selmevia.dist.proc.designer.editor.command;

import com.selmevia.dist.proc.designer.Messages;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.IFaucet;
import com.selmevia.dist.proc.designer.model.ISink;
import com.selmevia.dist.proc.designer.model.SplitPipelineItem;
import com.selmevia.dist.proc.designer.model.SplitTemplate;

import org.eclipse.gef.commands.Command;

//A command for changing an existing Connection's source or target
public class ConnectionReconnectCommand extends Command {

	private Connection connection;
	private final IFaucet oldSource;
	/**
	 * Captured at construction, so both the validity checks and undo see the endpoints as they
	 * were before the move.
	 */
	private final ISink oldTarget;
	private IFaucet newSource;
	/**
	 * At most one of newSource and newTarget is non-null, because each setter clears the other.
	 * That tells execute which end moves.
	 */
	private ISink newTarget;

	/**
	 * Instantiate a command that can reconnect the source and target endpoints of a
	 * connection.
	 * @param conn The connection to reconnect.
	 * @throws IllegalArgumentException if <tt>conn</tt> is <tt>null</tt>.
	 */
	public ConnectionReconnectCommand(Connection conn) {
		if (conn == null) {
			throw new IllegalArgumentException();
		}
		
		connection = conn;
		// Get these two points before we execute so we can put the connection
		// back.
		oldSource = conn.getFaucet();
		oldTarget = conn.getSink();
	}

	public IFaucet getOldSource() {
		return oldSource;
	}

	public ISink getOldTarget() {
		return oldTarget;
	}

	/**
	 * @see Command#canExecute()
	 */
	public boolean canExecute() {
		// Only return true if we want to change the start of the 
		// connection and the new start is different than the end of the 
		// connection, or if we want to change the end of the connection 
		// and the new end is different than the start of the connection.
		
		if (newSource != null) {
			// Make sure the connection is valid
			return checkSourceReconnection();
		} else if (newTarget != null) {
			// Make sure the connection is valid
			return checkTargetReconnection();
		} else {
			// Neither end has been set yet, so there is nothing to move.
			return false;
		}
	}
	
	private boolean checkSourceReconnection() {
		// The target stays fixed while the source moves. Making the source equal that target would
		// connect a step to itself.
		if(newSource.equals(oldTarget)) {
			return false;
		}
		//A split source must not already be connected to the target
		else if(newSource instanceof SplitPipelineItem) {
			//Check if there are already connections
			for(Connection c : ((SplitPipelineItem)newSource).getCopyOfSinkConnections()) {
				// This is the same duplicate rule as on creation, checked against the unchanged
				// old target.
				if(c.getSink() != null && c.getSink().equals(oldTarget)) {
					return false;
				}
			}
		}
		//A split source must not already be connected to the target
		else if(newSource instanceof SplitTemplate) {
			//Check if there are already connections
			for(Connection c : ((SplitTemplate)newSource).getCopyOfSinkConnections()) {
				if(c.getSink() != null && c.getSink().equals(oldTarget)) {
					return false;
				}
			}
		}
		else if(newSource.getSinkConnection() != null && 
				newSource.getSinkConnection().getSink() != null && 
				newSource.getSinkConnection().getSink().equals(oldTarget)) {
			return false;
		}
		
		return true;
	}
	
	private boolean checkTargetReconnection() {
		// When the target moves, the faucet is still oldSource. So the checks below scan
		// oldSource's existing connections for the new target.
		if(newTarget.equals(oldSource)) {
			return false;
		}
		//A split source must not already be connected to the new target
		else if(oldSource instanceof SplitPipelineItem) {
			//Check if there are already connections
			for(Connection c : ((SplitPipelineItem)oldSource).getCopyOfSinkConnections()) {
				if(c.getSink() != null && c.getSink().equals(newTarget)) {
					return false;
				}
			}
		}
		//A split source must not already be connected to the new target
		else if(oldSource instanceof SplitTemplate) {
			//Check if there are already connections
			for(Connection c : ((SplitTemplate)oldSource).getCopyOfSinkConnections()) {
				if(c.getSink() != null && c.getSink().equals(newTarget)) {
					return false;
				}
			}
		}
		else if(oldSource.getSinkConnection() != null && 
				oldSource.getSinkConnection().getSink() != null && 
				oldSource.getSinkConnection().getSink().equals(newTarget)) {
			return false;
		}
		
		return true;
	}

	@Override
	public void execute() {
		// The moved end's old step lets go of the connection first.
		connection.disconnect();
		if (newSource != null) {
			connection.connect(newSource, oldTarget);
		} else if (newTarget != null) {
			connection.connect(oldSource, newTarget);
		} else {
			// canExecute returns false in this state, so this is reached only if execute is called
			// without that check passing.
			throw new IllegalStateException("Should not happen");
		}
	}

	/**
	 * Set the new starting point of the connection.
	 * @param connectionSource The new starting endpoint.
	 * @throws IllegalArgumentException if <tt>connectionSource</tt> is <tt>null</tt>.
	 */
	public void setNewSource(IFaucet connectionSource) {
		if (connectionSource == null) {
			throw new IllegalArgumentException();
		}
		// The label shows which end moved. Calling this setter discards any earlier setNewTarget.
		setLabel(Messages.ConnectionReconnectCommand_MoveStartLabel);
		newSource = connectionSource;
		newTarget = null;
	}

	/**
	 * Set the new end point for the connection.
	 * @param connectionTarget The new end point.
	 * @throws IllegalArgumentException if <tt>connectionTarget</tt> is <tt>null</tt>.
	 */
	public void setNewTarget(ISink connectionTarget) {
		if (connectionTarget == null) {
			throw new IllegalArgumentException();
		}
		
		setLabel(Messages.ConnectionReconnectCommand_MoveEndLabel);
		newSource = null;
		newTarget = connectionTarget;
	}

	/**
	 * Move the endpoint back to its original position.
	 * @see Command#undo()
	 */
	@Override
	public void undo() {
		// Restores both original endpoints on the same Connection object, whichever end was moved.
		connection.disconnect();
		connection.connect(oldSource, oldTarget);
	}

}
