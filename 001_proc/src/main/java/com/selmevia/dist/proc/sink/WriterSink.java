/*
 * Writes the character stream of one faucet to a file. hookupFaucet accepts a single plain
 * CharStream faucet and links both ends; consume then opens the file writer, lets a pipeline item
 * faucet start on this sink and copies the faucet's Reader in 8192-char blocks. dispose closes the
 * writer, then the faucet. writeTo and readFrom carry only id, path and charset, so a sink that
 * has been read back must be hooked up again.
 */
package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Writes the character stream of its faucet to a file in the given charset (the platform default
 * when it is null). The character twin of StreamSink.
 */
public class WriterSink implements ISink {
	
	private static final Logger logger = Logger.getLogger(WriterSink.class);
	
	protected String id;
	protected IFaucet faucet;
	protected boolean hookedUp;
	/**
	 * Opened by consume and closed by dispose; null before consume runs.
	 */
	protected Writer writer;
	/**
	 * Set by consume from the faucet's CharStream source; dumpPipeline prints it.
	 */
	protected Reader reader;
	protected String path;
	/**
	 * Charset name; null means the platform default, stored as an empty string by writeTo.
	 */
	protected String outputCharset;
	
	public WriterSink() {
		
	}
	
	public WriterSink(String id, String path, String outputCharset) {
		this.id = id;
		this.faucet = null;
		this.hookedUp = false;
		this.writer = null;
		this.reader = null;
		this.path = path;
		this.outputCharset = outputCharset;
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
		case CharStream:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public void hookupFaucet(IFaucet faucet) {
		// These checks run before the already-hooked test, so even a repeat call with the same
		// faucet must pass them.
		if(!faucet.supportsOutput(ContentType.CharStream))
			throw new IllegalArgumentException(
					"Faucet '" + faucet.getId() + "' must support the CharStream content type.");
		if(faucet instanceof IDemuxFaucet)
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IDemuxFaucet instance. " +
					"This is not allowed.");
		if(faucet instanceof IFaucetTemplate)
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IFaucetTemplate instance. " +
					"This is not allowed.");
		// A repeat with the same faucet returns quietly; any other faucet after hookup is an
		// error.
		if(hookedUp && this.faucet == faucet)
			return;
		if(hookedUp)
			throw new XformationException("Trying to hook up an already hooked up sink.");
		this.faucet = faucet;
		this.hookedUp = true;
		// hookedUp is set before the faucet is called, so a call back into this method with the
		// same faucet returns at the check above.
		this.faucet.hookupSink(this);
	}
	
	@Override
	public void registerSource(Object source) {
	}
	
	@Override
	public String dumpPipeline() {
		return(new StringBuilder(this.getClass().getName()).append(": ").append(reader).append("->").append(writer)).toString();
	}
	
	@Override
	public void dispose() {
		// faucet.dispose runs only if closing the writer succeeds; before consume the writer is
		// null and only the faucet is disposed.
		try {
			if(writer != null)
				writer.close();
		} catch (IOException e) {
			throw new XformationException("Unable to close writer", e);
		}
		faucet.dispose();
	}
	
	@Override
	public void consume() {
		if(!hookedUp)
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		try {
			// A null charset takes FileWriter's platform default; an unknown name throws
			// UnsupportedEncodingException after FileOutputStream has already created the file,
			// and it is reported as "Unable to create output writer".
			if(outputCharset == null)
				writer = new BufferedWriter(new FileWriter(path));
			else
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), outputCharset));
		} catch (IOException e) {
			throw new XformationException("Unable to create output writer", e);
		}
		// The file is opened before a pipeline item faucet starts consuming; other faucets are
		// only read from.
		if(this.faucet instanceof IPipelineItem)
			((IPipelineItem) faucet).consume(this);
		try {
			// Fetched after the item's consume call, so the item has set up its source by then.
			reader = (Reader) faucet.getSource(ContentType.CharStream);
			int count;
			char[] buffer = new char[8192];
			if(logger.isTraceEnabled())
				logger.trace("Using the reader " + reader + " in the sink"); 
			// Copies until read returns -1; nothing is flushed here, so dispose must follow for
			// buffered data to reach the file.
			while ((count = reader.read(buffer)) != -1) {
				if(logger.isTraceEnabled())
					logger.trace("Read '" + new String(buffer, 0, count) + "' from reader " + reader);
				writer.write(buffer, 0, count);
			}
		} catch(IOException ioe) {
			throw new XformationException("Unable to transform char stream", ioe);
		}
	}
	
	@Override
	public Future<?> consumeAsynchronously() {
		// Runs consume on the in-proc executor; any failure is logged here, then rethrown wrapped
		// in XformationException.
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
		// Reads in the order writeTo writes: id, path, charset; faucet, writer and reader are
		// reset, so the sink must be hooked up again before consume.
		id = in.readUTF();
		faucet = null;
		hookedUp = false;
		writer = null;
		reader = null;
		path = in.readUTF();
		// An empty name stands for the null (platform default) charset.
		outputCharset = in.readUTF();
		if(outputCharset.isEmpty())
			outputCharset = null;
	}
	
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(id);
		out.writeUTF(path);
		// A null charset is written as an empty string because writeUTF cannot take null.
		out.writeUTF(outputCharset == null ? "" : outputCharset);
	}
	
}
