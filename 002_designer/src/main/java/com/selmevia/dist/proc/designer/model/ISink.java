/*
 * Input side of a step: the content types it accepts, its single faucet connection and its saved
 * faucet id.
 */
package com.selmevia.dist.proc.designer.model;

/**
 * Sink consumes ContentType data
 */
public interface ISink {

	public static final String TAG_FAUCET_ID = "faucetId";
	
	boolean supportsInput(ContentType type);
	
	Connection getFaucetConnection();
	void setFaucetConnection(Connection connection);
	
	String getFaucetId();
}
