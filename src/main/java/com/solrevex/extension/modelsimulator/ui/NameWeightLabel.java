package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.ToolTipWindow;
import com.solrevex.tools.BiasExplanation;
import com.solrevex.tools.BiasTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.NumberTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A JLabel that is used as a bar graph. Has a filled rectangle that is a percentage of the component size.
 *
 */
public class NameWeightLabel extends JLabel {

	private static final long serialVersionUID = -2829746520924397898L;

	private static final ImageIcon WARNING_ICON = SwingTools.createIcon("16/sign_warning.png");

	private static final Color BRIGHT_BAR_BG_COLOR = new Color(245, 245, 245);

	private double percentage;

	/**
	 * Creates a NameWeightLabel with the provided data.
	 *
	 * @param labelName
	 * 		the label for the bar
	 * @param weight
	 * 		the weight of this bar
	 * @param max
	 * 		the weight of the highest bar
	 * @param biasExplanation
	 * 		the biasExplanation to display for {@code labelName}. {@code null} if there is no bias; otherwise the
	 * 		warning icon is shown in the label.
	 */
	public NameWeightLabel(String labelName, double weight, double max, BiasExplanation biasExplanation) {
		super(labelName + ": ");
		// The bar fraction is weight divided by max. The caller passes the largest weight as max,
		// so the value stays within 0..1. For example, weight 3 with max 4 gives 0.75, which shows
		// as 75% in the tooltip and fills three quarters of the bar.
		percentage = weight / max;

		// By default there is no icon. The warning icon is set below only when a bias explanation
		// exists.
		setIcon(null);
		String toolTip = HTMLStringUtils.bold(I18N.getGUILabel("model_explorer.name", new Object[0]) + ": ") + labelName + HTMLStringUtils.brTag() + HTMLStringUtils
				.bold(I18N.getGUILabel("model_explorer.global_importance", new Object[0]) + ": ") + NumberTools.formatPercent(percentage) + HTMLStringUtils.brTag() + I18N
				.getGUILabel("model_explorer.global_importance.tip", new Object[0]);

		if (biasExplanation != null) {
			setIcon(WARNING_ICON);
			toolTip += HTMLStringUtils.italic(BiasTools.getHTMLExplanation(biasExplanation));
		}

		String finalToolTip = HTMLStringUtils.encloseInHtml(toolTip);

		ToolTipWindow.TipProvider tipProvider = new ToolTipWindow.TipProvider() {
			@Override
			public String getTip(Object o) {
				return finalToolTip;
			}

			@Override
			public Object getIdUnder(Point point) {
				// The provider itself is returned as the id for every point, so the whole label
				// counts as one tooltip target with one fixed text.
				return this;
			}

			@Override
			public Component getCustomComponent(Object o) {
				return null;
			}
		};

		SwingTools.setupTooltip(tipProvider, null, this);
	}

	@Override
	public void paintComponent(Graphics g) {
		// The label text and icon are painted first, so the bar is drawn over them.
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		int w = getWidth();
		int h = getHeight();
		g2d.setPaint(BRIGHT_BAR_BG_COLOR);
		// This is a light 2 px track across the full width, 6 px above the bottom edge. The filled
		// part is drawn over it, e.g. 0.4 of 200 px gives 80 px.
		g2d.fillRect(0, h - 6, w, 2);
		g2d.setPaint(ChartTools.NEUTRAL_LIGHT_COLOR);
		g2d.fillRect(0, h - 6, (int) Math.round(percentage * w), 2);
	}
}
