package com.solrevex.extension.saas_migration.migrationgui.tools;

import java.awt.Color;

/** Represents the color palette used by the migration dialog. */
public enum Colors {;
	/** Hint color */
	public static final Color HINT_COLOR = new Color(229, 229, 229);

	// <editor-fold desc="SolreVex Colors">
	/** SolreVex Color #1, a dark blue */
	public static final Color RM_DARK_BLUE = new Color(0, 68, 118);
	/** SolreVex GRAY #3 */
	public static final Color GRAY_3 = new Color(245, 245, 245);
	/** SolreVex border gray */
	public static final Color RM_BORDER_GRAY = new Color(217, 217, 217);
	/**  Focused border gray */
	public static final Color RM_FOCUS_BORDER_GRAY = new Color(193, 193, 193);
	// </editor-fold>

	// <editor-fold desc="Altair Colors">
	/** Altair blue */
	public static final Color ALTAIR_DARK_BLUE = new Color(0, 87, 118);
	/** Altair light blue */
	public static final Color ALTAIR_LIGHT_BLUE = new Color(69, 192, 202);
	/** Altair orange */
	public static final Color ALTAIR_ORANGE = new Color(239, 73, 35);
	// </editor-fold>
}
