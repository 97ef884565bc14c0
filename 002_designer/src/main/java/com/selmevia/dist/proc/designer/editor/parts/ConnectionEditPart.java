/*
 * Draws a model Connection as a polyline with an arrowhead at its target end. Either end can be
 * dragged to reconnect it. A delete request on it becomes a ConnectionDeleteCommand for the same
 * Connection. The figure comes from createFigure, and the editing behaviour comes from the two
 * policies installed in createEditPolicies.
 */
package com.selmevia.dist.proc.designer.editor.parts;

import com.selmevia.dist.proc.designer.editor.command.ConnectionDeleteCommand;
import com.selmevia.dist.proc.designer.model.Connection;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEditPolicy;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Edit part of a connection (SplitConnections included): an arrow from faucet to sink whose ends can
 * be dragged to reconnect, and which can be deleted.
 */
public class ConnectionEditPart extends AbstractConnectionEditPart {

	public ConnectionEditPart(Connection connection) {
		setModel(connection);
	}

	@Override
	protected IFigure createFigure() {
		PolylineConnection connection = new PolylineConnection();
		// The decoration goes on the target end only, so the arrowhead shows the direction from
		// source to target.
		connection.setTargetDecoration(new PolygonDecoration());
		return connection;
	}

	@Override
	protected void createEditPolicies() {
		// The endpoint policy puts handles on the ends of a selected connection, which is what
		// makes them draggable.
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());
		installEditPolicy(EditPolicy.CONNECTION_ROLE, new ConnectionEditPolicy() {
			@Override
			protected Command getDeleteCommand(GroupRequest request) {
				// The constructor only accepts a Connection, so this cast holds for every part
				// built through it.
				return new ConnectionDeleteCommand((Connection) getModel());
			}
		});
	}
}
