/*
 * Maps each model object of the process designer to a new GEF edit part, which the graphical
 * viewer uses to show and edit that object. The viewer calls createEditPart for its contents and
 * for every child or connection model object it meets, and that call goes straight to
 * getPartForElement. getPartForElement tests the object against a fixed chain of instanceof checks
 * covering the process, faucets, pipeline items, templates, sinks and connections, then wraps the
 * object in the matching edit part. The factory keeps no fields, so each call builds a fresh part,
 * and an object that matches no check raises a RuntimeException.
 */
package com.selmevia.dist.proc.designer.editor.parts;

import com.selmevia.dist.proc.designer.editor.parts.faucet.ReaderFaucetEditPart;
import com.selmevia.dist.proc.designer.editor.parts.faucet.ResultSetFaucetEditPart;
import com.selmevia.dist.proc.designer.editor.parts.faucet.StreamFaucetEditPart;
import com.selmevia.dist.proc.designer.editor.parts.faucet.XMLFaucetEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ByteTransformingPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.CharTransformingPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.IdentityReaderPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.IdentityStreamPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.LineBasedDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.LineBasedReaderToXMLDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.LineBasedReaderToXMLPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.LineTransformingPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ReaderDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ReaderToXMLDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ReaderToXMLPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToStreamDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToStreamPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToWriterDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToWriterPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToXMLDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToXMLPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.SplitReaderPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.SplitStreamPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.StreamDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.StreamToXMLDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.StreamToXMLPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.XMLStylesheetPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.XMLXPathDemuxPipelineItemEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.FOPSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.FOPZipMuxSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.StreamMuxSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.StreamSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.StreamZipMuxSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.WriterMuxSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.WriterSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.WriterZipMuxSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.XMLSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.XMLZipMuxSinkEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.ByteTransformingTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.CharTransformingTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.IdentityReaderTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.IdentityStreamTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.LineBasedReaderToXMLTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.LineTransformingTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.ReaderTaskBoundaryTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.ReaderToXMLTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.SplitReaderTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.SplitStreamTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.StreamTaskBoundaryTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.StreamToXMLTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.XMLStylesheetTemplateEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.XMLTaskBoundaryTemplateEditPart;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.faucet.ReaderFaucet;
import com.selmevia.dist.proc.designer.model.faucet.ResultSetFaucet;
import com.selmevia.dist.proc.designer.model.faucet.StreamFaucet;
import com.selmevia.dist.proc.designer.model.faucet.XMLFaucet;
import com.selmevia.dist.proc.designer.model.pipeline.ByteTransformingPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.CharTransformingPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.IdentityReaderPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.IdentityStreamPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedReaderToXMLDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.LineBasedReaderToXMLPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.LineTransformingPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderToXMLDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderToXMLPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToStreamDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToStreamPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToWriterDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToWriterPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToXMLDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ResultSetToXMLPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.SplitReaderPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.SplitStreamPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.StreamDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.StreamToXMLDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.StreamToXMLPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.XMLStylesheetPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.XMLXPathDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.sink.FOPSink;
import com.selmevia.dist.proc.designer.model.sink.FOPZipMuxSink;
import com.selmevia.dist.proc.designer.model.sink.StreamMuxSink;
import com.selmevia.dist.proc.designer.model.sink.StreamSink;
import com.selmevia.dist.proc.designer.model.sink.StreamZipMuxSink;
import com.selmevia.dist.proc.designer.model.sink.WriterMuxSink;
import com.selmevia.dist.proc.designer.model.sink.WriterSink;
import com.selmevia.dist.proc.designer.model.sink.WriterZipMuxSink;
import com.selmevia.dist.proc.designer.model.sink.XMLSink;
import com.selmevia.dist.proc.designer.model.sink.XMLZipMuxSink;
import com.selmevia.dist.proc.designer.model.template.ByteTransformingTemplate;
import com.selmevia.dist.proc.designer.model.template.CharTransformingTemplate;
import com.selmevia.dist.proc.designer.model.template.IdentityReaderTemplate;
import com.selmevia.dist.proc.designer.model.template.IdentityStreamTemplate;
import com.selmevia.dist.proc.designer.model.template.LineBasedReaderToXMLTemplate;
import com.selmevia.dist.proc.designer.model.template.LineTransformingTemplate;
import com.selmevia.dist.proc.designer.model.template.ReaderTaskBoundaryTemplate;
import com.selmevia.dist.proc.designer.model.template.ReaderToXMLTemplate;
import com.selmevia.dist.proc.designer.model.template.SplitReaderTemplate;
import com.selmevia.dist.proc.designer.model.template.SplitStreamTemplate;
import com.selmevia.dist.proc.designer.model.template.StreamTaskBoundaryTemplate;
import com.selmevia.dist.proc.designer.model.template.StreamToXMLTemplate;
import com.selmevia.dist.proc.designer.model.template.XMLStylesheetTemplate;
import com.selmevia.dist.proc.designer.model.template.XMLTaskBoundaryTemplate;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

/**
 * Has no state, so its result depends only on the runtime type of the model object passed in.
 * Supporting a new kind of model element means adding an import pair and a branch in
 * getPartForElement; otherwise the viewer fails with the exception at the end of the chain the
 * first time it meets that element.
 */
public class ProcessEditPartFactory implements EditPartFactory {

    /**
     * GEF entry point, called by the viewer whenever it needs a part for a model object, for
     * example when contents are set or children and connections are refreshed. It never returns
     * null: it either returns a new part or throws.
     */
    @Override
    public EditPart createEditPart(EditPart context, Object modelElement) {
        // The context part, which is the parent or connection end asking for the new part, is
        // ignored. The same model type therefore always gets the same kind of edit part, wherever
        // it appears in the diagram.
        return getPartForElement(modelElement);
    }

    /**
     * Walks the instanceof checks from top to bottom and returns on the first match, so order
     * matters only when one listed model type is a subtype of another. In that case the subtype's
     * check must come first, or its objects would be caught by the supertype's branch and get the
     * wrong part. Each branch passes the model object, cast to its own type, to the edit part's
     * constructor; the part is the only thing created, and the model object itself is not copied.
     */
    private EditPart getPartForElement(Object modelElement) {
        // The model type is written with its full package name because it is not imported, and the
        // simple name Process would otherwise resolve to java.lang.Process, which is always
        // imported implicitly. That type has no edit part here, so its objects would fall through
        // to the exception.
        if (modelElement instanceof com.selmevia.dist.proc.designer.model.Process) {
            return new ProcessEditPart((com.selmevia.dist.proc.designer.model.Process) modelElement);
        }

        // The four faucet types are checked first among the flow elements. Each gets its own edit
        // part class from the faucet parts package.
        if (modelElement instanceof StreamFaucet) {
            return new StreamFaucetEditPart((StreamFaucet) modelElement);
        }

        if (modelElement instanceof ReaderFaucet) {
            return new ReaderFaucetEditPart((ReaderFaucet) modelElement);
        }

        if (modelElement instanceof XMLFaucet) {
            return new XMLFaucetEditPart((XMLFaucet) modelElement);
        }

        if (modelElement instanceof ResultSetFaucet) {
            return new ResultSetFaucetEditPart((ResultSetFaucet) modelElement);
        }

        // Each Demux variant is tested just before its non-Demux counterpart, for example
        // ResultSetToStreamDemuxPipelineItem before ResultSetToStreamPipelineItem. If a Demux type
        // extends its plain counterpart, this order is what keeps it from being given the plain
        // part.
        if (modelElement instanceof ResultSetToStreamDemuxPipelineItem) {
            return new ResultSetToStreamDemuxPipelineItemEditPart((ResultSetToStreamDemuxPipelineItem) modelElement);
        }

        if (modelElement instanceof ResultSetToStreamPipelineItem) {
            return new ResultSetToStreamPipelineItemEditPart((ResultSetToStreamPipelineItem) modelElement);
        }

        if (modelElement instanceof ResultSetToWriterDemuxPipelineItem) {
            return new ResultSetToWriterDemuxPipelineItemEditPart((ResultSetToWriterDemuxPipelineItem) modelElement);
        }

        if (modelElement instanceof ResultSetToWriterPipelineItem) {
            return new ResultSetToWriterPipelineItemEditPart((ResultSetToWriterPipelineItem) modelElement);
        }

        if (modelElement instanceof ResultSetToXMLDemuxPipelineItem) {
            return new ResultSetToXMLDemuxPipelineItemEditPart((ResultSetToXMLDemuxPipelineItem) modelElement);
        }

        if (modelElement instanceof ResultSetToXMLPipelineItem) {
            return new ResultSetToXMLPipelineItemEditPart((ResultSetToXMLPipelineItem) modelElement);
        }

        // The identity and transforming pipeline items come next, one branch per type. The Demux
        // checks for stream, reader, line and XPath items then follow.
        if (modelElement instanceof IdentityStreamPipelineItem) {
            return new IdentityStreamPipelineItemEditPart((IdentityStreamPipelineItem) modelElement);
        }

        if (modelElement instanceof IdentityReaderPipelineItem) {
            return new IdentityReaderPipelineItemEditPart((IdentityReaderPipelineItem) modelElement);
        }

        if (modelElement instanceof ByteTransformingPipelineItem) {
            return new ByteTransformingPipelineItemEditPart((ByteTransformingPipelineItem) modelElement);
        }

        if (modelElement instanceof CharTransformingPipelineItem) {
            return new CharTransformingPipelineItemEditPart((CharTransformingPipelineItem) modelElement);
        }

        if (modelElement instanceof LineTransformingPipelineItem) {
            return new LineTransformingPipelineItemEditPart((LineTransformingPipelineItem) modelElement);
        }

        if (modelElement instanceof XMLStylesheetPipelineItem) {
            return new XMLStylesheetPipelineItemEditPart((XMLStylesheetPipelineItem) modelElement);
        }

        if (modelElement instanceof StreamDemuxPipelineItem) {
            return new StreamDemuxPipelineItemEditPart((StreamDemuxPipelineItem) modelElement);
        }

        if (modelElement instanceof ReaderDemuxPipelineItem) {
            return new ReaderDemuxPipelineItemEditPart((ReaderDemuxPipelineItem) modelElement);
        }

        if (modelElement instanceof LineBasedDemuxPipelineItem) {
            return new LineBasedDemuxPipelineItemEditPart((LineBasedDemuxPipelineItem) modelElement);
        }

        if (modelElement instanceof XMLXPathDemuxPipelineItem) {
            return new XMLXPathDemuxPipelineItemEditPart((XMLXPathDemuxPipelineItem) modelElement);
        }

        // Template model types map to parts in the template package, a separate set of classes
        // from the pipeline item parts even where the names match. For example,
        // IdentityStreamTemplate gets IdentityStreamTemplateEditPart, not
        // IdentityStreamPipelineItemEditPart.
        if (modelElement instanceof IdentityStreamTemplate) {
            return new IdentityStreamTemplateEditPart((IdentityStreamTemplate) modelElement);
        }

        if (modelElement instanceof IdentityReaderTemplate) {
            return new IdentityReaderTemplateEditPart((IdentityReaderTemplate) modelElement);
        }

        if (modelElement instanceof SplitStreamTemplate) {
            return new SplitStreamTemplateEditPart((SplitStreamTemplate) modelElement);
        }

        if (modelElement instanceof SplitReaderTemplate) {
            return new SplitReaderTemplateEditPart((SplitReaderTemplate) modelElement);
        }

        if (modelElement instanceof ByteTransformingTemplate) {
            return new ByteTransformingTemplateEditPart((ByteTransformingTemplate) modelElement);
        }

        if (modelElement instanceof CharTransformingTemplate) {
            return new CharTransformingTemplateEditPart((CharTransformingTemplate) modelElement);
        }

        if (modelElement instanceof LineTransformingTemplate) {
            return new LineTransformingTemplateEditPart((LineTransformingTemplate) modelElement);
        }

        if (modelElement instanceof XMLStylesheetTemplate) {
            return new XMLStylesheetTemplateEditPart((XMLStylesheetTemplate) modelElement);
        }

        // The three task boundary templates have no pipeline item counterpart in this chain. Only
        // these branches create their parts.
        if (modelElement instanceof StreamTaskBoundaryTemplate) {
            return new StreamTaskBoundaryTemplateEditPart((StreamTaskBoundaryTemplate) modelElement);
        }

        if (modelElement instanceof ReaderTaskBoundaryTemplate) {
            return new ReaderTaskBoundaryTemplateEditPart((ReaderTaskBoundaryTemplate) modelElement);
        }

        if (modelElement instanceof XMLTaskBoundaryTemplate) {
            return new XMLTaskBoundaryTemplateEditPart((XMLTaskBoundaryTemplate) modelElement);
        }

        // The split pipeline items are tested after all the templates. That placement changes
        // nothing unless a split item shares a type hierarchy with one of the templates above.
        if (modelElement instanceof SplitStreamPipelineItem) {
            return new SplitStreamPipelineItemEditPart((SplitStreamPipelineItem) modelElement);
        }

        if (modelElement instanceof SplitReaderPipelineItem) {
            return new SplitReaderPipelineItemEditPart((SplitReaderPipelineItem) modelElement);
        }
        
        // To-XML templates for stream, reader and line-based reader input, each mapped to its own
        // template part.
        if (modelElement instanceof StreamToXMLTemplate) {
            return new StreamToXMLTemplateEditPart((StreamToXMLTemplate) modelElement);
        }
        
        if (modelElement instanceof ReaderToXMLTemplate) {
            return new ReaderToXMLTemplateEditPart((ReaderToXMLTemplate) modelElement);
        }
        
        if (modelElement instanceof LineBasedReaderToXMLTemplate) {
            return new LineBasedReaderToXMLTemplateEditPart((LineBasedReaderToXMLTemplate) modelElement);
        }
        
        // The to-XML pipeline items come here, separated from the ResultSetToXML pair tested near
        // the top. A match anywhere in the chain ends the search, so this split is harmless as
        // long as none of these types extend one another.
        if (modelElement instanceof StreamToXMLPipelineItem) {
            return new StreamToXMLPipelineItemEditPart((StreamToXMLPipelineItem) modelElement);
        }
        
        if (modelElement instanceof ReaderToXMLPipelineItem) {
            return new ReaderToXMLPipelineItemEditPart((ReaderToXMLPipelineItem) modelElement);
        }
        
        if (modelElement instanceof LineBasedReaderToXMLPipelineItem) {
            return new LineBasedReaderToXMLPipelineItemEditPart((LineBasedReaderToXMLPipelineItem) modelElement);
        }
        
        // The to-XML Demux items are tested after their plain to-XML counterparts, the reverse of
        // the ResultSet order at the top. This order is correct only while these Demux types do
        // not extend the plain ones.
        if (modelElement instanceof StreamToXMLDemuxPipelineItem) {
            return new StreamToXMLDemuxPipelineItemEditPart((StreamToXMLDemuxPipelineItem) modelElement);
        }
        
        if (modelElement instanceof ReaderToXMLDemuxPipelineItem) {
            return new ReaderToXMLDemuxPipelineItemEditPart((ReaderToXMLDemuxPipelineItem) modelElement);
        }
        
        if (modelElement instanceof LineBasedReaderToXMLDemuxPipelineItem) {
            return new LineBasedReaderToXMLDemuxPipelineItemEditPart((LineBasedReaderToXMLDemuxPipelineItem) modelElement);
        }
        
        // Sink types are grouped by what they write to: stream, writer, XML and FOP. Each group
        // lists the plain sink before its mux or zip mux variants.
        if (modelElement instanceof StreamSink) {
            return new StreamSinkEditPart((StreamSink) modelElement);
        }
        
        if (modelElement instanceof StreamMuxSink) {
            return new StreamMuxSinkEditPart((StreamMuxSink) modelElement);
        }
        
        // The zip mux sinks each get a dedicated part class, separate from the plain mux sink part
        // of the same group.
        if (modelElement instanceof StreamZipMuxSink) {
            return new StreamZipMuxSinkEditPart((StreamZipMuxSink) modelElement);
        }
        
        if (modelElement instanceof WriterSink) {
            return new WriterSinkEditPart((WriterSink) modelElement);
        }
        
        if (modelElement instanceof WriterMuxSink) {
            return new WriterMuxSinkEditPart((WriterMuxSink) modelElement);
        }
        
        if (modelElement instanceof WriterZipMuxSink) {
            return new WriterZipMuxSinkEditPart((WriterZipMuxSink) modelElement);
        }
        
        // No XML mux sink without zip is listed, so the XML group has two branches where the
        // stream and writer groups have three.
        if (modelElement instanceof XMLSink) {
            return new XMLSinkEditPart((XMLSink) modelElement);
        }
        
        if (modelElement instanceof XMLZipMuxSink) {
            return new XMLZipMuxSinkEditPart((XMLZipMuxSink) modelElement);
        }
        
        // The FOP sinks close the sink branches with a plain sink and a zip mux sink, matching the
        // pattern of the other groups.
        if (modelElement instanceof FOPSink) {
            return new FOPSinkEditPart((FOPSink) modelElement);
        }
        
        if (modelElement instanceof FOPZipMuxSink) {
            return new FOPZipMuxSinkEditPart((FOPZipMuxSink) modelElement);
        }

        // Connections are checked last. In GEF the viewer asks the factory for connection parts
        // when it refreshes the source and target connections of a node part, so a Connection must
        // map to a ConnectionEditPart here for links between nodes to be drawn.
        if (modelElement instanceof Connection) {
            return new ConnectionEditPart((Connection) modelElement);
        }

        // Reached for null and for any unlisted type. Null fails every instanceof check and gets
        // the word null in the message instead of a class name, which avoids calling getClass on
        // null. The exception is unchecked, so it spreads up into the viewer's refresh code
        // instead of leaving a gap in the diagram.
        throw new RuntimeException("Can't create part for model element: " + ((modelElement != null) ? modelElement.getClass().getName() : "null"));
    }
}
