/*
 * Builds the SharePoint connection setup dialog by creating one input component per connection
 * parameter in the constructor and handing them to the base dialog by parameter name. The
 * authentication method is shown as a combo box whose translated labels are mapped to and from the
 * stored option values through two parallel static tables. When the access token parameter is
 * editable, an OAuth editor backed by a shared SharePointOauth object is used instead of a plain
 * field. Listeners push later client id, tenant id and secret edits into that object, and
 * finishing an edit writes the token, expiry and refresh token back into the model. Selecting the
 * application flow disables the three token fields, and selecting the delegated flow enables them
 * again.
 */
package com.solrevex.extension.sharepoint.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.extension.sharepoint.constants.SharePointConstants;
import com.solrevex.extension.sharepoint.operator.delegatedsharepoint.SharePointOauth;
import com.solrevex.gui.properties.celleditors.value.OAuthValueCellEditor;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Provides connection Setup GUI for SharePoint connection
 *
 */
@SuppressWarnings("squid:S110")
public class SharePointConnectionGUI extends DefaultConnectionGUI {

    /**
     * Maps a parameter name to its stored option values, while I18N_OPTIONS holds the display
     * labels at the same indexes, so converting between the two is done purely by position.
     */
    private static final Map<String, String[]> OPTIONS = new HashMap<>();
    private static final Map<String, String[]> I18N_OPTIONS = new HashMap<>();

    static {
        // Order matters: index 0, the application flow, is the first combo box selection and the
        // fallback for any unknown value in toValue and toI18n.
        OPTIONS.put(SharePointConstants.KEY_AUTH, new String[]{
                SharePointConstants.APPLICATION_FLOW,
                SharePointConstants.DELEGATED_FLOW
        });
        for (Map.Entry<String, String[]> entry : OPTIONS.entrySet()) {
            String[] values = entry.getValue();
            String[] i18n = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                // The label key is the parameter name joined to the value, for example
                // "authMethod.DELEGATED_FLOW", looked up in the SharePoint type's basic group.
                i18n[i] = ConnectionI18N.getParameterName(SharePointConstants.TYPE,
                        SharePointConstants.SETUP_GROUP,
                        entry.getKey() + "." + value, value);
            }
            I18N_OPTIONS.put(entry.getKey(), i18n);
        }
    }

    /**
     * Filled once in the constructor and keyed by parameter name; getParameterInputComponent reads
     * only from here.
     */
    private final Map<String, JComponent> components = new HashMap<>();
    /**
     * Assigned only by getParameterToken when the access token is editable, and otherwise stays
     * null, which is why every listener below checks it first.
     */
    private SharePointOauth sharePointOauth = null;

    protected SharePointConnectionGUI(Window parent, ConnectionInformation connectionInformation,
                                      RepositoryLocation repositoryLocation, boolean editable) {
        super(parent, connectionInformation, repositoryLocation, editable);

        ConnectionModel connectionModel = getConnectionModel();
        ConnectionParameterModel authMethod = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_AUTH);
        ConnectionParameterModel clientId = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_CLIENT_ID);
        ConnectionParameterModel clientSecret = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_CLIENT_SECRET);
        ConnectionParameterModel tenantId = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_TENANT_ID);
        ConnectionParameterModel siteName = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_SITE_NAME);
        ConnectionParameterModel url = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_URL);
        ConnectionParameterModel siteCreationPath = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_SITE_CREATION_PATH);
        ConnectionParameterModel accessToken = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_ACCESS_TOKEN);
        ConnectionParameterModel refreshToken = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_REFRESH_TOKEN);
        ConnectionParameterModel expiryTime = connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                SharePointConstants.KEY_EXPIRATION_TIME);

        components.put(SharePointConstants.KEY_AUTH,
                getComboBox(connectionModel.getParameter(SharePointConstants.SETUP_GROUP,
                        SharePointConstants.KEY_AUTH)));

        components.put(SharePointConstants.KEY_CLIENT_ID,
                visibilityWrapper(new ConnectionParameterTextField(clientId), clientId));

        components.put(SharePointConstants.KEY_CLIENT_SECRET,
                visibilityWrapper(new ConnectionParameterTextField(clientSecret), clientSecret));

        components.put(SharePointConstants.KEY_TENANT_ID,
                visibilityWrapper(new ConnectionParameterTextField(tenantId), tenantId));

        components.put(SharePointConstants.KEY_SITE_NAME,
                visibilityWrapper(new ConnectionParameterTextField(siteName), siteName));

        components.put(SharePointConstants.KEY_URL,
                visibilityWrapper(new ConnectionParameterTextField(url), url));

        components.put(SharePointConstants.KEY_SITE_CREATION_PATH,
                visibilityWrapper(new ConnectionParameterTextField(siteCreationPath), siteCreationPath));

        // getParameterToken assigns sharePointOauth as a side effect, so it must run before the
        // listeners below are registered for them to have an object to update.
        components.put(SharePointConstants.KEY_ACCESS_TOKEN,
                visibilityWrapper(getParameterToken(accessToken, clientId, clientSecret, tenantId, expiryTime,
                        refreshToken),
                        accessToken));

        components.put(SharePointConstants.KEY_EXPIRATION_TIME,
                visibilityWrapper(new ConnectionParameterTextField(expiryTime), expiryTime));

        components.put(SharePointConstants.KEY_REFRESH_TOKEN,
                visibilityWrapper(new ConnectionParameterTextField(refreshToken), refreshToken));

        // The OAuth helper is built with the values present at construction time; these listeners
        // copy later edits into it so it never works with stale credentials.
        clientId.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (sharePointOauth != null) {
                sharePointOauth.setClientId(clientId.getValue());
            }
        });

        tenantId.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (sharePointOauth != null) {
                sharePointOauth.setTenantId(tenantId.getValue());
            }
        });

        clientSecret.valueProperty().addListener((observable, oldValue, newValue) -> {
            if(sharePointOauth != null) {
                sharePointOauth.setClientSecret(clientSecret.getValue());
            }
        });

        // Only the delegated flow uses the token fields. Any other value leaves their enabled
        // state unchanged. The listener runs only on a change, so the value present when the
        // dialog opens is applied below.
        authMethod.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (SharePointConstants.APPLICATION_FLOW.equals(newValue)) {
                accessToken.setEnabled(false);
                expiryTime.setEnabled(false);
                refreshToken.setEnabled(false);
            } else if (SharePointConstants.DELEGATED_FLOW.equals(newValue)) {
                accessToken.setEnabled(true);
                expiryTime.setEnabled(true);
                refreshToken.setEnabled(true);
            }
        });
        // At startup only the application flow needs handling; for the delegated flow or an unset
        // value the token fields keep the enabled state they already have.
        if (SharePointConstants.APPLICATION_FLOW.equals(authMethod.getValue())) {
            accessToken.setEnabled(false);
            expiryTime.setEnabled(false);
            refreshToken.setEnabled(false);
        }
    }

    private JComponent getParameterToken(ConnectionParameterModel accessToken,
                                         ConnectionParameterModel clientId,
                                         ConnectionParameterModel clientSecret,
                                         ConnectionParameterModel tenantId,
                                         ConnectionParameterModel expiryTime,
                                         ConnectionParameterModel refreshToken) {
        // A read-only connection gets a plain text field, no OAuth editor is created, and
        // sharePointOauth stays null.
        if (!accessToken.isEditable()) {
            return new ConnectionParameterTextField(accessToken);
        } else {

            // The expiration time must already hold decimal digits here, since Long.parseLong
            // throws NumberFormatException on null, empty or non-numeric text.
            sharePointOauth = new SharePointOauth(clientId.getValue(),clientSecret.getValue(),tenantId.getValue(),accessToken.getValue(), Long.parseLong(expiryTime.getValue()),refreshToken.getValue());
            OAuthValueCellEditor oAuthEditor = new OAuthValueCellEditor(
                    new ParameterTypeOAuth("", "", sharePointOauth)) {
                @Override
                protected void fireEditingStopped() {
                    super.fireEditingStopped();
                    accessToken.setValue((String) getCellEditorValue());

                    expiryTime.setValue(String.valueOf(sharePointOauth.getExpirationTime()));
                    refreshToken.setValue(sharePointOauth.getRefreshToken());
                }
            };
            // The cell editor component is requested without a table, at row and column 0, and
            // wrapped so it stays tied to the access token model.
            return new InjectableComponentWrapper(
                    (JComponent) oAuthEditor.getTableCellEditorComponent(null, accessToken.getValue(),
                            false, 0, 0), accessToken);
        }
    }

    @Override
    protected JComponent getParameterInputComponent(String group, ConnectionParameterModel parm) {
        // Returns null for any parameter name that the constructor did not register.
        return components.get(parm.getName());
    }

    private JComponent getComboBox(ConnectionParameterModel model) {
        String name = model.getName();
        String[] i18n = I18N_OPTIONS.get(name);
        JComboBox<String> comboBox = new JComboBox<>(i18n);
        comboBox.setEditable(false);
        comboBox.setEnabled(model.isEditable());
        // Selecting the first label before the item listener exists shows the application flow for
        // a null stored value without writing anything back to the model.
        comboBox.setSelectedItem(i18n[0]);
        if (model.getValue() != null) {
            comboBox.setSelectedItem(toI18n(name, model.getValue()));
        }

        comboBox.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                // Changing the selection also fires a DESELECTED event for the previous item;
                // ignoring it means the model is set once, with the new value.
                model.setValue(toValue(name, event.getItem().toString()));
            }
        });

        return new InjectableComponentWrapper(comboBox, model);
    }

    /**
     * Converts a display label to its stored value by index, for example the label at index 1
     * gives DELEGATED_FLOW, and an unknown label gives indexOf -1, which is clamped to 0 and
     * yields APPLICATION_FLOW.
     */
    private String toValue(String parameter, String i18n) {
        List<String> wrapper = Arrays.asList(I18N_OPTIONS.get(parameter));
        int index = Math.max(0, wrapper.indexOf(i18n));
        return OPTIONS.get(parameter)[index];
    }

    /**
     * Inverse of toValue: a stored value is mapped to the label at the same index, and an
     * unrecognised value falls back to the first label.
     */
    private String toI18n(String parameter, String value) {
        List<String> wrapper = Arrays.asList(OPTIONS.get(parameter));
        int index = Math.max(0, wrapper.indexOf(value));
        return I18N_OPTIONS.get(parameter)[index];
    }
}
