/*
 * Drives the process editor through a real GEF viewer, so that each request is answered by the
 * policies of the edit parts the viewer built. The helpers send create, connection start/end and
 * delete requests, and some tests build reconnect and move requests directly; each command that
 * comes back runs on the edit domain's command stack. Tests then check the model objects, the
 * viewer's edit part registry and a save-and-load round trip through Editing.reload, before and
 * after undo and redo. The shell, viewer and an empty Process are built fresh before each test and
 * the shell is disposed after it, so no model state or command history carries from one test to
 * the next.
 */
package com.selmevia.dist.proc.designer.editor.command;

import static com.selmevia.dist.proc.designer.model.Editing.find;
import static com.selmevia.dist.proc.designer.model.Editing.reload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selmevia.dist.proc.designer.editor.parts.ProcessEditPartFactory;
import com.selmevia.dist.proc.designer.model.Connection;
import com.selmevia.dist.proc.designer.model.Process;
import com.selmevia.dist.proc.designer.model.ProcessStep;
import com.selmevia.dist.proc.designer.model.ValidationError;
import com.selmevia.dist.proc.designer.model.faucet.ReaderFaucet;
import com.selmevia.dist.proc.designer.model.faucet.StreamFaucet;
import com.selmevia.dist.proc.designer.model.pipeline.IdentityStreamPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.ReaderDemuxPipelineItem;
import com.selmevia.dist.proc.designer.model.pipeline.SplitReaderPipelineItem;
import com.selmevia.dist.proc.designer.model.sink.StreamSink;
import com.selmevia.dist.proc.designer.model.sink.StreamZipMuxSink;
import com.selmevia.dist.proc.designer.model.sink.WriterSink;
import com.selmevia.dist.proc.designer.model.template.IdentityReaderTemplate;
import com.selmevia.dist.proc.designer.model.template.SplitReaderTemplate;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The editor's rules as its graphical viewer joins them: requests go to the edit parts that
 * ProcessEditPartFactory makes, whose policies hand back the commands, which run on the edit
 * domain's command stack. Needs a display (Xvfb).
 */
public class EditorCommandsTest {

	/**
	 * Parent of the viewer's control; disposing it in closeViewer releases the control along with
	 * it.
	 */
	private Shell shell;
	private GraphicalViewer viewer;
	/**
	 * The model set as the viewer's contents; every step a test adds becomes one of its children.
	 */
	private Process process;

	@Before
	public void openViewer() {
		shell = new Shell(Display.getDefault());
		// 800x600 gives room for every location the tests use, which reach at most x 200 and y
		// 300.
		shell.setSize(800, 600);
		viewer = new ScrollingGraphicalViewer();
		// The control only exists after createControl, so it has to be created before getControl
		// can size it.
		viewer.createControl(shell);
		viewer.getControl().setSize(800, 600);
		// No editor part is passed; the tests only need the edit domain's command stack, which
		// stack() reads.
		viewer.setEditDomain(new DefaultEditDomain(null));
		viewer.setRootEditPart(new ScalableFreeformRootEditPart());
		// The factory must be in place before setContents, because setContents makes the contents
		// edit part and its children through it.
		viewer.setEditPartFactory(new ProcessEditPartFactory());
		process = new Process();
		// Registers an edit part for the process, keyed by the model object, which part(process)
		// then finds.
		viewer.setContents(process);
	}

	@After
	public void closeViewer() {
		shell.dispose();
	}

	/**
	 * Looks the edit part up by its model object. Once a delete or an undo has removed a step or
	 * connection, this returns null, which is how the tests check that its part went away.
	 */
	private GraphicalEditPart part(Object model) {
		return (GraphicalEditPart) viewer.getEditPartRegistry().get(model);
	}

	private CommandStack stack() {
		return viewer.getEditDomain().getCommandStack();
	}

	/**
	 * A null command means a policy refused the request, and canExecute false means the command is
	 * not ready. Either fails the test at once. Running through the stack records the command so
	 * that undo and redo can reach it.
	 */
	private void run(Command command) {
		assertNotNull(command);
		assertTrue(command.canExecute());
		stack().execute(command);
	}

	/** Drops a step from the palette onto the canvas. */
	private <T extends ProcessStep> T add(final T step, int x, int y) {
		CreateRequest request = new CreateRequest();
		// The factory hands back the caller's own step instance, so the returned reference is the
		// same object the command adds to the process.
		request.setFactory(new CreationFactory() {
			public Object getNewObject() {
				return step;
			}

			public Object getObjectType() {
				return step.getClass();
			}
		});
		request.setLocation(new Point(x, y));
		// The process part's policies turn the request into the create command. The point becomes
		// the step's location, as createdStepIsUndoneAndRedone checks with (40, 60).
		run(part(process).getCommand(request));
		return step;
	}

	/** Drags the connection tool from source to target; null where a policy refuses. */
	private Command connection(ProcessStep source, ProcessStep target) {
		CreateConnectionRequest request = new CreateConnectionRequest();
		// The same request object is reused for the end step, as the connection tool does.
		// Anything the source's policy stored on it during START is therefore still there when the
		// target's policy builds the final command.
		request.setType(RequestConstants.REQ_CONNECTION_START);
		request.setTargetEditPart(part(source));
		// A source whose policy gives no start command can't begin a connection, so the target is
		// never asked.
		if (part(source).getCommand(request) == null) {
			return null;
		}
		request.setType(RequestConstants.REQ_CONNECTION_END);
		request.setTargetEditPart(part(target));
		// The target's policy decides whether the two kinds fit; a null here is what
		// connectionNeedsMatchingContentAndStepKinds expects for a mismatch.
		return part(target).getCommand(request);
	}

	private void delete(Object model) {
		// Works for steps and connections alike: the request goes to the model's own edit part,
		// whose policy builds the matching delete command.
		GroupRequest request = new GroupRequest(RequestConstants.REQ_DELETE);
		request.setEditParts(part(model));
		run(part(model).getCommand(request));
	}

	@Test
	public void createdStepIsUndoneAndRedone() {
		StreamFaucet faucet = add(new StreamFaucet(), 40, 60);
		assertEquals(new Point(40, 60), faucet.getLocation());
		// Index 0, because the process starts empty in openViewer.
		assertSame(faucet, process.getChildren().get(0));
		assertNotNull(part(faucet));

		// Undo must take the step out of the process and also drop its edit part from the
		// registry; redo puts back the same instance.
		stack().undo();
		assertTrue(process.getChildren().isEmpty());
		assertNull(part(faucet));
		stack().redo();
		assertSame(faucet, process.getChildren().get(0));
		assertNotNull(part(faucet));
	}

	@Test
	public void connectionNeedsMatchingContentAndStepKinds() {
		StreamFaucet faucet = add(new StreamFaucet(), 10, 10);
		StreamSink sink = add(new StreamSink(), 200, 10);
		// A character sink can't take bytes, and a plain faucet can't feed a mux sink.
		assertNull(connection(faucet, add(new WriterSink(), 200, 100)));
		assertNull(connection(faucet, add(new StreamZipMuxSink(), 200, 200)));

		// A connection is shared by its ends: the faucet's single sink connection and the sink's
		// single faucet connection are the same object.
		run(connection(faucet, sink));
		Connection link = faucet.getSinkConnection();
		assertSame(sink, link.getSink());
		assertSame(link, sink.getFaucetConnection());
		assertNotNull(part(link));
		// Undo detaches the connection from both ends and removes its edit part.
		stack().undo();
		assertNull(faucet.getSinkConnection());
		assertNull(sink.getFaucetConnection());
		assertNull(part(link));
	}

	@Test
	public void reconnectedTargetIsSavedAndUndone() throws Exception {
		StreamFaucet faucet = add(new StreamFaucet(), 10, 10);
		StreamSink first = add(new StreamSink(), 200, 10);
		StreamSink second = add(new StreamSink(), 200, 100);
		StreamFaucet other = add(new StreamFaucet(), 10, 100);
		run(connection(faucet, first));
		// A target reconnect goes to the new target's part, and the connection edit part names
		// which connection moves.
		ReconnectRequest request = new ReconnectRequest(RequestConstants.REQ_RECONNECT_TARGET);
		request.setConnectionEditPart((ConnectionEditPart) part(faucet.getSinkConnection()));
		request.setTargetEditPart(part(second));
		run(part(second).getCommand(request));

		assertSame(second, faucet.getSinkConnection().getSink());
		assertSame(faucet, second.getFaucetConnection().getFaucet());
		// The old target no longer holds the connection, or it could not take a new one.
		assertNull(first.getFaucetConnection());
		// The freed sink takes a new connection again.
		assertNotNull(connection(other, first));
		// The saved connection must name the new sink. find returns the first StreamFaucet among
		// the children, which is faucet: it was added before other, and other's connection was
		// only asked for, never run.
		Process loaded = reload(process);
		assertEquals(second.getId(), ((ProcessStep) find(loaded, StreamFaucet.class).getSinkConnection().getSink()).getId());

		// One undo restores the old target on both ends and clears the new one.
		stack().undo();
		assertSame(first, faucet.getSinkConnection().getSink());
		assertSame(faucet, first.getFaucetConnection().getFaucet());
		assertNull(second.getFaucetConnection());
	}

	@Test
	public void deletedStepTakesItsConnectionsAndUndoBringsThemBack() throws Exception {
		StreamFaucet faucet = add(new StreamFaucet(), 10, 10);
		IdentityStreamPipelineItem item = add(new IdentityStreamPipelineItem(), 100, 10);
		StreamSink sink = add(new StreamSink(), 200, 10);
		run(connection(faucet, item));
		run(connection(item, sink));

		// Deleting the middle step removes it and both its connections: children go from 3 to 2,
		// and neither remaining end keeps a link.
		delete(item);
		assertEquals(2, process.getChildren().size());
		assertNull(part(item));
		assertNull(faucet.getSinkConnection());
		assertNull(sink.getFaucetConnection());
		Process loaded = reload(process);
		// The deletion also holds in the saved form, with no dangling link left on the faucet.
		assertEquals(2, loaded.getChildren().size());
		assertNull(find(loaded, StreamFaucet.class).getSinkConnection());

		// One undo brings back the step, its edit part and both connections, with the same
		// connection objects on each end.
		stack().undo();
		assertNotNull(part(item));
		assertSame(item, faucet.getSinkConnection().getSink());
		assertSame(sink, item.getSinkConnection().getSink());
		assertSame(item.getSinkConnection(), sink.getFaucetConnection());
		// The restored links are saved as well: the loaded faucet points at the loaded item, and
		// the item at the loaded sink.
		loaded = reload(process);
		IdentityStreamPipelineItem loadedItem = find(loaded, IdentityStreamPipelineItem.class);
		assertSame(loadedItem, find(loaded, StreamFaucet.class).getSinkConnection().getSink());
		assertSame(find(loaded, StreamSink.class), loadedItem.getSinkConnection().getSink());
	}

	@Test
	public void movedStepIsSavedAndUndone() throws Exception {
		StreamFaucet faucet = add(new StreamFaucet(), 10, 20);
		// Lays the figures out, as painting would, so the move starts from the step's bounds.
		part(faucet).getFigure().getUpdateManager().performUpdate();
		ChangeBoundsRequest request = new ChangeBoundsRequest(RequestConstants.REQ_MOVE);
		request.setEditParts(part(faucet));
		// The delta is added to the step's bounds: (10, 20) + (30, 5) gives (40, 25).
		request.setMoveDelta(new Point(30, 5));
		run(part(faucet).getCommand(request));

		assertEquals(new Point(40, 25), faucet.getLocation());
		// The new location survives save and load.
		assertEquals(new Point(40, 25), reload(process).getChildren().get(0).getLocation());
		stack().undo();
		assertEquals(new Point(10, 20), faucet.getLocation());
	}

	@Test
	public void splitForgetsDeletedConnections() throws Exception {
		// A split item keeps a list of sink connections instead of a single one, so it can feed
		// several sinks.
		ReaderFaucet faucet = add(new ReaderFaucet(), 10, 10);
		SplitReaderPipelineItem split = add(new SplitReaderPipelineItem(), 100, 10);
		WriterSink kept = add(new WriterSink(), 200, 10);
		WriterSink dropped = add(new WriterSink(), 200, 100);
		WriterSink deleted = add(new WriterSink(), 200, 200);
		run(connection(faucet, split));
		run(connection(split, kept));
		run(connection(split, dropped));
		run(connection(split, deleted));

		// One connection is deleted on its own and one sink is deleted as a step. Both leave the
		// split, so 3 sink connections become 1 in the model, in the edit part's source
		// connections and in the saved process.
		delete(dropped.getFaucetConnection());
		delete(deleted);
		assertEquals(1, split.getSinkConnectionsSize());
		assertEquals(1, part(split).getSourceConnections().size());
		assertEquals(1, find(reload(process), SplitReaderPipelineItem.class).getSinkConnectionsSize());

		// A split template whose only connection is undone has no sink left to validate.
		ReaderDemuxPipelineItem demux = add(new ReaderDemuxPipelineItem(), 10, 200);
		// The single undo below takes back only the last command run, the template-to-identity
		// connection.
		SplitReaderTemplate template = add(new SplitReaderTemplate(), 100, 200);
		IdentityReaderTemplate identity = add(new IdentityReaderTemplate(), 200, 200);
		run(connection(add(new ReaderFaucet(), 10, 300), demux));
		run(connection(demux, template));
		run(connection(template, identity));
		stack().undo();
		assertEquals(0, template.getSinkConnectionsSize());
		assertEquals(0, find(reload(process), SplitReaderTemplate.class).getSinkConnectionsSize());
		// Validation must name the template itself among its errors once its only output is gone.
		boolean reported = false;
		for (ValidationError error : process.validate()) {
			reported |= error.getElement() == template;
		}
		assertTrue(reported);
		// The template's edit part drops the undone connection as well.
		assertTrue(part(template).getSourceConnections().isEmpty());
	}

	@Test
	public void deletedConnectionStaysDeletedWhenBothAreRedone() {
		StreamFaucet faucet = add(new StreamFaucet(), 10, 10);
		StreamSink sink = add(new StreamSink(), 200, 10);
		run(connection(faucet, sink));
		// Trace: connect, delete the connection, undo the delete (it returns), undo the connect
		// (it goes), redo the connect (it returns), redo the delete. The last redo must remove it
		// again, so both ends end empty.
		delete(faucet.getSinkConnection());
		stack().undo();
		stack().undo();
		stack().redo();
		stack().redo();
		assertNull(faucet.getSinkConnection());
		assertNull(sink.getFaucetConnection());
	}

	@Test
	public void deletedSplitTemplateGetsAllItsConnectionsBack() throws Exception {
		ReaderDemuxPipelineItem demux = add(new ReaderDemuxPipelineItem(), 10, 10);
		SplitReaderTemplate template = add(new SplitReaderTemplate(), 100, 10);
		IdentityReaderTemplate first = add(new IdentityReaderTemplate(), 200, 10);
		IdentityReaderTemplate second = add(new IdentityReaderTemplate(), 200, 100);
		run(connection(demux, template));
		run(connection(template, first));
		run(connection(template, second));

		// Delete, undo, redo: the redone delete must again detach both outputs, as the first two
		// assertions check.
		delete(template);
		stack().undo();
		stack().redo();
		assertNull(first.getFaucetConnection());
		assertNull(second.getFaucetConnection());
		// Undoing that delete must restore both outgoing connections to the template, its edit
		// part and the saved form, not just one of them.
		stack().undo();
		assertEquals(2, template.getSinkConnectionsSize());
		assertSame(template, first.getFaucetConnection().getFaucet());
		assertSame(template, second.getFaucetConnection().getFaucet());
		assertEquals(2, part(template).getSourceConnections().size());
		assertEquals(2, find(reload(process), SplitReaderTemplate.class).getSinkConnectionsSize());
	}

	@Test
	public void undoneStepDeleteGivesBackTheConnectionItsCreatorHolds() {
		StreamFaucet faucet = add(new StreamFaucet(), 10, 10);
		IdentityStreamPipelineItem item = add(new IdentityStreamPipelineItem(), 100, 10);
		// Trace: connect, delete the item, undo the delete (the connection returns), undo the
		// connect. The connection the delete's undo put back must be the one the create command
		// holds, so undoing the create clears both ends.
		run(connection(faucet, item));
		delete(item);
		stack().undo();
		stack().undo();
		assertNull(faucet.getSinkConnection());
		assertNull(item.getFaucetConnection());
	}
}
