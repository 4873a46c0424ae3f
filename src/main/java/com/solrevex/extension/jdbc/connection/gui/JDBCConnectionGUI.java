/*
 * Builds the Swing editor for a JDBC connection. It shows three parameter groups, maps each group
 * to its own tab panel, and reports which parameters each tab uses. The constructor puts the
 * handler's unset marker in the timezone field when no timezone is stored. A static helper finds a
 * named parameter of an OAuth client value provider.
 */
package com.solrevex.extension.jdbc.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.gui.model.ValueProviderParameterModel;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

class JDBCConnectionGUI extends AbstractConnectionGUI {

	static final String PARAMETER_OAUTH_PROVIDER_TYPE = "oauth_provider_type";

	JDBCConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
		// connections without a stored timezone are shown with the "unset" timezone value
		if (connection.getConfiguration().getValue("jdbc_advanced.timezone") == null) {
			ConnectionParameterModel tzParam = connectionModel.getParameter("jdbc_advanced", "timezone");
			// The model may lack this parameter, in which case the timezone is left as it is.
			if (tzParam != null) {
				tzParam.setValue(JDBCConnectionHandler.UNSET_TIMEZONE);
			}
		}
	}

	@Override
	protected List<ConnectionParameterGroupModel> getDisplayedGroups() {
		// The stream order sets the order of the returned groups: basic, advanced, then driver.
		return Stream.of("db_config", "jdbc_advanced", "jdbc_driver")
				.map(getConnectionModel()::getOrCreateParameterGroup)
				.toList();
	}

	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel group, ConnectionModel connection) {
		JDialog parentDialog = getParentDialog();

		// Only the basic tab sets an empty border; the driver tab's scroll pane gets a null
		// border.
		Border border = null;

		BiFunction<JDialog, ConnectionModel, JPanel> innerPanel;
		switch (group.getName()) {
			case "db_config":
				innerPanel = JDBCBasicTab::new;
				border = BorderFactory.createEmptyBorder();
				break;
			case "jdbc_driver":
				innerPanel = JDBCDriversTab::new;
				break;
			case "jdbc_advanced":
				// The advanced tab is returned without a scroll pane and gets a getter for the
				// connection, so it can read the connection when it needs it.
				return new JDBCAdvancedTab(parentDialog, connectionModel, this::getConnection);
			default:
				// Group names not listed here get no component.
				return null;
		}
		JScrollPane pane = new ExtendedJScrollPane(innerPanel.apply(parentDialog, connectionModel));
		pane.setBorder(border);
		return pane;
	}

	@Override
	public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
		switch (group.getName()) {
			case "db_config":
				return JDBCBasicTab.getUsedParameter(connectionModel);
			case "jdbc_driver":
				return JDBCDriversTab.getUsedParameter(connectionModel);
			case "jdbc_advanced":
				return JDBCAdvancedTab.getUsedParameters(connectionModel);
			default:
				// Any other group falls back to the base class's parameter list.
				return super.getInjectableParameters(group);
		}
	}

	/**
	 * Only the first provider of type "oauth_providers:oauth_client" is searched. The result is
	 * null if there is no such provider or if that provider has no parameter with the given name,
	 * even when a later provider does.
	 */
	static ValueProviderParameterModel getOauthVPP(ConnectionModel model, String parameterName) {
		return model.valueProvidersProperty().stream()
				.filter(p -> p.getType().equals("oauth_providers:oauth_client"))
				.findFirst()
				.flatMap(p -> p.parametersProperty().stream()
						.filter(param -> parameterName.equals(param.getName()))
						.findFirst())
				.orElse(null);
	}
}
