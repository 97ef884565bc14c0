package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.XformationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Test subclass of the abstract LineBasedJDBCSink, as a library caller writes one: each line
 * becomes a row of the table sink_lines. Public and top level, since ProcessExecutor loads it by name.
 */
public class LinesToTableSink extends LineBasedJDBCSink {

	public LinesToTableSink() {
	}

	public LinesToTableSink(String id, String dataSourceName) {
		super(id, dataSourceName);
	}

	@Override
	public void transformLine(Connection connection, String line) {
		try (PreparedStatement insert = connection.prepareStatement("INSERT INTO sink_lines (line) VALUES (?)")) {
			insert.setString(1, line);
			insert.executeUpdate();
		} catch (SQLException e) {
			throw new XformationException("Unable to insert line", e);
		}
	}
}
