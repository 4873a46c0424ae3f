package com.solrevex.extension.jdbc.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.UXFineGrainedConfigurationParameter;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionMultipleChoicePanel;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.components.InjectedParameterPlaceholderLabel;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.gui.model.ValueProviderParameterModel;
import com.solrevex.connection.oauth.provider.OAuthProviderDiscovery;
import com.solrevex.connection.oauth.provider.OauthValueProvider;
import com.solrevex.connection.valueprovider.ValueProviderParameter;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.extension.jdbc.connection.JDBCTools;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.autocomplete.AutoCompleteComboBoxAddition;
import com.solrevex.repository.PersistentContentMapperStore;
import com.solrevex.tools.DateTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.IOException;
import java.net.URL;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The advanced group items panels
 */
class JDBCAdvancedTab extends JPanel {

    private final JScrollPane scrollPane;
    private final transient ConnectionModel model;
    private final transient ConnectionParameterGroupModel advancedGroupModel;
    private final transient ConnectionParameterGroupModel jdbcPropertiesGroupModel;
    private final JPanel rowOuterPanel;
    private final transient Supplier<ConnectionInformation> connectionSupplier;
    private final transient AdvancedKeyModel keyModel;
    /**
     * Filled on the Swing thread and read by findProperty under its lock.
     */
    private final transient List<DriverPropertyInfo> availableProperties = Collections.synchronizedList(new ArrayList<>());
    /**
     * Backs every key combo box. It is cleared and refilled on the Swing thread whenever driver
     * properties are reloaded.
     */
    private final Vector<String> availableKeys;
    private final transient ChangeListener<String> injectionListener;
    private final transient ValueProviderParameterModel oauthProviderTypeParam;

    /**
     * Oauth provider special parameters are presented as advanced properties in UI but they are actual parameters
     * for the connection without a UI. These parameters should be sent to value provider as properties
     * to do the magic. This set is used to hold the explicitly added parameters from OAuth providers as properties.
     */
    private final Set<String> oauthOriginatedParameterNames = new HashSet<>();

    /**
     * Persistent store key for the table types last reported by the driver, stored per connection
     * location.
     */
    private static final String STORED_TABLE_TYPES_KEY = "availableTableTypes";
    /**
     * Fallback choices until the driver reports its own table types.
     */
    private static final String DEFAULT_TABLE_TYPES = "TABLE,VIEW,SYSTEM TABLE,GLOBAL TEMPORARY,LOCAL TEMPORARY,ALIAS,SYNONYM";


    /**
     * Creates the advanced tab with properties
     *
     * @param parent
     * 		the parent dialog
     * @param model
     * 		the connection model
     * @param connectionSupplier
     * 		the connectionSupplier for reading the advanced properties from the jdbc driver
     */
    JDBCAdvancedTab(final JDialog parent, final ConnectionModel model, final Supplier<ConnectionInformation> connectionSupplier) {
        super(new BorderLayout());
        this.model = model;
        advancedGroupModel = model.getOrCreateParameterGroup("jdbc_advanced");
        jdbcPropertiesGroupModel = model.getOrCreateParameterGroup("jdbc_properties");
        this.connectionSupplier = connectionSupplier;
        keyModel = new AdvancedKeyModel();
        availableKeys = new Vector<>();
        ChangeListener<String> updateAvailablePropertiesListener = (observable, oldValue, newValue) -> updateAvailableProperties();
        injectionListener = (observable, oldValue, newValue) -> updateRows();

        String type = JDBCConnectionHandler.INSTANCE.getType();
        final JPanel rootPanel = new JPanel(new GridBagLayout());
        rootPanel.setBorder(AbstractConnectionGUI.DEFAULT_PANEL_BORDER);

        oauthProviderTypeParam = JDBCConnectionGUI.getOauthVPP(model, "oauth_provider_type");

        // Needs oauthProviderTypeParam and injectionListener assigned first, because both are used
        // while filling the keys.
        fillKeyModel();

        // add listener to update the available properties for display in combobox
        StringProperty driverProperty = model.getParameter("jdbc_driver", "driver_class").valueProperty();
        // Any change to the driver class, host, port or URL starts a new background query for
        // driver properties.
        driverProperty.addListener(updateAvailablePropertiesListener);
        model.getParameter("db_config", "host").valueProperty().addListener(updateAvailablePropertiesListener);
        model.getParameter("db_config", "port").valueProperty().addListener(updateAvailablePropertiesListener);
        model.getParameter("db_config", "URL").valueProperty().addListener(updateAvailablePropertiesListener);

        if (oauthProviderTypeParam != null) {
            oauthProviderTypeParam.valueProperty().addListener((observable, oldValue, newValue) -> {
                // Only an actual provider change swaps the OAuth-specific rows.
                if (!Objects.equals(oldValue, newValue)) {
                    refreshAdvancedParameters(newValue);
                }
            });
        }

        GridBagConstraints gbc = new GridBagConstraints();
        JPanel advancedInnerPanel = new JPanel(new GridBagLayout());

        ConnectionParameterModel autoCommitParam = getOrCreateAdvancedParameterModel("autocommit", String.valueOf(true));
        ConnectionParameterModel timeZoneParam = getOrCreateAdvancedParameterModel("timezone", JDBCConnectionHandler.UNSET_TIMEZONE);

        ConnectionParameterModel fetchSizeParam = getOrCreateAdvancedParameterModel("fetchSize", "");

        ConnectionParameterModel cataloguesParam = getOrCreateAdvancedParameterModel("catalogues", "");

        ConnectionParameterModel schemataParam = getOrCreateAdvancedParameterModel("schemes", "");
        ConnectionParameterModel tablesParam = getOrCreateAdvancedParameterModel("tables", "");

        // Unlike the other fields this starts as null, not "", when the parameter does not exist
        // yet.
        ConnectionParameterModel tableTypesParam = getOrCreateAdvancedParameterModel("tableTypes", null);

        GridBagConstraints innerGBC = new GridBagConstraints();
        innerGBC.insets = new Insets(0, 0, 10, 8);
        innerGBC.gridx = 0;
        innerGBC.gridy = 0;
        innerGBC.fill = GridBagConstraints.HORIZONTAL;
        advancedInnerPanel.add(AbstractConnectionGUI.visibilityWrapper(new ConnectionParameterLabel(timeZoneParam), timeZoneParam), innerGBC);
        innerGBC.weightx = 1;
        innerGBC.gridx++;

        // The unset marker is placed first, ahead of all real time zone IDs.
        String[] allTimeZones = ArrayUtils.addFirst(DateTools.INSTANCE.getAllTimeZoneIDs(), JDBCConnectionHandler.UNSET_TIMEZONE);
        JComponent timeZoneComponent;
        if (model.isEditable()) {
            timeZoneComponent = InjectableComponentWrapper.getInjectableCombobox(timeZoneParam, allTimeZones, "UTC");
        } else {
            timeZoneComponent = new InjectableComponentWrapper(new ConnectionParameterTextField(timeZoneParam), timeZoneParam);
        }
        advancedInnerPanel.add(AbstractConnectionGUI.visibilityWrapper(AbstractConnectionGUI.addInformationIcon(timeZoneComponent, type, timeZoneParam, parent), timeZoneParam), innerGBC);

        innerGBC.gridx = 0;
        innerGBC.weightx = 0;
        innerGBC.gridy++;
        advancedInnerPanel.add(new ConnectionParameterCheckBox(autoCommitParam), innerGBC);
        innerGBC.weightx = 1;
        innerGBC.gridx++;
        advancedInnerPanel.add(AbstractConnectionGUI.addInformationIcon(new JPanel(), type, autoCommitParam, parent), innerGBC);

        innerGBC.gridx = 0;
        innerGBC.weightx = 0;
        innerGBC.gridy++;
        advancedInnerPanel.add(new ConnectionParameterLabel(fetchSizeParam), innerGBC);
        innerGBC.weightx = 1;
        innerGBC.gridx++;
        JComponent fetchSizeComp = new InjectableComponentWrapper(new ConnectionParameterTextField(fetchSizeParam), fetchSizeParam);
        advancedInnerPanel.add(AbstractConnectionGUI.addInformationIcon(fetchSizeComp, type, fetchSizeParam, parent), innerGBC);

        innerGBC.gridx = 0;
        innerGBC.weightx = 0;
        innerGBC.gridy++;
        advancedInnerPanel.add(new ConnectionParameterLabel(cataloguesParam), innerGBC);
        innerGBC.weightx = 1;
        innerGBC.gridx++;
        JComponent cataloguesComp = new InjectableComponentWrapper(new ConnectionParameterTextField(cataloguesParam), cataloguesParam);
        advancedInnerPanel.add(AbstractConnectionGUI.addInformationIcon(cataloguesComp, type, cataloguesParam, parent), innerGBC);

        innerGBC.gridx = 0;
        innerGBC.weightx = 0;
        innerGBC.gridy++;
        advancedInnerPanel.add(new ConnectionParameterLabel(schemataParam), innerGBC);
        innerGBC.weightx = 1;
        innerGBC.gridx++;
        JComponent schemataComp = new InjectableComponentWrapper(new ConnectionParameterTextField(schemataParam), schemataParam);
        advancedInnerPanel.add(AbstractConnectionGUI.addInformationIcon(schemataComp, type, schemataParam, parent), innerGBC);

        innerGBC.gridx = 0;
        innerGBC.weightx = 0;
        innerGBC.gridy++;
        advancedInnerPanel.add(new ConnectionParameterLabel(tablesParam), innerGBC);
        innerGBC.weightx = 1;
        innerGBC.gridx++;
        JComponent tablesComp = new InjectableComponentWrapper(new ConnectionParameterTextField(tablesParam), tablesParam);
        advancedInnerPanel.add(AbstractConnectionGUI.addInformationIcon(tablesComp, type, tablesParam, parent), innerGBC);

        innerGBC.gridx = 0;
        innerGBC.weightx = 0;
        innerGBC.gridy++;
        advancedInnerPanel.add(new ConnectionParameterLabel(tableTypesParam), innerGBC);
        innerGBC.weightx = 1;
        innerGBC.gridx++;

        // if editable, show a panel with checkboxes to select the types to query. otherwise just show a text field with the stored value;
        JComponent tableTypesComponent;
        if (model.isEditable()) {
            String availableTableTypes = DEFAULT_TABLE_TYPES;
            try {
                // A stored list from an earlier driver query takes precedence over the defaults. A
                // read failure keeps the defaults.
                String storedTableTypes = PersistentContentMapperStore.INSTANCE.retrieve(STORED_TABLE_TYPES_KEY, model.getLocation());
                if (storedTableTypes != null) {
                    availableTableTypes = storedTableTypes;
                }
            } catch (IOException ignore) {

            }

            // The choices live in a transient model property keyed "allTableTypes", which the
            // background query later overwrites.
            tableTypesComponent = new ConnectionMultipleChoicePanel("connection.parameter.advanced.table_types",
                    model.getOrCreateTransientProperty("allTableTypes", availableTableTypes), tableTypesParam);
        } else {
            tableTypesComponent = new ConnectionParameterTextField(tableTypesParam);

        }
        advancedInnerPanel.add(AbstractConnectionGUI.addInformationIcon(tableTypesComponent, type, tableTypesParam, parent), innerGBC);


        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 2, 0);
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JPanel advancedPanel = new JPanel(new BorderLayout());
        advancedPanel.add(advancedInnerPanel, BorderLayout.CENTER);
        if (model.isEditable()) {
            // Only editable mode adds this 30 pixel strut on the right, and only there do rows
            // carry a remove button.
            advancedPanel.add(Box.createHorizontalStrut(30), BorderLayout.EAST);
        }

        rootPanel.add(advancedPanel, gbc);

        // add a new panel that will hold one row for each entry
        rowOuterPanel = new JPanel(new GridBagLayout());
        gbc.gridy++;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;

        // Rebuilding is deferred to the Swing thread, so the rows appear after the panel has been
        // added below.
        updateRows();

        rootPanel.add(rowOuterPanel, gbc);

        if (model.isEditable()) {
            // Driver properties are only queried in editable mode, where they feed the key combo
            // boxes.
            updateAvailableProperties();

            gbc.gridy++;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.WEST;

            // add button to add a new row
            rootPanel.add(new JButton(new ResourceAction(true, "connection.parameter.jdbc_connectors.jdbc.jdbc_config.add") {

                @Override
                protected void loggedActionPerformed(ActionEvent e) {
                    keyModel.addNewAdvancedKey();
                    fireStructureChanged();

                    // scroll pane to the button at the end
                    scrollPane.getViewport().scrollRectToVisible(new Rectangle(1, rootPanel.getHeight() + 50, 1, 1));
                }
            }), gbc);
        }

        scrollPane = new ExtendedJScrollPane(rootPanel);
        scrollPane.setBorder(null);

        add(scrollPane, BorderLayout.CENTER);
    }


    private ConnectionParameterModel getOrCreateAdvancedParameterModel(final String paramName, final String defaultValue) {
        ConnectionParameterModel paramModel = advancedGroupModel.getParameter(paramName);
        if (paramModel == null) {
            // A missing parameter is created with the given default and then read back, since the
            // add call does not return the model.
            advancedGroupModel.addOrSetParameter(paramName, defaultValue, false, null, true);
            paramModel = advancedGroupModel.getParameter(paramName);
        }
        return paramModel;
    }

    /**
     * Reads provider's special parameters, if any, and adds them to advanced keys model. Might also migrate an
     * existing advanced key into a special, non-editable parameter. Essentially prepares advanced parameters
     * for the given provider.
     *
     * @param nextProviderType the value of provider type that will be used to extract advanced parameters
     */
    private void refreshAdvancedParameters(final String nextProviderType) {
        List<UXFineGrainedConfigurationParameter> nextAdvancedKeys = getOAuthProviderAdvancedParameters(nextProviderType);
        Set<String> nextAdvancedKeyNames = nextAdvancedKeys.stream().map(ValueProviderParameter::getName).collect(Collectors.toSet());
        // before adding new special parameter keys, remove the existing ones from advanced keys and jdbc parameters
        Set<String> staleOauthParams = new HashSet<>(oauthOriginatedParameterNames);
        staleOauthParams.removeAll(nextAdvancedKeyNames);
        for (String paramName : staleOauthParams) {
            removeOauthParameter(paramName);
        }
        // The keys are rebuilt from the remaining jdbc_properties parameters plus the new
        // provider's parameters. This way a parameter kept by removeOauthParameter reappears as a
        // plain row.
        keyModel.keys.clear();
        fillKeyModel();
        updateRows();
    }

    private void removeOauthParameter(final String paramName) {
        ConnectionParameterModel param = jdbcPropertiesGroupModel.getParameter(paramName);
        if (param != null) {
            // This still searches the key list from before the refresh, because the keys are
            // cleared only after all stale parameters are handled.
            AdvancedKey advancedKey = keyModel.getAdvancedKeys().stream().filter(k -> k.getKey().equals(paramName)).findFirst().orElse(null);
            // An editable key with a non-blank value survives as an ordinary property by dropping
            // its injector. Anything else is removed along with its injection listener.
            if (advancedKey != null && advancedKey.editable && StringUtils.isNotBlank(param.getValue())) {
                // this advanced property is no more a special oauth property, but it is editable and has a given value.
                // transfer it into advanced properties by removing parameter injection
                // model is already cleared at this point, so just remove parameter injection
                param.setInjectorName(null);
            } else {
                // this advanced property is no more a special oauth property, and either it is not editable
                // or it has no given value. It is safe to remove both the model key and the parameter itself
                param.injectorNameProperty().removeListener(injectionListener);
                jdbcPropertiesGroupModel.removeParameter(paramName);
            }
        }
        // The name leaves the OAuth set in both branches, so fillKeyModel no longer treats it as
        // stale.
        oauthOriginatedParameterNames.remove(paramName);
    }

    /**
     * Fills the key model with advanced keys and listens to injector changes.
     */
    private void fillKeyModel() {
        List<UXFineGrainedConfigurationParameter> oauthAdvancedParams = getOAuthProviderAdvancedParameters();
        Set<String> oauthParamNames = oauthAdvancedParams.stream().map(ValueProviderParameter::getName).collect(Collectors.toSet());
        for (ConnectionParameterModel parameter : jdbcPropertiesGroupModel.getParameters()) {
            // A name still tracked as OAuth-originated but not declared by the current provider is
            // left out of the rows.
            if (oauthOriginatedParameterNames.contains(parameter.getName()) && !oauthParamNames.contains(parameter.getName())) {
                continue; // this is a stale param, skip it
            }
            keyModel.addAdvancedKey(parameter);
            parameter.injectorNameProperty().removeListener(injectionListener);
            parameter.injectorNameProperty().addListener(injectionListener);
        }
        for (UXFineGrainedConfigurationParameter specialParam : oauthAdvancedParams) {
            // Recorded before the existence check, so the parameter is tracked as OAuth-originated
            // even if it already existed.
            oauthOriginatedParameterNames.add(specialParam.getName());

            ConnectionParameterModel existingParam = jdbcPropertiesGroupModel.getParameter(specialParam.getName());
            if (existingParam == null) {
                // the oauth parameter does not exist yet (possible for existing connections)
                jdbcPropertiesGroupModel.addOrSetParameter(specialParam);
                ConnectionParameterModel newParam = jdbcPropertiesGroupModel.getParameter(specialParam.getName());
                if (newParam != null) {
                    newParam.injectorNameProperty().addListener(injectionListener);
                }
                keyModel.addAdvancedKey(specialParam);
            } else if (keyModel.getAdvancedKeys().stream().noneMatch(k -> k.getKey().equals(specialParam.getName()))) {
                // a model key does not exist although the parameter does
                // just add relevant advanced key
                keyModel.addAdvancedKey(specialParam);
            } else {
                // kind of unexpected, it should not be the expected path. A model key exists together with the parameter.
                // just update the existing key (if possible) so that we could render it in UI properly
                keyModel.getAdvancedKeys().stream()
                        .filter(k -> k.getKey().equals(specialParam.getName()))
                        .findFirst().ifPresent(k -> {
                            // Only the injector and the flags are refreshed. The key's value stays
                            // as the user left it.
                            k.setInjectorName(specialParam.getInjectorName());
                            k.setEditable(specialParam.isEditable());
                            k.setRequired(specialParam.isRequired());
                        });
            }
        }
    }

    /**
     * Returns the advanced parameters of the currently selected OAuth provider type, or an empty list if there are
     * none.
     */
    private List<UXFineGrainedConfigurationParameter> getOAuthProviderAdvancedParameters() {
        List<UXFineGrainedConfigurationParameter> specialParams = null;
        if (oauthProviderTypeParam != null) {
            specialParams = getOAuthProviderAdvancedParameters(oauthProviderTypeParam.getValue());
        }
        // Never returns null, so callers can stream the result directly.
        return specialParams != null ? specialParams : List.of();
    }

    private List<UXFineGrainedConfigurationParameter> getOAuthProviderAdvancedParameters(final String providerType) {
        OauthValueProvider provider = OAuthProviderDiscovery.instantiateProvider(providerType);
        List<UXFineGrainedConfigurationParameter> specialParams = null;
        if (provider != null) {
            specialParams = provider.getAdvancedParameters();
        }
        // A null provider or null parameter list both yield an empty list.
        return specialParams != null ? specialParams : List.of();
    }

    /**
     * Updates the key/value combo/text fields
     */
    private void updateRows() {
        // Runs on the Swing thread, so listeners and the background property query can call this
        // safely. Rows are rebuilt from scratch each time, and the old row components and their
        // listeners are dropped with them.
        SwingTools.invokeLater(() -> {

            rowOuterPanel.removeAll();

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 0, 5, 0);

            // Each row's listeners capture its index i. The indices stay valid only while no key
            // is added or removed without a rebuild, so every structural change has to go through
            // fireStructureChanged.
            for (int i = 0; i < keyModel.getSize(); i++) {
                AdvancedKey advancedKey = keyModel.getAdvancedKey(i);
                JPanel pane = createRow(i, advancedKey);
                rowOuterPanel.add(pane, gbc);
                gbc.gridy++;
            }

            // add glue at bottom
            gbc.gridy++;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.VERTICAL;
            rowOuterPanel.add(new JLabel(), gbc);

            rowOuterPanel.revalidate();
            rowOuterPanel.repaint();
        });
    }


    /**
     * Creates one row to add to {@link #rowOuterPanel}
     */
    private JPanel createRow(final int index, final AdvancedKey advancedKey) {
        String key = advancedKey.getKey();
        String value = advancedKey.getValue();
        boolean encrypted = advancedKey.isEncrypted();
        boolean enabled = advancedKey.isEnabled();

        // create containing panel with a grid bag layout, for the grid and the remove button
        JPanel rowPanel = new JPanel(new GridBagLayout());

        // create grid panel that will host key / & values
        JPanel innerRowPanel = new JPanel(new GridLayout(1, 2, 10, 0));

        // this is the text field or password field with the value text to reuse in both editable and non-editable mode.
        // use SwingTool's setPrompt only in #createEditableKeyComp to avoid overwritable values
        JTextField valueField = encrypted ? new JPasswordField(15) : new JTextField(15);
        // The text is set before createEditableValueComp attaches its document listener, so
        // filling the field does not write back into the model.
        valueField.setText(advancedKey.getValue());
        // Disabled keys and read-only connections get a field the user cannot edit.
        valueField.setEnabled(model.isEditable() && enabled);

        final JComponent keyComp;
        if (model.isEditable() && advancedKey.isEditable()) {
            keyComp = createEditableKeyComp(index, key, valueField);
        } else {
            keyComp = new JLabel(key);
        }
        innerRowPanel.add(keyComp);

        ConnectionParameterModel parameter = findParameterModel(key);
        // Injected parameters show a placeholder instead of their value, in both editable and
        // read-only mode.
        if (parameter != null && parameter.isInjected()) {
            innerRowPanel.add(new InjectedParameterPlaceholderLabel(parameter), parameter);
        } else {
            final JComponent valComp;
            if (model.isEditable() && advancedKey.isEditable()) {
                valComp = createEditableValueComp(index, valueField);
            } else {
                if (parameter != null && parameter.isEncrypted()) {
                    // Encrypted values are masked with one '*' per character, so "secret" shows as
                    // "******". A null value shows as empty.
                    char[] replacement = new char[value != null ? value.length() : 0];
                    Arrays.fill(replacement, '*');
                    value = new String(replacement);
                }
                valComp = new JLabel(value);
            }
            innerRowPanel.add(valComp);
        }

        // add the grid panel to the containing panel
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(innerRowPanel, gbc);

        if (model.isEditable()) {

            gbc.gridx++;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(0, 10, 0, 0);

            // add "-" button
            JButton deleteButton = new JButton(new ResourceAction(false, "connection.parameter.jdbc_connectors.jdbc.jdbc_config.remove") {
                @Override
                protected void loggedActionPerformed(ActionEvent e) {
                    // The parameter is looked up and removed by the key at this index before the
                    // key itself is removed. After that, fireStructureChanged rebuilds the rows so
                    // the following indices shift down by one.
                    removeParameterIfExists(keyModel.getAdvancedKey(index).getKey());
                    keyModel.removeAdvancedKey(index);
                    fireStructureChanged();
                }
            });
            deleteButton.setContentAreaFilled(false);
            deleteButton.setBorderPainted(false);
            // Non-editable and required keys keep their row, because their remove action is
            // disabled.
            deleteButton.getAction().setEnabled(advancedKey.isEditable() && !advancedKey.isRequired());
            rowPanel.add(deleteButton, gbc);
        }

        return rowPanel;
    }

    /**
     * Creates the JComponent holding the key selection. The resulting panel is not resizing. This is because
     * the advanced keys panel is inside a scrollpane, so the horizontal resizing is not supported.
     *
     * @param index
     * 		the row index associated with the {@link AdvancedKey} element in the model
     * @param key
     * 		the key to prepopulate as selected item in combobox
     * @param valueField
     * 		the value field to prompt hint for the same
     * @return the panel holding the combobox that indexes the key into the underlying model when selection is changed.
     */
    private JComponent createEditableKeyComp(final int index, final String key, final JTextField valueField) {
        final JComboBox<String> keyComboBox = createKeyComboBox(key);
        keyComboBox.addItemListener(e -> {
            // Changing the selection fires both DESELECTED for the old item and SELECTED for the
            // new one. Only the new selection is handled.
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            String oldKey = keyModel.getAdvancedKey(index).getKey();
            String newName = (String) e.getItem();
            if (!oldKey.equals(newName)) {
                // The parameter under the old name is dropped first. fireContentChanged then
                // recreates it under the new name with the row's current value. The row is not
                // rebuilt here, so the index stays valid.
                removeParameterIfExists(keyModel.getAdvancedKey(index).getKey());
                keyModel.setKey(index, newName);
                fireContentChanged();
                updateTooltip(keyComboBox, findProperty(newName));
                DriverPropertyInfo info = findProperty(newName);
                String defaultValue = info != null ? info.value : null;
                if (defaultValue != null) {
                    // The driver default is shown only as a prompt. It is never written into the
                    // field or the model.
                    SwingTools.setPrompt(defaultValue, valueField);
                }
            }
        });
        updateTooltip(keyComboBox, findProperty(key));
        JPanel comboPanel = new JPanel(new GridBagLayout());
        // With a fixed width of 300 pixels and the combo box's own height, long property names do
        // not widen the row.
        comboPanel.setPreferredSize(new Dimension(300, keyComboBox.getPreferredSize().height));
        GridBagConstraints innerGbc = new GridBagConstraints();
        innerGbc.gridx = 0;
        innerGbc.gridy = 0;
        innerGbc.weightx = 1.0;
        innerGbc.fill = GridBagConstraints.HORIZONTAL;
        comboPanel.add(keyComboBox, innerGbc);
        return comboPanel;
    }

    /**
     * Creates the JComponent holding the text area for value edition. The added document listener sets the new value
     * in the underlying model element at given {@code index}.
     *
     * @param index
     * 		the row index associated with the {@link AdvancedKey} element in the model
     * @param valueField
     * 		the value field to listen the changes on the same
     * @return the valueField as it is, it just holds the document listener to index the current value into the underling model.
     */
    private JComponent createEditableValueComp(final int index, final JTextField valueField) {
        valueField.setToolTipText(I18N.getGUILabel("connection.jdbc_connectors.advanced_property.value.tip"));
        valueField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                updateValue();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                updateValue();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                updateValue();
            }

            private void updateValue() {
                String newValue = valueField.getText();
                String existingValue = keyModel.getAdvancedKey(index).getValue();
                // A null stored value always counts as a change. Equal text is ignored so that no
                // redundant model updates are pushed.
                if (existingValue == null || !existingValue.equals(newValue)) {
                    keyModel.setValue(index, newValue);
                    fireContentChanged();
                }
            }
        });
        return valueField;
    }

    private void updateTooltip(final JComboBox<String> comboBox, final DriverPropertyInfo info) {
        if (info != null) {
            if (info.description != null) {
                comboBox.setToolTipText(info.description);
            } else {
                // lets set a hint at least
                comboBox.setToolTipText(I18N.getGUILabel("connection.jdbc_connectors.advanced_property.key.tip"));
            }
        }
    }

    /**
     * Creates the combo box with all given available keys
     *
     * @param defaultValue
     * 		the default value to set (if not null)
     * @return the editable combo box
     */
    private JComboBox<String> createKeyComboBox(final String defaultValue) {
        final JComboBox<String> comboBox = new JComboBox<>(availableKeys);
        comboBox.setEnabled(model.isEditable());
        new AutoCompleteComboBoxAddition(comboBox);
        if (defaultValue != null) {
            // The initial selection happens before createEditableKeyComp attaches its item
            // listener, so it never triggers a rename.
            comboBox.setSelectedItem(defaultValue);
        }
        return comboBox;
    }

    /**
     * Should be fired whenever advanced keys are added/removed.
     */
    private void fireStructureChanged() {
        // The rows are rebuilt before syncing, and both steps read the same key list.
        updateRows();
        fireContentChanged();
    }

    /**
     * Should be fired whenever the value entered.
     */
    private void fireContentChanged() {

        for (AdvancedKey advancedKey : keyModel.getAdvancedKeys()) {
            // Fresh rows have an empty key. They reach the parameter model only once a non-blank
            // name is chosen.
            if (StringUtils.trimToNull(advancedKey.getKey()) == null) {
                continue;
            }
            ConnectionParameterModel existingParameter = findParameterModel(advancedKey.getKey());
            if (existingParameter == null) {
                // New parameters take their encryption, injector and enabled state from the row.
                // For existing parameters only the value is synced.
                jdbcPropertiesGroupModel.addOrSetParameter(advancedKey.getKey(),
                        advancedKey.getValue(),
                        advancedKey.encrypted, advancedKey.injectorName, advancedKey.enabled);
                jdbcPropertiesGroupModel.getParameter(advancedKey.getKey()).injectorNameProperty().addListener(injectionListener);
            } else {
                existingParameter.setValue(advancedKey.getValue());
            }
        }

    }

    /**
     * Removes the parameter with the given key from the jdbc parameters if it exists.
     *
     * @param key
     * 		the key to remove.
     */
    private void removeParameterIfExists(final String key) {
        ConnectionParameterModel toBeRemovedParam = jdbcPropertiesGroupModel.getParameter(key);
        if (toBeRemovedParam != null) {
            // The listener is detached first, so later changes on the removed parameter do not
            // trigger row rebuilds.
            toBeRemovedParam.injectorNameProperty().removeListener(injectionListener);
            jdbcPropertiesGroupModel.removeParameter(toBeRemovedParam.getName());
        }
    }

    /**
     * Looks up the property info for the given property key
     *
     * @param key
     * 		the property name (aka key)
     * @return the property info or null if not found / available
     */
    private DriverPropertyInfo findProperty(final String key) {
        DriverPropertyInfo found;
        synchronized (availableProperties) {
            // Iterating a synchronized list requires holding its lock. The key must not be null.
            found = availableProperties.stream().filter(info -> key.equals(info.name)).findFirst().orElse(null);
        }
        return found;
    }

    private ConnectionParameterModel findParameterModel(final String key) {
        return jdbcPropertiesGroupModel.getParameter(key);
    }


    /**
     * Tries to use the jdbc driver stored at the given locations to query the driver for the available advanced properties.
     */
    private void updateAvailableProperties() {
        // create a background thread to avoid blocking the GUI thread
        new ProgressThread("connection.jdbc_connectors.update_jdbc_properties") {
            @Override
            public void run() {

                String driverClassName = model.getParameter("jdbc_driver", "driver_class").getValue();

                // Without a driver class neither the properties nor the table types are queried.
                if (StringUtils.trimToNull(driverClassName) == null) {
                    return;
                }

                // Library paths that cannot be turned into URLs are logged and dropped, and the
                // query runs with the rest.
                URL[] urls = model.getLibraryFiles().stream().filter(Objects::nonNull).map(path -> {
                            try {
                                return path.toUri().toURL();
                            } catch (Exception e1) {
                                LogService.getRoot().log(Level.WARNING, "Cannot get available JDBC driver properties, unexpected error.", e1);
                                return null;
                            }
                        }).filter(Objects::nonNull)
                        .toArray(URL[]::new);

                // A disabled URL parameter means the manual URL is in use. The injected map uses
                // "group.parameter" names.
                boolean customUrl = !model.getParameter("db_config", "URL").isEnabled();
                Map<String, String> parameterMap = ValueProviderHandlerRegistry.getInstance().injectValues(connectionSupplier.get(), null, false);
                String finalUrl;
                if (customUrl) {
                    finalUrl = parameterMap.get("db_config.manual_url");
                } else {
                    finalUrl = parameterMap.get("db_config.URL");
                }

                // skip URLs that are empty, still contain unresolved injections or consist of the prefix only
                boolean urlUsable = StringUtils.trimToNull(finalUrl) != null
                        && !finalUrl.contains("%{")
                        && finalUrl.length() > "jdbc:".length();

                if (urlUsable) {
                    try {
                        DriverPropertyInfo[] advancedProperties = JDBCTools.getAdvancedProperties(urls, driverClassName, finalUrl, getCurrentlyDefinedProperties());
                        // The lists are swapped on the Swing thread while this background thread
                        // waits, so the combo boxes never see a half-filled list.
                        SwingTools.invokeAndWait(() -> {
                            availableKeys.clear();
                            availableProperties.clear();
                            availableProperties.addAll(Arrays.asList(advancedProperties));
                            for (DriverPropertyInfo info : advancedProperties) {
                                availableKeys.add(info.name);
                            }
                            // Sorting ignores case, so "ssl", "Password", "user" becomes
                            // "Password", "ssl", "user".
                            availableKeys.sort(String::compareToIgnoreCase);
                            updateRows();
                        });
                    } catch (Exception e) {
                        // On failure the previous key list and property infos stay in place.
                        LogService.getRoot().log(Level.FINE, "Cannot get available JDBC driver properties.", e);
                    }
                }

                try {
                    ConnectionInformation connectionInformation = connectionSupplier.get();
                    if (urlUsable && connectionInformation != null) {
                        // This opens a real database connection, and only when the URL passed the
                        // same usability check.
                        try (DatabaseHandler databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(null, connectionInformation);
                             ResultSet tableTypes = databaseHandler.getConnection().getMetaData().getTableTypes()) {
                            StringBuilder sb = new StringBuilder();
                            while (tableTypes.next()) {
                                // The table type names are joined with commas, for example
                                // "TABLE,VIEW".
                                if (!sb.isEmpty()) {
                                    sb.append(',');
                                }
                                sb.append(tableTypes.getString(1));
                            }
                            // This is the same transient property the table-type checkbox panel
                            // was built from, so setting it refreshes the choices.
                            StringProperty availableTableTypes = model.getOrCreateTransientProperty("allTableTypes", DEFAULT_TABLE_TYPES);
                            String content = sb.toString();
                            availableTableTypes.setValue(content);
                            // Persisted per connection location so the next dialog opening starts
                            // with these types instead of the defaults.
                            PersistentContentMapperStore.INSTANCE.store(STORED_TABLE_TYPES_KEY, content, model.getLocation());
                        } catch (IOException e) {
                            LogService.getRoot().log(Level.WARNING, e.getMessage(), e);
                        }
                    }
                } catch (SQLException e) {
                    LogService.getRoot().log(Level.FINE, e.getMessage(), e);
                }

            }
        }.start();
    }

    private Properties getCurrentlyDefinedProperties() {
        Properties p = new Properties();
        for (ConnectionParameterModel parameter : model.getParameterGroup("jdbc_properties").getParameters()) {
            // Properties rejects null values, so an unset parameter is passed to the driver as "".
            p.put(parameter.getName(), Optional.ofNullable(parameter.getValue()).orElse(""));
        }
        return p;
    }


    /**
     * utility method for advanced tab and JDBC connection handler, returns the parameter models that are used in the
     * advanced tab.
     *
     * @param model
     * 		the model to get the parameter model for
     * @return a list of parameter models
     */
    static List<ConnectionParameterModel> getUsedParameters(final ConnectionModel model) {
        ArrayList<ConnectionParameterModel> injectableParameters = new ArrayList<>();

        ConnectionParameterModel timeZoneParameter = model.getParameter("jdbc_advanced", "timezone");
        // The time zone counts only when enabled. The other advanced fields are always included.
        if (timeZoneParameter.isEnabled()) {
            injectableParameters.add(timeZoneParameter);
        }
        injectableParameters.add(model.getParameter("jdbc_advanced", "fetchSize"));

        injectableParameters.add(model.getParameter("jdbc_advanced", "catalogues"));
        injectableParameters.add(model.getParameter("jdbc_advanced", "schemes"));
        injectableParameters.add(model.getParameter("jdbc_advanced", "tables"));
        injectableParameters.add(model.getParameter("jdbc_advanced", "tableTypes"));

        // Includes every jdbc_properties parameter, OAuth-originated ones too.
        injectableParameters.addAll(model.getParameterGroup("jdbc_properties").getParameters());
        return injectableParameters;
    }

    /**
     * The state of one row in the property list: name, value and flags. Rows from user additions
     * and generic parameters are editable and not required, while OAuth ones carry the provider's
     * flags.
     */
    private static final class AdvancedKey {

        private String key;
        private String value;
        private boolean encrypted;
        private boolean enabled;
        private String injectorName;

        private boolean editable = true;

        private boolean required = false;

        private AdvancedKey(final String key, final String value, final boolean encrypted, final boolean enabled, final String injectorName, final boolean editable, final boolean required) {
            this.key = key;
            this.value = value;
            this.encrypted = encrypted;
            this.enabled = enabled;
            this.injectorName = injectorName;
            this.editable = editable;
            this.required = required;
        }

        private String getKey() {
            return key;
        }

        private void setKey(final String key) {
            this.key = key;
        }

        private String getValue() {
            return value;
        }

        private void setValue(final String value) {
            this.value = value;
        }

        private boolean isEncrypted() {
            return encrypted;
        }

        private boolean isEnabled() {
            return enabled;
        }

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public String getInjectorName() {
            return injectorName;
        }

        public void setInjectorName(String injectorName) {
            this.injectorName = injectorName;
        }
    }

    /**
     * Ordered row keys. A key's list index is its row index in the panel and in the listeners that
     * rows capture.
     */
    private static class AdvancedKeyModel {

        private final List<AdvancedKey> keys = Collections.synchronizedList(new ArrayList<>());

        private List<AdvancedKey> getAdvancedKeys() {
            synchronized (keys) {
                // Returns a copy so callers can iterate without holding the lock. The index-based
                // methods are not atomic with getSize.
                return new ArrayList<>(keys);
            }
        }

        private int getSize() {
            return keys.size();
        }

        private AdvancedKey getAdvancedKey(final int index) {
            return keys.get(index);
        }

        private void addNewAdvancedKey() {
            addNewAdvancedKey(false);
        }

        private void addNewAdvancedKey(final boolean encrypted) {
            // A new row has an empty key and value, and is enabled, editable and not required.
            addAdvancedKey("", "", encrypted, true, null, true, false);
        }

        private void addAdvancedKey(final ConfigurationParameter parameter) {
            addAdvancedKey(parameter.getName(), parameter.getValue(), parameter.isEncrypted(),
                    parameter.isEnabled(), parameter.getInjectorName(), true, false);
        }

        private void addAdvancedKey(final UXFineGrainedConfigurationParameter parameter) {
            addAdvancedKey(parameter.getName(), parameter.getValue(), parameter.isEncrypted(),
                    parameter.isEnabled(), parameter.getInjectorName(), parameter.isEditable(), parameter.isRequired());
        }

        private void addAdvancedKey(final String key, final String value, final boolean encrypted, final boolean enabled, final String injectorName, final boolean editable, final boolean required) {
            keys.add(new AdvancedKey(key, value, encrypted, enabled, injectorName, editable, required));
        }

        private void removeAdvancedKey(final int index) {
            keys.remove(index);
        }

        private void setKey(final int index, final String key) {
            keys.get(index).setKey(key);
        }

        private void setValue(final int index, final String value) {
            keys.get(index).setValue(value);
        }
    }
}
