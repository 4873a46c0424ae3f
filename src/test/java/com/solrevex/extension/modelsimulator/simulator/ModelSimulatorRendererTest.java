package com.solrevex.extension.modelsimulator.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.solrevex.extension.window.WindowDriver.findAll;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.modelsimulator.modelwizard.LicenseRestrictionStep;
import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObject;
import com.solrevex.extension.modelsimulator.optimizer.OptimizerDialog;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.learner.functions.linear.LinearRegression;
import com.solrevex.operator.learner.tree.RandomForestLearner;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;

/**
 * The simulator's renderer under Xvfb: with the refusing licence it shows the restriction step; behind that gate
 * (the test builds what the renderer builds past it) the prediction follows a moved input, and the optimizer dialog on
 * a test frame finds the input of the class it optimizes for.
 */
class ModelSimulatorRendererTest {

	private static Model model;
	private static PreparationStatistics statistics;
	/** What the optimizer dialogs changed off the event thread while they ran. */
	private static final Set<String> offEventThread = Collections.synchronizedSet(new LinkedHashSet<>());

	/** x near 1 is low, near 10 is high. */
	@BeforeAll
	static void learn() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute kind = AttributeFactory.createAttribute("kind", Ontology.BINOMINAL);
		double low = kind.getMapping().mapString("low");
		double high = kind.getMapping().mapString("high");
		ExampleSet training = ExampleSets.from(x, kind).withRole(kind, Attributes.LABEL_NAME)
				.addRow(new double[] { 1.0, low }).addRow(new double[] { 1.3, low }).addRow(new double[] { 0.8, low })
				.addRow(new double[] { 1.1, low }).addRow(new double[] { 10.0, high }).addRow(new double[] { 10.3, high })
				.addRow(new double[] { 9.8, high }).addRow(new double[] { 10.1, high }).build();
		RandomForestLearner learner = OperatorService.createOperator(RandomForestLearner.class);
		learner.setParameter(RandomForestLearner.PARAMETER_NUMBER_OF_TREES, "5");
		model = learner.learn(training);
		statistics = new PreparationStatistics(training);
	}

	/** The class the output's header names as the most likely, once the background work has shown it. */
	private static String mostLikely(Container output, String before) throws Exception {
		String prefix = I18N.getGUILabel("model_explorer.simulator.most_likely.label");
		for (int wait = 0; wait < 200; wait++) {
			SwingUtilities.invokeAndWait(() -> {
			});
			List<JLabel> headers = findAll(output, JLabel.class, l -> l.getText() != null && l.getText().contains(prefix));
			if (!headers.isEmpty()) {
				String text = headers.get(0).getText().replaceAll("<[^>]*>", "");
				String shown = text.substring(text.indexOf(prefix) + prefix.length() + 2).trim();
				if (!shown.equals(before)) {
					return shown;
				}
			}
			Thread.sleep(50);
		}
		return before;
	}

	/** Types the value into the input field as a user does (Enter) and returns the class then shown. */
	private static String enter(JTextField field, String value, Container output, String before) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			field.setText(value);
			field.postActionEvent();
		});
		return mostLikely(output, before);
	}

	/** The regression output's predicted value follows the input too (y = 2x + 1, learned by a linear regression). */
	@Test
	void regressionPredictionFollowsTheInput() throws Exception {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute y = AttributeFactory.createAttribute("y", Ontology.REAL);
		ExampleSet training = ExampleSets.from(x, y).withRole(y, Attributes.LABEL_NAME).addRow(new double[] { 0, 1 })
				.addRow(new double[] { 1, 3 }).addRow(new double[] { 2, 5 }).addRow(new double[] { 4, 9 }).build();
		Model line = OperatorService.createOperator(LinearRegression.class).learn(training);
		PreparationStatistics lineStatistics = new PreparationStatistics(training);
		ExampleSet predictionData = ModelSimulatorRenderer.createPredictionData(lineStatistics);
		ModelSimulatorOutputRegression output = new ModelSimulatorOutputRegression(line, lineStatistics, lineStatistics, null,
				false, true, true);
		ModelSimulatorInputs inputs = new ModelSimulatorInputs(line, lineStatistics, null, predictionData,
				new AttributeWeights(), output);
		JTextField field = findAll(inputs, JTextField.class, f -> true).get(0);
		SwingUtilities.invokeAndWait(() -> {
			field.setText("10");
			field.postActionEvent();
		});
		List<JLabel> prediction = new ArrayList<>();
		for (int wait = 0; wait < 200 && prediction.isEmpty(); wait++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> prediction.addAll(findAll(output, JLabel.class, l -> "21".equals(l.getText()))));
		}
		assertEquals(1, prediction.size());
	}

	@Test
	void refusingLicenceShowsTheRestrictionStep() {
		ModelSimulatorIOObject simulator = new ModelSimulatorIOObject(model, statistics, null);
		assertInstanceOf(LicenseRestrictionStep.class,
				RendererService.createRenderer(simulator, ModelSimulatorRenderer.RENDERER_NAME).getVisualizationComponent(simulator, null));
	}

	@Test
	void predictionFollowsTheInputAndTheOptimizerFindsOne() throws Exception {
		ExampleSet predictionData = ModelSimulatorRenderer.createPredictionData(statistics);
		assertEquals(1, predictionData.size());
		AttributeWeights weights = new AttributeWeights();
		weights.setWeight("x", 1);
		ModelSimulatorOutputClassification output = new ModelSimulatorOutputClassification(model, statistics, statistics, "kind",
				null, false, true, true);
		ModelSimulatorInputs inputs = new ModelSimulatorInputs(model, statistics, null, predictionData, weights, output);
		output.updateInputSettings(predictionData, null, model, true);
		// the average of x lies between the groups; 1 and 10 give low and high
		JTextField field = findAll(inputs, JTextField.class, f -> true).get(0);
		String first = enter(field, "1", output, "");
		assertEquals("low", first);
		assertEquals("high", enter(field, "10", output, first));

		// the optimizer dialog on a test frame: targets, constraints, limits, run, then its best input copied over
		assertTrue(optimize(inputs, output, predictionData, null) < 5.5, field.getText());
		// the run's generations and its end reached the chart and the Finish button on the event thread
		assertEquals(Set.of(), offEventThread);
		assertEquals("low", mostLikely(output, "high"));
	}

	/** An input made constant in the constraints (Add opens the constant dialog) stays where it was put. */
	@Test
	void constantInputStays() throws Exception {
		ExampleSet predictionData = ModelSimulatorRenderer.createPredictionData(statistics);
		ModelSimulatorOutputClassification output = new ModelSimulatorOutputClassification(model, statistics, statistics, "kind",
				null, false, true, true);
		ModelSimulatorInputs inputs = new ModelSimulatorInputs(model, statistics, null, predictionData, new AttributeWeights(),
				output);
		assertEquals(10, optimize(inputs, output, predictionData, "10"));
	}

	private static void noteOffEventThread(String change) {
		if (!SwingUtilities.isEventDispatchThread()) {
			offEventThread.add(change);
		}
	}

	/**
	 * Runs the optimizer dialog for the class low on a test frame (the constant of x given in the constant dialog, where
	 * given) and returns the input x that its Finish copied over.
	 */
	private static double optimize(ModelSimulatorInputs inputs, ModelSimulatorOutputClassification output,
			ExampleSet predictionData, String constant) throws Exception {
		JFrame frame = new JFrame();
		OptimizerDialog[] dialog = new OptimizerDialog[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new OptimizerDialog(frame, inputs, output, model, statistics, "kind",
				null, predictionData, "low"));
		String next = I18N.getGUILabel("model_explorer.optimizer.next.label");
		String run = I18N.getGUILabel("model_explorer.optimizer.run.label");
		String stop = I18N.getGUILabel("model_explorer.optimizer.stop.label");
		for (int step = 0; step < 3; step++) {
			boolean running = step == 2;
			SwingUtilities.invokeAndWait(() -> {
				findAll(dialog[0].getContentPane(), AbstractButton.class,
						b -> next.equals(b.getText()) || run.equals(b.getText())).get(0).doClick();
				if (running) {
					// notes the chart's and the Stop button's changes made off the event thread
					findAll(dialog[0].getContentPane(), ChartPanel.class, c -> true).get(0).getChart().getXYPlot().getDataset()
							.addChangeListener(event -> noteOffEventThread("chart"));
					findAll(dialog[0].getContentPane(), AbstractButton.class, b -> stop.equals(b.getText())).get(0)
							.addPropertyChangeListener("text", event -> noteOffEventThread("button text"));
				}
			});
			if (step == 0 && constant != null) {
				String add = I18N.getGUILabel("model_explorer.optimizer.add_constant.label");
				SwingUtilities.invokeLater(() -> findAll(dialog[0].getContentPane(), AbstractButton.class,
						b -> add.equals(b.getText())).get(0).doClick());
				List<JDialog> constantDialog = new ArrayList<>();
				for (int wait = 0; wait < 100 && constantDialog.isEmpty(); wait++) {
					Thread.sleep(50);
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing() && window != dialog[0]) {
							constantDialog.add((JDialog) window);
						}
					}
				}
				SwingUtilities.invokeAndWait(() -> {
					findAll(constantDialog.get(0).getContentPane(), JTextField.class, f -> true).get(0).setText(constant);
					findAll(constantDialog.get(0).getContentPane(), AbstractButton.class, b -> "Ok".equals(b.getText())).get(0)
							.doClick();
				});
			}
		}
		String finish = I18N.getGUILabel("model_explorer.optimizer.finish.label");
		List<AbstractButton> finishButton = new ArrayList<>();
		for (int wait = 0; wait < 600 && finishButton.isEmpty(); wait++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> finishButton.addAll(findAll(dialog[0].getContentPane(), AbstractButton.class,
					b -> finish.equals(b.getText()))));
		}
		assertTrue(!finishButton.isEmpty(), "the optimization did not finish");
		SwingUtilities.invokeAndWait(() -> finishButton.get(0).doClick());
		frame.dispose();
		return Double.parseDouble(findAll(inputs, JTextField.class, f -> true).get(0).getText());
	}
}
