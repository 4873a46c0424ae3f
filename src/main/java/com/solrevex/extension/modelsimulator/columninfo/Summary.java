/*
 * A fixed-width white panel shows, for one attribute, its value type with an icon, a quality
 * indicator bar, and five percentage lines: missing, infinite, ID-ness, stability and valid. The
 * constructor only builds empty labels in a vertical BoxLayout. Each call to updateInfo fills them
 * from a PreparationStatistics and the attribute's name. The valid share is not read from the
 * statistics. It is whatever remains after the other four shares.
 */
package com.solrevex.extension.modelsimulator.columninfo;

import com.solrevex.extension.modelsimulator.dataviewer.QualityIndicatorBar;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.statistics.QualityMeasurementsHandler;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.OntologyDisplayNames;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.Ontology;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Controller panel for the overview / summary panel in {@link ColumnInfoDialog}.
 *
 */
class Summary extends JPanel {

    private static final long serialVersionUID = 1011896331897250888L;

    /**
     * One of these three icons is put next to the value type by updateInfo, depending on which
     * ontology parent the type belongs to.
     */
    private static final Icon NOMINAL_ICON = SwingTools.createIcon("24/objects3.png");

    private static final Icon NUMERICAL_ICON = SwingTools.createIcon("24/symbol_hash.png");

    private static final Icon DATE_ICON = SwingTools.createIcon("24/calendar.png");

    private static final int WIDTH = 150;

    /**
     * All three bounds share WIDTH, so a BoxLayout parent keeps the panel exactly 150 px wide
     * while its height may stretch up to Short.MAX_VALUE.
     */
    private static final Dimension MIN = new Dimension(WIDTH, 0);
    private static final Dimension PREF = new Dimension(WIDTH, 0);
    private static final Dimension MAX = new Dimension(WIDTH, Short.MAX_VALUE);

    // GUI

    private JLabel valueTypeLabel;

    private QualityIndicatorBar qualityIndicatorBar;

    private JLabel missingLabel;

    private JLabel infiniteLabel;

    private JLabel idLabel;

    private JLabel stabilityLabel;

    private JLabel validLabel;

    /**
     * Labels stay empty until updateInfo is called.
     */
    Summary() {
        initGUI();
    }

    private void initGUI() {
        this.setBackground(Color.WHITE);
        // Children stack top to bottom in the order they are added below, separated by fixed
        // vertical struts.
        BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
        this.setLayout(layout);

        valueTypeLabel = new JLabel();
        valueTypeLabel.setFont(valueTypeLabel.getFont().deriveFont(Font.ITALIC));
        valueTypeLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
        add(valueTypeLabel);

        add(Box.createVerticalStrut(12));

        qualityIndicatorBar = new QualityIndicatorBar(this, 10);
        add(qualityIndicatorBar);

        add(Box.createVerticalStrut(5));

        missingLabel = new JLabel();
        missingLabel.setForeground(QualityMeasurementsHandler.MISSING_COLOR);
        missingLabel.setToolTipText(I18N.getGUILabel("model_explorer.columninfo.missing.tip"));
        add(missingLabel);

        add(Box.createVerticalStrut(5));

        infiniteLabel = new JLabel();
        // Infinite values are shown in the same colour as missing values.
        infiniteLabel.setForeground(QualityMeasurementsHandler.MISSING_COLOR);
        infiniteLabel.setToolTipText(I18N.getGUILabel("model_explorer.columninfo.infinite.tip"));
        add(infiniteLabel);

        add(Box.createVerticalStrut(5));

        idLabel = new JLabel();
        idLabel.setForeground(QualityMeasurementsHandler.ID_COLOR);
        idLabel.setToolTipText(I18N.getGUILabel("model_explorer.columninfo.different.tip"));
        add(idLabel);

        add(Box.createVerticalStrut(5));

        stabilityLabel = new JLabel();
        stabilityLabel.setForeground(QualityMeasurementsHandler.STABILITY_COLOR);
        stabilityLabel.setToolTipText(I18N.getGUILabel("model_explorer.columninfo.most_frequent.tip"));
        add(stabilityLabel);

        add(Box.createVerticalStrut(5));

        validLabel = new JLabel();
        validLabel.setForeground(ChartTools.POSITIVE_COLOR);
        validLabel.setToolTipText(I18N.getGUILabel("model_explorer.columninfo.valid.tip"));
        add(validLabel);

    }

    /**
     * The size getters return shared static Dimension objects, so a caller that changes a returned
     * Dimension changes it for every Summary instance.
     */
    @Override
    public Dimension getMinimumSize() {
        return MIN;
    }

    @Override
    public Dimension getMaximumSize() {
        return MAX;
    }

    @Override
    public Dimension getPreferredSize() {
        return PREF;
    }

    void updateInfo(PreparationStatistics statistics, String attributeName) {
        int valueType = statistics.getKnownAttributes().get(attributeName);
        valueTypeLabel.setText(OntologyDisplayNames.getDisplayName(valueType));

        // The checks run in order and the first matching parent wins. A type under none of the
        // three parents clears any icon left by an earlier call.
        if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
            valueTypeLabel.setIcon(NOMINAL_ICON);
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
            valueTypeLabel.setIcon(NUMERICAL_ICON);
        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
            valueTypeLabel.setIcon(DATE_ICON);
        } else {
            valueTypeLabel.setIcon(null);
        }

        qualityIndicatorBar.setQualityIndicators(statistics, attributeName);

        double missingValue = statistics.getQualityMeasurementsHandler().getMissing(attributeName);
        // NaN is shown as 0%. It must also be replaced so that it cannot reach validValue, because
        // Math.max(0.0, NaN) returns NaN.
        if (Double.isNaN(missingValue)) {
            missingValue = 0;
        }
        missingLabel.setText(I18N.getGUILabel("model_explorer.columninfo.missing_number.label",
                NumberTools.formatPercent(missingValue)));

        double infiniteValue = statistics.getQualityMeasurementsHandler().getInfinite(attributeName);
        if (Double.isNaN(infiniteValue)) {
            infiniteValue = 0;
        }
        infiniteLabel.setText(I18N.getGUILabel("model_explorer.columninfo.infinite_number.label",
                NumberTools.formatPercent(infiniteValue)));

        double idValue = statistics.getQualityMeasurementsHandler().getIDNess(attributeName);
        if (Double.isNaN(idValue)) {
            idValue = 0;
        }
        idLabel.setText(I18N.getGUILabel("model_explorer.columninfo.idness_number.label", NumberTools.formatPercent(idValue)));

        double stabilityValue = statistics.getQualityMeasurementsHandler().getStability(attributeName);
        if (Double.isNaN(stabilityValue)) {
            stabilityValue = 0;
        }
        stabilityLabel.setText(I18N.getGUILabel("model_explorer.columninfo.stability_number.label",
                NumberTools.formatPercent(stabilityValue)));

        // The valid share is the remainder, clamped at zero. For example, stability 0.4, ID-ness
        // 0.1, missing 0.2 and infinite 0 give 0.3. Shares summing past 1, such as 0.7 + 0.5, give
        // 0 rather than a negative percentage.
        double validValue = Math.max(0.0d, 1.0d - stabilityValue - idValue - missingValue - infiniteValue);
        validLabel.setText(I18N.getGUILabel("model_explorer.columninfo.valid_number.label", NumberTools.formatPercent(validValue)));

        // Repainting after all texts and icons are set shows the new values together.
        repaint();
    }


}
