package com.selmevia.dist.proc.util;

import com.selmevia.dist.proc.cluster.ClusterExecutorService;
import com.selmevia.dist.proc.cluster.ClusterRunnable;
import com.selmevia.dist.proc.cluster.IClusterRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.jgroups.ChannelException;
import org.jgroups.util.Streamable;
import org.jgroups.util.Util;

/**
 * This is the main gateway for obtaining executors, which facilitate the concurrent operation of the
 * system. It manages two kinds of executors:
 * 1. In JVM executors
 * 2. In cluster executors
 * 
 * When no cluster executor can be created, Runnable classes meant for the cluster are
 * marshalled and unmarshalled as if sent through the cluster, and afterwards execute
 * inside the JVM (as a simplification)
 * 
 * In order to execute a Runnable in the cluster, this must "consent" to it by implementing the IClusterRunnable
 * interface, which will allow for some further information concerning it to be sent alongside the
 * program itself.
 */
public class ExecutorsHelper {
	
	private static final Logger logger = Logger.getLogger(ExecutorsHelper.class);
	
	private static final ExecutorsHelper singleton = new ExecutorsHelper();
	
	public static ExecutorsHelper getInstance() {
		return singleton;
	}

	/**
	 * A cached pool creates threads on demand and reuses idle ones.
	 */
	private ExecutorService executorService;	
	private ClusterExecutorService clusterExecutorService;
	
	private ExecutorsHelper() {
		this.executorService = Executors.newCachedThreadPool();
		this.clusterExecutorService = null;
	}
	
	/**
	 * While creation keeps failing the field stays null, so every cluster call tries again.
	 * Synchronized so that only one service is ever created.
	 */
	private synchronized void assureClusterExecutorServiceExists() {
		try {
			if (this.clusterExecutorService == null) {
				this.clusterExecutorService = new ClusterExecutorService();
			}
		} catch (ChannelException e) {
			logger.info("Unable to create cluster executor, will revert to JVM executors", e);
		}
	}

	public void executeInProc(Runnable command) {
		this.executorService.execute(command);
	}
	
	public Future<?> submitInProc(Runnable command) {
		return this.executorService.submit(command);
	}
	
	/**
	 * Stops new tasks from being accepted. Tasks already submitted still run to completion.
	 */
	public synchronized void shutdown() {
		this.executorService.shutdown();
		if (this.clusterExecutorService != null)
			this.clusterExecutorService.shutdown();
	}
	
	public void executeInCluster(Runnable command) {
		assureClusterExecutorServiceExists();

		// Non-cluster commands are rejected with IllegalArgumentException before anything is
		// serialized or scheduled.
		if (!(command instanceof IClusterRunnable)) {
			throw new IllegalArgumentException(
					"Argument to the ClusterExecutor class must be implementing the ClusterRunnable interface. Class is: "
							+ command.getClass().getCanonicalName());
		}
		ClusterRunnable actualCommand = (ClusterRunnable) command;
		Streamable payload = actualCommand.getWirePayload();
		// Still null here only if creating the cluster service failed.
		if (this.clusterExecutorService == null) {
			// Let's mock it
			try {
				// The JGroups round trip hands the command a deserialized copy of its payload, the
				// way a remote node would get it, instead of the sender's object.
				Object boundaryTemplate = Util.objectFromByteBuffer(Util.objectToByteBuffer(payload)); 
				actualCommand.setContainingObject(boundaryTemplate);
				this.executorService.execute(actualCommand);
			} catch (Exception e) {
				logger.error("Unable to mock execute in cluster", e);
				// Rethrown as RejectedExecutionException, as in submitInCluster.
				throw new RejectedExecutionException("Unable to mock execute in cluster", e);
			}
		} else {
			this.clusterExecutorService.execute(actualCommand);
		}
	}
	
	public Future<?> submitInCluster(Runnable command) {
		assureClusterExecutorServiceExists();

		if (!(command instanceof IClusterRunnable)) {
			throw new IllegalArgumentException(
					"Argument to the ClusterExecutor class must be implementing the ClusterRunnable interface. Class is: "
							+ command.getClass().getCanonicalName());
		}
		ClusterRunnable actualCommand = (ClusterRunnable) command;
		Streamable payload = actualCommand.getWirePayload();
		if (this.clusterExecutorService == null) {
			// Let's mock it
			try {
				Object boundaryTemplate = Util.objectFromByteBuffer(Util.objectToByteBuffer(payload)); 
				actualCommand.setContainingObject(boundaryTemplate);
				return this.executorService.submit(actualCommand);
			} catch (Exception e) {
				logger.error("Unable to mock execute in cluster", e);
				// Rethrown as RejectedExecutionException, the exception ExecutorService.submit
				// uses for a task it cannot accept.
				throw new RejectedExecutionException("Unable to mock execute in cluster", e);
			}
		} else {
			return this.clusterExecutorService.submit(actualCommand);
		}
	}
	
}
