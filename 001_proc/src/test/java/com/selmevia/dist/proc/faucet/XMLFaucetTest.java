/*
 * Each run builds a chain of XML file faucet, stylesheet item and sink. ProcessStreams then
 * executes it in a separate JVM and returns that JVM's output. The log is passed as each
 * assertion's message, so a failure shows what the executor printed. The last test runs in-process
 * and only checks that hooking is refused.
 */
package com.selmevia.dist.proc.faucet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.pipeline.XMLFilterPipelineItem;
import com.selmevia.dist.proc.sink.FOPSink;
import com.selmevia.dist.proc.sink.StreamSink;
import com.selmevia.dist.proc.sink.XMLSink;
import com.selmevia.dist.proc.sink.ZipMuxSinksTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An XML file as a faucet, through a stylesheet into an XML file and into a PDF, run through
 * ProcessExecutor; and the check that keeps a sink of another content type off it.
 */
public class XMLFaucetTest {

	private static final String ORDER = "<order><line qty='2'>pen</line><line qty='1'>ink</line></order>";

	private static final String SUMMARY_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:template match='/order'><summary><lines><xsl:value-of select='count(line)'/></lines>"
			+ "<total><xsl:value-of select='sum(line/@qty)'/></total></summary></xsl:template>"
			+ "</xsl:stylesheet>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String file(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * Only the faucet at the head is handed to ProcessStreams; the stylesheet item and the sink
	 * are reached through the hookups made here.
	 */
	private String run(String stylesheet, ISink sink) throws Exception {
		XMLFaucet faucet = new XMLFaucet("in", file("order.xml", ORDER));
		XMLFilterPipelineItem xslt = new XMLFilterPipelineItem("xslt", file("style.xsl", stylesheet));
		faucet.hookupSink(xslt);
		xslt.hookupSink(sink);
		return ProcessStreams.run(folder.getRoot(), faucet);
	}

	@Test
	public void stylesheetIntoXMLSink() throws Exception {
		File out = new File(folder.getRoot(), "summary.xml");

		String log = run(SUMMARY_XSL, new XMLSink("out", out.getPath()));

		assertEquals(log, ZipMuxSinksTest.DECLARATION + "<summary><lines>2</lines><total>3</total></summary>",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void stylesheetIntoFOPSinkGivesAPdf() throws Exception {
		File out = new File(folder.getRoot(), "order.pdf");

		String log = run(ZipMuxSinksTest.FO_XSL, new FOPSink("out", "application/pdf", out.getPath()));

		// ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as a string
		// without decoding errors.
		String pdf = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
		// A PDF file starts with a "%PDF-" header and ends with a "%%EOF" trailer, so both checks
		// together catch a truncated file.
		assertTrue(log, pdf.startsWith("%PDF-"));
		assertTrue(log, pdf.trim().endsWith("%%EOF"));
	}

	@Test
	public void sinkOfAnotherContentTypeIsRefused() throws Exception {
		XMLFaucet faucet = new XMLFaucet("in", file("order.xml", ORDER));
		try {
			faucet.hookupSink(new StreamSink("bytes", new File(folder.getRoot(), "out.bin").getPath()));
			fail("a byte stream sink was hooked to an XML faucet");
		} catch (IllegalArgumentException e) {
			assertEquals("Sink 'bytes' must support the XML content type.", e.getMessage());
		}
		// The refused hookup must leave the faucet without any sink, not half attached.
		assertNull(faucet.getSink());
	}
}
