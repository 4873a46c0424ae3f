// Stand-in for the SolreVex Studio core: a perspective of the main window: its name and the docking workspace laid out for it.
package com.solrevex.gui;

import com.vlsolutions.swing.docking.ws.WSDesktop;
import com.vlsolutions.swing.docking.ws.Workspace;

public class Perspective {

	private final String name;
	private final boolean userDefined;
	private final Workspace workspace = new Workspace();

	public Perspective(String name, boolean userDefined) {
		this.name = name;
		this.userDefined = userDefined;
		workspace.addDesktop(new WSDesktop(name));
	}

	public String getName() {
		return name;
	}

	public boolean isUserDefined() {
		return userDefined;
	}

	public Workspace getWorkspace() {
		return workspace;
	}
}
