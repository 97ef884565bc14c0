package com.selmevia.dist.proc.pipeline;

import static org.junit.Assert.assertEquals;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.faucet.StreamFaucet;
import com.selmevia.dist.proc.sink.StreamMuxSink;
import com.selmevia.dist.proc.sink.WriterMuxSink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A demux cuts its input into sections, each runs through a clone of the template, and the mux sink
 * writes them one after the other: every section arrives, in order, the last one too. Run through
 * ProcessExecutor; the demux rules are the Marker* test subclasses.
 */
public class DemuxPipelineTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A section longer than a read, an empty one (two switches in a row), non-ASCII text, the last. */
	private static final String[] SECTIONS = { "alpha\n", big(), "", "g\u00e4mma \u20ac\n", "omega\n" };

	private static String big() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 2000; i++) {
			sb.append("beta line ").append(i).append('\n');
		}
		return sb.toString();
	}

	private File input(String separator) throws Exception {
		File in = dir.newFile("in.txt");
		Files.write(in.toPath(), String.join(separator, SECTIONS).getBytes(StandardCharsets.UTF_8));
		return in;
	}

	private void assertSections(String log, File out) throws Exception {
		assertEquals(log, String.join("", SECTIONS), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void streamDemuxToStreamMuxSink() throws Exception {
		File out = new File(dir.getRoot(), "out.txt");
		IdentityStreamToStreamPipelineItemTemplate template = new IdentityStreamToStreamPipelineItemTemplate();
		template.hookupSink(new StreamMuxSink("mux", out.getPath()));
		MarkerStreamDemux demux = new MarkerStreamDemux("demux", template);
		demux.hookupSink(template);
		StreamFaucet faucet = new StreamFaucet("in", input("|").getPath());
		faucet.hookupSink(demux);

		assertSections(ProcessStreams.run(dir.getRoot(), faucet), out);
	}

	@Test
	public void readerDemuxToWriterMuxSink() throws Exception {
		File out = new File(dir.getRoot(), "out.txt");
		IdentityReaderToWriterPipelineItemTemplate template = new IdentityReaderToWriterPipelineItemTemplate();
		template.hookupSink(new WriterMuxSink("mux", out.getPath(), "UTF-8"));
		MarkerReaderDemux demux = new MarkerReaderDemux("demux", template);
		demux.hookupSink(template);
		ReaderFaucet faucet = new ReaderFaucet("in", input("|").getPath(), "UTF-8");
		faucet.hookupSink(demux);

		assertSections(ProcessStreams.run(dir.getRoot(), faucet), out);
	}

	@Test
	public void lineBasedDemuxToWriterMuxSink() throws Exception {
		File out = new File(dir.getRoot(), "out.txt");
		IdentityReaderToWriterPipelineItemTemplate template = new IdentityReaderToWriterPipelineItemTemplate();
		template.hookupSink(new WriterMuxSink("mux", out.getPath(), "UTF-8"));
		MarkerLineDemux demux = new MarkerLineDemux("demux", template);
		demux.hookupSink(template);
		ReaderFaucet faucet = new ReaderFaucet("in", input("--\n").getPath(), "UTF-8");
		faucet.hookupSink(demux);

		assertSections(ProcessStreams.run(dir.getRoot(), faucet), out);
	}
}
