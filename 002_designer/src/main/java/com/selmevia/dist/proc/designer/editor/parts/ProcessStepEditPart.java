/*
 * Base GEF edit part for process-step nodes in the designer diagram: it draws each step as its
 * model's large icon, colored by model kind, and keeps the figure and its connections in step with
 * the model through property-change events. The installed node policy checks and builds connection
 * commands between faucets (producers) and sinks (consumers). Creating a connection takes two
 * phases: the source host's getConnectionCreateCommand stores a ConnectionCreateCommand in the
 * request, and the target host's getConnectionCompleteCommand takes it back, validates it and sets
 * the target. Reconnecting keeps one end of an existing connection and checks the new end against
 * it.
 */
package com.selmevia.dist.proc.designer.editor.parts;

import com.selmevia.dist.proc.designer.editor.command.ConnectionCreateCommand;
import com.selmevia.dist.proc.designer.editor.command.ConnectionReconnectCommand;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.ContentType;
import com.selmevia.dist.proc.designer.model.Faucet;
import com.selmevia.dist.proc.designer.model.IDemuxFaucet;
import com.selmevia.dist.proc.designer.model.IFaucet;
import com.selmevia.dist.proc.designer.model.IMuxSink;
import com.selmevia.dist.proc.designer.model.ISink;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.PipelineItem;
import com.selmevia.dist.proc.designer.model.ProcessStep;
import com.selmevia.dist.proc.designer.model.Sink;
import com.selmevia.dist.proc.designer.model.SplitPipelineItem;
import com.selmevia.dist.proc.designer.model.Template;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

public abstract class ProcessStepEditPart extends AbstractGraphicalEditPart implements
		PropertyChangeListener, NodeEditPart {
	/**
	 * Created lazily by getConnectionAnchor and returned by all four anchor methods, so incoming
	 * and outgoing connections attach to the same chopbox around the figure.
	 */
	private ConnectionAnchor anchor = null;

	@Override
	public void activate() {
		// The guard registers the listener only once, and deactivate removes it under the matching
		// guard, so the model is left with no listener after deactivation.
		if (!isActive()) {
			super.activate();
			((ModelElement) getModel()).addPropertyChangeListener(this);
		}
	}

	@Override
	public void deactivate() {
		if (isActive()) {
			super.deactivate();
			((ModelElement) getModel()).removePropertyChangeListener(this);
		}
	}

	protected ProcessStep getCastedModel() {
		return (ProcessStep) getModel();
	}

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.COMPONENT_ROLE,
				new ProcessComponentEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE,
				new GraphicalNodeEditPolicy() {
					// Checks whether the specified connection is valid
					protected boolean canConnect(Object source, Object target) {
						// A step can never be connected to itself.
						if (source == target)
							return false;
						// Can only connect producers&consumers
						// and consumers&producers
						// Producers cannot connect to producers, nor consumers
						// to consumers
						boolean isSourceDemux = source instanceof IDemuxFaucet;
						// Each step is sorted into flags. For example, a PipelineItem source that
						// is not a demux, going to a target that is neither normal nor a mux, hits
						// the first clause of the final check and is rejected.
						boolean isTargetMux = target instanceof IMuxSink;
						boolean isSourceNormal = ((source instanceof SplitPipelineItem)
								|| (source instanceof PipelineItem) || (source instanceof Faucet));
						boolean isTargetNormal = ((target instanceof SplitPipelineItem)
								|| (target instanceof PipelineItem) || (target instanceof Sink));

						// Demux cannot connect to a plain (non-mux) sink
						if (isSourceDemux && isTargetNormal)
							if (target instanceof Sink) {
								if (!isTargetMux) {
									return false;
								}
							}

						// Plain faucet -> Mux is invalid
						if (isTargetMux && !isSourceNormal)
							if (source instanceof Faucet) {
								if (!isSourceDemux) {
									return false;
								}
							}

						// must not connect prod->prod/cons->cons
						if ((isSourceNormal && !isTargetNormal && !isSourceDemux)
								|| (isSourceNormal && isTargetNormal && isSourceDemux)
								|| (!isSourceNormal && isTargetNormal && !isTargetMux)
								|| (isSourceNormal && isTargetNormal && isTargetMux))
							return false;

						// Ok
						return true;
					}

					protected Command getConnectionCompleteCommand(
							CreateConnectionRequest request) {
						// Runs on the target host. Only an ISink can take a connection, and a sink
						// whose single connection is already live refuses another.
						if (!(getHost().getModel() instanceof ISink))
							return null;
						ISink sink = (ISink) getHost().getModel();
						if (sink.getFaucetConnection() != null
								&& sink.getFaucetConnection().isConnected()) // connection
																				// limit
																				// is
																				// 1
							return null;

						// This is the command stored by getConnectionCreateCommand on the source
						// host. The loop requires the sink to accept every content type the source
						// can output, so one output type the sink lacks is enough to refuse.
						ConnectionCreateCommand cmd = (ConnectionCreateCommand) request
								.getStartCommand();
						// content type of connection must be supported by both
						// endpoints
						for (ContentType contentType : ContentType.values())
							if (cmd.getSource().supportsOutput(contentType)) {
								if (!sink.supportsInput(contentType))
									return null;
							}
						if (!canConnect(cmd.getSource(), sink))
							return null;

						cmd.setTarget(sink);
						return (cmd);
					}

					protected Command getConnectionCreateCommand(
							CreateConnectionRequest request) {
						// Runs on the source host when the connection starts; a null result means
						// the drag cannot start from here.
						ProcessStep source = (ProcessStep) getHost()
								.getModel();
						if (!(source instanceof IFaucet))
							return null;
						IFaucet faucet = (IFaucet) source;
						// only one connection allowed, unless split
						if (!(faucet instanceof SplitPipelineItem)) {
							if (faucet.getSinkConnection() != null
									&& faucet.getSinkConnection().isConnected()) // connection
																					// limit
																					// is
																					// 1
								return null;
						}
						ConnectionCreateCommand cmd = new ConnectionCreateCommand(
								faucet);
						// Stored on the request so that the complete phase on the target host can
						// retrieve it and finish it.
						request.setStartCommand(cmd);
						return (cmd);
					}

					protected Command getReconnectSourceCommand(
							ReconnectRequest request) {
						// Moves the source end of an existing connection onto this host. The
						// connection keeps its old target, so content types and canConnect are
						// checked against that target.
						ProcessStep newSource = (ProcessStep) getHost()
								.getModel();
						if (!(newSource instanceof IFaucet))
							return null;
						IFaucet faucet = (IFaucet) newSource;
						// only one connection allowed, unless split
						if (!(faucet instanceof SplitPipelineItem)) {
							if (faucet.getSinkConnection() != null
									&& faucet.getSinkConnection().isConnected()) // connection
																					// limit
																					// is
																					// 1
								return null;
						}

						Connection conn = (Connection) request
								.getConnectionEditPart().getModel();
						ConnectionReconnectCommand cmd = new ConnectionReconnectCommand(
								conn);
						for (ContentType contentType : ContentType.values())
							if (faucet.supportsOutput(contentType)) {
								if (!cmd.getOldTarget()
										.supportsInput(contentType))
									return null;
							}
						if (!canConnect(faucet, cmd.getOldTarget()))
							return null;

						cmd.setNewSource(faucet);

						return cmd;
					}

					protected Command getReconnectTargetCommand(
							ReconnectRequest request) {
						// Moves the target end onto this host. It applies the same
						// single-connection, content-type and canConnect checks as the complete
						// phase, using the connection's old source.
						ProcessStep newTarget = (ProcessStep) getHost()
								.getModel();
						if (!(newTarget instanceof ISink))
							return null;
						ISink sink = (ISink) newTarget;
						if (sink.getFaucetConnection() != null
								&& sink.getFaucetConnection().isConnected()) // connection
																				// limit
																				// is
																				// 1
							return null;

						Connection conn = (Connection) request
								.getConnectionEditPart().getModel();
						ConnectionReconnectCommand cmd = new ConnectionReconnectCommand(
								conn);
						for (ContentType contentType : ContentType.values())
							if (cmd.getOldSource().supportsOutput(contentType)) {
								if (!sink.supportsInput(contentType))
									return null;
							}
						if (!canConnect(cmd.getOldSource(), sink))
							return null;

						cmd.setNewTarget(sink);

						return cmd;
					}

				});
	}

	/**
	 * Create the colored image figure that will represent the
	 * ProcessStep
	 * 
	 * 
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
	 */
	@Override
	protected IFigure createFigure() {
		// The first matching instanceof sets the color, so a model that passes more than one test
		// gets the earlier color, and a model that passes none keeps the figure's default
		// background.
		IFigure figure = createFigureForModel();
		// set the color of the ProcessStep
		figure.setOpaque(true); // non-transparent figure
		ModelElement modelElement = (ModelElement) getModel();
		if (modelElement instanceof Faucet)
			figure.setBackgroundColor(ColorConstants.green);
		else if (modelElement instanceof Template)
			figure.setBackgroundColor(ColorConstants.orange);
		else if (modelElement instanceof PipelineItem)
			figure.setBackgroundColor(ColorConstants.blue);
		else if (modelElement instanceof Sink)
			figure.setBackgroundColor(ColorConstants.red);

		return figure;
	}

	private IFigure createFigureForModel() {

		ModelElement modelElement = (ModelElement) getModel();
		return new ImageFigure(modelElement.getLargeIcon());
	}

	protected ConnectionAnchor getConnectionAnchor() {
		if (anchor == null) {
			// Fails rather than anchoring a model that is not a ProcessStep; the anchor is built
			// only once and kept in the field.
			if (!(getModel() instanceof ProcessStep))
				throw new IllegalArgumentException("unexpected model");
			anchor = new ChopboxAnchor(getFigure());
		}
		return anchor;
	}

	@Override
	protected List getModelSourceConnections() {
		Object model = getModel();
		// A faucet exposes one sink connection, so this list holds at most one element, including
		// for split items. Null means the faucet is not connected yet.
		if (model instanceof IFaucet) {
			if (((IFaucet) model).getSinkConnection() == null)
				return Collections.EMPTY_LIST;
			return Collections.singletonList(((IFaucet) model)
					.getSinkConnection());
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Return a List of Connections who have this as their target.
	 */
	@Override
	protected List getModelTargetConnections() {
		// Mirrors getModelSourceConnections for the incoming side: at most one connection, taken
		// from the sink.
		Object model = getModel();
		if (model instanceof ISink) {
			// ISink hasn't already connected to source
			if (((ISink) model).getFaucetConnection() == null) {
				return Collections.EMPTY_LIST;
			}
			return Collections.singletonList(((ISink) model)
					.getFaucetConnection());
		}
		return Collections.EMPTY_LIST;
	}

	// Return the anchor for outgoing connections.
	@Override
	public ConnectionAnchor getSourceConnectionAnchor(
			org.eclipse.gef.ConnectionEditPart connection) {
		return getConnectionAnchor();
	}

	@Override
	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return getConnectionAnchor();
	}

	@Override
	public ConnectionAnchor getTargetConnectionAnchor(
			org.eclipse.gef.ConnectionEditPart connection) {
		return getConnectionAnchor();
	}

	@Override
	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return getConnectionAnchor();
	}

	// Used to respond to notifications generated by the Model
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Size and location changes redraw the node's bounds. Sink properties change outgoing
		// connections and faucet properties change incoming ones, so each refreshes only its own
		// side.
		String prop = evt.getPropertyName();
		if (ProcessStep.SIZE_PROP.equals(prop)
				|| ProcessStep.LOCATION_PROP.equals(prop))
			refreshVisuals();
		if (Faucet.SINK_PROP.equals(prop))
			refreshSourceConnections();
		if (Sink.FAUCET_PROP.equals(prop))
			refreshTargetConnections();
		if (PipelineItem.SINK_PROP.equals(prop))
			refreshSourceConnections();
		if (PipelineItem.FAUCET_PROP.equals(prop))
			refreshTargetConnections();
		if (Template.SINK_PROP.equals(prop))
			refreshSourceConnections();
		if (Template.FAUCET_PROP.equals(prop))
			refreshTargetConnections();
	}

	/**
	 * Refresh the location of the element
	 * 
	 */
	@Override
	protected void refreshVisuals() {
		// The bounds always take the model's location with a fixed 50 by 50 size, so a SIZE_PROP
		// event refreshes the node but cannot change its size.
		Rectangle bounds = new Rectangle(getCastedModel().getLocation(),
				new Dimension(50, 50));
		((GraphicalEditPart) getParent()).setLayoutConstraint(this,
				getFigure(), bounds);
	}

}
