// Stand-in for the SolreVex Studio core: the edit dialog of a connection: one tab per displayed group, built by the type's GUI.
package com.solrevex.connection.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;

public abstract class AbstractConnectionGUI {

	public static final Border DEFAULT_PANEL_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);

	protected final ConnectionModel connectionModel;

	private final JDialog parentDialog;

	protected AbstractConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		this.connectionModel = new ConnectionModel(connection, location, editable);
		this.parentDialog = new JDialog(parent, connection.getConfiguration().getName());
	}

	public ConnectionModel getConnectionModel() {
		return connectionModel;
	}

	/** The dialog the tabs are shown in. */
	protected JDialog getParentDialog() {
		return parentDialog;
	}

	/** The connection as currently edited. */
	public ConnectionInformation getConnection() {
		return connectionModel.asConnectionInformation();
	}

	/** The groups shown as tabs: all of the connection's. */
	protected List<ConnectionParameterGroupModel> getDisplayedGroups() {
		return connectionModel.getParameterGroups();
	}

	public abstract JComponent getComponentForGroup(ConnectionParameterGroupModel group, ConnectionModel connection);

	/** The values of the group that a value provider may inject. */
	public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
		return group.getParameters();
	}

	/** Fills the dialog with one tab per displayed group (on the Swing thread) and returns it, not yet shown. */
	public JDialog createDialog() {
		JTabbedPane tabs = new JTabbedPane();
		for (ConnectionParameterGroupModel group : getDisplayedGroups()) {
			JComponent component = getComponentForGroup(group, connectionModel);
			if (component != null) {
				String title = I18N.getGUIMessageOrNull("gui.label.connection.group." + group.getName() + ".label");
				tabs.addTab(title != null ? title : group.getName(), component);
			}
		}
		parentDialog.getContentPane().setLayout(new BorderLayout());
		parentDialog.getContentPane().add(tabs, BorderLayout.CENTER);
		parentDialog.setSize(800, 600);
		return parentDialog;
	}

	/** Shows the component only while the parameter is enabled. */
	public static JComponent visibilityWrapper(JComponent component, ConnectionParameterModel parameter) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(component, BorderLayout.CENTER);
		panel.setVisible(parameter.isEnabled());
		parameter.enabledProperty().addListener((o, oldValue, newValue) -> SwingUtilities.invokeLater(() -> panel.setVisible(newValue)));
		return panel;
	}

	/** The component with an information icon that shows the parameter's help text, where it has one. */
	public static JComponent addInformationIcon(JComponent component, String type, ConnectionParameterModel parameter, JDialog parent) {
		String description = ConnectionI18N.getParameterDescription(type, parameter.getGroupName(), parameter.getName());
		if (description == null) {
			return component;
		}
		JPanel panel = new JPanel(new BorderLayout(5, 0));
		panel.add(component, BorderLayout.CENTER);
		JLabel info = new JLabel("\u24d8");
		info.setToolTipText(description);
		panel.add(info, BorderLayout.EAST);
		return panel;
	}
}
