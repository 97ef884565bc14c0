/*
 * Implements an ExecutorService that broadcasts each task's streamable payload to a JGroups
 * cluster and returns a future that is completed when a RESULT message for that task comes back.
 * The constructor joins the cluster channel and also starts a local ClusterNode, so this process
 * can execute tasks as well as submit them. Outgoing EXECUTE requests are tracked in
 * pendingRequests and taskToFutureMap until the matching result arrives. A view listener keeps
 * this member's rank, the cluster size and a rank-to-node table current. Shutdown is shown by
 * channel becoming null.
 */
package com.selmevia.dist.proc.cluster;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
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

public class ClusterExecutorService extends AbstractExecutorService implements ExecutorService {
	private static final Logger logger = Logger.getLogger(ClusterExecutorService.class);

	protected JChannel channel;
	/**
	 * Rank and size are read when task IDs are created, and the receiver thread writes them on
	 * view changes, hence the atomics.
	 */
	protected AtomicInteger rank = new AtomicInteger(0);
	protected AtomicInteger clusterSize = new AtomicInteger(0);
	protected ClusterNode node;
	/**
	 * Rebuilt in full and swapped in on each view change rather than edited in place.
	 */
	protected Map<Integer, ClusterNodeInfo> rankToNodeInfoMap = new HashMap<Integer, ClusterNodeInfo>();
	protected BlockingDeque<Request> pendingRequests = new LinkedBlockingDeque<Request>();
	/**
	 * Holds one future for each task sent and not yet answered, keyed by the task ID that travels
	 * in both the request and the result.
	 */
	protected Map<TaskID, ClusterFuture> taskToFutureMap = new ConcurrentHashMap<TaskID, ClusterFuture>();

	public ClusterExecutorService() throws ChannelException {
		channel = new JChannel("udp.xml");
		channel.setReceiver(new ReceiverAdapter() {
			public void receive(Message msg) {
				// We received a message. This will be either a result or a message we should ignore.
				Request req = null;
				try {
					// Messages that do not decode as a Request are logged and dropped.
					req = (Request) Util.streamableFromByteBuffer(Request.class, msg.getBuffer());
				} catch (Exception ex) {
					logger.error("Unable to convert received message to request", ex);
					return;
				}

				if (logger.isTraceEnabled()) {
					logger.trace("Cluster executor service received message " + req.getType()
							+ " (" + req.getTaskID() + ")");
				}

				switch (req.getType()) {
					// The broadcast EXECUTE also reaches this channel; execution is left to the
					// ClusterNode members.
					case EXECUTE:
						logger.trace("Ignoring execute request.");
						break;
					case RESULT:
						// We only expect to receive results for the requests that we have made.
						// We cannot do anything about results coming in late. We assume that
						// a response will only be delivered once.
						logger.trace("Received response.");

						// Looks up the future by the task ID echoed in the result, drops both
						// tracking records, and only then completes the future for waiting
						// callers.
						TaskID taskID = req.getTaskID();
						ClusterFuture future = taskToFutureMap.get(taskID);
						Request originalReq = future.getRequest();
						pendingRequests.remove(originalReq);
						taskToFutureMap.remove(taskID);

						future.setResult(req.getResult());
						break;
					default:
						logger.trace("Unknown request type. Ignoring.");
				}
			}

			public void viewAccepted(View new_view) {
				logger.info("Cluster view has changed: " + new_view);

				Address localAddress = channel.getLocalAddress();
				Vector<Address> addresses = new_view.getMembers();
				// Builds the new table aside and swaps it in at the end, so findNodeInfoFor keeps
				// reading the old table during the rebuild.
				Map<Integer, ClusterNodeInfo> lRankToNodeInfoMap = new HashMap<Integer, ClusterNodeInfo>();
				int new_rank = -1;

				for (int i = 0; i < addresses.size(); i++) {
					// A member already known keeps its existing info object; a new member gets one
					// keyed by its position in the view.
					ClusterNodeInfo info = findNodeInfoFor(addresses.get(i));
					if (info == null) {
						info = new ClusterNodeInfo(addresses.get(i), i);
					}

					lRankToNodeInfoMap.put(i, info);
					// This member's rank is its index in the view; with members [A, B, C] and
					// local B, rank is 1 and size is 3.
					if (localAddress.equals(addresses.get(i))) {
						new_rank = i;
					}
				}

				if (new_rank == -1) {
					throw new RuntimeException("We were unable to find our node in the " 
							+ "view. Something is seriously wrong.");
				}

				// Any old member with no matching address in the new view is reported as gone;
				// nothing else is done for its tasks.
				for (ClusterNodeInfo info : rankToNodeInfoMap.values()) {
					boolean found = false;
					for (ClusterNodeInfo lInfo : lRankToNodeInfoMap.values()) {
						if (lInfo.getAddress().equals(info.getAddress())) {
							found = true;
							break;
						}
					}

					if (!found) {
						logger.warn("Node " + info.getAddress() + " has gone down. Any "
								+ "currently running pipelines will most probably fail.");
					}
				}

				rank.set(new_rank);
				clusterSize.set(new_view.size());
				rankToNodeInfoMap = lRankToNodeInfoMap;

				if (logger.isTraceEnabled()) {
					logger.trace("Cluster size is now: " + new_view.size() + ", my rank is: " 
							+ new_rank);
				}
			}
		});
		// Joining triggers viewAccepted, which sets rank and size before any task is sent.
		channel.connect("DistProcCluster");

		node = new ClusterNode();
	}

	public ClusterNodeInfo findNodeInfoFor(Address addr) {
		for (ClusterNodeInfo info : rankToNodeInfoMap.values()) {
			if (info.getAddress().equals(addr)) {
				return info;
			}
		}

		return null;
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		if (channel == null) {
			// Maybe we've been shutdown already.
			return true;
		}

		// Sleeps the whole timeout, then reports whether shutdown happened in the meantime.
		unit.sleep(timeout);

		if (channel == null) {
			// Yes, we've been shutdown already.
			return true;
		}

		// Alas, we that are still around.
		return false;
	}

	@Override
	public boolean isShutdown() {
		if (channel == null) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isTerminated() {
		if (channel == null) {
			return true;
		}

		return false;
	}

	@Override
	public void shutdown() {
		try {
			// Stops the local node before leaving the cluster; the finally block still marks the
			// service as shut down if either step throws.
			node.shutdown();
			channel.disconnect();
			channel.close();
		} finally {
			node = null;
			channel = null;
		}
	}

	@Override
	public List<Runnable> shutdownNow() {
		shutdown();
		// Tasks are not queued locally, so there is never a list of unstarted ones to return.
		return Collections.emptyList();
	}

	@Override
	public void execute(Runnable command) {
		// Only IClusterRunnable tasks carry a wire payload that can be sent, so anything else is
		// rejected.
		if (!(command instanceof IClusterRunnable)) {
			throw new IllegalArgumentException("Argument to the ClusterExecutor class must " 
					+ "be extending the ClusterRunnable class. Class is: " 
					+ command.getClass().getCanonicalName());
		}
		
		IClusterRunnable actualCommand = (IClusterRunnable) command;
		Streamable payload = actualCommand.getWirePayload();
		// The ID is built from the current rank, cluster size and local address; ClusterNode later
		// picks the executing member from this ID.
		TaskID taskID = TaskID.createTaskID(rank.get(), clusterSize.get(), channel.getLocalAddress());
		Request req = new Request(Request.Type.EXECUTE, payload, taskID, null);
		// The request and its future are registered before sending, so a fast reply still finds
		// its future.
		pendingRequests.add(req);

		if (logger.isTraceEnabled()) {
			logger.trace("Adding task in taskToFutureMap for: " + taskID);
		}

		ClusterFuture future = new ClusterFuture(req);
		taskToFutureMap.put(taskID, future);

		try {
			// Message should go to all nodes
			Message msg = new Message(null, null, Util.streamableToByteBuffer(req));
			channel.send(msg);
		} catch (Exception ex) {
			logger.error("Unable to send message to cluster", ex);
			// When sending fails, both tracking records are removed and RejectedExecutionException
			// is thrown, so nothing waits on a message that was never sent.
			pendingRequests.remove(req);
			taskToFutureMap.remove(taskID);
			throw new RejectedExecutionException("Unable to send message to cluster", ex);
		}
	}

	@Override
	public Future<?> submit(Runnable command) {
		if (!(command instanceof IClusterRunnable)) {
			throw new IllegalArgumentException("Argument to the ClusterExecutor class must " 
					+ "be extending the ClusterRunnable class. Class is: " 
					+ command.getClass().getCanonicalName());
		}
		
		IClusterRunnable actualCommand = (IClusterRunnable) command;
		Streamable payload = actualCommand.getWirePayload();
		TaskID taskID = TaskID.createTaskID(rank.get(), clusterSize.get(), channel.getLocalAddress());
		Request req = new Request(Request.Type.EXECUTE, payload, taskID, null);
		pendingRequests.add(req);

		if (logger.isTraceEnabled()) {
			logger.trace("Adding task in taskToFutureMap for: " + taskID);
		}

		ClusterFuture future = new ClusterFuture(req);
		taskToFutureMap.put(taskID, future);

		try {
			// Message should go to all nodes
			Message msg = new Message(null, null, Util.streamableToByteBuffer(req));
			channel.send(msg);
		} catch (Exception ex) {
			logger.error("Unable to send message to cluster", ex);
			pendingRequests.remove(req);
			taskToFutureMap.remove(taskID);
			throw new RejectedExecutionException("Unable to send message to cluster", ex);
		}

		return future;
	}
}
