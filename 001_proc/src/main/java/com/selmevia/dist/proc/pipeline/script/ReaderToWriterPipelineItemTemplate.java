/*
 * A template that transforms buffers through the script's transformBuffer function, converting the
 * reply with Script.chars. Each clone it fills in receives the same Script reference, not a copy,
 * so any state in it is shared. The Script follows the base template's data when serialized.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.IPipelineItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The {@link com.selmevia.dist.proc.pipeline.ReaderToWriterPipelineItemTemplate}
 * that runs the script's transformBuffer(buffer, offset, length).
 * Its clones run the same script.
 */
public class ReaderToWriterPipelineItemTemplate
		extends com.selmevia.dist.proc.pipeline.ReaderToWriterPipelineItemTemplate {

	protected Script script;

	public ReaderToWriterPipelineItemTemplate() {
	}

	/**
	 * This constructor takes no id and sets only the script.
	 */
	public ReaderToWriterPipelineItemTemplate(String engineName, String scriptPath) {
		script = new Script(engineName, scriptPath);
	}

	@Override
	public char[] transformBuffer(char[] buffer, int offset, int length) {
		return Script.chars(script.call("transformBuffer", buffer, offset, length));
	}

	/**
	 * Whatever Script.cloneOf returns for the argument is cast to this template class, so it must
	 * be an instance of it or a ClassCastException follows.
	 */
	@Override
	public void createClone(IPipelineItem pipelineItem) {
		// The base createClone copies the base fields only.
		super.createClone(pipelineItem);
		((ReaderToWriterPipelineItemTemplate) Script.cloneOf(pipelineItem)).script = script;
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
