/*
 * Lets a stream-to-stream pipeline item act as a template that builds a fresh copy of itself for
 * each pass. createClone makes a new instance of the concrete class with the same id, marks it as
 * a clone and clears its connections. It then links the copy after the given upstream item and
 * either clones or hooks up the downstream sink. The validity checks limit which faucets and sinks
 * may connect, and the mux calls either pass on down the chain or become source registrations.
 * writeTo and readFrom add the clone flag after the superclass data.
 */
package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ContentType;
import com.selmevia.dist.proc.model.FaucetAdapter;
import com.selmevia.dist.proc.model.IDemuxFaucet;
import com.selmevia.dist.proc.model.IFaucet;
import com.selmevia.dist.proc.model.IFaucetTemplate;
import com.selmevia.dist.proc.model.IMuxSink;
import com.selmevia.dist.proc.model.IPipelineItem;
import com.selmevia.dist.proc.model.IPipelineItemTemplate;
import com.selmevia.dist.proc.model.ISimplePipelineItem;
import com.selmevia.dist.proc.model.ISimplePipelineItemTemplate;
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.XformationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Template item that consumes a byte stream and produces a byte stream result
 */
public abstract class StreamToStreamPipelineItemTemplate extends StreamToStreamPipelineItem implements ISimplePipelineItemTemplate {
	
	/**
	 * Set only on copies made by createClone and carried through serialization; a template
	 * instance keeps false.
	 */
	protected boolean isClone = false;
	
	/**
	 * Constructs a stream-to-stream pipeline item template with a random unique id
	 */
	public StreamToStreamPipelineItemTemplate() {
		super(UUID.randomUUID().toString());
	}

	@Override
	public boolean isClone() {
		return isClone;
	}

	@Override
	public void createClone(IPipelineItem pipelineItem) {
		try {
			// Needs a public no-argument constructor in the concrete subclass; the random id it
			// assigns is replaced on the next line.
			StreamToStreamPipelineItemTemplate clone = this.getClass().newInstance();
			clone.id = id;
			clone.isClone = true; 
			// Clears all connection state so the copy starts unhooked rather than reusing the
			// template's faucet, sink or streams.
			clone.hookedUpFaucet = false;
			clone.hookedUpSink = false;
			clone.sink = null;
			clone.faucet = null;
			clone.inputStream = null;
			clone.inputStreamForFaucet = null;
			clone.outputStream = null;
			
			// Only these two upstream types get linked to the copy; any other leaves it without a
			// faucet.
			if (pipelineItem instanceof ISimplePipelineItem) {
				((ISimplePipelineItem) pipelineItem).hookupSink(clone);
			} else if (pipelineItem instanceof FaucetAdapter) {
				((FaucetAdapter) pipelineItem).hookupSink(clone);
			}
			
			// Uses the template's own sink: a sink template clones itself behind the copy, while
			// any other sink is shared and hooked to it.
			if (sink instanceof ISinkTemplate) {
				((ISinkTemplate) sink).createClone(clone);
			} else {
				sink.hookupFaucet(clone);
			}
		} catch (Exception e) {
			// Wraps reflection and hookup failures alike, including a null template sink.
			throw new XformationException("Unable to create clone", e);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.ByteStream)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					"' must support the ByteStream content type.");
		}
		
		if (
				(faucet instanceof IDemuxFaucet) ||
				(faucet instanceof IFaucetTemplate) ||
				(faucet instanceof FaucetAdapter)) {
			return;
		}
		

		throw new IllegalArgumentException("Faucet '" + faucet.getId() +
				"' is neither an IDemuxFaucet nor an" +
				" IFaucetTemplate instance, " +
				"nor a FaucetAdapter. " +
				"This is not allowed."); 
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.ByteStream)) {
			throw new IllegalArgumentException("Sink '" + sink.getId() +
					"' must support the ByteStream content type.");
		}
		
		if ((sink instanceof IMuxSink) || (sink instanceof ISinkTemplate)) {
			return;
		}

		throw new IllegalArgumentException("Sink '" + sink.getId() +
				"' is neither an IMuxSink or an" +
				" ISinkTemplate instance. " +
				"This is not allowed."); 
	}

	/**
	 * Passes the mux switch on to a pipeline item sink; any other sink
	 * gets this item's byte stream registered as its new source.
	 */
	@Override
	public void handleMuxSwitch() {
		if (sink instanceof IPipelineItem) {
			((IPipelineItem) sink).handleMuxSwitch();
		} else {
			// Hands the sink this item's current byte stream as its new input.
			sink.registerSource(getSource(ContentType.ByteStream));
		}
	}
	
	/**
	 * Passes the end of the mux on to a pipeline item template sink; any other
	 * sink gets a null source registered.
	 */
	@Override
	public void endMux() {
		if (sink instanceof IPipelineItemTemplate) {
			((IPipelineItemTemplate) sink).endMux();
		} else {
			sink.registerSource(null);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		// readFrom must read this flag after the superclass fields, in the same order.
		out.writeBoolean(isClone);
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		super.readFrom(in);
		isClone = in.readBoolean();
		
	}

}
