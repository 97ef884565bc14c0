package com.selmevia.dist.proc.sax;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Replays startDocument on a handler. It holds no state, so each fireEvent call sends one
 * startDocument.
 */
public class StartDocumentEvent extends SAXEvent {
  
  /**
   * Constructs a new instance of this class
   */
  public StartDocumentEvent(){
	  super();
  }
  
  /* (non-Javadoc)
   * @see com.selmevia.dist.proc.sax.SAXEvent#fireEvent(org.xml.sax.ContentHandler)
   */
  @Override
  public void fireEvent(ContentHandler handler) throws SAXException {
	handler.startDocument();
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString(){
	  return "StartDocument";
  }
}
