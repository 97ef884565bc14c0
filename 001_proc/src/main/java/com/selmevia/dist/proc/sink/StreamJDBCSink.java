/*
 * Base class for a sink that reads bytes from one hooked-up faucet and passes each chunk, with a
 * JDBC connection, to a subclass's transformBuffer, all inside one transaction. hookupFaucet must
 * come before consume, which runs an upstream pipeline item, opens the connection with auto-commit
 * off, feeds the stream to transformBuffer until end of stream and then commits. Any failure rolls
 * back and is rethrown as XformationException. dispose closes the connection and then disposes the
 * faucet. Only sinks built with a data source name can be written out and read back, as id
 * followed by name.
 */
package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ByteArrayUtil;
import com.selmevia.dist.proc.util.DataSourceManager;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public abstract class StreamJDBCSink implements ISink {
	// -----------------------------------------------------------------
	// Variables.
	// -----------------------------------------------------------------
	
	private static final Logger logger = Logger.getLogger(StreamSink.class);
	
	protected String id;
	protected IFaucet faucet;
	protected boolean hookedUp;
	
	protected InputStream inputStream;
	
	protected DataSource ds;
	/**
	 * If set, consume swaps in the data source registered under this name before connecting.
	 */
	protected String dataSourceName;
	/**
	 * Held from consume until dispose, the only place it is closed.
	 */
	protected Connection connection;
	
	// -----------------------------------------------------------------
	// Construction.
	// -----------------------------------------------------------------
	
	public StreamJDBCSink() {
		// Streamable requirement.
	}
	
	public StreamJDBCSink(String id, DataSource ds) {
		this.id = id;
		this.faucet = null;
		this.hookedUp = false;
		
		this.inputStream = null;
		
		this.ds = ds;
		this.dataSourceName = null;
		this.connection = null;
	}

	public StreamJDBCSink(String id, String dataSourceName) {
		this.id = id;
		this.faucet = null;
		this.hookedUp = false;
		
		this.inputStream = null;
		
		this.ds = null;
		this.dataSourceName = dataSourceName;
		this.connection = null;
	}
	
	// -----------------------------------------------------------------
	// IPipelineItem implementation.
	// -----------------------------------------------------------------
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public IFaucet getFaucet() {
		return faucet;
	}

	// -----------------------------------------------------------------
	// ISink implementation.
	// -----------------------------------------------------------------
	
	@Override
	public boolean supportsInput(ContentType contentType) {
		
		switch (contentType) {
		
		case ByteStream:
			
			return true;
			
		default:
			
			return false;
			
		}
		
	}

	@Override
	public void hookupFaucet(IFaucet faucet) {
		
		// Validation precedes any state change. Only a single plain faucet is accepted: demux
		// faucets and templates are refused.
		if (!faucet.supportsOutput(ContentType.ByteStream))
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the ByteStream content type.");
		
		if (faucet instanceof IDemuxFaucet)
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IDemuxFaucet instance. This is not allowed.");
		
		if (faucet instanceof IFaucetTemplate)
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IFaucetTemplate instance. This is not allowed.");
		
		// The same instance a second time is ignored; any other faucet after the first is an
		// error.
		if (this.hookedUp && (this.faucet == faucet))
			return;
		
		if (this.hookedUp)
			throw new XformationException("Trying to hook up an already hooked up sink.");
		
		this.faucet = faucet;
		this.hookedUp = true;
		this.faucet.hookupSink(this);
		
	}

	@Override
	public void registerSource(Object source) {
		// Nothing to do.
	}

	@Override
	public String dumpPipeline() {
		
		return getClass().getName() + ": " + this.inputStream + "->" + (this.dataSourceName != null ? this.dataSourceName : this.ds);
		
	}

	@Override
	public void dispose() {
		
		try { 
			
			if(connection != null)
				connection.close();
			
		}
		catch(SQLException e) {
			throw new XformationException("Unable to close connection");
		}
		
		// Skipped when closing the connection throws, since that exception leaves the method
		// first.
		this.faucet.dispose();
		
	}

	/**
	 * Each call sees up to 8192 bytes in buffer[off..off+len), overwritten by the next read.
	 * Whatever is done on the connection here belongs to the transaction that consume commits or
	 * rolls back.
	 */
	public abstract void transformBuffer(Connection connection, byte[] buffer, int off, int len);
	
	@Override
	public void consume() {
		
		if (!this.hookedUp)
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		
		/*
		 * If this faucet is a pipeline item --> consume() the pipeline item.
		 */
		
		if (this.faucet instanceof IPipelineItem)
			((IPipelineItem) this.faucet).consume(this);
		
		try {
			
			/*
			 * Grab data source from data source name.
			 */
			if(this.dataSourceName != null)
				this.ds = DataSourceManager.getInstance().getDataSource(dataSourceName);
			
			this.connection = ds.getConnection();
			// With auto-commit off, all transformBuffer calls form one unit: the commit after end
			// of stream applies them all, the rollback in the catch discards them all.
			this.connection.setAutoCommit(false);
			
			/*
			 * Extract the stream.
			 */
			
			this.inputStream = (InputStream) this.faucet.getSource(ContentType.ByteStream);
			
			/*
			 * Some initialization.
			 */
			
			int len = -1;
			byte[] buffer = new byte[8192];
			
			if (logger.isTraceEnabled())
				logger.trace("Using the reader " + this.inputStream + " in the mux sink");
			
			/*
			 * Read until EOF.
			 */
			
			while ((len = this.inputStream.read(buffer)) != -1) {
				
				if (logger.isTraceEnabled()) {
					// The hex dump is built only when tracing is on, so normal runs skip its cost.
					String readInput = ByteArrayUtil.getHexDump(buffer, 0, len);
					logger.trace("Read " + readInput + " from input stream " + this.inputStream);
				}
					
				transformBuffer(this.connection, buffer, 0, len);
				
			}
			
			// Reached only after the whole stream was read and transformed without an exception.
			connection.commit();
			
			return;
			
		}
		catch (Exception e) {
			
			logger.error("Rolling back transaction");
			// A rollback failure is swallowed so the caller sees the original cause; the null
			// check covers a failure before a connection was assigned.
			try { if (connection != null) connection.rollback(); } catch(SQLException e2) {}
			
			throw new XformationException("Unable to transform stream", e);
			
		}
				
	}

	@Override
	public Future<?> consumeAsynchronously() {
		
		// Failures are logged and rethrown, so the Future's get() throws an ExecutionException.
		return ExecutorsHelper.getInstance().submitInProc(new Runnable() {
			
			@Override
			public void run() {
				
				try {
				
					consume();
					
				}
				catch (Throwable t) {
					
					logger.error("Unable to consume faucet", t);
					throw new XformationException("Unable to consume faucet", t);
					
				}
				
			}
			
		});
		
	}

	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		
		// Reads id then data source name, the order writeTo writes them, and clears all runtime
		// state, so the faucet must be hooked up again.
		this.id = in.readUTF();
		this.faucet = null;
		this.hookedUp = false;
		
		this.inputStream = null;
		
		this.ds = null;
		this.dataSourceName = in.readUTF();
		this.connection = null;
		
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		
		// A sink built from a DataSource object has no name to write, so it is refused.
		if (this.dataSourceName == null)
			throw new XformationException("Only ResultSetFaucet instances that have the data source name specified can be streamed.");
		
		out.writeUTF(this.id);
		out.writeUTF(this.dataSourceName);
		
	}
	
}
