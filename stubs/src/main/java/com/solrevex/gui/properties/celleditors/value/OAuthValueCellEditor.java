// Stand-in for the SolreVex Studio core: the editor of an OAuth token: a field and a button that opens the sign-in
// address, asks for the code given back and puts the token won by the mechanism into the field.
package com.solrevex.gui.properties.celleditors.value;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.parameter.ParameterTypeOAuth;

public class OAuthValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new BorderLayout());
	private final JTextField field = new JTextField(20);
	private final JButton button = new JButton("Request token");
	private final transient OAuthMechanism mechanism;

	public OAuthValueCellEditor(ParameterTypeOAuth type) {
		this.mechanism = type.getOAuthMechanism();
		field.addActionListener(e -> fireEditingStopped());
		button.addActionListener(e -> requestToken());
		panel.add(field, BorderLayout.CENTER);
		panel.add(button, BorderLayout.EAST);
	}

	/** Shows the sign-in address, asks for the code and, when the mechanism wins a token, ends the edit with it. */
	protected void requestToken() {
		String url = mechanism.startOAuth();
		String code = JOptionPane.showInputDialog(panel, "Open this address, sign in and enter the code given back:\n" + url);
		if (code == null || code.isEmpty()) {
			return;
		}
		String error = mechanism.endOAuth(code);
		if (error != null) {
			JOptionPane.showMessageDialog(panel, error, "OAuth", JOptionPane.ERROR_MESSAGE);
			return;
		}
		field.setText(mechanism.getToken());
		fireEditingStopped();
	}

	@Override
	public Object getCellEditorValue() {
		return field.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		field.setText(value == null ? "" : value.toString());
		return panel;
	}
}
