// Stand-in for the SolreVex Studio core: shows a value's editor, or a placeholder while the value is injected.
package com.solrevex.connection.gui.components;

import java.awt.BorderLayout;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

public class InjectableComponentWrapper extends JPanel {

	private static final long serialVersionUID = 1L;

	public InjectableComponentWrapper(JComponent component, ConnectionParameterModel parameter) {
		this(component, null, parameter);
	}

	/** Shows the component, or the given label (the placeholder label where it is null) while the value is injected. */
	public InjectableComponentWrapper(JComponent component, JLabel injectedLabel, ConnectionParameterModel parameter) {
		super(new BorderLayout());
		show(component, injectedLabel, parameter);
		parameter.injectorNameProperty().addListener((o, oldValue, newValue) -> SwingUtilities.invokeLater(() -> show(component, injectedLabel, parameter)));
	}

	private void show(JComponent component, JLabel injectedLabel, ConnectionParameterModel parameter) {
		removeAll();
		JComponent injected = injectedLabel != null ? injectedLabel : new InjectedParameterPlaceholderLabel(parameter);
		add(parameter.isInjected() ? injected : component, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/** A combo box of the values bound to the parameter, selecting the default where the parameter has no value. */
	public static JComponent getInjectableCombobox(ConnectionParameterModel parameter, String[] values, String defaultValue) {
		JComboBox<String> comboBox = new JComboBox<>(values);
		String value = parameter.getValue();
		comboBox.setSelectedItem(value != null && Arrays.asList(values).contains(value) ? value : defaultValue);
		comboBox.setEnabled(parameter.isEnabled());
		comboBox.addActionListener(e -> parameter.setValue((String) comboBox.getSelectedItem()));
		return new InjectableComponentWrapper(comboBox, parameter);
	}
}
