/*
 * Binds the result-set-to-stream demux item's transformRow to the script's transformRow, which
 * gets the ResultSet and the output stream and must write to the stream itself, since its result
 * is dropped. Serialization adds the engine name and path after the base fields, in the same order
 * both ways.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.ISinkTemplate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;

/**
 * The {@link com.selmevia.dist.proc.pipeline.ResultSetToStreamDemuxPipelineItem}
 * that runs the script's transformRow(resultSet, stream).
 */
public class ResultSetToStreamDemuxPipelineItem
		extends com.selmevia.dist.proc.pipeline.ResultSetToStreamDemuxPipelineItem {

	protected Script script;

	/**
	 * Leaves script null; readFrom must fill it before transformRow runs.
	 */
	public ResultSetToStreamDemuxPipelineItem() {
	}

	public ResultSetToStreamDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate, String engineName,
			String scriptPath) {
		super(id, pipelineTemplate);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public void transformRow(ResultSet resultSet, OutputStream stream) {
		script.call("transformRow", resultSet, stream);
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
