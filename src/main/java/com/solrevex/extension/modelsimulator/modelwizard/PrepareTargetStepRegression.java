/*
 * Shows a histogram of a numeric label and lets the user optionally turn that label into classes
 * for a wizard step. updateProcessModel supplies the data: it fills the histogram and resets the
 * switch and cost state. Toggling the switch, changing the class count or changing the algorithm
 * all lead to updateDiscretizationChart. That method recomputes the discretization, draws the bin
 * boundaries as markers, refills the class-of-interest combo and drops any cost matrix. The cost
 * matrix is built from the same discretization only when asked for. isTargetValid and
 * modelWizardPanel.checkButtons keep the wizard's buttons in step with discretization errors, and
 * the package-private getters expose the chosen settings.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import static com.solrevex.extension.modelsimulator.tools.ChartTools.CHART_FONT_BOLD;
import static com.solrevex.extension.modelsimulator.tools.ChartTools.HIGHLIGHT_COLOR;
import static com.solrevex.extension.modelsimulator.tools.ChartTools.NORMAL_COLOR;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.DiscretizationType;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.CostMatrix;
import com.solrevex.extension.modelsimulator.tools.DiscretizationTools;
import com.solrevex.extension.modelsimulator.ui.CostMatrixDialog;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.container.Tupel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;

/**
 * The constructor only builds the components; the panel holds no data until updateProcessModel has
 * been called.
 */
class PrepareTargetStepRegression extends JPanel {

    private static final long serialVersionUID = -6454697488233466413L;

    private static final int CHART_WIDTH = 900;
    private static final int CHART_HEIGHT = 300;

    /**
     * The spinner allows 2 to 20 classes in steps of 1 and starts at 2, the only count at which a
     * class of interest can be chosen.
     */
    private static final int CLASSES_MIN = 2;
    private static final int CLASSES_MAX = 20;
    private static final int CLASSES_STEP_SIZE = 1;
    private static final int CLASSES_DEFAULT_VALUE = 2;


    private JFreeChart regressionChart;
    private JLabel errorLabel;
    private JLabel costsLabel;
    private JLabel classOfInterestRegressionLabel;
    private JComboBox<String> classOfInterestRegression;
    private SwitchButton discretizeSwitch;
    private JSpinner numberOfClasses;
    private JComboBox discretizationAlgorithm;

    private ModelWizardPanel modelWizardPanel;
    private ModelWizardProcessModel processModel;

    /**
     * Starts true and is reset to true on every chart update; it becomes false only when the
     * discretization throws. The wizard reads it through isTargetValid().
     */
    private boolean isTargetValid = true;
    /**
     * Null until the change costs button first builds one; after that the dialog result is kept
     * and reused until the classes or the data change.
     */
    private CostMatrix costMatrix;

    PrepareTargetStepRegression(final ModelWizardPanel modelWizardPanel) {
        this.modelWizardPanel = modelWizardPanel;
        initGUI();
    }

    private void initGUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(Color.WHITE);

        // The histogram has no title, axis labels, legend, tooltips or URLs; its dataset is set
        // later, in updateProcessModel.
        regressionChart = ChartFactory.createHistogram(null, null, null, null, PlotOrientation.VERTICAL, false, false, false);
        errorLabel = new JLabel();
        // The switch starts unselected, so every control that depends on it is created disabled
        // below.
        discretizeSwitch = new SwitchButton(ChartTools.NORMAL_DIMMED_COLOR, getBackground());
        numberOfClasses = new JSpinner(new SpinnerNumberModel(CLASSES_DEFAULT_VALUE, CLASSES_MIN, CLASSES_MAX, CLASSES_STEP_SIZE));
        // The raw combo is filled with every DiscretizationType constant, so each read of the
        // selected item casts back to DiscretizationType.
        discretizationAlgorithm = new JComboBox(DiscretizationType.values());

        // Charts
        {
            ChartTools.setDefaultChartFonts(regressionChart);
            // A null background paint leaves the chart area unfilled, so the white panel shows
            // through.
            regressionChart.setBackgroundPaint(null);
            XYPlot regressionPlot = (XYPlot) regressionChart.getPlot();
            regressionPlot.setRangeGridlinesVisible(false);
            regressionPlot.setDomainGridlinesVisible(false);
            regressionPlot.setOutlineVisible(false);
            regressionPlot.setRangeZeroBaselineVisible(false);
            regressionPlot.setDomainZeroBaselineVisible(false);
            regressionPlot.setBackgroundPaint(getBackground());

            XYBarRenderer regressionRenderer = (XYBarRenderer) regressionPlot.getRenderer();
            regressionRenderer.setSeriesPaint(0, NORMAL_COLOR);
            regressionRenderer.setBarPainter(new StandardXYBarPainter());
            regressionRenderer.setDrawBarOutline(true);
            regressionRenderer.setShadowVisible(false);

            ChartPanel regressionChartPanel = ChartTools.createChartPanel(regressionChart, Color.WHITE, false, false);
            regressionChartPanel.setPreferredSize(new Dimension(CHART_WIDTH, CHART_HEIGHT));
            JPanel regressionChartFlowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            regressionChartFlowPanel.setBackground(Color.WHITE);
            regressionChartFlowPanel.add(regressionChartPanel);
            regressionChartFlowPanel.add(Box.createHorizontalGlue());
            this.add(regressionChartFlowPanel);


            JPanel errorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            errorPanel.setBackground(Color.WHITE);
            errorPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
            errorPanel.add(errorLabel);
            this.add(errorPanel);
        }

        // Each settings row is a label, a control and a horizontal glue. The glue has weightx 1
        // and REMAINDER, so it takes the spare width, keeps the controls to the left and ends the
        // row.
        JPanel regressionSettingsPanel = new JPanel(new GridBagLayout());
        regressionSettingsPanel.setBackground(Color.WHITE);
        GridBagConstraints regressionC = new GridBagConstraints();
        regressionC.fill = GridBagConstraints.BOTH;
        regressionC.weightx = 0;
        regressionC.weighty = 0;
        regressionC.anchor = GridBagConstraints.WEST;
        regressionC.insets = new Insets(10, 10, 10, 10);

        JPanel discretizationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        discretizationPanel.setBackground(Color.WHITE);
        discretizationPanel.setBorder((BorderFactory.createEmptyBorder(0, 3, 0, 0)));
        discretizationPanel.add(discretizeSwitch);
        JLabel discretizeLabel = new JLabel(I18N.getGUILabel("model_explorer.prepare_target.into_classification.label"));
        // Releasing the mouse on the text flips the switch, so the label acts as part of the
        // switch.
        discretizeLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                discretizeSwitch.setSelected(!discretizeSwitch.isSelected());
            }
        });
        discretizeLabel.setBorder((BorderFactory.createEmptyBorder(0, 4, 0, 0)));
        discretizationPanel.add(discretizeLabel);

        // RELATIVE makes the switch panel the second-to-last cell of its row; the REMAINDER glue
        // after it closes the row.
        regressionC.gridwidth = GridBagConstraints.RELATIVE;
        regressionC.weightx = 0;
        regressionSettingsPanel.add(discretizationPanel, regressionC);
        regressionC.gridwidth = GridBagConstraints.REMAINDER;
        regressionC.weightx = 1;
        regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);

        // The leading spaces indent these rows under the switch.
        JLabel numberOfClassesLabel = new JLabel("   " + I18N.getGUILabel("model_explorer.prepare_target.number_classes.label") + " ");
        numberOfClassesLabel.setEnabled(false);
        regressionC.weightx = 0;
        regressionC.gridwidth = 1;
        regressionSettingsPanel.add(numberOfClassesLabel, regressionC);
        numberOfClasses.setEnabled(false);
        regressionC.weightx = 0;
        regressionC.gridwidth = GridBagConstraints.RELATIVE;
        regressionSettingsPanel.add(numberOfClasses, regressionC);
        regressionC.gridwidth = GridBagConstraints.REMAINDER;
        regressionC.weightx = 1;
        regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);

        JLabel discretizationAlgorithmLabel = new JLabel("   " + I18N.getGUILabel("model_explorer.prepare_target.type_class.label") + " ");
        discretizationAlgorithmLabel.setEnabled(false);
        regressionC.weightx = 0;
        regressionC.gridwidth = 1;
        regressionSettingsPanel.add(discretizationAlgorithmLabel, regressionC);
        discretizationAlgorithm.setEnabled(false);
        regressionC.weightx = 0;
        regressionC.gridwidth = GridBagConstraints.RELATIVE;
        regressionSettingsPanel.add(discretizationAlgorithm, regressionC);
        regressionC.gridwidth = GridBagConstraints.REMAINDER;
        regressionC.weightx = 1;
        regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);


        costsLabel = new JLabel();
        costsLabel.setText("   " + I18N.getGUILabel("model_explorer.prepare_target.equal_settings.label") + " ");
        costsLabel.setEnabled(false);
        regressionC.weightx = 0;
        regressionC.gridwidth = 1;
        regressionSettingsPanel.add(costsLabel, regressionC);
        JButton changeCostsButton = new JButton(I18N.getGUILabel("model_explorer.prepare_target.change_costs.label"));
        changeCostsButton.setEnabled(false);
        // The button is enabled only while the switch is on; the item listener below keeps it in
        // step.
        changeCostsButton.addActionListener((e) -> askForNewCostMatrix());
        regressionC.weightx = 0;
        regressionC.gridwidth = GridBagConstraints.RELATIVE;
        regressionSettingsPanel.add(changeCostsButton, regressionC);
        regressionC.gridwidth = GridBagConstraints.REMAINDER;
        regressionC.weightx = 1;
        regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);

        classOfInterestRegressionLabel = new JLabel("   " + I18N.getGUILabel("model_explorer.prepare_target.highest_interest.label") + " ");
        classOfInterestRegressionLabel.setEnabled(false);
        regressionC.weightx = 0;
        regressionC.gridwidth = 1;
        regressionSettingsPanel.add(classOfInterestRegressionLabel, regressionC);
        classOfInterestRegression = new JComboBox<>();
        classOfInterestRegression.setEnabled(false);
        regressionC.weightx = 0;
        regressionC.gridwidth = GridBagConstraints.RELATIVE;
        regressionSettingsPanel.add(classOfInterestRegression, regressionC);
        regressionC.gridwidth = GridBagConstraints.REMAINDER;
        regressionC.weightx = 1;
        regressionSettingsPanel.add(Box.createHorizontalGlue(), regressionC);

        // A vertical glue with weighty 1 takes the extra height, so the rows stay packed at the
        // top.
        regressionC.weightx = 1;
        regressionC.weighty = 1;
        regressionC.gridwidth = GridBagConstraints.REMAINDER;
        regressionSettingsPanel.add(Box.createVerticalGlue(), regressionC);

        // Turning the switch enables or disables all discretization controls together. The
        // class-of-interest row is handled separately because it also needs exactly two classes.
        // The chart update then either draws the new bins or, with the switch off, only clears the
        // old markers.
        discretizeSwitch.addItemListener(e -> {
            numberOfClassesLabel.setEnabled(discretizeSwitch.isSelected());
            numberOfClasses.setEnabled(discretizeSwitch.isSelected());
            discretizationAlgorithmLabel.setEnabled(discretizeSwitch.isSelected());
            discretizationAlgorithm.setEnabled(discretizeSwitch.isSelected());
            // The cast holds because the SpinnerNumberModel was built from int values and so holds
            // Integers.
            int noOfClasses = (int) numberOfClasses.getValue();
            costsLabel.setEnabled(discretizeSwitch.isSelected());
            changeCostsButton.setEnabled(discretizeSwitch.isSelected());
            checkClassOfInterestEnablement(noOfClasses);
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_DISCRETIZE, "" + discretizeSwitch.isSelected());
            updateDiscretizationChart(discretizeSwitch.isSelected(), noOfClasses, (DiscretizationType) discretizationAlgorithm.getSelectedItem());
        });

        // The switch state is passed through, so changing the count while the switch is off only
        // clears the markers and the class combo.
        numberOfClasses.addChangeListener(e -> {
            int noOfClasses = (int) numberOfClasses.getValue();
            checkClassOfInterestEnablement(noOfClasses);
            UsageStatistics.logAutoModelAction(UsageStatistics.AM_PREPARE_TARGET_NUMBER_OF_BINS, "" + numberOfClasses.getValue());
            updateDiscretizationChart(discretizeSwitch.isSelected(), noOfClasses, (DiscretizationType) discretizationAlgorithm.getSelectedItem());
        });

        // Unlike the switch and the spinner, an algorithm change is not logged to UsageStatistics.
        discretizationAlgorithm.addActionListener(e -> {
            int noOfClasses = (int) numberOfClasses.getValue();
            checkClassOfInterestEnablement(noOfClasses);
            updateDiscretizationChart(discretizeSwitch.isSelected(), noOfClasses, (DiscretizationType) discretizationAlgorithm.getSelectedItem());
        });

        this.add(regressionSettingsPanel);
    }

    /**
     * A class of interest is only offered for a binary target. For example, with the switch on and
     * 2 classes both widgets are enabled; with 3 classes, or with the switch off, they are
     * disabled. isDefiningPositiveClass reports this enablement.
     */
    private void checkClassOfInterestEnablement(int noOfClasses) {
        if (discretizeSwitch.isSelected()) {
            classOfInterestRegressionLabel.setEnabled(noOfClasses == 2);
            classOfInterestRegression.setEnabled(noOfClasses == 2);
        } else {
            classOfInterestRegressionLabel.setEnabled(false);
            classOfInterestRegression.setEnabled(false);
        }
    }

    /**
     * Called when the wizard hands over a new example set and label. It turns discretization off,
     * drops any custom cost matrix, restores the default costs text and replaces the histogram
     * data.
     */
    void updateProcessModel(ModelWizardProcessModel processModel, ExampleSet exampleSet, Attribute label) {
        discretizeSwitch.setSelected(false);
        costMatrix = null;
        costsLabel.setText("   " + I18N.getGUILabel("model_explorer.prepare_target.equal_settings.label") + " ");
        // With the switch off, neither updateDiscretizationChart nor getInitialCostMatrix reads
        // processModel, so the reset above does not need it yet.
        this.processModel = processModel;
        if (regressionChart != null) {
            regressionChart.getXYPlot().setDataset(ChartTools.createHistogramDataset(exampleSet, label));
        }
    }

    boolean isTargetValid() {
        return isTargetValid;
    }


    /**
     * Rebuilds everything that depends on the current discretization settings. It first clears the
     * markers, the class combo and the cost matrix, because the class names may change, and clears
     * any earlier error. Only when discretize is true does it compute the bins. On failure it
     * shows the message and marks the target invalid. On success it adds one combo entry per range
     * and one marker per finite boundary.
     */
    private void updateDiscretizationChart(boolean discretize, int numberOfClasses, DiscretizationType discretizationType) {
        regressionChart.getXYPlot().clearDomainMarkers();
        // The usage-statistics listener is detached while the combo is emptied and refilled, so
        // those changes are not logged as user choices. It is added back at the end.
        classOfInterestRegression.removeItemListener(PrepareTargetStep.USAGE_STATS_CLASS_OF_INTEREST_ITEM_LISTENER);
        classOfInterestRegression.removeAllItems();
        costMatrix = null;
        costsLabel.setText("   " + I18N.getGUILabel("model_explorer.prepare_target.equal_settings.label") + " ");


        errorLabel.setText("");
        // The target is marked valid before recomputing, so an error left by earlier settings does
        // not keep the wizard blocked; checkButtons runs again if this attempt fails.
        isTargetValid = true;
        modelWizardPanel.checkButtons();
        if (discretize) {

            // apply discretization
            ExampleSet exampleSet = processModel.getExampleSet();
            String labelName = processModel.getLabelName();

            DiscretizationModel discretizationModel = null;
            try {
                // If this throws, discretizationModel stays null, so no markers are drawn and the
                // class combo stays empty.
                discretizationModel = DiscretizationTools.getDiscretizationModel(exampleSet, labelName, discretizationType, numberOfClasses);
            } catch (OperatorException e) {
                LogService.getRoot().log(Level.WARNING, "Error during discretization.", e);

                errorLabel.setForeground(ChartTools.WARNING_COLOR);
                errorLabel.setText(e.getMessage());
                isTargetValid = false;
                modelWizardPanel.checkButtons();
            }
            if (discretizationModel != null) {

                // add markers for each bin with correct labeling
                Map<String, SortedSet<Tupel<Double, String>>> allRanges = discretizationModel.getRanges();
                // getRanges is keyed by attribute name, and only the label's ranges are used. Each
                // Tupel pairs a boundary value with a range name, and the combo entries follow the
                // order of the sorted set.
                SortedSet<Tupel<Double, String>> labelRanges = allRanges.get(labelName);
                for (Tupel<Double, String> currentRange : labelRanges) {
                    String rangeName = currentRange.getSecond();
                    classOfInterestRegression.addItem(rangeName);

                    double value = currentRange.getFirst();
                    // An infinite boundary cannot be placed on the axis, so it gets no marker, but
                    // its range name still goes into the combo above.
                    if (!Double.isInfinite(value)) { // no marker for inf
                        ValueMarker marker = new ValueMarker(value);
                        marker.setPaint(HIGHLIGHT_COLOR);
                        marker.setLabel(NumberTools.formatIntegerIfPossible(value));
                        marker.setStroke(new BasicStroke(2.0f));
                        marker.setLabelFont(CHART_FONT_BOLD);
                        marker.setLabelPaint(HIGHLIGHT_COLOR);
                        marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
                        marker.setLabelOffset(new RectangleInsets(90, -8, 0, 0));
                        regressionChart.getXYPlot().addDomainMarker(marker, Layer.FOREGROUND);
                    }
                }
            }
        }
        // This runs on every path, including with the switch off or after a failure. Because the
        // listener is removed at the top first, it stays registered at most once.
        classOfInterestRegression.addItemListener(PrepareTargetStep.USAGE_STATS_CLASS_OF_INTEREST_ITEM_LISTENER);
    }


    /**
     * Runs the discretization again from the current control values, only to get the class names.
     * It returns null when the switch is off or the discretization fails.
     */
    private CostMatrix getInitialCostMatrix() {
        if (discretizeSwitch.isSelected()) {
            // apply discretization
            ExampleSet exampleSet = processModel.getExampleSet();
            String labelName = processModel.getLabelName();
            DiscretizationType discretizationType = (DiscretizationType) discretizationAlgorithm.getSelectedItem();
            int noOfClasses = (int) numberOfClasses.getValue();

            DiscretizationModel discretizationModel = null;

            try {
                discretizationModel = DiscretizationTools.getDiscretizationModel(exampleSet, labelName, discretizationType, noOfClasses);
            } catch (OperatorException e) {
                LogService.getRoot().log(Level.WARNING, "Creation of discretization method for cost matrix is not possible: " + e.getMessage(), e);
                return null;
            }

            if (discretizationModel != null) {

                List<String> classNames = new LinkedList<>();
                Map<String, SortedSet<Tupel<Double, String>>> allRanges = discretizationModel.getRanges();
                SortedSet<Tupel<Double, String>> labelRanges = allRanges.get(labelName);

                for (Tupel<Double, String> currentRange : labelRanges) {
                    String rangeName = currentRange.getSecond();
                    classNames.add(rangeName);
                }
                // The HashSet removes duplicate range names, but it also drops the range order, so
                // the matrix classes follow HashSet iteration order.
                return new CostMatrix(new LinkedList<>(new HashSet<>(classNames)));

            }

        }
        return null;
    }

    /**
     * Builds the matrix the first time the button is pressed and reuses it afterwards. It shows an
     * error dialog when no matrix can be built. The matrix read back from the dialog replaces the
     * stored one, and the label switches between the equal and the custom costs text depending on
     * isInitialCosts.
     */
    private void askForNewCostMatrix() {
        if (costMatrix == null) {
            costMatrix = getInitialCostMatrix();
        }
        // Checked again because getInitialCostMatrix may itself have returned null.
        if (costMatrix == null) {
            JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.error.model_explorer.prepare_target.cost_matrix.message"),
                    I18N.getGUIMessage("gui.dialog.error.model_explorer.prepare_target.cost_matrix.title"), JOptionPane.ERROR_MESSAGE);
        } else {
            CostMatrixDialog dialog = new CostMatrixDialog(PluginInitModelSimulator.getMainApplicationFrame(), costMatrix);
            dialog.setVisible(true);

            costMatrix = dialog.getCostMatrix();
            if (costMatrix.isInitialCosts()) {
                costsLabel.setText("   " + I18N.getGUILabel("model_explorer.prepare_target.equal_settings.label") + " ");
            } else {
                costsLabel.setText("   " + I18N.getGUILabel("model_explorer.prepare_target.custom_settings.label") + " ");
            }
        }
    }

    boolean isDiscretizeLabel() {
        return discretizeSwitch.isSelected();
    }

    DiscretizationType getDiscretizationType() {
        return (DiscretizationType) discretizationAlgorithm.getSelectedItem();
    }

    int getNumberOfDiscretizedClasses() {
        return (int) numberOfClasses.getValue();
    }

    /**
     * A positive class is defined exactly when the combo is enabled, that is, when the switch is
     * on and there are exactly 2 classes.
     */
    boolean isDefiningPositiveClass() {
        return classOfInterestRegression.isEnabled();
    }

    String getPositiveClass() {
        return (String) classOfInterestRegression.getSelectedItem();
    }

    /**
     * Returns whichever of the first two items is not selected. For example, with items [a, b] and
     * b selected (index 1), it returns a. With nothing selected (index -1), it returns item 0.
     */
    String getNegativeClass() {
        int selectedIndex = classOfInterestRegression.getSelectedIndex();
        if (selectedIndex == 0) {
            return classOfInterestRegression.getItemAt(1);
        }
        return classOfInterestRegression.getItemAt(0);
    }

    /**
     * When no matrix is stored yet, a fresh initial one is built and returned but not stored, so
     * each such call recomputes the discretization. It is null while the switch is off.
     */
    CostMatrix getCostMatrix() {
        if (costMatrix == null) {
            return getInitialCostMatrix();
        } else {
            return costMatrix;
        }
    }
}
