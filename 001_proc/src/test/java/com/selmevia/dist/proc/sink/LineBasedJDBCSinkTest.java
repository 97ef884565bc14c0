/*
 * Runs the LinesToTableSink test subclass through ProcessStreams.run against the data source named
 * xform, and checks that every line of a file lands as a row, in file order. A second test gives
 * an unknown data source name and expects the XformationException from consume to carry the lookup
 * failure as its cause. The first test needs that data source to be reachable, since it creates
 * and reads its table directly.
 */
package com.selmevia.dist.proc.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selmevia.dist.proc.ProcessStreams;
import com.selmevia.dist.proc.faucet.ReaderFaucet;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.DataSourceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JDBC sinks on the local MariaDB data source "xform" (see datasources.properties).
 */
public class LineBasedJDBCSinkTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesTheLinesOfAFileIntoATable() throws Exception {
		// The apostrophe, angle brackets, ampersand and empty line check that text is stored
		// verbatim and that an empty line still yields a row.
		List<String> lines = Arrays.asList("first", "it's <second> & last", "");
		File in = dir.newFile("in.txt");
		// Joining and then appending a newline gives "first\nit's <second> & last\n\n", so the
		// empty third line is still terminated.
		Files.write(in.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
		try (Connection c = DataSourceManager.getInstance().getDataSource("xform").getConnection();
				Statement s = c.createStatement()) {
			// Dropping the table first keeps rows from earlier runs out of the result. The
			// auto-increment key n records insertion order for the ORDER BY below.
			s.execute("DROP TABLE IF EXISTS sink_lines");
			s.execute("CREATE TABLE sink_lines (n INT AUTO_INCREMENT PRIMARY KEY, line VARCHAR(100))");
		}

		ReaderFaucet faucet = new ReaderFaucet("file", in.getPath(), "UTF-8");
		faucet.hookupSink(new LinesToTableSink("table", "xform"));
		ProcessStreams.run(dir.getRoot(), faucet);

		List<String> stored = new ArrayList<String>();
		try (Connection c = DataSourceManager.getInstance().getDataSource("xform").getConnection();
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT line FROM sink_lines ORDER BY n")) {
			while (rs.next())
				stored.add(rs.getString(1));
		}
		assertEquals(lines, stored);
	}

	@Test
	public void unknownDataSourceName() throws Exception {
		File in = dir.newFile("in.txt");
		LinesToTableSink sink = new LinesToTableSink("table", "nosuch");
		new ReaderFaucet("file", in.getPath(), "UTF-8").hookupSink(sink);
		try {
			// Called directly, without a run, so the data source lookup is what fails.
			sink.consume();
			fail();
		} catch (XformationException e) {
			assertEquals("Unknown data source: nosuch", e.getCause().getMessage());
		}
	}
}
