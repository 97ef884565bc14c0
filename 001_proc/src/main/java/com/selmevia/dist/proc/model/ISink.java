/*
 * Input side of a pipeline element: faucet wiring, content checks, source registration, and
 * synchronous or Future-based consumption.
 */
package com.selmevia.dist.proc.model;

import java.util.concurrent.Future;

public interface ISink extends IIdentifiable {

	public boolean supportsInput(ContentType contentType);

	public void hookupFaucet(IFaucet faucet);

	public IFaucet getFaucet();

	public void registerSource(Object source);

	public String dumpPipeline();

	public void consume();

	public Future<?> consumeAsynchronously();

	public void dispose();
}
