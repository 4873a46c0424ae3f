// Stand-in for the SolreVex Studio core: finds the printable views within a component.
package com.solrevex.gui.tools;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import com.solrevex.gui.actions.export.PrintableComponent;

public final class PrintingTools {

	private PrintingTools() {}

	/** The component and its descendants that are printable views. */
	public static List<PrintableComponent> findExportComponents(Component component) {
		List<PrintableComponent> found = new ArrayList<>();
		if (component instanceof PrintableComponent printable) {
			found.add(printable);
		}
		if (component instanceof Container container) {
			for (Component child : container.getComponents()) {
				found.addAll(findExportComponents(child));
			}
		}
		return found;
	}
}
