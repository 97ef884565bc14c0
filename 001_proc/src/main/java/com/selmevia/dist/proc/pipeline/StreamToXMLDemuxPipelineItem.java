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
import com.selmevia.dist.proc.xml.IStreamDemuxSAXCallback;
import com.selmevia.dist.proc.xml.SAXEventQueueReader;
import com.selmevia.dist.proc.xml.StreamSAXEventReader;
import com.selmevia.dist.proc.xml.XMLDemuxContentHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * A pipeline item that accepts a stream input consisting of multiple XML documents and produces
 * an XML output by demultiplexing the input into multiple XML sub-documents and re-processing them
 * by a second-level pipeline item.
 */
public abstract class StreamToXMLDemuxPipelineItem implements ISimplePipelineItem, IDemuxFaucet, IStreamDemuxSAXCallback {
	
	private static final Logger logger = Logger.getLogger(StreamToXMLDemuxPipelineItem.class);
	
	protected String id;
	protected boolean hookedUpFaucet;
	protected boolean hookedUpSink;
	/**
	 * Held in an AtomicReference because switchPipeline replaces the sink while the transform runs
	 * on an executor thread.
	 */
	protected AtomicReference<ISink> sink;
	protected ISinkTemplate pipelineTemplate;
	protected IFaucet faucet;
	protected XMLReader reader;
	protected XMLDemuxContentHandler demuxContentHandler;
	
	/**
	 *  Empty constructor for the sake of reflection
	 */
	public StreamToXMLDemuxPipelineItem() {}
	
	/**
	 * Constructs an XML demux pipeline item
	 * 
	 * @param id the unique id for the item
	 * @param pipelineTemplate the pipeline template representing the pipeline graph
	 */
	public StreamToXMLDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate) {
		// The template is checked at construction, so a template that cannot take XML is rejected
		// before any cloning.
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
	
	/**
	 * @inheritDoc 
	 */
	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public ISink getSink() {
		return sink.get();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public IFaucet getFaucet() {
		return this.faucet;
	}
	
	/**
	 * @inheritDoc
	 * This pipeline item supports ByteStream input only
	 */
	@Override
	public boolean supportsInput(ContentType contentType) {
		switch (contentType) {
		case ByteStream:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @inheritDoc
	 * This pipeline item supports XML output only
	 */
	@Override
	public boolean supportsOutput(ContentType contentType) {
		switch (contentType) {
		case XML:
			return true;
		default:
			return false;
		}
	}

	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.ByteStream)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					"' must support the ByteStream content type.");
		}
		
		// Only a concrete byte-stream producer may feed this item. Demux and template faucets are
		// rejected.
		if ((faucet instanceof IDemuxFaucet)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					"' is an IDemuxFaucet instance. " +
					"This is not allowed."); 
		} else if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					"' is an IFaucetTemplate instance. " +
					"This is not allowed."); 

		}
	}
	/**
	 * @inheritDoc
	 * 
	 * This method will only allow ByteStream content producing faucets to be set. This is the only content
	 * type supported by this pipeline item implementation.
	 */
	@Override
	public void hookupFaucet(IFaucet faucet) {
		checkFaucetValidity(faucet);
		
		// Hooking the same faucet again returns early, which ends the mutual
		// hookupFaucet/hookupSink calls. Hooking a different faucet afterwards fails.
		if (hookedUpFaucet && (this.faucet == faucet)) return;
		if (hookedUpFaucet) {
			throw new XformationException("Trying to hook up an already hooked up sink.");
		}
		this.faucet = faucet;
		this.hookedUpFaucet = true;
		this.faucet.hookupSink(this);
	}
	
	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.XML)) {
			throw new IllegalArgumentException("Sink '" + sink.getId() +
					"' must support the XML content type.");
		}
		
		if ((sink instanceof IMuxSink) || (sink instanceof ISinkTemplate)) {
			return;
		}

		throw new IllegalArgumentException("Sink '" + sink.getId() +
				"' is neither an IMuxSink or an" +
				" ISinkTemplate instance. " +
				"This is not allowed."); 
	}
	
	/**
	 * @inheritDoc 
	 * Only allows sinks that support the XML content type. This is the content type supported
	 * by the result of this pipeline item. It also must be a mux sink or a sink template.
	 */
	@Override
	public void hookupSink(ISink sink) {
		checkSinkValidity(sink);
		
		// Re-hooking the same sink returns early to end the mutual recursion. Unlike the faucet, a
		// different sink replaces the current one.
		if (hookedUpSink && (this.sink.get() == sink)) return;
		this.sink.set(sink);
		this.hookedUpSink = true;
		this.sink.get().hookupFaucet(this);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Object getSource(ContentType contentType) {
		// Any content type other than the three listed is served as XML.
		switch (contentType) {
		case ResultSet:
		case ByteStream:
		case CharStream:
			throw new XformationException("Content type: " + contentType + " is not supported.");
		default:
			try {
				// Each call takes the next queued event list, so successive callers get successive
				// sub-documents. It may wait until the handler has one ready.
				reader = new SAXEventQueueReader(demuxContentHandler.getNextEventList());
			} catch (InterruptedException ie) {
				throw new XformationException("Unable to create reader.", ie);
			}
		}
		return reader;
	}

	/**
	 * @inheritDoc
	 * No-op: we don't expect anything from the sink
	 */
	@Override
	public void registerSource(Object source) {}

	/**
	 * @inheritDoc
	 * No-op: same reasons as registerSource apply
	 */	
	@Override
	public void handleMuxSwitch() {}
	
	/**
	 * @inheritDoc
	 * No-op: same reasons as registerSource apply
	 */	
	@Override
	public void endMux() {}

	/**
	 * Creates the pipeline from the pipeline template.
	 */
	protected void createPipeline() {
		// The template clones itself and hooks the clone as this item's sink, so afterwards the
		// sink field holds the clone.
		pipelineTemplate.createClone(this);
	}
	
	public void switchPipeline() {
		// The old sink is cleared first, so that after createPipeline the sink field holds the
		// fresh clone.
		sink.set(null);
		hookedUpSink = false;
		createPipeline();
		
		/*
		 * Let a newly created pipeline item sink know about the switch
		 * directly, so that it is handled synchronously.
		 */
		if (sink.get() instanceof IPipelineItem) {
			((IPipelineItem) sink.get()).handleMuxSwitch();
		}
		if (logger.isTraceEnabled()) logger.trace("Dumping pipeline:\n" + dumpPipeline());
	}
	
	@Override
	public String dumpPipeline() {
		return sink.get().dumpPipeline() + "\n" + this.getClass().getName() + ": " + reader;
	}

	/**
	 * Terminates the pipeline associated with this sink
	 */
	public void signalTermination() {
		// Termination goes to the template itself, not to the current clone.
		if (pipelineTemplate instanceof IPipelineItem) {
			((IPipelineItem)pipelineTemplate).endMux();
		} else {
			pipelineTemplate.registerSource(null);
		}
	}
	
	@Override
	public void dispose() {
		ISink currentSink = sink.get();
		if (currentSink == null) return;
		// A cloned sink does not dispose the shared faucet. Only the original template's side
		// does.
		if (currentSink instanceof ISinkTemplate) {
			if (((ISinkTemplate)currentSink).isClone()) {
				return;
			}
		}
		faucet.dispose();
	}

	/**
	 * Not supported on a pipeline item; use consume(ISink) instead
	 */
	@Override
	public void consume() {
		throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. " +
						"Call IPipelineItem.consume(ISink) instead.");
	}
	
	@Override
	public Future<?> consumeAsynchronously() {
		throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. " +
				"Call IPipelineItem.consume(ISink) instead.");
	}	
	
	/**
	 * @inheritDoc
	 */
	@Override
	public Object consume(ISink previousSink) {
		if (!hookedUpFaucet) {
			throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");
		}
		
		// A clone's consume returns an empty InputSource and starts no new transform. Only the
		// first, non-clone consumer starts the demux.
		if (previousSink instanceof ISinkTemplate) {
			if (((ISinkTemplate)previousSink).isClone()) {
				return new InputSource();
			}
		}
		
		// The handler must exist before the new pipeline calls getSource for its first event list.
		demuxContentHandler = new XMLDemuxContentHandler();
		createPipeline();
		if (sink.get() instanceof IPipelineItem) {
			((IPipelineItem) sink.get()).handleMuxSwitch();
		}
		final SAXResult result = new SAXResult(demuxContentHandler);
		final InputStream inputStream = (InputStream) faucet.getSource(ContentType.ByteStream);
		
		// The transform runs in the background and consume returns null at once. An exception
		// inside run is thrown on the executor thread, not to this caller.
		ExecutorsHelper.getInstance().executeInProc(new Runnable() {
			@Override
			public void run() {
				try {
					// This item is passed in as the reader's demux callback.
					XMLReader reader = new StreamSAXEventReader(inputStream, StreamToXMLDemuxPipelineItem.this,
																StreamToXMLDemuxPipelineItem.this);
					if (logger.isTraceEnabled()) logger.trace("Creating SAX event reader " + reader + " mapping input stream: " + inputStream);
					SAXSource transformSource = new SAXSource(reader, new InputSource());
					SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
					Transformer transformer = stf.newTransformer();
					transformer.transform(transformSource, result);
				} catch (Exception e) {
					throw new XformationException("Unable to set up transform", e);
				}
			}
		});
		return null;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void readFrom(DataInputStream in) throws IOException,
			IllegalAccessException, InstantiationException {
		// The read order must match writeTo: the id, then the template class name, then the
		// template's own fields.
		this.id = in.readUTF();
		
		/*
		 * Faucet and sink references are not part of the serialized form.
		 */
		
		this.hookedUpFaucet = false;
		this.hookedUpSink = false;
		this.sink = new AtomicReference<ISink>(null);
		this.faucet = null;
		this.reader = null;
		this.demuxContentHandler = null;
		
		String sinkClassName = in.readUTF();
		Class<?> sinkClass = null;
		try {
			// The class is loaded without being initialized, and only so it can be checked as an
			// ISinkTemplate before instantiation.
			sinkClass = Class.forName(sinkClassName, false, StreamToXMLDemuxPipelineItem.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new InstantiationException("Unable to load class: " + sinkClassName);
		}
		
		if (!ISinkTemplate.class.isAssignableFrom(sinkClass)) {
			throw new InstantiationException("Class " + sinkClassName + " is not an ISinkTemplate implementation.");
		}
		
		this.pipelineTemplate = sinkClass.asSubclass(ISinkTemplate.class).newInstance();
		this.pipelineTemplate.readFrom(in);
		// The restored template is rehooked to this item as its faucet, since the hookups are not
		// serialized.
		this.pipelineTemplate.hookupFaucet(this);

	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(this.id);

		/*
		 * Do not write down the faucet or sink references.
		 */
		
		out.writeUTF(pipelineTemplate.getClass().getName());
		
		pipelineTemplate.writeTo(out);
	}
	
	@Override
	public List<ISink> getTerminalSinks() {
		// Terminal sinks are taken from the template. A template that is only a sink counts as its
		// own terminal sink.
		if (pipelineTemplate instanceof IFaucet) {
			return ((IFaucet) pipelineTemplate).getTerminalSinks();
		} else if (pipelineTemplate instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem) pipelineTemplate).getTerminalSinks();
		} else {
			List<ISink> retVal = new ArrayList<ISink>();
			retVal.add(pipelineTemplate);
			return retVal;
		}
	}

}
