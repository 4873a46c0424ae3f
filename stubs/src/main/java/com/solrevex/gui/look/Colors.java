// Stand-in for the SolreVex Studio core: the colours of the studio's look.
package com.solrevex.gui.look;

import java.awt.Color;

public final class Colors {

	public static final Color WARNING_COLOR = new Color(255, 244, 206);
	public static final Color PANEL_BORDER = new Color(200, 200, 200);

	private Colors() {}
}
