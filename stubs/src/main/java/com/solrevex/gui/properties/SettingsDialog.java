// Stand-in for the SolreVex Studio core: the settings dialog opened on one group (settings "solrevex.<group>.*"), a field per setting.
package com.solrevex.gui.properties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;

public class SettingsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public SettingsDialog(String group) {
		super(ApplicationFrame.getApplicationFrame(), I18N.getGUILabel("settings.title"), ModalityType.APPLICATION_MODAL);
		Map<String, JTextField> fields = new LinkedHashMap<>();
		JPanel rows = new JPanel(new GridLayout(0, 2, 4, 4));
		for (String key : ParameterService.getParameterKeys()) {
			if (key.startsWith("solrevex." + group + ".")) {
				JTextField field = new JTextField(ParameterService.getParameterValue(key), 20);
				field.setName(key);
				fields.put(key, field);
				rows.add(new JLabel(key));
				rows.add(field);
			}
		}
		JButton ok = new JButton(I18N.getGUILabel("settings.ok"));
		ok.addActionListener(e -> {
			fields.forEach((key, field) -> ParameterService.setParameterValue(key, field.getText()));
			ParameterService.saveParameters();
			dispose();
		});
		JButton cancel = new JButton(I18N.getGUILabel("settings.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(rows, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}
}
