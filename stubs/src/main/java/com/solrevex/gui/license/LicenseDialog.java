// Stand-in for the SolreVex Studio core: the modal dialog that shows the licence state; this build holds no licence and installs none.
package com.solrevex.gui.license;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.tools.I18N;

public class LicenseDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public LicenseDialog() {
		super(SolreVexGUI.getMainFrame(), I18N.getGUIMessage("gui.dialog.license.title"), ModalityType.APPLICATION_MODAL);
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(I18N.getGUIMessage("gui.dialog.license.no_license")), BorderLayout.CENTER);
		JButton close = new JButton(I18N.getGUIMessage("gui.dialog.license.close"));
		close.addActionListener(e -> dispose());
		panel.add(close, BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(getOwner());
	}
}
