/*
 * Gives every element an id and JGroups Streamable serialization.
 */
package com.selmevia.dist.proc.model;

import org.jgroups.util.Streamable;

public interface IIdentifiable extends Streamable {
	public String getId();
}
