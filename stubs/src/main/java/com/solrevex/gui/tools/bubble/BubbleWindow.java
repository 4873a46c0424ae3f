// Stand-in for the SolreVex Studio core: a speech bubble window with a title, a text and extra components, pointing at a part of the GUI.
package com.solrevex.gui.tools.bubble;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BubbleWindow extends JDialog {

	private static final long serialVersionUID = 1L;

	public enum BubbleStyle {

		WARNING(new Color(255, 244, 206));

		private final Color color;

		BubbleStyle(Color color) {
			this.color = color;
		}

		public Color getColor() {
			return color;
		}
	}

	/** The side of the bubble's target on which the bubble is shown. */
	public enum AlignedSide {
		LEFT
	}

	private final JLabel mainText = new JLabel();

	protected BubbleWindow(Window owner, BubbleStyle style, String title, String text, JComponent[] additionalComponents) {
		super(owner, title);
		setText(text);
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.setBackground(style.getColor());
		panel.add(mainText, BorderLayout.NORTH);
		if (additionalComponents != null) {
			JPanel extra = new JPanel();
			extra.setOpaque(false);
			for (JComponent component : additionalComponents) {
				extra.add(component);
			}
			panel.add(extra, BorderLayout.CENTER);
		}
		setContentPane(panel);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	public void setMainText(String text) {
		setText(text);
		pack();
	}

	private void setText(String text) {
		mainText.setText("<html><div style='width:300px'>" + text + "</div></html>");
	}

	/** Closes the bubble (from any thread). */
	public void killBubble(boolean notifyListeners) {
		if (SwingUtilities.isEventDispatchThread()) {
			dispose();
		} else {
			SwingUtilities.invokeLater(this::dispose);
		}
	}
}
