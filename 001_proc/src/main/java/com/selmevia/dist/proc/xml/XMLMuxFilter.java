package com.selmevia.dist.proc.xml;

import com.selmevia.dist.proc.pipeline.XMLFilterDemuxPipelineItem;

import org.jgroups.util.Streamable;
import org.xml.sax.XMLFilter;

/**
 * A basic interface for all the filters that can be used for the
 * multiplexing/demultiplexing of XML documents, i.e., assume some schema in
 * XML, a filter should be able to rewrite/re-organize the XML document
 * according to the new schema.
 */
public interface XMLMuxFilter extends XMLFilter, Streamable {

   /**
    * Sets the demux link between this filter and the demultiplexing pipeline
    * where this filter would be used.
    */
   void setDemuxFilter(XMLFilterDemuxPipelineItem demux);
}
