/*
 * Byte stream pipelines run end to end: a file faucet, an identity or split item, and file sinks,
 * with each output compared byte for byte with the input. The identity test writes through a sink
 * class declared inside this test class. A third test points the faucet at a file that does not
 * exist and checks the run's log, since the failure shows there rather than as an exception.
 */
package com.selmevia.dist.proc.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.StreamFaucet;
import com.selmevia.dist.proc.sink.StreamSink;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The byte stream jobs of a process stream run through ProcessExecutor: StreamFaucet -> item -> StreamSink.
 */
public class StreamPipelineTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Several reads' worth of bytes, every byte value included. */
	private File input() throws Exception {
		// 50000 random bytes from a fixed seed, so every run uses the same data and a failure can
		// be reproduced.
		byte[] data = new byte[50000];
		new Random(7).nextBytes(data);
		File in = dir.newFile("in.bin");
		Files.write(in.toPath(), data);
		return in;
	}

	/** A sink class nested in another, as a user's may be: the stream names it by its binary name. */
	public static class NestedSink extends StreamSink {
		public NestedSink() {
		}

		public NestedSink(String id, String path) {
			super(id, path);
		}
	}

	@Test
	public void identityItemCopiesTheFile() throws Exception {
		File in = input();
		File out = new File(dir.getRoot(), "out.bin");
		IdentityStreamToStreamPipelineItem item = new IdentityStreamToStreamPipelineItem("identity");
		item.hookupSink(new NestedSink("out", out.getPath()));
		StreamFaucet faucet = new StreamFaucet("in", in.getPath());
		faucet.hookupSink(item);

		String log = ProcessStreams.run(dir.getRoot(), faucet);

		// The expected bytes are read back from the input file rather than kept from input().
		assertArrayEquals(log, Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test
	public void splitGivesEachSinkACopy() throws Exception {
		File in = input();
		File a = new File(dir.getRoot(), "a.bin");
		File b = new File(dir.getRoot(), "b.bin");
		SplitStreamPipelineItem split = new SplitStreamPipelineItem("split", 2);
		split.hookupSink(0, new StreamSink("a", a.getPath()));
		split.hookupSink(1, new StreamSink("b", b.getPath()));
		StreamFaucet faucet = new StreamFaucet("in", in.getPath());
		faucet.hookupSink(split);

		String log = ProcessStreams.run(dir.getRoot(), faucet);

		byte[] expected = Files.readAllBytes(in.toPath());
		assertArrayEquals(log, expected, Files.readAllBytes(a.toPath()));
		assertArrayEquals(log, expected, Files.readAllBytes(b.toPath()));
	}

	@Test
	public void missingInputFileIsShownAndTheRunEnds() throws Exception {
		IdentityStreamToStreamPipelineItem item = new IdentityStreamToStreamPipelineItem("identity");
		item.hookupSink(new StreamSink("out", new File(dir.getRoot(), "out.bin").getPath()));
		StreamFaucet faucet = new StreamFaucet("in", new File(dir.getRoot(), "missing.bin").getPath());
		faucet.hookupSink(item);

		// The missing file does not make run throw; the failure is visible only in the returned
		// log.
		String log = ProcessStreams.run(dir.getRoot(), faucet);

		assertTrue(log, log.contains("Unable to create input stream"));
		assertTrue(log, log.contains("FileNotFoundException"));
		// Ensures the missing stream is reported as such and is not followed by a
		// NullPointerException from a later step.
		assertFalse(log, log.contains("NullPointerException"));
	}
}
