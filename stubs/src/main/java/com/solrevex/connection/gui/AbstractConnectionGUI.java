// Stand-in for the SolreVex Studio core: the edit dialog of a connection: one tab per displayed group, built by the type's GUI.
package com.solrevex.connection.gui;

import java.awt.BorderLayout;
import java.awt.Component;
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

	/** The groups shown as tabs; by default all groups of the connection. */
	protected List<ConnectionParameterGroupModel> getDisplayedGroups() {
		return connectionModel.getParameterGroups();
	}

	protected abstract JComponent getComponentForGroup(ConnectionParameterGroupModel group, ConnectionModel connection);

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

	/** Shows the component only while the parameter is enabled; a Swing component itself, in place, else in a panel. */
	public static JComponent visibilityWrapper(Component component, ConnectionParameterModel parameter) {
		JComponent shown;
		if (component instanceof JComponent) {
			shown = (JComponent) component;
		} else {
			shown = new JPanel(new BorderLayout());
			shown.add(component, BorderLayout.CENTER);
		}
		shown.setVisible(parameter.isEnabled());
		parameter.enabledProperty().addListener((o, oldValue, newValue) -> SwingUtilities.invokeLater(() -> shown.setVisible(newValue)));
		return shown;
	}

	/** The component with an information icon that shows the tooltip (none where it is null). */
	public static JPanel addInformationIcon(JComponent component, String tooltip, JDialog parent) {
		JPanel panel = new JPanel(new BorderLayout(5, 0));
		panel.add(component, BorderLayout.CENTER);
		if (tooltip != null) {
			JLabel info = new JLabel("\u24d8");
			info.setToolTipText(tooltip);
			panel.add(info, BorderLayout.EAST);
		}
		return panel;
	}

	/** The component with an information icon that shows the parameter's help text, where it has one. */
	public static JPanel addInformationIcon(JComponent component, String type, ConnectionParameterModel parameter, JDialog parent) {
		return addInformationIcon(component, type, parameter.getGroupName(), parameter.getName(), parent);
	}

	/** The component (in a panel) with an information icon that shows the help text of the type's parameter, where it has one. */
	public static JPanel addInformationIcon(JComponent component, String type, String group, String parameter, JDialog parent) {
		String description = ConnectionI18N.getParameterDescription(type, group, parameter);
		if (description == null) {
			JPanel panel = new JPanel(new BorderLayout());
			panel.add(component, BorderLayout.CENTER);
			return panel;
		}
		JPanel panel = new JPanel(new BorderLayout(5, 0));
		panel.add(component, BorderLayout.CENTER);
		JLabel info = new JLabel("\u24d8");
		info.setToolTipText(description);
		panel.add(info, BorderLayout.EAST);
		return panel;
	}
}
