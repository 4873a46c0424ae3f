// Stand-in for the SolreVex Studio core: the studio's rich tool tips; here only the provider of their text.
package com.solrevex.gui.tools.components;

import java.awt.Component;
import java.awt.Point;

public class ToolTipWindow {

	/** Gives the tool tip of the thing under the mouse. */
	public interface TipProvider {

		String getTip(Object id);

		Object getIdUnder(Point point);

		Component getCustomComponent(Object id);
	}
}
