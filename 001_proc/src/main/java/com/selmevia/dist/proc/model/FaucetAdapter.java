/*
 * Exposes one numbered output of a split pipeline item as an ordinary faucet and pipeline item.
 * Output-specific calls (sink, source, sink hookup, dispose) pass the stored index to the split
 * item. Every other call goes to the split item unchanged, so an adapter reports the split's id,
 * input side and serialized state. Terminal sinks are found by following the sink hooked at this
 * index.
 */
package com.selmevia.dist.proc.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class FaucetAdapter implements IPipelineItem, IFaucet {

	/**
	 * Split item that receives every forwarded call.
	 */
	protected ISplitPipelineItem	split;

	/**
	 * Output position on the split item; it is not range-checked here.
	 */
	protected int			index;

	public FaucetAdapter(ISplitPipelineItem split, int index) {
		this.split = split;
		this.index = index;
	}

	@Override
	public void dispose() {
		// Passes the index, so the split item decides what disposing this single output means.
		this.split.dispose(this.index);
	}

	@Override
	public String getId() {
		return this.split.getId();
	}

	@Override
	public ISink getSink() {
		return this.split.getSink(this.index);
	}

	@Override
	public Object getSource(ContentType contentType) {
		return this.split.getSource(this.index, contentType);
	}

	@Override
	public void hookupSink(ISink sink) {
		this.split.hookupSink(this.index, sink);
	}

	@Override
	public boolean supportsOutput(ContentType contentType) {
		return this.split.supportsOutput(contentType);
	}

	@Override
	public Object consume(ISink previousSink) {
		// Unlike the indexed calls, consumption is delegated without the index and acts on the
		// split item as a whole.
		return this.split.consume(previousSink);
	}

	@Override
	public void endMux() {
		this.split.endMux();
	}

	@Override
	public void handleMuxSwitch() {
		this.split.handleMuxSwitch();
	}

	@Override
	public void consume() {
		this.split.consume();
	}

	@Override
	public Future<?> consumeAsynchronously() {
		return this.split.consumeAsynchronously();
	}

	@Override
	public String dumpPipeline() {
		return this.split.dumpPipeline();
	}

	@Override
	public IFaucet getFaucet() {
		return this.split.getFaucet();
	}

	@Override
	public void hookupFaucet(IFaucet faucet) {
		this.split.hookupFaucet(faucet);
	}

	@Override
	public void registerSource(Object source) {
		this.split.registerSource(source);
	}

	@Override
	public boolean supportsInput(ContentType contentType) {
		return this.split.supportsInput(contentType);
	}

	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		// Only the split item's state is read or written; the index is not serialized and comes
		// from the constructor.
		this.split.readFrom(in);
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		this.split.writeTo(out);
	}

	/**
	 * Recurses through nested faucets or split items to the ends of the chain; for example, if
	 * output 1 holds a plain sink S, the result is [S].
	 */
	@Override
	public List<ISink> getTerminalSinks() {
		if (this.split.getSink(this.index) instanceof IFaucet) {
			return ((IFaucet) this.split.getSink(this.index)).getTerminalSinks();
		}
		if (this.split.getSink(this.index) instanceof ISplitPipelineItem) {
			return ((ISplitPipelineItem) this.split.getSink(this.index)).getTerminalSinks();
		}
		// Whatever getSink returns here, even null, becomes a one-element immutable list.
		return Collections.singletonList(this.split.getSink(this.index));
	}
}
