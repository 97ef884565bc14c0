/*
 * Stand-in for outside code that can't be had: org.eclipse.gef.palette.PaletteToolbar came with GEF 3.4,
 * while the only GEF 3 a registry serves is 3.2. This fragment of org.eclipse.gef adds it as a group,
 * which GEF 3.2's palette shows as a plain group of tools.
 */
package org.eclipse.gef.palette;

public class PaletteToolbar extends PaletteGroup {

	public PaletteToolbar(String label) {
		super(label);
	}
}
