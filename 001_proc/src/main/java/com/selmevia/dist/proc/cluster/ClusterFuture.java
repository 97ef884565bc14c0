package com.selmevia.dist.proc.cluster;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jgroups.util.Streamable;

/**
 * The future of a task sent to the cluster. It is done once the RESULT response for its request
 * has arrived and been handed over through setResult; a cluster task cannot be cancelled.
 */
public class ClusterFuture implements Future<Streamable> {
	private Request request;
	private Streamable result;
	private CountDownLatch done = new CountDownLatch(1);

	public ClusterFuture(Request request) {
		this.request = request;
	}

	public Request getRequest() {
		return request;
	}

	public void setResult(Streamable result) {
		this.result = result;
		done.countDown();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return done.getCount() == 0;
	}

	@Override
	public Streamable get() throws InterruptedException, ExecutionException {
		done.await();
		return result;
	}

	@Override
	public Streamable get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException {
		if (!done.await(timeout, unit)) {
			throw new TimeoutException("No result yet for " + request.getTaskID());
		}
		return result;
	}
}
