package com.selmevia.dist.proc.xml;

import org.xml.sax.ContentHandler;

/**
 * This interface represents a callback that receives buffers of 
 * data and generates SAX records that can be processed in a
 * streaming fashion 
 */
public interface IReaderSAXCallback
{
    
    /**
     * This method is called at regular intervals to provide an opportunity
     * to parse the content of a buffer and generate the required SAX records
     * that will be forwarded to the handler
     * 
     * @param buffer The buffer of data to transform
     * @param start The start position in the buffer
     * @param end The last position of the data to read
     * @param contentHandler The place to generate the SAX records
     */
	public void transformBuffer( char[] buffer, int start, int end, ContentHandler contentHandler );

}
