/*
 * Renders every cell of the split report table by reusing one shared set of Swing components. For
 * each call it configures one of them from the row's model data and the model column, then returns
 * it. View indices are converted to model indices, and the column is shifted when no selection
 * column is shown. Rows not selected in the model are greyed in interactive mode and disabled
 * otherwise. A quality column shows a traffic light chosen by ordered threshold rules, and another
 * shows a small bar chart of the row's measures. Row background comes from the disabled state or
 * from the highlight predicate, and the highlight consumer is told about each highlighted row it
 * paints.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.BiasExplanation;
import com.solrevex.tools.NumberTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer that is used to render cells of the split report.
 *
 *
 */
public class SplitReportCellRenderer implements TableCellRenderer {

	/**
	 * An enum to represent a traffic light color for rendering the traffic icons.
	 *
	 */
	public enum TrafficColor {
		/**
		 * Each constant maps to one WizardTools color in TrafficIcon.paintComponent.
		 */
		GREEN, YELLOW, RED
	}

	/**
	 * Draws an icon colored in a specified traffic light color.
	 *
	 */
	private static class TrafficIcon extends JLabel {

		/**
		 * Stays null until setColor is called, and switching on a null enum throws
		 * NullPointerException, so setColor must run before the icon is painted.
		 */
		private TrafficColor trafficColor;

		@Override
		public Dimension getPreferredSize() {
			// The 16 by 16 size matches the diameter of the painted circle.
			return SplitReportCellRenderer.TRAFFIC_ICON_PREFERRED_SIZE;
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(WizardTools.HI_QUALITY_HINTS);
			g2.setColor(getBackground());
			// The component paints its own background, so the color the renderer sets at the end
			// of each call (disabled, highlighted or white) shows behind the circle.
			g2.fillRect(0, 0, getWidth(), getHeight());

			switch (trafficColor) {
				case GREEN:
					g2.setColor(WizardTools.GREEN_COLOR);
					break;
				case YELLOW:
					g2.setColor(WizardTools.YELLOW_COLOR);
					break;
				case RED:
					g2.setColor(WizardTools.RED_COLOR);
					break;
				default:
					g2.setColor(WizardTools.NEUTRAL_COLOR);
					break;
			}

			// Centers the 16 pixel circle and moves it down one pixel; for a 40 by 20 cell this
			// gives x = (40 - 16) / 2 = 12 and y = (20 - 16) / 2 + 1 = 3.
			int xPos = (getWidth() - 16) / 2;
			int yPos = (getHeight() - 16) / 2 + 1;
			g2.fillOval(xPos, yPos, 16, 16);
		}

		/**
		 * Sets the color of the traffic component
		 *
		 */
		void setColor(TrafficColor trafficColor) {
			// Only stores the color; it is drawn on the next paint.
			this.trafficColor = trafficColor;
		}
	}

	/**
	 * This component visualizes all qualities of an attribute in a little bar chart, when rendered in the table, i.e.
	 * correlation to label, if existent, idness, missingness, stability, and textness.
	 *
	 */
	private static class QualityComponent extends JLabel {

		/**
		 * NaN means there is no label correlation; this drops the correlation line from the
		 * tooltip and the correlation bar from the chart.
		 */
		private double correlation;
		private double idNess;
		private double stableNess;
		private double missingNess;
		private double textNess;

		/**
		 * Sets the attribute qualities to visualize.
		 *
		 * @param correlation the correlation to label
		 * @param idNess      the idness
		 * @param stableNess  the stability
		 * @param missingNess the missingness
		 * @param textNess    the textness
		 */
		void setQualityMeasures(double correlation, double idNess, double stableNess, double missingNess, double textNess) {
			this.correlation = correlation;
			this.idNess = idNess;
			this.stableNess = stableNess;
			this.missingNess = missingNess;
			this.textNess = textNess;

			// also set the tooltips
			String correlationString = !Double.isNaN(correlation)
					? String.format("<b>%s:</b> %s<br/>", WizardTools.createGUILabel("split_report.table.render.correlation.tip"), NumberTools.formatPercent(this.correlation))
					: "";

			// The correlation part is an empty string when the correlation is NaN, so the tooltip
			// then starts with the idness line.
			String toolTipText = String.format("<html>%s<b>%s: %s</b><br/><b>%s:</b> %s<br/><b>%s:</b> %s<br/><b>%s:</b> %s</html>",
					correlationString,
					WizardTools.createGUILabel("split_report.table.render.idness.tip"),
					NumberTools.formatPercent(idNess),
					WizardTools.createGUILabel("split_report.table.render.stability.tip"),
					NumberTools.formatPercent(stableNess),
					WizardTools.createGUILabel("split_report.table.render.missing.tip"),
					NumberTools.formatPercent(missingNess),
					WizardTools.createGUILabel("split_report.table.render.textness.tip"),
					NumberTools.formatPercent(textNess));
			setToolTipText(toolTipText);
		}

		@Override
		public Dimension getPreferredSize() {
			// With correlation, five bar rows start at y = 6, 18, 30, 42 and 54, and the last text
			// baseline is at 64. Without it, four rows start at 12, 24, 36 and 48. Both fit inside
			// the 70 pixel height.
			return SplitReportCellRenderer.QUALITY_COMPONENT_PREFERRED_SIZE;
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(WizardTools.HI_QUALITY_HINTS);
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			int width;
			// Starting lower when only four bars are drawn shifts the stack toward the middle; the
			// correlation branch resets it to 6 for five bars.
			int yPos = 12;
			if (!Double.isNaN(correlation)) {
				yPos = 6;
				g2.setColor(WizardTools.NEUTRAL_LIGHTEST_COLOR);
				g2.drawString(WizardTools.createGUILabel("split_report.table.render.correlation.char"), 2, yPos + 10);
				// Each bar has a light track 88 pixels wide starting at x = 12, which ends at x =
				// 100, the preferred width.
				g2.fillRect(12, yPos + 2, 88, 7);
				g2.setColor(WizardTools.HIGHLIGHT_COLOR);
				// The value is scaled to the track width: 0.5 gives 44 pixels and 1.0 fills the
				// track.
				width = (int) Math.round(correlation * 88);
				g2.fillRect(12, yPos + 2, width, 7);
				yPos += 12;
			}

			g2.setColor(WizardTools.NEUTRAL_LIGHTEST_COLOR);
			g2.drawString(WizardTools.createGUILabel("split_report.table.render.idness.char"), 5, yPos + 10);
			g2.fillRect(12, yPos + 2, 88, 7);
			g2.setColor(WizardTools.NORMAL_COLOR);
			width = (int) Math.round(idNess * 88);
			g2.fillRect(12, yPos + 2, width, 7);
			yPos += 12;

			g2.setColor(WizardTools.NEUTRAL_LIGHTEST_COLOR);
			g2.drawString(WizardTools.createGUILabel("split_report.table.render.stability.char"), 2, yPos + 10);
			g2.fillRect(12, yPos + 2, 88, 7);
			g2.setColor(WizardTools.NEUTRAL2_COLOR);
			width = (int) Math.round(stableNess * 88);
			g2.fillRect(12, yPos + 2, width, 7);
			yPos += 12;

			g2.setColor(WizardTools.NEUTRAL_LIGHTEST_COLOR);
			g2.drawString(WizardTools.createGUILabel("split_report.table.render.missing.char"), 2, yPos + 10);
			g2.fillRect(12, yPos + 2, 88, 7);
			g2.setColor(WizardTools.WARNING_COLOR);
			width = (int) Math.round(missingNess * 88);
			g2.fillRect(12, yPos + 2, width, 7);
			yPos += 12;

			g2.setColor(WizardTools.NEUTRAL_LIGHTEST_COLOR);
			g2.drawString(WizardTools.createGUILabel("split_report.table.render.textness.char"), 2, yPos + 10);
			g2.fillRect(12, yPos + 2, 88, 7);
			g2.setColor(WizardTools.TABLE_ALTERNATIVE3_COLOR);
			width = (int) Math.round(textNess * 88);
			g2.fillRect(12, yPos + 2, width, 7);
		}

	}

	/**
	 * Loaded once and shared by every row that shows a potential bias.
	 */
	private static final ImageIcon WARNING_ICON = SwingTools.createIcon("16/sign_warning.png");

	private static final Dimension TRAFFIC_ICON_PREFERRED_SIZE = new Dimension(16, 16);

	private static final Dimension QUALITY_COMPONENT_PREFERRED_SIZE = new Dimension(100, 70);

	/**
	 * When false, the table has no selection column and unselected rows are shown disabled instead
	 * of just greyed.
	 */
	private final boolean allowInteraction;
	private final SplitReportTableModel tableModel;

	/**
	 * Both take the view row index, not the model index.
	 */
	private final Predicate<Integer> isRowHighlighted;
	private final Consumer<Integer> highlightedRowConsumer;

	/**
	 * These components are single instances reused for every cell. Each call must set every
	 * property that depends on the row, because values left from the previous cell would otherwise
	 * show; for example, the name label's icon is reset before the bias check.
	 */
	private final JPanel selectionBoxPanel = new JPanel();
	private final JCheckBox selectionBox = new JCheckBox();
	private final TrafficIcon trafficIcon = new TrafficIcon();
	private final QualityComponent qualityComponent = new QualityComponent();
	private final JLabel nameLabel = new JLabel();
	private final JLabel numberLabel = new JLabel();
	private final JLabel emptyLabel = new JLabel();
	/**
	 * Shown in number columns of disabled rows instead of the value.
	 */
	private final JLabel missingLabel = new JLabel(" ?");

	/**
	 * Creates a new renderer for the table cells of the split report.
	 *
	 * @param tableModel             the data model; must not be {@code null}
	 * @param allowInteraction       if {@code true}, a selection check box will be shown
	 * @param isRowHighlighted       a predicate that in the given context decides if the row at a given view index is
	 *                               highlighted; must not be {@code null}
	 * @param highlightedRowConsumer is notified with the view index of each highlighted row that is rendered;
	 *                               must not be {@code null}
	 */
	SplitReportCellRenderer(SplitReportTableModel tableModel, boolean allowInteraction, Predicate<Integer> isRowHighlighted, Consumer<Integer> highlightedRowConsumer) {
		super();
		this.tableModel = tableModel;
		this.isRowHighlighted = isRowHighlighted;
		this.highlightedRowConsumer = highlightedRowConsumer;
		this.allowInteraction = allowInteraction;

		// set up some rendering parameters
		selectionBoxPanel.setLayout(new GridBagLayout());
		// GridBagLayout centers the single check box in the panel.
		selectionBoxPanel.add(selectionBox);

		trafficIcon.setHorizontalAlignment(SwingConstants.CENTER);

		nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));

		numberLabel.setHorizontalAlignment(SwingConstants.LEFT);
		numberLabel.setForeground(WizardTools.NEUTRAL2_COLOR);
		numberLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));

		missingLabel.setForeground(WizardTools.NEUTRAL2_COLOR);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
												   int viewRow, int viewColumn) {
		// The table may be sorted or reordered, so model lookups use converted indices, while the
		// highlight predicate and consumer still get the view row.
		int row = table.convertRowIndexToModel(viewRow);
		int columnIndex = table.convertColumnIndexToModel(viewColumn);

		// without interaction there is no selection column, so shift the index
		if (!allowInteraction) {
			// The case labels always assume a selection column at 0. Without interaction, model
			// column 0 is the rank, so it is shifted to case 1.
			columnIndex++;
		}

		// allow to disable certain cells
		boolean unselectedRow = false;
		boolean disableRow = false;
		if (!allowInteraction) {
			disableRow = !tableModel.isSelected(row);
		} else {
			unselectedRow = !tableModel.isSelected(row);
		}

		JComponent renderer;
		// All measures are read for every cell, whatever the column, because the traffic light and
		// the bar chart each need several of them.
		boolean advanced = tableModel.isAdvanced(row);
		double idNess = tableModel.getIDNess(row);
		double idNessThreshold = tableModel.getIDNessThreshold(row);
		double missingNess = tableModel.getMissingNess(row);
		double stability = tableModel.getStability(row);
		double textNess = tableModel.getTextNess(row);
		double labelCorrelation = tableModel.getLabelCorrelation(row);
		switch (columnIndex) {
			case 0: // selection
				// Advanced rows show their check box disabled. The value is unboxed from Boolean,
				// so it must be a non-null Boolean.
				selectionBox.setEnabled(!advanced);
				selectionBox.setSelected((Boolean) value);
				selectionBox.setToolTipText(WizardTools.createGUILabel("split_report.table.column.selection.tip"));
				selectionBoxPanel.setToolTipText(WizardTools.createGUILabel("split_report.table.column.selection.tip"));
				renderer = selectionBoxPanel;
				break;
			case 1: // position in result table
				// The value here and in the other number columns must be a Double.
				numberLabel.setText(NumberTools.formatIntegerIfPossible((Double) value));
				numberLabel.setToolTipText(WizardTools.createGUILabel("split_report.table.column.rank.tip"));
				renderer = numberLabel;
				break;
			case 2: // orig position
				numberLabel.setText(NumberTools.formatIntegerIfPossible((Double) value));
				numberLabel.setToolTipText(String.valueOf(value));
				renderer = numberLabel;
				break;
			case 3: // name
				nameLabel.setText((String) value);
				nameLabel.setToolTipText(tableModel.getStatisticsToolTip(row));
				// Cleared first because the label is shared; otherwise a bias icon from another
				// row would stay.
				nameLabel.setIcon(null);
				if (disableRow || unselectedRow) {
					nameLabel.setForeground(WizardTools.NEUTRAL2_COLOR);
				} else {
					nameLabel.setForeground(Colors.TEXT_FOREGROUND);
				}

				BiasExplanation potentialBias = tableModel.getPotentialBias(row);
				// Unselected rows in interactive mode still get the warning icon; only disabled
				// rows lose it.
				if (potentialBias != null && !disableRow) {
					nameLabel.setIcon(WARNING_ICON);
				}
				renderer = nameLabel;
				break;
			case 4: // traffic icon
				// The rules are checked in order and the first match decides. For example, idness
				// 0.95 with threshold 0.9 and textness 0.5 gives red, and with textness 0.85 gives
				// yellow. With idness below the threshold, missingness 0.75 gives red whatever the
				// other measures are.
				if (idNess >= idNessThreshold) {
					if (textNess < 0.8) {
						trafficIcon.setColor(TrafficColor.RED);
						// The threshold is shown as a whole percentage; a threshold of 0.9 gives
						// 90.
						String thresholdString = NumberTools.formatIntegerIfPossible((int) Math.round(idNessThreshold * 100));
						trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.idness.high.tip", thresholdString));
					} else {
						trafficIcon.setColor(TrafficColor.YELLOW);
						String thresholdString = NumberTools.formatIntegerIfPossible((int) Math.round(idNessThreshold * 100));
						trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.idness.high_plus_text.tip", thresholdString));
					}
					// some missing
				} else if (missingNess >= 0.7) {
					trafficIcon.setColor(TrafficColor.RED);
					String thresholdString = NumberTools.formatIntegerIfPossible((int) Math.round(70.0));
					trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.missing.high.tip", thresholdString));

					// much stability
				} else if (stability >= 0.9) {
					trafficIcon.setColor(TrafficColor.RED);
					String thresholdString = NumberTools.formatIntegerIfPossible((int) Math.round(90.0));
					trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.stability.high.tip", thresholdString));
					// no correlation to label
				} else if (!Double.isNaN(labelCorrelation) && labelCorrelation <= 1.E-6) {
					trafficIcon.setColor(TrafficColor.RED);
					String thresholdString = NumberTools.formatIntegerIfPossible((int) Math.round(1.E-6 * 100));
					trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.correlation.low.tip", thresholdString));
					// too much correlation
				} else if (!Double.isNaN(labelCorrelation) && labelCorrelation >= 0.95) {
					trafficIcon.setColor(TrafficColor.RED);
					String thresholdString = NumberTools.formatIntegerIfPossible((int) Math.round(95.0));
					trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.correlation.high.tip", thresholdString));
				} else if (!Double.isNaN(labelCorrelation) && labelCorrelation <= 0.0001) {
					trafficIcon.setColor(TrafficColor.YELLOW);
					String thresholdString = NumberTools.formatIntegerIfPossible((int) Math.round(0.01));
					trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.correlation.low.tip", thresholdString));
					// somewhat too much correlation
				} else if (!Double.isNaN(labelCorrelation) && labelCorrelation >= 0.4) {
					trafficIcon.setColor(TrafficColor.YELLOW);
					String thresholdString = NumberTools.formatIntegerIfPossible((int) Math.round(40.0));
					trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.correlation.high.tip", thresholdString));
				} else {
					trafficIcon.setColor(TrafficColor.GREEN);
					trafficIcon.setToolTipText(WizardTools.createGUILabel("split_report.table.column.quality.good.tip"));

				}
				// The icon and its tooltip are set even for disabled rows, but an empty label is
				// returned in their place.
				renderer = disableRow ? emptyLabel : trafficIcon;
				break;

			case 5: // composite plot
				// Passing the correlation unchanged lets a NaN correlation hide its bar and
				// tooltip line.
				qualityComponent.setQualityMeasures(labelCorrelation, idNess, stability, missingNess, textNess);
				renderer = disableRow ? emptyLabel : qualityComponent;
				break;
			case 6: // correlation
				// Disabled rows show the missing label instead of the percentage.
				if (disableRow) {
					renderer = missingLabel;
				} else {
					numberLabel.setText(NumberTools.formatPercent((Double) value));
					numberLabel.setToolTipText(WizardTools.createGUILabel("split_report.table.column.correlation.tip"));
					renderer = numberLabel;
				}
				break;
			case 7: // idness
				if (disableRow) {
					renderer = missingLabel;
				} else {
					numberLabel.setText(NumberTools.formatPercent((Double) value));
					numberLabel.setToolTipText(WizardTools.createGUILabel("split_report.table.column.idness.tip"));
					renderer = numberLabel;
				}
				break;
			case 8: // stability
				if (disableRow) {
					renderer = missingLabel;
				} else {
					numberLabel.setText(NumberTools.formatPercent((Double) value));
					numberLabel.setToolTipText(WizardTools.createGUILabel("split_report.table.column.stability.tip"));
					renderer = numberLabel;
				}
				break;
			case 9: // missing
				if (disableRow) {
					renderer = missingLabel;
				} else {
					numberLabel.setText(NumberTools.formatPercent((Double) value));
					numberLabel.setToolTipText(WizardTools.createGUILabel("split_report.table.column.missing.tip"));
					renderer = numberLabel;
				}
				break;
			case 10: // textness
				if (disableRow) {
					renderer = missingLabel;
				} else {
					numberLabel.setText(NumberTools.formatPercent((Double) value));
					numberLabel.setToolTipText(WizardTools.createGUILabel("split_report.table.column.textness.tip"));
					renderer = numberLabel;
				}
				break;
			// Any model column above 10 is shown as a plain number, with the raw value as tooltip.
			default:
				if (disableRow) {
					renderer = missingLabel;
				} else {
					numberLabel.setText(NumberTools.formatIntegerIfPossible((Double) value));
					numberLabel.setToolTipText(String.valueOf(value));
					renderer = numberLabel;
				}
		}

		// if the row is disabled lighten the colors
		if (disableRow) {
			renderer.setBackground(SwingTools.brightenColor(Colors.BUTTON_BORDER_DISABLED));
		} else if (isRowHighlighted.test(viewRow)) {
			// notify about the highlighted row and darken its background
			highlightedRowConsumer.accept(viewRow);
			renderer.setBackground(SwingTools.darkenColor(Color.WHITE, 0.95f));
		} else {
			renderer.setBackground(Color.WHITE);
		}
		// Without opacity the background just set would not be painted by plain labels and panels.
		renderer.setOpaque(true);

		return renderer;
	}

}
