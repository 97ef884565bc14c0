package com.selmevia.dist.proc.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Replays startElement on a handler. The names are stored as given; the attributes are copied,
 * since parsers reuse the Attributes instance they pass. toString leaves out the namespace URI.
 */
public class StartElementEvent extends SAXEvent {
	protected String uri;
	protected String localName;
	protected String qName;
	protected Attributes attributes;
	  
	  /**
	   * Constructs a new instance of this class
	   */
	  public StartElementEvent(String uri, String ln, String qn, Attributes atts){
		  super();
		  this.uri = uri;
		  this.localName = ln;
		  this.qName = qn;
		  this.attributes = new AttributesImpl(atts);
	  }
	  
	  /* (non-Javadoc)
	   * @see com.selmevia.dist.proc.sax.SAXEvent#fireEvent(org.xml.sax.ContentHandler)
	   */
	  @Override
	  public void fireEvent(ContentHandler handler) throws SAXException {
		handler.startElement(uri, localName, qName, attributes);
	  }
	  
	  /* (non-Javadoc)
	   * @see java.lang.Object#toString()
	   */
	  @Override
	  public String toString(){
		  return "StartElement[" + localName + "," + qName + "]";
	  }
	}
