package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.cluster.PipedInputXMLFilter;
import com.selmevia.dist.proc.cluster.PipedOutputXMLFilter;
import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.FaucetAdapter;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.XformationException;
import com.selmevia.dist.proc.util.EmptyXMLFilter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * A TaskBoundaryTemplate implementation that supports SAX events.
 * The faucet must support the {@link ContentType#XML} content type and
 * the sink must accept it; the events are piped across the boundary
 * through a pair of piped XML filters.
 */
public class XMLTaskBoundaryTemplate extends AbstractTaskBoundaryTemplate {
	/** A logger for this class */
	private static final Logger logger = Logger
			.getLogger(XMLTaskBoundaryTemplate.class);

	/**
	 * The filter obtained from the faucet on the remote end of the boundary.
	 */
	protected XMLFilter filter = null;
	
	/**
	 * The input filter that reads the SAX events from the server at the
	 * other end of the boundary.
	 */
	protected PipedInputXMLFilter filterForFaucet = null;
	
	/**
	 * The output filter that serves the SAX events to the other end
	 * of the boundary.
	 */
	protected PipedOutputXMLFilter outputFilter = null;
	
	/** Instantiates this instance */
	public XMLTaskBoundaryTemplate(){
		super();
	}
	
	/**
	 * Instantiates this instance given its unique identifier
	 * as a string
	 */
	public XMLTaskBoundaryTemplate(String id) {
		super(id);
	}

	/* Returns the content type that the faucet of this boundary must supply.
	 */
	@Override
	protected ContentType getSupportedFaucetContentType(){
		return ContentType.XML;
	}
	
	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#supportsInput(com.selmevia.dist.proc.model.ContentType)
	 */
	@Override
	public boolean supportsInput(ContentType type) {
		switch (type) {
		case XML:
			return true;
		default:
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#supportsOutput(com.selmevia.dist.proc.model.ContentType)
	 */
	@Override
	public boolean supportsOutput(ContentType type) {
		switch (type) {
		case XML:
			return true;
		default:
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#checkFaucetValidity(com.selmevia.dist.proc.model.IFaucet)
	 */
	@Override
	protected void checkFaucetValidity(IFaucet aFaucet){
		// check we support the XML content type
		if (!aFaucet.supportsOutput(ContentType.XML)) {
			throw new IllegalArgumentException("Faucet '"
					+ aFaucet.getId() + "' must support the "
					+ "XML content type.");
		}
		
		if (!(aFaucet instanceof IDemuxFaucet) && !(aFaucet instanceof IFaucetTemplate)
				&& !(aFaucet instanceof FaucetAdapter)) {
			throw new IllegalArgumentException(
					"Faucet '" + aFaucet.getId() + "' is neither an "
					+ "IDemuxFaucet nor an IFaucetTemplate instance, " 
					+ "nor a FaucetAdapter. "
					+ "This is not allowed.");
		}
	}

	
	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#checkSinkValidity(com.selmevia.dist.proc.model.ISink)
	 */
	@Override
	protected void checkSinkValidity(ISink aSink){
		// check we support the XML content type
		if (!aSink.supportsInput(ContentType.XML)) {
			throw new IllegalArgumentException("Sink '"
					+ aSink.getId() + "' must support the "
					+ "XML content type.");
		}

		if (!(aSink instanceof IMuxSink) &&
			!(aSink instanceof ISinkTemplate)) {
			throw new IllegalArgumentException(
					"Sink '" + aSink.getId() + "' is neither an "
					+ "IMuxSink or an ISinkTemplate instance. " +
					"This is not allowed.");
		}
	}
	
	/**
	 * Returns the source of the requested content type. Only
	 * {@link ContentType#XML} is supported.
	 */
	@Override
	public Object getSource(ContentType type) {
		switch (type) {
		case ResultSet:
		case ByteStream:
		case CharStream:
			throw new XformationException("Content type: " + type
					+ " is not supported.");
		case XML:
		default:	
			// The input filter is created once and cached, so every later call for any
			// non-rejected type returns that same instance.
			if (filterForFaucet != null) {
				return filterForFaucet;
			}
			
			try {
				// remote task side of the boundary
				if (isRemoteTaskSide){
					// On the remote task side a mux sink gets a new output filter; any other sink
					// gets an input filter connected to remoteServerIP:remoteServerPort.
					if (sink instanceof IMuxSink){
						// Once the output filter exists, each further call returns a fresh
						// EmptyXMLFilter, never the output filter itself; the filter is only
						// reachable through the outputFilter field.
						if (outputFilter != null){
							return new EmptyXMLFilter();
						}
						
						// create an output filter...
						outputFilter = new PipedOutputXMLFilter();
						
						if (logger.isTraceEnabled()){
							logger.trace("Created output XML filter "
									+ "(end of pipeline) " + outputFilter);
						}
						
						// NOTE: an empty XML filter is returned in place
						//		 of the output filter.
						return new EmptyXMLFilter();
					}
					
					// create an input XML filter linked with the remote server.
					filterForFaucet = new PipedInputXMLFilter(
							InetAddress.getByAddress(remoteServerIP), 
							remoteServerPort);

					if (logger.isTraceEnabled()){
						logger.trace("Created input XML filter "
								+ "(start of pipeline) " + filterForFaucet 
								+ " linked with IP: " + 
								InetAddress.getByAddress(remoteServerIP)
								.toString() +
								":" + remoteServerPort);
					}
					
					return filterForFaucet;
				}
				
				// On the local side the roles are reversed: a mux sink reads its events through an
				// input filter, while any other sink gets an output filter.
				if (sink instanceof IMuxSink){				
					// local side feeding a mux sink: read the events
					// from the remote server through an input filter
					filterForFaucet = new PipedInputXMLFilter(
							InetAddress.getByAddress(remoteServerIP), remoteServerPort); 
					
					if (logger.isTraceEnabled()){
						logger.trace("Created input XML filter "
								+ "(end of pipeline) " + filterForFaucet 
								+ " linked with IP: " + 
								InetAddress.getByAddress(remoteServerIP)
								.toString() + ":" + remoteServerPort);
					}
					
					return filterForFaucet;
						
				}

				if (outputFilter != null){
					return new EmptyXMLFilter();
				}
				
				// create an output filter...
				outputFilter = new PipedOutputXMLFilter();
				
				if (logger.isTraceEnabled()){
					logger.trace("Created output XML filter "
							+ "(start of pipeline) " + outputFilter);
				}
				// NOTE: an empty XML filter is returned in place
				//		 of the output filter.
				return new EmptyXMLFilter();
			} catch (Exception x) {
				// Any failure is wrapped, including the UnknownHostException that
				// InetAddress.getByAddress throws for an address that is not 4 or 16 bytes long.
				throw new XformationException("Unable to get source", x);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#getOtherEndHostIP()
	 */
	@Override
	protected byte[] getOtherEndHostIP(){
		// Requires outputFilter to have been created by getSource; before that this throws a
		// NullPointerException. The same holds for the other endpoint getters below.
		return outputFilter.getOtherEndHostIP();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#getOtherEndPort()
	 */
	@Override
	protected int getOtherEndPort(){
		return outputFilter.getOtherEndPort();
	}


	/*
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#handleMuxSwitch()
	 */
	@Override
	public void handleMuxSwitch(){
		if (sink instanceof IPipelineItem){
			if (!isRemoteTaskSide){
				// on the local side connect the server socket of the
				// output filter to a client
				try{
					// Only the local side with a pipeline item sink connects the output filter's
					// server socket; the remote side connects in remoteEndBoundaryImpl instead.
					outputFilter.connect();
				}catch(IOException iox){
					throw new XformationException("Unable to connect our "
							+ "server socket to a client.", iox);
				}
			}
		}else{
			if (!isRemoteTaskSide){
				// the sink is not a pipeline item, so register
				// ourselves as its source
				sink.registerSource(this);
			}
		}
		
		// run the generic implementation from the super class
		super.handleMuxSwitch();
	}
	
	/* (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#dumpPipeline()
	 */
	@Override
	public String dumpPipeline(){
		return sink.dumpPipeline() + "\n" + this.getClass().getName() 
				+ ": " + filter
				+ "->" + outputFilter + "->" + filterForFaucet;
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.selmevia.dist.proc.model.ISink#dispose()
	 */
	@Override
	public void dispose(){
		// close the input filter
		try{
			if (filterForFaucet != null){
				filterForFaucet.close();
			}	
		}catch(IOException iox){
			logger.warn("Unable to close reader" + iox.getMessage());
		}		
		
		// A failure to close the input filter is only logged, so the faucet is always disposed.
		faucet.dispose();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#getServerHostIP()
	 */
	@Override
	protected byte[] getServerHostIP(){
		return outputFilter.getServerHostIP();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selmevia.dist.proc.pipeline.AbstractTaskBoundaryTemplate#getServerPort()
	 */
	@Override
	protected int getServerPort() {
		return outputFilter.getServerPort();
	}

	@Override
	protected void localStartBoundaryImpl(Object source){
		
		// set the parent of the OUTPUT FILTER as the FAUCET source
		outputFilter.setParent((XMLReader) faucet.getSource(ContentType.XML));

		getSource(ContentType.XML);
		
		try {
			// trigger the pipeline
			outputFilter.drivePipeline((InputSource) source);
		} catch (Throwable x) {
			logger.error("Error during pipeline thread execution.", x);
		}
	}
	
	@Override
	protected void remoteEndBoundaryImpl(Object source){
		// connect our server socket to a client
		try{
			// A connect failure aborts the boundary, while errors while driving the pipeline are
			// only logged.
			outputFilter.connect();
		}catch(IOException iox){
			throw new XformationException("Unable to connect our "
					+ "server socket to a client.", iox);
		}
		
		this.getSource(ContentType.XML);

		// The faucet's XML source must be an XMLFilter; any other XMLReader fails with a
		// ClassCastException.
		filter = (XMLFilter) faucet.getSource(ContentType.XML);
		outputFilter.setParent(filter);
		        
        // trigger the pipeline
        try{
        	outputFilter.drivePipeline((InputSource) source);
        }catch(Throwable x){
        	logger.error("Error during boundary to boundary execution.", x);
        }
	}
	
	/**
	 * Returns the initial input source that is supplied
	 * to the beginning of the pipeline
	 */
	@Override
	protected Object initialInputSource(){
		// An empty InputSource with no stream or system id; only its type matters to
		// drivePipeline.
		return new InputSource();
	}
	
	/**
	 * Reads the concrete state of this resource. Derived classes
	 * must consume the same amount of bytes as they were written
	 * to the output stream from the writeTo method. One should call
	 * super.readFrom first and then read the class specific state.
	 */
	@Override
	public void readFrom(DataInputStream in) throws IOException,
			IllegalAccessException, InstantiationException {
		super.readFrom(in);
		
		// remove all filters
		filter = null;
		filterForFaucet = null;
		outputFilter = null;
		
		// Only a deserialized clone is the remote task side, as in the superclass.
		isRemoteTaskSide = isClone;
		
		// The layout must match writeTo exactly: a boolean flag, then an int length, the address
		// bytes and an int port.
		boolean serializedRemoteDetailsExist = in.readBoolean();
		if (serializedRemoteDetailsExist){
			int byteCount = in.readInt();
			// the address is handed to InetAddress.getByAddress, which
			// accepts IPv4 (4 bytes) and IPv6 (16 bytes) addresses only
			if (byteCount != 4 && byteCount != 16){
				throw new IOException("Invalid remote server address "
						+ "length: " + byteCount);
			}
			remoteServerIP = new byte[byteCount];
			in.readFully(remoteServerIP);
			remoteServerPort = in.readInt();
		}
	}
	
	/**
	 * Writes the concrete state of this instance to the
	 * underlying stream. Derived classes must write the same state and in the 
	 * same order as one reads it.
	 */
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		
		// Remote details are written only for a non-mux sink that already has an output filter.
		// The reader stores them as remoteServerIP and remoteServerPort, so its getSource connects
		// an input filter to this filter's server. For IPv4 this writes 1 + 4 + 4 + 4 = 13 bytes
		// after the superclass state.
		boolean serializeRemoteDetails = 
			(!(sink instanceof IMuxSink) && outputFilter != null);
		out.writeBoolean(serializeRemoteDetails);
		if (serializeRemoteDetails){			
			out.writeInt(outputFilter.getServerHostIP().length);
			// now we write the server address of our output filter
			out.write(outputFilter.getServerHostIP());
			// and the port number
			out.writeInt(outputFilter.getServerPort());			
		}
	}
}
