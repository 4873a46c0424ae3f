// Stand-in for the SolreVex Studio core: helpers to run work on the Swing event thread.
package com.solrevex.gui.tools;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;
import com.solrevex.tools.I18N;
import javax.swing.text.JTextComponent;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

public final class SwingTools {

	/** The light blue behind information panels. */
	public static final java.awt.Color FAINTER_BLUE = new java.awt.Color(233, 240, 248);
	/** The dark teal of titles that the pointer is over. */
	public static final java.awt.Color SOLREVEX_X_TEAL_DARK = new java.awt.Color(0, 105, 112);


	private SwingTools() {}

	/** Runs the runnable on the event thread: at once when called there, else later. */
	public static void invokeLater(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/** Runs the callable on the event thread, waits for it and returns its result. */
	public static <T> T invokeAndWaitWithResult(Callable<T> callable) {
		if (SwingUtilities.isEventDispatchThread()) {
			return call(callable);
		}
		Object[] result = new Object[1];
		try {
			SwingUtilities.invokeAndWait(() -> result[0] = call(callable));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	private static <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The icon under icons/ in the resources (e.g. "16/plus.png"), or null where none is shipped. */
	public static javax.swing.ImageIcon createIcon(String iconName) {
		java.net.URL url = com.solrevex.tools.Tools.getResource("icons/" + iconName);
		return url != null ? new javax.swing.ImageIcon(url) : null;
	}

	/** Keeps the prompt that an empty text field stands for. */
	public static void setPrompt(String prompt, javax.swing.text.JTextComponent textComponent) {
		textComponent.putClientProperty("prompt", prompt);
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

	/**
	 * Asks the user to pick one of the values; the texts come from the GUI bundle keys
	 * gui.dialog.input.KEY.title and .message. Returns null when cancelled or when there is no display.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T showInputDialog(String key, T[] selectionValues, T initialSelectionValue, Object... keyArguments) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		Object chosen = JOptionPane.showInputDialog(null, I18N.getGUIMessage("gui.dialog.input." + key + ".message", keyArguments),
				I18N.getGUIMessage("gui.dialog.input." + key + ".title", keyArguments), JOptionPane.QUESTION_MESSAGE, null,
				selectionValues, initialSelectionValue);
		return (T) chosen;
	}

	/**
	 * Asks the user for the name of a new repository entry (texts gui.dialog.input.KEY.title and .message), starting
	 * with the given text. Returns the name, or null when cancelled, left empty or without a display.
	 */
	public static String showRepositoryEntryInputDialog(String key, String text, Object... keyArguments) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		Object name = invokeAndWaitWithResult(() -> JOptionPane.showInputDialog(com.solrevex.gui.ApplicationFrame.getApplicationFrame(),
				I18N.getGUIMessage("gui.dialog.input." + key + ".message", keyArguments),
				I18N.getGUIMessage("gui.dialog.input." + key + ".title", keyArguments), JOptionPane.QUESTION_MESSAGE, null, null, text));
		return name == null || name.toString().trim().isEmpty() ? null : name.toString().trim();
	}

	/** Shows an error message (gui.dialog.error.KEY.*) with the exception's message. */
	public static void showSimpleErrorMessage(String key, Throwable e, Object... arguments) {
		showErrorMessage(key, e, true, arguments);
	}

	/** Shows an error message with the exception's message, or with its stack trace. */
	public static void showSimpleErrorMessage(String key, Throwable e, boolean displayExceptionMessage) {
		showErrorMessage(key, e, displayExceptionMessage);
	}

	private static void showErrorMessage(String key, Throwable e, boolean displayExceptionMessage, Object... arguments) {
		com.solrevex.tools.LogService.getRoot().log(java.util.logging.Level.WARNING, key + ": " + (e == null ? "" : e.getMessage()), e);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		invokeLater(() -> new com.solrevex.gui.tools.dialogs.ExtendedErrorDialog(com.solrevex.gui.ApplicationFrame.getApplicationFrame(), key, e,
				displayExceptionMessage, arguments).setVisible(true));
	}

	/** Asks a question (gui.dialog.confirm.KEY.title, .message); the JOptionPane answer, or CANCEL_OPTION without a display. */
	public static int showConfirmDialog(String key, int mode, Object... arguments) {
		if (GraphicsEnvironment.isHeadless()) {
			return JOptionPane.CANCEL_OPTION;
		}
		return invokeAndWaitWithResult(() -> JOptionPane.showConfirmDialog(com.solrevex.gui.ApplicationFrame.getApplicationFrame(),
				I18N.getGUIMessage("gui.dialog.confirm." + key + ".message", arguments),
				I18N.getGUIMessage("gui.dialog.confirm." + key + ".title", arguments), mode));
	}

	/** Asks a question (gui.dialog.confirm.KEY.title, .message) over the component; the JOptionPane answer, or CANCEL_OPTION without a display. */
	public static int showConfirmDialog(java.awt.Component parent, String key, int mode, Object... arguments) {
		if (GraphicsEnvironment.isHeadless()) {
			return JOptionPane.CANCEL_OPTION;
		}
		return invokeAndWaitWithResult(() -> JOptionPane.showConfirmDialog(parent,
				I18N.getGUIMessage("gui.dialog.confirm." + key + ".message", arguments),
				I18N.getGUIMessage("gui.dialog.confirm." + key + ".title", arguments), mode));
	}

	/**
	 * An action that offers the extension of the namespace from the marketplace; no marketplace is reached here, so it
	 * logs and shows that the extension is to be installed by hand.
	 */
	public static ResourceAction createMarketplaceDownloadActionForNamespace(String i18nKey, String namespace) {
		return new ResourceAction(i18nKey) {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(java.awt.event.ActionEvent e) {
				showLongMessage("marketplace_unavailable", "Install the extension " + namespace + " by hand: no marketplace is reached here.");
			}
		};
	}

	/** A panel with the icon (a GUI text key naming it) and the GUI message of the key. */
	public static javax.swing.JComponent createNotificationPanel(String iconKey, String messageKey, Object... arguments) {
		return new javax.swing.JLabel(I18N.getGUIMessage(messageKey, arguments));
	}

	/** Shows a long message (gui.dialog.message.KEY.title) with the given HTML text. */
	public static void showLongMessage(String key, String message) {
		com.solrevex.tools.LogService.getRoot().info(key + ": " + message);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		invokeLater(() -> JOptionPane.showMessageDialog(com.solrevex.gui.ApplicationFrame.getApplicationFrame(),
				"<html>" + message + "</html>", I18N.getGUIMessage("gui.dialog.message." + key + ".title"), JOptionPane.INFORMATION_MESSAGE));
	}

	/** Lets the user choose a file (or folder) with the given extension, the dialog titled by the key; null when cancelled. */
	public static java.io.File chooseFile(java.awt.Component parent, String i18nKey, java.io.File file, boolean open, boolean onlyDirs,
			String extension, String extensionDescription, boolean acceptAllFiles) {
		return chooseFile(parent, file, open, onlyDirs, extension == null ? null : new String[] { extension },
				new String[] { extensionDescription }, acceptAllFiles);
	}

	/** Shows the error message of the key, with the exception, over the window. */
	public static void showSimpleErrorMessage(java.awt.Window parent, String key, Throwable e, Object... arguments) {
		showSimpleErrorMessage(key, e, arguments);
	}

	/** Lets the user choose a file (or folder) with the given extension (null: any); null when cancelled. */
	public static java.io.File chooseFile(java.awt.Component parent, java.io.File file, boolean open, boolean onlyDirs,
			String extension, String extensionDescription) {
		return chooseFile(parent, file, open, onlyDirs, extension == null ? null : new String[] { extension },
				new String[] { extensionDescription }, extension == null);
	}

	/** Lets the user choose a file to save or open (the dialog key names its texts); null when cancelled. */
	public static java.io.File chooseFile(java.awt.Component parent, String i18nKey, java.io.File file, boolean open,
			String extension, String extensionDescription) {
		return chooseFile(parent, file, open, false, extension, extensionDescription);
	}

	/** Shows the message gui.dialog.message.KEY.message over the main window. */
	public static void showMessageDialog(String key, Object... arguments) {
		showMessageDialog(com.solrevex.gui.ApplicationFrame.getApplicationFrame(), key, arguments);
	}

	/** The width of the text in the component's font, in pixels. */
	public static int getStringWidth(javax.swing.JComponent component, String text) {
		return component.getFontMetrics(component.getFont()).stringWidth(text);
	}

	/** The text cut (with "...") to fit the width in the component's font; minChars stay at least. */
	public static String getStrippedJComponentText(javax.swing.JComponent component, String text, int width, int minChars) {
		String shown = text;
		while (shown.length() > minChars && getStringWidth(component, shown + "...") > width) {
			shown = shown.substring(0, shown.length() - 1);
		}
		return shown.equals(text) ? text : shown + "...";
	}

	/** Whether the mouse left the component for one of its children. */
	public static boolean isMouseEventExitedToChildComponents(java.awt.Component component, java.awt.event.MouseEvent e) {
		java.awt.Point point = javax.swing.SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), component);
		return component.contains(point);
	}

	/** Shows the message gui.dialog.message.KEY.message over the parent (logged only where there is no screen). */
	public static void showMessageDialog(java.awt.Component parent, String key, Object... arguments) {
		com.solrevex.tools.LogService.getRoot().info(key);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		invokeLater(() -> JOptionPane.showMessageDialog(parent, I18N.getGUIMessage("gui.dialog.message." + key + ".message", arguments),
				I18N.getGUIMessage("gui.dialog.message." + key + ".title", arguments), JOptionPane.INFORMATION_MESSAGE));
	}

	/** Lets the user choose a file (or folder) with the given extensions; null when cancelled. */
	public static java.io.File chooseFile(java.awt.Component parent, java.io.File file, boolean open, boolean onlyDirs,
			String[] extensions, String[] extensionDescriptions, boolean acceptAllFiles) {
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(file);
		chooser.setFileSelectionMode(onlyDirs ? javax.swing.JFileChooser.DIRECTORIES_ONLY : javax.swing.JFileChooser.FILES_ONLY);
		chooser.setAcceptAllFileFilterUsed(acceptAllFiles);
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				String description = extensionDescriptions != null && i < extensionDescriptions.length ? extensionDescriptions[i] : extensions[i];
				chooser.addChoosableFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(description, extensions[i]));
			}
		}
		int result = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return result == javax.swing.JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/** Shows an error message (gui.dialog.error.KEY.*) without an exception. */
	public static void showVerySimpleErrorMessage(String key, Object... arguments) {
		showErrorMessage(key, null, false, arguments);
	}

	/** Shows the provider's tip for what is under the mouse as the component's tool tip. */
	public static void setupTooltip(com.solrevex.gui.tools.components.ToolTipWindow.TipProvider provider, java.awt.Window owner,
			javax.swing.JComponent component) {
		component.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {

			@Override
			public void mouseMoved(java.awt.event.MouseEvent e) {
				Object id = provider.getIdUnder(e.getPoint());
				component.setToolTipText(id == null ? null : provider.getTip(id));
			}
		});
	}

	/** A help icon label added to the panel (after what it holds), for a tool tip to be set up on. */
	public static javax.swing.JLabel initializeHelpLabel(javax.swing.JPanel panel) {
		javax.swing.JLabel label = new javax.swing.JLabel(createIcon("16/information.png"));
		panel.add(label);
		return label;
	}

	/** Gives the dialog the studio's frame icon (where the studio's resources hold it). */
	public static void setDialogIcon(java.awt.Window dialog) {
		java.net.URL url = com.solrevex.tools.Tools.getResource("solrevex_frame_icon_128.png");
		if (url != null) {
			dialog.setIconImage(new javax.swing.ImageIcon(url).getImage());
		}
	}

	/** The colour darkened: each component times the factor. */
	public static java.awt.Color darkenColor(java.awt.Color color, float factor) {
		return new java.awt.Color(Math.round(color.getRed() * factor), Math.round(color.getGreen() * factor),
				Math.round(color.getBlue() * factor), color.getAlpha());
	}

	/** The icon (see createIcon); the flag for the studio's high-resolution icons is not used here. */
	public static javax.swing.ImageIcon createIcon(String iconName, boolean highResolution) {
		return createIcon(iconName);
	}

	/**
	 * Asks for a text (texts gui.dialog.input.KEY.title and .message), starting with the given text; the answer, or
	 * null when cancelled or without a display.
	 */
	public static String showInputDialog(String key, String text, Object... keyArguments) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return invokeAndWaitWithResult(() -> JOptionPane.showInputDialog(com.solrevex.gui.ApplicationFrame.getApplicationFrame(),
				I18N.getGUIMessage("gui.dialog.input." + key + ".message", keyArguments), text));
	}

	/** As showInputDialog of selection values; an editable one also takes a typed value. */
	@SuppressWarnings("unchecked")
	public static <T> T showInputDialog(String key, boolean editable, T[] selectionValues, T initialSelectionValue,
			Object... keyArguments) {
		if (!editable) {
			return showInputDialog(key, selectionValues, initialSelectionValue, keyArguments);
		}
		return (T) showInputDialog(key, String.valueOf(initialSelectionValue), keyArguments);
	}

	/** The colour brightened: halfway to white. */
	public static java.awt.Color brightenColor(java.awt.Color color) {
		return new java.awt.Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2,
				color.getAlpha());
	}

	/** An error message whose details are the given text instead of an exception's. */
	public static void showSimpleErrorMessage(java.awt.Window parent, String key, String details, Object... arguments) {
		showSimpleErrorMessage(parent, key, details == null || details.isEmpty() ? null : new Exception(details), arguments);
	}
}
