/*
 * Output side of a pipeline element: content negotiation, sink wiring, source access and cleanup.
 */
package com.selmevia.dist.proc.model;

import java.util.List;

public interface IFaucet extends IIdentifiable {
	public boolean supportsOutput(ContentType contentType);

	public void hookupSink(ISink sink);

	public Object getSource(ContentType contentType);

	public ISink getSink();

	public void dispose();

	public List<ISink> getTerminalSinks();
}
