package com.selmevia.dist.proc.xml;

import com.selmevia.dist.proc.pipeline.LineBasedReaderToXMLDemuxPipelineItem;

import java.io.BufferedReader;
import java.io.IOException;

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
 * An implementation of a class capable of converting the lines of a reader to an 
 * XML document that can be streamed between different processing stages. The output can 
 * be optionally sent to DEMUX pipelines
 */
public class LineBasedSAXEventReader implements XMLReader
{
    
    private static final Logger logger = Logger.getLogger( LineBasedSAXEventReader.class );
    
    /**
     * The implementation of the document locator
     */
    private class DocumentLocator implements Locator
    {
        
        /**
         * This locator returns -1 and null, the SAX values for "not available"; no position is
         * ever reported.
         */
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
    protected BufferedReader reader;
    
    /**
     * The pipeline item (DEMUX) that receives output data. This may be
     * null if there is only going to be one output pipeline
     */
    protected LineBasedReaderToXMLDemuxPipelineItem demux;
    
    /**
     * The callback for parsing the buffer's data and inserting the 
     * XML elements in the output stream
     */
    protected ILineBasedSAXCallback callback;
    
    
    /**
     * Constructor of the XMLReader for reading line by line data
     * 
     * @param reader The reader with the data
     * @param demux The demux pipeline item, if NULL then only one pipeline.
     * @param callback The callback object to handle data transformations
     */
    public LineBasedSAXEventReader( BufferedReader reader, LineBasedReaderToXMLDemuxPipelineItem demux,
            ILineBasedDemuxSAXCallback callback )
    {
        // A non-null demux requires an ILineBasedDemuxSAXCallback, because convertReader casts the
        // callback to that type whenever demux is set.
        this.reader = reader;
        this.demux = demux;
        this.callback = callback;
    }
    
    
    /**
     * Constructor of the XMLReader for reading line by line data without demuxing
     * pipelines
     * 
     * @param reader The reader with the data
     * @param callback The callback object to handle data transformations
     */
    public LineBasedSAXEventReader( BufferedReader reader, ILineBasedSAXCallback callback )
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
        // Every document the handler receives is wrapped in a single "result" root element.
        contentHandler.startDocument();
        contentHandler.startElement( "", "result", "result", new AttributesImpl() );
        
        String line = null;
        while ( ( line = reader.readLine() ) != null )
        {
            // The callback sees each line before the switch check, so shouldChangePipeline
            // reflects the state after this line.
            callback.transformLine( line, contentHandler );
            if ( logger.isTraceEnabled() )
                logger.trace( "Read " + line + " from reader " + reader );
            // check to see if a new pipeline should be used
            if ( demux != null )
            {
                // This is a loop, so a single line can cause several switches in a row. Each one
                // closes the current document, switches, and opens a new one.
                while ( ( ( ILineBasedDemuxSAXCallback ) callback ).shouldChangePipeline() )
                {
                    // The document is closed before switchPipeline so the outgoing pipeline
                    // receives a complete, well-formed document.
                    contentHandler.endElement( "", "result", "result" );
                    contentHandler.endDocument();
                    if ( logger.isTraceEnabled() )
                        logger.trace( "Starting pipeline switch" );
                    demux.switchPipeline();
                    if ( logger.isTraceEnabled() )
                        logger.trace( "Ending pipeline switch" );
                    contentHandler.startDocument();
                    contentHandler.startElement( "", "result", "result", new AttributesImpl() );
                    // An empty line lets the callback write into the fresh document without
                    // consuming further input.
                    callback.transformLine( "", contentHandler );
                    if ( logger.isTraceEnabled() )
                        logger.trace( "Read " + " from reader " + reader );
                }
            }
        }
        // readLine returned null to end the loop, so the callback always receives a final null
        // line as the end-of-input call and must accept null.
        callback.transformLine( line, contentHandler );
        if ( logger.isTraceEnabled() )
            logger.trace( "Read " + line + " from reader " + reader );
        // Termination is signalled only after the last document has been closed.
        contentHandler.endElement( "", "result", "result" );
        contentHandler.endDocument();
        // signal termination down to other pipelines
        if ( demux != null )
            demux.signalTermination();
    }
    
    
    /**
     * The InputSource is ignored; data always comes from the reader given to the constructor. The
     * content handler must be set before parse is called.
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
            // Read failures reach the caller as a SAXException that wraps the IOException.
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
    
    
    /**
     * DTD, entity and error handlers are not supported: the setters discard their argument and the
     * getters always return null.
     */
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
    
    
    /**
     * Every feature reads as false, and setFeature never throws, whatever the name.
     */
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
