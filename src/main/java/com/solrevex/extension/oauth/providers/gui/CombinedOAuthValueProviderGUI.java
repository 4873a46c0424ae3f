/*
 * Builds the Swing editor for an OAuth value provider whose three parameters (provider type,
 * client connection name, stored token) are edited together, and shows the chosen client's
 * settings underneath. In edit mode the provider combo, connection combo and authenticate button
 * stay in sync with the parameter models: picking a provider refills the connection list from the
 * repository, picking a connection restores any token cached for it, and a new token is cached
 * under the current connection. The provider and the connection are chosen through the combos and
 * the token through the authenticate action; otherwise each parameter is shown as a label. The
 * read-only info panel is rebuilt after each change and swapped into the outer panel on the Swing
 * event thread.
 */
package com.solrevex.extension.oauth.providers.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.DefaultValueProviderGUI;
import com.solrevex.connection.gui.model.ValueProviderParameterModel;
import com.solrevex.connection.oauth.client.OauthClient;
import com.solrevex.connection.oauth.cloud.TokenDto;
import com.solrevex.connection.oauth.gui.OAuthFlowDialog;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.oauth.provider.OauthValueProvider;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.extension.oauth.providers.connection.CombinedOauthValueProviderHandler;
import com.solrevex.extension.oauth.providers.repository.RepositoryOauthClientReader;
import com.solrevex.gui.tools.AdvancedCBRenderer;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Repository;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * GUI for combined OAuth value provider on connection object creation. The value
 * shown for the client configurations in the process designer is just a redundant label.
 * The panel includes a second component with a human-readable form of provided OAuth configuration.
 */
public class CombinedOAuthValueProviderGUI extends DefaultValueProviderGUI {
    /**
     * Keys below are appended to this prefix for I18N lookups, e.g. the stored-token label uses
     * the key formed from this prefix plus TOKEN_STORED_KEY.
     */
    private static final String I18N_OAUTH_PREFIX = "connection.oauth.";
    private static final String ENABLED = "enabled";
    private static final String DISABLED = "disabled";
    private static final String NO_PROVIDER_AVAILABLE_KEY = "no_provider_available";
    private static final String TOKEN_STORED_KEY = "token.stored";
    private static final ImageIcon TOKEN_STORED_ICON = SwingTools.createIcon("16/checkbox.png");
    /**
     * One reader instance is shared by every GUI instance; it is only used to list the OAuth
     * clients of a repository by name.
     */
    private static final RepositoryOauthClientReader REPO_OAUTH_READER = new RepositoryOauthClientReader();
    /**
     * Available OAuth provider types and their configurations.
     */
    final private Map<String, List<OauthClient>> availableOauthClients = new LinkedHashMap<>();
    /**
     * Cache tokens for connections. Path to JSON String.
     */
    final private Map<String, String> cachedTokens = new LinkedHashMap<>();
    /**
     * Current repository, necessary to get the available OAuth clients.
     */
    private Repository repo;
    /**
     * Current value provider configured by this GUI.
     */
    private ValueProvider currentValueProvider;
    /**
     * Parent dialog for the value provider GUI.
     */
    private JDialog parentDialog;
    /**
     * Container for other components.
     */
    private JPanel fullPanel;
    /**
     * Information about the current OAuth configuration.
     */
    private JComponent oauthInfoPanel;
    /**
     * Select the parent provider.
     */
    private JComboBox<OauthValueProvider> providerSelector;
    /**
     * Select the parent OAuth client configuration.
     */
    private JComboBox<OauthClient> connectionSelector;
    /**
     * Indicates the current token state.
     */
    private JLabel tokenInfo;
    /**
     * Action that triggers authentication.
     */
    private ResourceAction authAction;
    /**
     * Currently available connections.
     */
    private List<OauthClient> availableConnections = List.of();

    /**
     * Fields are set before calling the superclass, so that the edit-component hooks called while
     * the panel is built can read repo, currentValueProvider and parentDialog.
     */
    @Override
    public JComponent createConfigurationComponent(JDialog parent, ValueProvider provider, ConnectionInformation connection, boolean editMode) {
        this.repo = connection.getRepository();
        this.currentValueProvider = provider;
        this.parentDialog = parent;
        JComponent mainPanel = super.createConfigurationComponent(parent, provider, connection, editMode);
        JPanel combinedPanel = new JPanel();
        // Zero rows and one column stack children vertically with an 8 pixel gap, so the info
        // panel added later becomes a second row below the parameter form.
        combinedPanel.setLayout(new GridLayout(0, 1, 0, 8));
        combinedPanel.add(mainPanel);
        this.fullPanel = combinedPanel;
        // Must run after fullPanel is assigned, because the deferred swap adds the info panel to
        // fullPanel.
        updateOauthInfoPanel();
        return combinedPanel;
    }

    /**
     * OAuth providers get their parameter labels from a fixed connection type and group, falling
     * back to the raw parameter name when no translation exists.
     */
    @Override
    protected JLabel getLabelComponent(ValueProvider provider, ValueProviderParameter parameter) {
        if (!(provider instanceof OauthValueProvider)) {
            return super.getLabelComponent(provider, parameter);
        }
        return new JLabel(ConnectionI18N.getParameterName("oauth_providers:oauth_client", "basic", parameter.getName(), parameter.getName()));
    }

    /**
     * Tooltips use the same fixed connection type and group as the labels above, so both texts
     * stay consistent.
     */
    @Override
    protected JPanel addInformationIcon(JComponent parameterInputComponent, ValueProvider provider,
                                        String parameterName, JDialog parent) {
        if (!(provider instanceof OauthValueProvider)) {
            return super.addInformationIcon(parameterInputComponent, provider, parameterName, parent);
        }
        return AbstractConnectionGUI.addInformationIcon(parameterInputComponent,
                ConnectionI18N.getParameterTooltip("oauth_providers:oauth_client", "basic", parameterName, parameterName),
                parent);
    }

    @Override
    protected JComponent getEditComponent(ValueProviderParameter parameter, boolean editMode) {
        if (!editMode) {
            // On process designer: display selections as label
            if (parameter.getName().equals("oauth_provider_type")) {
                // The provider type can be null if none is registered.
                String providerType = parameter.getValue();
                if (providerType == null) {
                    return new JLabel(I18N.getGUILabel(I18N_OAUTH_PREFIX + NO_PROVIDER_AVAILABLE_KEY));
                }
                // Check whether the provider type is registered and don't include invalid provider types.
                if (OAuthProviderDiscovery.availableProviderTypes().contains(providerType)) {
                    // Known types are shown by their derived display name, e.g. a type ending in
                    // ".myProvider" shows as "MyProvider".
                    return new JLabel(getProviderDisplayName(providerType));
                } else {
                    // An unregistered type is still shown verbatim so the stored value stays
                    // visible; only a warning is logged.
                    LogService.getRoot().warning(
                            "Provider of type " + providerType + " is not registered");
                    return new JLabel(providerType);
                }
            } else {
                JComponent editComponent = super.getEditComponent(parameter, false);
                // The superclass builds the label in non-edit mode; it is enabled again so it is
                // not drawn greyed out.
                editComponent.setEnabled(true);
                return editComponent;
            }
        }

        JComponent component;
        // The parameter name decides which component is built; each selector registers listeners
        // on its own parameter model, and the selectors also read each other's combos, which are
        // null until the matching parameter has been built.
        switch (parameter.getName()) {
            case "oauth_provider_type" -> component = createProviderSelector(parameter);
            case "oauth_client_path" -> component = createConnectionSelector(parameter);
            case "oauth_credentials" -> component = createAuthenticator(parameter);
            default -> component = super.getEditComponent(parameter, true);
        }
        return component;
    }

    /**
     * Discovered types that fail to instantiate are dropped by the null filter rather than shown
     * as broken entries.
     */
    private JComponent createProviderSelector(ValueProviderParameter providerParam) {
        Vector<OauthValueProvider> providers = OAuthProviderDiscovery.availableProviderTypes().stream().
                map(OAuthProviderDiscovery::instantiateProvider).
                filter(Objects::nonNull).
                collect(Collectors.toCollection(Vector::new));
        // A leading null entry stands for "no provider"; the renderer shows it as the placeholder
        // text and the listener writes null to the parameter when it is chosen.
        providers.add(0, null);

        providerSelector = new JComboBox<>(providers);
        providerSelector.setRenderer(AdvancedCBRenderer.<OauthValueProvider>builder(this::getProviderDisplayName)
                .withNullDefault("-- select provider --")
                .build());
        // Preselection happens before the action listener is added, so restoring the stored value
        // does not write it back to the parameter.
        setSelectedProvider(providers, providerParam.getValue());
        // The combo is the source of truth for edits: each user selection is written as the
        // provider's type string into the parameter.
        providerSelector.addActionListener(e -> {
            OauthValueProvider selectedProvider = (OauthValueProvider) providerSelector.getSelectedItem();
            if (selectedProvider != null) {
                providerParam.setValue(selectedProvider.getType());
            } else {
                providerParam.setValue(null);
            }
        });

        // Init
        // Update provider map and selectable connections
        Map<String, List<OauthClient>> currentlyAvailable = getAvailableOauthClients();
        // The client map is reloaded from the repository each time the selector is built,
        // replacing entries from any earlier build.
        availableOauthClients.clear();
        availableOauthClients.putAll(currentlyAvailable);
        OauthValueProvider selectedProvider = (OauthValueProvider) providerSelector.getSelectedItem();
        if (selectedProvider != null) {
            // A provider type with no clients in the repository yields an empty connection list
            // rather than null.
            availableConnections = availableOauthClients.getOrDefault(selectedProvider.getType(),
                    List.of());
            // The connection combo only exists if the connection parameter was built first;
            // otherwise createConnectionSelector picks up availableConnections itself.
            if (connectionSelector != null) {
                setSelectableConnections();
            }
        }

        String providerType = providerParam.getValue();
        final JLabel simpleComp = new JLabel(providerType != null ? getProviderDisplayName(providerType) :
                I18N.getGUILabel(I18N_OAUTH_PREFIX + NO_PROVIDER_AVAILABLE_KEY));
        JComponent enabledWrapper = enabledWrapper(providerSelector,
                simpleComp,
                providerParam);
        // Model changes that come from the combo's own listener reach setSelectedProvider with an
        // already matching type and return early, so the combo and the model do not update each
        // other in a loop.
        if (providerParam instanceof ValueProviderParameterModel vppModel) {
            vppModel.valueProperty().addListener((o, oldValue, newValue) -> {
                String ov = oldValue;
                String nv = newValue;
                if (!Objects.equals(nv, ov)) {
                    // Refreshing the connection model also pushes a new connection value through
                    // the connection selector's "model" listener, which in turn updates the token
                    // and info panel.
                    setSelectedProvider(providers, nv);
                    availableConnections = availableOauthClients.getOrDefault(nv, List.of());
                    if (connectionSelector != null) {
                        setSelectableConnections();
                        updateOauthInfoPanel();
                    }
                    if (nv != null) {
                        simpleComp.setText(getProviderDisplayName(nv));
                    } else {
                        simpleComp.setText(I18N.getGUILabel(I18N_OAUTH_PREFIX + NO_PROVIDER_AVAILABLE_KEY));
                    }
                }
            });
        }
        return enabledWrapper;
    }

    /**
     * Selects the combo entry whose type equals providerType, or the null entry when providerType
     * is null, doing nothing when the selection already matches.
     */
    private void setSelectedProvider(List<OauthValueProvider> providers, String providerType) {
        OauthValueProvider selectedProvider = (OauthValueProvider) providerSelector.getSelectedItem();
        if (selectedProvider == null && providerType == null) {
            return;
        }
        if (providerType == null) {
            providerSelector.setSelectedItem(null);
            return;
        }
        if (selectedProvider != null && providerType.equals(selectedProvider.getType())) {
            return;
        }
        // Matching is by exact type string; the leading null entry is skipped.
        providers.stream().filter(p -> p != null && p.getType().equals(providerType))
                .findFirst()
                .ifPresent(providerSelector::setSelectedItem);
        // The warning fires only when the combo ends with no selection, e.g. a type absent from
        // the discovered list while nothing was selected before.
        if (providerSelector.getSelectedItem() == null) {
            LogService.getRoot()
                    .warning("Preselected provider not found among available providers: " + providerType);
        }
    }

    /**
     * The combo is created empty of listeners so that filling it from availableConnections and
     * preselecting the stored name do not yet write to the parameter.
     */
    private JComponent createConnectionSelector(ValueProviderParameter connectionParam) {
        connectionSelector = new JComboBox<>();
        connectionSelector.setRenderer(AdvancedCBRenderer.builder(OauthClient::getName).build());
        connectionSelector.setEditable(false);
        // A DefaultComboBoxModel built from a non-empty vector selects its first element, so a
        // fresh list preselects the first client until setSelectedConnection below overrides it.
        setSelectableConnections();

        String value = connectionParam.getValue();
        if (value != null) {
            setSelectedConnection(value);
        }

        Runnable updateSelectedConnection = () -> {
            OauthClient selectedConnection = (OauthClient) connectionSelector.getSelectedItem();
            if (selectedConnection != null) {
                connectionParam.setValue(selectedConnection.getName());
            } else {
                connectionParam.setValue(null);
            }
        };

        connectionSelector.addActionListener(e -> updateSelectedConnection.run());
        // JComboBox fires a "model" property change in setModel, so each refill of the list writes
        // the new selection, i.e. the first client name or null for an empty list, into the
        // parameter.
        connectionSelector.addPropertyChangeListener("model", evt -> updateSelectedConnection.run());

        ValueProviderParameter providerTypeParam = currentValueProvider.getParameterMap()
                .get("oauth_provider_type");
        if (providerTypeParam != null) {
            String providerType = providerTypeParam.getValue();
            // The connection parameter is only editable while a provider type is set; the enabled
            // flag drives the card switch in enabledWrapper.
            connectionParam.setEnabled(providerType != null);
            if (providerTypeParam instanceof ValueProviderParameterModel vppModel) {
                vppModel.valueProperty().addListener((o, oldValue, newValue) -> {
                    String ov = oldValue;
                    String nv = newValue;
                    if (!Objects.equals(nv, ov)) {
                        connectionParam.setEnabled(nv != null);
                    }
                });
            }
        }

        final JLabel simpleComp = new JLabel(connectionParam.getValue());
        JComponent enabledWrapper = enabledWrapper(connectionSelector,
                simpleComp,
                connectionParam);
        if (connectionParam instanceof ValueProviderParameterModel vppModel) {
            // Looked up once here; if the provider has no credentials parameter the token restore
            // below is skipped.
            ValueProviderParameter tokenParam = currentValueProvider.getParameterMap().get("oauth_credentials");
            vppModel.valueProperty().addListener((o, oldValue, newValue) -> {
                String ov = oldValue;
                String nv = newValue;
                if (!Objects.equals(nv, ov)) {
                    setSelectedConnection(nv);
                    updateOauthInfoPanel();
                    simpleComp.setText(nv);
                    if (tokenParam != null) {
                        // Switching connections restores that connection's cached token, or sets
                        // null when none was cached, which clears the token label via the
                        // credentials listener.
                        tokenParam.setValue(cachedTokens.get(nv));
                    }
                }
            });
        }
        return enabledWrapper;
    }

    /**
     * The combo gets a new model holding a copy of availableConnections, which also triggers the
     * "model" listener registered in createConnectionSelector.
     */
    private void setSelectableConnections() {
        DefaultComboBoxModel<OauthClient> model =
                new DefaultComboBoxModel<>(new Vector<>(availableConnections));
        connectionSelector.setModel(model);
    }

    /**
     * Resolves a connection name to the matching client in availableConnections and selects it, or
     * clears the selection.
     */
    private void setSelectedConnection(String connectionName) {
        // A null name clears an existing selection; with nothing selected the call is a no-op.
        if (connectionName == null && connectionSelector.getSelectedItem() != null) {
            connectionSelector.setSelectedItem(null);
            return;
        }
        if (connectionName == null) {
            return;
        }
        String providerType = null;
        Map<String, ValueProviderParameter> vpParams = currentValueProvider.getParameterMap();
        ValueProviderParameter param = vpParams.get("oauth_provider_type");
        if (param != null) {
            providerType = StringUtils.stripToNull(param.getValue());
        }
        // Without a provider type (missing, null or blank) no connection may stay selected.
        if (providerType == null) {
            connectionSelector.setSelectedItem(null);
            return;
        }
        // Names not found in the current list leave the combo with no selection instead of keeping
        // the previous client.
        connectionSelector.setSelectedItem(availableConnections.stream()
                .filter(Objects::nonNull)
                .filter(oc -> connectionName.equals(oc.getName()))
                .findFirst()
                .orElse(null));
    }

    /**
     * The token label starts as "stored" whenever the credentials parameter already holds a value,
     * before any listener is attached.
     */
    private JComponent createAuthenticator(ValueProviderParameter oauthParam) {
        tokenInfo = new JLabel();
        if (oauthParam.getValue() != null) {
            tokenInfo.setText(I18N.getGUILabel(I18N_OAUTH_PREFIX + TOKEN_STORED_KEY));
            tokenInfo.setIcon(TOKEN_STORED_ICON);
        }
        // Authentication needs both a provider and a client selected; otherwise the action
        // silently does nothing.
        authAction = new ResourceAction(I18N_OAUTH_PREFIX + "authenticate") {
            @Override
            protected void loggedActionPerformed(ActionEvent e) {
                OauthValueProvider selectedProvider =
                        (OauthValueProvider) providerSelector.getSelectedItem();
                if (selectedProvider == null) {
                    return;
                }
                OauthClient selectedConnection = (OauthClient) connectionSelector.getSelectedItem();
                if (selectedConnection == null) {
                    return;
                }
                Map<String, ConfigurationParameter> oauthParams =
                        new LinkedHashMap<>(selectedConnection.getConfigurationParameters());
                selectedProvider.setCPParameterMap(oauthParams);
                OAuthFlowDialog dialog = OAuthFlowDialog.getInstance(parentDialog, selectedProvider);
                dialog.setVisible(true);

                // Credentials are read once setVisible returns; a null result shows an error
                // dialog and leaves the stored token unchanged.
                TokenDto creds = dialog.getOauthCredentials();
                if (creds != null) {
                    oauthParam.setValue(creds.toJsonString());
                } else {
                    SwingTools.showMessageDialog(parentDialog, I18N_OAUTH_PREFIX + "error.no_credentials");
                }
            }
        };
        JButton authButton = new JButton(authAction);
        JPanel authPanel = new JPanel(new BorderLayout(50, 0));
        authPanel.add(tokenInfo, BorderLayout.CENTER);
        authPanel.add(authButton, BorderLayout.EAST);
        // The superclass's non-edit component is cast to JLabel, so it must be a label for the
        // credentials parameter.
        JLabel simpleComp = (JLabel) super.getEditComponent(oauthParam, false);
        simpleComp.setEnabled(true);

        JComponent enabledWrapper = enabledWrapper(authPanel,
                simpleComp,
                oauthParam);
        // Prefill the cache in case the provided token was cached before reloading the GUI
        String connectionName = getVPPValue(currentValueProvider, "oauth_client_path");
        if (connectionName != null) {
            String tokenValue = oauthParam.getValue();
            if (tokenValue != null) {
                cachedTokens.put(connectionName, tokenValue);
            }
        }
        if (oauthParam instanceof ValueProviderParameterModel vppModel) {
            vppModel.valueProperty().addListener((o, oldValue, newValue) -> {
                String ov = oldValue;
                String nv = newValue;
                // Each new non-null token is cached under the connection that is current at that
                // moment; a null token only resets the label and keeps the cache entry.
                if (!Objects.equals(nv, ov)) {
                    if (nv != null) {
                        tokenInfo.setText(I18N.getGUILabel(I18N_OAUTH_PREFIX + TOKEN_STORED_KEY));
                        tokenInfo.setIcon(TOKEN_STORED_ICON);
                        String currentConnection = getVPPValue(currentValueProvider, "oauth_client_path");
                        if (currentConnection != null) {
                            cachedTokens.put(currentConnection, nv);
                        }
                    } else {
                        tokenInfo.setText("");
                        tokenInfo.setIcon(null);
                    }
                }
            });
        }
        return enabledWrapper;
    }

    /**
     * The panel is built on the calling thread, while enabling the action, clearing the label and
     * swapping the panel are deferred to the Swing event thread.
     */
    private void updateOauthInfoPanel() {
        JComponent newPanel = createOauthInfoPanel();
        SwingTools.invokeLater(() -> {
            // Authentication is only possible while an info panel exists, which requires a
            // provider, a client and at least one displayable parameter.
            if (authAction != null) {
                authAction.setEnabled(newPanel != null);
            }
            if (tokenInfo != null && newPanel == null) {
                tokenInfo.setText("");
            }
            // The previous info panel is removed before the new one is added, so the outer grid
            // holds at most one info row.
            if (oauthInfoPanel != null) {
                fullPanel.remove(oauthInfoPanel);
            }
            oauthInfoPanel = newPanel;
            if (oauthInfoPanel != null) {
                fullPanel.add(oauthInfoPanel);
            }
            fullPanel.revalidate();
            fullPanel.repaint();
        });
    }

    /**
     * Returns a read-only form of the chosen client's visible parameters, or null when any
     * required piece is missing.
     */
    private JComponent createOauthInfoPanel() {
        OauthValueProvider selectedProvider;
        // In edit mode the combos are the source; in display mode the provider is instantiated
        // from the stored type string.
        if (providerSelector != null) {
            selectedProvider = (OauthValueProvider) providerSelector.getSelectedItem();
        } else {
            String providerType = getVPPValue(currentValueProvider, "oauth_provider_type");
            selectedProvider = OAuthProviderDiscovery.instantiateProvider(providerType);
        }
        if (selectedProvider == null) {
            return null;
        }

        Map<String, ConfigurationParameter> oauthParams = new LinkedHashMap<>();
        if (connectionSelector != null) {
            OauthClient selectedConnection = (OauthClient) connectionSelector.getSelectedItem();
            if (selectedConnection == null) {
                return null;
            }
            oauthParams.putAll(selectedConnection.getConfigurationParameters());
        } else {
            // Without combos the client's parameters are loaded from the repository, which
            // requires both a repository and a stored connection name.
            if (repo == null) {
                return null;
            }
            String connectionName = getVPPValue(currentValueProvider, "oauth_client_path");
            if (connectionName == null) {
                return null;
            }
            // The stored name is resolved relative to the repository's connections folder, e.g. a
            // name "myClient" reads "/Connections/myClient".
            oauthParams.putAll(CombinedOauthValueProviderHandler.getParametersFromConnectionPath(repo,
                    "/Connections/" + connectionName));
        }
        // Encrypted values are dropped and are not displayed; removing from values() removes the
        // whole entry from the map.
        oauthParams.values().removeIf(ConfigurationParameter::isEncrypted);
        // The provider type is already shown by the provider selector, so it is left out of the
        // info panel.
        oauthParams.remove("basic.provider_type");
        if (oauthParams.isEmpty()) {
            return null;
        }
        selectedProvider.setCPParameterMap(oauthParams);
        // A null connection and editMode false make the superclass render the client parameters as
        // a read-only form.
        return super.createConfigurationComponent(parentDialog, selectedProvider, null, false);
    }

    /**
     * Shows the edit component while the parameter is enabled and the label otherwise, switching
     * live when the model's enabled flag changes.
     */
    private JComponent enabledWrapper(JComponent enabledComp, JComponent disabledComp, ValueProviderParameter param) {
        CardLayout cardLayout = new CardLayout();
        JPanel panel = new JPanel(cardLayout);
        panel.add(enabledComp, ENABLED);
        panel.add(disabledComp, DISABLED);
        cardLayout.show(panel, param.isEnabled() ? ENABLED : DISABLED);
        if (param instanceof ValueProviderParameterModel vppModel) {
            // A null flag counts as disabled, the same as false.
            vppModel.enabledProperty().addListener((o, oldValue, newValue) -> {
                Boolean nv = newValue;
                if (nv != null && nv) {
                    cardLayout.show(panel, ENABLED);
                } else {
                    cardLayout.show(panel, DISABLED);
                }
            });
        }
        return panel;
    }

    /**
     * Returns all {@link OauthClient} that can be retrieved from the current repo. Returns an empty {@link Map} if there
     * is no repo.
     */
    private Map<String, List<OauthClient>> getAvailableOauthClients() {
        // Without a repository no clients can be listed, so every provider type gets an empty
        // connection list.
        if (repo == null) {
            return Map.of();
        }

        // The result is keyed by provider type, which is how the selectors look up the clients for
        // the chosen provider.
        return REPO_OAUTH_READER.getOAuthProviders(repo.getName());
    }

    /**
     * Gets the display name for a {@link OauthValueProvider}.
     *
     * @param provider the provider
     * @return the formatted display name, or {@code null} if the provider is {@code null}
     */
    private String getProviderDisplayName(OauthValueProvider provider) {
        if (provider == null) {
            return null;
        }
        String providerType = provider.getType();
        return getProviderDisplayName(providerType);
    }

    /**
     * Returns the parameter's value with surrounding whitespace stripped, or null when the
     * parameter is missing, null or blank, e.g. "  " becomes null.
     */
    private static String getVPPValue(ValueProvider provider, String parameterName) {
        ValueProviderParameter param =
                provider.getParameterMap().get(parameterName);
        if (param != null) {
            return StringUtils.stripToNull(param.getValue());
        }
        return null;
    }

    /**
     * Gets the display name for a {@link OauthValueProvider} based on its provider type string.
     * The uppercase display name is retrieved from the simple class name, which the provider type is expected to comprise.
     *
     * @param providerType the provider type string
     * @return the formatted display name, or the given provider type itself if it is blank
     */
    private static String getProviderDisplayName(String providerType) {
        if (StringUtils.isBlank(providerType)) {
            return providerType;
        }
        // Extract the simple class name from the fully qualified provider type. Use the whole type if it's not
        // a proper class name.
        int lastDot = providerType.lastIndexOf('.');
        // Example: "org.example.myProvider" has its last dot before "myProvider", giving
        // "MyProvider"; a type ending in a dot gives an empty name, which is returned as is.
        String name = lastDot >= 0 ? providerType.substring(lastDot + 1) : providerType;
        return name.isEmpty() ? name :
                Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

}
