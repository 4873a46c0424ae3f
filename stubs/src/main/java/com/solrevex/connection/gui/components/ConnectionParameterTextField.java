// Stand-in for the SolreVex Studio core: a text field bound to a connection value both ways.
package com.solrevex.connection.gui.components;

import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

public class ConnectionParameterTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	/** True while the text is set from the value, so that the text's own steps are not written back. */
	private boolean settingText;

	/** A text field of the value of a connection of the type. */
	public ConnectionParameterTextField(String type, ConnectionParameterModel parameter) {
		this(parameter);
	}

	public ConnectionParameterTextField(ConnectionParameterModel parameter) {
		super(parameter.getValue(), 20);
		setEnabled(parameter.isEnabled());
		getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				if (!settingText && !Objects.equals(getText(), parameter.getValue())) {
					parameter.setValue(getText());
				}
			}
		});
		parameter.valueProperty().addListener((o, oldValue, newValue) -> SwingUtilities.invokeLater(() -> {
			String value = parameter.getValue() == null ? "" : parameter.getValue();
			if (!Objects.equals(getText(), value)) {
				settingText = true;
				try {
					setText(value);
				} finally {
					settingText = false;
				}
			}
		}));
		parameter.enabledProperty().addListener((o, oldValue, newValue) -> SwingUtilities.invokeLater(() -> setEnabled(newValue)));
		if (parameter.isEncrypted()) {
			getEncryptedTextComponent();
		} else {
			getTextComponent();
		}
	}

	/** The component the text is edited in: this field. */
	protected javax.swing.text.JTextComponent getTextComponent() {
		return this;
	}

	/** The component an encrypted text is edited in: this field. */
	protected javax.swing.text.JTextComponent getEncryptedTextComponent() {
		return this;
	}
}
