/*
 * Turns one engine split result into a value object that browser-side script can read through its
 * public final fields. The constructor copies the column name, column ID, group type and info
 * value once, and toString prints all four.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps.html5;

import com.altair.ks_engine.parser.splitreport.KSSplit;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.Locale;

/**
 * Delivers split information.
 */
public class AdapterSplit {

    @JsAccessible
    public final String columnName;
    @JsAccessible
    public final String columnID;
    @JsAccessible
    public final String groupType;
    @JsAccessible
    public final double infoValue;

    public AdapterSplit(KSSplit split) {
        this.columnName = split.getColumnName();
        this.columnID = split.getColumnID();
        // The enum name is lower-cased with a fixed English locale, so the text sent to the script
        // does not depend on the default locale.
        this.groupType = split.getGroupType().name().toLowerCase(Locale.ENGLISH);
        this.infoValue = split.getInfoValue();
    }

    @Override
    public String toString() {
        return "AdapterSplit{" +
                "columnName='" + columnName + '\'' +
                ", columnID='" + columnID + '\'' +
                ", groupType='" + groupType + '\'' +
                ", infoValue=" + infoValue +
                '}';
    }
}
