/*
 * Tests the four zip mux sinks (stream, writer, XML and FOP), each behind a demux that feeds a
 * template and run through ProcessStreams.run. Every test then reads the zip back and checks that
 * each section became one entry, in order. The wiring is the same throughout: the template is
 * hooked to the sink, the demux is built with the template and hooked to it, and the faucet feeds
 * the demux. The public constants and the entries and texts helpers are shared with other tests.
 */
package com.selmevia.dist.proc.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.faucet.StreamFaucet;
import com.selmevia.dist.proc.faucet.XMLFaucet;
import com.selmevia.dist.proc.pipeline.IdentityReaderToWriterPipelineItemTemplate;
import com.selmevia.dist.proc.pipeline.IdentityStreamToStreamPipelineItemTemplate;
import com.selmevia.dist.proc.pipeline.MarkerReaderDemux;
import com.selmevia.dist.proc.pipeline.MarkerStreamDemux;
import com.selmevia.dist.proc.pipeline.XMLFilterDemuxPipelineItem;
import com.selmevia.dist.proc.pipeline.XMLFilterPipelineItemTemplate;
import com.selmevia.dist.proc.xml.XPathXMLMuxFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each zip mux sink behind a demux and a template, run through ProcessExecutor: every section
 * arrives, in order, as a zip entry of its own.
 */
public class ZipMuxSinksTest {

	/**
	 * Copies every attribute and node unchanged, so the entries show the fragments exactly as the
	 * demux cut them.
	 */
	public static final String IDENTITY_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
			+ "</xsl:stylesheet>";

	/**
	 * Puts the string value of the whole input into one block on a single A4 page, which is enough
	 * for FOP to render one document per fragment.
	 */
	public static final String FO_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
			+ " xmlns:fo='http://www.w3.org/1999/XSL/Format'><xsl:template match='/'><fo:root>"
			+ "<fo:layout-master-set><fo:simple-page-master master-name='A4' page-height='297mm' page-width='210mm'>"
			+ "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
			+ "<fo:page-sequence master-reference='A4'><fo:flow flow-name='xsl-region-body'>"
			+ "<fo:block><xsl:value-of select='.'/></fo:block></fo:flow></fo:page-sequence></fo:root>"
			+ "</xsl:template></xsl:stylesheet>";

	/**
	 * Each entry of an XML sink begins with this declaration. Other tests strip it before
	 * comparing.
	 */
	public static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Three items, which the XPath demux on /root/item cuts into four fragments.
	 */
	static final String ITEMS = "<root><item>a</item><item>b</item><item>c</item></root>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String file(String name, String text, Charset charset) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(charset));
		return file.getPath();
	}

	/** The entries of a zip, in the order written; their names must be entry0, entry1, ... */
	public static List<byte[]> entries(String zip) throws IOException {
		List<byte[]> entries = new ArrayList<byte[]>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Names must run entry0, entry1, ... in the order read, so a missing, extra or
				// reordered entry fails here.
				assertEquals("entry" + entries.size(), entry.getName());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the current entry, not at the end of the zip, so
				// this loop collects one entry at a time.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				entries.add(out.toByteArray());
			}
		} finally {
			// Closed in finally so that a failed name assertion does not leave the file open.
			in.close();
		}
		return entries;
	}

	public static List<String> texts(String zip, Charset charset) throws IOException {
		List<String> texts = new ArrayList<String>();
		for (byte[] entry : entries(zip)) {
			// Decoding must use the charset the sink wrote with; the writer test passes UTF-16BE.
			texts.add(new String(entry, charset));
		}
		return texts;
	}

	@Test
	public void streamZipMuxSinkTakesEachSectionOfAStreamDemux() throws Exception {
		String zip = new File(folder.getRoot(), "out.zip").getPath();
		IdentityStreamToStreamPipelineItemTemplate template = new IdentityStreamToStreamPipelineItemTemplate();
		template.hookupSink(new StreamZipMuxSink("zip", zip));
		MarkerStreamDemux demux = new MarkerStreamDemux("demux", template);
		demux.hookupSink(template);
		// The expected entries show the demux splitting at each | and dropping the marker itself.
		StreamFaucet faucet = new StreamFaucet("in", file("in.txt", "line1|line2|line3", StandardCharsets.UTF_8));
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(folder.getRoot(), faucet);

		assertEquals(log, Arrays.asList("line1", "line2", "line3"), texts(zip, StandardCharsets.UTF_8));
	}

	@Test
	public void writerZipMuxSinkWritesEachSectionOfAReaderDemuxInItsCharset() throws Exception {
		String zip = new File(folder.getRoot(), "out.zip").getPath();
		IdentityReaderToWriterPipelineItemTemplate template = new IdentityReaderToWriterPipelineItemTemplate();
		// The sink writes UTF-16BE, so the entries are decoded with that charset below. The é
		// checks that a non-ASCII character survives from the UTF-8 reader to the UTF-16BE writer.
		template.hookupSink(new WriterZipMuxSink("zip", "UTF-16BE", zip));
		MarkerReaderDemux demux = new MarkerReaderDemux("demux", template);
		demux.hookupSink(template);
		ReaderFaucet faucet = new ReaderFaucet("in", file("in.txt", "caf\u00e9 1|line2|line3", StandardCharsets.UTF_8), "UTF-8");
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(folder.getRoot(), faucet);

		assertEquals(log, Arrays.asList("caf\u00e9 1", "line2", "line3"), texts(zip, StandardCharsets.UTF_16BE));
	}

	@Test
	public void xmlZipMuxSinkTakesEachFragmentTheXPathDemuxCuts() throws Exception {
		String zip = new File(folder.getRoot(), "out.zip").getPath();
		XMLFilterPipelineItemTemplate template = new XMLFilterPipelineItemTemplate(file("identity.xsl", IDENTITY_XSL, StandardCharsets.UTF_8));
		template.hookupSink(new XMLZipMuxSink("zip", zip));
		// The filter cuts the XML stream after each /root/item element, and the demux passes each
		// piece on to the template.
		XMLFilterDemuxPipelineItem demux = new XMLFilterDemuxPipelineItem("demux", new XPathXMLMuxFilter("/root/item"), template);
		demux.hookupSink(template);
		XMLFaucet faucet = new XMLFaucet("in", file("in.xml", ITEMS, StandardCharsets.UTF_8));
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(folder.getRoot(), faucet);

		// The demux cuts after each closing item and reopens the ancestors; what follows the last
		// item is a fragment too. Each entry is a document of its own.
		assertEquals(log, Arrays.asList(
				DECLARATION + "<root fragment=\"1\"><item>a</item></root>",
				DECLARATION + "<root fragment=\"2\" continued=\"true\"><item>b</item></root>",
				DECLARATION + "<root fragment=\"3\" continued=\"true\"><item>c</item></root>",
				DECLARATION + "<root fragment=\"4\" continued=\"true\"/>"), texts(zip, StandardCharsets.UTF_8));
	}

	/** More sections than the demux queues (100) before the sink takes them. */
	@Test
	public void xpathDemuxOfManyRecordsGivesAnEntryEach() throws Exception {
		String zip = new File(folder.getRoot(), "out.zip").getPath();
		StringBuilder orders = new StringBuilder("<orders>");
		// 300 orders give 301 entries, as in the three-item test: one per order plus the fragment
		// after the last order.
		for (int i = 1; i <= 300; i++) {
			orders.append("<order>").append(i).append("</order>");
		}
		XMLFilterPipelineItemTemplate template = new XMLFilterPipelineItemTemplate(file("identity.xsl", IDENTITY_XSL, StandardCharsets.UTF_8));
		template.hookupSink(new XMLZipMuxSink("zip", zip));
		XMLFilterDemuxPipelineItem demux = new XMLFilterDemuxPipelineItem("demux", new XPathXMLMuxFilter("/orders/order"), template);
		demux.hookupSink(template);
		XMLFaucet faucet = new XMLFaucet("in", file("in.xml", orders.append("</orders>").toString(), StandardCharsets.UTF_8));
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(folder.getRoot(), faucet);

		List<String> texts = texts(zip, StandardCharsets.UTF_8);
		assertEquals(log, 301, texts.size());
		// Index 299 is the 300th entry, which holds the last order; index 300 is the trailing
		// fragment.
		assertTrue(texts.get(299), texts.get(299).contains("<order>300</order>"));
	}

	@Test
	public void fopZipMuxSinkRendersEachFragmentToADocumentOfItsOwn() throws Exception {
		String zip = new File(folder.getRoot(), "out.zip").getPath();
		XMLFilterPipelineItemTemplate template = new XMLFilterPipelineItemTemplate(file("fo.xsl", FO_XSL, StandardCharsets.UTF_8));
		template.hookupSink(new FOPZipMuxSink("zip", "application/pdf", zip));
		XMLFilterDemuxPipelineItem demux = new XMLFilterDemuxPipelineItem("demux", new XPathXMLMuxFilter("/root/item"), template);
		demux.hookupSink(template);
		XMLFaucet faucet = new XMLFaucet("in", file("in.xml", ITEMS, StandardCharsets.UTF_8));
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(folder.getRoot(), faucet);

		List<byte[]> pdfs = entries(zip);
		// Four entries: three items plus the trailing fragment, as in the XML test.
		assertEquals(log, 4, pdfs.size());
		for (byte[] pdf : pdfs) {
			// ISO-8859-1 maps each byte to one character, so the PDF header can be checked on
			// binary data.
			assertTrue(log, new String(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
		}
	}

	/** As a sink shipped to a cluster node: hooked to a clone, with no template behind it. */
	@Test
	public void fopZipMuxSinkWithACloneButNoTemplateEnds() throws Exception {
		String zip = new File(folder.getRoot(), "out.zip").getPath();
		FOPZipMuxSink sink = new FOPZipMuxSink("zip", "application/pdf", zip);
		// The anonymous template only claims to be a clone. The stylesheet path it names is never
		// written.
		sink.hookupFaucet(new XMLFilterPipelineItemTemplate("fo.xsl") {
			@Override
			public boolean isClone() {
				return true;
			}
		});
		sink.registerSource(null);

		// Expected to return rather than wait, leaving a zip with no entries.
		sink.consume();

		assertEquals(0, entries(zip).size());
	}
}
