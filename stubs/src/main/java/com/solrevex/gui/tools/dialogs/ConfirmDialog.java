// Stand-in for the SolreVex Studio core: a yes/no question (gui.dialog.confirm.<key>.title, .message) that the user can tell not to ask again.
package com.solrevex.gui.tools.dialogs;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JOptionPane;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;

public final class ConfirmDialog {

	public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;

	public static final int YES_OPTION = JOptionPane.YES_OPTION;

	public static final int NO_OPTION = JOptionPane.NO_OPTION;

	private ConfirmDialog() {}

	/**
	 * The answer (a JOptionPane option): the default option without asking where the setting of the property is
	 * "true" (don't ask again), CANCEL_OPTION without a display.
	 */
	public static int showConfirmDialog(Window owner, String key, int mode, String property, int defaultOption,
			Object... arguments) {
		if (property != null && "true".equals(ParameterService.getParameterValue(property))) {
			return defaultOption;
		}
		if (GraphicsEnvironment.isHeadless()) {
			return JOptionPane.CANCEL_OPTION;
		}
		return SwingTools.invokeAndWaitWithResult(() -> JOptionPane.showConfirmDialog(owner,
				I18N.getGUIMessage("gui.dialog.confirm." + key + ".message", arguments),
				I18N.getGUIMessage("gui.dialog.confirm." + key + ".title", arguments), mode));
	}
}
