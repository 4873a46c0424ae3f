// Stand-in for the SolreVex Studio core: a dock key named from the GUI texts (gui.dockkey.<key>.name, .tip, .icon).
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;
import com.vlsolutions.swing.docking.DockKey;

public class ResourceDockKey extends DockKey {

	public ResourceDockKey(String resourceKey) {
		super(resourceKey);
		String name = I18N.getGUIMessageOrNull("gui.dockkey." + resourceKey + ".name");
		setName(name != null ? name : resourceKey);
		setTooltip(I18N.getGUIMessageOrNull("gui.dockkey." + resourceKey + ".tip"));
		String icon = I18N.getGUIMessageOrNull("gui.dockkey." + resourceKey + ".icon");
		if (icon != null) {
			setIcon(SwingTools.createIcon("16/" + icon));
		}
	}
}
