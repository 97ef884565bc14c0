/*
 * Tests that turn the rows of an SQL query into XML and run each pipeline end to end with
 * ProcessStreams.run against a table rebuilt before every test. Each test wires a ResultSetFaucet
 * into an XML-producing item and a sink, runs the faucet, parses the output with DOM and checks
 * values by XPath. The table and NAMES must stay in step, because the assertions take row id n to
 * hold NAMES[n-1]. One test skips the run and instead gives the XML item a proxy result set that
 * fails on every call.
 */
package com.selmevia.dist.proc.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ResultSetFaucet;
import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.sink.XMLSink;
import com.selmevia.dist.proc.sink.XMLZipMuxSink;
import com.selmevia.dist.proc.util.DataSourceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

	/**
	 * Ordering by id makes row order match NAMES, so the nth row element or zip entry is checked
	 * against index n-1.
	 */
	private static final String QUERY = "SELECT id, name FROM rs_people ORDER BY id";

	/**
	 * The names include an ampersand and angle brackets, so the assertions also check that markup
	 * characters come back intact after escaping and parsing.
	 */
	private static final String[] NAMES = { "Ann & Bob", "<Carl>", "Dora" };

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Runs before every test, so each test starts from exactly three rows. Dropping the table
	 * first also undoes the columns and the fourth row that nullColumnsGiveEmptyElements adds.
	 */
	@Before
	public void insertRows() throws Exception {
		try (Connection c = DataSourceManager.getInstance().getDataSource("xform").getConnection();
				Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS rs_people");
			s.execute("CREATE TABLE rs_people (id INT PRIMARY KEY, name VARCHAR(40))");
			// Bound parameters pass the markup characters in the names without any SQL quoting.
			try (PreparedStatement insert = c.prepareStatement("INSERT INTO rs_people (id, name) VALUES (?, ?)")) {
				for (int i = 0; i < NAMES.length; i++) {
					// Ids start at 1, so NAMES[0] gets id 1, which matches the count attribute and
					// the row positions used in the assertions.
					insert.setInt(1, i + 1);
					insert.setString(2, NAMES[i]);
					insert.executeUpdate();
				}
			}
		}
	}

	/**
	 * The default factory is not namespace-aware, which fits the unprefixed names in every XPath
	 * expression here.
	 */
	private static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Always returns a string: count() comes back as text such as "3", and a path to a missing or
	 * empty element gives "", which the null-column test relies on.
	 */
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
		// The output file is read only after the run returns.
		ProcessStreams.run(dir.getRoot(), faucet);

		Document doc = parse(Files.readAllBytes(out.toPath()));
		assertEquals("3", xpath(doc, "count(/result/row)"));
		for (int i = 0; i < NAMES.length; i++) {
			// Picks a row by its count attribute rather than its position. For i = 0 the path is
			// /result/row[@count='1'], which must hold id 1 and NAMES[0].
			String row = "/result/row[@count='" + (i + 1) + "']";
			assertEquals(String.valueOf(i + 1), xpath(doc, row + "/id"));
			assertEquals(NAMES[i], xpath(doc, row + "/name"));
		}
	}

	@Test
	public void nullColumnsGiveEmptyElements() throws Exception {
		try (Connection c = DataSourceManager.getInstance().getDataSource("xform").getConnection();
				Statement s = c.createStatement()) {
			// One query then covers the formatting of a date, a datetime and a binary value.
			s.execute("ALTER TABLE rs_people ADD COLUMN born DATE, ADD COLUMN seen DATETIME, ADD COLUMN photo VARBINARY(8)");
			s.execute("UPDATE rs_people SET born = '2001-02-03', seen = '2001-02-03 04:05:06', photo = x'00ff' WHERE id = 1");
			// Row 4 has a null name, and because the added columns were given no value, its born,
			// seen and photo are null as well.
			s.execute("INSERT INTO rs_people (id, name) VALUES (4, NULL)");
		}
		File out = new File(dir.getRoot(), "out.xml");
		ResultSetFaucet faucet = new ResultSetFaucet("db", "xform", "SELECT id, name, born, seen, photo FROM rs_people ORDER BY id");
		ResultSetToXMLPipelineItem item = new ResultSetToXMLPipelineItem("xml");
		faucet.hookupSink(item);
		item.hookupSink(new XMLSink("file", out.getPath()));
		// The returned log becomes the message of the first assertion, so a failed run shows its
		// output.
		String log = ProcessStreams.run(dir.getRoot(), faucet);

		Document doc = parse(Files.readAllBytes(out.toPath()));
		assertEquals(log, "4", xpath(doc, "count(/result/row)"));
		// Expects the date in day/month/year order, the datetime with hh:mm:ss after a space, and
		// the two binary bytes as lower-case hex.
		assertEquals("03/02/2001|03/02/2001 04:05:06|00ff", xpath(doc, "concat(/result/row[1]/born, '|', /result/row[1]/seen, '|', /result/row[1]/photo)"));
		// The null columns must read as empty text, so the id followed by three empty values gives
		// "4|||".
		assertEquals("4|||", xpath(doc, "concat(/result/row[4]/id, '|', /result/row[4]/name, '|', /result/row[4]/born, '|', /result/row[4]/photo)"));
	}

	@Test(expected = XformationException.class)
	public void readerThatCannotBeBuiltThrows() {
		// A result set whose metadata cannot be read, as when the connection is lost
		final Object broken = Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> {
					// Every proxied method throws, getMetaData included, so the first call the
					// item makes on the result set fails.
					throw new SQLException("Connection lost");
				});
		// Overriding getSource hands the proxy to the item in place of a live query result.
		ResultSetFaucet faucet = new ResultSetFaucet("db", "xform", QUERY) {
			@Override
			public Object getSource(ContentType contentType) {
				return broken;
			}
		};
		ResultSetToXMLPipelineItem item = new ResultSetToXMLPipelineItem("xml");
		faucet.hookupSink(item);
		// Builds the item's XML source directly; this call is where the expected
		// XformationException must come from.
		item.getSource(ContentType.XML);
	}

	@Test
	public void oneZipEntryPerRow() throws Exception {
		File xsl = dir.newFile("person.xsl");
		// The stylesheet matches /result and copies row/id and row/name, so each document it
		// receives is expected to hold a single row.
		Files.write(xsl.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/result'><person id='{row/id}'><xsl:value-of select='row/name'/></person>"
				+ "</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		File zip = new File(dir.getRoot(), "out.zip");
		XMLFilterPipelineItemTemplate template = new XMLFilterPipelineItemTemplate(xsl.getPath());
		template.hookupSink(new XMLZipMuxSink("zip", zip.getPath()));
		// The template is passed to the demux's constructor and is also hooked as its sink; the
		// test sets up both.
		ResultSetToXMLDemuxPipelineItem demux = new ResultSetToXMLDemuxPipelineItem("demux", template);
		demux.hookupSink(template);
		ResultSetFaucet faucet = new ResultSetFaucet("db", "xform", QUERY);
		faucet.hookupSink(demux);
		ProcessStreams.run(dir.getRoot(), faucet);

		// Entries are read in order: entry i must carry id i+1 and NAMES[i], and no fourth entry
		// may follow.
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (int i = 0; i < NAMES.length; i++) {
				ZipEntry entry = in.getNextEntry();
				Document doc = parse(in.readAllBytes());
				// The entry name serves as the failure message.
				assertEquals(entry.getName(), String.valueOf(i + 1), xpath(doc, "/person/@id"));
				assertEquals(NAMES[i], xpath(doc, "/person"));
			}
			assertNull(in.getNextEntry());
		}
	}
}
