/*
 * Checks split items, which copy one input to several numbered sinks. The first test pushes
 * multi-line, non-ASCII text through a reader split to two file sinks via ProcessStreams.run and
 * compares both outputs with the input. The second test calls handleMuxSwitch directly on reader
 * and stream split templates, without any run. It checks that the plain sink in slot 1 receives
 * the exact source that the template reports for that slot, while slot 0 holds a nested template.
 */
package com.selmevia.dist.proc.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.sink.WriterSink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ReaderFaucet -> SplitReaderPipelineItem -> two WriterSinks, run through ProcessExecutor; and the
 * split templates' mux switch.
 */
public class SplitReaderPipelineItemTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void splitGivesEachSinkTheSameText() throws Exception {
		StringBuilder text = new StringBuilder();
		// Each line mixes ï (two bytes in UTF-8) and € (three bytes), so both sinks must decode
		// and re-encode multi-byte characters. With 3000 lines of up to 15 bytes each, the file
		// comes to roughly 40 kilobytes.
		for (int i = 0; i < 3000; i++) {
			text.append("l\u00efne ").append(i).append(" \u20ac\n");
		}
		File in = dir.newFile("in.txt");
		Files.write(in.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		File a = new File(dir.getRoot(), "a.txt");
		File b = new File(dir.getRoot(), "b.txt");
		// The 2 sets the number of slots, and the sinks are hooked by slot index 0 and 1.
		SplitReaderPipelineItem split = new SplitReaderPipelineItem("split", 2);
		split.hookupSink(0, new WriterSink("a", a.getPath(), "UTF-8"));
		split.hookupSink(1, new WriterSink("b", b.getPath(), "UTF-8"));
		ReaderFaucet faucet = new ReaderFaucet("in", in.getPath(), "UTF-8");
		faucet.hookupSink(split);

		String log = ProcessStreams.run(dir.getRoot(), faucet);

		// The run's log is the assertion message, so a failure shows what the run reported.
		assertEquals(log, text.toString(), new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8));
		assertEquals(log, text.toString(), new String(Files.readAllBytes(b.toPath()), StandardCharsets.UTF_8));
	}

	/** A mux sink that keeps the source a mux switch hands it. */
	private static class RecordingSink implements IMuxSink {
		/**
		 * The last source registered, which stays null until registerSource is called; the
		 * assertions read it after handleMuxSwitch.
		 */
		Object source;
		public String getId() { return "recording"; }
		public boolean supportsInput(ContentType contentType) { return true; }
		public void hookupFaucet(IFaucet faucet) { }
		public IFaucet getFaucet() { return null; }
		public void registerSource(Object source) { this.source = source; }
		public String dumpPipeline() { return ""; }
		public void consume() { }
		public Future<?> consumeAsynchronously() { return null; }
		public void dispose() { }
		public void readFrom(DataInputStream in) { }
		public void writeTo(DataOutputStream out) { }
	}

	/** On a mux switch, a plain sink after a nested template gets the pipe of its own slot, in both split templates. */
	@Test
	public void splitTemplatesGiveAPlainSinkThePipeOfItsSlot() {
		IdentityReaderToWriterPipelineItemTemplate chars = new IdentityReaderToWriterPipelineItemTemplate();
		// Slot 0 holds a nested template with a sink of its own, so the switch has to handle a
		// template slot next to the plain sink in slot 1.
		chars.hookupSink(new RecordingSink());
		RecordingSink charSink = new RecordingSink();
		SplitReaderPipelineItemTemplate readerSplit = new SplitReaderPipelineItemTemplate(2);
		readerSplit.hookupSink(0, chars);
		readerSplit.hookupSink(1, charSink);
		// Called directly, with no faucet, to trigger the switch the template performs.
		readerSplit.handleMuxSwitch();
		// assertSame requires the very object that getSource returns for slot 1, not an equal one.
		assertSame(readerSplit.getSource(1, ContentType.CharStream), charSink.source);

		IdentityStreamToStreamPipelineItemTemplate bytes = new IdentityStreamToStreamPipelineItemTemplate();
		bytes.hookupSink(new RecordingSink());
		RecordingSink byteSink = new RecordingSink();
		SplitStreamPipelineItemTemplate streamSplit = new SplitStreamPipelineItemTemplate(2);
		streamSplit.hookupSink(0, bytes);
		streamSplit.hookupSink(1, byteSink);
		streamSplit.handleMuxSwitch();
		// The same check for the byte split, using the ByteStream content type.
		assertSame(streamSplit.getSource(1, ContentType.ByteStream), byteSink.source);
	}
}
