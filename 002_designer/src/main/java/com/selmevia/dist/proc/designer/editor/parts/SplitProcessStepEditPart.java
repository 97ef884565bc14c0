/*
 * Abstract GEF edit part that shows a process-step model as an image figure coloured by its model
 * type, and decides which connections may be drawn to or from it. Activation registers the part as
 * a property listener on its model, and propertyChange then redraws bounds or refreshes source or
 * target connections. The node edit policy starts a ConnectionCreateCommand on the source part and
 * completes it on the target part, checking free slots, content-type compatibility and canConnect.
 * Split items and split templates may feed several sinks, other faucets only one, and each sink
 * takes one incoming connection.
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
import com.selmevia.dist.proc.designer.model.ISplitPipelineItem;
import com.selmevia.dist.proc.designer.model.ModelElement;
import com.selmevia.dist.proc.designer.model.PipelineItem;
import com.selmevia.dist.proc.designer.model.ProcessStep;
import com.selmevia.dist.proc.designer.model.Sink;
import com.selmevia.dist.proc.designer.model.SplitPipelineItem;
import com.selmevia.dist.proc.designer.model.SplitTemplate;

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

public abstract class SplitProcessStepEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener,
		NodeEditPart {

	/**
	 * Created lazily by getConnectionAnchor and then shared by all four anchor methods, so every
	 * connection end attaches to the same chopbox on this figure.
	 */
	private ConnectionAnchor anchor = null;

	@Override
	public void activate() {
		// The isActive guard keeps the listener from being added twice if activate is called
		// again.
		if (!isActive()) {
			super.activate();
			((ModelElement) getModel()).addPropertyChangeListener(this);
		}
	}

	@Override
	public void deactivate() {
		// Removing the listener only while active matches the single registration in activate.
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
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ProcessComponentEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new GraphicalNodeEditPolicy() {

			// Each check below rejects one mix of source and target kinds. For example, a source
			// that is a PipelineItem but not a demux, joined to a target that is a PipelineItem
			// but not a mux, passes every check and returns true, while the same pair with a mux
			// target is stopped by the last check.
			protected boolean canConnect(Object source, Object target) {

				if (source == target) {
					return false;
				}

				boolean isSourceDemux = source instanceof IDemuxFaucet;
				boolean isTargetMux = target instanceof IMuxSink;

				boolean isSourceNormal = (source instanceof SplitPipelineItem || source instanceof PipelineItem || source instanceof Faucet);
				boolean isTargetNormal = (target instanceof SplitPipelineItem || target instanceof PipelineItem || target instanceof Sink);

				// forbid input from demux to normal sink
				if (isSourceDemux && isTargetNormal && target instanceof Sink && !isTargetMux) {
					return false;
				}

				if (isTargetMux && !isSourceNormal && source instanceof Faucet && !isSourceDemux) {
					return false;
				}

				if (isSourceNormal && !isTargetNormal && !isSourceDemux) {
					return false;
				}

				if (isSourceNormal && isTargetNormal && isSourceDemux) {
					return false;
				}

				if (!isSourceNormal && isTargetNormal && !isTargetMux) {
					return false;
				}

				if (isSourceNormal && isTargetNormal && isTargetMux) {
					return false;
				}

				return true;

			}

			@Override
			protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {

				// Runs on the target part, so the host model must be a sink to accept the
				// connection.
				if (!(getHost().getModel() instanceof ISink)) {
					return null;
				}

				ISink sink = (ISink) getHost().getModel();
				// A sink takes only one live incoming connection.
				if (sink.getFaucetConnection() != null && sink.getFaucetConnection().isConnected()) {
					return null;
				}

				// The request carries the command that getConnectionCreateCommand stored on the
				// source part, so this cast depends on that earlier step.
				ConnectionCreateCommand cmd = (ConnectionCreateCommand) request.getStartCommand();

				// Every content type the source outputs must also be accepted by the sink; a
				// single mismatch rejects the connection.
				for (ContentType contentType : ContentType.values()) {
					if (cmd.getSource().supportsOutput(contentType)) {
						if (!sink.supportsInput(contentType)) {
							return null;
						}
					}
				}

				if (!canConnect(cmd.getSource(), sink)) {
					return null;
				}

				// Only now does the command get its target, so a rejected attempt leaves the
				// started command without one.
				cmd.setTarget(sink);

				return cmd;
			}

			@Override
			protected Command getConnectionCreateCommand(CreateConnectionRequest request) {

				// Runs on the part where the drag begins, so the host model becomes the
				// connection's source.
				ProcessStep source = (ProcessStep) getHost().getModel();

				if (!(source instanceof IFaucet)) {
					return null;
				}

				IFaucet faucet = (IFaucet) source;
				// A split item or split template may feed several sinks. Any other faucet is limited to one
				// connected output.
				if (!(faucet instanceof ISplitPipelineItem)) {
					if (faucet.getSinkConnection() != null && faucet.getSinkConnection().isConnected()) {
						return null;
					}
				}

				ConnectionCreateCommand cmd = new ConnectionCreateCommand(faucet);

				// Stored on the request so that getConnectionCompleteCommand on the target part
				// can finish this same command.
				request.setStartCommand(cmd);
				return cmd;

			}

			@Override
			protected Command getReconnectSourceCommand(ReconnectRequest request) {

				ProcessStep newSource = (ProcessStep) getHost().getModel();

				if (!(newSource instanceof IFaucet)) {
					return null;
				}

				IFaucet faucet = (IFaucet) newSource;
				// As when creating, a faucet that is not a split item may move an end onto itself
				// only while it has no connected output.
				if (!(faucet instanceof ISplitPipelineItem)) {
					if (faucet.getSinkConnection() != null && faucet.getSinkConnection().isConnected()) {
						return null;
					}
				}

				Connection conn = (Connection) request.getConnectionEditPart().getModel();

				ConnectionReconnectCommand cmd = new ConnectionReconnectCommand(conn);

				// The connection keeps its old target, so the new source's outputs are checked
				// against what that target accepts.
				for (ContentType contentType : ContentType.values()) {
					if (faucet.supportsOutput(contentType)) {
						if (!(cmd.getOldTarget().supportsInput(contentType))) {
							return null;
						}
					}

				}

				if (!canConnect(faucet, cmd.getOldTarget())) {
					return null;
				}

				cmd.setNewSource(faucet);

				return cmd;
			}

			@Override
			protected Command getReconnectTargetCommand(ReconnectRequest request) {

				ProcessStep newTarget = (ProcessStep) getHost().getModel();

				if (!(newTarget instanceof ISink)) {
					return null;
				}

				ISink sink = (ISink) newTarget;

				// The new target must have no connected incoming connection, the same one-input
				// rule used when creating.
				if (sink.getFaucetConnection() != null && sink.getFaucetConnection().isConnected()) {
					return null;
				}

				Connection conn = (Connection) request.getConnectionEditPart().getModel();

				ConnectionReconnectCommand cmd = new ConnectionReconnectCommand(conn);

				// The old source stays, so its outputs must all be accepted by the new sink.
				for (ContentType contentType : ContentType.values()) {
					if (cmd.getOldSource().supportsOutput(contentType)) {
						if (!(sink.supportsInput(contentType))) {
							return null;
						}
					}
				}

				if (!canConnect(cmd.getOldSource(), sink)) {
					return null;
				}

				cmd.setNewTarget(sink);

				return cmd;
			}
		});

	}

	@Override
	protected IFigure createFigure() {
		IFigure figure = createFigureForModel();
		figure.setOpaque(true);

		ModelElement modelElement = (ModelElement) getModel();
		// The first matching type wins, so a model that fits more than one type gets the colour of
		// the earliest check; other models keep the figure's default background.
		if (modelElement instanceof Faucet) {
			figure.setBackgroundColor(ColorConstants.green);
		} else if (modelElement instanceof SplitTemplate) {
			figure.setBackgroundColor(ColorConstants.orange);
		} else if (modelElement instanceof SplitPipelineItem) {
			figure.setBackgroundColor(ColorConstants.blue);
		} else if (modelElement instanceof Sink) {
			figure.setBackgroundColor(ColorConstants.red);
		}

		return figure;
	}

	private IFigure createFigureForModel() {
		ModelElement modelElement = (ModelElement) getModel();
		return new ImageFigure(modelElement.getLargeIcon());
	}

	protected ConnectionAnchor getConnectionAnchor() {
		if (anchor == null) {
			// Any model that is not a ProcessStep makes the first anchor request throw instead of
			// returning an anchor.
			if (getModel() instanceof ProcessStep) {
				anchor = new ChopboxAnchor(getFigure());
			} else {
				throw new IllegalArgumentException("unexpected model");
			}
		}

		return anchor;
	}

	@Override
	protected List getModelSourceConnections() {
		Object model = getModel();

		// Only split items and split templates report outgoing connections here, taken from their
		// copied sink-connection lists; every other model reports none.
		if (model instanceof SplitPipelineItem) {
			return ((SplitPipelineItem) model).getCopyOfSinkConnections();
		}

		if (model instanceof SplitTemplate) {
			return ((SplitTemplate) model).getCopyOfSinkConnections();
		}

		return Collections.EMPTY_LIST;

	}

	@Override
	protected List getModelTargetConnections() {
		Object model = getModel();

		if (model instanceof ISink) {
			// A sink reports at most one incoming connection, and none while its faucet connection
			// is null.
			if (((ISink) model).getFaucetConnection() != null) {
				return Collections.singletonList(((ISink) model).getFaucetConnection());
			}
		}

		return Collections.EMPTY_LIST;
	}

	public ConnectionAnchor getSourceConnectionAnchor(org.eclipse.gef.ConnectionEditPart connection) {
		return getConnectionAnchor();
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return getConnectionAnchor();
	}

	public ConnectionAnchor getTargetConnectionAnchor(org.eclipse.gef.ConnectionEditPart connection) {
		return getConnectionAnchor();
	}

	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return getConnectionAnchor();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String prop = evt.getPropertyName();
		// Size changes also trigger a redraw, but refreshVisuals always uses a fixed size, so only
		// the location has any effect.
		if (ProcessStep.SIZE_PROP.equals(prop) || ProcessStep.LOCATION_PROP.equals(prop)) {
			refreshVisuals();
		}

		// Sink-side properties change this part's outgoing connections and faucet-side properties
		// change its incoming ones, which is why each pair calls a different refresh.
		if (Faucet.SINK_PROP.equals(prop)) {
			refreshSourceConnections();
		}
		if (Sink.FAUCET_PROP.equals(prop)) {
			refreshTargetConnections();
		}

		if (SplitPipelineItem.SINK_ADDED_PROP.equals(prop) || SplitPipelineItem.SINK_REMOVED_PROP.equals(prop)
				|| SplitTemplate.SINK_ADDED_PROP.equals(prop) || SplitTemplate.SINK_REMOVED_PROP.equals(prop)) {
			refreshSourceConnections();
		}

		if (SplitPipelineItem.FAUCET_PROP.equals(prop) || SplitTemplate.FAUCET_PROP.equals(prop)) {
			refreshTargetConnections();
		}

	}

	@Override
	protected void refreshVisuals() {
		// The figure is always 50 by 50 at the model's location; a step at (10, 20) gets bounds
		// (10, 20, 50, 50).
		Rectangle bounds = new Rectangle(getCastedModel().getLocation(), new Dimension(50, 50));
		((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), bounds);
	}

}
