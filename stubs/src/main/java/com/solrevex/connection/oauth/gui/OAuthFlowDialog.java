// Stand-in for the SolreVex Studio core: the sign-in dialog of an OAuth flow. It opens no browser: it shows the provider's
// authorize address, takes the code (or the whole address the sign-in was sent back to) and exchanges it through the provider.
package com.solrevex.connection.oauth.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.solrevex.connection.oauth.cloud.OauthDto;
import com.solrevex.connection.oauth.cloud.TokenDto;
import com.solrevex.connection.oauth.provider.OauthValueProvider;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

public class OAuthFlowDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final transient OauthValueProvider provider;
	private final transient OauthDto dto;
	private final JTextField codeField = new JTextField(40);
	private final JLabel errorLabel = new JLabel(" ");
	private transient TokenDto credentials;

	private OAuthFlowDialog(Window owner, OauthValueProvider provider) {
		super(owner, I18N.getGUILabel("connection.oauth.flow.title"), ModalityType.APPLICATION_MODAL);
		this.provider = provider;
		this.dto = provider.getDtoFromParameters();
		JTextField addressField = new JTextField(provider.authorize(dto), 40);
		addressField.setName("authorize_address");
		addressField.setEditable(false);
		codeField.setName("code");
		JPanel fields = new JPanel(new GridLayout(0, 1, 0, 4));
		fields.add(new JLabel(I18N.getGUILabel("connection.oauth.flow.address")));
		fields.add(addressField);
		fields.add(new JLabel(I18N.getGUILabel("connection.oauth.flow.code")));
		fields.add(codeField);
		fields.add(errorLabel);
		JButton ok = new JButton(I18N.getGUILabel("connection.oauth.flow.ok"));
		ok.setName("ok");
		ok.addActionListener(e -> exchange());
		JButton cancel = new JButton(I18N.getGUILabel("connection.oauth.flow.cancel"));
		cancel.setName("cancel");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	public static OAuthFlowDialog getInstance(Window owner, OauthValueProvider provider) {
		return new OAuthFlowDialog(owner, provider);
	}

	/** Exchanges the entered code; closes on success, else shows the error and stays open. */
	private void exchange() {
		try {
			credentials = provider.exchangeAuthForToken(code(codeField.getText().trim()), dto);
			dispose();
		} catch (RuntimeException e) {
			LogService.getRoot().warning("OAuth code exchange failed: " + e.getMessage());
			errorLabel.setText(e.getMessage());
		}
	}

	/** The code itself, or the code parameter of an address, whose state must be the one the authorization sent. */
	private String code(String input) {
		if (!input.contains("code=")) {
			return input;
		}
		String query = URI.create(input).getRawQuery();
		String code = input;
		String state = null;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("code=")) {
				code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
			} else if (pair.startsWith("state=")) {
				state = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
			}
		}
		String sent = dto.getAdditionalParams().get("state");
		if (sent != null && !sent.equals(state)) {
			throw new IllegalArgumentException("The address's state is not the one the authorization sent");
		}
		return code;
	}

	/** The credentials the code gave, or null where the dialog closed without them. */
	public TokenDto getOauthCredentials() {
		return credentials;
	}
}
