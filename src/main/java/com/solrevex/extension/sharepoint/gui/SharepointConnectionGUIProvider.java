/*
 * Gives the connection framework a SharePoint-specific editor by creating a new
 * SharepointConnectionGUI for each edit call, passing through the window, connection, location and
 * editable flag.
 */
package com.solrevex.extension.sharepoint.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

public class SharepointConnectionGUIProvider implements ConnectionGUIProvider {

    @Override
    public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection,
                                      RepositoryLocation location, boolean editable) {
        return new SharepointConnectionGUI(parent, connection, location, editable);
    }
}
