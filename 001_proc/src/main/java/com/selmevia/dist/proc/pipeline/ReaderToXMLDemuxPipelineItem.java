/*
 * Parses an upstream character stream as XML and splits its SAX events into segments, feeding each
 * segment to a fresh clone of a sink template. consume creates an XMLDemuxContentHandler, clones
 * the first pipeline, and runs an identity transform on an executor that pushes events from a
 * ReaderSAXEventReader into the handler; this item is also handed to that reader as its callback.
 * Downstream clones pull each segment through getSource, which wraps the handler's next event list
 * in a SAXEventQueueReader. switchPipeline replaces the current clone, and signalTermination ends
 * the mux through the template. Serialization writes the id, the template's class name and the
 * template's state.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISimplePipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItem;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;
import com.selmevia.dist.proc.xml.IReaderDemuxSAXCallback;
import com.selmevia.dist.proc.xml.ReaderSAXEventReader;
import com.selmevia.dist.proc.xml.SAXEventQueueReader;
import com.selmevia.dist.proc.xml.XMLDemuxContentHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public abstract class ReaderToXMLDemuxPipelineItem
		implements ISimplePipelineItem, IDemuxFaucet, IReaderDemuxSAXCallback {
	private static final Logger logger =
			Logger.getLogger(ReaderToXMLDemuxPipelineItem.class);

	protected String id;
	protected boolean hookedUpFaucet;
	protected boolean hookedUpSink;
	/**
	 * The current clone heading the downstream chain; hookupSink replaces it and switchPipeline
	 * clears it, and the AtomicReference makes each replacement visible to other threads.
	 */
	protected AtomicReference<ISink> sink;

	/**
	 * Never hooked up as the live sink itself; createPipeline clones it for each segment.
	 */
	protected ISinkTemplate pipelineTemplate;

	protected IFaucet faucet;

	protected XMLReader reader;

	/**
	 * Created fresh on each real consume; getSource takes event lists from it.
	 */
	protected XMLDemuxContentHandler demuxContentHandler;

	public ReaderToXMLDemuxPipelineItem() {
	}

	/**
	 * Constructor. Sinks and faucets are not yet hooked up to the rest of the pipeline.
	 *
	 * @param pipelineTemplate The pipelineTemplate of the sink.
	 */
	public ReaderToXMLDemuxPipelineItem(final String id, final ISinkTemplate pipelineTemplate) {
		// Checked before any field is set, so a rejected template leaves no partly built item.
		if (!pipelineTemplate.supportsInput(ContentType.XML)) {
			throw new IllegalArgumentException("SinkTemplate '" + pipelineTemplate.getId() +
					"' must support the XML content type.");
		}

		this.id = id;
		this.hookedUpFaucet = false;
		this.hookedUpSink = false;
		this.sink = new AtomicReference<ISink>(null);
		this.faucet = null;

		this.pipelineTemplate = pipelineTemplate;

		this.reader = null;

		this.demuxContentHandler = null;
	}

	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * Get sink of this pipeline item.
	 *
	 * @return The sink of the item.
	 */
	@Override
	public ISink getSink() {
		return this.sink.get();
	}

	/**
	 * Get faucet of this pipeline item.
	 *
	 * @return The faucet of the item.
	 */
	@Override
	public IFaucet getFaucet() {
		return this.faucet;
	}

	@Override
	public boolean supportsInput(final ContentType contentType) {
		switch (contentType) {
			case CharStream:
				return true;

			default:
				return false;
		}
	}

	@Override
	public boolean supportsOutput(final ContentType contentType) {
		switch (contentType) {
			case XML:
				return true;

			default:
				return false;
		}
	}

	/**
	 * This rule is the reverse of the template stage: the upstream here must be a plain character
	 * producer, not a demux faucet or a template.
	 */
	protected void checkFaucetValidity(final IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.CharStream)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					"' must support the CharStream content type.");
		}

		if (faucet instanceof IDemuxFaucet) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					"' is an IDemuxFaucet instance. This is not allowed.");
		}

		if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					"' is an IFaucetTemplate instance. This is not allowed.");
		}
	}

	/**
	 * Hook sink up to faucet.
	 *
	 * @param faucet The faucet to hookup.
	 */
	@Override
	public void hookupFaucet(final IFaucet faucet) {
		this.checkFaucetValidity(faucet);

		// Rehooking the same faucet does nothing, so a reciprocal call back from faucet.hookupSink
		// returns at once.
		if (this.hookedUpFaucet && this.faucet == faucet) {
			return;
		}

		if (this.hookedUpFaucet) {
			throw new XformationException(
					"Trying to hook up an already hooked up sink.");
		}

		this.faucet = faucet;
		this.hookedUpFaucet = true;

		this.faucet.hookupSink(this);
	}

	protected void checkSinkValidity(final ISink sink) {
		if (!sink.supportsInput(ContentType.XML)) {
			throw new IllegalArgumentException("Sink '" + sink.getId() +
					"' must support the XML content type.");
		}

		if (!(sink instanceof IMuxSink) && !(sink instanceof ISinkTemplate)) {
			throw new IllegalArgumentException("Sink '" + sink.getId() +
					"' is neither an IMuxSink or an ISinkTemplate instance. " +
					"This is not allowed.");
		}
	}

	/**
	 * Hook sink up to faucet.
	 *
	 * @param sink The sink to hookup.
	 */
	@Override
	public void hookupSink(final ISink sink) {
		this.checkSinkValidity(sink);

		// Unlike hookupFaucet, a different sink simply replaces the current one; this is how each
		// new template clone takes over.
		if (this.hookedUpSink && this.sink.get() == sink) {
			return;
		}

		this.sink.set(sink);
		this.hookedUpSink = true;

		this.sink.get().hookupFaucet(this);
	}

	@Override
	public Object getSource(final ContentType contentType) {
		switch (contentType) {
			case ResultSet:
			case ByteStream:
			case CharStream:
				// Only XML and any other unlisted type reach the default branch.
				throw new XformationException("Content type: " + contentType +
						" is not supported.");

			default:
				try {
					// Each call builds a new reader over the next event list, so each clone reads
					// its own segment; an interrupt while waiting is wrapped.
					this.reader = new SAXEventQueueReader(this.demuxContentHandler.getNextEventList());
				} catch (InterruptedException ie) {
					throw new XformationException("Unable to create reader.", ie);
				}
				return this.reader;
		}
	}

	@Override
	public void registerSource(final Object source) {
	}

	@Override
	public void handleMuxSwitch() {
	}

	@Override
	public void endMux() {
	}

	/**
	 * Create the pipeline by cloning the pipeline template.
	 */
	protected void createPipeline() {
		this.pipelineTemplate.createClone(this);
	}

	public void switchPipeline() {
		// The sink is cleared first, so the new clone's hookupSink runs in full rather than
		// matching the old sink.
		this.sink.set(null);
		this.hookedUpSink = false;

		createPipeline();

		// Tells the new chain to switch, so its terminal sink receives a source for the new
		// segment.
		if (this.sink.get() instanceof IPipelineItem) {
			((IPipelineItem) this.sink.get()).handleMuxSwitch();
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Dumping pipeline:\n" + this.dumpPipeline());
		}
	}

	@Override
	public String dumpPipeline() {
		// Needs a hooked-up sink; after switchPipeline has cleared it and before a clone hooks up,
		// this throws a NullPointerException.
		return this.sink.get().dumpPipeline() + "\n" + this.getClass().getName() +
				": " + this.reader;
	}

	public void signalTermination() {
		// The end is sent to the template rather than to the current clone.
		if (this.pipelineTemplate instanceof IPipelineItem) {
			((IPipelineItem) this.pipelineTemplate).endMux();
		} else {
			this.pipelineTemplate.registerSource(null);
		}
	}

	@Override
	public void dispose() {
		ISink currentSink = this.sink.get();

		if (currentSink == null) {
			return;
		}

		// The upstream faucet is disposed only when a sink is attached and that sink is not a
		// clone.
		if (currentSink instanceof ISinkTemplate &&
				((ISinkTemplate) currentSink).isClone()) {
			return;
		}

		this.faucet.dispose();
	}

	@Override
	public void consume() {
		throw new XformationException("Calling ISink.consume() on a IPipelineItem " +
				"implementation. Call IPipelineItem.consume(ISink) instead.");
	}

	@Override
	public Future<?> consumeAsynchronously() {
		throw new XformationException("Calling ISink.consumeAsynchronously() on a " +
				"IPipelineItem implementation. Call IPipelineItem" +
				".consume(ISink) instead.");
	}

	@Override
	public Object consume(ISink previousSink) {
		if (!this.hookedUpFaucet) {
			throw new XformationException("Pipeline item has not been set up correctly: " +
					"faucet has not been set");
		}

		// A clone calling back gets an empty InputSource and starts no second parse, so only the
		// first consume drives the stream.
		if (previousSink instanceof ISinkTemplate &&
				((ISinkTemplate) previousSink).isClone()) {
			return new InputSource();
		}

		// The handler must exist before createPipeline, because the switch sent downstream can
		// lead to getSource, which reads from the handler.
		this.demuxContentHandler = new XMLDemuxContentHandler();

		this.createPipeline();
		if (this.sink.get() instanceof IPipelineItem) {
			((IPipelineItem) this.sink.get()).handleMuxSwitch();
		}

		final SAXResult result = new SAXResult(this.demuxContentHandler);

		// The character source is fetched on the calling thread before the task is submitted.
		final Reader io_reader = (Reader) this.faucet.getSource(ContentType.CharStream);

		// consume returns null at once; a failure inside run is thrown on the executor thread, not
		// to the caller of consume.
		ExecutorsHelper.getInstance().executeInProc(new Runnable() {
			@Override
			public void run() {
				try {
					// Create the SAX reader that consumes the IO reader and produces XML
					// SAX events
					XMLReader reader = new ReaderSAXEventReader(
							io_reader,
							ReaderToXMLDemuxPipelineItem.this,
							ReaderToXMLDemuxPipelineItem.this);

					if (logger.isTraceEnabled()) {
						logger.trace("Creating SAX event reader " + reader +
								" mapping reader: " + io_reader);
					}

					// With no stylesheet, the transformer copies events from the SAX reader to the
					// handler unchanged; the InputSource is empty because the reader already holds
					// io_reader.
					SAXSource transformSource = new SAXSource(reader, new InputSource());

					SAXTransformerFactory stf =
							(SAXTransformerFactory) TransformerFactory.newInstance();

					Transformer transformer = stf.newTransformer();

					transformer.transform(transformSource, result);
				} catch (Exception e) {
					throw new XformationException("Unable to set up transform", e);
				}
			}
		});

		return null;
	}

	@Override
	public void readFrom(DataInputStream in)
			throws IOException, IllegalAccessException, InstantiationException {
		// The read order matches writeTo: id, then template class name, then template state.
		this.id = in.readUTF();

		this.hookedUpFaucet = false;
		this.hookedUpSink = false;
		this.sink = new AtomicReference<ISink>(null);
		this.faucet = null;
		this.reader = null;

		this.demuxContentHandler = null;

		String sinkClassName = in.readUTF();

		Class<?> sinkClass;
		try {
			// The class is loaded without being initialized and checked against ISinkTemplate
			// before any instance is created.
			sinkClass = Class.forName(sinkClassName, false,
					ReaderToXMLDemuxPipelineItem.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new InstantiationException(
					"Unable to load class: " + sinkClassName);
		}

		if (!ISinkTemplate.class.isAssignableFrom(sinkClass)) {
			throw new InstantiationException(
					"Class is not an ISinkTemplate: " + sinkClassName);
		}

		this.pipelineTemplate = (ISinkTemplate) sinkClass.newInstance();

		this.pipelineTemplate.readFrom(in);

		// Rehooks the rebuilt template with this item as its faucet.
		this.pipelineTemplate.hookupFaucet(this);
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(this.id);

		out.writeUTF(this.pipelineTemplate.getClass().getName());

		this.pipelineTemplate.writeTo(out);
	}

	/**
	 * Get terminal sinks of this faucet's sink.
	 *
	 * @return The terminal sinks.
	 */
	@Override
	public List<ISink> getTerminalSinks() {
		// Terminal sinks are taken from the template, not from the current clone; a template that
		// is neither a faucet nor a split item counts as the only terminal sink.
		if (this.pipelineTemplate instanceof IFaucet) {
			return ((IFaucet) this.pipelineTemplate).getTerminalSinks();
		} else if (this.pipelineTemplate instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem) this.pipelineTemplate).getTerminalSinks();
		}

		List<ISink> retVal = new ArrayList<ISink>();

		retVal.add(this.pipelineTemplate);

		return retVal;
	}
}
