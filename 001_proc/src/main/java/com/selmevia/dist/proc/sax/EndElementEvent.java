/*
 * Stores the namespace URI, local name and qualified name of a SAX end-element event so that
 * fireEvent can later replay it on any ContentHandler.
 */
package com.selmevia.dist.proc.sax;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class EndElementEvent extends SAXEvent {
	protected String uri;
	protected String localName;
	protected String qName;
	  
	  /**
	   * Constructs a new instance of this class
	   */
	  public EndElementEvent(String uri, String ln, String qn){
		  super();
		  this.uri = uri;
		  this.localName = ln;
		  this.qName = qn;
	  }
	  
	  /* (non-Javadoc)
	   * @see com.selmevia.dist.proc.sax.SAXEvent#fireEvent(org.xml.sax.ContentHandler)
	   */
	  @Override
	  public void fireEvent(ContentHandler handler) throws SAXException {
		handler.endElement(uri, localName, qName);
	  }
	  
	  /* (non-Javadoc)
	   * @see java.lang.Object#toString()
	   */
	  @Override
	  public String toString(){
		  // The URI is left out, so two events that differ only in namespace print the same.
		  return "EndElement[" + localName + "," + qName + "]";
	  }
	}
