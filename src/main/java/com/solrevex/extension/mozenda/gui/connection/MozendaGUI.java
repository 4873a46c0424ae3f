/*
 * Builds the Swing editor for Mozenda connections and keeps the default layout for every group
 * except the editable "basic" group. For that group it replaces the inherited component with a
 * GridBagLayout panel. The panel holds a link to the Mozenda API page at the top, then one label
 * and input row per parameter, then a filler label. The link text uses a CSS rule computed once at
 * class load from the default JLabel font and set to bold.
 */
package com.solrevex.extension.mozenda.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.RMUrlHandler;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.html.HTMLDocument;

/**
 * This class represents the GUI necessary for creating and editing Mozenda connection definitions.
 */
public class MozendaGUI extends DefaultConnectionGUI {

	private static final String WEB_SERVICE_DOCUMENTATION = "https://www.mozenda.com/api/";
	/**
	 * Shared across all instances; clicking the link opens the documentation page in the system
	 * browser through RMUrlHandler.
	 */
	private static final ResourceAction WEB_SERVICE_DOCUMENTATION_ACTION = new ResourceAction("connection.mozenda.web_service_key") {

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			RMUrlHandler.openInBrowser(WEB_SERVICE_DOCUMENTATION);
		}
	};
	private static final String BODY_RULE;
	static {
		Font font = new JLabel().getFont();
		// For example, a JLabel font of family Dialog at size 12 gives "body { font-family:
		// Dialog; font-weight: bold;font-size: 12pt; }".
		BODY_RULE = "body { font-family: " + font.getFamily() + "; " + "font-weight: bold;font-size: " + font.getSize() + "pt; }";
	}

	public MozendaGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		JComponent componentForGroup = super.getComponentForGroup(groupModel, connectionModel);
		String groupKey = groupModel.getName();
		// Read-only connections and other groups return the inherited component unchanged. The
		// super call runs for every group, so its result is simply discarded for the editable
		// basic group.
		if (!connectionModel.isEditable() || !"basic".equals(groupKey)) {
			return componentForGroup;
		}
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(DEFAULT_PANEL_BORDER);
		GridBagConstraints first = new GridBagConstraints();
		first.fill = GridBagConstraints.BOTH;
		first.anchor = GridBagConstraints.NORTHWEST;
		// The clone is taken before the insets are set, so last shares fill and anchor but not
		// first's insets. Last then ends each row and takes all horizontal weight, which lines the
		// labels up in a column and stretches the inputs.
		GridBagConstraints last = (GridBagConstraints) first.clone();
		first.insets = new Insets(0, 0, 12, 16);
		last.weightx = 1;
		last.insets = new Insets(0, 0, 12, 0);
		last.gridwidth = GridBagConstraints.REMAINDER;
		String type = connectionModel.getType();

		// add link to documentation
		LinkRemoteButton webServiceLink = new LinkRemoteButton(WEB_SERVICE_DOCUMENTATION_ACTION);
		((HTMLDocument) webServiceLink.getDocument()).getStyleSheet().addRule(BODY_RULE);
		webServiceLink.setBorder(null);
		panel.add(webServiceLink, last);

		for (ConnectionParameterModel parameter : groupModel.getParameters()) {
			panel.add(getParameterLabelComponent(type, parameter), first);
			panel.add(addInformationIcon(super.getParameterInputComponent(type, parameter), type, parameter, getParentDialog()), last);
		}
		// add dummy label at bottom to fill eventual empty space in panel
		first.weighty = 1;
		first.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(new JLabel(), first);
		return panel;
	}
}
