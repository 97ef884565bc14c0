package com.selmevia.dist.proc.cluster;

import java.util.concurrent.Future;

import org.jgroups.Address;
import org.jgroups.util.Streamable;

/**
 * Record that the monitoring thread keeps for a task this node is running. It holds the task ID,
 * the payload, the address to reply to and the future, which is set after the task is submitted.
 */
class Entry {
	private TaskID taskID;
	private Streamable payload;
	private Address originator;
	private Future<?> future;

	public Entry(TaskID taskID, Streamable payload, Address originator, Future<?> future) {
		this.taskID = taskID;
		this.payload = payload;
		this.originator = originator;
		this.future = future;
	}

	public TaskID getTaskID() {
		return taskID;
	}

	public Future<?> getFuture() {
		return future;
	}

	public void setFuture(Future<?> future) {
		this.future = future;
	}

	public Streamable getPayload() {
		return payload;
	}

	public Address getOriginator() {
		return originator;
	}
}
