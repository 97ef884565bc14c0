/*
 * Builds the GEF palette for the process editor: a tools toolbar followed by four drawers of
 * creation entries, one each for faucets, pipeline items, templates and sinks. createPalette is
 * the single entry point; it calls the private builders and adds each returned container to a new
 * PaletteRoot, so the order of those add calls is the top-to-bottom order the user sees. Each
 * drawer builder makes its own PaletteDrawer, appends entries and separators one at a time, then
 * sets whether the drawer starts open or closed. No state is kept between calls, so every call to
 * createPalette yields a fresh palette with fresh entries and factories. The connection tool is
 * the only tool with its own factory code here; its factory supplies a fixed type value and no
 * object.
 */
package com.selmevia.dist.proc.designer.editor;

import com.selmevia.dist.proc.designer.SelmeviaXformPlugin;
import com.selmevia.dist.proc.designer.Messages;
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

import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteSeparator;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.requests.SimpleFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Static-only holder: every method is static and the private constructor blocks instances, so
 * callers use the class name. createPalette has package access, which limits direct callers to the
 * editor package. The drawer and toolbar builders are private and run only through createPalette,
 * which also decides where each drawer goes.
 */
public class ProcessEditorPaletteFactory {
    /**
     * Creates the faucets drawer.
     * @return the drawer
     */
    private static PaletteContainer createFaucetsDrawer() {
        // The faucets drawer holds four entries and no separators. It is the only drawer that
        // starts open, so its entries are visible as soon as the palette is shown.
        PaletteDrawer componentsDrawer = new PaletteDrawer(Messages.ProcessEditorPaletteFactory_FaucetDrawerTitle);
        
        // Every entry passes its model class twice. The first is the template that a drag from the
        // palette carries. The second goes to a SimpleFactory, which creates a new instance of
        // that class for each creation. So every class listed in this file needs a public
        // no-argument constructor. The two descriptors are the small and large icons, resolved
        // relative to the package of SelmeviaXformPlugin.
        CombinedTemplateCreationEntry component = 
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_StreamFaucet, Messages.ProcessEditorPaletteFactory_StreamFaucetTooltip, 
        			StreamFaucet.class, new SimpleFactory(StreamFaucet.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/go-next.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/go-next_large.png"));
        // The drawer keeps its own reference to the entry, so the local variable can be reassigned
        // below. Each add must come before the next assignment, or the entry built above would
        // never reach the drawer.
        componentsDrawer.add(component);
        
        // Uses the same go-next icon pair as the stream faucet. Every faucet entry shares it, so
        // only the label and tooltip taken from Messages tell them apart.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ReaderFaucet, Messages.ProcessEditorPaletteFactory_ReaderFaucetTooltip, 
        			ReaderFaucet.class, new SimpleFactory(ReaderFaucet.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/go-next.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/go-next_large.png"));
        // Added second, so the reader faucet sits below the stream faucet. Within a drawer,
        // position follows the order of the add calls.
        componentsDrawer.add(component);
        
        // XML faucet entry, built the same way. Between faucet entries, only the model class and
        // its two message constants change.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_XMLFaucet, Messages.ProcessEditorPaletteFactory_XMLFaucetTooltip, 
        			XMLFaucet.class, new SimpleFactory(XMLFaucet.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/go-next.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/go-next_large.png"));
        componentsDrawer.add(component);
        
        // The result-set faucet comes last. Unlike the other three drawers, this one has no
        // separator before it or anywhere else.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ResultSetFaucet, Messages.ProcessEditorPaletteFactory_ResultSetFaucetTooltip, 
        			ResultSetFaucet.class, new SimpleFactory(ResultSetFaucet.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/go-next.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/go-next_large.png"));
        // Fourth and last faucet added. The drawer now holds exactly four entries, all with the
        // same icons.
        componentsDrawer.add(component);
        
        // INITIAL_STATE_OPEN sets only how the drawer first appears; the user can still collapse
        // it. The sinks, pipeline items and templates drawers all start closed instead.
        componentsDrawer.setInitialState(PaletteDrawer.INITIAL_STATE_OPEN);
        
        // Returned as the PaletteContainer supertype, because createPalette only needs to add it
        // to the root and never uses anything specific to a drawer.
        return componentsDrawer;
    }
    
    /**
     * Creates the sinks drawer.
     * @return the drawer
     */
    private static PaletteContainer createSinksDrawer() {
        // The sinks drawer holds ten entries in four groups split by separators: stream sinks,
        // writer sinks, XML sinks and FOP sinks. All of them share the document-save icon pair.
        PaletteDrawer componentsDrawer = new PaletteDrawer(Messages.ProcessEditorPaletteFactory_SinksDrawerTitle);
        
        // The stream group starts here: a plain sink, then a mux sink, then a zip mux sink. The
        // writer group below repeats this three-step pattern with writer classes.
        CombinedTemplateCreationEntry component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_StreamSink, Messages.ProcessEditorPaletteFactory_StreamSinkTooltip, 
        			StreamSink.class, new SimpleFactory(StreamSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);

        // Mux variant of the stream sink. The second argument to SimpleFactory must name the same
        // class as the template argument, or the entry's template and the object it creates would
        // differ.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_StreamMuxSink, Messages.ProcessEditorPaletteFactory_StreamMuxSinkTooltip, 
        			StreamMuxSink.class, new SimpleFactory(StreamMuxSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);

        // Zip mux variant, the third and last stream sink before the first separator.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_StreamZipMuxSink, Messages.ProcessEditorPaletteFactory_StreamZipMuxSinkTooltip, 
        			StreamZipMuxSink.class, new SimpleFactory(StreamZipMuxSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);
        
        // The first separator closes the stream group of three. The writer group after it mirrors
        // that group entry for entry.
        componentsDrawer.add(new PaletteSeparator());

        // The writer group is built like the stream group but uses the writer model classes; the
        // icon pair stays the save icons.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_WriterSink, Messages.ProcessEditorPaletteFactory_WriterSinkTooltip, 
        			WriterSink.class, new SimpleFactory(WriterSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);
        
        // Writer mux sink, second in the writer group, in the same place the stream mux sink holds
        // in the group above.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_WriterMuxSink, Messages.ProcessEditorPaletteFactory_WriterMuxSinkTooltip, 
        			WriterMuxSink.class, new SimpleFactory(WriterMuxSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);
        
        // Writer zip mux sink completes the writer group of three.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_WriterZipMuxSink, Messages.ProcessEditorPaletteFactory_WriterZipMuxSinkTooltip, 
        			WriterZipMuxSink.class, new SimpleFactory(WriterZipMuxSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);

        // The second separator comes next. The XML group after it has two entries only: a plain
        // sink and a zip mux sink, with no plain mux form.
        componentsDrawer.add(new PaletteSeparator());

        // Plain XML sink, first of the two XML entries.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_XMLSink, Messages.ProcessEditorPaletteFactory_XMLSinkTooltip, 
        			XMLSink.class, new SimpleFactory(XMLSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);
        
        // XML zip mux sink, second and last in the XML group.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_XMLZipMuxSink, Messages.ProcessEditorPaletteFactory_XMLZipMuxSinkTooltip, 
        			XMLZipMuxSink.class, new SimpleFactory(XMLZipMuxSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);
        
        // The third separator opens the FOP group, which again pairs a plain sink with its zip mux
        // form.
        componentsDrawer.add(new PaletteSeparator());

        // Plain FOP sink, first of the last two entries in this drawer.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_FOPSink, Messages.ProcessEditorPaletteFactory_FOPSinkTooltip, 
        			FOPSink.class, new SimpleFactory(FOPSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);
        
        // FOP zip mux sink; it is the tenth entry, so the drawer ends with ten entries and three
        // separators.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_FOPZipMuxSink, Messages.ProcessEditorPaletteFactory_FOPZipMuxSinkTooltip, 
        			FOPZipMuxSink.class, new SimpleFactory(FOPZipMuxSink.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/document-save_large.png"));
        componentsDrawer.add(component);
        
        // This drawer starts closed even though createPalette adds it last. A drawer's position in
        // the root and its initial state are set separately.
        componentsDrawer.setInitialState(PaletteDrawer.INITIAL_STATE_CLOSED); // COLLAPSED
        
        return componentsDrawer;
    }

    /**
     * Creates the pipeline items drawer.
     * @return the drawer
     */
    private static PaletteContainer createPipelineItemsDrawer() {
        // Pipeline items drawer. Separators split it into six groups: transformers, conversions,
        // splitters, demuxes, converting demuxes, and identity items. Every entry uses the same
        // icon, so only the label and tooltip tell them apart.
        PaletteDrawer componentsDrawer = new PaletteDrawer(Messages.ProcessEditorPaletteFactory_PipelineItemsTitle);
        
        // The first group holds four transformers in byte, char, line and XML order. The templates
        // drawer repeats that order for its transformer templates.
        CombinedTemplateCreationEntry component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ByteXformPipelineItem, Messages.ProcessEditorPaletteFactory_ByteXformPipelineItemTooltip, 
        			ByteTransformingPipelineItem.class, new SimpleFactory(ByteTransformingPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_CharXformPipelineItem, Messages.ProcessEditorPaletteFactory_CharXformPipelineItemTooltip, 
        			CharTransformingPipelineItem.class, new SimpleFactory(CharTransformingPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Line transformer, third of the four, and the last one named after its input kind before
        // the XML entry.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_LineXformPipelineItem, Messages.ProcessEditorPaletteFactory_LineXformPipelineItemTooltip, 
        			LineTransformingPipelineItem.class, new SimpleFactory(LineTransformingPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // The fourth transformer pairs the XML message key with the stylesheet item class. The key
        // and the class use different words, and only the class passed twice decides which model
        // object a drop creates.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_XMLXformPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_XMLXformPipelineItemTooltip, 
        			XMLStylesheetPipelineItem.class, new SimpleFactory(XMLStylesheetPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Ends the transformers. The six entries after it are conversions: three from result sets,
        // then stream, reader and line-based reader to XML.
        componentsDrawer.add(new PaletteSeparator());
        
        // Result-set to stream starts the conversions. The converting demux group further down
        // lists its six entries in exactly this order, so the two groups line up.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ResultSetToStreamPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ResultSetToStreamPipelineItemTooltip, 
        			ResultSetToStreamPipelineItem.class, new SimpleFactory(ResultSetToStreamPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ResultSetToWriterPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ResultSetToWriterPipelineItemTooltip, 
        			ResultSetToWriterPipelineItem.class, new SimpleFactory(ResultSetToWriterPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Result-set to XML is the third and last result-set conversion; the three after it start
        // from streams, readers and lines.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ResultSetToXMLPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ResultSetToXMLPipelineItemTooltip, 
        			ResultSetToXMLPipelineItem.class, new SimpleFactory(ResultSetToXMLPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_StreamToXMLPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_StreamToXMLPipelineItemTooltip, 
        			StreamToXMLPipelineItem.class, new SimpleFactory(StreamToXMLPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ReaderToXMLPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ReaderToXMLPipelineItemTooltip, 
        			ReaderToXMLPipelineItem.class, new SimpleFactory(ReaderToXMLPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // The label key says Line while the class is the line-based reader item. Label and class
        // are paired only by their place in this call.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_LineToXMLPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_LineToXMLPipelineItemTooltip, 
        			LineBasedReaderToXMLPipelineItem.class, new SimpleFactory(LineBasedReaderToXMLPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Ends the conversions. The splitters group that follows has a stream variant and a reader
        // variant only.
        componentsDrawer.add(new PaletteSeparator());
        
        // Stream splitter first, then reader, the same stream-before-reader order used for
        // identity items and templates in this file.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_SplitStreamPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_SplitStreamPipelineItemTooltip, 
        			SplitStreamPipelineItem.class, new SimpleFactory(SplitStreamPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_SplitReaderPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_SplitReaderPipelineItemTooltip, 
        			SplitReaderPipelineItem.class, new SimpleFactory(SplitReaderPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Ends the splitters. Four plain demux items follow: stream, reader, line-based, and XPath
        // over XML.
        componentsDrawer.add(new PaletteSeparator());
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_StreamDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_StreamDemuxPipelineItemTooltip, 
        			StreamDemuxPipelineItem.class, new SimpleFactory(StreamDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ReaderDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ReaderDemuxPipelineItemTooltip, 
        			ReaderDemuxPipelineItem.class, new SimpleFactory(ReaderDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_LineDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_LineDemuxPipelineItemTooltip, 
        			LineBasedDemuxPipelineItem.class, new SimpleFactory(LineBasedDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        // The XPath demux key pairs with the XMLXPath item class. It is the only plain demux whose
        // class names XML as its input.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_XPathDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_XPathDemuxPipelineItemTooltip, 
        			XMLXPathDemuxPipelineItem.class, new SimpleFactory(XMLXPathDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        // Ends the plain demuxes. The next six entries are the converting demux items, in the same
        // order as the conversions group above.
        componentsDrawer.add(new PaletteSeparator());
        
        // The converting demux group opens with the three result-set variants, matching the first
        // three conversions.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ResultSetToStreamDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ResultSetToStreamDemuxPipelineItemTooltip, 
        			ResultSetToStreamDemuxPipelineItem.class, new SimpleFactory(ResultSetToStreamDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ResultSetToWriterDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ResultSetToWriterDemuxPipelineItemTooltip, 
        			ResultSetToWriterDemuxPipelineItem.class, new SimpleFactory(ResultSetToWriterDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ResultSetToXMLDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ResultSetToXMLDemuxPipelineItemTooltip, 
        			ResultSetToXMLDemuxPipelineItem.class, new SimpleFactory(ResultSetToXMLDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Stream to XML demux begins the second half of the group, which mirrors the stream,
        // reader and line conversions.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_StreamToXMLDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_StreamToXMLDemuxPipelineItemTooltip, 
        			StreamToXMLDemuxPipelineItem.class, new SimpleFactory(StreamToXMLDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ReaderToXMLDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_ReaderToXMLDemuxPipelineItemTooltip, 
        			ReaderToXMLDemuxPipelineItem.class, new SimpleFactory(ReaderToXMLDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // The last converting demux: the key again says Line while the class is the line-based
        // reader demux item, as in the matching conversion entry.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_LineToXMLDemuxPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_LineToXMLDemuxPipelineItemTooltip, 
        			LineBasedReaderToXMLDemuxPipelineItem.class, new SimpleFactory(LineBasedReaderToXMLDemuxPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Ends the converting demuxes. The final group holds only the two identity items.
        componentsDrawer.add(new PaletteSeparator());
        
        // Identity stream item first, then identity reader, which brings the drawer to twenty-four
        // entries.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_IdentityStreamPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_IdentityStreamPipelineItemTooltip, 
        			IdentityStreamPipelineItem.class, new SimpleFactory(IdentityStreamPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_IdentityReaderPipelineItem, 
        			Messages.ProcessEditorPaletteFactory_IdentityReaderPipelineItemTooltip, 
        			IdentityReaderPipelineItem.class, new SimpleFactory(IdentityReaderPipelineItem.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        // This drawer starts collapsed, so its twenty-four entries stay hidden until the user
        // opens it.
        componentsDrawer.setInitialState(PaletteDrawer.INITIAL_STATE_CLOSED); // COLLAPSED
        
        return componentsDrawer;
    }

    /**
     * Creates the templates drawer.
     * @return the drawer
     */
    private static PaletteContainer createTemplatesDrawer() {
        // The templates drawer holds fourteen entries in four groups: transformer templates, task
        // boundaries, conversion and split templates, and identity templates. It uses the same
        // icon pair as the pipeline items drawer, so the drawer title is the only visual cue that
        // an entry comes from here.
        PaletteDrawer componentsDrawer = new PaletteDrawer(Messages.ProcessEditorPaletteFactory_TemplatesDrawerTitle);
        
        // The transformer templates follow the byte, char, line, XML order of the pipeline
        // transformer group.
        CombinedTemplateCreationEntry component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ByteXformTemplate, Messages.ProcessEditorPaletteFactory_ByteXformTemplateTooltip, 
        			ByteTransformingTemplate.class, new SimpleFactory(ByteTransformingTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_CharXformTemplate, Messages.ProcessEditorPaletteFactory_CharXformTemplateTooltip, 
        			CharTransformingTemplate.class, new SimpleFactory(CharTransformingTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_LineXformTemplate, Messages.ProcessEditorPaletteFactory_LineXformTemplateTooltip, 
        			LineTransformingTemplate.class, new SimpleFactory(LineTransformingTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        // The XML key pairs with the stylesheet template class, mirroring the XML transformer
        // entry in the pipeline items drawer.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_XMLXformTemplate, Messages.ProcessEditorPaletteFactory_XMLXformTemplateTooltip, 
        			XMLStylesheetTemplate.class, new SimpleFactory(XMLStylesheetTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Ends the four transformer templates. The three task boundary templates come next.
        componentsDrawer.add(new PaletteSeparator());
        
        // The message key says Byte while the class says Stream. Label and class are linked only
        // by their place in this call, so editing one without the other changes what the labelled
        // entry creates.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ByteTaskBoundary, Messages.ProcessEditorPaletteFactory_ByteTaskBoundaryTooltip, 
        			StreamTaskBoundaryTemplate.class, new SimpleFactory(StreamTaskBoundaryTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        // The Char key pairs with the reader task boundary class, the same Char-to-Reader mapping
        // the split char template uses further down.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_CharTaskBoundary, Messages.ProcessEditorPaletteFactory_CharTaskBoundaryTooltip, 
        			ReaderTaskBoundaryTemplate.class, new SimpleFactory(ReaderTaskBoundaryTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        // XML task boundary: here the key and the class agree. It closes the group of three
        // boundaries.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_XMLTaskBoundary, Messages.ProcessEditorPaletteFactory_XMLTaskBoundaryTooltip, 
        			XMLTaskBoundaryTemplate.class, new SimpleFactory(XMLTaskBoundaryTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // Ends the task boundaries. The next block puts three to-XML conversion templates and two
        // split templates together with no separator between them.
        componentsDrawer.add(new PaletteSeparator());
                
        // Conversion templates cover stream, reader and line-based reader to XML. This drawer has
        // no result-set templates.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_StreamToXMLTemplate, Messages.ProcessEditorPaletteFactory_StreamToXMLTemplateTooltip,
        			StreamToXMLTemplate.class, new SimpleFactory(StreamToXMLTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);

        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_ReaderToXMLTemplate, Messages.ProcessEditorPaletteFactory_ReaderToXMLTemplateTooltip,
        			ReaderToXMLTemplate.class, new SimpleFactory(ReaderToXMLTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_LineToXMLTemplate, Messages.ProcessEditorPaletteFactory_LineToXMLTemplateTooltip,
        			LineBasedReaderToXMLTemplate.class, new SimpleFactory(LineBasedReaderToXMLTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // The SplitByteXform key pairs with the split stream template class, the same
        // Byte-to-Stream mapping as the stream task boundary.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_SplitByteXformTemplate, Messages.ProcessEditorPaletteFactory_SplitByteXformTemplateTooltip, 
        			SplitStreamTemplate.class, new SimpleFactory(SplitStreamTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // The split char key pairs with the split reader template class, and this entry ends the
        // combined conversion and split block.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_SplitCharXformTemplate, Messages.ProcessEditorPaletteFactory_SplitCharXformTemplateTooltip, 
        			SplitReaderTemplate.class, new SimpleFactory(SplitReaderTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        // The last separator opens the identity templates group.
        componentsDrawer.add(new PaletteSeparator());
        
        // Identity templates close the drawer, stream before reader as elsewhere.
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_IdentityStreamTemplate, Messages.ProcessEditorPaletteFactory_IdentityStreamTemplateTooltip, 
        			IdentityStreamTemplate.class, new SimpleFactory(IdentityStreamTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);
        
        component =
        	new CombinedTemplateCreationEntry(Messages.ProcessEditorPaletteFactory_IdentityReaderTemplate, Messages.ProcessEditorPaletteFactory_IdentityReaderTemplateTooltip, 
        			IdentityReaderTemplate.class, new SimpleFactory(IdentityReaderTemplate.class), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system.png"), 
        			ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/applications-system_large.png"));
        componentsDrawer.add(component);        

        // Starts collapsed like the pipeline items and sinks drawers; only the faucets drawer
        // starts open.
        componentsDrawer.setInitialState(PaletteDrawer.INITIAL_STATE_CLOSED); // COLLAPSED
        
        return componentsDrawer;
    }

    /**
     * Creates the PaletteRoot and adds all palette elements. Use this factory
     * method to create a new palette for your graphical editor.
     * @return a new PaletteRoot
     */
    static PaletteRoot createPalette() {
        // Creates a new root and new entries on every call, so two editors that each call this
        // method never share palette objects.
        PaletteRoot palette = new PaletteRoot();
        // The tools toolbar is built first and receives the root itself, so the selection tool can
        // be marked as the default entry. This happens before the toolbar is attached, and the add
        // on this line attaches it.
        palette.add(createToolsGroup(palette));
        // Faucets come right below the tools, and theirs is the only drawer shown open.
        palette.add(createFaucetsDrawer());
        // Pipeline items come second among the drawers, ahead of templates.
        palette.add(createPipelineItemsDrawer());
        palette.add(createTemplatesDrawer());
        // Sinks come last even though their builder is defined second in the class. Only these add
        // calls decide the drawer order.
        palette.add(createSinksDrawer());
        return palette;
    }

    /**
     * Create the "tools" group.
     * @param palette the palette
     * @return the tools group
     */
    private static PaletteContainer createToolsGroup(PaletteRoot palette) {
        // A PaletteToolbar, not a PaletteDrawer: the tools show as a row of buttons and have no
        // initial state to set, unlike the drawers.
        PaletteToolbar toolbar = new PaletteToolbar(Messages.ProcessEditorPaletteFactory_ToolsDrawerTitle);
        
        // Add a selection tool to the group
        ToolEntry tool = new PanningSelectionToolEntry();
        // The panning selection tool goes first, so it is the leftmost button in the toolbar.
        toolbar.add(tool);
        // Makes the selection tool the palette's default entry. The entry must belong to this
        // palette, and it does once createPalette adds the returned toolbar.
        palette.setDefaultEntry(tool);
        
        // Add a marquee tool to the group
        toolbar.add(new MarqueeToolEntry());
        
        // Unlike the creation entries in the drawers, the connection tool gets an anonymous
        // CreationFactory instead of a SimpleFactory.
        ConnectionCreationToolEntry connectionTool;
        connectionTool = new ConnectionCreationToolEntry(Messages.ProcessEditorPaletteFactory_ConnectionTool, Messages.ProcessEditorPaletteFactory_ConnectionToolTooltip,
                new CreationFactory() {
					// Part of the connection factory, which builds nothing itself.
					public Object getNewObject() {
						// Yields null, so a creation request from this tool carries no new object;
						// only the value from getObjectType travels with it.
						return null;
					}
					public Object getObjectType() {
						// Returns a fixed Integer as the object type for every connection request
						// from this tool. new Integer builds a fresh object on each call, so code
						// comparing this type must use equals, not ==.
						return new Integer(1);
					}
				}, ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/connection_s16.gif"), ImageDescriptor.createFromFile(SelmeviaXformPlugin.class, "icons/connection_s24.gif"));
		// Added after the selection and marquee tools, so the connection tool is the third and
		// last button in the toolbar.
		toolbar.add(connectionTool);
        
        // Returned as a PaletteContainer; createPalette adds it to the root ahead of the four
        // drawers.
        return toolbar;
    }

    /**
     * Private constructor for eliminating instantiation.
     */
    private ProcessEditorPaletteFactory() {
        //Not instantiable
    }

}
