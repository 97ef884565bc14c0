/*
 * Stand-in for outside code that can't be had: Eclipse 4.26 no longer has org.eclipse.ui.internal.DragCursors,
 * which GEF 3.2's FlyoutPaletteComposite calls while the palette is dragged to another side. This fragment of
 * org.eclipse.ui.workbench adds the one member it calls, with the codes that caller passes.
 */
package org.eclipse.ui.internal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

public final class DragCursors {

	/** The palette would dock on the left. */
	private static final int LEFT = 1;

	/** The palette would dock on the right. */
	private static final int RIGHT = 2;

	private DragCursors() {
	}

	/**
	 * A system cursor for the code, owned by the display, so the caller must not dispose it.
	 */
	public static Cursor getCursor(int code) {
		int style;
		switch (code) {
		case LEFT:
			style = SWT.CURSOR_SIZEW;
			break;
		case RIGHT:
			style = SWT.CURSOR_SIZEE;
			break;
		default:
			// 0: the pointer is where the palette cannot be dropped
			style = SWT.CURSOR_NO;
		}
		return Display.getCurrent().getSystemCursor(style);
	}
}
