// Stand-in for the SolreVex Studio core: a dialog showing an I18N message ("gui.dialog.<key>.message") above a component.
package com.solrevex.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import com.solrevex.tools.I18N;

public class MessageDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	public MessageDialog(Window owner, String key, JComponent component, Object... arguments) {
		super(owner, key, ModalityType.APPLICATION_MODAL, arguments);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(I18N.getGUIMessage("gui.dialog." + key + ".message", arguments)), BorderLayout.NORTH);
		if (component != null) {
			getContentPane().add(component, BorderLayout.CENTER);
		}
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dispose());
		getContentPane().add(ok, BorderLayout.SOUTH);
		pack();
	}
}
