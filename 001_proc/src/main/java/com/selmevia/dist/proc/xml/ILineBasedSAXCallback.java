package com.selmevia.dist.proc.xml;

import org.xml.sax.ContentHandler;

/**
 * This interface represents a callback that receives lines of 
 * data and generates SAX records that can be processed in a
 * streaming fashion 
 */
public interface ILineBasedSAXCallback
{
    
    /**
     * This method is called at regular intervals to provide an opportunity
     * to parse the content of a buffer and generate the required SAX records
     * that will be forwarded to the handler
     * 
     * @param line The line of data to transform
     * @param contentHandler The place to generate the SAX records
     */
	public void transformLine( String line, ContentHandler contentHandler );

}
