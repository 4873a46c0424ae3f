/*
 * Wraps the shared MainPanel singleton in a dockable panel whose dock key is the deployments
 * perspective name, so the docking framework can place it in that perspective.
 */
package com.solrevex.extension.mdm.gui;

import com.solrevex.extension.mdm.PluginInitModelManagement;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * The dockable of the deployments perspective, holding the {@link MainPanel}.
 */
public class DeploymentsView extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;

	private final DockKey dockKey = new DockKey(PluginInitModelManagement.PERSPECTIVE_NAME_DEPLOYMENTS, "Deployments");

	public DeploymentsView() {
		super(new BorderLayout());
		// Every instance adds the same MainPanel; a Swing component has only one parent, so adding
		// it here moves it out of any earlier view.
		add(MainPanel.getSingleton(), BorderLayout.CENTER);
	}

	@Override
	public DockKey getDockKey() {
		return dockKey;
	}

	@Override
	public Component getComponent() {
		return this;
	}
}
