// Stand-in for the SolreVex Studio core: Swing helpers (icons from the resources, prompts, the event thread).
package com.solrevex.gui.tools;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.solrevex.tools.Tools;

public final class SwingTools {

	private SwingTools() {}

	/** The icon under icons/ in the resources (e.g. "16/plus.png"), or null where none is shipped. */
	public static ImageIcon createIcon(String iconName) {
		URL url = Tools.getResource("icons/" + iconName);
		return url != null ? new ImageIcon(url) : null;
	}

	/** Keeps the prompt that an empty text field stands for. */
	public static void setPrompt(String prompt, JTextComponent textComponent) {
		textComponent.putClientProperty("prompt", prompt);
	}

	public static void invokeLater(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}
}
