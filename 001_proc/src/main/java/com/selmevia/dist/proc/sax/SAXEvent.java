package com.selmevia.dist.proc.sax;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Provides the capability to "fire" a SAX event.
 */
public abstract class SAXEvent {	  
  /**
   * Forwards the event to the underlying {@link ContentHandler}
   * instance.
   */
  public abstract void fireEvent(ContentHandler handler) throws SAXException;
}
