package com.solrevex.extension.nosql.gui.cassandra;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.extension.nosql.configurable.cassandra.CassandraClusterConfigurator;
import com.solrevex.extension.nosql.gui.GUIUtils;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.ExtendedJComboBox;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.repository.RepositoryLocation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.commons.lang3.StringUtils;

/**
 * The graphical component for Cassandra {@link ConnectionInformation} objects.
 *
 * This is based on {@link com.solrevex.connection.gui.AbstractConnectionGUI}.
 *
 */
public class CassandraConnectionGUI extends AbstractConnectionGUI {

    private static final int BOTTOM_INSET = 12;
    private static final Dimension ENDPOINT_LIST_SIZE = new Dimension(200, 65);

    /**
     * first holds the label column and last the value column, which ends the row (REMAINDER). Both
     * are mutable and reused: GridBagLayout copies constraints on add, so every temporary change
     * below is reset right after the add.
     */
    private final GridBagConstraints first = new GridBagConstraints();
    private final GridBagConstraints last;
    private final String type;

    /**
     * Create a new instance from the given parameters.
     *
     * @param parent
     * 		the parent window
     * @param connection
     * 		the connection information
     * @param location
     * 		the repository item location
     * @param editable
     * 		if the object is editable
     */
    public CassandraConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location,
          boolean editable) {
        super(parent, connection, location, editable);
        first.fill = GridBagConstraints.BOTH;
        first.anchor = GridBagConstraints.NORTHWEST;
        // Cloned after fill and anchor are set so both share them. Each then gets its own Insets,
        // so later in-place inset changes do not leak between them.
        last = (GridBagConstraints) first.clone();
        first.insets = new Insets(0, 0, BOTTOM_INSET, 16);
        last.weightx = 1;
        last.insets = new Insets(0, 0, BOTTOM_INSET, 0);
        last.gridwidth = GridBagConstraints.REMAINDER;
        type = getConnectionModel().getType();
    }


    /**
     * Overwrite some behavior of {@link AbstractConnectionGUI#getInjectableParameters(ConnectionParameterGroupModel)}
     * to restrict the injectable parameters of the basic and authentication groups.
     *
     * @param group
     * 		the group to get the injectable parameters of
     * @return the injectable parameters for the {@code group}
     */
    @Override
    public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
        // In "basic", main_contact_point is not offered for injection. In "authentication",
        // uses_authentication is not offered. The parameter order given here is the order
        // returned.
        switch (group.getName()) {
            case "basic":
                return getParameters(group, "contact_points", "port", "keyspace");
            case "authentication":
                return getParameters(group, "username", "password");
            case "advanced":
            // "advanced" falls through to the default and exposes all parameters.
            default:
                // get all by default
                return super.getInjectableParameters(group);
        }
    }

    @Override
    protected JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
        switch (groupModel.getName()) {
            case "basic":
                return getBaseGroup(groupModel);
            case "authentication":
                return getAuthGroup(groupModel);
            case "advanced":
                return getAdvancedGroup(groupModel);
            // Null leaves the group to the superclass default rendering.
            default:
                // do not create a specific component
                return null;
        }
    }

    private JComponent getBaseGroup(ConnectionParameterGroupModel groupModel) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(DEFAULT_PANEL_BORDER);


        // COMPLEX HANDLING OF THE ENDPOINTS
        ConnectionParameterModel endpoint = groupModel.getParameter("main_contact_point");
        ConnectionParameterModel endpoints = groupModel.getParameter("contact_points");
        DefaultListModel<String> listModel = new DefaultListModel<>();
        // The list shows the main contact point first, followed by the comma-separated
        // contact_points, e.g. main "h1" and "h2,h3" give [h1, h2, h3]. Split parts are not
        // trimmed.
        if (StringUtils.isNotBlank(endpoint.getValue())) {
            listModel.addElement(endpoint.getValue());
        }
        if (StringUtils.isNotBlank(endpoints.getValue())) {
            for (String s : endpoints.getValue().split(",")) {
                listModel.addElement(s);
            }
        }


        // create the list showing the endpoints
        JList<String> endpointList = new JList<>(listModel);
        // create the text field to add a new entry to the list
        JTextField endpointField = new JTextField(20);
        // the list gets the view port to be scrollable and have a border around it
        JScrollPane endpointListScrollPane = new ExtendedJScrollPane(endpointList);
        endpointListScrollPane.setBackground(endpointList.getBackground());
        endpointListScrollPane.setBorder(BorderFactory.createLineBorder(Colors.TEXTFIELD_BORDER));
        endpointListScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        endpointList.setMinimumSize(ENDPOINT_LIST_SIZE);
        endpointListScrollPane.setPreferredSize(ENDPOINT_LIST_SIZE);

        // only add listener to the models when the parameter is editable
        if (endpoints.isEditable()) {
            // for keeping the value of the parameter / list in sync
            Runnable updateEndPoints = () -> {
                // With an empty list, the text still in the input field becomes the main endpoint,
                // so a typed but not added value is kept (see the focus listener).
                Object[] entries = listModel.toArray();
                Object mainEndpoint = entries.length > 0 ? entries[0] : endpointField.getText();

                // transfer the first list entry to the single main parameter
                endpoint.setValue(Objects.toString(mainEndpoint, "").trim());

                // transfer all subsequent entries as comma separated list
                StringJoiner joiner = new StringJoiner(",");
                // Entries from index 1 on are joined, e.g. [h1, h2, h3] gives main "h1" and
                // contact_points "h2,h3". A list of zero or one entries gives an empty
                // contact_points.
                for (int i = 1; i < entries.length; i++) {
                    Object entry = entries[i];
                    if (entry != null) {
                        joiner.add(entry.toString().trim());
                    }
                }
                endpoints.setValue(joiner.toString());
            };
            // add listener to the models
            endpointList.getModel().addListDataListener(new ListDataListener() {

                @Override
                public void intervalAdded(ListDataEvent e) {
                    updateEndPoints.run();

                }

                @Override
                public void intervalRemoved(ListDataEvent e) {
                    updateEndPoints.run();
                }

                @Override
                public void contentsChanged(ListDataEvent e) {
                    updateEndPoints.run();
                }
            });
            // Leaving the field writes its text back while the list is still empty.
            endpointField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    updateEndPoints.run();
                }
            });

            // adds a minimum size to display the complete text input
            endpointField.setMinimumSize(new Dimension(250, 10));

            // add button to add the entry to the list
            JButton addEndpoint = new JButton(new AddListEntryAction(endpointField, listModel));
            // Pressing Enter in the field runs the same action as the add button.
            endpointField.addActionListener(addEndpoint.getAction());

            // button to remove entries from the list
            JButton removeEndpoints = new JButton(new RemoveListEntriesAction(endpointList, listModel));

            // buttons to move entries up and down in list
            JButton moveEndpointsUp = new JButton(new MoveListEntriesAction(endpointList, listModel, true));
            JButton moveEndpointsDown = new JButton(new MoveListEntriesAction(endpointList, listModel, false));

            // panel holding the list control elements
            JPanel endpointsListControl = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets.right = 5;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.BOTH;

            // add the input field and add button next to each other
            endpointsListControl.add(endpointField, gbc);
            endpointsListControl.add(addEndpoint, gbc);
            // use overriding of the weight based on the layout to add a white space between the add and the move buttons
            gbc.weightx = 1.0;
            // An empty label with weight 1 takes all extra width, pushing the move and remove
            // buttons to the right.
            endpointsListControl.add(new JLabel(), gbc);
            // reset the weight again and add the remaining buttons
            gbc.weightx = 0.0;
            endpointsListControl.add(moveEndpointsUp, gbc);
            endpointsListControl.add(moveEndpointsDown, gbc);
            // The remove button gets its gap on the left instead of the right.
            gbc.insets.left = 5;
            gbc.insets.right = 0;
            endpointsListControl.add(removeEndpoints, gbc);

            // add the label first
            first.insets.bottom = 0;
            panel.add(new ConnectionParameterLabel(endpoints), first);
            first.insets.bottom = BOTTOM_INSET;
            last.insets.bottom = 6;
            // add the editable list to the second
            panel.add(AbstractConnectionGUI.addInformationIcon(
                            new InjectableComponentWrapper(endpointsListControl, endpoints), type, endpoints, getParentDialog()),
                    last);
            last.insets.bottom = BOTTOM_INSET;

            // add an empty placeholder in the label column next to the list
            first.insets.bottom = 0;
            panel.add(new JLabel(), first);
            first.insets.bottom = BOTTOM_INSET;

            // wrap the list in a panel to make the right inset work
            JPanel wrapper = new JPanel(new GridBagLayout());
            wrapper.add(endpointListScrollPane, last);
            // The right inset is saved so last returns to its previous value after the list row.
            int rightInset = last.insets.right;
            last.insets.right = 16;
            last.insets.bottom = 0;
            // add the List to the panel, with a fixed size
            panel.add(wrapper, last);
            last.insets.bottom = BOTTOM_INSET;
            last.insets.right = rightInset;
            // reset the visibility of the list based on injection
            endpoints.injectorNameProperty().addListener(e -> {
                endpointListScrollPane.setVisible(!endpoints.isInjected());
                panel.revalidate();
                panel.repaint();
            });
            // Applies the same visibility rule for the initial state, before any change.
            endpointListScrollPane.setVisible(!endpoints.isInjected());

        } else {
            // add a border and the label next to an empty panel
            endpointList.setBackground(panel.getBackground());
            endpointListScrollPane.setBackground(panel.getBackground());
            // Every selection attempt is turned into a cleared selection, so the read-only list
            // never shows a selected entry.
            endpointList.setSelectionModel(new DefaultListSelectionModel() {
                @Override
                public void setSelectionInterval(int index0, int index1) {
                    super.setSelectionInterval(-1, -1);
                }
            });
            JLabel label = new ConnectionParameterLabel(endpoints);

            JPanel labelWrapper = new JPanel(new BorderLayout());
            labelWrapper.add(label, BorderLayout.NORTH);
            labelWrapper.add(new JPanel(), BorderLayout.CENTER);

            panel.add(labelWrapper, first);

            // add a panel with an information icon (see AbstractConnectionGUI)
            JPanel icon = AbstractConnectionGUI.addInformationIcon(new JPanel(), type, endpoints, getParentDialog());

            JPanel iconWrapper = new JPanel(new BorderLayout());
            iconWrapper.add(icon, BorderLayout.NORTH);
            iconWrapper.add(new JPanel(), BorderLayout.CENTER);

            JPanel wrapperEast = new JPanel(new BorderLayout());
            wrapperEast.add(new InjectableComponentWrapper(endpointListScrollPane, endpoints), BorderLayout.CENTER);
            wrapperEast.add(iconWrapper, BorderLayout.EAST);

            panel.add(wrapperEast, last);
        }

        // Then add the port and the keyspace as text fields

        String[] parameters = {
                "port", "keyspace"
        };
        for (String group : parameters) {
            ConnectionParameterModel param = groupModel.getParameter(group);
            panel.add(new ConnectionParameterLabel(param), first);
            panel.add(createTextField(param), last);
        }
        // A vertical filler in the label column takes the remaining height so the rows stay at the
        // top. weighty is reset so later components are not stretched.
        first.weighty = 1;
        first.fill = GridBagConstraints.VERTICAL;
        panel.add(new JLabel(), first);
        first.weighty = 0;
        first.fill = GridBagConstraints.BOTH;

        // return the panel
        return panel;
    }

    private JComponent getAuthGroup(ConnectionParameterGroupModel groupModel) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(DEFAULT_PANEL_BORDER);

        ConnectionParameterModel useCredentials = groupModel.getParameter("uses_authentication");
        ConnectionParameterModel userName = groupModel.getParameter("username");
        ConnectionParameterModel password = groupModel.getParameter("password");

        // With authentication off, the credentials are cleared before the listener is attached, so
        // clearing them here does not rewrite uses_authentication. Afterwards uses_authentication
        // follows whether the username is non-empty.
        if (!Boolean.parseBoolean(useCredentials.getValue())) {
            userName.setValue("");
            password.setValue("");
        }
        // hook up username to set the value of useCredentials
        userName.valueProperty().addListener((observable, oldValue, newValue) ->
                useCredentials.setValue(String.valueOf(StringUtils.isNotEmpty(newValue))));

        for (ConnectionParameterModel param : new ConnectionParameterModel[]{userName, password}) {
            // using addStar here to emphasize that the fields are optional
            panel.add(GUIUtils.addStar(new ConnectionParameterLabel(param)), first);
            panel.add(createTextField(param), last);
        }
        // Explains the asterisks on the labels. The last argument is the fallback text if no
        // translation exists.
        JLabel overwrittenLabel = new JLabel(ConnectionI18N.getParameterName(type, "optional", "hint", "* might be optional"));
        overwrittenLabel.setFont(overwrittenLabel.getFont().deriveFont(Font.ITALIC).deriveFont(9f));
        panel.add(overwrittenLabel, last);

        // add filling element to the left group after the parameters
        first.weighty = 1;
        first.fill = GridBagConstraints.VERTICAL;
        panel.add(new JLabel(), first);
        first.weighty = 0;
        first.fill = GridBagConstraints.BOTH;


        return panel;
    }


    private JComponent getAdvancedGroup(ConnectionParameterGroupModel groupModel) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(DEFAULT_PANEL_BORDER);


        ConnectionParameterModel useSSL = groupModel.getParameter("use_ssl");
        JCheckBox checkBox = new ConnectionParameterCheckBox(useSSL);
        checkBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 4));
        JLabel placeholder = new ConnectionParameterLabel(useSSL);
        panel.add(new InjectableComponentWrapper(checkBox, placeholder, useSSL), first);
        // The value column holds an empty label only to carry the information icon for use_ssl.
        panel.add(addInformationIcon(new InjectableComponentWrapper(new JLabel(), useSSL), type,
                useSSL, getParentDialog()), last);


        ConnectionParameterModel compression = groupModel.getParameter("compression");
        panel.add(new ConnectionParameterLabel(compression), first);
        JComponent component;
        if (compression.isEditable()) {
            JComboBox<String> compBox = new ExtendedJComboBox<>(CassandraClusterConfigurator.COMPRESSION_CATEGORIES);
            // The listener is registered before the initial selection, so selecting the stored
            // value also writes it back. A null value becomes "no compression".
            compBox.addActionListener(l -> compression.setValue(Objects.toString(compBox.getSelectedItem(), "no compression")));
            compBox.setSelectedItem(Objects.toString(compression.getValue(), "no compression"));
            component = compBox;
        } else {
            // A read-only compression value is shown as plain text.
            component = new JLabel(compression.getValue());
        }
        panel.add(addInformationIcon(
                new InjectableComponentWrapper(component, compression), type, compression, getParentDialog()), last);


        ConnectionParameterModel concurrency = groupModel.getParameter("concurrency");
        panel.add(new ConnectionParameterLabel(concurrency), first);
        panel.add(createTextField(concurrency), last);

        // fill up the last column
        first.weighty = 1;
        first.fill = GridBagConstraints.VERTICAL;
        panel.add(new JLabel(), first);
        first.weighty = 0;
        first.fill = GridBagConstraints.BOTH;

        return panel;
    }


    /**
     * Creates a {@link ConnectionParameterTextField} for the given parameter, decorated with an information icon.
     *
     * @param param
     * 		the model to create the component from
     * @return the {@link ConnectionParameterTextField}
     */
    private JComponent createTextField(ConnectionParameterModel param) {
        // uses AbstractConnectionGUI.addInformationIcon as well
        return AbstractConnectionGUI.addInformationIcon(new ConnectionParameterTextField(param), type, param, getParentDialog());
    }


    /**
     * Returns the models in the order of the given names.
     */
    private static List<ConnectionParameterModel> getParameters(ConnectionParameterGroupModel group, String... parameterNames) {
        return Stream.of(parameterNames).map(group::getParameter).collect(Collectors.toList());
    }

}
