/*
 * Supplies the connection editing dialog: each edit call builds a new OAuthClientConnectionGUI
 * from the parent window, connection, repository location and editable flag, keeping no state
 * between calls.
 */
package com.solrevex.extension.oauth.providers.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Factory that creates a {@link OAuthClientConnectionGUI} for the given connection information.
 */
public class OAuthClientConnectionGUIProvider implements ConnectionGUIProvider {

    public AbstractConnectionGUI edit(final Window parent, final ConnectionInformation connection,
                                      final RepositoryLocation location, final boolean editable) {
        return new OAuthClientConnectionGUI(parent, connection, location, editable);
    }
}
