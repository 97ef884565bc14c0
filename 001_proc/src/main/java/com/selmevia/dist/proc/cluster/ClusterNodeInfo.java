package com.selmevia.dist.proc.cluster;

import org.jgroups.Address;

/**
 * What the cluster executor service knows of one member of the cluster view: its address and the
 * rank it had in the view that first listed it.
 */
public class ClusterNodeInfo {
	private Address address;
	private int rank;

	public ClusterNodeInfo(Address address, int rank) {
		this.address = address;
		this.rank = rank;
	}

	public Address getAddress() {
		return address;
	}
}
