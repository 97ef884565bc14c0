/*
 * Lists the kinds of data a faucet can emit and a sink can accept.
 */
package com.selmevia.dist.proc.designer.model;

public enum ContentType {
	XML, ResultSet, ByteStream, CharStream
}
