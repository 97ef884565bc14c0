/*
 * A template that transforms lines through the script's transformLine function. Each clone it
 * fills in gets the same Script reference, not a copy, so any state inside that Script is shared.
 * The Script is serialized after the base template's data.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.IPipelineItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The {@link com.selmevia.dist.proc.pipeline.LineBasedReaderToWriterPipelineItemTemplate}
 * that runs the script's transformLine(line).
 * Its clones run the same script.
 */
public class LineBasedReaderToWriterPipelineItemTemplate
		extends com.selmevia.dist.proc.pipeline.LineBasedReaderToWriterPipelineItemTemplate {

	protected Script script;

	public LineBasedReaderToWriterPipelineItemTemplate() {
	}

	/**
	 * Unlike the non-template items, this constructor takes no id and sets only the script.
	 */
	public LineBasedReaderToWriterPipelineItemTemplate(String engineName, String scriptPath) {
		script = new Script(engineName, scriptPath);
	}

	@Override
	public String transformLine(String line) {
		return Script.line(script.call("transformLine", line));
	}

	/**
	 * Whatever Script.cloneOf returns for the argument is cast to this template class, so it must
	 * be an instance of it or a ClassCastException follows.
	 */
	@Override
	public void createClone(IPipelineItem pipelineItem) {
		// The base createClone copies the base fields only.
		super.createClone(pipelineItem);
		((LineBasedReaderToWriterPipelineItemTemplate) Script.cloneOf(pipelineItem)).script = script;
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
