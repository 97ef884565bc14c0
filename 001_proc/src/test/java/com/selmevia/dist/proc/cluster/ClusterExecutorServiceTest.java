package com.selmevia.dist.proc.cluster;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;

import com.selmevia.dist.proc.pipeline.StreamTaskBoundaryTemplate;

/**
 * What ExecutorsHelper.shutdown() does to its cluster executor: shutting the service down (its
 * channel and the ClusterNode it started) leaves no thread that keeps the JVM alive, so
 * ProcessExecutor ends after a run that used the cluster; a request that cannot be sent is rejected.
 */
public class ClusterExecutorServiceTest {

	@Test
	public void shutdownLeavesNoThreadThatKeepsTheJvmAlive() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		new ClusterExecutorService().shutdown();

		List<String> alive = new ArrayList<String>();
		for (int i = 0; i < 100; i++) {
			alive.clear();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && thread.isAlive() && !thread.isDaemon()) {
					alive.add(thread.getName());
				}
			}
			if (alive.isEmpty()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("Threads that keep the JVM alive: " + alive);
	}

	@Test
	public void aRequestThatCannotBeSentIsRejected() throws Exception {
		ClusterExecutorService service = new ClusterExecutorService();
		try {
			// A boundary without a sink cannot be written into the request
			service.submit(new ClusterRunnable(new StreamTaskBoundaryTemplate("boundary")));
			fail("A request that was not sent gave a future");
		} catch (RejectedExecutionException expected) {
		} finally {
			service.shutdown();
		}
	}
}
