package com.selmevia.dist.proc.designer.model;

/**
 * One of the several sink connections of a split step; index is its position among them, the slot
 * of the split's runtime object that its sink fills.
 */
public class SplitConnection extends Connection {

	protected int index;

	public SplitConnection(int index) {
		this.index = index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
