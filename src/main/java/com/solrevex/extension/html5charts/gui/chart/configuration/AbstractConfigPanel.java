package com.solrevex.extension.html5charts.gui.chart.configuration;

import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Base of the chart configuration panels: the provider of the configuration, the distributor of its change events and
 * the plot types offered. Its helpers make the rows of a panel: a labeled control that writes its value into the
 * configuration and fires the given event when the value changed.
 */
public abstract class AbstractConfigPanel extends JPanel {

	protected static final Icon RESET_COLOR_ICON = SwingTools.createIcon("16/delete.png");
	protected static final Icon RESET_COLOR_ICON_HOVERED = SwingTools.createIcon("16/delete_highlight.png");

	protected final ChartConfigurationProvider provider;
	protected final ChartConfigurationEventDistributor eventDistributor;
	protected final List<String> availablePlotTypes;

	protected AbstractConfigPanel(ChartConfigurationProvider provider, ChartConfigurationEventDistributor eventDistributor,
								  List<String> availablePlotTypes) {
		if (provider == null) {
			throw new IllegalArgumentException("provider must not be null!");
		}
		if (eventDistributor == null) {
			throw new IllegalArgumentException("eventDistributor must not be null!");
		}
		this.provider = provider;
		this.eventDistributor = eventDistributor;
		this.availablePlotTypes = availablePlotTypes;
		setBackground(Colors.WHITE);
	}

	/**
	 * @return the constraints of a panel of rows made by {@link #addRow}, which also gives the panel its layout
	 */
	protected GridBagConstraints startRows() {
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 3, 5, 3);
		return gbc;
	}

	/**
	 * Adds a row: the label of the key (none for a check box, which holds its own) and the control.
	 */
	protected void addRow(String key, JComponent component, GridBagConstraints gbc) {
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		if (component instanceof JCheckBox) {
			gbc.gridwidth = 2;
		} else {
			add(new JLabel(label(key)), gbc);
			gbc.gridx = 1;
		}
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(component, gbc);
		gbc.gridy++;
	}

	protected static String label(String key) {
		return I18N.getGUILabel("persistent_charts.configuration." + key + ".label");
	}

	protected JCheckBox createCheckBox(String key, boolean selected, Consumer<Boolean> setter, Runnable fire) {
		JCheckBox box = new JCheckBox(label(key), selected);
		box.setOpaque(false);
		box.addActionListener(e -> {
			setter.accept(box.isSelected());
			fire.run();
		});
		return box;
	}

	protected <E> JComboBox<E> createComboBox(E[] values, E selected, Consumer<E> setter, Runnable fire) {
		JComboBox<E> box = new JComboBox<>(values);
		box.setSelectedItem(selected);
		Object[] last = { selected };
		box.addActionListener(e -> {
			@SuppressWarnings("unchecked")
			E value = (E) box.getSelectedItem();
			if (!Objects.equals(value, last[0])) {
				last[0] = value;
				setter.accept(value);
				fire.run();
			}
		});
		return box;
	}

	/**
	 * A text field whose text (empty for null) is written when Enter is pressed or the focus leaves it for good, if
	 * it changed.
	 */
	protected JTextField createTextField(String text, Consumer<String> setter, Runnable fire) {
		JTextField field = new JTextField(text != null ? text : "", 12);
		String[] last = { field.getText() };
		Runnable commit = () -> {
			String current = field.getText();
			if (!current.equals(last[0])) {
				try {
					setter.accept(current.trim().isEmpty() ? null : current);
				} catch (NumberFormatException ex) {
					return;
				}
				last[0] = current;
				fire.run();
			}
		};
		field.addActionListener(e -> commit.run());
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary()) {
					commit.run();
				}
			}
		});
		return field;
	}

	/**
	 * A text field of a number (empty for none), kept to a number by its verifier.
	 */
	protected JTextField createNumberField(Double value, Consumer<Double> setter, Runnable fire) {
		JTextField field = createTextField(value != null ? String.valueOf(value) : null,
				text -> setter.accept(text != null ? Double.valueOf(text) : null), fire);
		ChartConfigGUIUtilities.INSTANCE.setNumericInputVerifier(field, -Double.MAX_VALUE, Double.MAX_VALUE, Double.class);
		return field;
	}
}
