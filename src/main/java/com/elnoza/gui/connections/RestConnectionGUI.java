/*
 * Builds the editor panel for REST connection parameters and ties each field's enabled state to
 * the values of other fields. getComponentForGroup first looks up the group's parameter models,
 * filling in a default authentication method and certificate type when they are blank. It then
 * binds JavaFX enabled properties so that credentials follow the authentication method and
 * certificate fields follow the URL scheme and the add-certificate flag. Finally it lets the
 * superclass lay out the inputs. getParameterInputComponent swaps in combo boxes, check boxes and
 * a text field with a file chooser for specific parameter names; the chooser writes the picked
 * path back into the parameter model.
 */
package com.elnoza.gui.connections;

import com.elnoza.gui.connection.CompatibleConnectionGUI;
import com.elnoza.io.http.AbstractHTTPConnectionConfigurable;
import com.elnoza.rest.RestConnectionConfigurator;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryLocation;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Specialized editor to create/modify REST {@link ConnectionInformation}s
 */
public class RestConnectionGUI extends CompatibleConnectionGUI {

	public RestConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}

	/**
	 * Sets up the model bindings first and then hands the group to the superclass to lay out the
	 * inputs. Because the rules live on the models' enabled properties and not on the Swing
	 * widgets, they keep working after the components are built. The cascade ends up as: base URL,
	 * then add_certificate, then certificate type, certificate and passphrase.
	 */
	@Override
	public JComponent getComponentForGroup(final ConnectionParameterGroupModel groupModel, final ConnectionModel connectionModel) {
		// The helper only returns what the group already holds and never adds a parameter, so a
		// name missing from the group gives null here.
		ConnectionParameterModel connectionBaseUrlParameter = getOrCreateParameter(groupModel, "connection_base_url");
		ConnectionParameterModel authenticationMethodParameter = getOrCreateParameter(groupModel, "authentication_method");
		ConnectionParameterModel usernameParameter = getOrCreateParameter(groupModel, "username");
		ConnectionParameterModel passwordParameter = getOrCreateParameter(groupModel, "password");
		ConnectionParameterModel addCertificateParameter = getOrCreateParameter(groupModel, "add_certificate");
		ConnectionParameterModel certificateTypeParameter = getOrCreateParameter(groupModel, "certificate_type");
		ConnectionParameterModel certificateParameter = getOrCreateParameter(groupModel, "certificate");
		ConnectionParameterModel passphraseParameter = getOrCreateParameter(groupModel, "passphrase");

		// Username is enabled only for the "basic" method (index 1 of AUTHENTICATION_METHODS) or
		// when the method is injected. For example, "token" that is not injected disables it, and
		// any injected method enables it whatever its value.
		usernameParameter.enabledProperty().bind(
				authenticationMethodParameter.valueProperty().isEqualTo(AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS[AbstractHTTPConnectionConfigurable.AUTHENTICATION_BASIC])
						.or(Bindings.createBooleanBinding(() -> authenticationMethodParameter.isInjected(), new Observable[] { authenticationMethodParameter.injectorNameProperty() })));
		passwordParameter.enabledProperty().bind(
				authenticationMethodParameter.valueProperty().isEqualTo(AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS[AbstractHTTPConnectionConfigurable.AUTHENTICATION_BASIC])
						.or(Bindings.createBooleanBinding(() -> authenticationMethodParameter.isInjected(), new Observable[] { authenticationMethodParameter.injectorNameProperty() })));
		addCertificateParameter.enabledProperty().bind(Bindings.createBooleanBinding(
				() -> connectionBaseUrlParameter.getValue() != null && connectionBaseUrlParameter.getValue().startsWith("https")
						|| connectionBaseUrlParameter.isInjected(),
				new Observable[] { connectionBaseUrlParameter.injectorNameProperty(), connectionBaseUrlParameter.valueProperty(), connectionBaseUrlParameter.injectorNameProperty() }));
		// This binding and the two below it require add_certificate to be enabled and either equal
		// to "true" or injected. Switching the URL to plain http therefore disables all three,
		// even if the check box is still ticked.
		certificateTypeParameter.enabledProperty()
				.bind(addCertificateParameter.valueProperty().isEqualTo(Boolean.toString(true)).and(addCertificateParameter.enabledProperty())
						.or(Bindings.createBooleanBinding(() -> addCertificateParameter.isInjected(), new Observable[] { addCertificateParameter.injectorNameProperty() })
								.and(addCertificateParameter.enabledProperty())));
		certificateParameter.enabledProperty()
				.bind(addCertificateParameter.valueProperty().isEqualTo(Boolean.toString(true)).and(addCertificateParameter.enabledProperty())
						.or(Bindings.createBooleanBinding(() -> addCertificateParameter.isInjected(), new Observable[] { addCertificateParameter.injectorNameProperty() })
								.and(addCertificateParameter.enabledProperty())));
		passphraseParameter.enabledProperty()
				.bind(addCertificateParameter.valueProperty().isEqualTo(Boolean.toString(true)).and(addCertificateParameter.enabledProperty())
						.or(Bindings.createBooleanBinding(() -> addCertificateParameter.isInjected(), new Observable[] { addCertificateParameter.injectorNameProperty() })
								.and(addCertificateParameter.enabledProperty())));

		// Wrapped in a scroll pane so that a long parameter list stays reachable in a small
		// dialog.
		return new ExtendedJScrollPane(super.getComponentForGroup(groupModel, connectionModel));
	}

	/**
	 * Fills empty defaults in place on the existing model so that the combo boxes and the bindings
	 * see a concrete value. Values that are null, "" or whitespace-only count as empty.
	 */
	private ConnectionParameterModel getOrCreateParameter(final ConnectionParameterGroupModel group, final String paramName) {
		ConnectionParameterModel parameter = group.getParameter(paramName);
		if (parameter != null) {
			if (paramName.equals("authentication_method")
					&& (parameter.getValue() == null || parameter.getValue().trim().isEmpty())) {
				// For example, a blank method becomes "none", which leaves username and password
				// disabled through the bindings above.
				parameter.setValue(AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS[AbstractHTTPConnectionConfigurable.AUTHENTICATION_NONE]);
			} else if (paramName.equals("certificate_type")
					&& (parameter.getValue() == null || parameter.getValue().trim().isEmpty())) {
				// A blank certificate type becomes the first entry of CERTIFICATE_TYPES.
				parameter.setValue(RestConnectionConfigurator.CERTIFICATE_TYPES[0]);
			}
		}
		return parameter;
	}

	/**
	 * Chooses a widget by parameter name. Names not listed here, and read-only combo or
	 * certificate parameters, fall through to the superclass widget.
	 */
	@Override
	protected JComponent getParameterInputComponent(final String type, final ConnectionParameterModel parameter) {
		switch (parameter.getName()) {
			case "authentication_method":
				// Editable parameters get a combo box over the fixed method labels. A null value
				// preselects "none" so that the box never starts without a selection.
				return parameter.isEditable()
						? getInjectableCombobox(parameter, AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS,
								(parameter.getValue() != null ? parameter.getValue() : AbstractHTTPConnectionConfigurable.AUTHENTICATION_METHODS[AbstractHTTPConnectionConfigurable.AUTHENTICATION_NONE]))
						: super.getParameterInputComponent(type, parameter);
			case "certificate_type":
				return parameter.isEditable()
						? getInjectableCombobox(parameter, RestConnectionConfigurator.CERTIFICATE_TYPES,
								(parameter.getValue() != null ? parameter.getValue() : RestConnectionConfigurator.CERTIFICATE_TYPES[0]))
						: super.getParameterInputComponent(type, parameter);
			// Both flags get an injectable check box whether or not they are editable, unlike the
			// other cases here.
			case "enable_cache":
			case "add_certificate":
				return new InjectableComponentWrapper(new ConnectionParameterCheckBox(type, parameter), parameter);
			case "certificate":
				// When the certificate is read-only, the break below hands it to the superclass
				// instead of showing a chooser.
				if (parameter.isEditable()) {
					JPanel certificatePanel = new JPanel(new BorderLayout());

					ConnectionParameterTextFieldAdvanced certificateInputBox = new ConnectionParameterTextFieldAdvanced(parameter);
					certificatePanel.add(certificateInputBox, BorderLayout.CENTER);

					certificatePanel.add(
							createFileChooserButton(certificateInputBox, RestConnectionConfigurator.SUPPORTED_CERTIFICATE_EXTENSIONS,
									RestConnectionConfigurator.SUPPORTED_CERTIFICATE_EXTENSION_DESCRIPTIONS, parameter),
							BorderLayout.EAST);
					return certificatePanel;
				}
				break;
			default:
				break;
		}
		return super.getParameterInputComponent(type, parameter);
	}

	/**
	 * The button action only forwards to buttonPressed, so all file handling happens at click time
	 * with the current text of the field.
	 */
	protected JButton createFileChooserButton(final ConnectionParameterTextFieldAdvanced certificateInputBox, final String[] supportedExtensions,
			final String[] supportedExtensionDescriptions, final ConnectionParameterModel parameter) {
		JButton button = new JButton(new ResourceAction(true, "choose_file") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				buttonPressed(certificateInputBox, supportedExtensions, supportedExtensionDescriptions, parameter);
			}
		});
		// Zero insets keep the button no taller than the text field it sits next to.
		button.setMargin(new Insets(0, 0, 0, 0));
		return button;
	}

	/**
	 * Opens a file chooser preset to the file named in the field and stores the picked path in the
	 * parameter model. The model, and not the field, is updated directly.
	 */
	private void buttonPressed(final ConnectionParameterTextFieldAdvanced certificateInputBox, final String[] supportedExtensions,
			final String[] supportedExtensionDescriptions, final ConnectionParameterModel parameter) {
		// try to resolve the current value to an existing file
		String value = certificateInputBox.getInputComponent().getText();
		// An empty field passes null, so the chooser opens without a preselected file. Relative
		// names are resolved through the main frame's current process.
		File file = value == null || value.length() == 0 ? null : SolreVexGUI.getMainFrame().getProcess().resolveFileName(value);

		File selectedFile = SwingTools.chooseFile(SolreVexGUI.getMainFrame(), file, true, false, supportedExtensions, supportedExtensionDescriptions, false);
		// Cancelling the chooser returns null and leaves the stored value unchanged.
		if (selectedFile != null) {
			parameter.setValue(selectedFile.getPath());
		}
	}

	/**
	 * A text field that remembers which text component the superclass built, plain or encrypted,
	 * so the chooser can read what the user typed.
	 */
	private class ConnectionParameterTextFieldAdvanced extends ConnectionParameterTextField {

		private static final long serialVersionUID = 5610624110626391404L;

		/**
		 * Set each time the superclass asks for either component, so it holds the last one built.
		 * It stays null until one of the two getters has run.
		 */
		private JTextComponent targetComponent;

		public ConnectionParameterTextFieldAdvanced(ConnectionParameterModel parameter) {
			super(parameter);
		}

		@Override
		protected JTextComponent getTextComponent() {
			JTextComponent textComponent = super.getTextComponent();
			this.targetComponent = textComponent;
			return textComponent;
		}

		@Override
		protected JTextComponent getEncryptedTextComponent() {
			JTextComponent textComponent = super.getEncryptedTextComponent();
			this.targetComponent = textComponent;
			return textComponent;
		}

		public JTextComponent getInputComponent() {
			return targetComponent;
		}
	}
}
