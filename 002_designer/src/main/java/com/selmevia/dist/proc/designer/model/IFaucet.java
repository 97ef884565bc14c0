/*
 * Output side of a step: the content types it emits, its sink connection and its saved sink id.
 */
package com.selmevia.dist.proc.designer.model;

public interface IFaucet {
	
	public static final String TAG_SINK_ID = "sinkId";
	
	boolean supportsOutput(ContentType type);
	
	Connection getSinkConnection();
	void setSinkConnection(Connection connection);
	
	String getSinkId();
}
