package com.selmevia.dist.proc.cluster;

import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.ByteArrayUtil;
import com.selmevia.dist.proc.util.DumpingInputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * XML filter whose events come from a document read off the socket to the remote end, not from the
 * input source passed to parse.
 */
public class PipedInputXMLFilter extends XMLFilterImpl implements IPipedInput {
	private static final Logger logger = Logger.getLogger(PipedInputXMLFilter.class);
	
	protected InetSocketAddress socketAddress;
	
	protected Socket socket;
	
	public PipedInputXMLFilter(final InetAddress remoteHost, final int remotePort) throws IOException {
		// Port 0 lets the system pick a free local port on the local host address.
		socketAddress = new InetSocketAddress(InetAddress.getLocalHost(), 0);
		socket = new Socket();
		socket.bind(socketAddress);
		try {
			socket.connect(new InetSocketAddress(remoteHost, remotePort));
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	@Override
	public void communicateOtherEndDetails(final byte[] host, final int port)
				throws IOException {
			// Line format: host bytes in hex, '|', port, '|', newline; port 8080 gives
			// "<hex>|8080|\n".
			String details = new StringBuilder(ByteArrayUtil.encodeInHex(host, 0, host.length)).append("|").append(String.valueOf(port)).append("|\n").toString();
			if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder("Sending details: '").append(details.trim()).append("' to the other end.").toString());
			}
			// Encoded with the platform default charset.
			socket.getOutputStream().write(details.getBytes());
	}

	@Override
	public void parse(InputSource input) throws SAXException, IOException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        //do not resolve external entities in data received over the socket
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        SAXParser parser = spf.newSAXParser();

	        // A new reader is built on every call, so each parse replaces the filter's parent.
	        XMLReader reader = parser.getXMLReader();

	        //set parent
	        setParent(reader);

	        //register this filter as the handler
	        reader.setContentHandler(this);
	        reader.setDTDHandler(this);
	        reader.setEntityResolver(this);
	        reader.setErrorHandler(this);

	        //the given input source is ignored; the data is read from the socket
	        reader.parse(new InputSource(new DumpingInputStream(socket.getInputStream())));
		}
		catch(ParserConfigurationException pce) {
			throw new XformationException("Unable to set up parsing", pce);
		}
		
	}

	/**
	 * Closes the socket, so no more input can be read either. The parser has closed it already
	 * when it read the document to its end; closing it again does nothing.
	 */
	public void close() throws IOException {
		socket.close();
	}
}
