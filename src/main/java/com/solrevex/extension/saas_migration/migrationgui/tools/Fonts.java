package com.solrevex.extension.saas_migration.migrationgui.tools;

import com.solrevex.tools.FontTools;

import java.awt.Component;
import java.awt.Font;

/**
 * Provides regular and bold fonts. All regular and bold fonts used in this dialog are set to one
 * of these fonts.
 * <p>
 * Default is "Open Sans", "Open Sans Bold" and "Open Sans Semibold".
 */
public class Fonts {
    /**
     * Size 1 is only used when a component has no font yet. Otherwise setFont derives the
     * component's current size.
     */
    private static final Font REGULAR_FONT = FontTools.getFont("Open Sans", Font.PLAIN, 1);
    private static final Font BOLD_FONT = FontTools.getFont("Open Sans Bold", Font.BOLD, 1);
    private static final Font SEMIBOLD_FONT = FontTools.getFont("Open Sans Semibold", Font.BOLD, 1);

    /** Sets the Open Sans regular font, keeping the component's font size
     *
     * @param component for which font should be set
     * @return the component for fluent calls
     */
    public static <T extends Component> T setRegularFont(T component) {
        return setFont(component, REGULAR_FONT);
    }

    /** Sets the Open Sans Bold font, keeping the component's font size
     *
     * @param component for which font should be set
     * @return the component for fluent calls
     */
    public static <T extends Component> T setBoldFont(T component) {
        return setFont(component, BOLD_FONT);
    }

    /** Sets the Open Sans Semibold font, keeping the component's font size
     *
     * @param component for which font should be set
     * @return the component for fluent calls
     */
    public static <T extends Component> T setSemiboldFont(T component) {
        return setFont(component, SEMIBOLD_FONT);
    }

    /** Does the actual font application. Checks for being called with null or without a set font before. */
    private static <T extends Component> T setFont(T component, Font font) {
        // A null component is returned unchanged.
        if (component != null && font != null) {
            // Example: a 13 pt label gets the new face at 13 pt. A component without a font gets
            // the size-1 font as is.
            Font newFont = component.getFont() != null ? font.deriveFont(component.getFont().getSize2D()) : font;
            component.setFont(newFont);
        }
        return component;
    }
}
