/*
 * Binds the stream-to-stream item's transformBuffer to the script's function of that name and
 * returns the bytes it gives back. The engine name and path are written and read after the base
 * fields.
 */
package com.selmevia.dist.proc.pipeline.script;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The {@link com.selmevia.dist.proc.pipeline.StreamToStreamPipelineItem}
 * that runs the script's transformBuffer(buffer, offset, length).
 */
public class StreamToStreamPipelineItem
		extends com.selmevia.dist.proc.pipeline.StreamToStreamPipelineItem {

	protected Script script;

	/**
	 * script stays null until readFrom sets it.
	 */
	public StreamToStreamPipelineItem() {
	}

	public StreamToStreamPipelineItem(String id, String engineName, String scriptPath) {
		super(id);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public byte[] transformBuffer(byte[] buffer, int offset, int length) {
		// No result turns into zero bytes; a non-byte[] result raises ClassCastException.
		return Script.bytes(script.call("transformBuffer", buffer, offset, length));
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
