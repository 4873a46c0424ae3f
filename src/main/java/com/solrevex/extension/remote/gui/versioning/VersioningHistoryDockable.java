package com.solrevex.extension.remote.gui.versioning;

import java.awt.Component;

import com.solrevex.gui.tools.ResourceDockKey;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

/**
 * The view of the projects' history: a {@link VersioningHistoryPanel} with its project chooser and git buttons.
 */
public class VersioningHistoryDockable implements Dockable {

	public static final String KEY = "versioning_history";

	private final transient DockKey dockKey = new ResourceDockKey(KEY);
	private VersioningHistoryPanel historyPanel;

	/** The panel, made on first use (it builds a browser). */
	public synchronized VersioningHistoryPanel getHistoryPanel() {
		if (historyPanel == null) {
			historyPanel = new VersioningHistoryPanel(true);
		}
		return historyPanel;
	}

	@Override
	public Component getComponent() {
		return getHistoryPanel();
	}

	@Override
	public DockKey getDockKey() {
		return dockKey;
	}
}
