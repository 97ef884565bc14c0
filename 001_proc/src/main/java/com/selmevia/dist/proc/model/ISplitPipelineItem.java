/*
 * Pipeline item with index-addressed outputs; FaucetAdapter turns one index into an ordinary
 * faucet.
 */
package com.selmevia.dist.proc.model;

import java.util.List;

public interface ISplitPipelineItem extends IPipelineItem {

	public boolean supportsOutput(ContentType contentType);

	public void hookupSink(int i, ISink sink);

	public Object getSource(int i, ContentType contentType);

	public ISink getSink(int i);

	public void dispose(int i);

	public List<ISink> getTerminalSinks();

}
