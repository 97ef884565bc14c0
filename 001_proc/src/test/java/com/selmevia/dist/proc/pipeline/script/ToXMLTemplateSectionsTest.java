/*
 * Checks that a stream demux feeding a script-driven to-XML template, which ends in an XML zip mux
 * sink, writes one zip entry per input section, in input order. The faucet, demux, template and
 * sink are wired by hand and run through ProcessStreams.run. The zip's entries are then read back
 * with the ZipMuxSinksTest helpers.
 */
package com.selmevia.dist.proc.pipeline.script;

import static org.junit.Assert.assertEquals;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.StreamFaucet;
import com.selmevia.dist.proc.pipeline.MarkerStreamDemux;
import com.selmevia.dist.proc.sink.XMLZipMuxSink;
import com.selmevia.dist.proc.sink.ZipMuxSinksTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A demux -> to-XML template -> XML zip mux sink: each template clone reads its own section, although
 * the sink parses the clones only after the demux has switched on.
 */
public class ToXMLTemplateSectionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void everySectionBecomesItsOwnDocument() throws Exception {
		File script = folder.newFile("part.js");
		// The script turns each buffer slice it gets into one part element, holding that slice
		// decoded as UTF-8. The early return keeps an empty call from adding an empty part.
		Files.write(script.toPath(), ("function transformBuffer(buf, start, count, handler) {\n"
				+ "	if (count <= 0) return;\n"
				+ "	var chars = new java.lang.String(buf, start, count, 'UTF-8').toCharArray();\n"
				+ "	handler.startElement('', 'part', 'part', new org.xml.sax.helpers.AttributesImpl());\n"
				+ "	handler.characters(chars, 0, chars.length);\n"
				+ "	handler.endElement('', 'part', 'part');\n"
				+ "}\n").getBytes(StandardCharsets.UTF_8));
		File in = folder.newFile("in.txt");
		Files.write(in.toPath(), "ab|cd|ef".getBytes(StandardCharsets.UTF_8));
		String zip = new File(folder.getRoot(), "out.zip").getPath();
		// The same template instance is handed to the demux when it is built and is also hooked as
		// its sink.
		StreamToXMLPipelineItemTemplate template = new StreamToXMLPipelineItemTemplate("ECMAScript", script.getPath());
		MarkerStreamDemux demux = new MarkerStreamDemux("demux", template);
		StreamFaucet faucet = new StreamFaucet("in", in.getPath());
		faucet.hookupSink(demux);
		demux.hookupSink(template);
		template.hookupSink(new XMLZipMuxSink("out", zip));

		ProcessStreams.run(folder.getRoot(), faucet);

		List<String> parts = new ArrayList<String>();
		for (byte[] entry : ZipMuxSinksTest.entries(zip)) {
			// Stripping the declaration leaves only the element tree to compare. The expected text
			// shows that each part arrives wrapped in a result root.
			parts.add(new String(entry, StandardCharsets.UTF_8).replace(ZipMuxSinksTest.DECLARATION, ""));
		}
		assertEquals("[<result><part>ab</part></result>, <result><part>cd</part></result>, <result><part>ef</part></result>]",
				parts.toString());
	}
}
