package com.elnoza.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

import javax.swing.JComponent;

/**
 * Edit GUI for the connections of a configurable (older) connection type, whose values all stand in one group; its
 * subclasses bind the values to each other and choose their inputs.
 */
public class CompatibleConnectionGUI extends DefaultConnectionGUI {

    public CompatibleConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
        super(parent, connection, location, editable);
    }

    /** A combo box of the values, bound to the parameter, or a placeholder while the parameter is injected. */
    protected JComponent getInjectableCombobox(ConnectionParameterModel parameter, String[] values, String defaultValue) {
        return InjectableComponentWrapper.getInjectableCombobox(parameter, values, defaultValue);
    }
}
