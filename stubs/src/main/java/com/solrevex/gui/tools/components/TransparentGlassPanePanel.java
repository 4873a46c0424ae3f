// Stand-in for the SolreVex Studio core: a glass pane that covers a view with a see-through background, an icon and a message.
package com.solrevex.gui.tools.components;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TransparentGlassPanePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final float alpha;

	public TransparentGlassPanePanel(ImageIcon icon, String text, Color background, float alpha) {
		super(new GridBagLayout());
		this.alpha = alpha;
		setOpaque(false);
		setBackground(background);
		add(new JLabel(text, icon, JLabel.LEADING));
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
		super.paintComponent(g);
	}
}
