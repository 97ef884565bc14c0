/*
 * Connects an upstream XML faucet to a downstream pipeline cloned from a sink template, passing
 * the XML through an XMLMuxFilter into an XMLDemuxContentHandler. consume(ISink) clones the
 * template, then runs an identity SAX transform on an executor task: the faucet's output goes
 * through the filter into the content handler. Downstream readers obtain their data from
 * getSource, which wraps the handler's next event list. switchPipeline drops the current sink and
 * clones a fresh one, and the filter holds a back-reference to this item through setDemuxFilter.
 * Hookup runs both ways, and readFrom/writeTo stream the id, the filter and the template, each by
 * class name and then by its own state.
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
import com.selmevia.dist.proc.xml.SAXEventQueueReader;
import com.selmevia.dist.proc.xml.XMLDemuxContentHandler;
import com.selmevia.dist.proc.xml.XMLMuxFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

public class XMLFilterDemuxPipelineItem implements ISimplePipelineItem, IDemuxFaucet {
	private static final Logger logger = Logger.getLogger(XMLFilterDemuxPipelineItem.class);

	protected String id;
	
	/**
	 * The two flags record whether each side is connected; consume refuses to run until a faucet
	 * has been hooked up.
	 */
	protected boolean hookedUpFaucet;
	protected boolean hookedUpSink;
	
	/**
	 * Holds the current downstream sink; switchPipeline resets it to null and reads it back after
	 * cloning the template.
	 */
	protected AtomicReference<ISink> sink;
	protected ISinkTemplate pipelineTemplate;
	
	protected IFaucet faucet;
	/**
	 * Set inside the transform task to whatever the faucet returns for XML: either an XMLFilter to
	 * chain onto or an InputSource to parse.
	 */
	protected Object faucetObject;
	
	protected XMLMuxFilter filter;
	/**
	 * Created anew by each consume call, so getSource only works after consume has run.
	 */
	protected XMLDemuxContentHandler demuxContentHandler;

	/**
	 * Leaves every field unset; readFrom fills them in.
	 */
	public XMLFilterDemuxPipelineItem() {
	}

	public XMLFilterDemuxPipelineItem(String id, XMLMuxFilter filter, ISinkTemplate pipelineTemplate) {
		if (!pipelineTemplate.supportsInput(ContentType.XML)) {
			throw new IllegalArgumentException(new StringBuilder().
						append("SinkTemplate '").append(pipelineTemplate.getId()).
						append("' must support the XML content type.").toString());
		}
		
		this.id = id;
		
		hookedUpFaucet = false;
		hookedUpSink = false;
		
		sink = new AtomicReference<ISink>(null);
		faucet = null;
		this.pipelineTemplate = pipelineTemplate;
		
		faucetObject = null;
		this.filter = filter;
		demuxContentHandler = null;

		// Gives the filter a reference back to this item.
		filter.setDemuxFilter(this);
	}

	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.model.ISinkTemplate#getId()
	 */
	@Override
	public String getId() {
		return id;
	}

	@Override
	public ISink getSink() {
		return sink.get();
	}
	
	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.model.IPipelineItem#getFaucet()
	 */
	@Override
	public IFaucet getFaucet() {
		return faucet;
	}

	@Override
	public boolean supportsInput(ContentType contentType) {
		return contentType == ContentType.XML;
	}

	@Override
	public boolean supportsOutput(ContentType contentType) {
		return contentType == ContentType.XML;
	}

	/**
	 * Rejects faucets that do not emit XML, that are themselves demux faucets, or that are
	 * templates rather than concrete faucets.
	 */
	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.XML)) {
			throw new IllegalArgumentException(new StringBuilder().
					append("Faucet '").append(faucet.getId()).
					append("' must support the XML content type.").toString());
		}
		if (faucet instanceof IDemuxFaucet) {
			throw new IllegalArgumentException(new StringBuilder().
						append("Faucet '").append(faucet.getId()).
						append("' is an IDemuxFaucet instance. This is not allowed.").toString());
		}
		if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException(new StringBuilder().
					append("Faucet '").append(faucet.getId()).
					append("' is an IFaucetTemplate instance. This is not allowed.").toString());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.model.ISinkTemplate#hookupFaucet(com.selmevia.dist.proc.model.IFaucet)
	 */
	@Override
	public void hookupFaucet(IFaucet faucet) {
		checkFaucetValidity(faucet);
		
		// Hooking up the same faucet again is a no-op, which also ends the recursion if
		// faucet.hookupSink calls back into this method.
		if (hookedUpFaucet && this.faucet == faucet) {
			return;
		}
		
		// A second, different faucet is refused rather than replacing the first.
		if (hookedUpFaucet) {
			throw new XformationException("Trying to hook up an already hooked up sink.");
		}
		// State is recorded before the reverse hookup so that any callback sees this item as
		// already connected.
		this.faucet = faucet;
		hookedUpFaucet = true;
		
		this.faucet.hookupSink(this);
	}

	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.XML)) {
			throw new IllegalArgumentException(new StringBuilder().
					append("Sink '").append(sink.getId()).
					append("' must support the XML content type.").toString());
		}
		// Only mux sinks or sink templates may follow this item.
		if (!(sink instanceof IMuxSink) && !(sink instanceof ISinkTemplate)) {
			throw new IllegalArgumentException(new StringBuilder().
						append("Sink '").append(sink.getId()).
						append("' is neither an IMuxSink or an ISinkTemplate instance. ").
						append("This is not allowed.").toString());
		}
	}
	
	@Override
	public void hookupSink(ISink sink) {
		checkSinkValidity(sink);
		
		// Unlike hookupFaucet, a different sink replaces the current one here instead of throwing.
		if (hookedUpSink && this.sink.get() == sink) {
			return;
		}
		
		this.sink.set(sink);
		hookedUpSink = true;
		
		this.sink.get().hookupFaucet(this);
	}
	
	@Override
	public Object getSource(ContentType contentType) {
		// Only these three types are refused; every other content type falls through and gets an
		// event-queue reader.
		switch (contentType) {
			case ResultSet:
			case ByteStream:
			case CharStream:
				throw new XformationException("Content type: " + contentType + " is not supported.");
		}

		/*
		 * The reader is fed directly from the demux content handler's event
		 * queue, so there is no need to check for the existence of a faucet.
		 */
		
		SAXEventQueueReader reader = null;
		try {
			// The next event list is taken from the handler; an interruption while obtaining it is
			// rethrown as XformationException.
			reader = new SAXEventQueueReader(demuxContentHandler.getNextEventList());
		} catch (InterruptedException ie) {
			throw new XformationException("Unable to create reader.", ie);
		}

		return reader;
	}

	@Override
	public void registerSource(Object source) {
	}

	@Override
	public void handleMuxSwitch() {
	}

	@Override
	public void endMux() {
	}

	protected void createPipeline() {
		// The template is cloned with this item as its faucet, so the clone becomes the new head
		// of the downstream pipeline.
		pipelineTemplate.createClone(this);
	}
	
	public void switchPipeline() {
		// Clearing the sink first keeps hookupSink's same-sink shortcut from skipping the new
		// clone.
		sink.set(null);
		hookedUpSink = false;
		createPipeline();
		// The new head is told about the mux switch when it is itself a pipeline item.
		if (sink.get() instanceof IPipelineItem) {
			((IPipelineItem)sink.get()).handleMuxSwitch();
		}

		if (logger.isTraceEnabled()) {
			logger.trace(new StringBuilder().append("Dumping pipeline:\n").append(dumpPipeline()).toString());
		}
	}

	@Override
	public String dumpPipeline() {
		// The downstream dump comes first, then this item and its filter; a sink must be present.
		return new StringBuilder().append(sink.get().dumpPipeline()).append("\n").append(getClass().getName()).append(": ").append(filter).toString();
	}
	
	public void signalTermination() {
		// A template that is a pipeline item is told the mux has ended; otherwise it is given a
		// null source.
		if (pipelineTemplate instanceof IPipelineItem) {
			((IPipelineItem)pipelineTemplate).endMux();
		} else {
			// The pipeline template is an ISinkTemplate, which is an ISink.			
			// The IFaucet that will drive the root sink of the pipeline template
			// will get a null source, if any
			pipelineTemplate.registerSource(null);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.model.ISink#dispose()
	 */
	@Override
	public void dispose() {
		ISink currentSink = sink.get();
		
		if (currentSink == null) {
			// We have nothing to dispose
			return;
		}
		
		// Clones are not disposed here, as the existing comment explains.
		if (currentSink instanceof ISinkTemplate) {
			if (((ISinkTemplate)currentSink).isClone()) {
				// The parent template is reponsible for disposing of this sink
				return;
			}
		}
		
		// Disposal is passed upstream to the faucet.
		faucet.dispose();
	}

	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.model.ISink#consume()
	 */
	@Override
	public void consume() {
		throw new XformationException("Calling ISink.consume() on a IPipelineItem implementation. Call IPipelineItem.consume(ISink) instead.");
	}

	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.model.ISink#consumeAsynchronously()
	 */
	@Override
	public Future<?> consumeAsynchronously() {
		throw new XformationException("Calling ISink.consumeAsynchronously() on a IPipelineItem implementation. Call IPipelineItem.consume(ISink) instead.");
	}

	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.model.IPipelineItem#consume(com.selmevia.dist.proc.model.ISink)
	 */
	@Override
	public Object consume(final ISink previousSink) {
		// A faucet must be hooked up before the transform can be driven.
		if (!hookedUpFaucet) {
			throw new XformationException("Pipeline item has not been set up correctly: faucet has not been set");
		}
		
		// When called from a cloned template, an empty InputSource is returned and no transform is
		// started.
		if (previousSink instanceof ISinkTemplate) {
			if (((ISinkTemplate)previousSink).isClone()) {
				return new InputSource(); // Return an empty input source
			}
		}
		
		// Transform the faucet's output through the mux filter into the
		// demux content handler, on a separate task.
		
		demuxContentHandler = new XMLDemuxContentHandler();
		// The first downstream pipeline is cloned before the transform starts producing events.
		createPipeline();
		if (sink.get() instanceof IPipelineItem) {
			((IPipelineItem)sink.get()).handleMuxSwitch();
		}

		final SAXResult result = new SAXResult(demuxContentHandler);
		
		InputSource input = null;
		// An upstream pipeline item is consumed first; its InputSource is used below when the
		// faucet's source is an XMLFilter.
		if (faucet instanceof IPipelineItem) {
			input = (InputSource)((IPipelineItem)faucet).consume(this);
		}

		final InputSource inputSource = input;
		// The transform runs on the executor, and consume returns null at once without waiting for
		// it.
		ExecutorsHelper.getInstance().executeInProc(new Runnable() {
			@Override
			public void run() {
				if (logger.isTraceEnabled()) {
					logger.trace("Driving pipeline up to the demux pipeline item");
				}

				try {
					faucetObject = faucet.getSource(ContentType.XML);
				
					SAXSource transformSource;
					// An XMLFilter source is chained as the parent of the mux filter; any other
					// source is cast to InputSource and parsed by a fresh reader.
					if (faucetObject instanceof XMLFilter) {
						if (logger.isTraceEnabled()) {
							logger.trace(new StringBuilder().append("Demux Sink is using reader: ").append(faucetObject).toString());
						}
						XMLFilter parentFilter = (XMLFilter)faucetObject;
						filter.setParent(parentFilter);
						transformSource = new SAXSource(filter, inputSource);
					} else {
						SAXParserFactory spf = SAXParserFactory.newInstance();
						// Namespace awareness is turned on so that namespace information is passed
						// to the mux filter and the content handler.
						spf.setNamespaceAware(true);
						// Do not resolve external entities in the parsed input
						spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						// External parameter entities are disabled as well as general ones.
						spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						SAXParser parser = spf.newSAXParser();
						XMLReader reader = parser.getXMLReader();
						filter.setParent(reader);
						transformSource = new SAXSource(filter, (InputSource)(faucetObject));
					}

					// Transform
					SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
					// A transformer built without a stylesheet copies the SAX events from the
					// filtered source unchanged into the demux content handler.
					Transformer transformer = stf.newTransformer();
					transformer.transform(transformSource, result);
				} catch (Exception e) {
					// Any failure is wrapped and thrown inside the executor task, not back to the
					// caller of consume.
					throw new XformationException("Unable to set up transform", e);
				}
			}
		});

		return null;
	}

	/* (non-Javadoc)
	 * @see org.jgroups.util.Streamable#readFrom(java.io.DataInputStream)
	 */
	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		// Fields are read in the same order that writeTo writes them.
		id = in.readUTF();
		
		hookedUpFaucet = false;
		hookedUpSink = false;
		
		sink = new AtomicReference<ISink>(null);
		faucet = null;
		faucetObject = null;

		String filterClassName = in.readUTF();
		Class<?> filterClass;
		try {
			// The class is loaded without being initialized until its type has been checked.
			filterClass = Class.forName(filterClassName, false, XMLFilterDemuxPipelineItem.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new InstantiationException(new StringBuilder().append("Unable to load class: ").append(filterClassName).toString());
		}
		// The loaded class must be an XMLMuxFilter before any instance is created.
		if (!XMLMuxFilter.class.isAssignableFrom(filterClass)) {
			throw new InstantiationException(new StringBuilder().append("Class is not an XMLMuxFilter: ").append(filterClassName).toString());
		}
		// The filter class needs an accessible no-argument constructor.
		filter = (XMLMuxFilter)filterClass.newInstance();
		filter.readFrom(in);
		demuxContentHandler = null;
		
		// The new filter is linked back to this item, as in the constructor.
		filter.setDemuxFilter(this);

		String sinkClassName = in.readUTF();
		Class<?> sinkClass;
		try {
			sinkClass = Class.forName(sinkClassName, false, XMLFilterDemuxPipelineItem.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new InstantiationException(new StringBuilder().append("Unable to load class: ").append(sinkClassName).toString());
		}
		// The template class must implement ISinkTemplate before any instance is created.
		if (!ISinkTemplate.class.isAssignableFrom(sinkClass)) {
			throw new InstantiationException(new StringBuilder().append("Class is not an ISinkTemplate: ").append(sinkClassName).toString());
		}
		pipelineTemplate = (ISinkTemplate)sinkClass.newInstance();
		pipelineTemplate.readFrom(in);
		// Unlike the constructor, readFrom also hooks the template up to this item as its faucet.
		pipelineTemplate.hookupFaucet(this);
	}

	/* (non-Javadoc)
	 * @see org.jgroups.util.Streamable#writeTo(java.io.DataOutputStream)
	 */
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(id);
		// The binary names are read back with Class.forName.
		out.writeUTF(filter.getClass().getName());
		filter.writeTo(out);
		out.writeUTF(pipelineTemplate.getClass().getName());
		pipelineTemplate.writeTo(out);
	}

	@Override
	public List<ISink> getTerminalSinks() {
		// The template's own terminal sinks are returned when it is a faucet or a split item.
		if (pipelineTemplate instanceof IFaucet) {
			return ((IFaucet)pipelineTemplate).getTerminalSinks();
		}

		if (pipelineTemplate instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem)pipelineTemplate).getTerminalSinks();
		}
		
		// Otherwise the template itself is the only terminal sink.
		List<ISink> retVal = new ArrayList<ISink>();
		retVal.add(pipelineTemplate);
		return retVal;
	}

}
