/*
 * A reader that fans one CharStream input out to a fixed number of sinks and can stamp out clones
 * of itself. createClone builds a new instance of the same runtime class with the template's id
 * and empty per-sink slots, attaches it downstream of the given item, then clones template sinks
 * or reattaches plain sinks through one FaucetAdapter per sink index. The two validity checks
 * limit connections to template, adapter or mux types. Mux switch and end are passed on to each
 * sink, and serialization adds the clone flag after the superclass fields.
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
import com.selmevia.dist.proc.model.ISink;
import com.selmevia.dist.proc.model.ISinkTemplate;
import com.selmevia.dist.proc.model.ISplitPipelineItemTemplate;
import com.selmevia.dist.proc.model.XformationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplitReaderPipelineItemTemplate extends SplitReaderPipelineItem implements ISplitPipelineItemTemplate {

	/**
	 * False on templates and true on instances made by createClone; it is written and read after
	 * the superclass state.
	 */
	protected boolean isClone = false;
	
	public SplitReaderPipelineItemTemplate(int numberOfSinks) {
		// The random id is replaced by the template's id in every clone, so a template and its
		// clones share one id.
		super(UUID.randomUUID().toString(), numberOfSinks);
	}
	public SplitReaderPipelineItemTemplate() {
		super(UUID.randomUUID().toString(), 0);
	}
	
	@Override
	public boolean isClone() {
		return this.isClone;
	}

	@Override
	public void createClone(IPipelineItem pipelineItem) {
		try {
			// Needs a public no-argument constructor on the runtime class; any failure in cloning
			// is rethrown as XformationException.
			SplitReaderPipelineItemTemplate clone = this.getClass().newInstance();
			int numberOfSinks = this.sinks.size();
			clone.id = this.id;
			clone.isClone = true;
			clone.hookedUpFaucet = false;
			clone.hookedUpSinkFlags = new ArrayList<Boolean>(numberOfSinks);
			clone.sinks = new ArrayList<ISink>(numberOfSinks);
			clone.faucetAdapters = new ArrayList<FaucetAdapter>(numberOfSinks);
			clone.faucet = null;
			clone.reader = null;
			clone.readerForFaucets = new ArrayList<>(numberOfSinks);
			clone.writers = new ArrayList<>(numberOfSinks);
			// Zero permits and an open gate give each clone its own consumption state instead of
			// the template's.
			clone.consumptionSemaphore = new Semaphore(0);
			clone.consumptionGate = new AtomicBoolean(true);
			
			// The lists start empty whatever their capacity, so each slot is filled here; without
			// this the later set calls by index would throw.
			for (int i = 0; i < numberOfSinks; i++) {
				clone.hookedUpSinkFlags.add(false);
				clone.sinks.add(null);
				clone.faucetAdapters.add(null);
				clone.readerForFaucets.add(null);
				clone.writers.add(null);
			}
			
			// The upstream link is made before sinks are attached; an item of any other type is
			// left unhooked.
			if (pipelineItem instanceof ISimplePipelineItem) {
				((ISimplePipelineItem)pipelineItem).hookupSink(clone);
			}
			else if (pipelineItem instanceof FaucetAdapter) {
				((FaucetAdapter)pipelineItem).hookupSink(clone);
			}
			
			int i = 0;
			for (ISink sink : this.sinks) {
				if (sink instanceof ISinkTemplate) {
					// The post-increment gives the adapter index i while i-1 still names its slot:
					// the first sink gets adapter 0, i becomes 1, and slot 0 is set.
					FaucetAdapter adapter = new FaucetAdapter(clone, i++);
					((ISinkTemplate)sink).createClone(adapter);
					clone.sinks.set(i-1, adapter.getSink());
				}
				else {
					// A non-template sink is not copied; the same sink object is hooked to the
					// clone's adapter.
					sink.hookupFaucet(new FaucetAdapter(clone, i++));
				}
			}
		}
		catch (Exception e) {
			throw new XformationException("Unable to create clone", e);
		}
	}
	
	@Override
	protected void checkFaucetValidity(IFaucet faucet) {
		if (faucet.supportsOutput(ContentType.CharStream) == false) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' must support the CharStream content type.");
		}
		if (!(faucet instanceof IDemuxFaucet) &&
				!(faucet instanceof IFaucetTemplate) &&
				!(faucet instanceof FaucetAdapter)) {
			throw new IllegalArgumentException("Faucet '" + faucet.getId() + "' is neither an IDemuxFaucet nor an IFaucetTemplate instance, nor a FaucetAdapter. " +
					"This is not allowed.");
		}
	}

	@Override
	protected void checkSinkValidity(ISink sink) {
		if (sink.supportsInput(ContentType.CharStream) == false) {
			throw new IllegalArgumentException("Sink '" + sink.getId() + "' must support the CharStream content type.");
		}
		if (!(sink instanceof IMuxSink) &&
				!(sink instanceof ISinkTemplate)) {
			throw new IllegalArgumentException("Sink '" + sink.getId() + "' is neither an IMuxSink or an ISinkTemplate instance. " + 
					"This is not allowed.");
		}
	}
	
	@Override
	public void handleMuxSwitch() {
		// Sink i reads pipe i, so the index advances for every sink, nested items included.
		int i = 0;
		for (ISink sink : sinks) {
			if (sink instanceof IPipelineItem) {
				((IPipelineItem)sink).handleMuxSwitch();
			}
			else {
				// Sink i reads the source at index i, e.g. the third sink reads source 2.
				sink.registerSource(this.getSource(i, ContentType.CharStream));
			}
			i++;
		}
	}

	@Override
	public void endMux() {
		for (ISink sink : sinks) {
			if (sink instanceof IPipelineItemTemplate) {
				((IPipelineItemTemplate)sink).endMux();
			}
			else {
				// Registering null detaches the plain sink from any source.
				sink.registerSource(null);
			}
		}
	}
	
	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		// readFrom must read this flag at the same point, after the superclass fields.
		out.writeBoolean(this.isClone);
	}
	
	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		super.readFrom(in);
		this.isClone = in.readBoolean();
	}
}
