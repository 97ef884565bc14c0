package com.selmevia.dist.proc.designer.model;

import java.util.List;

/**
 * A step with several sink connections: SplitPipelineItem and SplitTemplate. Process and the
 * delete command reach the sinks of either through this type.
 */
public interface ISplitPipelineItem extends ISink {
	List<String> getSinkIds();
	int getSinkConnectionsSize();
	List<Connection> getCopyOfSinkConnections();
}
