// Stand-in for the SolreVex Studio core: switches the main window between its perspectives (e.g. design, result).
package com.solrevex.gui;

public class PerspectiveController {

	private volatile String current = "design";

	public void showPerspective(String name) {
		current = name;
	}
}
