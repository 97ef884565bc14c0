package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ISinkTemplate;

/**
 * Test rule for the abstract ReaderDemuxPipelineItem, as a library caller gives it: a new section
 * starts at each '|', which is dropped. Public and top level, since ProcessExecutor loads it by name.
 */
public class MarkerReaderDemux extends ReaderDemuxPipelineItem {

	private final StringBuilder held = new StringBuilder();
	private boolean change;

	public MarkerReaderDemux() {
	}

	public MarkerReaderDemux(String id, ISinkTemplate template) {
		super(id, template);
	}

	@Override
	public char[] transformBuffer(char[] buffer, int start, int length) {
		if (length > 0) {
			held.append(buffer, start, length);
		}
		int marker = held.indexOf("|");
		change = marker >= 0;
		int end = change ? marker : held.length();
		char[] out = held.substring(0, end).toCharArray();
		held.delete(0, change ? end + 1 : end);
		return out;
	}

	@Override
	public boolean shouldChangePipeline() {
		return change;
	}
}
