package com.solrevex.extension.nosql.gui;

import javax.swing.JLabel;

/**
 * Helper methods for building the GUI of the {@link com.solrevex.connection.ConnectionInformation} types of this extension.
 */
public enum GUIUtils {
    /**
     * An enum with no constants cannot be instantiated and acts as a static helper holder.
     */
    ;
    /**
     * Adds an asterisk (*) to the specified label.
     *
     * @param label the label the asterisk to append
     * @return the given {@code label} for chaining
     */
    public static JLabel addStar(JLabel label) {
        // A null text becomes "null*" through string concatenation.
        label.setText(label.getText() + "*");
        return label;
    }

}
