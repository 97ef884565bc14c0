package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ISinkTemplate;

/**
 * Test rule for the abstract LineBasedReaderDemuxPipelineItem, as a library caller gives it: a
 * line "--" starts a new section and is dropped. Public and top level, since ProcessExecutor loads it by name.
 */
public class MarkerLineDemux extends LineBasedReaderDemuxPipelineItem {

	private boolean change;

	public MarkerLineDemux() {
	}

	public MarkerLineDemux(String id, ISinkTemplate template) {
		super(id, template);
	}

	@Override
	public String transformLine(String line) {
		change = "--".equals(line);
		return (line == null || change) ? "" : line + "\n";
	}

	@Override
	public boolean shouldChangePipeline() {
		return change;
	}
}
