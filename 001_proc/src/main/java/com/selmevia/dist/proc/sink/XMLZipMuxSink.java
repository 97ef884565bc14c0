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

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A {@link IMuxSink} that consumes different XML streams, writing each as a document of its own
 * into an entry of a zip file: "entry0", "entry1" and so on, in the order the faucets were
 * registered, as FOPZipMuxSink does.
 */
public class XMLZipMuxSink implements IMuxSink {
	/**
	 * Queue entry for one branch faucet. Equality is by faucet, so registerSource() can drop a
	 * faucet already queued; a null faucet is the end marker and equals nothing.
	 */
	protected static class DequePayload {
		public IFaucet faucet;

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DequePayload) || faucet == null) {
				return false;
			}
			return faucet.equals(((DequePayload) obj).faucet);
		}
	}

	// The ID of this mux sink
	protected String id;

	// The template faucet used to hook up clones to create multiple pipeline branches
	protected IFaucet faucetTemplate;

	// Stores incoming faucets. Only this mux sink writes and reads from this deque.
	protected BlockingDeque<DequePayload> deque;

	// The faucet this sink is hooked up with
	protected IFaucet faucet;

	// Has the sink been set up correctly?
	protected boolean hookedUp;

	// The zip output stream, opened by consume()
	protected ZipOutputStream outputStream;

	// The path of the zip file
	protected String path;

	private static final Logger logger = Logger.getLogger(XMLZipMuxSink.class);

	public XMLZipMuxSink() {
	}

	/**
	 * Create a new mux sink that writes the documents of the incoming faucets to a zip file.
	 * 
	 * @param id The ID of this mux sink.
	 * @param path The path of the zip file.
	 */
	public XMLZipMuxSink(String id, String path) {
		this.id = id;
		this.faucetTemplate = null;
		this.deque = new LinkedBlockingDeque<DequePayload>();
		this.faucet = null;
		this.hookedUp = false;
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
		return contentType == ContentType.XML;
	}

	/**
	 * The faucet must be an ISinkTemplate. The non-clone original is kept as the template, and
	 * only one distinct template is accepted. A clone becomes the current faucet.
	 */
	public void hookupFaucet(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.XML)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the XML content type.");
		}

		if (!(faucet instanceof ISinkTemplate)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must implement the ISinkTemplate interface.");
		}

		if (!((ISinkTemplate) faucet).isClone()) {
			if (faucetTemplate != null && faucetTemplate != faucet) {
				throw new XformationException("Hooking a faucet template in an already set mux faucet");
			}
			faucetTemplate = faucet;
			return;
		}

		if (hookedUp && faucet == this.faucet) {
			return;
		}

		this.faucet = faucet;
		hookedUp = true;
		this.faucet.hookupSink(this);
	}

	/**
	 * The source must be an IFaucet. A null source queues an end marker that stops the consume()
	 * loop.
	 */
	public void registerSource(Object source) {
		DequePayload payload = new DequePayload();
		payload.faucet = (IFaucet) source;

		if (deque.contains(payload)) {
			return;
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Registering faucet: " + source + " with the mux deque");
		}

		deque.addLast(payload);
	}

	public String dumpPipeline() {
		DequePayload payload = deque.peekFirst(); // non-blocking

		return this.getClass().getName() + ": " + (payload == null ? "null" : payload.faucet);
	}

	/**
	 * Closes the zip stream opened by consume(), if it has run. The faucets of the deque have already been
	 * disposed of.
	 */
	public void dispose() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			throw new XformationException("Unable to close output stream", e);
		}
	}

	/**
	 * Drains the queue in order, writing one zip entry per faucet. It blocks until a faucet
	 * arrives, stops on a null-faucet marker and fails on an interrupt, then closes the zip
	 * stream and disposes the template, if any.
	 */
	public void consume() {
		if (!hookedUp && faucetTemplate == null) {
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		}

		try {
			outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
		} catch (FileNotFoundException e) {
			throw new XformationException("Unable to create output stream", e);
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

				if (payload == null || payload.faucet == null) {
					break;
				}

				IFaucet faucet = payload.faucet;

				if (logger.isTraceEnabled()) {
					logger.trace("Retrieved faucet: " + faucet + " from the mux deque");
				}

				outputStream.putNextEntry(new ZipEntry("entry" + counter++));

				InputSource input = null;

				if (faucet instanceof IPipelineItem) {
					input = (InputSource) ((IPipelineItem) faucet).consume(this);
				}

				try {
					Object faucetObject = faucet.getSource(ContentType.XML);

					if (logger.isTraceEnabled()) {
						logger.trace("Sink is using reader: " + faucetObject);
					}

					// An identity transform serialises the events of the faucet's reader.
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					SAXSource transformSource = new SAXSource((XMLReader) faucetObject, input);

					transformer.transform(transformSource, new StreamResult(outputStream));
				} catch (Exception e) {
					throw new XformationException("Unable to set up transform", e);
				}

				outputStream.closeEntry();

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
	 * Reads id and path in writeTo() order. The result has an empty queue and no template or
	 * faucet.
	 */
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		this.id = in.readUTF();
		this.faucetTemplate = null;
		this.deque = new LinkedBlockingDeque<DequePayload>();
		this.faucet = null;
		this.hookedUp = false;
		this.outputStream = null;
		this.path = in.readUTF();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(id);
		out.writeUTF(path);
	}
}
