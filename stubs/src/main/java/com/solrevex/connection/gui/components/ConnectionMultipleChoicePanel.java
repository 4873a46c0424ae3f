// Stand-in for the SolreVex Studio core: check boxes for a comma-separated list of choices, bound to a comma-separated value.
package com.solrevex.connection.gui.components;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.tools.I18N;

import javafx.beans.property.StringProperty;

public class ConnectionMultipleChoicePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ConnectionParameterModel parameter;

	public ConnectionMultipleChoicePanel(String i18nKey, StringProperty choices, ConnectionParameterModel parameter) {
		super(new FlowLayout(FlowLayout.LEFT, 5, 0));
		this.parameter = parameter;
		setToolTipText(I18N.getGUIMessageOrNull("gui.label." + i18nKey + ".tip"));
		build(choices.get());
		choices.addListener((o, oldValue, newValue) -> SwingUtilities.invokeLater(() -> build(newValue)));
	}

	private static List<String> split(String list) {
		List<String> parts = new ArrayList<>();
		if (list != null) {
			Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(parts::add);
		}
		return parts;
	}

	private void build(String choices) {
		removeAll();
		Set<String> selected = new LinkedHashSet<>(split(parameter.getValue()));
		for (String choice : split(choices)) {
			JCheckBox box = new JCheckBox(choice, selected.contains(choice));
			box.addItemListener(e -> {
				Set<String> now = new LinkedHashSet<>(split(parameter.getValue()));
				if (box.isSelected()) {
					now.add(choice);
				} else {
					now.remove(choice);
				}
				parameter.setValue(String.join(",", now));
			});
			add(box);
		}
		revalidate();
		repaint();
	}
}
