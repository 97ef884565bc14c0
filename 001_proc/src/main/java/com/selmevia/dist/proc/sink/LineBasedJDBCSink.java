package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.DataSourceManager;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * A {@link ReaderJDBCSink} that processes the input stream line by line. It is an
 * abstract class, forcing the subclasses to define the
 * {@link #transformLine(Connection, String)} method.
 * 
 * <p>
 * This sink inherits the {@link #supportsInput(ContentType)} and {@link #writeTo(java.io.DataOutputStream)} methods from its superclass.
 * </p>
 * 
 */

public abstract class LineBasedJDBCSink extends ReaderJDBCSink {
	/**
	 * Input is delivered only through transformLine(), so the buffer-based path is disabled.
	 */
	@Override
	public void transformBuffer(Connection connection, char[] buffer, int off, int len) {
		throw new XformationException("Calling transformBuffer() method of a LineBasedJDBCSink instance is not allowed.");
	}

	private static final Logger logger = Logger.getLogger(LineBasedJDBCSink.class);

	// The BufferedReader that wraps a regular {@link Reader} instance to be used
	// for reading a line at a time.
	
	protected BufferedReader bufferedReader;

	/**
	 * Create a new instance.
	 */

	public LineBasedJDBCSink() {
		// Stays null until consume() wraps the faucet's reader.
		bufferedReader = null;
	}

	/**
	 * Create a new instance using the provided data source.
	 * 
	 * @param id The ID of the sink.
	 * @param ds The data source to connect to the database.
	 */

	public LineBasedJDBCSink(String id, DataSource ds) {
		super(id, ds);
		bufferedReader = null;
	}

	/**
	 * Create a new instance.
	 * 
	 * @param id The ID of the sink.
	 * @param dataSourceName The name of the database source.
	 */

	public LineBasedJDBCSink(String id, String dataSourceName) {
		super(id, dataSourceName);
		bufferedReader = null;
	}

	/**
	 * Transform the line string and create SQL statements. For example, in order to
	 * create three SQL statements that insert three rows, use the following:<br/>
	 * <br/>
	 * <code>Statement statement = connection.createStatement();<br/>
	 * <br/>
	 * for (int i = 0; i < 3; i++) {<br/>
	 * &nbsp;&nbsp;&nbsp;&nbsp;statement.addBatch(<em>SQL to insert row</em>);<br/>
	 * }<br/>
	 * <br/>
	 * statement.executeBatch();</code>
	 * 
	 * @param connection An open {@link Connection} instance.
	 * @param line The line to transform.
	 */

	public abstract void transformLine(Connection connection, String line);

	/**
	 * Upstream is consumed first, then a connection is taken and each line of the faucet's
	 * character stream is passed to transformLine() in order.
	 */
	@Override
	public void consume() {
		if (!hookedUp) {
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		}

		// The returned value is not used; input comes from the faucet's CharStream source.
		if (faucet instanceof IPipelineItem) {
			((IPipelineItem) faucet).consume(this);			
		}

		try {
			// When a data source name is set, it is looked up on every run and replaces any ds
			// given directly.
			if (dataSourceName != null) {
				ds = DataSourceManager.getInstance().getDataSource(dataSourceName);
			}

			connection = ds.getConnection();			
			// Auto-commit is on, so each statement issued by transformLine() commits by itself.
			connection.setAutoCommit(true);
			
			reader = (Reader) faucet.getSource(ContentType.CharStream);
			
			bufferedReader = new BufferedReader(reader);

			if (logger.isTraceEnabled()) {
				logger.trace("Using the reader " + bufferedReader + " in the mux sink");
			}

			// readLine() strips line terminators and yields empty lines. "a\n\nb" gives "a", "",
			// "b", and a final line without a terminator is still delivered.
			for (String aLine = bufferedReader.readLine(); aLine != null; aLine = bufferedReader.readLine()) {
				if (logger.isTraceEnabled()) {
					logger.trace("Read " + aLine + " from reader " + reader);
				}

				transformLine(connection, aLine);
			}
		} catch (Exception e) {
			// Any exception, including one thrown by transformLine(), ends the run wrapped in an
			// XformationException.
			throw new XformationException("Unable to transform stream", e);
		}
	}
}
