// Stand-in for the SolreVex Studio core: the colours of the studio's look.
package com.solrevex.gui.look;

import java.awt.Color;

public final class Colors {

	public static final Color WARNING_COLOR = new Color(255, 244, 206);
	public static final Color PANEL_BORDER = new Color(200, 200, 200);
	public static final Color TAB_BORDER = new Color(200, 200, 200);

	public static final Color WINDOW_BACKGROUND = new Color(245, 245, 245);
	public static final Color TEXT_FOREGROUND = new Color(51, 51, 51);
	public static final Color TEXTFIELD_BACKGROUND = Color.WHITE;
	public static final Color TEXTFIELD_BORDER = new Color(187, 187, 187);
	public static final Color WHITE = Color.WHITE;
	public static final Color TABLE_CELL_BORDER = new Color(220, 220, 220);
	public static final Color PANEL_BACKGROUND = new Color(247, 247, 247);
	public static final Color TEXT_HIGHLIGHT_BACKGROUND = new Color(200, 220, 240);

	private Colors() {}

	public static final Color MENU_ITEM_BACKGROUND = Color.WHITE;
	public static final Color MENU_ITEM_BACKGROUND_SELECTED = new Color(220, 230, 245);

	public static final Color SLIDER_TRACK_BACKGROUND = new Color(230, 230, 230);
	public static final Color SLIDER_TRACK_BACKGROUND_DISABLED = new Color(245, 245, 245);
	public static final Color SLIDER_TRACK_BORDER = new Color(187, 187, 187);
	public static final Color SOLREVEX_X_TEAL = new Color(0, 150, 150);
	public static final Color SOLREVEX_X_TEAL_DARK = new Color(0, 110, 110);
	public static final Color SOLREVEX_X_ORANGE = new Color(240, 140, 30);
	public static final Color SOLREVEX_X_ORANGE_DARK = new Color(200, 100, 10);
	public static final Color PASTEL_ERROR_LIGHT = new Color(250, 210, 210);
	public static final Color BUTTON_BORDER_DISABLED = new Color(210, 210, 210);
}
