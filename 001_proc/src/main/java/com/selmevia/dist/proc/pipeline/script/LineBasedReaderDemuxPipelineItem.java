/*
 * Sends each line, and the question whether to change pipeline, to a Script built from an engine
 * name and a script path. The results of those calls are converted with Script.line and
 * Script.isTrue. The Script is serialized after the base item's data, and readFrom reads it back
 * in the same order.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.ISinkTemplate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The {@link com.selmevia.dist.proc.pipeline.LineBasedReaderDemuxPipelineItem}
 * that runs the script's transformLine(line) and shouldChangePipeline().
 */
public class LineBasedReaderDemuxPipelineItem
		extends com.selmevia.dist.proc.pipeline.LineBasedReaderDemuxPipelineItem {

	protected Script script;

	/**
	 * Leaves script null until readFrom restores it.
	 */
	public LineBasedReaderDemuxPipelineItem() {
	}

	public LineBasedReaderDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate, String engineName,
			String scriptPath) {
		super(id, pipelineTemplate);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public String transformLine(String line) {
		return Script.line(script.call("transformLine", line));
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
