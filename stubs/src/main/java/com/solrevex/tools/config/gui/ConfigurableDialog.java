// Stand-in for the SolreVex Studio core: the dialog of the stored configurables of the older kind: a list of them, the name and values of the one selected, a new one of the type chosen, and saving them all (the task "store_configurables") before it closes.
package com.solrevex.tools.config.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.AbstractConfigurator;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.Configurable;

public class ConfigurableDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final DefaultListModel<AbstractConfigurable> configurables = new DefaultListModel<>();
	private final JList<AbstractConfigurable> list = new JList<>(configurables);
	private final JTextField nameField = new JTextField(20);
	private final Map<String, JTextField> valueFields = new LinkedHashMap<>();
	private final JPanel form = new JPanel(new GridBagLayout());
	private final JButton okButton;
	private AbstractConfigurable shown;

	public ConfigurableDialog() {
		super(null, "Manage Connections", Dialog.ModalityType.APPLICATION_MODAL);
		for (Configurable configurable : ConfigurationManager.getInstance().getAllConfigurables()) {
			if (configurable instanceof AbstractConfigurable) {
				configurables.addElement((AbstractConfigurable) configurable);
			}
		}
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer((l, value, index, selected, focus) -> new JLabel(value.getName() + " (" + value.getTypeId() + ")"));
		list.addListSelectionListener(e -> show(list.getSelectedValue()));
		okButton = new JButton(new ResourceAction("configurable_dialog.save_all") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				saveAllAndClose();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(list), BorderLayout.WEST);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(600, 400);
		setLocationRelativeTo(null);
	}

	/** Selects the configurable of the type with that name, or a new one of the type (with that name) where none is stored. */
	public void selectConfigurable(String name, String typeId) {
		for (int i = 0; i < configurables.size(); i++) {
			if (configurables.get(i).getTypeId().equals(typeId) && configurables.get(i).getName().equals(name)) {
				list.setSelectedIndex(i);
				return;
			}
		}
		AbstractConfigurator<?> configurator = ConfigurationManager.getInstance().getAbstractConfigurator(typeId);
		if (configurator == null) {
			return;
		}
		try {
			AbstractConfigurable created = configurator.getConfigurableClass().getDeclaredConstructor().newInstance();
			created.setName(name == null || "null".equals(name) ? "" : name);
			configurables.addElement(created);
			list.setSelectedIndex(configurables.size() - 1);
		} catch (ReflectiveOperationException e) {
			LogService.getRoot().warning("Cannot create a configurable of the type " + typeId + ": " + e.getMessage());
		}
	}

	private Configurable getSelectedValue() {
		return list.getSelectedValue();
	}

	/** Shows the name and values of the configurable, after keeping those of the one shown before. */
	private void show(AbstractConfigurable configurable) {
		keepShownValues();
		shown = configurable;
		form.removeAll();
		valueFields.clear();
		if (configurable != null) {
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(2, 2, 2, 2);
			c.fill = GridBagConstraints.HORIZONTAL;
			addRow("Name", nameField, c);
			nameField.setText(configurable.getName());
			AbstractConfigurator<?> configurator = ConfigurationManager.getInstance().getAbstractConfigurator(configurable.getTypeId());
			for (ParameterType type : configurator.getParameterTypes(null)) {
				String value = configurable.getParameter(type.getKey());
				JTextField field = new JTextField(value != null ? value : type.getDefaultValueAsString(), 20);
				valueFields.put(type.getKey(), field);
				addRow(type.getKey(), field, c);
			}
		}
		form.revalidate();
		form.repaint();
	}

	private void addRow(String label, JTextField field, GridBagConstraints c) {
		c.gridx = 0;
		c.weightx = 0;
		form.add(new JLabel(label), c);
		c.gridx = 1;
		c.weightx = 1;
		form.add(field, c);
	}

	private void keepShownValues() {
		if (shown != null) {
			shown.setName(nameField.getText().trim());
			valueFields.forEach((key, field) -> shown.setParameter(key, field.getText()));
		}
	}

	/** Stores every named configurable in the task "store_configurables", then closes. */
	private void saveAllAndClose() {
		keepShownValues();
		new ProgressThread("store_configurables") {

			@Override
			public void run() {
				for (int i = 0; i < configurables.size(); i++) {
					AbstractConfigurable configurable = configurables.get(i);
					if (configurable.getName() != null && !configurable.getName().isEmpty()) {
						try {
							ConfigurationManager.getInstance().store(configurable);
						} catch (ConfigurationException e) {
							LogService.getRoot().warning(e.getMessage());
						}
					}
				}
				SwingUtilities.invokeLater(ConfigurableDialog.this::dispose);
			}
		}.start();
	}
}
