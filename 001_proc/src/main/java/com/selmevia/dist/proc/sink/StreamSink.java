/*
 * Copies a byte stream from a single faucet into either a caller-supplied output stream or a file
 * opened at consume time. A sink is hooked to one faucet, which must emit ByteStream and may not
 * be a demux faucet or a faucet template. Hooking also passes this sink to the faucet through
 * hookupSink. consume lets a pipeline-item faucet prepare, then pulls its InputStream and copies
 * it in 8 KB chunks, and consumeAsynchronously runs the same copy on an executor. Only file-backed
 * sinks serialize, as id then path, and readFrom rebuilds one that is not hooked up.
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
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class StreamSink implements ISink {
	
	private static final Logger logger = Logger.getLogger(StreamSink.class);
	
	protected String id;
	protected IFaucet faucet;
	protected boolean hookedUp;
	/**
	 * Decides whether consume opens the path itself and whether dispose closes the stream; a
	 * supplied stream is never closed here.
	 */
	protected Type type;
	protected OutputStream outputStream;
	protected InputStream inputStream;
	protected String path;
	
	protected static enum Type {
		File,
		OutputStream
	}
	
	/**
	 * Leaves every field unset; readFrom assigns all of them.
	 */
	public StreamSink() {
		
	}
	
	public StreamSink(String id, OutputStream os) {
		this.id = id;
		this.faucet = null;
		this.hookedUp = false;
		this.type = Type.OutputStream;
		this.outputStream = os;
		this.inputStream = null;
		this.path = null;
	}
	
	public StreamSink(String id, String path) {
		this.id = id;
		this.faucet = null;
		this.hookedUp = false;
		this.type = Type.File;
		this.outputStream = null;
		this.inputStream = null;
		this.path = path;
	}
	
	@Override
	public String getId() {
		return this.id;
	}
	
	@Override
	public IFaucet getFaucet() {
		return faucet;
	}
	
	@Override
	public boolean supportsInput(ContentType contentType) {
		switch(contentType) {
		case ByteStream:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public void hookupFaucet(IFaucet faucet) {
		if(!faucet.supportsOutput(ContentType.ByteStream))
			throw new IllegalArgumentException(
					"Faucet '" + faucet.getId() + "' must support the ByteStream content type.");
		if(faucet instanceof IDemuxFaucet)
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IDemuxFaucet instance. " +
					"This is not allowed.");
		if(faucet instanceof IFaucetTemplate)
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IFaucetTemplate instance. " +
					"This is not allowed.");
		// Hooking the same faucet again returns quietly, while a different faucet on an already
		// hooked sink throws.
		if(hookedUp && this.faucet == faucet)
			return;
		if(hookedUp)
			throw new XformationException("Trying to hook up an already hooked up sink.");
		// State is set before hookupSink, so if the faucet calls back into this method it reaches
		// the same-faucet return instead of recursing.
		this.faucet = faucet;
		this.hookedUp = true;
		this.faucet.hookupSink(this);
	}
	
	@Override
	public void registerSource(Object source) {
	}
	
	@Override
	public String dumpPipeline() {
		return(new StringBuilder(this.getClass().getName()).append(": ").append(inputStream).append("->").append(outputStream)).toString();
	}
	
	@Override
	public void dispose() {
		// Only file sinks close their stream, since consume opened it; closing also flushes the
		// buffered bytes to the file.
		switch(type) {
		case File:
			try {
				if(outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				throw new XformationException("Unable to close output stream", e);
			}
			break;
		default:
			break;
		}
		faucet.dispose();
	}
	
	@Override
	public void consume() {
		if(!hookedUp)
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		switch(type) {
		case File:
			try {
				// FileOutputStream creates or truncates the file, so each consume call starts the
				// file over.
				outputStream = new BufferedOutputStream(new FileOutputStream(path));
			} catch (FileNotFoundException e) {
				throw new XformationException("Unable to create output stream", e);
			}
			break;
		default:
			break;
		}
		// A pipeline-item faucet receives this sink through consume before its source is fetched.
		if(this.faucet instanceof IPipelineItem)
			((IPipelineItem) faucet).consume(this);
		try {
			inputStream = (InputStream) faucet.getSource(ContentType.ByteStream);
			int count;
			byte[] buffer = new byte[8192];
			if(logger.isTraceEnabled())
				logger.trace("Using the reader " + inputStream + " in the mux sink"); 
			// read returns -1 at end of stream, and each pass writes only count bytes, so a final
			// read of 100 bytes writes 100 rather than the whole 8192-byte buffer.
			while ((count = inputStream.read(buffer)) != -1) {
				if(logger.isTraceEnabled()) {
					// The hex dump is built only when trace is on, because it costs work for every
					// chunk.
					String readInput = ByteArrayUtil.getHexDump(buffer, 0, count);
					logger.trace("Read " + readInput + " from input stream " + inputStream);
				}
				outputStream.write(buffer, 0, count);
			}
		} catch(IOException ioe) {
			throw new XformationException("Unable to transform stream", ioe);
		}
	}
	
	@Override
	public Future<?> consumeAsynchronously() {
		// Any failure inside consume is logged here as well as rethrown.
		return ExecutorsHelper.getInstance().submitInProc(new Runnable() {
			@Override
			public void run() {
				try {
					consume();
				} catch(Throwable t) {
					logger.error("Unable to consume faucet", t);
					throw new XformationException("Unable to consume faucet", t);
				}
			}
		});
	}
	
	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		// Fields are read in the order writeTo writes them, id then path, and type is always File.
		id = in.readUTF();
		faucet = null;
		hookedUp = false;
		type = Type.File;
		outputStream = null;
		inputStream = null;
		path = in.readUTF();
	}
	
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		// A stream-backed sink has no path to record, so only file sinks can be written.
		if(type != Type.File)
			throw new XformationException("Only StreamSinks of type Type.File can be streamed.");
		out.writeUTF(id);
		out.writeUTF(path);
	}
	
}
