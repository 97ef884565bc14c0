/*
 * Base class for a sink that reads characters from one hooked-up faucet and passes them, chunk by
 * chunk, to a subclass's transformBuffer together with an open JDBC connection. The call order is
 * hookupFaucet, then consume (directly or through consumeAsynchronously), then dispose; consume
 * throws if no faucet has been hooked up. The data source is either given to the constructor or
 * looked up by name through DataSourceManager when consume starts. Only the named form can be
 * written out and read back. The connection runs with auto-commit on, so each statement a subclass
 * issues is committed on its own.
 */
package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.DataSourceManager;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public abstract class ReaderJDBCSink implements ISink {
	// -----------------------------------------------------------------
	// Variables.
	// -----------------------------------------------------------------
	
	private static final Logger logger = Logger.getLogger(StreamSink.class);
	
	protected String id;
	/**
	 * The single upstream source; hookedUp stops a second, different faucet from replacing it.
	 */
	protected IFaucet faucet;
	protected boolean hookedUp;
	
	protected Reader reader;
	
	protected DataSource ds;
	/**
	 * When non-null it wins over ds: consume replaces ds with the data source registered under
	 * this name.
	 */
	protected String dataSourceName;
	/**
	 * Opened by consume and closed only by dispose.
	 */
	protected Connection connection;
	
	// -----------------------------------------------------------------
	// Construction.
	// -----------------------------------------------------------------
	
	public ReaderJDBCSink() {
		// Streamable requirement.
	}
	
	public ReaderJDBCSink(String id, DataSource ds) {
		this.id = id;
		this.faucet = null;
		this.hookedUp = false;
		
		this.reader = null;
		
		this.ds = ds;
		this.dataSourceName = null;
		this.connection = null;
	}

	public ReaderJDBCSink(String id, String dataSourceName) {
		this.id = id;
		this.faucet = null;
		this.hookedUp = false;
		
		this.reader = null;
		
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
		
		case CharStream:
			
			return true;
			
		default:
			
			return false;
			
		}
		
	}

	@Override
	public void hookupFaucet(IFaucet faucet) {
		
		// All checks run before any field changes, so a rejected faucet leaves the sink unhooked.
		// Demux faucets and templates are refused; this sink reads from exactly one concrete
		// faucet.
		if (!faucet.supportsOutput(ContentType.CharStream))
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the CharStream content type.");
		
		if (faucet instanceof IDemuxFaucet)
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IDemuxFaucet instance. This is not allowed.");
		
		if (faucet instanceof IFaucetTemplate)
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IFaucetTemplate instance. This is not allowed.");
		
		// Hooking the same instance again returns quietly; a different faucet after the first is
		// an error.
		if (this.hookedUp && (this.faucet == faucet))
			return;
		
		if (this.hookedUp)
			throw new XformationException("Trying to hook up an already hooked up sink.");
		
		this.faucet = faucet;
		this.hookedUp = true;
		// The fields are set before the faucet is told, so the sink already counts as hooked up
		// when the faucet sees it.
		this.faucet.hookupSink(this);
		
	}

	@Override
	public void registerSource(Object source) {
		// Nothing to do.
	}

	@Override
	public String dumpPipeline() {
		
		return getClass().getName() + ": " + this.reader + "->" + (this.dataSourceName != null ? this.dataSourceName : this.ds);
		
	}

	@Override
	public void dispose() {
		
		try { 
			
			if(connection != null) {
				connection.close();
			}
		}
		catch(SQLException e) {
			throw new XformationException("Unable to close connection");
		}
		
		// Runs only if the connection closed without error; a failed close throws before the
		// faucet is disposed.
		this.faucet.dispose();
		
	}

	/**
	 * Called once per chunk with up to 8192 chars; only buffer[off..off+len) is valid and the
	 * array is overwritten by the next read, so anything kept must be copied.
	 */
	public abstract void transformBuffer(Connection connection, char[] buffer, int off, int len);
	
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
			
			// Needs a data source from the constructor or the name lookup; any failure here is
			// wrapped below.
			this.connection = ds.getConnection();
			this.connection.setAutoCommit(true);
			
			/*
			 * Extract the stream.
			 */
			
			this.reader = (Reader) this.faucet.getSource(ContentType.CharStream);
			
			/*
			 * Some initialization.
			 */
			
			int len = -1;
			char[] buffer = new char[8192];
			
			if (logger.isTraceEnabled())
				logger.trace("Using the reader " + this.reader + " in the mux sink");
			
			/*
			 * Read until EOF.
			 */
			
			while ((len = this.reader.read(buffer)) != -1) {
				
				if (logger.isTraceEnabled()) {
					String readInput = new String(buffer, 0, len);
					logger.trace("Read " + readInput + " from reader " + this.reader);
				}
					
				
				transformBuffer(this.connection, buffer, 0, len);
			
			}
			
			return;
			
		}
		catch (Exception e) {
							
			// SQL, I/O and transformBuffer failures all end up here; the connection is not closed
			// until dispose.
			throw new XformationException("Unable to transform stream", e);
			
		}
				
	}

	@Override
	public Future<?> consumeAsynchronously() {
		
		// Failures are logged and rethrown, so the Future's get() throws an ExecutionException
		// when consume fails.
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
		
		// Reads the two strings writeTo writes, id then data source name, and clears all runtime
		// state, so the sink must be hooked up again.
		this.id = in.readUTF();
		this.faucet = null;
		this.hookedUp = false;
		
		this.reader = null;
		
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
