/*
 * Binds the result-set-to-writer demux item's transformRow to the script's transformRow, passing
 * the ResultSet and the Writer; the script must write its characters itself, since its result is
 * dropped. Serialization adds the engine name and path after the base fields, in the same order
 * both ways.
 */
package com.selmevia.dist.proc.pipeline.script;

import com.selmevia.dist.proc.model.ISinkTemplate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;

/**
 * The {@link com.selmevia.dist.proc.pipeline.ResultSetToWriterDemuxPipelineItem}
 * that runs the script's transformRow(resultSet, writer).
 */
public class ResultSetToWriterDemuxPipelineItem
		extends com.selmevia.dist.proc.pipeline.ResultSetToWriterDemuxPipelineItem {

	protected Script script;

	/**
	 * Leaves script null; readFrom must fill it before transformRow.
	 */
	public ResultSetToWriterDemuxPipelineItem() {
	}

	public ResultSetToWriterDemuxPipelineItem(String id, ISinkTemplate pipelineTemplate, String engineName,
			String scriptPath) {
		super(id, pipelineTemplate);
		script = new Script(engineName, scriptPath);
	}

	@Override
	public void transformRow(ResultSet resultSet, Writer writer) {
		script.call("transformRow", resultSet, writer);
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
