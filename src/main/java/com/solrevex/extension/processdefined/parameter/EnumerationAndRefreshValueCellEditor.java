package com.solrevex.extension.processdefined.parameter;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.celleditors.value.EnumerationValueCellEditor;

/**
 *
 * Enumeration cell editor takes care to update parameter panel on the fly.
 *
 * Allows us to see changes on the fly in the GUI
 */
public class EnumerationAndRefreshValueCellEditor extends EnumerationValueCellEditor {
    /**
     * Creates a value cell editor for this parameter type.
     *
     * @param type ParameterTypeEnumeration
     */
    public EnumerationAndRefreshValueCellEditor(ParameterTypeEnumerationAndRefresh type) {
        super(type);
    }

    @Override
    protected void fireEditingStopped() {
        // The superclass runs first so the edit is committed before the property panel is rebuilt
        // from the new values.
        super.fireEditingStopped();
        SolreVexGUI.getMainFrame().getPropertyPanel().setupComponents();
    }
}
