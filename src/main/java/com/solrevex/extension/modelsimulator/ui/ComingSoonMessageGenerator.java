package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

import java.awt.Component;
import java.util.random.RandomGenerator;

import javax.swing.JOptionPane;

public class ComingSoonMessageGenerator {

	/** Random generator used to pick a cookie. */
	private static final RandomGenerator random = RandomGenerator.getDefault();

	/**
	 * Generates a message explaining that a feature is coming soon.
	 *
	 * @param parent
	 * 		the component to use as parent of any dialogs
	 * @param name
	 * 		the name to use in the message
	 */
	public static void generateComingSoonMessage(final Component parent, final String name) {
		// nextInt's upper bound is exclusive, so this picks cookie1 to cookie54; every key in that
		// range must exist in the GUI resources.
		String quote = I18N.getGUIMessage("gui.dialog.model_explorer.cookie" + random.nextInt(1, 55));
		String message = HTMLStringUtils.encloseInHtml(HTMLStringUtils.bold(name + " " + I18N.getGUIMessage("gui.dialog.model_explorer.coming_soon")) + HTMLStringUtils.brTag()
				+ HTMLStringUtils.brTag() + I18N.getGUIMessage("gui.dialog.model_explorer.have_a_cookie") + HTMLStringUtils.brTag() + HTMLStringUtils.brTag()
				+ HTMLStringUtils.italic(quote) + HTMLStringUtils.brTag() + HTMLStringUtils.brTag() + "&nbsp;");
		// This blocks until the user closes the dialog because the message dialog is modal.
		JOptionPane.showMessageDialog(parent, message, I18N.getGUIMessage("gui.dialog.model_explorer.coming_soon.title"), JOptionPane.INFORMATION_MESSAGE);
	}
}
