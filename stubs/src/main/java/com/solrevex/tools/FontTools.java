// Stand-in for the SolreVex Studio core: the studio's fonts; the stand-in ships none, so a font of the name falls back to the default face.
package com.solrevex.tools;

import java.awt.Font;

public final class FontTools {

	private FontTools() {}

	/** The font of the name, style and size (Java's default face where the name is not installed). */
	public static Font getFont(String name, int style, int size) {
		return new Font(name, style, size);
	}
}
