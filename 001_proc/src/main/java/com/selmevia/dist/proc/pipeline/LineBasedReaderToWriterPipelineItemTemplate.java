/*
 * Abstract line-based reader-to-writer stage that also serves as a template for per-pipeline
 * copies. createClone builds a fresh instance of the runtime subclass that keeps the template's id
 * and hooks it as the sink of the given upstream item. It then either clones the template's
 * downstream template the same way or attaches the clone to the shared downstream sink. Mux-switch
 * and end-of-mux calls travel down the chain to the last sink, and serialisation appends the clone
 * flag to the parent's state.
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

public abstract class LineBasedReaderToWriterPipelineItemTemplate 
	extends LineBasedReaderToWriterPipelineItem 
	implements ISimplePipelineItemTemplate {

	
	/**
	 * True only on copies made by createClone; the template itself keeps false.
	 */
	protected boolean isClone;
		
	public LineBasedReaderToWriterPipelineItemTemplate() {
		super(UUID.randomUUID().toString());
		isClone = false;
	}
	
	@Override
	public boolean isClone() {
		return isClone;
	}
	
	@Override
	public void createClone(IPipelineItem pipelineItem) {
		
		try {
			// Needs a concrete subclass with an accessible no-argument constructor; any failure
			// here or in the hookups below is wrapped by the catch.
			LineBasedReaderToWriterPipelineItemTemplate clone = 
				getClass().newInstance();
			
			clone.id = id;
			clone.isClone = true;
			
			// Starts the clone unconnected and with no streams, so the hookup calls below connect
			// this clone alone instead of finding it already hooked.
			clone.hookedUpFaucet = false;
			clone.hookedUpSink = false;
			clone.sink = null;
			clone.faucet = null;
			clone.reader = null;
			clone.readerForFaucet = null;
			clone.writer = null;
			clone.bufferedReader = null;
						
			// The clone is first hooked as the sink of pipelineItem. Other item types are not
			// hooked to it here.
			if (pipelineItem instanceof ISimplePipelineItem) {
				((ISimplePipelineItem) pipelineItem).hookupSink(clone);
			}
			else if (pipelineItem instanceof FaucetAdapter) {
				((FaucetAdapter) pipelineItem).hookupSink(clone);
			}

			// Recurses down the chain: with template A feeding template B feeding a mux sink M,
			// cloning A puts A' after the upstream item, B.createClone(A') puts B' after A', and
			// B' is then hooked to the shared M.
			if (this.sink instanceof ISinkTemplate) {
				((ISinkTemplate) this.sink).createClone(clone);
			}
			else {
				this.sink.hookupFaucet(clone);
			}
		}
		catch (Exception e) {
			throw new XformationException("Unable to create clone", e);
		}
	}

	
	@Override
	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.CharStream)) {
			throw new IllegalArgumentException(
					"Faucet '" + faucet.getId() + 
					"' must support the CharStream content type.");
		}
		
		// A template stage accepts only upstreams that are a demux faucet, another template or an
		// adapter, which is the reverse of the demux item's rule.
		if (!(faucet instanceof IDemuxFaucet) 
				&& !(faucet instanceof IFaucetTemplate) 
				&& !(faucet instanceof FaucetAdapter)) {
			throw new IllegalArgumentException(
					"Faucet '" + faucet.getId() + 
					"' is neither an IDemuxFaucet nor an IFaucetTemplate instance, " +
					"nor a FaucetAdapter. " +
					"This is not allowed.");
		}
	}

	@Override
	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException(
					"Sink '" + sink.getId() + 
					"' must support the CharStream content type.");
		}
		
		if (!(sink instanceof IMuxSink) && !(sink instanceof ISinkTemplate)) {
			throw new IllegalArgumentException(
					"Sink '" + sink.getId() + 
					"' is neither an IMuxSink or an ISinkTemplate instance. " +
					"This is not allowed.");
		}
	}
	
	@Override
	public void handleMuxSwitch() {
		
		// If the sink is an IPipelineItem, propagate the call. Otherwise
		// pass the new reader to the sink.
		if (sink instanceof IPipelineItem) {
			((IPipelineItem) sink).handleMuxSwitch();
		}
		else {
			// The last stage hands its own CharStream source to the terminal sink, so the sink
			// switches to this clone's output.
			sink.registerSource(getSource(ContentType.CharStream));
		}
	}
	
	@Override
	public void endMux() {
		
		// If the sink is an IPipelineItemTemplate instance, call IPipelineItemTemplate.endMux().
		// Otherwise, register a null source with the sink.
		if (sink instanceof IPipelineItemTemplate) {
			((IPipelineItemTemplate) sink).endMux();
		}
		else {
			// When the mux ends, the terminal sink receives a null source.
			sink.registerSource(null);
		}			
	}
	
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		
		// Written after the parent's fields, and readFrom reads it back in the same order.
		out.writeBoolean(isClone);
	}
	
	@Override
	public void readFrom(DataInputStream in) 
		throws IOException, IllegalAccessException, InstantiationException {
		
		super.readFrom(in);
		
		isClone = in.readBoolean();
	}

}
