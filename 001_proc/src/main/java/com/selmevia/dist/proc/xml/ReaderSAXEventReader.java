package com.selmevia.dist.proc.xml;

import com.selmevia.dist.proc.pipeline.ReaderToXMLDemuxPipelineItem;

import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An implementation of a class capable of converting the contents of a reader to an 
 * XML document that can be streamed between different processing stages. 
 */
public class ReaderSAXEventReader implements XMLReader
{
    
    private static final Logger logger = Logger.getLogger( ReaderSAXEventReader.class );
    
    /**
     * The implementation of the document locator
     */
    private class DocumentLocator implements Locator
    {
        
        public int getColumnNumber()
        {
            return -1;
        }
        
        public int getLineNumber()
        {
            return -1;
        }
        
        public String getPublicId()
        {
            return null;
        }
        
        public String getSystemId()
        {
            return null;
        }
    }
    
    /**
     * The content handler to send SAX events
     */
    protected ContentHandler contentHandler = null;
    
    /**
     * The reader where the data originates from
     */
    protected Reader reader;
    
    /**
     * The pipeline item (DEMUX) that receives output data. This may be
     * null if there is only going to be one output pipeline
     */
    protected ReaderToXMLDemuxPipelineItem demux;
    
    /**
     * The callback for parsing the buffer's data and inserting the 
     * XML elements in the output stream
     */
    protected IReaderSAXCallback callback;
    
    
    /**
     * Constructor of the XMLReader for reading contents of a reader
     * 
     * @param reader The reader with the data
     * @param demux The demux pipeline item, if NULL then only one pipeline.
     * @param callback The callback object to handle data transformations
     */
    public ReaderSAXEventReader( Reader reader, ReaderToXMLDemuxPipelineItem demux,
            IReaderDemuxSAXCallback callback )
    {
        // A non-null demux requires an IReaderDemuxSAXCallback, because convertReader casts the
        // callback whenever demux is set.
        this.reader = reader;
        this.demux = demux;
        this.callback = callback;
    }
    
    
    /**
     * Constructor of the XMLReader for reading contents of a reader without demuxing
     * pipelines
     * 
     * @param reader The reader with the data
     * @param callback The callback object to handle data transformations
     */
    public ReaderSAXEventReader( Reader reader, IReaderSAXCallback callback )
    {
        this.reader = reader;
        this.demux = null;
        this.callback = callback;
    }
    
    
    /**
     * Converts the reader to a series of XML events
     * 
     * @throws SAXException thrown if there is an error parsing the contents of the reader
     * @throws IOException thrown if there is an error reading data from the reader
     */
    protected void convertReader() throws SAXException, IOException
    {
        contentHandler.startDocument();
        contentHandler.startElement( "", "result", "result", new AttributesImpl() );
        
        // The same 8192-char buffer is reused on every read, so a callback must copy any data it
        // keeps past a call.
        char[] buffer = new char[8192];
        int count = 0;
        while ( ( count = reader.read( buffer ) ) != -1 )
        {
            // Valid data is buffer[0, count). Any characters after count are stale from earlier
            // reads.
            callback.transformBuffer( buffer, 0, count, contentHandler );
            if ( logger.isTraceEnabled() )
            {
                String readInput = new String( buffer, 0, count );
                logger.trace( "Read " + readInput + " from reader " + reader );
            }
            // check to see if a new pipeline should be used
            if ( demux != null )
            {
                // Several switches may follow one buffer. Each closes the current "result"
                // document before switching and opens a new one afterwards.
                while ( ( ( IReaderDemuxSAXCallback ) callback ).shouldChangePipeline() )
                {
                    contentHandler.endElement( "", "result", "result" );
                    contentHandler.endDocument();
                    if ( logger.isTraceEnabled() )
                        logger.trace( "Starting pipeline switch" );
                    demux.switchPipeline();
                    if ( logger.isTraceEnabled() )
                        logger.trace( "Ending pipeline switch" );
                    contentHandler.startDocument();
                    contentHandler.startElement( "", "result", "result", new AttributesImpl() );
                    // An empty range (0 to 0) lets the callback write into the new document
                    // without consuming input.
                    callback.transformBuffer( buffer, 0, 0, contentHandler );
                }
            }
        }
        // After the loop, count is -1, so the callback always gets a final call with end -1 as the
        // end-of-input marker. It must not index with that value; the buffer still holds the
        // previous chunk.
        callback.transformBuffer( buffer, 0, count, contentHandler );
        contentHandler.endElement( "", "result", "result" );
        contentHandler.endDocument();
        // signal termination down to other pipelines
        if ( demux != null )
            demux.signalTermination();
    }
    
    
    /**
     * The InputSource is ignored, and an IOException is rethrown wrapped in a SAXException.
     */
    public void parse( InputSource input ) throws IOException, SAXException
    {
        contentHandler.setDocumentLocator( new DocumentLocator() );
        try
        {
            convertReader();
        }
        catch ( IOException e )
        {
            throw new SAXException( "Unable to convert result set", e );
        }

    }
    
    
    public void parse( String systemId ) throws IOException, SAXException
    {
        contentHandler.setDocumentLocator( new DocumentLocator() );
        try
        {
            convertReader();
        }
        catch ( IOException e )
        {
            throw new SAXException( "Unable to convert result set", e );
        }

    }
    
    
    public ContentHandler getContentHandler()
    {
        return contentHandler;
    }
    
    
    public void setContentHandler( ContentHandler handler )
    {
        contentHandler = handler;
        if ( logger.isTraceEnabled() )
            logger.trace( "Switched content handler to: " + contentHandler );
    }
    
    
    public DTDHandler getDTDHandler()
    {
        return null;
    }
    
    
    public void setDTDHandler( DTDHandler handler )
    {
    }
    
    
    public EntityResolver getEntityResolver()
    {
        return null;
    }
    
    
    public void setEntityResolver( EntityResolver resolver )
    {
    }
    
    
    public ErrorHandler getErrorHandler()
    {
        return null;
    }
    
    
    public void setErrorHandler( ErrorHandler handler )
    {
    }
    
    
    public boolean getFeature( String name ) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return false;
    }
    
    
    public void setFeature( String name, boolean value ) 
    	throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // does not change features
    }
    
    
    public Object getProperty( String name ) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return null;
    }
    
    
    public void setProperty( String name, Object value ) 
    	throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // does not use properties
    }
}
