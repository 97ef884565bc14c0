/*
 * Binds the byte stream demux item's two hooks to script functions: transformBuffer passes the
 * buffer, offset and length and returns the script's bytes, and shouldChangePipeline accepts only
 * a Boolean true as yes. The engine name and path follow the base fields when serialized.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.ISinkTemplate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The {@link com.selmevia.dist.proc.pipeline.StreamDemuxPipelineItem}
 * that runs the script's transformBuffer(buffer, offset, length) and shouldChangePipeline().
 */
public class StreamDemuxPipelineItem
		extends com.selmevia.dist.proc.pipeline.StreamDemuxPipelineItem {

	protected Script script;

	public StreamDemuxPipelineItem() {
	}

	public StreamDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate, String engineName,
			String scriptPath) {
		super(id, pipelineTemplate);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public byte[] transformBuffer(byte[] buffer, int offset, int length) {
		// A null result becomes an empty array; a result other than a Java byte[] fails the cast
		// in Script.bytes.
		return Script.bytes(script.call("transformBuffer", buffer, offset, length));
	}

	@Override
	public boolean shouldChangePipeline() {
		return Script.isTrue(script.call("shouldChangePipeline"));
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		script.writeTo(out);
	}

	@Override
	public void readFrom(DataInputStream in) throws IOException, IllegalAccessException,
			InstantiationException {
		super.readFrom(in);
		script = Script.readFrom(in);
	}
}
