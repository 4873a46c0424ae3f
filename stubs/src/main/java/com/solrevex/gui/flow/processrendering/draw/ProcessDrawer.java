// Stand-in for the SolreVex Studio core: the process drawer's rendering hints (anti-aliased, quality rendering).
package com.solrevex.gui.flow.processrendering.draw;

import java.awt.RenderingHints;
import java.util.Map;

public final class ProcessDrawer {

	public static final RenderingHints HI_QUALITY_HINTS = new RenderingHints(Map.of(
			RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON,
			RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY,
			RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));

	private ProcessDrawer() {}
}
