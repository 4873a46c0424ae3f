// Stand-in for the SolreVex Studio core: the settings dialog, a tab per group of settings (ParameterService.getGroup) opened on the one named, a row per setting with its type's editor.
package com.solrevex.gui.properties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;

public class SettingsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public SettingsDialog(String group) {
		super(ApplicationFrame.getApplicationFrame(), I18N.getGUILabel("settings.title"), ModalityType.APPLICATION_MODAL);
		Map<String, PropertyPanel.ValueEditor> editors = new LinkedHashMap<>();
		Map<String, JPanel> groups = new TreeMap<>();
		for (String key : ParameterService.getParameterKeys()) {
			ParameterType type = ParameterService.getParameterType(key);
			if (!type.isHidden()) {
				PropertyPanel.ValueEditor editor = PropertyPanel.createValueEditor(type, ParameterService.getParameterValue(key), null,
						value -> {});
				editor.component().setName(key);
				editors.put(key, editor);
				PropertyPanel.addRow(groups.computeIfAbsent(ParameterService.getGroup(key), g -> new PropertyPanel.Rows()), type,
						editor.component());
			}
		}
		JTabbedPane tabs = new JTabbedPane();
		groups.forEach((name, rows) -> tabs.addTab(name, new JScrollPane(rows)));
		if (tabs.indexOfTab(group) >= 0) {
			tabs.setSelectedIndex(tabs.indexOfTab(group));
		}
		JButton ok = new JButton(I18N.getGUILabel("settings.ok"));
		ok.addActionListener(e -> {
			editors.forEach((key, editor) -> {
				if (!Objects.equals(editor.value().get(), ParameterService.getParameterValue(key))) {
					ParameterService.setParameterValue(key, editor.value().get());
				}
			});
			ParameterService.saveParameters();
			dispose();
		});
		JButton cancel = new JButton(I18N.getGUILabel("settings.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}
}
