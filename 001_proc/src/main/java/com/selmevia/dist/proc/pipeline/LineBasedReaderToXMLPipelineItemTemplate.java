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
 * Template variant whose clones are created per mux instance. Its hookup rules invert the base
 * class: faucets and sinks must be demux/template/adapter or mux/template kinds.
 */
public abstract class LineBasedReaderToXMLPipelineItemTemplate 
	extends LineBasedReaderToXMLPipelineItem
	implements ISimplePipelineItemTemplate {

	/**
	 * False on the template itself; set true only by createClone or by reading a serialized clone.
	 */
	protected boolean isClone = false;
	
	public LineBasedReaderToXMLPipelineItemTemplate() {
		// Each template gets a random UUID id. Clones copy it, so a template and all its clones
		// share one id.
		super(UUID.randomUUID().toString());
	}
	
	@Override
	public boolean isClone() {
		return this.isClone;
	}

	/**
	 * Create a cloned instance of the pipeline item.
	 * 
	 * IMPLEMENTATION NOTES: <br>
	 * (1) You need to call pipelineItem.hookupSink(this) rather than 
	 * this.hookupFaucet(pipelineItem) to ensure that if the pipeline item is
	 * a simple pipeline item template itself, or it has some split output, its
	 * createClone method is invoked. <br> 
	 * (2) When calling this.sink.hookupFaucet(this.sink) or 
	 * this.sink.createClone(this), you need to hook up the cloned instance with
	 * the faucet. By cloning the current faucet, you can chain the 
	 * template instance with other template instances. <br>
	 * (3) You need to properly set the 'isClone' variable, allowing
	 * cloned instance to know about their identity<br>
	 * (4) You need to properly set the 'id' variable, according to the
	 * contract of {@link #getId()}<br>
	 * (5) You need to call hookupFaucet(pipelineItem) before hookupSink(sink), 
	 * since hookupFaucet may set more fields in the cloned instance. The 
	 * hookupSink(sink) method just sets the two chained instances and returns, 
	 * so it is less useful to be called first. 
	 * 
	 * @param pipelineItem the fully initialized pipelineItem instance to 
	 * which the new instance is appended.
	 * 
	 * @throws XformationException if clone creation fails.
	 */
	@Override
	public void createClone(IPipelineItem pipelineItem) {
		try {
			// Subclasses need an accessible no-argument constructor. Any failure here or in the
			// hookups below is wrapped in XformationException.
			LineBasedReaderToXMLPipelineItemTemplate clone = this.getClass().newInstance();
			
			clone.id = this.id;
			clone.isClone = true;
			// The clone starts with no hookups and no reader; none of the template's wiring
			// carries over.
			clone.hookedUpFaucet = false;
			clone.hookedUpSink = false;
			clone.sink = null;
			clone.faucet = null;
			clone.reader = null;

			// Per note (1), the upstream item hooks the clone as its sink. Any other kind of
			// pipelineItem leaves the clone without a faucet.
			if (pipelineItem instanceof ISimplePipelineItem) {
				((ISimplePipelineItem)pipelineItem).hookupSink(clone);
			} else if (pipelineItem instanceof FaucetAdapter) {
				((FaucetAdapter)pipelineItem).hookupSink(clone);
			}
			
			// A template sink clones itself downstream of the clone; any other sink is attached to
			// the clone directly. The template must already have a sink.
			if (this.sink instanceof ISinkTemplate) {
				((ISinkTemplate)this.sink).createClone(clone);
			} else {
				this.sink.hookupFaucet(clone);
			}
		} catch (Exception e) {
			throw new XformationException("Unable to create clone", e);
		}
	}
	
	/**
	 * Verifies the validity of some faucet for this pipeline item. Valid 
	 * faucets must support the CharStream content type, and must be 
	 * IDemuxFaucet or IFaucetTemplate instances, or FaucetAdapters. 
	 * Otherwise, an IllegalArgumentException is thrown.
	 * 
	 * @param faucet the faucet to verify.
	 * @throws IllegalArgumentException if the faucet verification fails.
	 */
	@Override
	protected void checkFaucetValidity(IFaucet faucet) {
		if (!faucet.supportsOutput(ContentType.CharStream))
			throw new IllegalArgumentException("Faucet '" + 
					faucet.getId() + 
					"' must support the CharStream content type.");

		// Unlike the base class, only demux faucets, faucet templates or FaucetAdapters are
		// accepted.
		if (!(faucet instanceof IDemuxFaucet) && 
				!(faucet instanceof IFaucetTemplate) && 
				!(faucet instanceof FaucetAdapter))
			throw new IllegalArgumentException("Faucet '" + 
					faucet.getId() + 
					"' is neither an IDemuxFaucet nor an IFaucetTemplate instance, " +
					"nor a FaucetAdapter. This is not allowed.");
	}

	/**
	 * Verifies the validity of some sink for this pipeline item. Valid 
	 * sinks must support the XML content type, and must be 
	 * IMuxSink or ISinkTemplate instances. Otherwise, an 
	 * IllegalArgumentException is thrown.
	 * 
	 * @param sink the sink to verify.
	 * @throws IllegalArgumentException if the sink verification fails.
	 */
	@Override
	protected void checkSinkValidity(ISink sink) {
		if (!sink.supportsInput(ContentType.XML))
			throw new IllegalArgumentException("Sink '" + 
					sink.getId() + 
					"' must support the XML content type.");

		// Unlike the base class, only mux sinks or sink templates are accepted.
		if (!(sink instanceof IMuxSink) && 
				!(sink instanceof ISinkTemplate))
			throw new IllegalArgumentException("Sink '" + 
					sink.getId() + 
					"' is neither an IMuxSink or an ISinkTemplate instance. " +
					"This is not allowed.");
	}

	/**
	 * Notifies 'this' input source that a mux instance has been created.
	 */
	@Override
	public void handleMuxSwitch() {
		// The notification travels down through pipeline-item sinks. The first sink that is not a
		// pipeline item registers this template as its source.
		if (this.sink instanceof IPipelineItem)
			((IPipelineItem)this.sink).handleMuxSwitch();
		else {
			// Takes the demux's reader of this section now: the sink reads it later, after the switch.
			this.getSource(ContentType.XML);
			this.sink.registerSource(this);
		}
	}
	
	/**
	 * Notifies 'this' input source that the mux has ended.
	 */
	@Override
	public void endMux() {
		// A template sink passes endMux on; any other sink has its source registration cleared
		// with null.
		if (this.sink instanceof IPipelineItemTemplate)
			((IPipelineItemTemplate)this.sink).endMux();
		else
			this.sink.registerSource(null);
	}

	@Override
	public void writeTo(DataOutputStream out) 
			throws IOException {
		super.writeTo(out);
		// isClone is appended after the base fields; readFrom reads it in the same position.
		out.writeBoolean(this.isClone);
	}
	
	@Override
	public void readFrom(DataInputStream in) 
			throws IOException, IllegalAccessException, InstantiationException {
		super.readFrom(in);
		this.isClone = in.readBoolean();
	}
}
