/*
 * A line-by-line reader-to-writer item whose transformLine result comes from the script's
 * transformLine function, converted by Script.line. The Script is created in the constructor, or
 * restored in readFrom after the base data, which is also the order writeTo uses.
 */
package com.selmevia.dist.proc.pipeline.script;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The {@link com.selmevia.dist.proc.pipeline.LineBasedReaderToWriterPipelineItem}
 * that runs the script's transformLine(line).
 */
public class LineBasedReaderToWriterPipelineItem
		extends com.selmevia.dist.proc.pipeline.LineBasedReaderToWriterPipelineItem {

	protected Script script;

	/**
	 * Leaves script null, so readFrom must run before any line is transformed.
	 */
	public LineBasedReaderToWriterPipelineItem() {
	}

	public LineBasedReaderToWriterPipelineItem(String id, String engineName, String scriptPath) {
		super(id);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public String transformLine(String line) {
		return Script.line(script.call("transformLine", line));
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
