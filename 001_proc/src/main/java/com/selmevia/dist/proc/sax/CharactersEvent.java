package com.selmevia.dist.proc.sax;

import java.util.Arrays;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Provides the capability to trigger a characters event
 */
public class CharactersEvent extends SAXEvent {
	  /** Represents the current content of the event (all characters in the event) */
	  protected char ch[];
	  
	  /**
	   * Constructs a new instance of this class
	   */
	  public CharactersEvent(char ch[], int start, int length){
		  super();
		  // Copying the range keeps the event stable when the parser reuses its buffer. For
		  // example, start 2 and length 3 keep ch[2] to ch[4]. A range outside the array throws.
		  this.ch = Arrays.copyOfRange(ch, start, start + length);
	  }
	  
	  /* (non-Javadoc)
	   * @see com.selmevia.dist.proc.sax.SAXEvent#fireEvent(org.xml.sax.ContentHandler)
	   */
	  @Override
	  public void fireEvent(ContentHandler handler) throws SAXException {
		handler.characters(ch, 0, ch.length);
	  }
	  
	  /* (non-Javadoc)
	   * @see java.lang.Object#toString()
	   */
	  @Override
	  public String toString(){
		  return "Chars[" + new String(ch) + "]";
	  }
	}
