/*
 * Runs each kind of script-driven pipeline item end to end with ProcessStreams.run, using
 * ECMAScript files that the tests write into the temporary folder. Each script defines the
 * function its item calls: transformBuffer for bytes and characters, transformLine for lines,
 * transformRow for rows, and shouldChangePipeline for demuxes. Scripts also handle being called
 * with a null line or a negative length; the template test's output shows such a call at the end
 * of each section. The last test checks that a missing or throwing function is reported in the
 * log.
 */
package com.selmevia.dist.proc.pipeline.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.faucet.ResultSetFaucet;
import com.selmevia.dist.proc.faucet.StreamFaucet;
import com.selmevia.dist.proc.pipeline.IdentityReaderToWriterPipelineItemTemplate;
import com.selmevia.dist.proc.pipeline.IdentityStreamToStreamPipelineItemTemplate;
import com.selmevia.dist.proc.sink.StreamMuxSink;
import com.selmevia.dist.proc.sink.StreamSink;
import com.selmevia.dist.proc.sink.WriterSink;
import com.selmevia.dist.proc.sink.WriterZipMuxSink;
import com.selmevia.dist.proc.sink.XMLSink;
import com.selmevia.dist.proc.util.DataSourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Script items run through ProcessExecutor, one kind each, on a script file and data the test
 * writes.
 */
public class ScriptPipelineItemsTest {

	/**
	 * Engine name given to every item; the scripts call Java classes such as java.lang.String and
	 * java.util.Arrays, so the engine must allow that.
	 */
	private static final String ENGINE = "ECMAScript";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 and returns its path, overwriting any existing file of that name.
	 */
	private String file(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private String out(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	@Test
	public void byteScriptReplacesBytes() throws Exception {
		// Replaces each comma (byte 44) with a semicolon (byte 59). Math.max turns a negative
		// length into an empty copy.
		String script = file("bytes.js", "function transformBuffer(buf, offset, length) {\n"
				+ "	var out = java.util.Arrays.copyOfRange(buf, offset, offset + Math.max(length, 0));\n"
				+ "	for (var i = 0; i < out.length; i++) if (out[i] == 44) out[i] = 59;\n"
				+ "	return out;\n"
				+ "}\n");
		StreamFaucet faucet = new StreamFaucet("in", file("in.txt", "a,b,c"));
		StreamToStreamPipelineItem item = new StreamToStreamPipelineItem("bytes", ENGINE, script);
		faucet.hookupSink(item);
		item.hookupSink(new StreamSink("out", out("out.txt")));

		ProcessStreams.run(folder.getRoot(), faucet);

		assertEquals("a;b;c", read(out("out.txt")));
	}

	@Test
	public void charScriptReturnsAString() throws Exception {
		// Wraps the Java string in a script String so that a regex replace can be used; a negative
		// length returns '' and adds nothing.
		String script = file("chars.js", "function transformBuffer(buf, offset, length) {\n"
				+ "	return length < 0 ? '' : String(new java.lang.String(buf, offset, length)).replace(/a/g, '4');\n"
				+ "}\n");
		ReaderFaucet faucet = new ReaderFaucet("in", file("in.txt", "banana"), "UTF-8");
		ReaderToWriterPipelineItem item = new ReaderToWriterPipelineItem("chars", ENGINE, script);
		faucet.hookupSink(item);
		item.hookupSink(new WriterSink("out", out("out.txt"), "UTF-8"));

		ProcessStreams.run(folder.getRoot(), faucet);

		assertEquals("b4n4n4", read(out("out.txt")));
	}

	@Test
	public void lineScriptUpperCasesLines() throws Exception {
		// Every returned line ends in a newline, so "one\ntwo" becomes "ONE\nTWO\n", with a final
		// newline the input lacked; a null line returns '' and adds nothing.
		String script = file("lines.js", "function transformLine(line) {\n"
				+ "	return line == null ? '' : line.toUpperCase() + '\\n';\n"
				+ "}\n");
		ReaderFaucet faucet = new ReaderFaucet("in", file("in.txt", "one\ntwo"), "UTF-8");
		LineBasedReaderToWriterPipelineItem item = new LineBasedReaderToWriterPipelineItem("lines", ENGINE, script);
		faucet.hookupSink(item);
		item.hookupSink(new WriterSink("out", out("out.txt"), "UTF-8"));

		ProcessStreams.run(folder.getRoot(), faucet);

		assertEquals("ONE\nTWO\n", read(out("out.txt")));
	}

	/**
	 * Rows of a query on the MariaDB data source "xform" (datasources.properties).
	 */
	@Test
	public void rowScriptWritesCSV() throws Exception {
		// The table is rebuilt on every run, so the query sees exactly the two rows.
		try (Connection c = DataSourceManager.getInstance().getDataSource("xform").getConnection();
				Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS script_rows");
			s.execute("CREATE TABLE script_rows (id INT PRIMARY KEY, name VARCHAR(40))");
			s.execute("INSERT INTO script_rows VALUES (1, 'Ann'), (2, 'Bob')");
		}
		// Each row writes its own CSV line to the byte stream as UTF-8 bytes, and the function
		// returns nothing.
		String script = file("rows.js", "function transformRow(resultSet, stream) {\n"
				+ "	var line = resultSet.getInt('id') + ',' + resultSet.getString('name') + '\\n';\n"
				+ "	stream.write(new java.lang.String(line).getBytes('UTF-8'));\n"
				+ "}\n");
		ResultSetFaucet faucet = new ResultSetFaucet("db", "xform", "SELECT id, name FROM script_rows ORDER BY id");
		ResultSetToStreamPipelineItem item = new ResultSetToStreamPipelineItem("rows", ENGINE, script);
		faucet.hookupSink(item);
		item.hookupSink(new StreamSink("out", out("out.csv")));

		ProcessStreams.run(folder.getRoot(), faucet);

		assertEquals("1,Ann\n2,Bob\n", read(out("out.csv")));
	}

	@Test
	public void toXMLScriptWritesAnElementPerLine() throws Exception {
		// Emits one line element per non-null line through the SAX handler; the expected output
		// shows the item wraps these in a result root.
		String script = file("xml.js", "function transformLine(line, handler) {\n"
				+ "	if (line == null) return;\n"
				+ "	var chars = new java.lang.String(line).toCharArray();\n"
				+ "	handler.startElement('', 'line', 'line', new org.xml.sax.helpers.AttributesImpl());\n"
				+ "	handler.characters(chars, 0, chars.length);\n"
				+ "	handler.endElement('', 'line', 'line');\n"
				+ "}\n");
		ReaderFaucet faucet = new ReaderFaucet("in", file("in.txt", "alpha\nbeta\n"), "UTF-8");
		LineBasedReaderToXMLPipelineItem item = new LineBasedReaderToXMLPipelineItem("xml", ENGINE, script);
		faucet.hookupSink(item);
		item.hookupSink(new XMLSink("out", out("out.xml")));

		ProcessStreams.run(folder.getRoot(), faucet);

		// endsWith skips whatever declaration comes before the root.
		assertTrue(read(out("out.xml")).endsWith("<result><line>alpha</line><line>beta</line></result>"));
	}

	/**
	 * A marker line starts a new section and is itself left out.
	 */
	@Test
	public void demuxScriptStartsASectionAtEachMarkerLine() throws Exception {
		// change records whether the latest line starts with ==. shouldChangePipeline returns that
		// value and clears it, so a second call before the next line returns false. A marker line
		// returns '', so it is left out of the output.
		String script = file("demux.js", "var change = false;\n"
				+ "function transformLine(line) {\n"
				+ "	change = line != null && line.indexOf('==') == 0;\n"
				+ "	return line == null || change ? '' : line + '\\n';\n"
				+ "}\n"
				+ "function shouldChangePipeline() { var c = change; change = false; return c; }\n");
		// a1 and a2 form the first section, ==B starts the second with b1, and ==C starts the
		// third with c1.
		ReaderFaucet faucet = new ReaderFaucet("in", file("in.txt", "a1\na2\n==B\nb1\n==C\nc1\n"), "UTF-8");
		IdentityReaderToWriterPipelineItemTemplate template = new IdentityReaderToWriterPipelineItemTemplate();
		LineBasedReaderDemuxPipelineItem demux = new LineBasedReaderDemuxPipelineItem("demux", template, ENGINE, script);
		faucet.hookupSink(demux);
		// The template is both the demux's constructor argument and its sink.
		demux.hookupSink(template);
		template.hookupSink(new WriterZipMuxSink("out", "UTF-8", out("out.zip")));

		ProcessStreams.run(folder.getRoot(), faucet);

		List<String> sections = new ArrayList<String>();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(out("out.zip")));
		// Reads each entry fully before moving on; the three sections must arrive as three entries
		// in order.
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			sections.add(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
		zip.close();
		assertEquals("[a1\na2\n, b1\n, c1\n]", sections.toString());
	}

	/**
	 * A byte demux cuts sections at '|'; every section runs through its own clone of the script
	 * template, which upper-cases and ends its section with '#'.
	 */
	@Test
	public void templateClonesRunTheTemplateScript() throws Exception {
		// pending holds the text after the last '|' seen. Each call appends the new bytes, returns
		// the text before the first '|', keeps the rest and sets change if a '|' was found. If all
		// of "ab|cd|ef" arrives in one call, that call returns ab and keeps cd|ef.
		String demuxScript = file("demux.js", "var pending = '', change = false;\n"
				+ "function transformBuffer(buf, start, length) {\n"
				+ "	if (length > 0) pending += new java.lang.String(buf, start, length, 'UTF-8');\n"
				+ "	var i = pending.indexOf('|');\n"
				+ "	var out = i < 0 ? pending : pending.substring(0, i);\n"
				+ "	pending = i < 0 ? '' : pending.substring(i + 1);\n"
				+ "	change = i >= 0;\n"
				+ "	return new java.lang.String(out).getBytes('UTF-8');\n"
				+ "}\n"
				+ "function shouldChangePipeline() { return change; }\n");
		// Upper-cases each chunk and returns '#' for a negative length, so every section ends with
		// # in the output.
		String templateScript = file("template.js", "function transformBuffer(buf, offset, length) {\n"
				+ "	var text = length < 0 ? '#' : new java.lang.String(buf, offset, length, 'UTF-8').toUpperCase();\n"
				+ "	return new java.lang.String(text).getBytes('UTF-8');\n"
				+ "}\n");
		StreamFaucet faucet = new StreamFaucet("in", file("in.txt", "ab|cd|ef"));
		StreamToStreamPipelineItemTemplate template = new StreamToStreamPipelineItemTemplate(ENGINE, templateScript);
		StreamDemuxPipelineItem demux = new StreamDemuxPipelineItem("demux", template, ENGINE, demuxScript);
		faucet.hookupSink(demux);
		demux.hookupSink(template);
		template.hookupSink(new StreamMuxSink("out", out("out.txt")));

		ProcessStreams.run(folder.getRoot(), faucet);

		// Three sections, each upper-cased and closed by #, joined in order by the mux sink.
		assertEquals("AB#CD#EF#", read(out("out.txt")));
	}

	/**
	 * A script item or demux whose function is missing or throws ends its output: the run shows
	 * why and ends.
	 */
	@Test
	public void failingScriptsAreShownAndTheRunEnds() throws Exception {
		// Defines only somethingElse, so the transformLine function the line item calls does not
		// exist.
		String script = file("empty.js", "function somethingElse(line) { return line; }\n");
		ReaderFaucet faucet = new ReaderFaucet("in", file("in.txt", "a\nb\n"), "UTF-8");
		LineBasedReaderToWriterPipelineItem item = new LineBasedReaderToWriterPipelineItem("lines", ENGINE, script);
		faucet.hookupSink(item);
		item.hookupSink(new WriterSink("out", out("out.txt"), "UTF-8"));

		String log = ProcessStreams.run(folder.getRoot(), faucet);
		// The message must name both the script path and the missing function.
		assertTrue(log, log.contains("Script '" + script + "' has no function transformLine"));

		// Second case: the function exists but throws, this time inside a demux rather than an
		// item.
		String throwing = file("throwing.js", "function transformBuffer(buf, offset, length) { throw 'boom'; }\n");
		StreamFaucet bytes = new StreamFaucet("in", file("in.bin", "ab|cd"));
		IdentityStreamToStreamPipelineItemTemplate template = new IdentityStreamToStreamPipelineItemTemplate();
		StreamDemuxPipelineItem demux = new StreamDemuxPipelineItem("demux", template, ENGINE, throwing);
		bytes.hookupSink(demux);
		demux.hookupSink(template);
		template.hookupSink(new StreamMuxSink("out", out("out.bin")));

		log = ProcessStreams.run(folder.getRoot(), bytes);
		// The message must name the failing function and the script path.
		assertTrue(log, log.contains("Function transformBuffer of script '" + throwing + "' failed"));
	}
}
