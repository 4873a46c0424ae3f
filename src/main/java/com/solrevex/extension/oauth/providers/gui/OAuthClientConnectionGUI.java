/*
 * Edits an OAuth client connection with a provider combo box placed above the "basic" group's
 * parameters, and keeps the "oauth_client" group out of the displayed groups. The constructor
 * decides once whether the stored configuration lacks a provider_type value, and makes sure the
 * basic group has a provider_type parameter. Choosing a provider first passes equality and
 * throttle checks, then replaces the basic group's parameters with the new provider's definitions,
 * then rebuilds the panel later on the Swing event thread. The internalUpdate flag keeps
 * code-driven combo selections from starting that path. orderedParameters hides provider_type and
 * the provider's hidden names from the generic parameter list.
 */
package com.solrevex.extension.oauth.providers.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameterGroup;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.oauth.provider.OauthValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.extension.oauth.providers.utils.OAuthClientSupport;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Simplified GUI: user selects provider type at top; provider parameters shown below.
 */
public class OAuthClientConnectionGUI extends DefaultConnectionGUI {

    /**
     * First combo entry, shown when no provider is chosen; the action listener ignores it.
     */
    public static final String PLACEHOLDER = "-- select provider --";

    private static final String OAUTH_GROUP = "oauth_client";
    /**
     * Minimum gap between two accepted provider changes; a change within 150 ms of the last
     * accepted one is dropped.
     */
    private static final long SELECTION_THROTTLE_MS = 150;

    /**
     * Set while the code itself changes the combo selection, so listener and change handling
     * return at once.
     */
    private volatile boolean internalUpdate = false;
    private volatile long lastSelectionMillis = 0;
    /**
     * Panel and group model from the last getComponentForGroup call for "basic", kept so
     * rebuildPanel can redraw the same panel in place.
     */
    private JPanel oauthGroupPanel;
    private ConnectionParameterGroupModel currentOAuthGroupModel;

    /**
     * True when, at construction, no non-empty provider_type value was found; together with
     * editability it decides whether the combo is enabled.
     */
    private final boolean isNewConnection;

    public OAuthClientConnectionGUI(final Window parent, final ConnectionInformation connection,
                                    final RepositoryLocation location, final boolean editable) {
        super(parent, connection, location, editable);
        this.isNewConnection = determineIsNewConnection(connection);
        ensureProviderTypeExists();
    }

    private boolean determineIsNewConnection(ConnectionInformation connection) {
        try {
            // Yields true when the configuration is null, has no groups, holds no provider_type
            // parameter, or its first non-null value is empty; for example, a stored value ""
            // counts as new.
            return Optional.ofNullable(connection.getConfiguration())
                .map(ConnectionConfiguration::getKeys)
                .filter(keys -> !keys.isEmpty())
                .flatMap(this::findProviderTypeValue)
                .filter(value -> !value.isEmpty())
                .isEmpty();
        } catch (Exception e) {
            LogService.getRoot().log(Level.FINE,
                    () -> "OAuthClientConnectionGUI: Could not read existing provider: " + e.getMessage());
            // Any failure while reading is treated as a new connection, which lets an editable
            // dialog offer provider selection.
            return true;
        }
    }

    /**
     * Searches every group, not only "basic", and skips null groups and null parameter lists; the
     * first non-null provider_type value in group order wins.
     */
    private Optional<String> findProviderTypeValue(List<ConfigurationParameterGroup> groups) {
        return groups.stream()
            .filter(Objects::nonNull)
            .flatMap(group -> Optional.ofNullable(group.getParameters()).stream()
                .flatMap(Collection::stream))
            .filter(p -> "provider_type".equals(p.getName()))
            .map(ValueProviderParameter::getValue)
            .filter(Objects::nonNull)
            .findFirst();
    }

    private void ensureProviderTypeExists() {
        boolean providerTypeExists = connectionModel.getParameterGroups().stream()
            .filter(g -> "basic".equals(g.getName()))
            .flatMap(g -> g.getParameters().stream())
            .anyMatch(p -> "provider_type".equals(p.getName()));

        if (!providerTypeExists) {
            // Adds provider_type with a null value, so later lookups find the parameter even for a
            // blank connection.
            connectionModel.addOrSetParameter("basic",
                    "provider_type", null, false, null, true);
        }
    }

    @Override
    protected List<ConnectionParameterGroupModel> getDisplayedGroups() {
        return super.getDisplayedGroups().stream()
                .filter(group -> !"oauth_client".equals(group.getName()))
                .toList();
    }

    /**
     * No parameters are offered for injection, whatever the group.
     */
    public List<ConnectionParameterModel> getInjectableParameters(final ConnectionParameterGroupModel groupModel) {
        return Collections.emptyList();
    }

    /**
     * Empty body, so this builds no sources tab.
     */
    protected void addSourcesTab() {}

    protected void addInjectableTab(final ConnectionParameterGroupModel groupModel, final JComponent injectableGroup) {
        super.addInjectableTab(groupModel, injectableGroup, false);
    }

    @Override
    public JComponent getComponentForGroup(final ConnectionParameterGroupModel groupModel,
                                           final ConnectionModel connectionModel1) {

        // Only the basic group gets the custom panel; each call replaces the stored panel and
        // model used by later rebuilds.
        if ("basic".equals(groupModel.getName())) {
            currentOAuthGroupModel = groupModel;
            oauthGroupPanel = new JPanel();
            buildOAuthPanel(oauthGroupPanel, groupModel, connectionModel1);
            return oauthGroupPanel;
        }

        return super.getComponentForGroup(groupModel, connectionModel1);
    }

    private void buildOAuthPanel(final JPanel panel, final ConnectionParameterGroupModel groupModel,
                                 final ConnectionModel connectionModel1) {
        // Clearing first lets a rebuild reuse the panel without stacking duplicate rows.
        panel.removeAll();
        panel.setLayout(new GridBagLayout());

        // All rows share column 0; gridy gives the selector row 0, the parameters row 1 and the
        // glue row 2, which alone takes extra vertical space.
        GridBagConstraints gbc = createBaseConstraints();

        // Provider type selector at top
        JComponent providerSelector = buildProviderSelector(connectionModel1);
        panel.add(providerSelector, gbc);
        gbc.gridy++;

        // Provider-specific parameters below
        panel.add(super.combinedGroupComponent(connectionModel1, groupModel), gbc);
        gbc.gridy++;

        // Filler
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        panel.add(Box.createVerticalGlue(), gbc);

        panel.revalidate();
        panel.repaint();
    }

    private GridBagConstraints createBaseConstraints() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(15, 32, 5, 32);
        return gbc;
    }

    private JComponent buildProviderSelector(final ConnectionModel connectionModel1) {
        // The items array holds the placeholder, then one display name per type in the same order;
        // types ["x.y.github"] give ["-- select provider --", "Github"].
        final List<String> providerTypes = OAuthClientSupport.getAvailableOauthProviderTypes();

        final String[] items = new String[providerTypes.size() + 1];
        items[0] = PLACEHOLDER;
        for (int i = 0; i < providerTypes.size(); i++) {
            items[i + 1] = getProviderDisplayName(providerTypes.get(i));
        }

        final JComboBox<String> providerComboBox = new JComboBox<>(items);

        // Get current provider type and set selection
        final String currentTypeValue = Optional
            .ofNullable(connectionModel1.getParameter("basic",
                "provider_type"))
            .map(ConnectionParameterModel::getValue)
            .orElse(null);

        if (currentTypeValue != null) {
            // A stored type whose display name is not in the list leaves the uneditable combo's
            // selection unchanged, as JComboBox does for unknown items.
            setProviderSelection(providerComboBox, getProviderDisplayName(currentTypeValue));
        } else {
            detectAndSetProvider(providerComboBox, connectionModel1, providerTypes);
        }

        // Receives the stored type, which stays null here even when detection just set one;
        // detectAndSetProvider already called this with the detected type.
        OAuthClientSupport.ensureProviderPlaceholdersInModel(connectionModel1, currentTypeValue);

        final JPanel header = new JPanel(new BorderLayout());
        final JPanel leftAlignedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        leftAlignedPanel.add(new JLabel(I18N.getGUILabel("connection.oauth.provider.label") + ":"));
        leftAlignedPanel.add(Box.createHorizontalStrut(5));

        final boolean canSelectProvider = connectionModel1.isEditable() && isNewConnection;
        providerComboBox.setEnabled(canSelectProvider);

        leftAlignedPanel.add(providerComboBox);
        header.add(leftAlignedPanel, BorderLayout.WEST);

        providerComboBox.addActionListener(e -> {
            if (internalUpdate) {
                return;
            }
            final String selectedDisplayName = (String) providerComboBox.getSelectedItem();
            // Maps the display name back to the first type that produces it, so two types with the
            // same last segment always resolve to the first.
            if (selectedDisplayName != null && !PLACEHOLDER.equals(selectedDisplayName)) {
                providerTypes.stream()
                    .filter(type -> getProviderDisplayName(type).equals(selectedDisplayName))
                    .findFirst()
                    .ifPresent(selectedType -> handleProviderChange(selectedType, connectionModel1));
            }
        });

        return header;
    }

    private void setProviderSelection(final JComboBox<String> comboBox, final String displayName) {
        internalUpdate = true;
        try {
            comboBox.setSelectedItem(displayName);
        } finally {
            internalUpdate = false;
        }
    }

    private void detectAndSetProvider(final JComboBox<String> comboBox, final ConnectionModel connectionModel1,
                                      final List<String> providerTypes) {
        final String detected = OAuthClientSupport.detectBestProviderForModel(connectionModel1);
        // A detected type is used only if it is among the available types; it is then written to
        // provider_type and selected without firing change handling.
        if (detected != null && providerTypes.contains(detected)) {
            OAuthClientSupport.ensureProviderPlaceholdersInModel(connectionModel1, detected);
            connectionModel1.addOrSetParameter("basic",
                    "provider_type", detected, false, null, true);
            setProviderSelection(comboBox, getProviderDisplayName(detected));
        } else {
            comboBox.setSelectedItem(PLACEHOLDER);
        }
    }

    /**
     * Keeps the text after the last dot and upper-cases its first letter: "a.b.myAuth" gives
     * "MyAuth", "plain" gives "Plain", "a.b." gives "", and null or "" come back unchanged.
     */
    private String getProviderDisplayName(final String providerType) {
        if (providerType == null || providerType.isEmpty()) {
            return providerType;
        }

        final int lastDot = providerType.lastIndexOf('.');
        final String name = lastDot >= 0 ? providerType.substring(lastDot + 1) : providerType;

        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private void handleProviderChange(final String selectedType, final ConnectionModel connectionModel1) {
        if (shouldSkipProviderChange(selectedType)) {
            return;
        }

        try {
            // Parameters are updated before the rebuild so the redrawn panel shows the new
            // provider's fields.
            updateProviderParameters(selectedType, connectionModel1);
            rebuildPanel();
        } catch (final Exception ex) {
            LogService.getRoot().log(Level.WARNING,
                    () -> "OAuthClientConnectionGUI: error changing provider: " + ex.getMessage());
        }
    }

    private boolean shouldSkipProviderChange(final String selectedType) {
        if (internalUpdate || selectedType == null || selectedType.trim().isEmpty()) {
            return true;
        }

        // Reads the inherited connectionModel, not the model passed to the caller.
        final String oldProvider = Optional
            .ofNullable(connectionModel.getParameter("basic", "provider_type"))
            .map(ConnectionParameterModel::getValue)
            .orElse(null);

        if (selectedType.equals(oldProvider)) {
            return true;
        }

        final long now = System.currentTimeMillis();
        // Example: accepted at t=1000, a change at t=1100 is dropped (100 < 150) and does not move
        // the timestamp, while one at t=1160 passes.
        if (now - lastSelectionMillis < SELECTION_THROTTLE_MS) {
            LogService.getRoot().log(Level.FINE, "OAuthClientConnectionGUI: selection throttled");
            return true;
        }

        lastSelectionMillis = now;
        return false;
    }

    private void updateProviderParameters(final String selectedType, final ConnectionModel connectionModel1) {
        final OauthValueProvider provider = OAuthProviderDiscovery.instantiateProvider(selectedType);
        // If the provider cannot be created, the old parameters are still removed and none are
        // added.
        List<ValueProviderParameter> newParams = List.of();
        if (provider != null) {
            newParams = provider.getParameterDefinition();
        }

        // Names are taken before provider_type is written and exclude it, so the removal loop
        // keeps the newly set type.
        final List<String> currentParamNames = getCurrentParameterNames(connectionModel1);

        connectionModel1.addOrSetParameter("basic",
                "provider_type", selectedType, false, null, true);

        currentParamNames.forEach(name -> connectionModel1.removeParameter("basic", name));

        newParams.forEach(vp -> connectionModel1.addOrSetParameter(
                "basic",
                vp.getName(),
                vp.getValue(),
                vp.isEncrypted(),
                null,
                true));
    }

    private List<String> getCurrentParameterNames(final ConnectionModel connectionModel1) {
        // Only the first group named "basic" is read; with none, nothing is removed.
        return connectionModel1.getParameterGroups().stream()
            .filter(g -> "basic".equals(g.getName()))
            .findFirst()
            .map(g -> g.getParameters().stream()
                .map(ConnectionParameterModel::getName)
                .filter(name -> !"provider_type".equals(name))
                .toList())
            .orElse(Collections.emptyList());
    }

    private void rebuildPanel() {
        // Nothing is rebuilt until a basic panel exists; the rebuild is queued with invokeLater
        // and uses the inherited connectionModel.
        Optional.ofNullable(oauthGroupPanel)
            .filter(panel -> currentOAuthGroupModel != null)
            .ifPresent(panel -> SwingUtilities.invokeLater(
                () -> buildOAuthPanel(panel, currentOAuthGroupModel, connectionModel)));
    }

    @Override
    protected List<ConnectionParameterModel> orderedParameters(final ConnectionParameterGroupModel groupModel) {
        if (!"basic".equals(groupModel.getName())) {
            return super.orderedParameters(groupModel);
        }

        // In the basic group, provider_type is hidden because the combo shows it, along with any
        // names the current provider reports as hidden.
        final List<String> excludedParams = buildExcludedParametersList();

        return groupModel.getParameters().stream()
            .filter(p -> !excludedParams.contains(p.getName()))
            .toList();
    }

    private List<String> buildExcludedParametersList() {
        final List<String> excludedParams = new ArrayList<>();
        excludedParams.add("provider_type");

        // A provider is instantiated on every call; without a non-empty type, or if none is
        // created, only provider_type is excluded.
        getProviderType()
            .map(OAuthProviderDiscovery::instantiateProvider)
            .map(OauthValueProvider::getHiddenParameterNames)
            .ifPresent(excludedParams::addAll);

        return excludedParams;
    }

    private Optional<String> getProviderType() {
        return Optional.ofNullable(connectionModel.getParameter("basic", "provider_type"))
            .map(ConnectionParameterModel::getValue)
            .filter(value -> !value.isEmpty());
    }

    @Override
    public ConnectionInformation getConnection() {
        try {
            // Keyboard focus is cleared before the connection is read; any exception from this is
            // ignored and reading goes on.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        } catch (Exception ignored) {}
        return super.getConnection();
    }
}
