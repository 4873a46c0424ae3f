/*
 * Builds the settings UI for vault value providers. For a connection stored in a
 * VersionedServerRepository, the usual configuration form is replaced by a "no configuration
 * needed" label and a link button. The button opens the connection's page in the server's web
 * front end. The same URL is handed to custom labels. For any other repository, the configuration
 * component comes from the default GUI and no custom label is given. Both overrides build the URL
 * through createBrowseUrlProject from the repository's front-end URL, its git repository name and
 * the connection's name.
 */
package com.solrevex.extension.remote.repository.remote;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultValueProviderGUI;
import com.solrevex.connection.gui.ValueProviderGUIProvider;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.tools.RMUrlHandler;
import com.solrevex.tools.nexus.NexusUtilities;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Provides the GUI parts of Vault value providers specific to vaults of AI Hub repositories.
 */
public class VaultValueProviderGUI extends DefaultValueProviderGUI {

	private static final String BROWSE_PROJECT_X = "/aihub/fe/projects/";

	/**
	 * The "%2F" is a percent-encoded slash, so the connection file is addressed inside the
	 * Connections folder of the query value.
	 */
	private static final String BROWSE_CONNECTION_X = "/connection?location=Connections%2F";

	@Override
	public JComponent createConfigurationComponent(final JDialog parent, final ValueProvider provider,
												   final ConnectionInformation connection, final boolean editmode) {
		// Only server-backed versioned repositories have a front-end page to link to, so other
		// repositories get the inherited editable form.
		if (connection.getRepository() instanceof VersionedServerRepository) {
			String gitName = VersionedRepositoryUtils.INSTANCE.getGitRepoName(((VersionedServerRepository) connection.getRepository()).getGitUrl().toString(), true);
			final String url = createBrowseUrlProject(((VersionedServerRepository) connection.getRepository()).getFrontEndUrl(), gitName, connection.getConfiguration().getName());
			// The URL is passed as a message argument, so the localized link text can include it.
			String linkText = ConnectionI18N.getValueProviderTypeName(provider.getType() + ".sources_configuration", new Object[]{url});

			// Zero rows lets the grid grow as needed with two columns. The label and the button
			// share one row, 50 pixels apart horizontally and 8 vertically.
			JPanel panel = new JPanel(new GridLayout(0, 2, 50, 8));
			panel.add(new JLabel(NO_CONFIG_NEEDED_LABEL));

			LinkRemoteButton button = new LinkRemoteButton(new ResourceAction("link_action", new Object[]{url, linkText}) {

				private static final long serialVersionUID = 1L;

				@Override
				public void loggedActionPerformed(ActionEvent e) {
					// The captured final url is opened, so the button always points to the page
					// computed when the panel was built.
					RMUrlHandler.openInBrowser(url);
				}
			});
			button.setBorder(BorderFactory.createEmptyBorder());
			// The button is wrapped with an information icon for the "no_configuration" key of
			// this provider type before it fills the second column.
			panel.add(addInformationIcon(button, provider.getType(), "no_configuration", parent));

			return panel;
		} else {
			return super.createConfigurationComponent(parent, provider, connection, editmode);
		}
	}

	@Override
	public String getCustomLabel(ValueProviderGUIProvider.CustomLabel key, ValueProvider provider, ConnectionInformation connection, String group, String parameterKey, Object... args) {
		if (connection.getRepository() instanceof VersionedServerRepository) {
			String gitName = VersionedRepositoryUtils.INSTANCE.getGitRepoName(((VersionedServerRepository) connection.getRepository()).getGitUrl().toString(), true);
			String url = createBrowseUrlProject(((VersionedServerRepository) connection.getRepository()).getFrontEndUrl(), gitName, connection.getConfiguration().getName());
			// Any args from the caller are dropped, and the browse URL becomes the only format
			// argument.
			return super.getCustomLabel(key, provider, connection, group, parameterKey, url);
		} else {
			// Non-server repositories get no custom label at all.
			return null;
		}
	}

	/**
	 * Creates an url that leads to the configuration web page.
	 *
	 * @param baseUrl
	 * 		the base url of the front end
	 * @param gitName
	 * 		the git repository name
	 * @param connectionName
	 * 		the connection name
	 * @return the url to the web page to configure the connection
	 */
	private String createBrowseUrlProject(String baseUrl, String gitName, String connectionName) {
		// The result has the form base + "/aihub/fe/projects/" + encoded git name +
		// "/connection?location=Connections%2F" + encoded "<name>.conninfo". For a connection
		// named db, the last part is the encoded form of "db.conninfo".
		return baseUrl + BROWSE_PROJECT_X + NexusUtilities.encodeString(gitName) + BROWSE_CONNECTION_X + NexusUtilities.encodeString(connectionName + ".conninfo");
	}
}
