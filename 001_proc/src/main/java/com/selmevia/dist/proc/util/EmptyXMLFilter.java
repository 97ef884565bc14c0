package com.selmevia.dist.proc.util;

import java.io.IOException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * An XMLFilter which just sends a new top-level element, with no attributes
 */
public class EmptyXMLFilter extends XMLFilterImpl {

	/**
	 * The input source is never read. Handlers always receive one empty "root" element, whatever
	 * the input.
	 */
	@Override
	public void parse(InputSource input) throws SAXException, IOException {
		startDocument();
		startElement("", "root", "root", new AttributesImpl());
		endElement("", "root", "root");
		endDocument();
	}

}
