/*
 * Tests template steps placed after a demux item. Each test builds its chain with the editor's
 * commands through Editing and reloads it. One test checks the wiring between runtime objects
 * after setUpExecution, one validates a split template and deletes and restores it with
 * ProcessStepDeleteCommand, and one only validates an XML chain. No test calls execute.
 */
package com.selmevia.dist.proc.designer.model.template;

import static com.selmevia.dist.proc.designer.model.Editing.connect;
import static com.selmevia.dist.proc.designer.model.Editing.create;
import static com.selmevia.dist.proc.designer.model.Editing.file;
import static com.selmevia.dist.proc.designer.model.Editing.find;
import static com.selmevia.dist.proc.designer.model.Editing.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selmevia.dist.proc.designer.editor.command.ProcessStepDeleteCommand;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.Process;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.model.faucet.ReaderFaucet;
import com.selmevia.dist.proc.designer.model.faucet.StreamFaucet;
import com.selmevia.dist.proc.designer.model.faucet.XMLFaucet;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.StreamDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.XMLXPathDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.sink.StreamZipMuxSink;
import com.selmevia.dist.proc.designer.model.sink.WriterZipMuxSink;
import com.selmevia.dist.proc.designer.model.sink.XMLZipMuxSink;
import com.selmevia.dist.proc.model.IFaucet;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The template families under a demux, as the editor joins, saves, loads, validates, deletes and
 * sets them up.
 */
public class TemplateStepsTest {

	/**
	 * Holds the XML input file and the output path for the task boundary test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void demuxHandsScriptTemplateToItsPipelines() throws Exception {
		Process process = new Process();
		StreamFaucet faucet = create(process, new StreamFaucet());
		StreamDemuxPipelineItem demux = create(process, new StreamDemuxPipelineItem());
		ByteTransformingTemplate template = create(process, new ByteTransformingTemplate());
		StreamZipMuxSink sink = create(process, new StreamZipMuxSink());
		// A bare path string; the test only checks that it is saved and loaded unchanged, and the
		// script is never read.
		template.setPropertyValue(ByteTransformingTemplate.SCRIPT, "upper.js");
		connect(faucet, demux);
		connect(demux, template);
		connect(template, sink);

		Process loaded = reload(process);
		ByteTransformingTemplate loadedTemplate = find(loaded, ByteTransformingTemplate.class);
		assertEquals("upper.js", loadedTemplate.getPropertyValue(ByteTransformingTemplate.SCRIPT));
		loaded.setUpExecution();
		IFaucet runtimeDemux = (IFaucet) find(loaded, StreamDemuxPipelineItem.class).getExecutionRepresentation();
		assertTrue(runtimeDemux instanceof com.selmevia.dist.proc.pipeline.script.StreamDemuxPipelineItem);
		IFaucet runtimeTemplate = (IFaucet) loadedTemplate.getExecutionRepresentation();
		assertTrue(runtimeTemplate instanceof com.selmevia.dist.proc.pipeline.script.StreamToStreamPipelineItemTemplate);
		// The chain is one runtime object to the next: the demux's sink is the template and the
		// template's sink is the mux sink.
		assertSame(runtimeTemplate, runtimeDemux.getSink());
		assertSame(find(loaded, StreamZipMuxSink.class).getExecutionRepresentation(), runtimeTemplate.getSink());
	}

	@Test
	public void splitTemplateLoadsValidatesSetsUpAndDeletes() throws Exception {
		Process process = new Process();
		ReaderFaucet faucet = create(process, new ReaderFaucet());
		ReaderDemuxPipelineItem demux = create(process, new ReaderDemuxPipelineItem());
		SplitReaderTemplate split = create(process, new SplitReaderTemplate());
		connect(faucet, demux);
		connect(demux, split);
		// Two branches of split, identity and WriterZipMuxSink: 3 steps before the loop plus 2 × 2
		// gives 7 children.
		for (int i = 0; i < 2; i++) {
			// The runtime split hands each output to a template, which the mux sink then clones.
			IdentityReaderTemplate identity = create(process, new IdentityReaderTemplate());
			connect(split, identity);
			connect(identity, create(process, new WriterZipMuxSink()));
		}

		Process loaded = reload(process);
		SplitReaderTemplate loadedSplit = find(loaded, SplitReaderTemplate.class);
		ReaderDemuxPipelineItem loadedDemux = find(loaded, ReaderDemuxPipelineItem.class);
		assertSame(loadedSplit, loadedDemux.getSinkConnection().getSink());
		List<Connection> connections = loadedSplit.getCopyOfSinkConnections();
		assertEquals(2, connections.size());
		// The two connections lead to two distinct identity templates.
		assertNotSame(connections.get(0).getSink(), connections.get(1).getSink());
		// Errors on other steps are tolerated; only an error naming the split fails the test, with
		// its message shown.
		for (ValidationError error : loaded.validate()) {
			assertNotSame(error.getErrorMessage(), loadedSplit, error.getElement());
		}

		loaded.setUpExecution();
		com.selmevia.dist.proc.model.ISplitPipelineItem runtimeSplit =
				(com.selmevia.dist.proc.model.ISplitPipelineItem) loadedSplit.getExecutionRepresentation();
		// A split template set up in the process becomes a runtime template split, not a plain
		// split.
		assertTrue(runtimeSplit instanceof com.selmevia.dist.proc.pipeline.SplitReaderPipelineItemTemplate);
		for (int i = 0; i < 2; i++) {
			// The i-th saved connection's template is the split's i-th runtime sink.
			assertSame(((IdentityReaderTemplate) connections.get(i).getSink()).getExecutionRepresentation(), runtimeSplit.getSink(i));
		}

		// Runs the delete command directly on the loaded process, without a command stack.
		ProcessStepDeleteCommand delete = new ProcessStepDeleteCommand(loaded, loadedSplit);
		delete.execute();
		// Deleting the split leaves 7 − 1 = 6 children.
		assertEquals(6, loaded.getChildren().size());
		// All three of the split's links go: the incoming one from the demux and both outgoing
		// ones, on both ends of each.
		assertNull(loadedDemux.getSinkConnection());
		assertEquals(0, loadedSplit.getSinkConnectionsSize());
		assertNull(connections.get(0).getSink().getFaucetConnection());
		// Undo restores the incoming link and both outgoing ones.
		delete.undo();
		assertSame(loadedSplit, loadedDemux.getSinkConnection().getSink());
		assertEquals(2, loadedSplit.getSinkConnectionsSize());
	}

	/**
	 * Only validation runs here. The XPath "/a/b" selects the two b elements of the input, and two
	 * task boundary templates sit in a row between the demux and the mux sink.
	 */
	@Test
	public void taskBoundaryUnderXPathDemuxValidates() throws Exception {
		Process process = new Process();
		XMLFaucet faucet = create(process, new XMLFaucet());
		XMLXPathDemuxPipelineItem demux = create(process, new XMLXPathDemuxPipelineItem());
		XMLTaskBoundaryTemplate start = create(process, new XMLTaskBoundaryTemplate());
		XMLTaskBoundaryTemplate end = create(process, new XMLTaskBoundaryTemplate());
		XMLZipMuxSink sink = create(process, new XMLZipMuxSink());
		faucet.setPropertyValue(XMLFaucet.SOURCE_PATH, file(folder.getRoot(), "in.xml", "<a><b/><b/></a>").getPath());
		demux.setPropertyValue(XMLXPathDemuxPipelineItem.XPATH, "/a/b");
		sink.setPropertyValue(XMLZipMuxSink.TARGET_PATH, new File(folder.getRoot(), "out.zip").getPath());
		connect(faucet, demux);
		connect(demux, start);
		connect(start, end);
		connect(end, sink);

		List<ValidationError> errors = reload(process).validate();
		// On failure, the message shown is the first error's.
		assertTrue(errors.isEmpty() ? "" : errors.get(0).getErrorMessage(), errors.isEmpty());
	}
}
