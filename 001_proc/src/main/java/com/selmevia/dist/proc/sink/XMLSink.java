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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Future;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An XMLSink object provides the means for dumping an XML stream to a file.
 */
public class XMLSink implements ISink {

	/**
	 * An enumeration used internally by XMLSink to define the type of destination where the XML
	 * stream should be written.
	 */
	protected enum Type {
		/** The destination for the XML stream is a file */
		File,
		/** The destination for the XML stream is an OutputStream */
		OutputStream
	}

	private static final Logger logger = Logger.getLogger(XMLSink.class);

	/** The type of the XMLSink */
	protected Type type;
	/** The OutputStream, if the XMLSink is of type Type.OutputStream */
	protected OutputStream outputStream;
	/** The file the XML stream should be written to, if the XMLSink is of type Type.File */
	protected String path;

	/** The id of the XMLSink */
	protected String id;
	/** Whether or not the XMLSink has a faucet hooked up to it */
	protected boolean hookedUp;
	/** The faucet this XMLSink is hooked up to */
	protected IFaucet faucet;
	/** The faucet source object this sink is using to consume the data from the faucet */
	protected Object faucetObject;

	/**
	 * Instantiates an XMLSink object with no assigned id, type or path.
	 */
	public XMLSink() {
	}

	/**
	 * Instantiates an XMLSink object with the given id and of type Type.OutputStream with the
	 * provided OutputStream object.
	 *
	 * @param id The id of the XMLSink
	 * @param os The OutputStream object to use
	 */
	public XMLSink(final String id, final OutputStream os) {
		this.id = id;
		hookedUp = false;
		faucet = null;
		faucetObject = null;
		type = Type.OutputStream;
		outputStream = os;
		path = null;
	}

	/**
	 * Instantiates an XMLSink object with the given id and of type Type.File on the path given.
	 * The object's outputStream variable will be null.
	 *
	 * @param id The id of the XMLSink
	 * @param path The path of the file to write the XML stream to
	 */
	public XMLSink(final String id, final String path) {
		this.id = id;
		hookedUp = false;
		faucet = null;
		faucetObject = null;
		type = Type.File;
		outputStream = null;
		this.path = path;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public IFaucet getFaucet() {
		return faucet;
	}

	@Override
	public boolean supportsInput(final ContentType contentType) {
		switch (contentType) {
		case XML:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void hookupFaucet(final IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.XML)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId()
					+ "' must support the XML content type.");
		}
		if (faucet instanceof IDemuxFaucet) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId()
					+ "' is an IDemuxFaucet instance. This is not allowed.");
		}
		if (faucet instanceof IFaucetTemplate) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId()
					+ "' is an IFaucetTemplate instance. This is not allowed.");
		}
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

	@Override
	public void registerSource(final Object source) {
	}

	@Override
	public String dumpPipeline() {
		return getClass().getName() + ": " + faucetObject + "->" + outputStream;
	}

	@Override
	public void dispose() {
		switch (type) {
		case File:
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (final IOException e) {
				throw new XformationException("Unable to close output stream", e);
			}
			break;
		default:
			// Do nothing
			break;
		}
		faucet.dispose();
	}

	@Override
	public void consume() {
		if (!hookedUp) {
			throw new XformationException("Sink has not been set up correctly: faucet has not been set");
		}

		switch (type) {
		case File:
			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(path));
			} catch (final FileNotFoundException e) {
				throw new XformationException("Unable to create output stream", e);
			}
			break;
		default:
			// Do nothing
			break;
		}

		final StreamResult result = new StreamResult(outputStream);
		InputSource input = null;
		if (faucet instanceof IPipelineItem) {
			input = (InputSource) ((IPipelineItem) faucet).consume(this);
		}

		try {
			faucetObject = faucet.getSource(ContentType.XML);
			if (logger.isTraceEnabled()) {
				logger.trace("Sink is using reader: " + faucetObject);
			}
			final SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory
					.newInstance();
			final Transformer transformer = stf.newTransformer();
			final SAXSource transformSource = new SAXSource((XMLReader) faucetObject, input);

			transformer.transform(transformSource, result);
		} catch (final Exception e) {
			throw new XformationException("Unable to set up transform", e);
		}
	}

	@Override
	public Future<?> consumeAsynchronously() {
		return ExecutorsHelper.getInstance().submitInProc(new Runnable() {
			@Override
			public void run() {
				try {
					consume();
				} catch (final Throwable t) {
					logger.error("Unable to consume faucet", t);
					throw new XformationException("Unable to consume faucet", t);
				}
			}
		});
	}

	@Override
	public void readFrom(final DataInputStream in) throws IOException, IllegalAccessException,
			InstantiationException {
		id = in.readUTF();
		hookedUp = false;
		faucet = null;
		faucetObject = null;
		type = Type.File;
		outputStream = null;
		path = in.readUTF();
	}

	@Override
	public void writeTo(final DataOutputStream out) throws IOException {
		if (type != Type.File) {
			throw new XformationException("Only XMLSinks of type Type.File can be streamed.");
		}
		out.writeUTF(id);
		out.writeUTF(path);
	}

}
