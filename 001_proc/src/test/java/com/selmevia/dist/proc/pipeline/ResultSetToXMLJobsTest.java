package com.selmevia.dist.proc.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ResultSetFaucet;
import com.selmevia.dist.proc.sink.XMLSink;
import com.selmevia.dist.proc.sink.XMLZipMuxSink;
import com.selmevia.dist.proc.util.DataSourceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Jobs from a query on the local MariaDB data source "xform" (see datasources.properties) to XML,
 * run through ProcessExecutor.
 */
public class ResultSetToXMLJobsTest {

	private static final String QUERY = "SELECT id, name FROM rs_people ORDER BY id";

	private static final String[] NAMES = { "Ann & Bob", "<Carl>", "Dora" };

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void insertRows() throws Exception {
		try (Connection c = DataSourceManager.getInstance().getDataSource("xform").getConnection();
				Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS rs_people");
			s.execute("CREATE TABLE rs_people (id INT PRIMARY KEY, name VARCHAR(40))");
			try (PreparedStatement insert = c.prepareStatement("INSERT INTO rs_people (id, name) VALUES (?, ?)")) {
				for (int i = 0; i < NAMES.length; i++) {
					insert.setInt(1, i + 1);
					insert.setString(2, NAMES[i]);
					insert.executeUpdate();
				}
			}
		}
	}

	private static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml));
	}

	private static String xpath(Document doc, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
	}

	@Test
	public void queryToXMLFile() throws Exception {
		File out = new File(dir.getRoot(), "out.xml");
		ResultSetFaucet faucet = new ResultSetFaucet("db", "xform", QUERY);
		ResultSetToXMLPipelineItem item = new ResultSetToXMLPipelineItem("xml");
		faucet.hookupSink(item);
		item.hookupSink(new XMLSink("file", out.getPath()));
		ProcessStreams.run(dir.getRoot(), faucet);

		Document doc = parse(Files.readAllBytes(out.toPath()));
		assertEquals("3", xpath(doc, "count(/result/row)"));
		for (int i = 0; i < NAMES.length; i++) {
			String row = "/result/row[@count='" + (i + 1) + "']";
			assertEquals(String.valueOf(i + 1), xpath(doc, row + "/id"));
			assertEquals(NAMES[i], xpath(doc, row + "/name"));
		}
	}

	@Test
	public void oneZipEntryPerRow() throws Exception {
		File xsl = dir.newFile("person.xsl");
		Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/result'><person id='{row/id}'><xsl:value-of select='row/name'/></person>"
				+ "</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		File zip = new File(dir.getRoot(), "out.zip");
		XMLFilterPipelineItemTemplate template = new XMLFilterPipelineItemTemplate(xsl.getPath());
		template.hookupSink(new XMLZipMuxSink("zip", zip.getPath()));
		ResultSetToXMLDemuxPipelineItem demux = new ResultSetToXMLDemuxPipelineItem("demux", template);
		demux.hookupSink(template);
		ResultSetFaucet faucet = new ResultSetFaucet("db", "xform", QUERY);
		faucet.hookupSink(demux);
		ProcessStreams.run(dir.getRoot(), faucet);

		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (int i = 0; i < NAMES.length; i++) {
				ZipEntry entry = in.getNextEntry();
				Document doc = parse(in.readAllBytes());
				assertEquals(entry.getName(), String.valueOf(i + 1), xpath(doc, "/person/@id"));
				assertEquals(NAMES[i], xpath(doc, "/person"));
			}
			assertNull(in.getNextEntry());
		}
	}
}
