/*
 * Builds the MongoDB connection editor from hand-laid GridBag panels for the "basic",
 * "authentication" and "ssl" groups. The basic panel pairs the database field with two radio
 * buttons that pick either host and port or a full connection string. The use_connection_string
 * flag, held in useConnectionUrl, drives several listeners: hint labels become visible and star
 * marks are added to labels while the connection string is in use. getInjectableParameters follows
 * the same flag to choose which basic fields can be injected. The shared constraints first, last
 * and filler are reused for every row; first.insets.left is raised for indented rows and set back
 * to 0 afterwards, so later rows start flush left.
 */
package com.solrevex.extension.nosql.gui.mongodb;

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
import com.solrevex.extension.nosql.gui.GUIUtils;
import com.solrevex.gui.StaticButtonModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.RMUrlHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

public class MongoDBConnectionGUI extends AbstractConnectionGUI {
	/**
	 * Text used when no translation exists for the override hints.
	 */
	private static final String URL_SETTING_OVERRIDE_FALLBACK = "* might be overwritten by url settings";

	/**
	 * Left indent for rows that belong to the option above them.
	 */
	private static final int LEFT_INDENTED_INSET = 24;

	/**
	 * Constraints for the label column of each row.
	 */
	private final GridBagConstraints first = new GridBagConstraints();
	private final GridBagConstraints last;
	private final GridBagConstraints filler;

	private final String type;
	private final ConnectionParameterModel useConnectionUrl;

	public MongoDBConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
		this.first.fill = GridBagConstraints.BOTH;
		this.first.anchor = GridBagConstraints.NORTHWEST;
		// Cloned before first gets its insets, and given its own Insets below, so later edits of
		// first.insets.left do not shift the value column.
		this.last = (GridBagConstraints) this.first.clone();
		this.first.insets = new Insets(0, 0, 12, 16);
		this.last.weightx = 1;
		this.last.insets = new Insets(0, 0, 12, 0);
		// The value cell ends the row and takes all extra width.
		this.last.gridwidth = GridBagConstraints.REMAINDER;
		// filler also takes extra height; an empty component added with it pushes all rows to the
		// top.
		this.filler = (GridBagConstraints) this.last.clone();
		this.filler.weighty = 1;
		this.type = getConnectionModel().getType();
		// Read by every visibility and star listener in this class.
		this.useConnectionUrl = connectionModel.getParameterGroup("basic").getParameter("use_connection_string");
	}

	@Override
	public List<ConnectionParameterModel> getInjectableParameters(ConnectionParameterGroupModel group) {
		switch (group.getName()) {
			case "basic":
				// Only "true", in any letter case, counts as set; any other value, or none,
				// selects host and port.
				if (Boolean.parseBoolean(group.getParameter("use_connection_string").getValue())) {
					return getParameters(group, "connection_string", "instance_db");
				} else {
					return getParameters(group, "instance_host", "instance_port", "instance_db");
				}
			case "authentication":
				return getParameters(group, "instance_user", "instance_pwd", "authentication_db");
			// ssl has no own list and falls through to the superclass choice.
			case "ssl":
			default:
				return super.getInjectableParameters(group);
		}
	}

	@Override
	protected JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		switch (groupModel.getName()) {
			case "basic":
				return getBaseGroup(groupModel, connectionModel);
			case "authentication":
				return getAuthGroup(groupModel);
			case "ssl":
				return getSslGroup(groupModel);
			default:
				// Groups other than these three get no component.
				return null;
		}
	}

	private JComponent getBaseGroup(ConnectionParameterGroupModel groupModel, ConnectionModel model) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(DEFAULT_PANEL_BORDER);

		ConnectionParameterModel db = groupModel.getParameter("instance_db");
		panel.add(new ConnectionParameterLabel(db), this.first);
		panel.add(createTextField(db), this.last);

		JRadioButton automaticUrlRadioButton = new JRadioButton(new ToggleURLModeAction(model, false));
		// Only in read-only mode is the selected button given a StaticButtonModel and stripped of
		// its focus painting.
		if (!model.isEditable() && automaticUrlRadioButton.isSelected()) {
			automaticUrlRadioButton.setModel(new StaticButtonModel(true));
			automaticUrlRadioButton.setFocusPainted(false);
		}
		panel.add(automaticUrlRadioButton, this.last);

		// Host and port rows are indented beneath the first radio button.
		this.first.insets.left = LEFT_INDENTED_INSET;
		for (String group : new String[]{"instance_host", "instance_port"}) {
			ConnectionParameterModel param = groupModel.getParameter(group);
			panel.add(new ConnectionParameterLabel(param), this.first);
			panel.add(createTextField(param), this.last);
		}
		this.first.insets.left = 0;

		JRadioButton manualUrlRadioButton = new JRadioButton(new ToggleURLModeAction(model, true));
		if (!model.isEditable() && manualUrlRadioButton.isSelected()) {
			manualUrlRadioButton.setModel(new StaticButtonModel(true));
			manualUrlRadioButton.setFocusPainted(false);
		}
		panel.add(manualUrlRadioButton, this.last);

		this.first.insets.left = LEFT_INDENTED_INSET;
		ConnectionParameterModel connectionString = groupModel.getParameter("connection_string");
		panel.add(new ConnectionParameterLabel(connectionString), this.first);
		// The connection string gets a wrapping text area of fixed 300 pixel width, with its
		// height taken from the content.
		panel.add(AbstractConnectionGUI.addInformationIcon(new ConnectionParameterTextField(connectionString) {
			@Override
			protected JTextComponent getTextComponent() {
				JTextArea textArea = new JTextArea(0, 20);
				textArea.setLineWrap(true);
				return textArea;
			}

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(300, super.getPreferredSize().height);
			}
		}, type, connectionString, getParentDialog()), this.last);
		this.first.insets.left = 0;

		// Grouping makes the two radio buttons mutually exclusive.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(automaticUrlRadioButton);
		buttonGroup.add(manualUrlRadioButton);

		panel.add(new JLabel(), this.filler);
		return panel;
	}

	private JComponent getAuthGroup(ConnectionParameterGroupModel groupModel) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(DEFAULT_PANEL_BORDER);

		ConnectionParameterModel useCredentials = groupModel.getParameter("instance_auth");
		ConnectionParameterModel userName = groupModel.getParameter("instance_user");
		ConnectionParameterModel password = groupModel.getParameter("instance_pwd");
		ConnectionParameterModel authDb = groupModel.getParameter("authentication_db");

		// When credentials are off, the three fields are cleared before the listener below is
		// attached, so this clearing does not write instance_auth.
		if (!Boolean.parseBoolean(useCredentials.getValue())){
			userName.setValue("");
			password.setValue("");
			authDb.setValue("");
		}
		// credentials are used as soon as a user name is given
		userName.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) ->{
			// An empty user name stores "false" and any other writes "true".
			useCredentials.setValue(String.valueOf(StringUtils.isNotEmpty((String) newValue)));
		});

		for (ConnectionParameterModel param : new ConnectionParameterModel[]{userName, password, authDb}) {
			panel.add(GUIUtils.addStar(new ConnectionParameterLabel(param)), this.first);
			panel.add(createTextField(param), this.last);
		}

		final String fullLabel = ConnectionI18N.getParameterName(this.type, groupModel.getName(), "overwritten.hint", URL_SETTING_OVERRIDE_FALLBACK);
		final String shortLabel = ConnectionI18N.getParameterName(this.type, groupModel.getName(), "overwritten.short.hint", URL_SETTING_OVERRIDE_FALLBACK);
		// Read-only dialogs get the short form of the hint.
		JLabel overwrittenLabel = new JLabel(connectionModel.isEditable() ? fullLabel : shortLabel);

		// The hint is set in italics at 9 points.
		overwrittenLabel.setFont(overwrittenLabel.getFont().deriveFont(Font.ITALIC).deriveFont(9f));

		// Shows the hint only while the connection string is used. The
		// immediate call below sets the initial visibility to match the current mode.
		InvalidationListener labelVisibility = o -> {
			boolean useUrl1 = Boolean.parseBoolean(this.useConnectionUrl.getValue());
			overwrittenLabel.setVisible(useUrl1);
		};
		this.useConnectionUrl.valueProperty().addListener(labelVisibility);
		labelVisibility.invalidated(this.useConnectionUrl.valueProperty());

		panel.add(overwrittenLabel, this.last);
		panel.add(new JLabel(), this.filler);
		return panel;
	}

	private JComponent getSslGroup(ConnectionParameterGroupModel groupModel) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(DEFAULT_PANEL_BORDER);

		ConnectionParameterModel useSSL = groupModel.getParameter("instance_ssl");
		ConnectionParameterModel allowInvalidHostnames = groupModel.getParameter("instance_allow_invalid_hostnames");

		JCheckBox checkBox = new ConnectionParameterCheckBox(useSSL);
		checkBox.setBorder(BorderFactory.createEmptyBorder());
		JLabel placeholder = addHint(new ConnectionParameterLabel(useSSL));
		panel.add(new InjectableComponentWrapper(addHint(checkBox), placeholder, useSSL), this.first);
		panel.add(addInformationIcon(new InjectableComponentWrapper(new JLabel(), useSSL), this.type, useSSL, getParentDialog()), this.last);

		// The hostname option is indented beneath the SSL checkbox.
		this.first.insets.left = LEFT_INDENTED_INSET;
		JCheckBox checkBox1 = new ConnectionParameterCheckBox(allowInvalidHostnames);
		checkBox1.setBorder(BorderFactory.createEmptyBorder());
		JLabel placeholder1 = new ConnectionParameterLabel(allowInvalidHostnames);
		JComponent wrappedCheckBox = new InjectableComponentWrapper(addHint(checkBox1), addHint(placeholder1), allowInvalidHostnames);
		panel.add(wrappedCheckBox, this.first);
		JComponent injectedWrapper = addInformationIcon(new InjectableComponentWrapper(new JLabel(), allowInvalidHostnames), this.type, allowInvalidHostnames, getParentDialog());
		panel.add(injectedWrapper, this.last);
		// the hostname option is only shown while SSL is enabled or injected
		InvalidationListener updateVisibility = o -> {
			boolean enabled = Boolean.parseBoolean(useSSL.getValue());
			boolean injected = useSSL.isInjected();
			wrappedCheckBox.setVisible(enabled || injected);
			injectedWrapper.setVisible(enabled || injected);
		};
		// Listening to the injector name too means switching injection on or off also updates
		// visibility; the direct call sets the initial state.
		useSSL.valueProperty().addListener(updateVisibility);
		useSSL.injectorNameProperty().addListener(updateVisibility);
		updateVisibility.invalidated(useSSL.valueProperty());
		this.first.insets.left = 0;

		// The hint uses the same visibility rule as the one in the authentication group but reads
		// its own translation key.
		panel.add(makeHint(), this.last);
		panel.add(new JPanel(), this.filler);

		// Places the group description below the grid.
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.add(panel, BorderLayout.CENTER);
		JEditorPane description = getDescription(groupModel);
		description.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		wrapper.add(description, BorderLayout.SOUTH);
		return wrapper;
	}

	private JComponent createTextField(ConnectionParameterModel param) {
		return AbstractConnectionGUI.addInformationIcon(new ConnectionParameterTextField(param), this.type, param, getParentDialog());
	}

	private static List<ConnectionParameterModel> getParameters(ConnectionParameterGroupModel group, String... parameterNames) {
		// Returns one entry per name, in the order given.
		return Stream.of(parameterNames).map(group::getParameter).collect(Collectors.toList());
	}

	private JLabel makeHint() {
		JLabel overwrittenLabel = new JLabel(ConnectionI18N.getParameterName(this.type, "overwritten", "hint", URL_SETTING_OVERRIDE_FALLBACK));
		// The label is visible only while the connection string is in use.
		InvalidationListener labelVisibility = o -> overwrittenLabel.setVisible(Boolean.parseBoolean(this.useConnectionUrl.getValue()));
		this.useConnectionUrl.valueProperty().addListener(labelVisibility);
		overwrittenLabel.setFont(overwrittenLabel.getFont().deriveFont(Font.ITALIC).deriveFont(9f));
		labelVisibility.invalidated(this.useConnectionUrl.valueProperty());
		return overwrittenLabel;
	}

	private JLabel addHint(JLabel label) {
		// The label's current text is captured once, e.g. "Use SSL" becomes "Use SSL*" while the
		// connection string is in use.
		addHint(label.getText(), label::setText);
		return label;
	}

	private AbstractButton addHint(AbstractButton button) {
		addHint(button.getText(), button::setText);
		return button;
	}

	/**
	 * Appends a star to the text while the connection string is used.
	 */
	private void addHint(String text, Consumer<String> setText) {
		// The text is captured once and rebuilt from it, so the star never doubles: toggling true,
		// false, true yields "x*", "x", "x*".
		InvalidationListener labelVisibility = o -> setText.accept(Boolean.parseBoolean(this.useConnectionUrl.getValue()) ? text + "*" : text);
		this.useConnectionUrl.valueProperty().addListener(labelVisibility);
		labelVisibility.invalidated(this.useConnectionUrl.valueProperty());
	}

	private JEditorPane getDescription(ConnectionParameterGroupModel group) {
		// The link text comes from the group's "desc" translation, falling back to an empty
		// string; a click opens the action command in the browser.
		JEditorPane editorPane = new LinkRemoteButton(new ResourceAction("free_link_action", new Object[]{ConnectionI18N.getGroupName(this.type, group.getName(), "desc", "")}) {
			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				RMUrlHandler.openInBrowser(e.getActionCommand());
			}
		});
		// Drops the default border; getSslGroup sets its own padding afterwards.
		editorPane.setBorder(null);
		return editorPane;
	}
}
