/*
 * Runs as a cluster member that executes tasks broadcast by ClusterExecutorService and returns
 * their results. Each member receives every EXECUTE request but only runs those whose task ID
 * modulo the cluster size equals its own rank. Rank and size come from the latest view. Accepted
 * tasks are handed to the in-process executor, and a daemon monitoring thread polls their futures
 * and unicasts each finished result back to the member that sent the request. The main method
 * starts a standalone node and keeps the JVM alive.
 */
package com.selmevia.dist.proc.cluster;

import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;
import org.jgroups.util.Streamable;
import org.jgroups.util.Util;

public class ClusterNode {
	private static final Logger logger = Logger.getLogger(ClusterNode.class);

	protected JChannel channel;
	protected AtomicInteger rank = new AtomicInteger(0);
	protected AtomicInteger clusterSize = new AtomicInteger(0);
	protected TaskMonitoringThread taskMonitoringThread = new TaskMonitoringThread();

	/**
	 * Isolation of all entry records into another class. Of course protect everything.
	 */
	private class TaskMonitoringThread extends Thread {
		/**
		 * Shared between the receiver thread, which adds entries, and the monitoring thread, which
		 * scans them; iteration therefore holds the set's own lock.
		 */
		private Set<Entry> entries = Collections.synchronizedSet(new HashSet<Entry>());

		public TaskMonitoringThread() {
			super("TaskMonitoring");
			// A daemon thread does not keep the JVM running, which is why main has its own sleep
			// loop.
			setDaemon(true);
		}

		public void addEntry(Entry entry) {
			entries.add(entry);
		}

		public void run() {
			while (true) {
				try {
					// Finished tasks are found by polling every 500 ms, so a result can reach the
					// requester up to about half a second late.
					Thread.sleep(500);
				} catch (InterruptedException ex) {
				}

				// Finished entries are collected and removed after the scan, because removing them
				// inside the for-each loop would break the iteration.
				Set<Entry> entriesToRemove = new HashSet<Entry>();
				synchronized (entries) {
					for (Entry entry : entries) {
						if (entry.getFuture().isDone()) {
							try {
								// The task's result must be Streamable to be serialised into the
								// RESULT request.
								Request req = new Request(Request.Type.RESULT, null, 
										entry.getTaskID(), (Streamable) entry.getFuture().get());
								// The reply goes only to the member that sent the EXECUTE request.
								Message msg = new Message(entry.getOriginator(), 
										channel.getLocalAddress(), Util.streamableToByteBuffer(req));
								channel.send(msg);
							} catch (Exception ex) {
								logger.error("Unable to send response for result (" 
										+ entry.getTaskID() + ")", ex);
							}

							// Remove it from our set
							entriesToRemove.add(entry);
						}
					}
				}
				entries.removeAll(entriesToRemove);
			}
		}

	}

	public ClusterNode() throws ChannelException {
		// Start the monitoring thread
		taskMonitoringThread.start();

		// Initialize our channel to the cluster
		channel = new JChannel("udp.xml");
		channel.setReceiver(new ReceiverAdapter() {
			public void receive(Message msg) {
				// We received a message. This will be either an execute request or
				// a message we should ignore.
				Request req = null;
				try {
					req = (Request) Util.streamableFromByteBuffer(Request.class, msg.getBuffer());
				} catch (Exception ex) {
					logger.error("Unable to convert received message to request", ex);
					return;
				}

				if (logger.isTraceEnabled()) {
					logger.trace("Cluster node received message " + req.getType()
							+ " (" + req.getTaskID() + ")");
				}

				switch (req.getType()) {
					case EXECUTE:
						logger.trace("Received execute request.");
						// We received a task that we may need to execute
						Entry taskEntry = new Entry(req.getTaskID(), req.getPayload(), 
								msg.getSrc(), null /* future */);
						// For example, with three members a task with ID 7 gives 7 % 3 = 1, so
						// only the member with rank 1 runs it.
						if ((req.getTaskID().getId() % clusterSize.get()) == rank.get()) {
							// That's our job. We can see if we can do it.
							logger.trace("I need to execute this task.");
							ClusterRunnable runnable = new ClusterRunnable(req.getPayload());
							runnable.setContainingObject(req.getPayload());
							// The monitoring thread is given the entry only after its future is
							// set, so it never sees a null future.
							Future<?> future = ExecutorsHelper.getInstance().submitInProc(runnable);
							taskEntry.setFuture(future);

							taskMonitoringThread.addEntry(taskEntry);
						}
						break;
					case RESULT:
						// We should ignore this message
						logger.trace("Ignoring result response.");
						break;
					default:
						logger.trace("Unknown request type. Ignoring.");
				}
			}

			public void viewAccepted(View new_view) {
				logger.info("Cluster view has changed: " + new_view);

				Address localAddress = channel.getLocalAddress();
				Vector<Address> addresses = new_view.getMembers();
				int new_rank = -1;

				// Rank is this member's index in the view's member list, the same ordering that
				// ClusterExecutorService uses.
				for (int i = 0; i < addresses.size(); i++) {
					if (localAddress.equals(addresses.get(i))) {
						new_rank = i;
						break;
					}
				}

				if (new_rank == -1) {
					throw new RuntimeException("We were unable to find our node in the " 
							+ "view. Something is seriously wrong.");
				}

				rank.set(new_rank);
				clusterSize.set(new_view.size());
				if (logger.isTraceEnabled()) {
					logger.trace("Cluster size is now: " + new_view.size() + ", my rank is: " 
							+ new_rank);
				}
			}
		});
		channel.connect("DistProcCluster");
	}

	public void shutdown() {
		channel.disconnect();
		channel.close();
	}

	public static void main(String[] args) {
		try {
			new ClusterNode();
			// keep the VM running
			while (true) {
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException ex) {
				}
			}
		} catch (Exception ex) {
			logger.error("Unable to run cluster node", ex);
		}
	}
}
