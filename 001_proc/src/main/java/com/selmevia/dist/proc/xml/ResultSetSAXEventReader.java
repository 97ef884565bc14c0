package com.selmevia.dist.proc.xml;

import com.selmevia.dist.proc.pipeline.ResultSetToXMLDemuxPipelineItem;
import com.selmevia.dist.proc.util.ByteArrayUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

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
 * An implementation of a class capable of converting the result set of a JDBC query to an 
 * XML document that can be streamed between different processing stages. The output can 
 * be optionally sent to DEMUX pipelines
 */
public class ResultSetSAXEventReader implements XMLReader
{
    
    private static final Logger logger = Logger.getLogger( ResultSetSAXEventReader.class );
    
    /**
     * The format of dates
     */
    private final SimpleDateFormat dateSDF = new SimpleDateFormat( "dd/MM/yyyy" );
    
    /**
     * The format of time
     */
    private final SimpleDateFormat timeSDF = new SimpleDateFormat( "HH:mm:ss" );
    
    /**
     * The format of date times
     */
    private final SimpleDateFormat dtSDF = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
    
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
     * The result set to convert to XML format
     */
    protected ResultSet resultSet;
    
    /**
     * The number of columns in the result set
     */
    protected int columnNumber;
    
    /**
     * The names of the columns in the result set (these are converted to lower case)
     */
    protected Map<Integer, String> columnNames;
    
    /**
     * The types of the columns in the result set
     */
    protected Map<Integer, Integer> columnTypes;
    
    /**
     * The pipeline item (DEMUX) that receives output data. This may be
     * null if there is only going to be one output pipeline
     */
    protected ResultSetToXMLDemuxPipelineItem demux;
    
    
    /**
     * Constructor of the reader
     * 
     * @param resultSet The resultset to convert
     * @param demux The demux pipeline item
     * @throws SQLException thrown if there is a problem obtaining the column metadata
     */
    public ResultSetSAXEventReader( ResultSet resultSet, ResultSetToXMLDemuxPipelineItem demux ) throws SQLException
    {
        // Column metadata is read once here, using JDBC's 1-based column indexes.
        this.resultSet = resultSet;
        this.demux = demux;
        // cache some metadata information
        ResultSetMetaData metadata = resultSet.getMetaData();
        columnNumber = metadata.getColumnCount();
        columnNames = new HashMap<Integer, String>();
        columnTypes = new HashMap<Integer, Integer>();
        for ( int i = 1; i <= columnNumber; i++ )
        {
            // Lower-cased column names become element names as they are, so each name must be a
            // valid XML name.
            columnNames.put( i, metadata.getColumnName( i ).toLowerCase() );
            columnTypes.put( i, metadata.getColumnType( i ) );
        }
    }
    
    
    /**
     * Constructor of the resultset reader without demux pipelines
     * 
     * @param resultSet The resultset to convert
     * @throws SQLException thrown if there is a problem obtaining the column metadata
     */
    public ResultSetSAXEventReader( ResultSet resultSet ) throws SQLException
    {
        this( resultSet, null );
    }
    
    
    /**
     * Converts the result set to a series of XML events
     * 
     * @throws SAXException thrown if there is an error parsing the contents of the reader
     * @throws SQLException thrown if there is an error reading data
     */
    protected void convertResultSet() throws SAXException, SQLException
    {
        // if there is no demux then we have a single output to handle
        if ( demux == null )
        {
            // Without a demux, all rows share one document. With a demux, each row becomes its own
            // "result" document.
            contentHandler.startDocument();
            contentHandler.startElement( "", "result", "result", new AttributesImpl() );
        }
        // count is both the 1-based row number written into the "count" attribute and the
        // first-row marker. After n rows it equals n + 1.
        int count = 1;
        while ( resultSet.next() )
        {
            // if there is a demux, start a new element if a switch occurred
            if ( demux != null )
            {
                // A switch precedes every row except the first. Row 1 goes to the initial
                // pipeline, row 2 to the next one, and so on.
                if ( count != 1 )
                {
                    if ( logger.isTraceEnabled() )
                        logger.trace( "Starting pipeline switch" );
                    demux.switchPipeline();
                    if ( logger.isTraceEnabled() )
                        logger.trace( "Ending pipeline switch" );
                }
                contentHandler.startDocument();
                contentHandler.startElement( "", "result", "result", new AttributesImpl() );
            }
            AttributesImpl atts = new AttributesImpl();
            // The post-increment writes the current number, so the third row gets count="3".
            atts.addAttribute( "", "count", "count", "CDATA", String.valueOf( count++ ) );
            contentHandler.startElement( "", "row", "row", atts );
            for ( int i = 1; i <= columnNumber; i++ )
            {
                int type = columnTypes.get( i );
                atts = new AttributesImpl();
                atts.addAttribute( "", "type", "type", "CDATA", String.valueOf( type ) );
                String name = columnNames.get( i );
                // Each column element carries a "type" attribute holding the java.sql.Types code
                // of that column.
                contentHandler.startElement( "", name, name, atts );
                String value = null;
                switch ( type )
                {
                    case Types.VARCHAR:
                    case Types.CHAR:
                    case Types.NVARCHAR:
                    case Types.LONGVARCHAR:
                    case Types.NCHAR:
                    case Types.LONGNVARCHAR:
                        // Not escaped here: characters() takes plain text, and the serializer escapes it.
                        value = resultSet.getString( i );
                        break;
                    case Types.BIT:
                    case Types.BOOLEAN:
                        // For SQL NULL, JDBC primitive getters return false or 0, so NULL cannot
                        // be told apart from a real false or zero in this output.
                        value = resultSet.getBoolean( i ) ? "true" : "false";
                        break;
                    case Types.TINYINT:
                        value = String.valueOf( resultSet.getByte( i ) );
                        break;
                    case Types.BIGINT:
                        value = String.valueOf( resultSet.getLong( i ) );
                        break;
                    case Types.BINARY:
                    case Types.VARBINARY:
                    case Types.LONGVARBINARY:
                        byte[] buffer = resultSet.getBytes( i );
                        if ( buffer != null )
                            value = ByteArrayUtil.encodeInHex( buffer, 0, buffer.length );
                        break;
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        // A NULL decimal arrives as null, and String.valueOf turns it into the
                        // text "null".
                        value = String.valueOf( resultSet.getBigDecimal( i ) );
                        break;
                    case Types.INTEGER:
                        value = String.valueOf( resultSet.getInt( i ) );
                        break;
                    case Types.SMALLINT:
                        value = String.valueOf( resultSet.getShort( i ) );
                        break;
                    case Types.REAL:
                        value = String.valueOf( resultSet.getFloat( i ) );
                        break;
                    case Types.FLOAT:
                    case Types.DOUBLE:
                        value = String.valueOf( resultSet.getDouble( i ) );
                        break;
                    case Types.DATE:
                        // Each reader has its own formatters, since SimpleDateFormat keeps mutable
                        // state. They use the JVM's default time zone.
                        java.util.Date date = resultSet.getDate( i );
                        if ( date != null )
                            value = dateSDF.format( date );
                        break;
                    case Types.TIME:
                        java.util.Date time = resultSet.getTime( i );
                        if ( time != null )
                            value = timeSDF.format( time );
                        break;
                    case Types.TIMESTAMP:
                        java.util.Date timestamp = resultSet.getTimestamp( i );
                        if ( timestamp != null )
                            value = dtSDF.format( timestamp );
                        break;
                    default:
                        // An unknown type produces placeholder text containing its code, so
                        // conversion continues rather than failing.
                        value = "UNRECOGNIZED TYPE: " + type;
                        break;
                }
                // The whole value is sent in a single characters call. A NULL text, binary, date or
                // time value stays null and leaves the element empty.
                if ( value != null )
                    contentHandler.characters( value.toCharArray(), 0, value.length() );
                contentHandler.endElement( "", name, name );
            }
            contentHandler.endElement( "", "row", "row" );
            if ( demux != null )
            {
                // With a demux, each row's document is closed right after its row, before the next
                // switch.
                contentHandler.endElement( "", "result", "result" );
                contentHandler.endDocument();
            }
        }
        if ( demux == null )
        {
            contentHandler.endElement( "", "result", "result" );
            contentHandler.endDocument();
        }
        else
        {
            // count > 1 means at least one row was sent, so a last switch follows the final
            // document. With no rows, no document is started and only termination is signalled.
            if ( count > 1 )
            {
                if ( logger.isTraceEnabled() )
                    logger.trace( "Starting pipeline switch" );
                demux.switchPipeline();
                if ( logger.isTraceEnabled() )
                    logger.trace( "Ending pipeline switch" );
            }
            demux.signalTermination();
        }
    }
    
    
    /**
     * The InputSource is ignored, and an SQLException is rethrown wrapped in a SAXException.
     */
    public void parse( InputSource input ) throws IOException, SAXException
    {
        contentHandler.setDocumentLocator( new DocumentLocator() );
        try
        {
            convertResultSet();
        }
        catch ( SQLException e )
        {
            throw new SAXException( "Unable to convert result set", e );
        }

    }
    
    
    public void parse( String systemId ) throws IOException, SAXException
    {
        contentHandler.setDocumentLocator( new DocumentLocator() );
        try
        {
            convertResultSet();
        }
        catch ( SQLException e )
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
    
    
    public void setFeature( String name, boolean value ) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // does not change features
    }
    
    
    public Object getProperty( String name ) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return null;
    }
    
    
    public void setProperty( String name, Object value ) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // does not use properties
    }
}
