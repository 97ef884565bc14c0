package com.selmevia.dist.proc.pipeline;

import com.selmevia.dist.proc.model.ISinkTemplate;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Test rule for the abstract StreamDemuxPipelineItem, as a library caller gives it: a new section
 * starts at each '|' byte, which is dropped. Public and top level, since ProcessExecutor loads it by name.
 */
public class MarkerStreamDemux extends StreamDemuxPipelineItem {

	private final ByteArrayOutputStream held = new ByteArrayOutputStream();
	private boolean change;

	public MarkerStreamDemux() {
	}

	public MarkerStreamDemux(String id, ISinkTemplate template) {
		super(id, template);
	}

	@Override
	public byte[] transformBuffer(byte[] buffer, int start, int length) {
		if (length > 0) {
			held.write(buffer, start, length);
		}
		byte[] all = held.toByteArray();
		held.reset();
		int marker = 0;
		while (marker < all.length && all[marker] != '|') {
			marker++;
		}
		change = marker < all.length;
		if (change) {
			held.write(all, marker + 1, all.length - marker - 1);
		}
		return Arrays.copyOf(all, marker);
	}

	@Override
	public boolean shouldChangePipeline() {
		return change;
	}
}
