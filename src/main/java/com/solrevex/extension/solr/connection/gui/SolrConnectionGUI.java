/*
 * Builds the custom Swing form for the "basic" parameter group of a connection: a server URL
 * field, an authentication checkbox, and user and password fields. The user and password rows stay
 * hidden until the authentication flag is true or injected. JavaFX property listeners on the
 * parameter models drive this visibility, so the form follows model changes without polling. Every
 * other group returns null and falls back to the default form.
 */
package com.solrevex.extension.solr.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterCheckBox;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javafx.beans.value.ChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class SolrConnectionGUI extends AbstractConnectionGUI {

    /**
     * All arguments are passed unchanged to the base class; this class adds only the layout of the
     * basic group.
     */
    public SolrConnectionGUI(final Window parent, final ConnectionInformation connection, final RepositoryLocation location, final boolean editable) {
        super(parent, connection, location, editable);
    }

    @Override
    public JComponent getComponentForGroup(final ConnectionParameterGroupModel group, final ConnectionModel connectionModel) {
        if (!"basic".equals(group.getName())) {
            // all information is in the "basic" group, so we only have a custom gui there and fall back on the default for every other group
            return null;
        }
        final String type = connectionModel.getType();
        // The outer panel is a single column: the parameter grid sits in the first row, inset 15
        // pixels from the top and 32 from each side.
        final JPanel panel = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridx = 0;
        gbc.insets = new Insets(15, 32, 0, 32);

        // Labels go in column 0 and fields in column 1, and only column 1 takes extra width; each
        // parameter adds one left/right pair, 12 pixels below the previous pair.
        final JPanel components = new JPanel(new GridBagLayout());
        final GridBagConstraints left = new GridBagConstraints();
        final GridBagConstraints right = new GridBagConstraints();
        right.weightx = 1.0d;
        left.insets = new Insets(0, 0, 12, 16);
        left.fill = GridBagConstraints.HORIZONTAL;
        right.fill = GridBagConstraints.HORIZONTAL;
        right.insets = new Insets(0, 0, 12, 0);
        left.gridx = 0;
        right.gridx = 1;

        ConnectionParameterModel param = group.getParameter("server_url");
        components.add(new ConnectionParameterLabel(type, param), left);
        components.add(addInformationIcon(new ConnectionParameterTextField(type, param),  type, param, getParentDialog()), right);

        final ConnectionParameterModel usesAuthentication = group.getParameter("uses_authentication");
        final JCheckBox checkBox = new ConnectionParameterCheckBox(type, usesAuthentication);
        checkBox.setBorder(BorderFactory.createEmptyBorder());
        // The checkbox and its label share one cell, so an injected value swaps the checkbox for
        // the label; the right column gets an empty wrapped label so the row still carries the
        // information icon.
        components.add(injectedWrapper(checkBox, new ConnectionParameterLabel(usesAuthentication.getType(), usesAuthentication), usesAuthentication), left);
        components.add(addInformationIcon(new InjectableComponentWrapper(new JLabel(), usesAuthentication), type, usesAuthentication, getParentDialog()), right);

        final String[] authParams = new String[]{"user", "password"};
        // Changing the shared insets affects only later adds, because GridBagLayout copies the
        // constraints when each component is added; this indents the user and password labels by
        // 20 pixels.
        left.insets.left = 20;
        for (final String paramKey : authParams) {
            param = group.getParameter(paramKey);
            // Both label and field of each row follow the "uses_authentication" parameter, not
            // their own value.
            components.add(visibilityWrapper(new ConnectionParameterLabel(type, param), usesAuthentication), left);
            components.add(visibilityWrapper(addInformationIcon(new ConnectionParameterTextField(type, param),  type, param, getParentDialog()), usesAuthentication), right);
        }
        panel.add(components, gbc);
        // A blank label with all the vertical weight takes the spare height, keeping the form
        // pinned to the top.
        gbc.weighty = 1.0d;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(new JLabel(), gbc);
        return panel;
    }

    private static JComponent visibilityWrapper(final JComponent component, final ConnectionParameterModel param) {
        // The value must parse as "true", ignoring case; null or any other text hides the
        // component unless the parameter is injected.
        final ChangeListener<String> changeListener = (observable, oldValue, newValue) -> {
            component.setVisible(Boolean.parseBoolean(param.getValue()) || param.isInjected());
        };
        param.valueProperty().addListener(changeListener);
        param.injectorNameProperty().addListener(changeListener);
        // The listener ignores its arguments, so calling it with nulls sets the starting
        // visibility before any change event.
        changeListener.changed(null, null, null);
        return component;
    }

    private static JPanel injectedWrapper(final JComponent component, final JComponent injected, final ConnectionParameterModel param) {
        // Both components sit in the same cell (0,0); only one is visible at a time.
        final JPanel result = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        result.add(component, gbc);
        result.add(injected, gbc);
        // The swap runs later on the Swing event thread, after the injector name has changed.
        param.injectorNameProperty().addListener((observable, oldValue, newValue) -> SwingUtilities.invokeLater(() -> {
            if (component.isVisible()) {
                // keep the size stable when switching between component and placeholder
                final Dimension size = new Dimension(Math.max(injected.getWidth(), component.getWidth()), Math.max(injected.getHeight(), component.getHeight()));
                injected.setPreferredSize(size);
                injected.setMinimumSize(size);
            }
            component.setVisible(!param.isInjected());
            injected.setVisible(param.isInjected());
            result.revalidate();
            result.repaint();
        }));
        // Sets the starting state directly, since the listener fires only on later changes.
        component.setVisible(!param.isInjected());
        injected.setVisible(param.isInjected());
        return result;
    }
}
