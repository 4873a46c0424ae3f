/*
 * Builds the editor for a SharePoint connection. The constructor creates one input component per
 * "basic" parameter and stores each in a map keyed by parameter name, and
 * getParameterInputComponent hands those components to the base dialog. The authMethod parameter
 * gets a combo box that shows translated labels but stores the raw option keys. The access token
 * gets an OAuth editor backed by the shared SharepointOauth instance, and listeners copy client
 * id, tenant id and secret changes into that instance. Choosing "appFlow" disables the three token
 * parameters and choosing "delFlow" enables them.
 */
package com.solrevex.extension.sharepoint.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.extension.sharepoint.operator.delegatedsharepoint.SharepointOauth;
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

public class SharepointConnectionGUI extends DefaultConnectionGUI {

    /**
     * Maps a parameter name to its raw option keys. I18N_OPTIONS holds the translated labels at
     * the same indexes, and toValue and toI18n depend on that positional match to convert in
     * either direction.
     */
    private static final Map<String, String[]> OPTIONS = new HashMap<>();
    private static final Map<String, String[]> I18N_OPTIONS = new HashMap<>();
    /**
     * Filled once in the constructor. A parameter name not put here makes
     * getParameterInputComponent return null.
     */
    private final Map<String, JComponent> components = new HashMap<>();
    /**
     * Stays null when the access token is not editable, which is why every listener below checks
     * for null before using it.
     */
    private SharepointOauth sharepointOauth = null;

    static {

        // Only authMethod has options. getComboBox is only called for authMethod, which is why it
        // finds an entry here.
        OPTIONS.put("authMethod", new String[]{"appFlow", "delFlow"});

        for (Map.Entry<String, String[]> entry : OPTIONS.entrySet()) {
            String[] values = entry.getValue();
            String[] i18n = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                // The key is the parameter name plus the option, for example "authMethod.appFlow",
                // and the raw option is passed as the last argument.
                i18n[i] = ConnectionI18N.getParameterName("cloud-sharepoint",
                        "basic", entry.getKey() +
                                "." + value, value);
            }
            I18N_OPTIONS.put(entry.getKey(), i18n);
        }
    }

    protected SharepointConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
        super(parent, connection, location, editable);
        ConnectionModel model = getConnectionModel();

        ConnectionParameterModel authMethod = model.getParameter("basic","authMethod");
        ConnectionParameterModel clientId = model.getParameter("basic","clientId");
        ConnectionParameterModel clientSecret = model.getParameter("basic","clientSecret");
        ConnectionParameterModel tenantId = model.getParameter("basic","clientTenantId");
        ConnectionParameterModel siteName = model.getParameter("basic","siteName");
        ConnectionParameterModel url = model.getParameter("basic","url");
        ConnectionParameterModel accessToken = model.getParameter("basic", "accessToken");
        ConnectionParameterModel refreshToken = model.getParameter("basic", "refreshToken");
        ConnectionParameterModel expiryTime = model.getParameter("basic", "expirationTime");

        components.put("authMethod", getComboBox(model.getParameter("basic","authMethod")));
        components.put("clientId", visibilityWrapper(new ConnectionParameterTextField(clientId), clientId));
        components.put("clientSecret", visibilityWrapper(new ConnectionParameterTextField(clientSecret), clientSecret));
        components.put("clientTenantId", visibilityWrapper(new ConnectionParameterTextField(tenantId), tenantId));
        components.put("siteName", visibilityWrapper(new ConnectionParameterTextField(siteName), siteName));
        components.put("url", visibilityWrapper(new ConnectionParameterTextField(url), url));
        // Besides returning the token component, getParameterToken creates sharepointOauth when
        // the token is editable, seeding it with the current id, secret, tenant, token, expiry and
        // refresh token values.
        components.put("accessToken", visibilityWrapper(getParameterToken(accessToken, clientId, clientSecret, tenantId,expiryTime, refreshToken), accessToken));
        components.put("expirationTime", visibilityWrapper(new ConnectionParameterTextField(expiryTime), expiryTime));
        components.put("refreshToken", visibilityWrapper(new ConnectionParameterTextField(refreshToken), refreshToken));

        // Each change of the client id is pushed into the OAuth helper so that a later token
        // request uses the current value. The tenant id and secret listeners below do the same.
        clientId.valueProperty().addListener((observable, oldValue, newValue) ->{
            if (sharepointOauth != null) {
                sharepointOauth.setClientId(clientId.getValue());
            }
        });

        tenantId.valueProperty().addListener((observable, oldValue, newValue) ->{
            if (sharepointOauth != null) {
                sharepointOauth.setTenantId(tenantId.getValue());
            }
        });

        clientSecret.valueProperty().addListener((observable, oldValue, newValue) ->{
            if (sharepointOauth != null) {
                sharepointOauth.setClientSecret(clientSecret.getValue());
            }
        });

        // A value other than the two known keys leaves the enabled state of the token parameters
        // as it is.
        authMethod.valueProperty().addListener((observable, oldValue, newValue) -> {
            if ("appFlow".equals(newValue)) {
                accessToken.setEnabled(false);
                expiryTime.setEnabled(false);
                refreshToken.setEnabled(false);
            } else if ("delFlow".equals(newValue)) {
                accessToken.setEnabled(true);
                expiryTime.setEnabled(true);
                refreshToken.setEnabled(true);
            }
        });
        // The listener only reacts to later changes, so the initial state is applied here. For
        // "delFlow" or a null value nothing is changed.
        if ("appFlow".equals(authMethod.getValue())) {
            accessToken.setEnabled(false);
            expiryTime.setEnabled(false);
            refreshToken.setEnabled(false);
        }

    }

    /**
     * A non-editable token gets a plain text field and no OAuth helper. Otherwise the token gets
     * an OAuth editor whose result is written back into three parameters.
     */
    private JComponent getParameterToken(ConnectionParameterModel accessToken, ConnectionParameterModel clientId, ConnectionParameterModel clientSecret,
                                         ConnectionParameterModel tenantId, ConnectionParameterModel expiryTime, ConnectionParameterModel refreshToken) {
        if (!accessToken.isEditable()) {
            return new ConnectionParameterTextField(accessToken);
        }
        sharepointOauth = new SharepointOauth(
                clientId.getValue(),
                clientSecret.getValue(),
                tenantId.getValue(),
                accessToken.getValue(),
                Long.parseLong(expiryTime.getValue()),
                refreshToken.getValue()
        );
        // Once editing stops and the base class has fired its event, the editor's value becomes
        // the access token, and the helper's expiry time and refresh token are copied into their
        // parameters.
        OAuthValueCellEditor oAuthEditor = new OAuthValueCellEditor(new ParameterTypeOAuth("", "", sharepointOauth)) {
            @Override
            protected void fireEditingStopped() {
                super.fireEditingStopped();
                accessToken.setValue((String) getCellEditorValue());
                expiryTime.setValue(String.valueOf(sharepointOauth.getExpirationTime()));
                refreshToken.setValue((sharepointOauth.getRefreshToken()));
            }
        };
        // The editor's component is taken without a table, at row 0 and column 0, starting from
        // the current token value, and is bound to the accessToken parameter.
        return new InjectableComponentWrapper((JComponent) oAuthEditor.getTableCellEditorComponent(null, accessToken.getValue(), false, 0, 0), accessToken);
    }


    /**
     * The type argument is ignored, and each parameter is looked up only by its name in the
     * prebuilt map.
     */
    protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
        return components.get(parameter.getName());
    }


    /**
     * Shows translated labels and writes raw keys. For example, a stored value of "delFlow" is
     * found at index 1 by toI18n, so the second label is selected, and picking a label later
     * stores its key through toValue.
     */
    private JComponent getComboBox(final ConnectionParameterModel parameter) {
        String name = parameter.getName();
        String[] i18n = I18N_OPTIONS.get(name);
        JComboBox<String> comboBox = new JComboBox<>(i18n);
        comboBox.setEditable(false);
        comboBox.setEnabled(parameter.isEditable());
        // Preselecting the first label only sets what the box shows, so a null value displays the
        // first option without writing it to the parameter.
        comboBox.setSelectedItem(i18n[0]);
        if (parameter.getValue() != null) {
            comboBox.setSelectedItem(toI18n(name, parameter.getValue()));
        }
        comboBox.addItemListener(event -> {
            // Changing the selection also fires a DESELECTED event for the old item, and only the
            // SELECTED event writes a value.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                parameter.setValue(toValue(name, event.getItem().toString()));
            }
        });
        return new InjectableComponentWrapper(comboBox, parameter);
    }

    /**
     * indexOf gives -1 for an unknown label, and Math.max turns that into 0, so an unknown label
     * maps to the first key, "appFlow".
     */
    private String toValue(String parameter, String i18n) {
        List<String> wrapper = Arrays.asList(I18N_OPTIONS.get(parameter));
        int index = Math.max(0, wrapper.indexOf(i18n));
        return OPTIONS.get(parameter)[index];
    }

    /**
     * This is the reverse of toValue, with the same fallback: an unknown key gives the first
     * label.
     */
    private String toI18n(String parameter, String value) {
        List<String> wrapper = Arrays.asList(OPTIONS.get(parameter));
        int index = Math.max(0, wrapper.indexOf(value));
        return I18N_OPTIONS.get(parameter)[index];
    }

}
