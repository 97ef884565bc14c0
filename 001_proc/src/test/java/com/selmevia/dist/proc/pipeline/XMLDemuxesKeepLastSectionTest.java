/*
 * Feeds three-section input to three XML demuxes, one each for bytes, characters and lines. Each
 * test then checks that the zip holds one document per section, including the last section, which
 * the input leaves without a trailing separator. Every test calls template() before
 * assertEverySectionArrives, because template() sets the template and zip fields that the helper
 * uses.
 */
package com.selmevia.dist.proc.pipeline;

import static org.junit.Assert.assertEquals;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.faucet.StreamFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.ISimplePipelineItem;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.sink.XMLZipMuxSink;
import com.selmevia.dist.proc.sink.ZipMuxSinksTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stream, reader and line based XML demuxes each hand every section, the last one included,
 * to its own pipeline: one document per section in an XMLZipMuxSink, run through ProcessExecutor.
 */
public class XMLDemuxesKeepLastSectionTest {

	/**
	 * Expected section texts in order; each must arrive as its own result document.
	 */
	private static final List<String> SECTIONS = Arrays.asList("line1", "line2", "line3");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by template(); it is null until that method runs.
	 */
	private XMLFilterPipelineItemTemplate template;

	private String zip;

	/** The template, an identity stylesheet into the zip sink, that each demux is built on. */
	private ISinkTemplate template() throws Exception {
		File xsl = folder.newFile("identity.xsl");
		Files.write(xsl.toPath(), ZipMuxSinksTest.IDENTITY_XSL.getBytes(StandardCharsets.UTF_8));
		zip = new File(folder.getRoot(), "out.zip").getPath();
		template = new XMLFilterPipelineItemTemplate(xsl.getPath());
		template.hookupSink(new XMLZipMuxSink("zip", zip));
		return template;
	}

	private String input(String text) throws Exception {
		File in = folder.newFile("in.txt");
		Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return in.getPath();
	}

	/**
	 * Hooks the demux to the template and the faucet to the demux, runs the pipeline, then
	 * compares the zip's entry texts with one declaration plus a result element per section, in
	 * order.
	 */
	private void assertEverySectionArrives(IFaucet faucet, ISimplePipelineItem demux) throws Exception {
		demux.hookupSink(template);
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(folder.getRoot(), faucet);

		List<String> expected = new ArrayList<String>();
		for (String section : SECTIONS) {
			expected.add(ZipMuxSinksTest.DECLARATION + "<result>" + section + "</result>");
		}
		assertEquals(log, expected, ZipMuxSinksTest.texts(zip, StandardCharsets.UTF_8));
	}

	@Test
	public void streamToXMLDemux() throws Exception {
		ISimplePipelineItem demux = new NewlineStreamToXMLDemux("demux", template());
		// There is no trailing newline, so line3 ends the input with no separator after it.
		assertEverySectionArrives(new StreamFaucet("in", input("line1\nline2\nline3")), demux);
	}

	@Test
	public void readerToXMLDemux() throws Exception {
		ISimplePipelineItem demux = new NewlineReaderToXMLDemux("demux", template());
		assertEverySectionArrives(new ReaderFaucet("in", input("line1\nline2\nline3"), "UTF-8"), demux);
	}

	@Test
	public void lineBasedReaderToXMLDemux() throws Exception {
		ISimplePipelineItem demux = new SeparatorLineToXMLDemux("demux", template());
		// SeparatorLineToXMLDemux drops the -- lines, so the expected sections are the same as in
		// the other two tests.
		assertEverySectionArrives(new ReaderFaucet("in", input("line1\n--\nline2\n--\nline3"), "UTF-8"), demux);
	}
}
