// Stand-in for the SolreVex Studio core: the dialog in which a stored connection is edited: its type's GUI and its value
// providers, with Test (the type's handler) and Save (back to its entry).
package com.solrevex.connection.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.gui.model.ValueProviderModel;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.valueprovider.ValueProviderImpl;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.I18N;

public final class ConnectionEditDialog {

	private final AbstractConnectionGUI gui;
	private final RepositoryLocation location;
	private final JDialog dialog;
	private final JLabel status = new JLabel(" ");
	private final JButton testButton = new JButton(I18N.getGUIMessage("gui.action.connection_test.label"));
	private final JButton saveButton = new JButton(I18N.getGUIMessage("gui.action.connection_save.label"));

	private ConnectionEditDialog(AbstractConnectionGUI gui, RepositoryLocation location) {
		this.gui = gui;
		this.location = location;
		this.dialog = gui.createDialog();
		if (dialog.getContentPane().getComponent(0) instanceof JTabbedPane tabs) {
			tabs.addTab(I18N.getGUIMessage("gui.label.connection.value_providers"), valueProvidersTab());
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(status);
		buttons.add(testButton);
		buttons.add(saveButton);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// lets whoever finds the window reach its editor
		dialog.getRootPane().putClientProperty(ConnectionEditDialog.class, this);
		testButton.addActionListener(e -> test());
		saveButton.addActionListener(e -> save());
	}

	/**
	 * Opens the stored connection (on the event thread) in the GUI registered for its type, or the default one where
	 * none is.
	 */
	public static ConnectionEditDialog open(Window owner, ConnectionEntry entry) throws RepositoryException {
		ConnectionInformation connection = entry.getConnectionInformation();
		ConnectionGUIProvider provider = ConnectionGUIRegistry.INSTANCE.getGUIProvider(connection.getConfiguration().getType());
		AbstractConnectionGUI gui = provider != null ? provider.edit(owner, connection, entry.getLocation(), true)
				: new DefaultConnectionGUI(owner, connection, entry.getLocation(), true);
		ConnectionEditDialog editDialog = new ConnectionEditDialog(gui, entry.getLocation());
		editDialog.dialog.setVisible(true);
		return editDialog;
	}

	public JDialog getDialog() {
		return dialog;
	}

	public AbstractConnectionGUI getConnectionGUI() {
		return gui;
	}

	public JButton getTestButton() {
		return testButton;
	}

	public JButton getSaveButton() {
		return saveButton;
	}

	public JLabel getStatus() {
		return status;
	}

	/**
	 * The connection's value providers: a registered type is added (named by its type), the selected one (at first the
	 * first one) is configured in the panel registered for its type, and a value ("group.name", a new one where none is
	 * so named) is marked as injected by one of them (or by none).
	 */
	private JComponent valueProvidersTab() {
		ConnectionModel model = gui.getConnectionModel();
		DefaultListModel<ValueProviderModel> listed = new DefaultListModel<>();
		DefaultComboBoxModel<String> injectors = new DefaultComboBoxModel<>(new String[] { "" });
		model.valueProvidersProperty().forEach(vp -> {
			listed.addElement(vp);
			injectors.addElement(vp.getName());
		});
		JList<ValueProviderModel> providers = new JList<>(listed);
		providers.setName("value_providers");
		JPanel configuration = new JPanel(new BorderLayout());
		providers.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				configuration.removeAll();
				ValueProviderModel selected = providers.getSelectedValue();
				if (selected != null) {
					configuration.add(ValueProviderGUIRegistry.INSTANCE.getGUIProvider(selected.getType())
							.createConfigurationComponent(dialog, selected, gui.getConnection(), true), BorderLayout.NORTH);
				}
				configuration.revalidate();
				configuration.repaint();
			}
		});
		if (!listed.isEmpty()) {
			providers.setSelectedIndex(0);
		}
		JComboBox<String> types = new JComboBox<>(ValueProviderHandlerRegistry.getInstance().getTypes().toArray(String[]::new));
		types.setName("value_provider_type");
		JButton add = new JButton(I18N.getGUIMessage("gui.action.connection_add_value_provider.label"));
		add.addActionListener(e -> {
			String type = (String) types.getSelectedItem();
			if (type != null) {
				String name = type;
				for (int n = 2; injectors.getIndexOf(name) >= 0; n++) {
					name = type + " " + n;
				}
				ValueProviderModel provider = ValueProviderModel.of(new ValueProviderImpl(name, type,
						ValueProviderHandlerRegistry.getInstance().getHandler(type).getParameters()));
				model.valueProvidersProperty().add(provider);
				listed.addElement(provider);
				injectors.addElement(name);
				providers.setSelectedValue(provider, true);
			}
		});
		JComboBox<String> value = new JComboBox<>(model.getParameterGroups().stream()
				.flatMap(g -> g.getParameters().stream().map(p -> g.getName() + "." + p.getName())).toArray(String[]::new));
		value.setName("injected_value");
		value.setEditable(true);
		JComboBox<String> injector = new JComboBox<>(injectors);
		injector.setName("injector");
		value.addActionListener(e -> {
			ConnectionParameterModel parameter = parameter(model, value.getSelectedItem());
			injector.setSelectedItem(parameter != null && parameter.isInjected() ? parameter.getInjectorName() : "");
		});
		model.getParameterGroups().stream().flatMap(g -> g.getParameters().stream()).filter(ConnectionParameterModel::isInjected)
				.findFirst().ifPresent(p -> value.setSelectedItem(p.getGroupName() + "." + p.getName()));
		JButton inject = new JButton(I18N.getGUIMessage("gui.action.connection_inject.label"));
		inject.addActionListener(e -> {
			String key = String.valueOf(value.getSelectedItem()).trim();
			String injectorName = "".equals(injector.getSelectedItem()) ? null : (String) injector.getSelectedItem();
			ConnectionParameterModel parameter = parameter(model, key);
			if (parameter != null) {
				parameter.setInjectorName(injectorName);
			} else if (key.indexOf('.') > 0) {
				int dot = key.indexOf('.');
				model.addOrSetParameter(key.substring(0, dot), key.substring(dot + 1), "", false, injectorName, true);
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(types);
		top.add(add);
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bottom.add(new JLabel(I18N.getGUIMessage("gui.label.connection.injected_value")));
		bottom.add(value);
		bottom.add(new JLabel(I18N.getGUIMessage("gui.label.connection.injector")));
		bottom.add(injector);
		bottom.add(inject);
		JScrollPane list = new JScrollPane(providers);
		list.setPreferredSize(new Dimension(220, 0));
		JPanel tab = new JPanel(new BorderLayout(5, 5));
		tab.add(top, BorderLayout.NORTH);
		tab.add(list, BorderLayout.WEST);
		tab.add(new JScrollPane(configuration), BorderLayout.CENTER);
		tab.add(bottom, BorderLayout.SOUTH);
		return tab;
	}

	/** The value of the model under "group.name", or null. */
	private static ConnectionParameterModel parameter(ConnectionModel model, Object key) {
		String text = String.valueOf(key).trim();
		int dot = text.indexOf('.');
		return dot > 0 ? model.getParameter(text.substring(0, dot), text.substring(dot + 1)) : null;
	}

	/** Tests the connection as edited with its type's handler, away from the event thread, and shows the outcome. */
	private void test() {
		ConnectionInformation connection = gui.getConnection();
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(connection.getConfiguration().getType());
		status.setForeground(Color.DARK_GRAY);
		status.setText(I18N.getGUIMessage("gui.label.connection.test.running"));
		testButton.setEnabled(false);
		Thread thread = new Thread(() -> {
			TestResult result = handler == null ? TestResult.failure("test.no_handler", connection.getConfiguration().getType())
					: handler.test(new TestExecutionContext<>(connection));
			SwingTools.invokeLater(() -> {
				String text = I18N.getGUIMessageOrNull("gui.label.connection." + result.getMessageKey(), result.getArguments().toArray());
				status.setText(text != null ? text : result.getMessageKey() + " " + result.getArguments());
				status.setForeground(result.getType() == TestResult.Type.SUCCESS ? new Color(0, 128, 0) : Color.RED);
				testButton.setEnabled(true);
			});
		}, "connection-test");
		thread.setDaemon(true);
		thread.start();
	}

	/** Writes the connection as edited back to its entry. */
	private void save() {
		try {
			LocalRepository repository = LocalRepository.of(RepositoryManager.getInstance(null).getRepository(location.getRepositoryName()));
			if (repository == null) {
				throw new RepositoryException("Repository " + location.getRepositoryName() + " cannot store connections.");
			}
			repository.storeConnection(gui.getConnection(), location.getPath());
			status.setForeground(Color.DARK_GRAY);
			status.setText(I18N.getGUIMessage("gui.label.connection.saved", location));
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("cannot_save_connection", e);
		}
	}
}
