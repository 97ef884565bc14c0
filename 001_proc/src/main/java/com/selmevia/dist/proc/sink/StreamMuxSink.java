/*
 * Concatenates byte streams from a series of cloned faucets into one output, either an
 * OutputStream given by the caller or a file opened when consume starts. A template faucet is
 * hooked first; each clone is then hooked, and registerSource queues its stream paired with that
 * clone. consume takes the pairs in arrival order, copies each stream to the output and disposes
 * its clone. A null stream queued through registerSource marks the end, after which consume closes
 * the output and disposes the template. The queue is the hand-off between the registering side and
 * consume, which can run on another thread through consumeAsynchronously.
 */
package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISinkTemplate;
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
import java.util.Objects;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

public class StreamMuxSink implements IMuxSink {
	// -----------------------------------------------------------------
	// Variables.
	// -----------------------------------------------------------------
	
	private static final Logger logger = Logger.getLogger(StreamMuxSink.class);
	
	protected String id;
	/**
	 * The non-clone faucet hooked first; the streams queued later come from its clones.
	 */
	protected IFaucet faucetTemplate;
	/**
	 * Clone and stream pairs waiting to be copied, in registration order; takeFirst in consume
	 * blocks on it.
	 */
	protected BlockingDeque<DequePayload> deque;
	/**
	 * The clone hooked most recently; registerSource pairs the next stream with it.
	 */
	protected IFaucet faucet;
	protected boolean hookedUp;
	/**
	 * Set by the constructor used: File opens path in consume, OutputStream writes to the stream
	 * given.
	 */
	protected Type type;
	
	protected OutputStream outputStream;
	protected String path;
	
	// -----------------------------------------------------------------
	// Construction.
	// -----------------------------------------------------------------
	
	public StreamMuxSink() {
		// Streamable requirement.
	}
	
	public StreamMuxSink(String id, OutputStream os) {
		this.id = id;
		this.faucetTemplate = null;
		this.deque = new LinkedBlockingDeque<DequePayload>();
		this.faucet = null;
		this.hookedUp = false;
		this.type = Type.OutputStream;
		
		this.outputStream = os;
		this.path = null;
	}

	public StreamMuxSink(String id, String path) {
		this.id = id;
		this.faucetTemplate = null;
		this.deque = new LinkedBlockingDeque<DequePayload>();
		this.faucet = null;
		this.hookedUp = false;
		this.type = Type.File;
		
		this.outputStream = null;
		this.path = path;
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
		
		// Reports the faucet of the oldest queued pair, not necessarily the clone hooked last;
		// null when the queue is empty.
		DequePayload payload = this.deque.peek();
		return payload == null ? null : payload.faucet;
		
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
		
		if (!faucet.supportsOutput(ContentType.ByteStream))
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the ByteStream content type.");
		
		if (!(faucet instanceof ISinkTemplate))
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must implement the ISinkTemplate interface.");
		
		// A non-clone becomes the template, set once: the same template again is ignored, any
		// other is an error.
		if (!((ISinkTemplate) faucet).isClone()) {
			
			if ((this.faucetTemplate != null) && (this.faucetTemplate == faucet))
				return;
			
			if (this.faucetTemplate != null)
				throw new XformationException("Hooking a faucet template in an already set mux faucet");
			
			this.faucetTemplate = faucet;
			this.faucetTemplate.hookupSink(this);
			
			return;
			
		}
		
		// Each clone replaces the previous one without a check, so a clone's source must be
		// registered before the next clone is hooked, or streams get paired with the wrong faucet.
		if (this.hookedUp && faucet == this.faucet)
			return;
		
		this.faucet = faucet;
		this.hookedUp = true;
		
		faucet.hookupSink(this);
		
	}

	@Override
	public void registerSource(Object source) {
		
		// A non-null source must be an InputStream, otherwise the cast throws ClassCastException.
		InputStream inputStream = (InputStream) source;
		
		/*
		 * Check if the reader/faucet payload is already in the deque.
		 * Shouldn't happen...
		 */
		
		DequePayload payload = new DequePayload();
		payload.faucet = this.faucet;
		payload.inputStream = inputStream;
		
		// A pair equal to one already queued, same faucet and same stream, is dropped; two end
		// markers from the same faucet count as equal.
		if (this.deque.contains(payload))
			return;
		
		if (logger.isTraceEnabled())
			logger.trace("Registering input stream: " + inputStream + " with the mux deque");
		
		this.deque.addLast(payload);
		
		// Only a real stream makes the clone run its own consume, on the calling thread and after
		// the pair is queued; an end marker only wakes consume.
		if ((inputStream != null) && (this.faucet instanceof IPipelineItem))
			((IPipelineItem) this.faucet).consume(this);
		
	}

	@Override
	public String dumpPipeline() {
		
		DequePayload payload = this.deque.peekFirst();
		
		return getClass().getName() + ": " + (payload == null ? "null" : payload.inputStream) + "->" + this.outputStream;
		
	}

	/**
	 * Only File mode closes the stream here, the one consume opened, if it has run.
	 */
	@Override
	public void dispose() {
		
		switch (this.type) {
		
		case File:
			
			try {

				if (this.outputStream != null)
					this.outputStream.close();
				
			} catch (IOException ioe) {
				
				throw new XformationException("Unable to close output stream", ioe);
				
			}
			
			break;
			
		case OutputStream:
			
			break;
			
		}
		
	}

	@Override
	public void consume() {
		
		// Either a clone or at least the template must have been hooked up.
		if (!this.hookedUp && (this.faucetTemplate == null))
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		
		switch (this.type) {
		
		case File:
			
			try {
				
				// FileOutputStream creates or truncates the file, so File mode starts a fresh file
				// each time consume runs.
				this.outputStream = new BufferedOutputStream(
						new FileOutputStream(this.path)
						);
				
			} catch (FileNotFoundException fnfe) {
				
				throw new XformationException("Unable to create output stream", fnfe);
				
			}
			
			break;
			
		case OutputStream:
			
			break;
			
		}
		
		/*
		 * If this faucet is a pipeline item --> consume() the pipeline item.
		 */
		
		if (!this.hookedUp && (this.faucetTemplate instanceof IPipelineItem))
			((IPipelineItem) this.faucetTemplate).consume(this);
		
		/*
		 * Some initialization.
		 */
		
		byte[] buffer = new byte[8192];
		
		try {
			
			// One pass per queued pair; the loop ends on the end marker or an exception.
			while (true) {
				
				/*
				 * Retrieve next reader.
				 */
				
				DequePayload payload = null;
				
				try {
					
					// This blocks until a pair arrives, so consume returns only after the end
					// marker is taken; an interrupt makes it throw.
					payload = this.deque.takeFirst();
					
				}
				catch (InterruptedException ie) {
					
					// An interrupt fails the run instead of passing for the end of the input.
					Thread.currentThread().interrupt();
					throw new XformationException("Interrupted while waiting for the next input stream", ie);
					
				}
				
				if (payload == null)
					break;
				
				IFaucet faucet = payload.faucet;
				InputStream inputStream = payload.inputStream;
				
				if (logger.isTraceEnabled())
					logger.trace("Removed input stream: " + inputStream + " from the deque.");
				
				// The end marker stops the loop. The output is then closed and the template, if
				// any, disposed.
				if (inputStream == null)
					break;
				
				if (logger.isTraceEnabled())
					logger.trace("Using the reader " + inputStream + " in the mux sink");
				
				/*
				 * Read until EOF.
				 */
				
				int len = -1;
				
				// A 20000-byte stream is written as at least three chunks, such as 8192, 8192 and
				// 3616, each written before the next read.
				while ((len = inputStream.read(buffer)) != -1) {
					
					if (logger.isTraceEnabled()) {
						String readInput = ByteArrayUtil.getHexDump(buffer, 0, len);						
						logger.trace("Read " + readInput + " from input stream " + inputStream);
					}
						
					this.outputStream.write(buffer, 0, len);
				
				}
				
				// Each clone is disposed as soon as its stream is fully copied; the stream itself
				// is not closed here.
				faucet.dispose();
				
			}
			
			// Closes the output in both modes, including a stream the caller passed in.
			this.outputStream.close();
			if (this.faucetTemplate != null)
				this.faucetTemplate.dispose();
			
		}
		catch (IOException ioe) {
			
			logger.error("Error while consuming input", ioe);
			// On an I/O failure the output stays open and any pairs not yet taken stay queued.
			throw new XformationException("Unable to transform stream", ioe);
			
		}
				
	}

	@Override
	public Future<?> consumeAsynchronously() {

		// Runs consume on the executor; a failure is logged and rethrown, so the returned Future's
		// get reports it.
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
		
		// Always restores a File sink: reads id then path, the order writeTo writes them, with a
		// fresh empty queue and nothing hooked up.
		this.id = in.readUTF();
		this.faucetTemplate = null;
		this.deque = new LinkedBlockingDeque<DequePayload>();
		this.faucet = null;
		this.hookedUp = false;
		this.type = Type.File;
		
		this.outputStream = null;
		this.path = in.readUTF();
		
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		
		// An OutputStream sink has no path to write, so it is refused.
		if (this.type != Type.File)
			throw new XformationException("Only StreamMuxSinks of type Type.File can be streamed.");
		
		out.writeUTF(this.id);
		out.writeUTF(this.path);
		
	}
	
	// -----------------------------------------------------------------
	// Support classes.
	// -----------------------------------------------------------------
	
	protected enum Type {
		
		File,
		OutputStream
		
		;
		
	}
	
	/**
	 * One unit of work for consume: a clone and the stream it produced, a null stream being the
	 * end marker.
	 */
	protected static class DequePayload {
		
		public IFaucet faucet;
		public InputStream inputStream;
		
		public DequePayload() {
			
		}
		
		@Override
		public boolean equals(Object obj) {
			
			if (!(obj instanceof DequePayload))
				return false;
			
			DequePayload other = (DequePayload) obj;
			
			// A payload with a null stream equals only another with a null stream and an equal
			// faucet; a real stream never equals a null one.
			if ((this.inputStream == null) && (other.inputStream != null))
				return false;
			
			if (this.faucet.equals(other.faucet) && Objects.equals(this.inputStream, other.inputStream))
				return true;
			
			return false;
			
		}
		
	}
	
}
