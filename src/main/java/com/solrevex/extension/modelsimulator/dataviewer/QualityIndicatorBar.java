package com.solrevex.extension.modelsimulator.dataviewer;

import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.statistics.QualityMeasurementsHandler;
import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A thin bar under a column's header showing its quality: the shares of missing values, of
 * ID-ness and of stability, each in its colour; the rest of the bar is the good share.
 */
public class QualityIndicatorBar extends JComponent {

	private static final long serialVersionUID = 1L;

	private final JComponent parent;
	private final int barHeight;
	private double missing;
	private double idNess;
	private double stability;

	public QualityIndicatorBar(JComponent parent) {
		this(parent, 4);
	}

	public QualityIndicatorBar(JComponent parent, int barHeight) {
		this.parent = parent;
		this.barHeight = barHeight;
	}

	/** Takes the quality of the attribute from the statistics; null shows an empty bar. */
	public void setQualityIndicators(PreparationStatistics statistics, String attributeName) {
		if (statistics == null || attributeName == null) {
			missing = idNess = stability = 0;
		} else {
			QualityMeasurementsHandler quality = statistics.getQualityMeasurementsHandler();
			missing = valid(quality.getMissing(attributeName));
			idNess = valid(quality.getIDNess(attributeName));
			stability = valid(quality.getStability(attributeName));
		}
		repaint();
	}

	private static double valid(double value) {
		return Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(parent.getWidth(), barHeight);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		int width = getWidth();
		g2.setColor(ChartTools.POSITIVE_COLOR);
		g2.fillRect(0, 0, width, barHeight);
		int x = 0;
		double[] shares = { missing, idNess, stability };
		java.awt.Color[] colors = { QualityMeasurementsHandler.MISSING_COLOR, QualityMeasurementsHandler.ID_COLOR,
				QualityMeasurementsHandler.STABILITY_COLOR };
		for (int i = 0; i < shares.length && x < width; i++) {
			int w = (int) Math.round(shares[i] * width);
			g2.setColor(colors[i]);
			g2.fillRect(x, 0, Math.min(w, width - x), barHeight);
			x += w;
		}
	}
}
