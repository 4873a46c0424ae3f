// Stand-in for the SolreVex Studio core: makes the configuration panel of a value provider type.
package com.solrevex.connection.gui;

import javax.swing.JComponent;
import javax.swing.JDialog;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.valueprovider.ValueProvider;

@FunctionalInterface
public interface ValueProviderGUIProvider {

	JComponent createConfigurationComponent(JDialog owner, ValueProvider provider, ConnectionInformation connection, boolean editMode);

	/** The texts of a connection dialog that a value provider type may set itself. */
	enum CustomLabel {
		PARAMETER_LABEL, PARAMETER_TOOLTIP
	}

	/** The provider's own text for the key, or null for the default one. */
	default String getCustomLabel(CustomLabel key, ValueProvider provider, ConnectionInformation connection, String group, String parameterKey,
			Object... args) {
		return null;
	}
}
