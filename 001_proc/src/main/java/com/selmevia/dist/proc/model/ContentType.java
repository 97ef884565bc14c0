/*
 * Names the four content kinds that sinks and faucets negotiate.
 */
package com.selmevia.dist.proc.model;

public enum ContentType { 
	XML, ResultSet, ByteStream, CharStream;
}
