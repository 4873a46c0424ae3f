// Stand-in for the SolreVex Studio core: makes the configuration panel of a value provider type.
package com.solrevex.connection.gui;

import javax.swing.JComponent;
import javax.swing.JDialog;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.valueprovider.ValueProvider;

@FunctionalInterface
public interface ValueProviderGUIProvider {

	JComponent createConfigurationComponent(JDialog owner, ValueProvider provider, ConnectionInformation connection, boolean editMode);
}
