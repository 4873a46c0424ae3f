// Stand-in for the SolreVex Studio core: a tab that is no view: showing it (selecting it) runs its action, e.g. opening a new view.
package com.solrevex.gui.processeditor.results;

import java.awt.Component;
import java.awt.event.HierarchyEvent;

import javax.swing.Icon;
import javax.swing.JPanel;

import com.solrevex.gui.tools.ResourceDockKey;
import com.vlsolutions.swing.docking.DockGroup;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

public class SpecialTab extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;

	private final DockKey dockKey;
	private transient Runnable runnable;

	/** A tab of the dock key, named from the GUI texts of the resource key (its tip where the name is missing). */
	public SpecialTab(String dockKey, String resourceKey, DockGroup group, Icon icon) {
		this.dockKey = new ResourceDockKey(resourceKey);
		this.dockKey.setKey(dockKey);
		this.dockKey.setDockGroup(group);
		if (icon != null) {
			this.dockKey.setIcon(icon);
		}
		this.dockKey.setCloseEnabled(false);
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing() && runnable != null) {
				runnable.run();
			}
		});
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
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
