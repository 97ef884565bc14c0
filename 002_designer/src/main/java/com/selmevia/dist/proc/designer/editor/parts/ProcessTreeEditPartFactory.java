/*
 * Maps each object of the process designer's model to a new tree edit part that shows it, for use
 * by a GEF viewer. The viewer hands model objects to createEditPart, which passes them to a
 * private chain of instanceof tests. The first test that matches wraps the object, cast to that
 * type, in the part class of the same base name. The tests are grouped into the process root,
 * faucets, pipeline items, templates, XML converters, splitters and sinks. The factory keeps no
 * state, and a model object of no listed type, or null, ends in a RuntimeException.
 */
package com.selmevia.dist.proc.designer.editor.parts;

import com.selmevia.dist.proc.designer.editor.parts.faucet.ReaderFaucetTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.faucet.ResultSetFaucetTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.faucet.StreamFaucetTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.faucet.XMLFaucetTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ByteTransformingPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.CharTransformingPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.IdentityReaderPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.IdentityStreamPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.LineBasedDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.LineBasedReaderToXMLDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.LineBasedReaderToXMLPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.LineTransformingPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ReaderDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ReaderToXMLDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ReaderToXMLPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToStreamDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToStreamPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToWriterDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToWriterPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToXMLDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.ResultSetToXMLPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.SplitReaderPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.SplitStreamPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.StreamDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.StreamToXMLDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.StreamToXMLPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.XMLStylesheetPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.pipeline.XMLXPathDemuxPipelineItemTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.FOPSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.FOPZipMuxSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.StreamMuxSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.StreamSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.StreamZipMuxSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.WriterMuxSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.WriterSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.WriterZipMuxSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.XMLSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.sink.XMLZipMuxSinkTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.ByteTransformingTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.CharTransformingTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.IdentityReaderTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.IdentityStreamTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.LineBasedReaderToXMLTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.LineTransformingTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.ReaderTaskBoundaryTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.ReaderToXMLTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.SplitReaderTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.SplitStreamTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.StreamTaskBoundaryTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.StreamToXMLTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.XMLStylesheetTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.editor.parts.template.XMLTaskBoundaryTemplateTreeEditPart;
import com.selmevia.dist.proc.designer.model.Process;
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
 * Has no fields, so each call builds its answer only from the model object passed in. One instance
 * can serve any number of calls, and two calls with the same object give two distinct part
 * instances.
 */
public class ProcessTreeEditPartFactory implements EditPartFactory {

	/**
	 * Implements GEF's factory contract: the viewer calls this for its contents object and for
	 * each model child a part reports, passing the parent part as context. The context is ignored,
	 * so the part class chosen depends only on the model object's type, never on where it sits in
	 * the tree.
	 */
	@Override
	public EditPart createEditPart(EditPart context, Object modelElement) {
		// get EditPart for model element; never null, because getPartForElement either returns a
		// new part or throws.
		return getPartForElement(modelElement);
	}
	
	/**
	 * Tests run top to bottom and the first match returns, so if one model class extends another
	 * listed one, only the test placed first can fire for the subtype. Keep any subtype above its
	 * supertype when adding or moving a branch. Each cast cannot fail, since it follows the
	 * matching instanceof. Example: a FOPZipMuxSink that is an instance of no earlier-tested type
	 * fails every test above it and is wrapped in the last branch, one step before the exception.
	 */
	private EditPart getPartForElement(Object modelElement) {
		// Process here is the designer's model class imported above, not java.lang.Process,
		// because an explicit single-type import shadows the implicit java.lang one.
		if (modelElement instanceof Process)
			return new ProcessTreeEditPart((Process)modelElement);
		
		// Faucet types, each mapped to the part with the same base name; the order within this
		// group matters only if one faucet class extends another.
		if (modelElement instanceof StreamFaucet)
			return new StreamFaucetTreeEditPart((StreamFaucet)modelElement);
		if (modelElement instanceof ReaderFaucet)
			return new ReaderFaucetTreeEditPart((ReaderFaucet)modelElement);
		if (modelElement instanceof XMLFaucet)
			return new XMLFaucetTreeEditPart((XMLFaucet)modelElement);
		if (modelElement instanceof ResultSetFaucet)
			return new ResultSetFaucetTreeEditPart((ResultSetFaucet)modelElement);
		
		// ResultSet conversions, with each Demux variant tested just above its plain counterpart.
		// If a Demux class is a subtype of the plain one, swapping a pair would send demux items
		// to the plain part without any error, because a wider match is accepted like any other.
		if (modelElement instanceof ResultSetToStreamDemuxPipelineItem)
			return new ResultSetToStreamDemuxPipelineItemTreeEditPart((ResultSetToStreamDemuxPipelineItem)modelElement);
		if (modelElement instanceof ResultSetToStreamPipelineItem)
			return new ResultSetToStreamPipelineItemTreeEditPart((ResultSetToStreamPipelineItem)modelElement);
		if (modelElement instanceof ResultSetToWriterDemuxPipelineItem)
			return new ResultSetToWriterDemuxPipelineItemTreeEditPart((ResultSetToWriterDemuxPipelineItem)modelElement);
		if (modelElement instanceof ResultSetToWriterPipelineItem)
			return new ResultSetToWriterPipelineItemTreeEditPart((ResultSetToWriterPipelineItem)modelElement);
		if (modelElement instanceof ResultSetToXMLDemuxPipelineItem)
			return new ResultSetToXMLDemuxPipelineItemTreeEditPart((ResultSetToXMLDemuxPipelineItem)modelElement);
		if (modelElement instanceof ResultSetToXMLPipelineItem)
			return new ResultSetToXMLPipelineItemTreeEditPart((ResultSetToXMLPipelineItem)modelElement);
		
		// Identity and byte, char and line transforming items plus the stylesheet item come first,
		// then the demux items for stream, reader, line-based and XPath input.
		if (modelElement instanceof IdentityStreamPipelineItem)
			return new IdentityStreamPipelineItemTreeEditPart((IdentityStreamPipelineItem)modelElement);
		if (modelElement instanceof IdentityReaderPipelineItem)
			return new IdentityReaderPipelineItemTreeEditPart((IdentityReaderPipelineItem)modelElement);
		if (modelElement instanceof ByteTransformingPipelineItem)
			return new ByteTransformingPipelineItemTreeEditPart((ByteTransformingPipelineItem)modelElement);
		if (modelElement instanceof CharTransformingPipelineItem)
			return new CharTransformingPipelineItemTreeEditPart((CharTransformingPipelineItem)modelElement);
		if (modelElement instanceof LineTransformingPipelineItem)
			return new LineTransformingPipelineItemTreeEditPart((LineTransformingPipelineItem)modelElement);
		if (modelElement instanceof XMLStylesheetPipelineItem)
			return new XMLStylesheetPipelineItemTreeEditPart((XMLStylesheetPipelineItem)modelElement);
		// None of these four demux types shares a base name with another tested type, so their
		// order among themselves only matters through inheritance, if any.
		if (modelElement instanceof StreamDemuxPipelineItem)
			return new StreamDemuxPipelineItemTreeEditPart((StreamDemuxPipelineItem)modelElement);
		if (modelElement instanceof ReaderDemuxPipelineItem)
			return new ReaderDemuxPipelineItemTreeEditPart((ReaderDemuxPipelineItem)modelElement);
		if (modelElement instanceof LineBasedDemuxPipelineItem)
			return new LineBasedDemuxPipelineItemTreeEditPart((LineBasedDemuxPipelineItem)modelElement);
		if (modelElement instanceof XMLXPathDemuxPipelineItem)
			return new XMLXPathDemuxPipelineItemTreeEditPart((XMLXPathDemuxPipelineItem)modelElement);
		
		// Templates have their own block; a template and a pipeline item with the same base name
		// map to different parts because each is matched by its own class.
		if (modelElement instanceof IdentityStreamTemplate)
			return new IdentityStreamTemplateTreeEditPart((IdentityStreamTemplate)modelElement);
		if (modelElement instanceof IdentityReaderTemplate)
			return new IdentityReaderTemplateTreeEditPart((IdentityReaderTemplate)modelElement);
		if (modelElement instanceof SplitStreamTemplate)
			return new SplitStreamTemplateTreeEditPart((SplitStreamTemplate)modelElement);
		if (modelElement instanceof SplitReaderTemplate)
			return new SplitReaderTemplateTreeEditPart((SplitReaderTemplate)modelElement);
		if (modelElement instanceof ByteTransformingTemplate)
			return new ByteTransformingTemplateTreeEditPart((ByteTransformingTemplate)modelElement);
		if (modelElement instanceof CharTransformingTemplate)
			return new CharTransformingTemplateTreeEditPart((CharTransformingTemplate)modelElement);
		if (modelElement instanceof LineTransformingTemplate)
			return new LineTransformingTemplateTreeEditPart((LineTransformingTemplate)modelElement);
		if (modelElement instanceof XMLStylesheetTemplate)
			return new XMLStylesheetTemplateTreeEditPart((XMLStylesheetTemplate)modelElement);
		// Task boundary templates, one each for stream, reader and XML data.
		if (modelElement instanceof StreamTaskBoundaryTemplate)
			return new StreamTaskBoundaryTemplateTreeEditPart((StreamTaskBoundaryTemplate)modelElement);
		if (modelElement instanceof ReaderTaskBoundaryTemplate)
			return new ReaderTaskBoundaryTemplateTreeEditPart((ReaderTaskBoundaryTemplate)modelElement);
		if (modelElement instanceof XMLTaskBoundaryTemplate)
			return new XMLTaskBoundaryTemplateTreeEditPart((XMLTaskBoundaryTemplate)modelElement);
		if (modelElement instanceof StreamToXMLTemplate)
			return new StreamToXMLTemplateTreeEditPart((StreamToXMLTemplate)modelElement);
		if (modelElement instanceof ReaderToXMLTemplate)
			return new ReaderToXMLTemplateTreeEditPart((ReaderToXMLTemplate)modelElement);
		if (modelElement instanceof LineBasedReaderToXMLTemplate)
			return new LineBasedReaderToXMLTemplateTreeEditPart((LineBasedReaderToXMLTemplate)modelElement);
		
		// To-XML pipeline items; unlike the ResultSet group, the three plain variants are tested
		// before the three Demux ones. This gives the same result as the reverse order only when
		// no Demux class here extends its plain counterpart.
		if (modelElement instanceof StreamToXMLPipelineItem)
			return new StreamToXMLPipelineItemTreeEditPart((StreamToXMLPipelineItem)modelElement);
		if (modelElement instanceof ReaderToXMLPipelineItem)
			return new ReaderToXMLPipelineItemTreeEditPart((ReaderToXMLPipelineItem)modelElement);
		if (modelElement instanceof LineBasedReaderToXMLPipelineItem)
			return new LineBasedReaderToXMLPipelineItemTreeEditPart((LineBasedReaderToXMLPipelineItem)modelElement);
		if (modelElement instanceof StreamToXMLDemuxPipelineItem)
			return new StreamToXMLDemuxPipelineItemTreeEditPart((StreamToXMLDemuxPipelineItem)modelElement);
		if (modelElement instanceof ReaderToXMLDemuxPipelineItem)
			return new ReaderToXMLDemuxPipelineItemTreeEditPart((ReaderToXMLDemuxPipelineItem)modelElement);
		if (modelElement instanceof LineBasedReaderToXMLDemuxPipelineItem)
			return new LineBasedReaderToXMLDemuxPipelineItemTreeEditPart((LineBasedReaderToXMLDemuxPipelineItem)modelElement);
		
		// Split items for stream and reader input.
		if (modelElement instanceof SplitStreamPipelineItem)
			return new SplitStreamPipelineItemTreeEditPart((SplitStreamPipelineItem)modelElement);
		if (modelElement instanceof SplitReaderPipelineItem)
			return new SplitReaderPipelineItemTreeEditPart((SplitReaderPipelineItem)modelElement);
		
		// Sinks, grouped by data kind: stream and writer each have plain, Mux and ZipMux forms,
		// while XML and FOP have plain and ZipMux forms.
		if (modelElement instanceof StreamSink)
			return new StreamSinkTreeEditPart((StreamSink)modelElement);
		if (modelElement instanceof StreamMuxSink)
			return new StreamMuxSinkTreeEditPart((StreamMuxSink)modelElement);
		if (modelElement instanceof StreamZipMuxSink)
			return new StreamZipMuxSinkTreeEditPart((StreamZipMuxSink)modelElement);
		if (modelElement instanceof WriterSink)
			return new WriterSinkTreeEditPart((WriterSink)modelElement);
		if (modelElement instanceof WriterMuxSink)
			return new WriterMuxSinkTreeEditPart((WriterMuxSink)modelElement);
		if (modelElement instanceof WriterZipMuxSink)
			return new WriterZipMuxSinkTreeEditPart((WriterZipMuxSink)modelElement);
		if (modelElement instanceof XMLSink)
			return new XMLSinkTreeEditPart((XMLSink)modelElement);
		if (modelElement instanceof XMLZipMuxSink)
			return new XMLZipMuxSinkTreeEditPart((XMLZipMuxSink)modelElement);
		// FOP sinks are the last types tested; anything not matched by here falls through to the
		// exception.
		if (modelElement instanceof FOPSink)
			return new FOPSinkTreeEditPart((FOPSink)modelElement);
		if (modelElement instanceof FOPZipMuxSink)
			return new FOPZipMuxSinkTreeEditPart((FOPZipMuxSink)modelElement);
		
		// Reached only when no branch matched, which includes null because instanceof is false for
		// null. The message names the runtime class, or says null, so a model type with no branch
		// here is identified when the viewer first asks for its part. The conditional avoids a
		// NullPointerException from getClass() that would replace this message.
		throw new RuntimeException("Can't create part for model element: " + ((modelElement != null) ? modelElement.getClass().getName() : "null"));
	}

}
