/*
 * Builds a two-step process by hand, without editor commands, linking a stream faucet to a stream
 * sink. It saves the process to XML through dehydrate and XMLMemento, reads it into a fresh
 * Process with hydrate, and compares ids, bounds and the link.
 */
package com.selmevia.dist.proc.designer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selmevia.dist.proc.designer.model.faucet.StreamFaucet;
import com.selmevia.dist.proc.designer.model.sink.StreamSink;

import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.XMLMemento;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving and loading a process keeps each step's id and bounds and links the steps again. The step
 * classes load their icons, so this needs a display (Xvfb).
 */
public class ProcessStepTest {

	@BeforeClass
	public static void display() {
		// Creates the display once for the class, before any step class loads its icons.
		Display.getDefault();
	}

	@Test
	public void savedProcessKeepsStepIdsBoundsAndConnections() throws Exception {
		StreamFaucet faucet = new StreamFaucet();
		StreamSink sink = new StreamSink();
		faucet.setLocation(new Point(10, 20));
		faucet.setSize(new Dimension(70, 80));
		sink.setLocation(new Point(200, 20));
		// connect sets both ends of the new connection before the steps are added to the process.
		new Connection().connect(faucet, sink);
		Process process = new Process();
		process.add(faucet);
		process.add(sink);

		XMLMemento memento = XMLMemento.createWriteRoot(Process.TAG_PROCESS);
		process.dehydrate(memento);
		StringWriter xml = new StringWriter();
		memento.save(xml);
		Process loaded = new Process();
		loaded.hydrate(XMLMemento.createReadRoot(new StringReader(xml.toString())));

		assertEquals(2, loaded.getChildren().size());
		// Relies on loaded children keeping the saved order: faucet first, then sink.
		ProcessStep loadedFaucet = loaded.getChildren().get(0);
		ProcessStep loadedSink = loaded.getChildren().get(1);
		assertEquals(faucet.getId(), loadedFaucet.getId());
		assertEquals(sink.getId(), loadedSink.getId());
		assertEquals(new Point(10, 20), loadedFaucet.getLocation());
		assertEquals(new Dimension(70, 80), loadedFaucet.getSize());
		assertEquals(new Point(200, 20), loadedSink.getLocation());
		// assertSame shows that the loaded link joins the loaded steps themselves, not the
		// originals.
		assertSame(loadedSink, ((IFaucet) loadedFaucet).getSinkConnection().getSink());
	}
}
