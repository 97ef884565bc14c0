package com.selmevia.dist.proc.cluster;

import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.DumpingOutputStream;

import java.io.IOException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The server half of a {@link PipedInputXMLFilter}: the SAX events of its parent are written as an
 * XML document to the one client accepted in {@link #connect()}, which parses them again.
 */
public class PipedOutputXMLFilter extends XMLFilterImpl {
	private static final Logger logger = Logger.getLogger(PipedOutputXMLFilter.class);

	protected PipedOutputStream outputStream;

	public PipedOutputXMLFilter() throws IOException {
		outputStream = new PipedOutputStream();
	}

	/**
	 * Accepts the client and reads the details line it sends.
	 */
	public void connect() throws IOException {
		outputStream.connect();
	}

	public byte[] getServerHostIP() {
		return outputStream.getServerHostIP();
	}

	public int getServerPort() {
		return outputStream.getServerPort();
	}

	public byte[] getOtherEndHostIP() {
		return outputStream.getOtherEndHostIP();
	}

	public int getOtherEndPort() {
		return outputStream.getOtherEndPort();
	}

	/**
	 * Parses the input through the parent and serialises the events to the socket; the socket is
	 * closed at the end, so the other end's parse ends too.
	 */
	public void drivePipeline(InputSource input) throws SAXException, IOException {
		try {
			TransformerHandler serializer = ((SAXTransformerFactory) TransformerFactory.newInstance())
					.newTransformerHandler();
			serializer.setResult(new StreamResult(new DumpingOutputStream(outputStream)));
			setContentHandler(serializer);
			if (logger.isTraceEnabled()) {
				logger.trace("Driving parent " + getParent() + " into " + outputStream);
			}
			parse(input);
		} catch (TransformerConfigurationException tce) {
			throw new XformationException("Unable to set up serialising", tce);
		} finally {
			close();
		}
	}

	public void close() throws IOException {
		outputStream.close();
	}
}
