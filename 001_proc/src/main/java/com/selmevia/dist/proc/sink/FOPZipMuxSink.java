package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;
import org.apache.xalan.transformer.TrAXFilter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * 
 * A {@link IMuxSink} used in FO2PDF pipelines.
 * 
 * <p>This sink consumes different XML streams, merging them into different files in a zip
 * stream.</p>
 * 
 */

public class FOPZipMuxSink implements IMuxSink {
	/**
	 * Queue entry for one branch faucet. Equality is by faucet, so registerSource() can drop a
	 * faucet already queued.
	 */
	protected static class DequePayload {
		public IFaucet faucet;

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DequePayload)) {
				return false;
			}

			DequePayload other = (DequePayload) obj;

			// A payload with a null faucet equals nothing, not even another null payload. Each
			// such end marker is therefore always queued.
			if (faucet == null) {
				return false;
			}

			return faucet.equals(other.faucet);
		}
	}

	protected enum Type {
		File, OutputStream
	}

	// The ID of this mux sink
	protected String id;

	// FOP factory instance
	protected FopFactory fopFactory;

	// The template faucet used to hook up clones to create multiple pipeline branches
	protected IFaucet faucetTemplate;

	// Stores incoming faucets. Only this mux sink writes and reads from this deque.
	protected BlockingDeque<DequePayload> deque;

	// The faucet this sink is hooked up with
	protected IFaucet faucet;

	// Has the sink been set up correctly?
	protected boolean hookedUp;

	// The MIME type of the output stream
	protected String fopTargetMimeType;

	// The type of the output stream
	protected Type type;

	// The output stream (if type is OutputStream)
	protected ZipOutputStream outputStream;

	// The path of the output stream (if the type is File)
	protected String path;

	private static final Logger logger = Logger.getLogger(FOPZipMuxSink.class);

	/**
	 * Create a new instance
	 */

	public FOPZipMuxSink() {
	}

	/**
	 * Create a new mux sink that merges the streams of the incoming faucets to a zip output stream.
	 * 
	 * @param id The ID of this mux sink.
	 * @param fopTargetMimeType The MIME type of the output stream.
	 * @param outputStream The output stream.
	 */

	public FOPZipMuxSink(String id, String fopTargetMimeType, ZipOutputStream outputStream) {
		this(id, FopFactory.newInstance(), fopTargetMimeType, outputStream);
	}

	/**
	 * Create a new mux sink that merges the streams of the incoming faucets to an output stream which type is {@link Type#File}.
	 * 
	 * @param id The ID of this mux sink.
	 * @param fopTargetMimeType The MIME type of the output stream.
	 * @param path The path of the output stream.
	 */
	
	public FOPZipMuxSink(String id, String fopTargetMimeType, String path) {
		this(id, FopFactory.newInstance(), fopTargetMimeType, path);
	}
	
	/**
	 * This constructor should be used to customize the FOP instance.
	 * 
	 * @param id The ID of this mux sink.
	 * @param fopFactory A {@link FopFactory} instance that will be reused across runs.
	 * @param fopTargetMimeType The MIME type of the output stream.
	 * @param outputStream The output stream.
	 * @see #FOPZipMuxSink(String, String, ZipOutputStream)
	 */

	public FOPZipMuxSink(String id, FopFactory fopFactory, String fopTargetMimeType, ZipOutputStream outputStream) {
		this.id = id;
		this.fopFactory = fopFactory;
		this.faucetTemplate = null;
		this.deque = new LinkedBlockingDeque<DequePayload>();
		this.faucet = null;
		this.hookedUp = false;
		this.fopTargetMimeType = fopTargetMimeType;
		this.type = Type.OutputStream;
		this.outputStream = outputStream;
		this.path = null;
	}
	
	/**
	 * This constructor should be used to customize the FOP instance.
	 * 
	 * @param id The ID of this mux sink.
	 * @param fopFactory A {@link FopFactory} instance that will be reused across runs.
	 * @param fopTargetMimeType The MIME type of the output stream.
	 * @param path The path of the output stream.
	 * @see #FOPZipMuxSink(String, String, String)
	 */

	public FOPZipMuxSink(String id, FopFactory fopFactory, String fopTargetMimeType, String path) {
		this.id = id;
		this.fopFactory = fopFactory;
		this.faucetTemplate = null;
		this.deque = new LinkedBlockingDeque<DequePayload>();
		this.faucet = null;
		this.hookedUp = false;
		this.fopTargetMimeType = fopTargetMimeType;
		this.type = Type.File;
		this.outputStream = null;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	/**
	 * Non-blocking look at the head of the queue; returns null when nothing is queued.
	 */
	public IFaucet getFaucet() {
		DequePayload payload = deque.peek();
		return payload == null ? null : payload.faucet;
	}

	public boolean supportsInput(ContentType contentType) {
		switch (contentType) {
			case XML:
				return true;

			default:
				return false;
		}
	}

	/**
	 * The faucet must be an ISinkTemplate. The non-clone original is kept as the template, and
	 * only one distinct template is accepted. A clone becomes the current faucet, and a different
	 * clone replaces the previous one.
	 */
	public void hookupFaucet(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.XML)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the XML content type.");
		}

		if (!(faucet instanceof ISinkTemplate)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must implement the ISinkTemplate interface.");
		}

		ISinkTemplate sinkTemplate = (ISinkTemplate) faucet;

		if (!sinkTemplate.isClone()) {
			if (faucetTemplate != null && faucetTemplate != faucet) {
				throw new XformationException("Hooking a faucet template in an already set mux faucet");
			}

			// The template is only recorded; hookupSink() is not called on it.
			faucetTemplate = faucet;
			return;
		}

		if (hookedUp && faucet == this.faucet) {
			return;
		}

		this.faucet = faucet;
		hookedUp = true;

		// hookedUp and faucet are set before this call, so a callback with the same clone returns
		// early above.
		this.faucet.hookupSink(this);
	}

	/**
	 * The source must be an IFaucet. A null source queues an end marker that stops the consume()
	 * loop.
	 */
	public void registerSource(Object source) {
		IFaucet faucet = (IFaucet) source;
		DequePayload payload = new DequePayload();
		payload.faucet = faucet;

		// Will use the equals() method defined above
		if (deque.contains(payload)) {
			return;
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Registering faucet: " + faucet + " with the mux deque");
		}

		deque.addLast(payload);
	}

	public String dumpPipeline() {
		DequePayload payload = deque.peekFirst(); // non-blocking

		return this.getClass().getName() + ": " + (payload == null ? "null" : payload.faucet);
	}

	/**
	 * Only a zip stream opened by consume() is closed here.
	 */
	public void dispose() {
		switch (type) {
			case File:
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					throw new XformationException("Unable to close output stream", e);
				}

				break;

			default:
				break;
		}

		// Note: the faucets of the deque have already been disposed of.
	}

	/*
	 * Traverse the filter chain until a true {@link XMLReader} instance is found.
	 */

	private XMLReader getRealReader(Object previousFilter) {
		if (previousFilter instanceof XMLFilter) {
			XMLFilter filter = (XMLFilter) previousFilter;
			return getRealReader(filter.getParent());
		} else {
			return (XMLReader) previousFilter;
		}
	}

	/**
	 * Drains the queue in order, writing one zip entry per faucet. It blocks until a faucet
	 * arrives, stops on a null-faucet marker and fails on an interrupt. At the end it closes the
	 * zip stream, in both modes, and disposes the template, if any.
	 */
	public void consume() {
		/*
		 * The instance must have been hooked up or registered with a faucet template.
		 */

		if (!hookedUp && faucetTemplate == null) {
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		}

		switch (type) {
			case File:
				try {
					// The zip wraps a buffered file stream that is created anew on every run.
					outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
				} catch (FileNotFoundException e) {
					throw new XformationException("Unable to create output stream", e);
				}

				break;

			default:
				break;
		}

		// Traverse up the directed acyclic graph to consume the faucet template
		if (!hookedUp && faucetTemplate instanceof IPipelineItem) {
			((IPipelineItem) faucetTemplate).consume(this);
		}

		try {
			int counter = 0;

			while (true) {
				DequePayload payload = null;

				try {
					payload = deque.takeFirst();					
				} catch (InterruptedException e) {
					// An interrupt fails the run instead of passing for the end of the input.
					Thread.currentThread().interrupt();
					throw new XformationException("Interrupted while waiting for the next faucet", e);
				}

				if (payload == null) {
					break;
				}

				IFaucet faucet = payload.faucet;

				if (logger.isTraceEnabled()) {
					logger.trace("Retrieved faucet: " + faucet + " from the mux deque");
				}

				if (faucet == null) {
					break;
				}

				// Entries are named by the order they are taken. The third faucet taken is written
				// as "entry2".
				ZipEntry entry = new ZipEntry("entry" + counter++);

				// The entry must be open before FOP writes and is closed only after the transform,
				// so each document lands in its own entry.
				outputStream.putNextEntry(entry);

				InputSource input = null;

				if (faucet instanceof IPipelineItem) {
					input = (InputSource) ((IPipelineItem) faucet).consume(this);
				}

				FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

				try {
					Object faucetObject = faucet.getSource(ContentType.XML);

					if (logger.isTraceEnabled()) {
						logger.trace("Sink is using reader: " + faucetObject);
					}

					XMLFilter filter = (XMLFilter) faucetObject;

					if (!(filter instanceof TrAXFilter)) {
						throw new XformationException("Unsupported transformation class " + filter.getClass().getName());
					}

					Transformer transformer = ((TrAXFilter) filter).getTransformer();
					// FOP writes straight into the zip stream. Entry boundaries come only from
					// putNextEntry and closeEntry.
					Fop fop = fopFactory.newFop(fopTargetMimeType, foUserAgent, outputStream);
					Result result = new SAXResult(fop.getDefaultHandler());
					SAXSource transformSource = new SAXSource(getRealReader(filter), input);

					transformer.transform(transformSource, result);
				} catch (Exception e) {
					// A failed transform propagates out of consume(), so faucets still queued are
					// not processed.
					throw new XformationException("Unable to set up transform", e);
				}

				outputStream.closeEntry();

				// Each branch faucet is disposed once its entry is closed, which is why dispose()
				// leaves them alone.
				faucet.dispose();
			}

			outputStream.close();

			if (faucetTemplate != null) {
				faucetTemplate.dispose();
			}
		} catch (IOException ioe) {
			logger.error("Error while consuming input", ioe);
			throw new XformationException("Unable to transform stream", ioe);
		}
	}

	public Future<?> consumeAsynchronously() {
		return ExecutorsHelper.getInstance().submitInProc(new Runnable() {

			public void run() {
				try {
					consume();
				} catch (Throwable t) {
					logger.error("Unable to consume faucet", t);
					throw new XformationException("Unable to consume faucet", t);
				}
			}
		});
	}

	/**
	 * Reads id, MIME type and path in writeTo() order. The result is of File type with an empty
	 * queue and no template or faucet.
	 */
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		this.id = in.readUTF();
		this.fopFactory = FopFactory.newInstance();
		this.faucetTemplate = null;
		this.deque = new LinkedBlockingDeque<DequePayload>();
		this.faucet = null;
		this.hookedUp = false;
		this.fopTargetMimeType = in.readUTF();
		this.type = Type.File;
		this.outputStream = null;
		this.path = in.readUTF();
	}

	/**
	 * Only the File mode can be written out, since a caller-supplied zip stream cannot be.
	 */
	public void writeTo(DataOutputStream out) throws IOException {
		if (type != Type.File) {
			throw new XformationException("Only FOPZipMuxSinks of type Type.File can be streamed.");
		}
		
		out.writeUTF(id);
		out.writeUTF(fopTargetMimeType);
		out.writeUTF(path);
	}
}
