/*
 * A character-stream pipeline stage that acts as a template: createClone builds a fresh, unwired
 * copy of the concrete subclass and wires it between a given upstream item and this template's
 * downstream sink. Faucets must be demux faucets, faucet templates or faucet adapters, and sinks
 * must be mux sinks or sink templates, all exchanging CharStream content. Mux switch and end
 * signals are forwarded down the chain until they reach a sink that is not an item, which then
 * gets a new source or null. Serialization appends the clone flag after the superclass state, so
 * readFrom must read in the same order as writeTo.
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

public abstract class ReaderToWriterPipelineItemTemplate extends
		ReaderToWriterPipelineItem implements ISimplePipelineItemTemplate {
	protected boolean isClone;

	/**
	 * Default constructor needed for serialization.
	 */
	public ReaderToWriterPipelineItemTemplate() {
		// Each template starts with a random UUID id; createClone overwrites it on the copy, so a
		// template and its clones share one id.
		super(UUID.randomUUID().toString());

		isClone = false;
	}

	@Override
	public boolean isClone() {
		return this.isClone;
	}

	@Override
	public void createClone(IPipelineItem pipelineItem) {
		try {
			// newInstance needs a public no-argument constructor on the concrete subclass; any
			// exception here or during hookup is wrapped in an XformationException.
			ReaderToWriterPipelineItemTemplate clone =
					this.getClass().newInstance();
			clone.id = this.id;
			clone.isClone = true;
			// The copy starts with no links or readers, so the hookup calls below set its faucet
			// and sink from scratch.
			clone.hookedUpFaucet = false;
			clone.hookedUpSink = false;
			clone.sink = null;
			clone.faucet = null;
			clone.reader = null;
			clone.readerForFaucet = null;
			clone.writer = null;
			// The upstream item adopts the clone as its sink; an upstream of any other type leaves
			// the clone without a faucet.
			if (pipelineItem instanceof ISimplePipelineItem) {
				((ISimplePipelineItem) pipelineItem).hookupSink(clone);
			} else if (pipelineItem instanceof FaucetAdapter) {
				((FaucetAdapter) pipelineItem).hookupSink(clone);
			}

			// A template sink clones itself onto this clone, so the copying recurses down the
			// chain; any other sink, such as a mux sink, is shared and rehooked to the clone. A
			// null sink ends in the wrapped exception.
			if (this.sink instanceof ISinkTemplate) {
				((ISinkTemplate) this.sink).createClone(clone);
			} else {
				this.sink.hookupFaucet(clone);
			}
		} catch (Exception e) {
			throw new XformationException("Unable to create clone", e);
		}
	}

	@Override
	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.CharStream)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					                                   "' must support the CharStream content type.");
		}

		if (!(faucet instanceof IDemuxFaucet) &&
				    !(faucet instanceof IFaucetTemplate) &&
				    !(faucet instanceof FaucetAdapter)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() +
					                                   "' is neither an " + "IDemuxFaucet nor an IFaucetTemplate instance, " +
					                                   "nor a FaucetAdapter. " + "This is not allowed.");
		}
	}

	@Override
	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.CharStream)) {
			throw new IllegalArgumentException("Sink '" + sink.getId() +
					                                   "' must support the CharStream content type.");
		}

		if (!(sink instanceof IMuxSink) && !(sink instanceof ISinkTemplate)) {
			throw new IllegalArgumentException("Sink '" + sink.getId() +
					                                   "' is neither an IMuxSink or an ISinkTemplate instance. " + "This is not allowed.");
		}
	}

	@Override
	public void handleMuxSwitch() {
		// Items pass the switch on; the first non-item sink receives this stage's CharStream
		// source for the new segment.
		if (this.sink instanceof IPipelineItem) {
			((IPipelineItem) this.sink).handleMuxSwitch();
		} else {
			this.sink.registerSource(getSource(ContentType.CharStream));
		}
	}

	@Override
	public void endMux() {
		// Only templates forward the end; any other sink gets null as its source.
		if (this.sink instanceof IPipelineItemTemplate) {
			((IPipelineItemTemplate) this.sink).endMux();
		} else {
			this.sink.registerSource(null);
		}
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);

		// Written after the superclass fields; readFrom reads it back at the same position.
		out.writeBoolean(isClone);
	}

	@Override
	public void readFrom(DataInputStream in)
			throws IOException, IllegalAccessException, InstantiationException {
		super.readFrom(in);

		isClone = in.readBoolean();
	}
}
