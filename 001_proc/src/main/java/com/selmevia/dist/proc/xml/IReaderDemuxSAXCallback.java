package com.selmevia.dist.proc.xml;

/**
 * This interface represents a callback that receives buffers of 
 * data and generates SAX records that can be processed in a
 * streaming fashion. In addition, the interface also makes it possible
 * to implement switching between pipelines
 */
public interface IReaderDemuxSAXCallback extends IReaderSAXCallback
{
    
    /**
     * This method is called to determine whether a different
     * pipeline should receive the content of the next buffer
     */
    public boolean shouldChangePipeline();
    
}
