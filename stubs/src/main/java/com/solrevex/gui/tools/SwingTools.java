// Stand-in for the SolreVex Studio core: Swing helpers.
package com.solrevex.gui.tools;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class SwingTools {

	private SwingTools() {}

	public static void invokeLater(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	public static void invokeAndWait(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	/** Shows the prompt as the field's tip while it is empty. */
	public static void setPrompt(String prompt, JTextComponent field) {
		field.putClientProperty("prompt", prompt);
		if (field.getText().isEmpty()) {
			field.setToolTipText(prompt);
		}
	}
}
