/*
 * Paints up to four dots for the model type set last, one for each best category that the
 * comparison panel reports for it. Each dot has its own fixed slot, so the dots line up across
 * rows.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * The badges of a model type in the comparison table: one dot for each of best performance, best
 * gain, fastest scoring and fastest total time that the model type holds.
 */
class ModelComparisonTableIcon implements Icon {

	private static final int SIZE = 10;
	private static final int GAP = 3;
	/**
	 * The color at each index belongs to the category at the same index of the array built in
	 * paintIcon, so both orders must change together.
	 */
	private static final Color[] COLORS = { ChartTools.HIGHLIGHT_COLOR, ChartTools.POSITIVE_COLOR,
			ChartTools.NORMAL_COLOR, ChartTools.NEUTRAL_COLOR };

	private final ModelComparisonPanel modelComparisonPanel;
	private ModelType currentModelType;

	ModelComparisonTableIcon(ModelComparisonPanel modelComparisonPanel) {
		this.modelComparisonPanel = modelComparisonPanel;
	}

	void setCurrentModelType(ModelType currentModelType) {
		this.currentModelType = currentModelType;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		ModelType[] bests = { modelComparisonPanel.getBestPerformanceModelType(),
				modelComparisonPanel.getBestGainModelType(), modelComparisonPanel.getFastestScoringModelType(),
				modelComparisonPanel.getFastestTotalModelType() };
		// Painting on a copy keeps the hints and color out of the caller's Graphics; the copy is
		// disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHints(ChartTools.RENDERING_HINTS);
		int position = x;
		for (int i = 0; i < bests.length; i++) {
			if (currentModelType != null && currentModelType.equals(bests[i])) {
				g2.setColor(COLORS[i]);
				g2.fillOval(position, y, SIZE, SIZE);
			}
			// The slot advances even when no dot is drawn, so the fastest-scoring dot always sits
			// at x + 26.
			position += SIZE + GAP;
		}
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		// Four slots of 13 pixels give a width of 52.
		return COLORS.length * (SIZE + GAP);
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
