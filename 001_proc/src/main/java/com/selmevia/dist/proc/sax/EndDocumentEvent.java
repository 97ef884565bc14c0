package com.selmevia.dist.proc.sax;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Replays endDocument on a handler. It holds no state, so one instance may be fired any number of
 * times.
 */
public class EndDocumentEvent extends SAXEvent {
	  
	  /**
	   * Constructs a new instance of this class
	   */
	  public EndDocumentEvent(){
		  super();
	  }
	  
	  /* (non-Javadoc)
	   * @see com.selmevia.dist.proc.sax.SAXEvent#fireEvent(org.xml.sax.ContentHandler)
	   */
	  @Override
	  public void fireEvent(ContentHandler handler) throws SAXException {
		handler.endDocument();
	  }
	  
	  /* (non-Javadoc)
	   * @see java.lang.Object#toString()
	   */
	  @Override
	  public String toString(){
		  return "EndDocument";
	  }
	}
