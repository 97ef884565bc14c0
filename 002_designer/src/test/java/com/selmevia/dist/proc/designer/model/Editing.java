package com.selmevia.dist.proc.designer.model;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmevia.dist.proc.designer.editor.command.ConnectionCreateCommand;
import com.selmevia.dist.proc.designer.editor.command.ProcessStepCreateCommand;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.XMLMemento;

/**
 * Test support: builds a process the way the editor does (its create and connect commands) and
 * saves and loads it the way the editor does (Process.dehydrate/hydrate through an XMLMemento).
 */
public final class Editing {

	static {
		// The model classes load their icons when first used; that needs a display (DISPLAY).
		Display.getDefault();
	}

	private Editing() {
	}

	public static <T extends ProcessStep> T create(Process process, T step) {
		new ProcessStepCreateCommand(step, process, new Rectangle(10, 10, 50, 50)).execute();
		return step;
	}

	public static void connect(IFaucet faucet, ISink sink) {
		ConnectionCreateCommand command = new ConnectionCreateCommand(faucet);
		command.setTarget(sink);
		assertTrue(command.canExecute());
		command.execute();
	}

	public static Process reload(Process process) throws Exception {
		XMLMemento memento = XMLMemento.createWriteRoot(Process.TAG_PROCESS);
		process.dehydrate(memento);
		StringWriter writer = new StringWriter();
		memento.save(writer);
		Process loaded = new Process();
		loaded.hydrate(XMLMemento.createReadRoot(new StringReader(writer.toString())));
		return loaded;
	}

	public static <T> T find(Process process, Class<T> type) {
		for (ProcessStep step : process.getChildren()) {
			if (type.isInstance(step)) {
				return type.cast(step);
			}
		}
		fail("no " + type.getSimpleName());
		return null;
	}

	public static File file(File folder, String name, String text) throws Exception {
		File f = new File(folder, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
