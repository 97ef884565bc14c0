/*
 * Sections cut by a demux run as cluster tasks between a pair of task boundaries, tested for byte,
 * character and XML data. A second JVM running ClusterNode is started once for the class and
 * killed after it; startup polls that node's log for its first view. Each test wires demux ->
 * start boundary -> optional item -> end boundary -> mux sink, with the start boundary also passed
 * to the demux as its template. It then runs the faucet through ProcessStreams.run and checks that
 * the mux output holds every section in input order.
 */
package com.selmevia.dist.proc.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.cluster.ClusterNode;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.faucet.StreamFaucet;
import com.selmevia.dist.proc.faucet.XMLFaucet;
import com.selmevia.dist.proc.sink.StreamMuxSink;
import com.selmevia.dist.proc.sink.WriterMuxSink;
import com.selmevia.dist.proc.sink.XMLZipMuxSink;
import com.selmevia.dist.proc.xml.XPathXMLMuxFilter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A demux hands each section to a pair of task boundaries: the part between them runs as a cluster
 * task and the section's data crosses their sockets. The cluster is the one a user runs on this
 * machine (JGroups on loopback): a ClusterNode started as the README does, plus the node that the
 * ProcessExecutor JVM starts itself, so the sections are shared between the two JVMs.
 */
public class TaskBoundaryTemplateTest {

	/**
	 * Folder for the whole class, so the node's config and log outlive single tests.
	 */
	@ClassRule
	public static TemporaryFolder nodeDir = new TemporaryFolder();

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The external node process; it is started in startClusterNode and killed in stopClusterNode.
	 */
	private static Process node;

	@BeforeClass
	public static void startClusterNode() throws Exception {
		// Logging on, so that the node's log tells when it has joined (its first view).
		File config = nodeDir.newFile("log4j.properties");
		// The root logger at WARN keeps the log short, and INFO is enabled only for ClusterNode so
		// that its view-change line is written.
		Files.write(config.toPath(), ("log4j.rootLogger=WARN, A\nlog4j.logger." + ClusterNode.class.getName() + "=INFO\n"
				+ "log4j.appender.A=org.apache.log4j.ConsoleAppender\nlog4j.appender.A.layout=org.apache.log4j.SimpleLayout\n").getBytes());
		File log = nodeDir.newFile("node.log");
		node = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djgroups.bind_addr=127.0.0.1", "-Djava.net.preferIPv4Stack=true", "-Dlog4j.configuration=" + config.toURI(),
				"-cp", System.getProperty("java.class.path"), ClusterNode.class.getName())
				.directory(nodeDir.getRoot()).redirectErrorStream(true).redirectOutput(log).start();
		// Polls every 100 ms for up to 300 tries, about 30 seconds in all. If no view has appeared
		// by then, the loop simply ends and the tests go ahead.
		for (int i = 0; i < 300 && !new String(Files.readAllBytes(log.toPath())).contains("Cluster view has changed"); i++) {
			// Stops waiting at once, with a failure, if the node process has exited.
			assertTrue("ClusterNode ended", node.isAlive());
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopClusterNode() {
		// Kills the node without a shutdown; its log stays in the class folder until the rule
		// deletes that folder.
		node.destroyForcibly();
	}

	/**
	 * TemporaryFolder.newFile throws if the name already exists, so each test may call this only
	 * once.
	 */
	private File input(String text) throws Exception {
		File in = dir.newFile("in");
		Files.write(in.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return in;
	}

	@Test
	public void streamSectionsRunAsClusterTasks() throws Exception {
		File out = new File(dir.getRoot(), "out");
		StreamTaskBoundaryTemplate start = new StreamTaskBoundaryTemplate("start");
		IdentityStreamToStreamPipelineItemTemplate identity = new IdentityStreamToStreamPipelineItemTemplate();
		StreamTaskBoundaryTemplate end = new StreamTaskBoundaryTemplate("end");
		start.hookupSink(identity);
		identity.hookupSink(end);
		end.hookupSink(new StreamMuxSink("mux", out.getPath()));
		// The start boundary is both the demux's template and its sink.
		MarkerStreamDemux demux = new MarkerStreamDemux("demux", start);
		demux.hookupSink(start);
		// The expected output is this input with each '|' removed, so the markers are dropped and
		// the four sections are joined in order.
		StreamFaucet faucet = new StreamFaucet("in", input("one\n|two\n|three\n|four\n").getPath());
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(dir.getRoot(), faucet);
		assertEquals(log, "one\ntwo\nthree\nfour\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void readerSectionsRunAsClusterTasks() throws Exception {
		File out = new File(dir.getRoot(), "out");
		ReaderTaskBoundaryTemplate start = new ReaderTaskBoundaryTemplate("start");
		IdentityReaderToWriterPipelineItemTemplate identity = new IdentityReaderToWriterPipelineItemTemplate();
		ReaderTaskBoundaryTemplate end = new ReaderTaskBoundaryTemplate("end");
		start.hookupSink(identity);
		identity.hookupSink(end);
		// The input is UTF-8 while the mux writes ISO-8859-1, so é must be re-encoded as a single
		// byte; the output is read back with the same charset to check it.
		end.hookupSink(new WriterMuxSink("mux", out.getPath(), "ISO-8859-1"));
		MarkerReaderDemux demux = new MarkerReaderDemux("demux", start);
		demux.hookupSink(start);
		ReaderFaucet faucet = new ReaderFaucet("in", input("\u00e9in\n|zw\u00e9i\n|dr\u00e9i\n|v\u00e9r\n").getPath(), "UTF-8");
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(dir.getRoot(), faucet);
		assertEquals(log, "\u00e9in\nzw\u00e9i\ndr\u00e9i\nv\u00e9r\n",
				new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void xmlSectionsRunAsClusterTasks() throws Exception {
		File out = new File(dir.getRoot(), "out.zip");
		XMLTaskBoundaryTemplate start = new XMLTaskBoundaryTemplate("start");
		XMLTaskBoundaryTemplate end = new XMLTaskBoundaryTemplate("end");
		start.hookupSink(end);
		end.hookupSink(new XMLZipMuxSink("mux", out.getPath()));
		// The XPath filter makes each /list/item element a section.
		XMLFilterDemuxPipelineItem demux = new XMLFilterDemuxPipelineItem("demux", new XPathXMLMuxFilter("/list/item"), start);
		demux.hookupSink(start);
		XMLFaucet faucet = new XMLFaucet("in", input("<list><item n=\"1\">one</item><item n=\"2\">two</item>"
				+ "<item n=\"3\">three</item><item n=\"4\">four</item></list>").getPath());
		faucet.hookupSink(demux);

		String log = ProcessStreams.run(dir.getRoot(), faucet);
		List<String> entries = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(out)) {
			// Entries are collected in the zip's own order, and entry i must hold item i+1.
			for (ZipEntry entry : Collections.list(zip.entries())) {
				entries.add(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// One entry per item, in order (the XPath filter hands on the rest of the document after).
		String[] words = { "one", "two", "three", "four" };
		for (int i = 0; i < words.length; i++) {
			// Uses contains rather than equals, because an entry may hold more than its item; the
			// log and all entries form the failure message.
			assertTrue(log + entries, entries.get(i).contains("<item n=\"" + (i + 1) + "\">" + words[i] + "</item>"));
		}
	}
}
