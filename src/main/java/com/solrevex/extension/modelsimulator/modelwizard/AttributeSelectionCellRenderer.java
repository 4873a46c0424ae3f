/*
 * Renders every cell of an attribute selection table with one shared set of Swing components,
 * refilled on each call from the table model's row data. The column index, converted to model
 * order, picks the component: a centered checkbox, a traffic-light circle that judges the
 * attribute against fixed thresholds, a five-bar quality chart, a name label with a warning icon
 * when the model reports a potential bias, or a percent label. The view row also goes to the
 * select-inputs step, which decides whether the row gets the darker highlight background, and a
 * highlighted row is recorded there as the last highlighted one. Because the components are shared
 * across cells, each call must reset every property a previous cell may have changed.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.BiasExplanation;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.NumberTools;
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
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a row in the selection table by means of a cell renderer.
 *
 */
public class AttributeSelectionCellRenderer implements TableCellRenderer {

    /**
     * Traffic light color
     */
    public static enum TrafficColor {
        /**
         * Chooses the fill color of the circle that TrafficIcon paints.
         */
        GREEN, YELLOW, RED
    }

    private static final ImageIcon WARNING_ICON = SwingTools.createIcon("16/sign_warning.png");

    /**
     * The 16 by 16 size matches the circle that TrafficIcon draws.
     */
    private static final Dimension TRAFFIC_ICON_PREFERRED_SIZE = new Dimension(16, 16);
    /**
     * 100 pixels fits the 88-pixel bar tracks that start at x 12, and 70 pixels fits up to five
     * bars spaced 12 pixels apart.
     */
    private static final Dimension QUALITY_COMPONENT_PREFERRED_SIZE = new Dimension(100, 70);

    /**
     * Queried with the model row index for every rendered cell.
     */
    private AttributeSelectionTableModel tableModel;
    /**
     * Used for the row highlight decision and for recording the last highlighted row.
     */
    private SelectInputsStep selectInputsStep;

    /**
     * A {@link JLabel} displaying a traffic light icon
     */
    private class TrafficIcon extends JLabel {

        private static final long serialVersionUID = -5690538597777157046L;
        /**
         * Set by the renderer before it returns the icon for column 1, and read in paintComponent.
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
            // Clears the whole cell with the background color first, so the area around the circle
            // shows the row background.
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHints(ChartTools.RENDERING_HINTS);
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());

            // draw circle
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
                    break;
            }
            // Centers the 16-pixel circle in the cell; for example, a cell 24 wide and 20 high
            // gives xPos 4 and yPos 2 + 1 = 3, so the circle sits one pixel below true center.
            int xPos = (getWidth() - TrafficIcon.this.getPreferredSize().width) / 2;
            int yPos = (getHeight() - TrafficIcon.this.getPreferredSize().height) / 2 + 1;
            g2.fillOval(xPos, yPos, 16, 16);
        }
    }

    /**
     * A {@link JLabel} containing a bar chart of five quality measures.
     */
    private class QualityComponent extends JLabel {

        private static final long serialVersionUID = 511321332871895730L;
        /**
         * Uses only antialiasing hints, unlike TrafficIcon, which applies the shared ChartTools
         * hints.
         */
        private RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        private double correlation;
        private double idNess;
        private double stableNess;
        private double missingNess;
        private double textNess;

        /**
         * Stores the five values for paintComponent and builds the tooltip in advance; a NaN
         * correlation leaves the correlation entry empty, so the tooltip starts with the line
         * break before the ID-ness entry.
         */
        void setQualityMeasures(double correlation, double idNess, double stableNess, double missingNess, double textNess) {
            this.correlation = correlation;
            this.idNess = idNess;
            this.stableNess = stableNess;
            this.missingNess = missingNess;
            this.textNess = textNess;
            String correlationString = !Double.isNaN(correlation) ?
                    HTMLStringUtils.bold(I18N.getGUILabel("model_explorer.attribute_selection.correlation_name.label") + ":") + " " + NumberTools.formatPercent(this.correlation)
                            : "";
            String toolTipText =
                    HTMLStringUtils.encloseInHtml(correlationString + HTMLStringUtils.brTag() + HTMLStringUtils.bold(I18N.getGUILabel("model_explorer.attribute_selection.idness_name.label") + ":") + " " + NumberTools.formatPercent(idNess) + HTMLStringUtils.brTag() +
                            HTMLStringUtils.bold(I18N.getGUILabel("model_explorer.attribute_selection.stability_name.label") + ":") + " " + NumberTools.formatPercent(stableNess) + HTMLStringUtils.brTag() +
                            HTMLStringUtils.bold(I18N.getGUILabel("model_explorer.attribute_selection.missing_name.label") + ":") + " " + NumberTools.formatPercent(missingNess) + HTMLStringUtils.brTag() +
                            HTMLStringUtils.bold(I18N.getGUILabel("model_explorer.attribute_selection.textness_name.label") + ":") + " " + NumberTools.formatPercent(textNess));
            setToolTipText(toolTipText);
        }

        @Override
        public Dimension getPreferredSize() {
            return QUALITY_COMPONENT_PREFERRED_SIZE;
        }

        @Override
        public void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHints(hints);
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());

            // With no correlation, the four bars start at 12, 24, 36 and 48; with one, yPos drops
            // to 6 and five bars run at 6, 18, 30, 42 and 54, the last filled strip ending at y 63
            // inside the 70-pixel height.
            int yPos = 12;

            // A NaN correlation leaves out the correlation bar entirely, matching the empty entry
            // in the tooltip.
            if (!Double.isNaN(correlation)) {
                yPos = 6;
                // correlation
                g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
                g2.drawString(I18N.getGUILabel("model_explorer.attribute_selection.correlation_short.label"), 2, yPos + 10);
                // Each track is 88 pixels wide from x 12, ending at x 100, the preferred width;
                // the colored bar then covers the value's share of it.
                g2.fillRect(12, yPos + 2, 88, 7);
                g2.setColor(ChartTools.HIGHLIGHT_COLOR);
                // A value of 0.5 fills Math.round(0.5 * 88) = 44 pixels of the track.
                int width = (int) Math.round(correlation * (double) 88);
                g2.fillRect(12, yPos + 2, width, 7);
                yPos += 12;
            }

            // id-ness
            g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
            g2.drawString(I18N.getGUILabel("model_explorer.attribute_selection.idness_short.label"), 5, yPos + 10);
            g2.fillRect(12, yPos + 2, 88, 7);
            g2.setColor(ChartTools.NORMAL_COLOR);
            // The other bars repeat this scaling, each with its own color, and every bar moves
            // yPos down 12 pixels for the next one.
            int width = (int) Math.round(idNess * (double) 88);
            g2.fillRect(12, yPos + 2, width, 7);
            yPos += 12;

            // stability
            g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
            g2.drawString(I18N.getGUILabel("model_explorer.attribute_selection.stability_short.label"), 2, yPos + 10);
            g2.fillRect(12, yPos + 2, 88, 7);
            g2.setColor(ChartTools.NEUTRAL2_COLOR);
            width = (int) Math.round(stableNess * (double) 88);
            g2.fillRect(12, yPos + 2, width, 7);
            yPos += 12;

            // missing values
            g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
            g2.drawString(I18N.getGUILabel("model_explorer.attribute_selection.missing_short.label"), 2, yPos + 10);
            g2.fillRect(12, yPos + 2, 88, 7);
            g2.setColor(ChartTools.WARNING_COLOR);
            width = (int) Math.round(missingNess * (double) 88);
            g2.fillRect(12, yPos + 2, width, 7);
            yPos += 12;

            // text-ness
            g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
            g2.drawString("T", 2, yPos + 10);
            g2.fillRect(12, yPos + 2, 88, 7);
            g2.setColor(ChartTools.TABLE_ALTERNATIVE3_COLOR);
            width = (int) Math.round(textNess * (double) 88);
            g2.fillRect(12, yPos + 2, width, 7);
        }
    }

    /**
     * Single instances reused for every cell; numberLabel serves columns 4 to 8, and each of those
     * cases resets its text and tooltip.
     */
    private JPanel selectionBoxPanel = new JPanel();
    private JCheckBox selectionBox = new JCheckBox();
    private TrafficIcon trafficIcon = new TrafficIcon();
    private QualityComponent qualityComponent = new QualityComponent();
    private JLabel nameLabel = new JLabel();
    private JLabel numberLabel = new JLabel();

    /**
     * Constructs a new cell renderer
     */
    AttributeSelectionCellRenderer(AttributeSelectionTableModel tableModel, SelectInputsStep selectInputsStep) {
        // Keeps the model and the step for use on each render call; the component setup below
        // happens once.
        this.tableModel = tableModel;
        this.selectInputsStep = selectInputsStep;

        // checkbox panel
        selectionBoxPanel.setLayout(new GridBagLayout());
        // A GridBagLayout with one child and no constraints centers the checkbox in the cell.
        selectionBoxPanel.add(selectionBox);

        // traffic icon
        trafficIcon.setHorizontalAlignment(SwingConstants.CENTER);

        // name, column names
        nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // The bold font is derived from the label's own font, keeping its family and size.
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));

        // numbers
        numberLabel.setHorizontalAlignment(SwingConstants.LEFT);
        numberLabel.setForeground(ChartTools.NEUTRAL2_COLOR);
        numberLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int r, int c) {
        // Data is read by model indices so sorting or column moves in the view don't mix up rows,
        // while the view row r is still what the highlight check below uses.
        int row = table.convertRowIndexToModel(r);
        int column = table.convertColumnIndexToModel(c);

        // load data
        double idNess = tableModel.getIDNess(row);
        // The ID-ness threshold comes from the model per row, unlike the fixed thresholds used in
        // the traffic-light checks.
        double idNessThreshold = tableModel.getIDNessThreshold(row);
        double missingNess = tableModel.getMissingNess(row);
        double stability = tableModel.getStability(row);
        double textNess = tableModel.getTextNess(row);
        double labelCorrelation = tableModel.getLabelCorrelation(row);

        // Stays null for a column outside 0 to 8; the background step is then skipped and null is
        // returned.
        JComponent component = null;

        switch (column) {

            // selection checkbox
            case 0:
                // The checkbox column's value is cast to Boolean and unboxed.
                selectionBox.setSelected((Boolean) value);
                String selectionTip = I18N.getGUILabel("model_explorer.attribute_selection.selection_box.tip");
                selectionBox.setToolTipText(selectionTip);
                selectionBoxPanel.setToolTipText(selectionTip);
                component = selectionBoxPanel;
                break;

            // traffic
            case 1:
                // The first matching rule sets the light: ID-ness at or above the row threshold
                // gives red, or yellow when text-ness is at least 0.8; then missing at least 0.7,
                // stability at least 0.9, correlation at most 0.000001 or at least 0.95 give red;
                // correlation at most 0.0001 or at least 0.4 gives yellow; anything else is green.
                // For example, ID-ness 0.2 with threshold 0.9, missing 0.1, stability 0.5 and
                // correlation 0.5 turns yellow.
                if (idNess >= idNessThreshold) {
                    if (textNess < 0.8) {
                        trafficIcon.setColor(TrafficColor.RED);
                        // The threshold is shown as a whole percent, so 0.85 becomes 85 in the
                        // tooltip.
                        String thresholdString = Tools.formatIntegerIfPossible((int) Math.round(idNessThreshold * 100));
                        trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.id_ness_higher.tip",
                                thresholdString));
                    } else {
                        trafficIcon.setColor(TrafficColor.YELLOW);
                        String thresholdString = Tools.formatIntegerIfPossible((int) Math.round(idNessThreshold * 100));
                        trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.id_ness_higher_text.tip",
                                thresholdString));
                    }
                    // check missingness
                } else if (missingNess >= 0.7) {
                    trafficIcon.setColor(TrafficColor.RED);
                    // Passes 70 to the tooltip, the percent form of the 0.7 test above.
                    String thresholdString = Tools.formatIntegerIfPossible(Math.round(70));
                    trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.missing_ness_higher.tip",
                            thresholdString));
                    // check stability
                } else if (stability >= 0.9) {
                    trafficIcon.setColor(TrafficColor.RED);
                    // Passes 90, the percent form of the 0.9 stability test.
                    String thresholdString = Tools.formatIntegerIfPossible(Math.round(90));
                    trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.stability_higher.tip",
                            thresholdString));
                } else if (!Double.isNaN(labelCorrelation) && labelCorrelation <= 0.000001) {
                    // This check runs before the 0.0001 check, so near-zero correlations get red
                    // rather than yellow; the tooltip value rounds 0.0001 to 0.
                    trafficIcon.setColor(TrafficColor.RED);
                    String thresholdString = Tools.formatIntegerIfPossible((int) Math.round(
                            0.000001 * 100));
                    trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.correlation_lower.tip",
                            thresholdString));
                } else if (!Double.isNaN(labelCorrelation) && labelCorrelation >= 0.95) {
                    // Checked before the 0.4 rule, so correlations of 0.95 and above are red, not
                    // yellow.
                    trafficIcon.setColor(TrafficColor.RED);
                    String thresholdString = Tools.formatIntegerIfPossible((int) Math.round(
                            95.0));
                    trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.correlation_higher.tip",
                            thresholdString));
                } else if (!Double.isNaN(labelCorrelation) && labelCorrelation <= 0.0001) {
                    // Catches correlations above 0.000001 and up to 0.0001; the value shown in the
                    // tooltip, 0.01 rounded, is 0.
                    trafficIcon.setColor(TrafficColor.YELLOW);
                    String thresholdString = Tools.formatIntegerIfPossible((int) Math.round(
                            0.01));
                    trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.correlation_lower.tip",
                            thresholdString));
                } else if (!Double.isNaN(labelCorrelation) && labelCorrelation >= 0.4) {
                    // Only correlations above 0.0001 and below 0.95 get here, so this range covers
                    // 0.4 up to 0.95.
                    trafficIcon.setColor(TrafficColor.YELLOW);
                    String thresholdString = Tools.formatIntegerIfPossible((int) Math.round(
                            40.0));
                    trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.correlation_higher.tip",
                            thresholdString));
                } else {
                    // Also reached whenever the correlation is NaN and the other checks pass,
                    // since each correlation rule requires a number.
                    trafficIcon.setColor(TrafficColor.GREEN);
                    trafficIcon.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.looks_good.tip"));
                }
                component = trafficIcon;
                break;

            // quality
            case 2:
                // The correlation goes first; when it is NaN the component leaves out its bar.
                qualityComponent.setQualityMeasures(labelCorrelation, idNess, stability, missingNess, textNess);
                component = qualityComponent;
                break;

            // name and column names
            case 3:
                nameLabel.setText((String) value);
                nameLabel.setToolTipText(tableModel.getStatisticsToolTip(row));
                // Clears the icon left by an earlier row, because the label is shared and the
                // warning icon is only set when a bias is present.
                nameLabel.setIcon(null);
                BiasExplanation potentialBias = tableModel.getPotentialBias(row);
                if (potentialBias != null) {
                    nameLabel.setIcon(WARNING_ICON);
                }
                component = nameLabel;
                break;

            // correlation
            case 4:
                // Columns 4 to 8 expect a Double value, which is shown as a percentage with a
                // tooltip explaining that measure.
                numberLabel.setText(NumberTools.formatPercent((Double) value));
                numberLabel.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.what_is_correlation.tip"));
                component = numberLabel;
                break;

            // id-ness
            case 5:
                numberLabel.setText(NumberTools.formatPercent((Double) value));
                numberLabel.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.what_is_idness.tip"));
                component = numberLabel;
                break;

            // stability
            case 6:
                numberLabel.setText(NumberTools.formatPercent((Double) value));
                numberLabel.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.what_is_stability.tip"));
                component = numberLabel;
                break;

            // missing values
            case 7:
                numberLabel.setText(NumberTools.formatPercent((Double) value));
                numberLabel.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.what_is_missing.tip"));
                component = numberLabel;
                break;

            // text-ness
            case 8:
                numberLabel.setText(NumberTools.formatPercent((Double) value));
                numberLabel.setToolTipText(I18N.getGUILabel("model_explorer.attribute_selection.what_is_textness.tip"));
                component = numberLabel;
                break;
        }

        // background
        if (component != null) {
            // Highlighting is looked up by view row, and rendering a highlighted row also records
            // it in the step as a side effect.
            if (selectInputsStep.isRowHighlighted(r)) {
                selectInputsStep.setLastHighlightedRow(r);
                // The darkened white only shows because the component is made opaque; the
                // non-highlighted branch does the same so a shared component never keeps the
                // highlight.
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
