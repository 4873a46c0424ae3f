// Stand-in for the SolreVex Studio core: the plain panel of a value provider: a label and an input per parameter.
package com.solrevex.connection.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.tools.I18N;

public class DefaultValueProviderGUI implements ValueProviderGUIProvider {

	@Override
	public JComponent createConfigurationComponent(JDialog owner, ValueProvider provider, ConnectionInformation connection, boolean editMode) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		for (ValueProviderParameter parameter : provider.getParameters()) {
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			panel.add(getLabelComponent(provider, parameter), c);
			c.gridx = 1;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(addInformationIcon(getEditComponent(parameter, editMode), provider, parameter.getName(), owner), c);
			c.gridy++;
		}
		return panel;
	}

	protected JLabel getLabelComponent(ValueProvider provider, ValueProviderParameter parameter) {
		String label = I18N.getGUIMessageOrNull("gui.label.valueprovider." + provider.getType() + "." + parameter.getName() + ".label");
		return new JLabel(label != null ? label : parameter.getName());
	}

	protected JPanel addInformationIcon(JComponent component, ValueProvider provider, String parameterName, JDialog parent) {
		return AbstractConnectionGUI.addInformationIcon(component,
				I18N.getGUIMessageOrNull("gui.label.valueprovider." + provider.getType() + "." + parameterName + ".tip"), parent);
	}

	/** A field that writes into the parameter in edit mode, else a label (hiding an encrypted value). */
	protected JComponent getEditComponent(ValueProviderParameter parameter, boolean editMode) {
		if (!editMode) {
			JLabel label = new JLabel(parameter.isEncrypted() && parameter.getValue() != null ? "*****" : parameter.getValue());
			label.setEnabled(false);
			return label;
		}
		JTextField field = parameter.isEncrypted() ? new JPasswordField(parameter.getValue()) : new JTextField(parameter.getValue());
		field.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				parameter.setValue(field.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				parameter.setValue(field.getText());
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				parameter.setValue(field.getText());
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(field, BorderLayout.CENTER);
		return panel;
	}

	/** The text shown where a value provider needs no configuration. */
	protected static final String NO_CONFIG_NEEDED_LABEL = I18N.getGUIMessage("gui.label.valueprovider.no_configuration_needed.label");

	/** The component with an information icon whose tip is the GUI text of the provider type's key. */
	protected JPanel addInformationIcon(JComponent component, String providerType, String key, JDialog parent) {
		return AbstractConnectionGUI.addInformationIcon(component,
				I18N.getGUIMessage("gui.label.valueprovider." + providerType + "." + key + ".tip"), parent);
	}

	/** The GUI text of the key for the provider's type, filled with the arguments, or null where there is none. */
	@Override
	public String getCustomLabel(CustomLabel key, ValueProvider provider, ConnectionInformation connection, String group, String parameterKey,
			Object... args) {
		return I18N.getGUIMessageOrNull("gui.label.valueprovider." + provider.getType() + "." + key.name().toLowerCase() + ".label", args);
	}
}
