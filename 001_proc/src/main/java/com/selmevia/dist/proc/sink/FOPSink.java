package com.selmevia.dist.proc.sink;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ExecutorsHelper;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Future;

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
 * A {@link ISink} used in FO2PDF pipelines. 
 * 
 */

public class FOPSink implements ISink {
	
	/**
	 * File makes the sink open and own its stream at path; OutputStream writes to a stream the
	 * caller supplies and keeps.
	 */
	protected enum Type {File, OutputStream}
	
	// The ID of this sink
	protected String id;
	
	// FOP factory instance
	protected FopFactory fopFactory;
	
	// The faucet this sink is hooked up with
	protected IFaucet faucet;
	
	// Has the sink been set up correctly?
	protected boolean hookedUp;
	
	// The MIME type of the output stream
	protected String fopTargetMimeType;
	
	// The type of the output stream
	protected Type type;
	
	// The output stream (if type is OutputStream)
	protected OutputStream outputStream;
	
	// The path of the output stream (if the type is File)
	protected String path;

	private static final Logger logger = Logger.getLogger(FOPSink.class);

	/**
	 * Create a new instance
	 */
	
	public FOPSink() {
		
	}
	
	/**
	 * Create an instance with an output stream of type {@link Type#File}.
	 * 
	 * @param id The ID of the sink.
	 * @param fopTargetMimeType The MIME type of the output stream.
	 * @param path The path of the output stream.
	 */
	
	public FOPSink(String id, String fopTargetMimeType, String path) {
		// Each call builds a separate FopFactory; pass one in through the other constructor to
		// share it across runs.
		this(id, FopFactory.newInstance(), fopTargetMimeType, path);
	}
	
	/**
	 * This constructor should be used to customize the FOP instance.
	 * 
	 * @param id The ID of the sink.
	 * @param fopFactory A {@link FopFactory} instance that will be reused across runs.
	 * @param fopTargetMimeType The MIME type of the output stream.
	 * @param path The path of the output stream.
	 * @see #FOPSink(String, String, String)
	 */
	
	public FOPSink(String id, FopFactory fopFactory, String fopTargetMimeType, String path) {
		this.id = id;
		this.fopFactory = fopFactory;
		this.hookedUp = false;
		this.faucet = null;
		this.fopTargetMimeType = fopTargetMimeType;
		this.type = Type.File;
		this.outputStream = null;
		this.path = path;
	}
	
	/**
	 * Create an instance with an output stream of type {@link Type#OutputStream}.
	 * 
	 * @param id The ID of the sink.
	 * @param fopTargetMimeType The MIME type of the output stream.
	 * @param outputStream The output stream.
	 */
	
	public FOPSink(String id, String fopTargetMimeType, OutputStream outputStream) {
		this(id, FopFactory.newInstance(), fopTargetMimeType, outputStream);
	}
	
	/**
	 * This constructor should be used to customize the FOP instance.
	 * 
	 * @param id The ID of the sink.
	 * @param fopFactory A {@link FopFactory} instance that will be reused across runs.
	 * @param fopTargetMimeType The MIME type of the output stream.
	 * @param outputStream The output stream.
	 * @see #FOPSink(String, String, OutputStream)
	 */
	
	public FOPSink(String id, FopFactory fopFactory, String fopTargetMimeType, OutputStream outputStream) {
		this.id = id;
		this.fopFactory = fopFactory;
		this.hookedUp = false;
		this.faucet = null;
		this.fopTargetMimeType = fopTargetMimeType;
		this.type = Type.OutputStream;
		this.outputStream = outputStream;
		this.path = null;
	}
	
	public String getId() {
		return id;
	}
	
	public IFaucet getFaucet() {
		return faucet;
	}

	public boolean supportsInput(ContentType contentType) {
		switch (contentType) {
			case XML:
				return true;
				
			default:
				return false;
		}
	}
	
	public void hookupFaucet(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.XML)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the XML content type.");
		}
		
		if (faucet instanceof IDemuxFaucet) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IDemuxFaucet instance. This is not allowed.");
		}
		
		if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is an IFaucetTemplate instance. This is not allowed.");
		}
		
		// Hooking up the same faucet again is a no-op. Since the fields are set before
		// faucet.hookupSink(this), a faucet that calls back into this method returns here instead
		// of looping or failing.
		if (hookedUp && this.faucet == faucet) {
			return;
		}
		
		if (hookedUp) {
			throw new XformationException("Trying to hook up an already hooked up sink.");
		}
		
		this.faucet = faucet;
		hookedUp = true;
		
		this.faucet.hookupSink(this);		
	}
	
	public void registerSource(Object source) {
		// Nothing here
	}
	
	/**
	 * Set only by consume(), so dumpPipeline() shows null until a run has started.
	 */
	protected Object faucetObject;
	
	public String dumpPipeline() {
		return this.getClass().getName() + ": " + faucetObject;
	}
	
	/**
	 * For File type the stream is the one consume() opened, if it has run. A caller-supplied
	 * stream is left open for its owner.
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
				
		// Disposal is passed upstream, so the sink must be hooked up.
		faucet.dispose();		
	}

	/*
	 * Traverse the filter chain until a true {@link XMLReader} instance is found.
	 */
	
	private XMLReader getRealReader(Object previousFilter) {
		// Follows getParent() until it reaches an object that is not a filter. For a TrAXFilter
		// over a parser, this returns the parser.
		if (previousFilter instanceof XMLFilter) {
			XMLFilter filter = (XMLFilter) previousFilter;
			return getRealReader(filter.getParent());
		} else {
			return (XMLReader) previousFilter;
		}
	}

	/**
	 * The order matters. The output file is opened, then the upstream item is consumed for its
	 * InputSource, then the faucet's TrAXFilter is taken apart. Only its root reader is parsed,
	 * and its transformer feeds the result into FOP's SAX handler.
	 */
	public void consume() {
		if (!hookedUp) {
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		}
		
		switch (type) {
			case File:
				try {
					// Opens the file anew on every run, replacing its contents, after closing an
					// earlier run's stream. Closing the last one, and so flushing the buffer, is
					// left to dispose().
					if (outputStream != null) {
						outputStream.close();
					}
					outputStream = new BufferedOutputStream(new FileOutputStream(path));
				} catch (IOException e) {
					throw new XformationException("Unable to create output stream", e);
				}
				
				break;
				
			default:
				break;
		}
		
		InputSource input = null;
		
		// Otherwise input stays null and the SAXSource has no InputSource.
		if (faucet instanceof IPipelineItem) {
			input = (InputSource) ((IPipelineItem) faucet).consume(this);			
		}
		
		// A fresh user agent is made per run while the factory is reused.
		FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
		
		try {
			faucetObject = faucet.getSource(ContentType.XML);
			
			if (logger.isTraceEnabled()) {
				logger.trace("Sink is using reader: " + faucetObject);
			}
			
			XMLFilter filter = (XMLFilter) faucetObject;
			
			if (!(filter instanceof TrAXFilter)) {
				throw new XformationException("Unsupported transformation class " + filter.getClass().getName());
			}

			Transformer transformer = ((TrAXFilter) filter).getTransformer();

			Fop fop = fopFactory.newFop(fopTargetMimeType, foUserAgent, outputStream);
			Result result = new SAXResult(fop.getDefaultHandler());

			SAXSource transformSource = new SAXSource(getRealReader(filter), input);

			transformer.transform(transformSource, result);
		} catch (Exception e) {
			throw new XformationException("Unable to set up FOP", e);
		}				
	}

	/**
	 * Failures are logged and rethrown, so the returned Future's get() throws an
	 * ExecutionException when consume() fails.
	 */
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
	 * Reads the fields in the order writeTo() writes them: id, MIME type, path. The result is
	 * always of File type, with a new factory and no faucet, so it must be hooked up again.
	 */
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		this.id = in.readUTF();
		this.fopFactory = FopFactory.newInstance();
		this.hookedUp = false;
		this.faucet = null;
		this.fopTargetMimeType = in.readUTF();
		this.type = Type.File;
		this.outputStream = null;
		this.path = in.readUTF();
	}

	/**
	 * A caller-supplied stream cannot be written out, so only File sinks can be streamed.
	 */
	public void writeTo(DataOutputStream out) throws IOException {
		if (type != Type.File) {
			throw new XformationException("Only FOPSinks of type Type.File can be streamed.");
		}
		
		out.writeUTF(id);
		out.writeUTF(fopTargetMimeType);
		out.writeUTF(path);
	}
}
