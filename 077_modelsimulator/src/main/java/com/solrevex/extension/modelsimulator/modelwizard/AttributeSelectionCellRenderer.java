/*
 * Renders each cell of the attribute selection table by filling one of a few reused Swing
 * components with that row's values and returning it for painting. getTableCellRendererComponent
 * maps the view row to a model row and reads the ID-ness, its threshold, the missing fraction, the
 * stability and the label correlation from AttributeSelectionTableModel. It then picks a component
 * by column: a centered check box, a traffic-light icon, a bar chart of the quality measures, or a
 * text label. The icon and the bar chart hold the last values set on them and draw those values in
 * paintComponent, so each must be filled before it is painted. Row highlighting is read from
 * SelectInputsStep, which is also told which row was drawn highlighted.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * One instance serves every cell, so the components below are shared and overwritten on each call,
 * and nothing keeps per-row state between calls.
 */
public class AttributeSelectionCellRenderer implements TableCellRenderer {


	/**
	 * Traffic icons with three colors for a "traffic light" behavior.
	 * */
	public static enum TrafficColor {
		GREEN, YELLOW, RED
	}


	/**
	 * The icon reports this size, and the circle it draws also has a diameter of 16 pixels.
	 */
	private static final Dimension TRAFFIC_ICON_PREFERRED_SIZE = new Dimension(16, 16);
	/**
	 * A height of 60 leaves room for four bar rows spaced 12 pixels apart, and a width of 100 fits
	 * the letter column plus an 88-pixel bar starting at x = 12.
	 */
	private static final Dimension QUALITY_COMPONENT_PREFERRED_SIZE = new Dimension(100, 60);
	private AttributeSelectionTableModel tableModel;
	private SelectInputsStep selectInputsStep;


	/**
	 * The traffic icon.
	 * */
	private class TrafficIcon extends JLabel {


		/** generated serial UID */
		private static final long serialVersionUID = -5690538597777157046L;
		/**
		 * Set by setColor before each paint and read by the switch in paintComponent.
		 */
		private TrafficColor trafficColor;


		void setColor(TrafficColor trafficColor) {
			this.trafficColor = trafficColor;
		}


		@Override
		public Dimension getPreferredSize() {
			return TRAFFIC_ICON_PREFERRED_SIZE;
		}


		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(ChartTools.RENDERING_HINTS);
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			switch (trafficColor) {
				case GREEN:
					g2.setColor(ChartTools.GREEN_COLOR);
					break;
				case YELLOW:
					g2.setColor(ChartTools.YELLOW_COLOR);
					break;
				case RED:
					g2.setColor(ChartTools.RED_COLOR);
					break;
				default:
					g2.setColor(ChartTools.NEUTRAL_COLOR);
			}
			// Centers the 16-pixel circle in the cell. In a 16 by 20 cell, for example, xPos = 0
			// and yPos = 2 + 1 = 3, so the circle sits one pixel below center.
			int xPos = (getWidth() - 16) / 2;
			int yPos = (getHeight() - 16) / 2 + 1;
			g2.fillOval(xPos, yPos, 16, 16);
		}


	}


	/**
	 * A component visualizing the correlation and quality measures of an attribute.
	 * */
	private class QualityComponent extends JLabel {


		/** generated serial UID */
		private static final long serialVersionUID = 511321332871895730L;
		/**
		 * Only antialiasing is switched on here, whereas the icon uses ChartTools.RENDERING_HINTS.
		 */
		private RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		/**
		 * A NaN correlation drops both the correlation bar and its tooltip line.
		 */
		private double correlation;
		private double idNess;
		private double stableNess;
		private double missingNess;


		void setQualityMeasures(double correlation, double idNess, double stableNess, double missingNess) {
			this.correlation = correlation;
			this.idNess = idNess;
			this.stableNess = stableNess;
			this.missingNess = missingNess;
			String correlationString = Double.isNaN(correlation) ? ""
			: "<b>Correlation:</b> " + Tools.formatPercent(this.correlation) + "<br />";
			String toolTipText = "<html>"
					+ correlationString
					+ "<b>ID-ness:</b> " + Tools.formatPercent(idNess)
					+ "<br /><b>Stability</b>: " + Tools.formatPercent(stableNess)
					+ "<br /><b>Missing:</b> " + Tools.formatPercent(missingNess)
					+ "</html>";
			this.setToolTipText(toolTipText);
		}


		@Override
		public Dimension getPreferredSize() {
			return QUALITY_COMPONENT_PREFERRED_SIZE;
		}


		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(hints);
			g2.setColor(this.getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			// Rows are 12 pixels apart and each bar starts 2 pixels below its row. With four bars
			// the first row starts at 6, so the bars cover y = 8 to 51. With three bars the first
			// row starts at 12, so they cover y = 14 to 45.
			int yPos = 12;
			if (!Double.isNaN(correlation)) {
				yPos = 6;
				g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
				g2.drawString("C", 2, yPos + 10);
				g2.fillRect(12, yPos + 2, 88, 7);
				g2.setColor(ChartTools.HIGHLIGHT_COLOR);
				// The fraction is scaled to the 88-pixel track and drawn over the full-width
				// background bar. For example, 0.25 gives round(22.0) = 22 pixels.
				int width = (int) Math.round(correlation * 88.0);
				g2.fillRect(12, yPos + 2, width, 7);
				yPos += 12;
			}
			g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			g2.drawString("I", 5, yPos + 10);
			g2.fillRect(12, yPos + 2, 88, 7);
			g2.setColor(ChartTools.NORMAL_COLOR);
			int width = (int) Math.round(idNess * 88.0);
			g2.fillRect(12, yPos + 2, width, 7);
			yPos += 12;
			g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			g2.drawString("S", 2, yPos + 10);
			g2.fillRect(12, yPos + 2, 88, 7);
			g2.setColor(ChartTools.NEUTRAL2_COLOR);
			width = (int) Math.round(stableNess * 88.0);
			g2.fillRect(12, yPos + 2, width, 7);
			yPos += 12;
			g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			g2.drawString("M", 2, yPos + 10);
			g2.fillRect(12, yPos + 2, 88, 7);
			g2.setColor(ChartTools.WARNING_COLOR);
			width = (int) Math.round(missingNess * 88.0);
			g2.fillRect(12, yPos + 2, width, 7);
		}


	}


	/**
	 * The GridBagLayout panel centers the check box in its cell.
	 */
	private JPanel selectionBoxPanel = new JPanel();
	private JCheckBox selectionBox = new JCheckBox();
	private TrafficIcon trafficIcon = new TrafficIcon();
	private QualityComponent qualityComponent = new QualityComponent();
	private JLabel nameLabel = new JLabel();
	private JLabel numberLabel = new JLabel();


	/**
	 * Sets the fixed look of the shared components once; per cell, only the text, selection,
	 * measures, tooltips and background change.
	 */
	AttributeSelectionCellRenderer(AttributeSelectionTableModel tableModel, SelectInputsStep selectInputsStep) {
		this.tableModel = tableModel;
		this.selectInputsStep = selectInputsStep;
		selectionBoxPanel.setLayout(new GridBagLayout());
		selectionBoxPanel.add(selectionBox);
		trafficIcon.setHorizontalAlignment(SwingConstants.CENTER);
		nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		numberLabel.setHorizontalAlignment(SwingConstants.LEFT);
		numberLabel.setForeground(ChartTools.NEUTRAL2_COLOR);
		numberLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int r, int column) {
		// r is a view index, so the model is queried with the converted index. The highlighting
		// below still uses the view index r.
		int row = table.convertRowIndexToModel(r);
		double idNess = tableModel.getIDNess(row);
		double idNessThreshold = tableModel.getIDNessThreshold(row);
		double missingNess = tableModel.getMissingNess(row);
		double stability = tableModel.getStability(row);
		double labelCorrelation = tableModel.getLabelCorrelation(row);
		JComponent component = null;
		// Column 0 expects a Boolean value, column 3 a String, and columns 4 to 7 a Double. A
		// column outside 0 to 7 leaves component null, and null is returned.
		switch (column) {
			case 0:
				selectionBox.setSelected((Boolean) value);
				selectionBox.setToolTipText("Indicates if this column should be used for modeling.");
				selectionBoxPanel.setToolTipText("Indicates if this column should be used for modeling.");
				component = selectionBoxPanel;
				break;
			case 1:
				// The checks run in order and the first match wins, so the three red conditions
				// take precedence over the two yellow correlation ones. For example, an idNess of
				// 0.95 with a threshold of 0.9 turns red, and the threshold is rounded to the
				// integer 90 for the tooltip.
				if (idNess >= idNessThreshold) {
					trafficIcon.setColor(TrafficColor.RED);
					String thresholdString = Tools.formatIntegerIfPossible((int) Math.round(idNessThreshold * 100.0));
					trafficIcon.setToolTipText("ID-ness is higher than " + thresholdString + "%.");
				} else if (missingNess >= 0.7) {
					trafficIcon.setColor(TrafficColor.RED);
					trafficIcon.setToolTipText("Missing value fraction is higher than 70%.");
				} else if (stability >= 0.9) {
					trafficIcon.setColor(TrafficColor.RED);
					trafficIcon.setToolTipText("Stability is higher than 90%.");
				} else if (!Double.isNaN(labelCorrelation) && labelCorrelation <= 0.0001) {
					trafficIcon.setToolTipText("Correlation is lower than 0.01%.");
					trafficIcon.setColor(TrafficColor.YELLOW);
				} else if (!Double.isNaN(labelCorrelation) && labelCorrelation >= 0.4) {
					trafficIcon.setColor(TrafficColor.YELLOW);
					trafficIcon.setToolTipText("Correlation is higher than 50%.");
				} else {
					trafficIcon.setColor(TrafficColor.GREEN);
					trafficIcon.setToolTipText("Everything looks good.");
				}
				component = trafficIcon;
				break;
			case 2:
				qualityComponent.setQualityMeasures(labelCorrelation, idNess, stability, missingNess);
				component = qualityComponent;
				break;
			case 3:
				nameLabel.setText((String) value);
				nameLabel.setToolTipText(tableModel.getStatisticsToolTip(row));
				component = nameLabel;
				break;
			// Columns 4 to 7 share numberLabel, and only its text and tooltip differ between them.
			case 4:
				numberLabel.setText(Tools.formatPercent((Double) value));
				numberLabel.setToolTipText("The correlation with the label column (or ? if no label exists).");
				component = numberLabel;
				break;
			case 5:
				numberLabel.setText(Tools.formatPercent((Double) value));
				numberLabel.setToolTipText("The ID-ness of the column, what is the fraction of unique values");
				component = numberLabel;
				break;
			case 6:
				numberLabel.setText(Tools.formatPercent((Double) value));
				numberLabel.setToolTipText("The stability of the column, i.e. what is the fraction of constant non-missing values.");
				component = numberLabel;
				break;
			case 7:
				numberLabel.setText(Tools.formatPercent((Double) value));
				numberLabel.setToolTipText("The fraction of missing values.");
				component = numberLabel;
				break;
		}
		// Background and opacity are set for every cell because the same component instances are
		// reused across rows. Without the else branch, a highlighted shade would carry over to the
		// next row drawn with that component. Highlighted rows get SwingTools.darkenColor of white
		// with factor 0.95, and all other rows get plain white.
		if (component != null) {
			if (selectInputsStep.isRowHighlighted(r)) {
				// Tells SelectInputsStep which view row was most recently drawn highlighted.
				selectInputsStep.setLastHighlightedRow(r);
				component.setBackground(SwingTools.darkenColor(Color.WHITE, 0.95f));
				component.setOpaque(true);
			} else {
				component.setBackground(Color.WHITE);
				component.setOpaque(true);
			}
		}
		return component;
	}


}
