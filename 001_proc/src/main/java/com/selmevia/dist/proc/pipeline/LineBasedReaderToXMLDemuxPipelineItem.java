/*
 * Reads character input line by line, turns it into SAX events on a worker thread and spreads the
 * resulting XML over a series of cloned downstream pipelines. consume(ISink) creates the
 * demultiplexing content handler, clones the sink template as the first pipeline and runs an
 * identity transform from a LineBasedSAXEventReader into that handler. Each getSource call takes
 * the next event list from the handler, switchPipeline swaps the current clone for a new one, and
 * signalTermination ends the mux on the template. The sink template is serialised by class name
 * and state and hooked up again when read back.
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
import com.selmevia.dist.proc.xml.ILineBasedDemuxSAXCallback;
import com.selmevia.dist.proc.xml.LineBasedSAXEventReader;
import com.selmevia.dist.proc.xml.SAXEventQueueReader;
import com.selmevia.dist.proc.xml.XMLDemuxContentHandler;

import java.io.BufferedReader;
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

public abstract class LineBasedReaderToXMLDemuxPipelineItem 
	implements IDemuxFaucet, ISimplePipelineItem, ILineBasedDemuxSAXCallback {

	private static final Logger logger =
		Logger.getLogger(LineBasedReaderToXMLDemuxPipelineItem.class);

	protected String id;
	protected boolean hookedUpFaucet;
	protected boolean hookedUpSink;
	/**
	 * Holds the current pipeline clone, which switchPipeline replaces; the AtomicReference makes
	 * each replacement visible to other threads.
	 */
	protected AtomicReference<ISink> sink;
	protected IFaucet faucet;
	/**
	 * Each pipeline is a clone of this template; the constructor requires it to accept XML.
	 */
	protected ISinkTemplate pipelineTemplate;
	/**
	 * The last SAXEventQueueReader handed out by getSource; dumpPipeline prints it.
	 */
	protected XMLReader reader;
	protected XMLDemuxContentHandler demuxContentHandler;

	
	public LineBasedReaderToXMLDemuxPipelineItem() {
	}
	
	public LineBasedReaderToXMLDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate) {

		// The pipelineTemplate is not copied here; clones are made through
		// pipelineTemplate.createClone(this) in createPipeline().
		if (!pipelineTemplate.supportsInput(ContentType.XML)) {
			throw new IllegalArgumentException(
					"SinkTemplate '" + pipelineTemplate.getId() + 
					"' must support the XML content type.");
		}
		
		this.id = id;
		hookedUpFaucet = false;
		hookedUpSink = false;
		sink = new AtomicReference<ISink>(null);
		faucet = null;
		this.pipelineTemplate = pipelineTemplate;
		reader = null;
		demuxContentHandler = null;
	}

	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public ISink getSink() {
		return sink.get();
	}

	@Override
	public IFaucet getFaucet() {
		return faucet;
	}
	
	/**
	 * Accepts only character streams as input and emits only XML (see supportsOutput).
	 */
	@Override
	public boolean supportsInput(ContentType contentType) {
		switch (contentType) {
		
			case CharStream:
				return true;
				
			case ResultSet:
			case ByteStream:
			case XML:
			default:
				return false;
		}
	}

	@Override
	public boolean supportsOutput(ContentType contentType) {
		switch (contentType) {
		
			case XML:
				return true;
				
			case CharStream:
			case ByteStream:
			case ResultSet:
			default:
				return false;
		}
	}

	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.CharStream)) {
			throw new IllegalArgumentException(
					"Faucet '" + faucet.getId() + 
					"' must support the CharStream content type.");
		}
		
		// Demux faucets and templates are refused upstream of this item.
		if (faucet instanceof IDemuxFaucet) {
			throw new IllegalArgumentException(
					"Faucet '" + faucet.getId() + 
					"' is an IDemuxFaucet instance. " +
					"This is not allowed.");
		}

		if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException(
					"Faucet '" + faucet.getId() + 
					"' is an IFaucetTemplate instance. " +
					"This is not allowed.");
		}
	}
	
	@Override
	public void hookupFaucet(IFaucet faucet) {
		checkFaucetValidity(faucet);
		
		// Returning when the same faucet is hooked again lets faucet.hookupSink(this) below call
		// back here without looping; a different faucet is refused.
		if (hookedUpFaucet && this.faucet == faucet) {
			return;
		}
		
		if (hookedUpFaucet) {
			throw new XformationException(
					"Trying to hook up an already hooked up sink.");
		}
		
		this.faucet = faucet;
		hookedUpFaucet = true;
		
		this.faucet.hookupSink(this);
	}
	
	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.XML)) {
			throw new IllegalArgumentException(
					"Sink '" + sink.getId() + 
					"' must support the XML content type.");
		}
		
		if (!(sink instanceof IMuxSink) && !(sink instanceof ISinkTemplate)) {
			throw new IllegalArgumentException(
					"Sink '" + sink.getId() + 
					"' is neither an IMuxSink or an ISinkTemplate instance. " +
					"This is not allowed.");
		}
	}

	@Override
	public void hookupSink(ISink sink) {
		checkSinkValidity(sink);

		// A different sink replaces the current one rather than being refused.
		if (hookedUpSink && this.sink.get() == sink) {
			return;
		}
		
		this.sink.set(sink);
		hookedUpSink = true;
		
		this.sink.get().hookupFaucet(this);
	}
	
	@Override
	public Object getSource(ContentType contentType) {
		
		switch (contentType) {
	
		case ResultSet:
		case ByteStream:
		case CharStream:
			throw new XformationException(
					"Content type: " + contentType + " is not supported.");
			
		case XML:
		default:
			// Link up the XMLDemuxContentHandler that's already been created with
			// a SAXEventQueueReader instance.
			try {
				// Each call wraps the next event list from the handler created in consume(ISink)
				// in a fresh reader; waiting for that list can be interrupted, hence the catch.
				reader = new SAXEventQueueReader(demuxContentHandler.getNextEventList());
			} catch (InterruptedException ie) {
				throw new XformationException("Unable to create reader.", ie);
			}
			
			return reader;
		}
	}

	@Override
	public void registerSource(Object source) {
		// Do nothing. getSource() is overwritten and does not contain 
		// any code that calls this method.
	}
	
	@Override
	public void handleMuxSwitch() {
	}

	@Override
	public void endMux() {
	}

	/**
	 * With a template stage as pipelineTemplate, createClone calls this.hookupSink(clone), and
	 * that is how sink gets filled.
	 */
	protected void createPipeline() {
		pipelineTemplate.createClone(this);
	}
	
	/**
	 * Drops the current clone and resets hookedUpSink so the next clone's hookup goes through,
	 * then starts muxing on it as consume(ISink) does for the first pipeline.
	 */
	public void switchPipeline() {
		// Clear out the current pipeline pointers
		sink.set(null);
		hookedUpSink = false;

		createPipeline();

		// Start mux'ing.
		if (sink.get() instanceof IPipelineItem) {
			((IPipelineItem) sink.get()).handleMuxSwitch();
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Dumping pipeline:\n" + dumpPipeline());
		}
	}
	
	@Override
	public String dumpPipeline() {
		// Needs a hooked-up pipeline, since sink.get() is dereferenced.
		return sink.get().dumpPipeline() + "\n"+ getClass().getName() + ": " + reader;
	}
	
	/**
	 * Acts on the template rather than the current clone, the same way the template stage's endMux
	 * does: it ends the mux down the chain or gives a plain sink a null source.
	 */
	public void signalTermination() {		
		if (pipelineTemplate instanceof IPipelineItem) {
			((IPipelineItem) pipelineTemplate).endMux();
		}
		else {
			pipelineTemplate.registerSource(null);
		}
	}
	
	@Override
	public void dispose() {
		
		// Read once, so the checks below all see the same value even if the reference is switched
		// meanwhile.
		ISink currentSink = sink.get();
		
		if (currentSink == null) {
			return;
		}
		
		// If we're using ISinkTemplate instances, let the first sink
		// in pipelineTemplate tell its previous sink (which is the current instance) to
		// dispose itself. Recall that the first sink in pipelineTemplate is a
		// template instance, therefore all of its previous sinks (dated all the way up to
		// the current instance) is the current instance.
		if (currentSink instanceof ISinkTemplate &&
		    ((ISinkTemplate) currentSink).isClone()) {
			return;
		}
		
		faucet.dispose();
	}
	
	@Override
	public void consume() {
		throw new XformationException(
				"Calling ISink.consume() on a IPipelineItem implementation. " +
				"Call IPipelineItem.consume(ISink) instead.");
	}

	@Override
	public Future<?> consumeAsynchronously() {
		throw new XformationException(
				"Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. " +
				"Call IPipelineItem.consume(ISink) instead.");
	}
	
	/*
	 * Should be called only once throughout the lifecycle of this object, by the previous sink
	 */
	@Override
	public Object consume(ISink previousSink) {
		// A faucet must be hooked up first, because it supplies the character Reader used below.
		if (!hookedUpFaucet) {
			throw new XformationException(
					"Pipeline item has not been set up correctly: faucet has not been set");
		}
		
		// If we're using ISinkTemplate instances, let the first sink
		// in pipelineTemplate tell its previous sink (which is the current instance) to
		// consume itself. Recall that the first sink in pipelineTemplate is a
		// template instance, therefore all of its previous sinks is the current instance.
		if (previousSink instanceof ISinkTemplate &&
		    ((ISinkTemplate) previousSink).isClone()) {
			// Just return a new InputSource.
			return new InputSource();
		}
		
		// A new handler for each consume run; getSource takes event lists from it.
		demuxContentHandler = new XMLDemuxContentHandler();

		createPipeline();
		// Starts the first pipeline the same way switchPipeline starts later ones.
		if (sink.get() instanceof IPipelineItem) {
			((IPipelineItem) sink.get()).handleMuxSwitch();
		}
		
		final SAXResult result = new SAXResult(demuxContentHandler);
		
		// Fetched on the calling thread; only the parse and the transform run on the executor.
		final Reader ioReader = 
			(Reader) faucet.getSource(ContentType.CharStream);
		
		// The parse runs asynchronously, so this method returns null at once while events flow
		// into the handler; an exception inside is thrown on the worker thread, not to this
		// caller.
		ExecutorsHelper.getInstance().executeInProc(
			new Runnable() {
				
				@Override
				public void run() {
					try {
						
						// This item is passed to the reader in two roles.
						XMLReader reader = 
							new LineBasedSAXEventReader(
									new BufferedReader(ioReader), 
									LineBasedReaderToXMLDemuxPipelineItem.this, 
									LineBasedReaderToXMLDemuxPipelineItem.this);
						
						if (logger.isTraceEnabled()) {
							logger.trace("Creating SAX event reader " + reader +
										" mapping reader: " + ioReader);
						}
		
						SAXSource transformSource = new SAXSource(reader, new InputSource());
						SAXTransformerFactory stf = 
							(SAXTransformerFactory) TransformerFactory.newInstance();
						Transformer transformer = stf.newTransformer();
				
						// newTransformer() without a stylesheet gives an identity transform, which
						// copies every SAX event from the line reader into the demux handler.
						transformer.transform(transformSource, result);
					}
					catch (Exception e) {
						throw new XformationException(
								"Unable to set up transform", e);
					}
				}
			});

		return null;		
	}
	
	@Override
	public void readFrom(DataInputStream in) 
			throws IOException, IllegalAccessException, InstantiationException {
		
		// Resets all runtime state; only the id and the template are restored from the stream.
		id = in.readUTF();
		hookedUpFaucet = false;
		hookedUpSink = false;
		sink = new AtomicReference<ISink>(null);
		faucet = null;
		reader = null;
		demuxContentHandler = null;
		
		String sinkClassName = in.readUTF();
		try {
			Class<?> sinkClass = Class.forName(sinkClassName, false,
					LineBasedReaderToXMLDemuxPipelineItem.class.getClassLoader());
			// The class is loaded without initialisation and its type is checked before any
			// instance is made.
			if (!ISinkTemplate.class.isAssignableFrom(sinkClass)) {
				throw new InstantiationException(
						"Class " + sinkClassName + " is not an ISinkTemplate implementation");
			}
			pipelineTemplate = (ISinkTemplate) sinkClass.newInstance();
		}
		catch (ClassNotFoundException e) {
			throw new InstantiationException("Unable to load class: " + sinkClassName);
		}
		
		pipelineTemplate.readFrom(in);
		// The template's state is read right after its class name, matching writeTo, and the
		// template is then hooked up with this item as its faucet.
		pipelineTemplate.hookupFaucet(this);
	}
	
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(id);
		// Class.forName() in readFrom() resolves this binary name, nested classes included.
		out.writeUTF(pipelineTemplate.getClass().getName());
		pipelineTemplate.writeTo(out);
	}
	
	@Override
	public List<ISink> getTerminalSinks() {
		// A template that is itself a faucet reports the sinks at the end of its chain, and a
		// split item reports its own; a template that is neither is returned as the only terminal
		// sink.
		if (pipelineTemplate instanceof IFaucet) {
			return ((IFaucet) pipelineTemplate).getTerminalSinks();
		}
		
		// If the template is a split pipeline item, return its terminal sinks.
		if (pipelineTemplate instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem) pipelineTemplate).getTerminalSinks();
		}
		
		List<ISink> retVal = new ArrayList<ISink>();
		retVal.add(pipelineTemplate);
		
		return retVal;
	}
}
