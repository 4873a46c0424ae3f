/*
 * Builds the Prediction Simulator view for a ModelSimulatorIOObject, or a license notice when the
 * active license precedence is below 30. It materializes the test data, builds a one-row input
 * example from the training statistics with createPredictionData, and uses the given global
 * weights or derives them from absolute label correlations. An output panel is chosen by label
 * type, then wired together with the inputs and an optimizer button. The same model, statistics,
 * testData and predictionData instances are shared by the inputs, the output panel and the
 * optimizer dialog. The result is a horizontal split pane with the inputs on the left and the
 * output on the right.
 */
package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.LicenseRestrictionStep;
import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObject;
import com.solrevex.extension.modelsimulator.optimizer.OptimizerDialog;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SimpleHelpDialog;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.renderer.DefaultReadable;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Model;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.report.Reportable;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Renderer for the {@link ModelSimulatorIOObject}. Displays all necessary information for the Prediction Simulator
 * including other results such as local explanations, optimizer results and more.
 *
 */
public class ModelSimulatorRenderer extends AbstractRenderer {

	/**
	 * Renderer ID
	 */
	public static final String RENDERER_NAME = "model_simulator";

	private static final Icon OPTIMIZE_ICON = SwingTools.createIcon("24/gauge.png");
	/**
	 * Upper bound on known attributes for which the optimizer button stays usable.
	 */
	private static final int MAX_ATTRIBUTES_FOR_OPTIMIZER = 10_000;

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(final Object renderable, final IOContainer ioContainer) {
		// A license below this precedence gets only the restriction step; none of the data below
		// is read.
		if (ProductConstraintManager.INSTANCE.getActiveLicense().getPrecedence() < 30) {
			return new LicenseRestrictionStep();
		}
		ModelSimulatorIOObject modelSimulatorIOObject = (ModelSimulatorIOObject) renderable;
		Model model = modelSimulatorIOObject.getModel();
		PreparationStatistics statistics = modelSimulatorIOObject.getTrainingStatistics();
		PreparationStatistics predictionStatistics = modelSimulatorIOObject.getPredictionStatistics();
		// Without separate prediction statistics, the output panels receive the training
		// statistics twice.
		predictionStatistics = predictionStatistics != null ? predictionStatistics : statistics;
		ExampleSet testDataTemp = modelSimulatorIOObject.getTestData();
		// Test data is optional; when present, it is copied into memory and its attribute
		// statistics are recomputed before any panel reads it. When absent, null is passed on to
		// every consumer.
		if (testDataTemp != null) {
			testDataTemp = MaterializeDataInMemory.materializeExampleSet(testDataTemp);
			testDataTemp.recalculateAllAttributeStatistics();
		}
		// A separate final variable is needed because testDataTemp is reassigned, and the
		// optimizer listener and the worker thread below can only capture effectively final
		// locals.
		ExampleSet testData = testDataTemp;
		// Get initial input for sliders
		ExampleSet predictionData = createPredictionData(statistics);

		// Weights come from every known attribute, including special-role ones, unlike
		// createPredictionData which skips those. Example: a correlation of -0.8 gives a weight of
		// 0.8, so strong negative relations rank as high as positive ones.
		AttributeWeights weights = modelSimulatorIOObject.getGlobalWeights();
		// If no global weights are given, we generate them from the correlation
		if (weights == null) {
			weights = new AttributeWeights();
			for (String attName : statistics.getKnownAttributes().keySet()) {
				double correlation = statistics.getQualityMeasurementsHandler().getCorrelation(attName);
				// We use the absolute correlation (0 to 1) to reduce anti-correlations
				weights.setWeight(attName, Math.abs(correlation));
			}
		}
		// The label is taken from the model's training header and is null when the model was
		// trained without one.
		Attribute label = model.getTrainingHeader().getAttributes().getLabel();

		ModelSimulatorOutput modelSimulatorOutputPanel;
		// Four cases: no label, or a label that is neither nominal nor numerical, both get the
		// error panel with the same message; a nominal label gets the classification panel; a
		// numerical label gets the regression panel.
		if (label == null) {
			modelSimulatorOutputPanel = new ModelSimulatorOutputError(I18N.getGUILabel("model_explorer.simulator.nom_num_label.label"));
		} else {
			if (label.isNominal()) {
				modelSimulatorOutputPanel = new ModelSimulatorOutputClassification(model, statistics,
						predictionStatistics, label.getName(), testData,
						modelSimulatorIOObject.showTestDataResults(), modelSimulatorIOObject.showPanelHeaders(),
						modelSimulatorIOObject.showInterpretation());
			} else {
				if (label.isNumerical()) {
					modelSimulatorOutputPanel = new ModelSimulatorOutputRegression(model, statistics,
							predictionStatistics, testData, modelSimulatorIOObject.showTestDataResults(),
							modelSimulatorIOObject.showPanelHeaders(), modelSimulatorIOObject.showInterpretation());
				} else {
					modelSimulatorOutputPanel = new ModelSimulatorOutputError(I18N.getGUILabel("model_explorer.simulator.nom_num_label.label"));
				}
			}
		}

		// The inputs receive the output panel instance that is also handed to the optimizer dialog
		// and updated below.
		ModelSimulatorInputs modelSimulatorInputs = new ModelSimulatorInputs(model, statistics, testData, predictionData,
				weights, modelSimulatorOutputPanel);

		JPanel mainInputPanel = new JPanel(new BorderLayout());
		mainInputPanel.setBackground(Color.WHITE);
		if (modelSimulatorIOObject.showPanelHeaders()) {
			String neutralColorHex = ChartTools.toHex(ChartTools.NEUTRAL_COLOR);
			// The header colour is the neutral chart colour converted to a hex string for the HTML
			// font tag.
			JLabel inputHeader = new JLabel("<html><h1><font color='" + neutralColorHex + "'>" +
					I18N.getGUILabel("model_explorer.simulator.input_for_model.label") + "</font></h1></html>");
			inputHeader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			mainInputPanel.add(inputHeader, BorderLayout.NORTH);
		}
		// Both rows use gridwidth REMAINDER, so each sits on its own row; the scroll pane row has
		// weighty 1 and takes all spare height, while the button row keeps its preferred height.
		JPanel inputPanel = new JPanel(new GridBagLayout());
		inputPanel.setBackground(Color.WHITE);
		GridBagConstraints inputConstraints = new GridBagConstraints();
		inputConstraints.fill = GridBagConstraints.BOTH;
		inputConstraints.anchor = GridBagConstraints.NORTHWEST;
		inputConstraints.insets = new Insets(0, 0, 0, 0);

		mainInputPanel.add(inputPanel, BorderLayout.CENTER);
		JScrollPane inputScrollPane = new ExtendedJScrollPane(modelSimulatorInputs);
		if (!modelSimulatorIOObject.showPanelHeaders()) {
			// without panel headers the scroll pane is shown without a border
			inputScrollPane.setBorder(null);
		}
		inputScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		inputScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		inputConstraints.weightx = 1;
		inputConstraints.weighty = 1;
		inputConstraints.gridwidth = GridBagConstraints.REMAINDER;
		inputPanel.add(inputScrollPane, inputConstraints);

		JButton optimizeButton = new JButton(I18N.getGUILabel("model_explorer.simulator.optimize.label"), OPTIMIZE_ICON);
		optimizeButton.setFont(ChartTools.CHART_FONT_BOLD);
		// With more than 10,000 known attributes, the button is disabled and the tooltip names the
		// limit; no listener is attached in that case.
		if (statistics.getKnownAttributes().size() > MAX_ATTRIBUTES_FOR_OPTIMIZER) {
			optimizeButton.setEnabled(false);
			optimizeButton.setToolTipText(I18N.getGUILabel("model_explorer.simulator.optimize_support.tip", MAX_ATTRIBUTES_FOR_OPTIMIZER));
		} else {
			// Disabled when there is no label, which also keeps the listener's label.getName()
			// call from running with a null label, since a disabled Swing button fires no action
			// events.
			optimizeButton.setEnabled(label != null);
			optimizeButton.addActionListener(e -> {
				OptimizerDialog optimizerDialog = new OptimizerDialog(PluginInitModelSimulator.getMainApplicationFrame(),
						modelSimulatorInputs, modelSimulatorOutputPanel, model, statistics,
						label.getName(), testData, predictionData,
						modelSimulatorIOObject.getClassOfInterest());
				UsageStatistics.logSimulatorAction(UsageStatistics.SIMULATOR_OPTIMIZER_STARTED);
				optimizerDialog.setVisible(true);
			});
		}
		// A local class, used only for the help link, that opens an 800 by 600 help page centred
		// on the main frame.
		class OptimizeHelpAction extends AbstractAction {

			private OptimizeHelpAction() {
				super(I18N.getGUILabel("model_explorer.simulator.what_this.label"));
			}

			@Override
			public void actionPerformed(final ActionEvent e) {

				SimpleHelpDialog helpDialog = new SimpleHelpDialog(PluginInitModelSimulator.getMainApplicationFrame(), "modelsimulator/help/wizard/",
						"simulator_optimize_help.html");
				helpDialog.setSize(800, 600);
				helpDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
				helpDialog.setVisible(true);
			}
		}
		LinkLocalButton optimizeHelpLabel = new LinkLocalButton(new OptimizeHelpAction());
		JPanel flowButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		flowButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 8, 4));
		flowButtonPanel.setBackground(Color.WHITE);
		flowButtonPanel.add(optimizeButton);
		flowButtonPanel.add(optimizeHelpLabel);
		inputConstraints.weightx = 1;
		inputConstraints.weighty = 0;
		inputConstraints.gridwidth = GridBagConstraints.REMAINDER;
		inputPanel.add(flowButtonPanel, inputConstraints);

		// For classification, the test-data confidences are computed on a new background thread,
		// and the initial updateInputSettings call follows on that same thread once they are
		// ready. Other panels are updated at once on the calling thread.
		if (modelSimulatorOutputPanel instanceof ModelSimulatorOutputClassification) {
			new Thread(() -> {
				((ModelSimulatorOutputClassification)modelSimulatorOutputPanel).calculateTestDataConfidences(model, testData);
				modelSimulatorOutputPanel.updateInputSettings(predictionData, testData, model, true);
			}).start();
		} else {
			modelSimulatorOutputPanel.updateInputSettings(predictionData, testData, model, true);
		}

		// Orientation 1 is JSplitPane.HORIZONTAL_SPLIT; a resize weight of 0.1 gives the input
		// side 10 percent of any extra width.
		JSplitPane mainPanel = new JSplitPane(1, mainInputPanel, (JComponent) modelSimulatorOutputPanel);
		mainPanel.setBackground(Color.WHITE);
		mainPanel.setResizeWeight(0.1);
		return mainPanel;
	}

	/**
	 * Creates the initial prediction data. Will set each value of the given data set (attributes with a special role
	 * are ignored) to e.g. the average or the mode depending on the attribute's type.
	 *
	 * @param statistics
	 * 		the {@link PreparationStatistics} to use
	 * @return the initial prediction input data
	 */
	public static ExampleSet createPredictionData(final PreparationStatistics statistics) {
		// allAttributes and values are filled in step, so position i of values holds the starting
		// value for attribute i. Attributes with a role, and types that are not numerical, nominal
		// or date-time, are skipped in both lists.
		List<Attribute> allAttributes = new LinkedList<>();
		Map<String, Integer> trainingAtts = statistics.getKnownAttributes();
		Map<String, String> trainingRoles = statistics.getKnownRoles();
		List<Double> values = new LinkedList<>();
		for (String attName : trainingAtts.keySet()) {
			if (trainingRoles.get(attName) != null) {
				// skip non-regular attributes
				continue;
			}
			int valueType = trainingAtts.get(attName);
			Attribute newAtt;
			// The type checks run in order and the first match decides: numerical attributes start
			// at their average.
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
				newAtt = AttributeFactory.createAttribute(attName, valueType);
				allAttributes.add(newAtt);
				values.add(statistics.getNumericalStatisticsHandler().getStatistics(attName).get(NumericalStatisticsHandler.Type.AVG));
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
				newAtt = AttributeFactory.createAttribute(attName, valueType);
				allAttributes.add(newAtt);
				// mapString registers the training mode in the new attribute's own mapping, and
				// the returned index is stored as the cell value, since nominal values are held as
				// mapping indices.
				values.add((double) newAtt.getMapping().mapString(statistics.getNominalValueCountHandler().getMode(attName)));
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
				newAtt = AttributeFactory.createAttribute(attName, valueType);
				allAttributes.add(newAtt);
				// Date-time attributes start at their minimum rather than their average.
				values.add(statistics.getNumericalStatisticsHandler().getStatistics(attName).get(NumericalStatisticsHandler.Type.MIN));
			}
		}
		// The array is sized from allAttributes, which matches values in length because both grow
		// together.
		double[] dataRow = new double[allAttributes.size()];
		int index = 0;
		for (double value : values) {
			dataRow[index++] = value;
		}

		// The result is an example set with exactly one row, holding the starting value for each
		// regular attribute.
		ExampleSetBuilder builder = ExampleSets.from(allAttributes);
		builder.addRow(dataRow);
		return builder.build();

	}

	@Override
	public Reportable createReportable(final Object renderable, final IOContainer ioContainer, final int desiredWidth, final int desiredHeight) {
		// The report contains only the object's toString text, not the interactive view.
		return new DefaultReadable(renderable.toString());
	}
}
