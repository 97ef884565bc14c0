/*
 * Each test builds a small process with Editing's create and connect helpers, which run the
 * editor's commands, sets file paths or script properties, and reloads it through save and load.
 * The checks then run on the loaded copy only. setUpExecution builds a runtime object for each
 * step, reached through getExecutionRepresentation. The tests check its type and how the runtime
 * objects are wired to each other, and where input files exist they call execute and compare the
 * output file. Files live in a per-test temporary folder.
 */
package com.selmevia.dist.proc.designer.model.pipeline;

import static com.selmevia.dist.proc.designer.model.Editing.connect;
import static com.selmevia.dist.proc.designer.model.Editing.create;
import static com.selmevia.dist.proc.designer.model.Editing.file;
import static com.selmevia.dist.proc.designer.model.Editing.find;
import static com.selmevia.dist.proc.designer.model.Editing.read;
import static com.selmevia.dist.proc.designer.model.Editing.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.Process;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.model.faucet.ReaderFaucet;
import com.selmevia.dist.proc.designer.model.faucet.ResultSetFaucet;
import com.selmevia.dist.proc.designer.model.faucet.StreamFaucet;
import com.selmevia.dist.proc.designer.model.sink.StreamSink;
import com.selmevia.dist.proc.designer.model.sink.WriterSink;
import com.selmevia.dist.proc.model.IFaucet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pipeline item families as the editor joins them: created and connected by the editor's
 * commands, saved and loaded, then set up (and run) as the editor's Run action does.
 */
public class PipelineItemStepsTest {

	/**
	 * Gives each test an empty folder for its input, script and output files, removed after the
	 * test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Joins the messages one per line, so a failing assertTrue shows every validation error at
	 * once.
	 */
	private static String messages(List<ValidationError> errors) {
		StringBuilder text = new StringBuilder();
		for (ValidationError error : errors) {
			text.append(error.getErrorMessage()).append('\n');
		}
		return text.toString();
	}

	@Test
	public void scriptItemTransformsBytesAfterSaveAndLoad() throws Exception {
		File in = file(folder.getRoot(), "in.txt", "abc");
		// The script maps each read buffer to its upper-case UTF-8 bytes and returns null when len
		// is 0 or less; with "abc" as input, out.txt should hold "ABC".
		File script = file(folder.getRoot(), "upper.js", "function transformBuffer(buf, off, len) {\n"
				+ "  return len <= 0 ? null : new java.lang.String(buf, off, len, 'UTF-8').toUpperCase().getBytes('UTF-8');\n}\n");
		File out = new File(folder.getRoot(), "out.txt");
		Process process = new Process();
		StreamFaucet faucet = create(process, new StreamFaucet());
		ByteTransformingPipelineItem item = create(process, new ByteTransformingPipelineItem());
		StreamSink sink = create(process, new StreamSink());
		faucet.setPropertyValue(StreamFaucet.SOURCE_PATH, in.getPath());
		item.setPropertyValue(ByteTransformingPipelineItem.SCRIPT, script.getPath());
		sink.setPropertyValue(StreamSink.TARGET_PATH, out.getPath());
		connect(faucet, item);
		connect(item, sink);

		// Only the loaded copy is checked and run, so every property set above must survive save
		// and load.
		Process loaded = reload(process);
		List<ValidationError> errors = loaded.validate();
		assertTrue(messages(errors), errors.isEmpty());
		// setUpExecution must run before execute and before any getExecutionRepresentation call,
		// since it builds the runtime objects those return.
		loaded.setUpExecution();
		assertTrue(find(loaded, ByteTransformingPipelineItem.class).getExecutionRepresentation()
				instanceof com.selmevia.dist.proc.pipeline.script.StreamToStreamPipelineItem);
		loaded.execute();
		assertEquals("ABC", read(out));
	}

	@Test
	public void identityItemCopiesCharacters() throws Exception {
		File in = file(folder.getRoot(), "in.txt", "line1\nline2\n");
		File out = new File(folder.getRoot(), "out.txt");
		Process process = new Process();
		ReaderFaucet faucet = create(process, new ReaderFaucet());
		IdentityReaderPipelineItem item = create(process, new IdentityReaderPipelineItem());
		WriterSink sink = create(process, new WriterSink());
		faucet.setPropertyValue(ReaderFaucet.SOURCE_PATH, in.getPath());
		sink.setPropertyValue(WriterSink.TARGET_PATH, out.getPath());
		connect(faucet, item);
		connect(item, sink);

		Process loaded = reload(process);
		// No validate call here: the identity item has no property of its own to set.
		loaded.setUpExecution();
		assertTrue(find(loaded, IdentityReaderPipelineItem.class).getExecutionRepresentation()
				instanceof com.selmevia.dist.proc.pipeline.IdentityReaderToWriterPipelineItem);
		loaded.execute();
		assertEquals("line1\nline2\n", read(out));
	}

	/**
	 * Nothing is executed: the data source name and query are only checked for surviving reload
	 * and for the runtime faucet type, so no database is opened.
	 */
	@Test
	public void resultSetItemsFeedPlainSinks() throws Exception {
		Process process = new Process();
		ResultSetFaucet faucet = create(process, new ResultSetFaucet());
		ResultSetToStreamPipelineItem item = create(process, new ResultSetToStreamPipelineItem());
		StreamSink sink = create(process, new StreamSink());
		faucet.setPropertyValue(ResultSetFaucet.DATA_SOURCE_NAME, "test");
		faucet.setPropertyValue(ResultSetFaucet.QUERY, "SELECT 1");
		connect(faucet, item);
		connect(item, sink);

		Process loaded = reload(process);
		ResultSetFaucet loadedFaucet = find(loaded, ResultSetFaucet.class);
		assertEquals("test", loadedFaucet.getPropertyValue(ResultSetFaucet.DATA_SOURCE_NAME));
		assertEquals("SELECT 1", loadedFaucet.getPropertyValue(ResultSetFaucet.QUERY));
		loaded.setUpExecution();
		IFaucet runtimeFaucet = (IFaucet) loadedFaucet.getExecutionRepresentation();
		assertTrue(runtimeFaucet instanceof com.selmevia.dist.proc.faucet.ResultSetFaucet);
		// The plain sink is hooked up as it is, not cast to a template.
		IFaucet runtimeItem = (IFaucet) find(loaded, ResultSetToStreamPipelineItem.class).getExecutionRepresentation();
		// The runtime faucet feeds the runtime item directly; the same object, not a wrapper.
		assertSame(runtimeItem, runtimeFaucet.getSink());
		assertSame(find(loaded, StreamSink.class).getExecutionRepresentation(), runtimeItem.getSink());
	}

	@Test
	public void splitItemCopiesCharactersToEachSink() throws Exception {
		File in = file(folder.getRoot(), "in.txt", "line1\nline2\n");
		Process process = new Process();
		ReaderFaucet faucet = create(process, new ReaderFaucet());
		SplitReaderPipelineItem split = create(process, new SplitReaderPipelineItem());
		faucet.setPropertyValue(ReaderFaucet.SOURCE_PATH, in.getPath());
		connect(faucet, split);
		List<File> outs = new ArrayList<File>();
		// Two sinks, writing out0.txt and out1.txt, each connected to the same split.
		for (int i = 0; i < 2; i++) {
			WriterSink sink = create(process, new WriterSink());
			outs.add(new File(folder.getRoot(), "out" + i + ".txt"));
			sink.setPropertyValue(WriterSink.TARGET_PATH, outs.get(i).getPath());
			connect(split, sink);
		}

		Process loaded = reload(process);
		SplitReaderPipelineItem loadedSplit = find(loaded, SplitReaderPipelineItem.class);
		// Both sink connections survive reload.
		assertEquals(2, loadedSplit.getSinkConnectionsSize());
		List<ValidationError> errors = loaded.validate();
		assertTrue(messages(errors), errors.isEmpty());
		loaded.setUpExecution();
		com.selmevia.dist.proc.model.ISplitPipelineItem runtimeSplit =
				(com.selmevia.dist.proc.model.ISplitPipelineItem) loadedSplit.getExecutionRepresentation();
		assertTrue(runtimeSplit instanceof com.selmevia.dist.proc.pipeline.SplitReaderPipelineItem);
		// Connection i in this list must match runtime sink i of the split, so the list order and
		// the index order agree.
		List<Connection> connections = loadedSplit.getCopyOfSinkConnections();
		for (int i = 0; i < 2; i++) {
			Object runtimeSink = ((WriterSink) connections.get(i).getSink()).getExecutionRepresentation();
			assertSame(runtimeSink, runtimeSplit.getSink(i));
		}
		// Each output file gets a full copy of the input, not a share of its lines.
		loaded.execute();
		for (File out : outs) {
			assertEquals("line1\nline2\n", read(out));
		}
	}
}
