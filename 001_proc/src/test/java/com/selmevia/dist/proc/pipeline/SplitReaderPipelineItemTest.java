package com.selmevia.dist.proc.pipeline;

import static org.junit.Assert.assertEquals;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.sink.WriterSink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ReaderFaucet -> SplitReaderPipelineItem -> two WriterSinks, run through ProcessExecutor.
 */
public class SplitReaderPipelineItemTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void splitGivesEachSinkTheSameText() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			text.append("l\u00efne ").append(i).append(" \u20ac\n");
		}
		File in = dir.newFile("in.txt");
		Files.write(in.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		File a = new File(dir.getRoot(), "a.txt");
		File b = new File(dir.getRoot(), "b.txt");
		SplitReaderPipelineItem split = new SplitReaderPipelineItem("split", 2);
		split.hookupSink(0, new WriterSink("a", a.getPath(), "UTF-8"));
		split.hookupSink(1, new WriterSink("b", b.getPath(), "UTF-8"));
		ReaderFaucet faucet = new ReaderFaucet("in", in.getPath(), "UTF-8");
		faucet.hookupSink(split);

		String log = ProcessStreams.run(dir.getRoot(), faucet);

		assertEquals(log, text.toString(), new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8));
		assertEquals(log, text.toString(), new String(Files.readAllBytes(b.toPath()), StandardCharsets.UTF_8));
	}
}
