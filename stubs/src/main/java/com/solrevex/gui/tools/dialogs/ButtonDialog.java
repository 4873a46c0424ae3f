// Stand-in for the SolreVex Studio core: a dialog titled from the GUI texts (gui.dialog.<key>.title), with a centre component and a row of buttons.
package com.solrevex.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.solrevex.tools.I18N;

public class ButtonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public static final int NORMAL = 1;
	public static final int LARGE = 2;

	private static final Dimension[] DEFAULT_SIZES = { new Dimension(600, 400), new Dimension(800, 600),
			new Dimension(1000, 760) };

	private final String key;
	private boolean wasConfirmed;

	public ButtonDialog(Window owner, String key, ModalityType modalityType, Object... arguments) {
		super(owner, modalityType);
		String title = I18N.getGUIMessageOrNull("gui.dialog." + key + ".title", arguments);
		setTitle(title != null ? title : key);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public boolean wasConfirmed() {
		return wasConfirmed;
	}

	protected void ok() {
		wasConfirmed = true;
		dispose();
	}

	protected void cancel() {
		wasConfirmed = false;
		dispose();
	}

	protected void close() {
		dispose();
	}

	private static JButton button(String labelKey, String fallback, String command, Runnable action) {
		String label = I18N.getGUIMessageOrNull(labelKey);
		JButton button = new JButton(label != null ? label : fallback);
		button.setActionCommand(command);
		button.addActionListener(e -> action.run());
		return button;
	}

	protected JButton makeOkButton() {
		return button("gui.action.ok.label", "OK", "ok", this::ok);
	}

	/** An OK button labelled by gui.action.KEY.label. */
	protected JButton makeOkButton(String key) {
		return button("gui.action." + key + ".label", key, "ok", this::ok);
	}

	/** The border around a dialog's panels. */
	public static javax.swing.border.Border createBorder() {
		return javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6);
	}

	protected JButton makeCancelButton() {
		return button("gui.action.cancel.label", "Cancel", "cancel", this::cancel);
	}

	/** A cancel button labelled by gui.action.KEY.label. */
	protected JButton makeCancelButton(String key) {
		return button("gui.action." + key + ".label", key, "cancel", this::cancel);
	}

	/** The center component above a ready-made button panel. */
	protected void layoutDefault(JComponent centerComponent, JPanel buttonPanel, int size) {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(centerComponent, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setDefaultSize(size);
		setDefaultLocation();
	}

	protected JButton makeCloseButton() {
		return button("gui.action.close.label", "Close", "close", this::close);
	}

	protected JPanel makeButtonPanel(AbstractButton... buttons) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
		for (AbstractButton button : buttons) {
			panel.add(button);
		}
		return panel;
	}

	protected void layoutDefault(JComponent centerComponent, AbstractButton... buttons) {
		layoutDefault(centerComponent, NORMAL, buttons);
	}

	protected void layoutDefault(JComponent centerComponent, int size, AbstractButton... buttons) {
		getContentPane().setLayout(new BorderLayout());
		if (centerComponent != null) {
			getContentPane().add(centerComponent, BorderLayout.CENTER);
		}
		getContentPane().add(makeButtonPanel(buttons), BorderLayout.SOUTH);
		setDefaultSize(size);
		setDefaultLocation();
	}

	public Dimension getDefaultSize(int size) {
		return new Dimension(DEFAULT_SIZES[Math.max(0, Math.min(size, DEFAULT_SIZES.length - 1))]);
	}

	public void setDefaultSize(int size) {
		setSize(getDefaultSize(size));
	}

	public void setDefaultLocation() {
		setLocationRelativeTo(getOwner());
	}

	/** The icon shown beside the dialog's message; none by default. */
	protected javax.swing.Icon getInfoIcon() {
		return null;
	}

	/** Builds a modeless button dialog around a content component, with default buttons. */
	public static class ButtonDialogBuilder {

		public enum DefaultButtons {
			OK_BUTTON, CANCEL_BUTTON, CLOSE_BUTTON
		}

		private final String key;
		private DefaultButtons[] buttons = { DefaultButtons.CLOSE_BUTTON };
		private JComponent content;
		private int size = NORMAL;

		public ButtonDialogBuilder(String key) {
			this.key = key;
		}

		public ButtonDialogBuilder setButtons(DefaultButtons... buttons) {
			this.buttons = buttons;
			return this;
		}

		private Window owner;
		private Object[] arguments = new Object[0];
		private ModalityType modality = ModalityType.MODELESS;
		private AbstractButton[] ownButtons;

		public ButtonDialogBuilder setOwner(Window owner) {
			this.owner = owner;
			return this;
		}

		public ButtonDialogBuilder setI18nArguments(Object... arguments) {
			this.arguments = arguments;
			return this;
		}

		public ButtonDialogBuilder setModalityType(ModalityType modality) {
			this.modality = modality;
			return this;
		}

		/** The dialog's own buttons instead of default ones. */
		public ButtonDialogBuilder setButtons(AbstractButton... buttons) {
			this.ownButtons = buttons;
			return this;
		}

		public ButtonDialogBuilder setContent(JComponent content, int size) {
			this.content = content;
			this.size = size;
			return this;
		}

		public ButtonDialog build() {
			ButtonDialog dialog = new ButtonDialog(owner != null ? owner : com.solrevex.gui.SolreVexGUI.getMainFrame(), key, modality,
					arguments);
			if (ownButtons != null) {
				dialog.layoutDefault(content, Math.min(size, LARGE), ownButtons);
				return dialog;
			}
			AbstractButton[] made = new AbstractButton[buttons.length];
			for (int i = 0; i < buttons.length; i++) {
				made[i] = buttons[i] == DefaultButtons.OK_BUTTON ? dialog.makeOkButton()
						: buttons[i] == DefaultButtons.CANCEL_BUTTON ? dialog.makeCancelButton() : dialog.makeCloseButton();
			}
			dialog.layoutDefault(content, Math.min(size, LARGE), made);
			return dialog;
		}
	}
}
