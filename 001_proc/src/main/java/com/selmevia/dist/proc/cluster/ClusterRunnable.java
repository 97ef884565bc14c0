package com.selmevia.dist.proc.cluster;

import com.selmevia.dist.proc.model.IPipelineItemTemplate;
import com.selmevia.dist.proc.model.ISimplePipelineItemTemplate;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate;

import org.apache.log4j.Logger;
import org.jgroups.util.Streamable;

/**
 * Runs one segment of a distributed pipeline on a cluster node. The wire payload is treated as the
 * task boundary where the segment starts. run follows the sink chain from that boundary through
 * simple pipeline items until it reaches the next boundary, then drives that boundary to consume.
 */
public class ClusterRunnable implements IClusterRunnable {
	private static final Logger logger = Logger.getLogger(ClusterRunnable.class);
	protected Streamable wirePayload;
	private AbstractTaskBoundaryTemplate thisPtr;

	public ClusterRunnable(Streamable wirePayload) {
		this.wirePayload = wirePayload;
		setContainingObject(wirePayload);
	}

	public Streamable getWirePayload() {
		return wirePayload;
	}

	@Override
	public void setContainingObject(Object container) {
		// The container must be an AbstractTaskBoundaryTemplate; any other type fails here with a
		// ClassCastException.
		thisPtr = (AbstractTaskBoundaryTemplate) container;
	}

	@Override
	public void run() {
		if (logger.isTraceEnabled()) {
			logger.trace("Driving pipeline from boundary to boundary");
		}

		IPipelineItemTemplate template = (IPipelineItemTemplate) thisPtr.getSink();
		// Only single-sink items can be walked through; any other item stops the run with an
		// XformationException.
		while (!(template instanceof AbstractTaskBoundaryTemplate)) {
			if (template instanceof ISimplePipelineItemTemplate) {
				template = (IPipelineItemTemplate) ((ISimplePipelineItemTemplate) template).getSink();
			} else {
				throw new XformationException("Unexpected template type: " + template.getClass().getCanonicalName());
			}
		}

		AbstractTaskBoundaryTemplate boundaryTemplate = (AbstractTaskBoundaryTemplate) template;
		// Consumption is driven from the downstream boundary, which pulls data through the items
		// that were skipped over above.
		boundaryTemplate.consume(null);
		
		if (logger.isTraceEnabled()) {
			logger.trace("Executable for the task boundary (end of pipeline) will now exit.");
		}
	}

}
