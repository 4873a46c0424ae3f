/*
 * Builds the model simulator view from a ModelSimulatorIOObject. It loads the training data and
 * the optional test data into memory, then derives a one-row prediction set and weights based on
 * correlation with the label. It picks an output panel by label type and passes all of these to
 * ModelSimulatorInputs. The left side of a horizontal split holds the scrollable inputs and an
 * Optimize button, which opens an OptimizerDialog that shares the same inputs, output panel and
 * data. The right side is the output panel, and reports show only the object's toString text.
 */
package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.LicenseRestrictionStep;
import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObject;
import com.solrevex.extension.modelsimulator.optimizer.OptimizerDialog;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.report.Reportable;
import com.solrevex.tools.math.MathFunctions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * The main {@link com.solrevex.gui.renderer.Renderer Renderer} for the model simulator. Creates
 * and instantiates model-specific components such as the output panels and input editors, depending
 * on the type of model.
 *
 */
public class ModelSimulatorRenderer extends AbstractRenderer {

    @Override
    public String getName() {
        return RENDERER_NAME;
    }

    @Override
    public Component getVisualizationComponent(final Object renderable, final IOContainer ioContainer) {
        // Licenses whose precedence is below 30 get a LicenseRestrictionStep instead of the
        // simulator, and nothing after this check runs for them.
        if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
            return new LicenseRestrictionStep();
        }

        // The cast expects a ModelSimulatorIOObject; any other renderable type throws
        // ClassCastException here.
        ModelSimulatorIOObject modelSimulatorIOObject = ((ModelSimulatorIOObject) renderable);

        final PredictionModel model = modelSimulatorIOObject.getModel();
        // The training data is copied into memory and its statistics are recomputed, because
        // createPredictionData and the correlation weights below read averages and modes from it.
        final ExampleSet trainingData = MaterializeDataInMemory.materializeExampleSet(modelSimulatorIOObject.getTrainingData());
        trainingData.recalculateAllAttributeStatistics();

        // Test data is optional. When it is null it stays null, and null is what the output panel,
        // the inputs and the optimizer dialog receive.
        ExampleSet testDataTemp = modelSimulatorIOObject.getTestData();
        if (testDataTemp != null) {
            testDataTemp = MaterializeDataInMemory.materializeExampleSet(testDataTemp);
            testDataTemp.recalculateAllAttributeStatistics();
        }
        final ExampleSet testData = testDataTemp;

        // The prediction set holds the single editable row, which starts at each regular
        // attribute's average or mode.
        ExampleSet predictionData = createPredictionData(trainingData);

        AttributeWeights weights = new AttributeWeights(trainingData);

        // Weights are filled only when a label exists. Each weight is the absolute correlation
        // with the label, so a correlation of -0.8 and one of 0.8 both give a weight of 0.8.
        if (trainingData.getAttributes().getLabel() != null) {
            for (Attribute attribute : trainingData.getAttributes()) {
                double correlation = MathFunctions.correlation(trainingData, attribute, trainingData.getAttributes().getLabel(), false);
                weights.setWeight(attribute.getName(), Math.abs(correlation));
            }
        }

        final ModelSimulatorOutput modelSimulatorOutputPanel;
        Attribute label = trainingData.getAttributes().getLabel();
        // A missing label, or one that is neither nominal nor numerical, gives an error panel with
        // the same message. Nominal labels get the classification output and numerical labels get
        // the regression output.
        if (label == null) {
            modelSimulatorOutputPanel = new ModelSimulatorOutputError(
                    "The training data needs either a nominal or numerical label.");
        } else if (label.isNominal()) {
            modelSimulatorOutputPanel = new ModelSimulatorOutputClassification(model, trainingData, testData,
                    modelSimulatorIOObject.showTestDataResults(), modelSimulatorIOObject.showPanelHeaders(),
                    modelSimulatorIOObject.showInterpretation());
        } else if (label.isNumerical()) {
            modelSimulatorOutputPanel = new ModelSimulatorOutputRegression(model, trainingData, testData,
                    modelSimulatorIOObject.showTestDataResults(), modelSimulatorIOObject.showPanelHeaders(),
                    modelSimulatorIOObject.showInterpretation());
        } else {
            modelSimulatorOutputPanel = new ModelSimulatorOutputError(
                    "The training data needs either a nominal or numerical label.");
        }

        // The inputs component gets the same output panel and prediction set that the optimizer
        // dialog receives later, so both work on shared objects.
        ModelSimulatorInputs modelSimulatorInputs = new ModelSimulatorInputs(model, trainingData, testData, predictionData, weights,
                modelSimulatorOutputPanel);


        JPanel mainInputPanel = new JPanel(new BorderLayout());

        // The coloured "Input for Model" heading is added only when panel headers are switched on.
        if (modelSimulatorIOObject.showPanelHeaders()) {
            String neutralColorHex = ChartTools.toHex(ChartTools.NEUTRAL_COLOR);

            JLabel inputHeader = new JLabel("<html><h1><font color='" + neutralColorHex + "'>Input for Model</font></h1></html>");
            inputHeader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            mainInputPanel.add(inputHeader, BorderLayout.NORTH);
        }


        // Every child of inputPanel is added with gridwidth REMAINDER, which ends the grid row, so
        // the children stack vertically. Only the scroll pane has weighty 1, so it takes all the
        // spare height while the optimizer header, text and button keep their preferred heights.
        JPanel inputPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 0, 0, 0);

        mainInputPanel.add(inputPanel, BorderLayout.CENTER);

        JScrollPane inputScrollPane = new ExtendedJScrollPane(modelSimulatorInputs);
        // Without panel headers, the scroll pane's border is removed.
        if (!modelSimulatorIOObject.showPanelHeaders()) {
            inputScrollPane.setBorder(null);
        }
        inputScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        inputScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
        constraints.weightx = 1.0f;
        constraints.weighty = 1.0f;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        inputPanel.add(inputScrollPane, constraints);

        JButton optimizeButton = new JButton("Optimize", OPTIMIZE_ICON);
        optimizeButton.setFont(ChartTools.CHART_FONT_BOLD);
        // The optimizer is offered only when the attribute count is at most
        // MAX_ATTRIBUTES_FOR_OPTIMIZER. Above that, the button is disabled and gets no listener;
        // for example, 10001 attributes disables it and 10000 leaves it active.
        if (trainingData.getAttributes().size() > MAX_ATTRIBUTES_FOR_OPTIMIZER) {
            optimizeButton.setEnabled(false);
            optimizeButton.setToolTipText("Automated optimization is only supported for less than " + MAX_ATTRIBUTES_FOR_OPTIMIZER + " input attributes.");
        } else {
            // Each click creates a new OptimizerDialog over the same inputs, output panel, model
            // and data, logs the start in the usage statistics, then shows the dialog.
            optimizeButton.addActionListener(e -> {
                OptimizerDialog optimizerDialog = new OptimizerDialog(SolreVexGUI.getMainFrame(), modelSimulatorInputs, modelSimulatorOutputPanel, model, trainingData, testData, predictionData, modelSimulatorIOObject.getClassOfInterest());
                UsageStatistics.logSimulatorAction(UsageStatistics.SIMULATOR_OPTIMIZER_STARTED);
                optimizerDialog.setVisible(true);
            });
        }

        JLabel optimizationInputHeader;
        // With headers the optimizer title is an h1 in the neutral colour; without them it is a
        // smaller h2 in the second neutral colour.
        if (modelSimulatorIOObject.showPanelHeaders()) {
            optimizationInputHeader = new JLabel("<html><h1><font color='" + ChartTools.NEUTRAL_COLOR_HEX + "; margin-bottom: 0px; padding-bottom: 0px'>Find the Optimal Inputs</font></h1></html>");
        } else {
            optimizationInputHeader = new JLabel("<html><h2><font color='" + ChartTools.NEUTRAL2_COLOR_HEX + "; margin-bottom: 0px; padding-bottom: 0px'>Find the Optimal Inputs</font></h2></html>");
        }

        // A one-pixel top line separates the optimizer section from the inputs above it.
        optimizationInputHeader.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                ChartTools.NEUTRAL_LIGHT_COLOR), new EmptyBorder(10, 10, 0, 0)));
        optimizationInputHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
        optimizationInputHeader.setAlignmentY(Component.TOP_ALIGNMENT);
        constraints.weightx = 1.0f;
        constraints.weighty = 0.0f;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        inputPanel.add(optimizationInputHeader, constraints);

        JLabel optimizeLabel = new JLabel("Click 'Optimize' to generate the optimal inputs for above.");
        optimizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 14, 0));
        optimizeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        optimizeLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        constraints.weightx = 1.0f;
        constraints.weighty = 0.0f;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        inputPanel.add(optimizeLabel, constraints);

        JPanel flowButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        flowButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 0));
        flowButtonPanel.add(optimizeButton);

        flowButtonPanel.setAlignmentX(0f);
        flowButtonPanel.setAlignmentY(0f);
        constraints.weightx = 1.0f;
        constraints.weighty = 0.0f;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        inputPanel.add(flowButtonPanel, constraints);


        // For classification, the test-data confidences are computed on a separate thread, so this
        // method returns the split pane without waiting. In that thread, updateInputSettings runs
        // only after the confidences exist.
        if (modelSimulatorOutputPanel instanceof ModelSimulatorOutputClassification) {
            new Thread(() -> {
                ((ModelSimulatorOutputClassification) modelSimulatorOutputPanel).calculateTestDataConfidences(model, testData);

                modelSimulatorOutputPanel.updateInputSettings(predictionData, testData, model, true);
            }).start();
        } else {
            // Other output panels get their first update directly on the calling thread.
            modelSimulatorOutputPanel.updateInputSettings(predictionData, testData, model, true);
        }

        // The output panel is cast to JComponent for the split pane. A resize weight of 0.1 gives
        // the input side 10% of any extra width.
        JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainInputPanel, (JComponent) modelSimulatorOutputPanel);
        mainPanel.setResizeWeight(0.1d);
        return mainPanel;
    }

    /**
     * Each regular attribute is cloned, so the returned set has its own attribute objects. Each
     * value is read from the training set's statistics, so those statistics must already be
     * calculated; the renderer recalculates them before calling this method.
     */
    public static ExampleSet createPredictionData(ExampleSet trainingData) {
        // creates an example set containing one row with the mode (nominal, date) or average (numerical) values
        Iterator<AttributeRole> roleIterator = trainingData.getAttributes().regularAttributes();
        List<Attribute> allAttributes = new LinkedList<>();
        // The array is sized by getAttributes().size(), while counter advances once per regular
        // attribute. Each value therefore sits at the same index as its attribute in
        // allAttributes.
        double[] dataRow = new double[trainingData.getAttributes().size()];
        int counter = 0;
        while (roleIterator.hasNext()) {
            AttributeRole currentRole = roleIterator.next();
            Attribute currentAttribute = currentRole.getAttribute();
            allAttributes.add((Attribute) currentAttribute.clone());
            // Date-time attributes are checked first and, like nominal ones, take the mode. All
            // other attributes take the average; for example, values 2, 4 and 9 give 5.
            if (currentAttribute.isDateTime()) {
                dataRow[counter] = trainingData.getStatistics(currentAttribute, "mode");
            } else if (currentAttribute.isNominal()) {
                dataRow[counter] = trainingData.getStatistics(currentAttribute, "mode");
            } else {
                dataRow[counter] = trainingData.getStatistics(currentAttribute, "average");
            }
            counter++;
        }

        // The built set uses the cloned attributes and contains exactly one row.
        ExampleSetBuilder builder = ExampleSets.from(allAttributes);
        builder.addRow(dataRow);
        return builder.build();
    }

    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
        // The report output is only the renderable's toString text, without any chart or panel.
        return new DefaultReadable(renderable.toString());
    }

    private static final Icon OPTIMIZE_ICON = SwingTools.createIcon("24/gauge.png");

    /**
     * The name of the renderer
     */
    public static final String RENDERER_NAME = "model_simulator";

    /**
     * The Optimize button is enabled up to and including this many attributes.
     */
    private static final int MAX_ATTRIBUTES_FOR_OPTIMIZER = 10000;
}
