/*
 * Turns the results of a finished predictive analytics process into display components and
 * registers each one with the wizard results panel. handleProcessResults pulls a performance
 * vector, simulator, model and prediction explanations out of the container. Depending on the
 * process, it also pulls optimization objects and a lift chart, then passes each non-null object
 * to its own handler in a fixed order. Each handler builds or restyles a Swing component, mostly
 * through the renderer service, and adds it under a key made of the owner's key plus a suffix such
 * as ".Model". The optimization handler also draws a JFreeChart bubble chart of every tried
 * parameter combination, with the optimal one highlighted, and a table of the raw performances.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel.ModelType;
import com.solrevex.extension.modelsimulator.operator.lift.LiftChartIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObject;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ChartHeaderPanel;
import com.solrevex.gui.graphs.GraphViewer;
import com.solrevex.gui.graphs.actions.ZoomInAction;
import com.solrevex.gui.graphs.actions.ZoomOutAction;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.IconSize;
import com.solrevex.h2o.gui.renderer.GeneralizedLinearModelRenderer;
import com.solrevex.h2o.model.GradientBoostedModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.MissingIOObjectException;
import com.solrevex.operator.Model;
import com.solrevex.operator.learner.tree.ConfigurableRandomForestModel;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.operator.learner.tree.TreePredictionModel;
import com.solrevex.operator.meta.ParameterSet;
import com.solrevex.operator.meta.ParameterValue;
import com.solrevex.operator.performance.AreaUnderCurve;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.tools.LogService;
import com.solrevex.tools.math.MathFunctions;
import com.solrevex.tools.math.ROCData;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.lang.WordUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.chart.ui.TextAnchor;

/**
 * Results handler for predictive analytics process.
 *
 */
public class AnalyticsProcessResultHandlerPredict extends AnalyticsProcessResultHandler {

	/** The results of a prediction process that a deployed model reads back, by the names they are stored under. */
	public enum ResultNames {
		/**
		 * Each constant carries the annotation text given to it, e.g. PRODUCTION_MODEL reads back
		 * as "Production Model".
		 */
		MODEL_SIMULATOR("Model Simulator"), WEIGHTS("Weights"), PRODUCTION_STATISTICS("Production Statistics"), PRODUCTION_MODEL("Production Model");

		private final String resultAnnotation;

		ResultNames(String resultAnnotation) {
			this.resultAnnotation = resultAnnotation;
		}

		public String getResultAnnotation() {
			return resultAnnotation;
		}
	}

	/**
	 * Retrieval stops at the first missing object, which is reported to the results panel and
	 * logged. Every object fetched before it is still handled below, so a partial result set
	 * yields partial output.
	 */
	@Override
	protected void handleProcessResults(AnalyticsProcess owner, IOContainer results) {
		// get objects
		PerformanceVector performance = null;
		ParameterSet optimalParameters = null;
		ModelSimulatorIOObject modelSimulatorIOObject = null;
		Model model = null;
		ExplainPredictionsIOObject predictedExamplesWithViz = null;
		LiftChartIOObject liftChart = null;
		ExampleSet allPerformances = null;
		try {
			performance = results.get(PerformanceVector.class);
			modelSimulatorIOObject = results.get(ModelSimulatorIOObject.class);
			model = results.get(Model.class);
			predictedExamplesWithViz = results.get(ExplainPredictionsIOObject.class);
			// Optimal parameters and the per-combination performance table are fetched only for
			// optimizing processes; otherwise they stay null and handleOptimalParameters is
			// skipped.
			if (owner.isOptimization()) {
				optimalParameters = results.get(ParameterSet.class);
				// Index 1 asks for an ExampleSet beyond the first one of that class in the
				// container; this set is read later as the tried parameter combinations with their
				// performances.
				allPerformances = results.get(ExampleSet.class, 1);
			}
			// A lift chart is requested only for two-class processes, so for other processes it
			// stays null and its handler never runs.
			if (owner.isTwoClass()) {
				liftChart = results.get(LiftChartIOObject.class);
			}
		} catch (MissingIOObjectException e) {
			getWizardResultsPanel().handleProcessError(owner, e);
			LogService.getRoot().log(Level.SEVERE, "Expected result for auto model has not been delivered.", e);
		}

		// handle model
		if (model != null) {
			// The handlers run in this order, so the model view is added to the panel first and
			// the predictions view last.
			handleModel(owner, results, model);
		}

		// handle model simulator
		if (modelSimulatorIOObject != null) {
			handleModelSimulator(owner, results, modelSimulatorIOObject);
		}

		// handle performance vector
		if (performance != null) {
			handlePerformance(owner, results, performance);
		}

		// handle lift chart
		if (liftChart != null) {
			handleLiftChart(owner, results, liftChart);
		}

		// handle optimal parameter values
		if (optimalParameters != null) {
			handleOptimalParameters(owner, optimalParameters, allPerformances);
		}

		// handle predicted examples
		if (predictedExamplesWithViz != null) {
			handlePredictedExamples(owner, results, predictedExamplesWithViz);
		}
	}

	/**
	 * Takes the first renderer registered for the model, or the second for naive Bayes, and builds
	 * its component. For GLM, logistic regression, random forest and gradient boosted trees, that
	 * component is then replaced by a custom view; for decision trees it is wrapped with zoom
	 * buttons.
	 */
	private void handleModel(AnalyticsProcess owner, IOContainer results, Model model) {
		List<Renderer> modelRenderers = RendererService.getRenderers(model);
		Renderer modelRenderer = modelRenderers.get(0);
		// Naive Bayes uses the second renderer, so at least two renderers must be registered for
		// that model class or get(1) throws.
		if (ModelWizardProcessModel.ModelType.CLASSIFICATION_NB.equals(owner.getModelType())) {
			modelRenderer = modelRenderers.get(1);
		}
		JComponent modelComponent = (JComponent) modelRenderer.getVisualizationComponent(model, results);
		modelComponent.setBackground(Color.WHITE);
		modelComponent.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		// Naive Bayes gets a 5-pixel padding in place of the 16-pixel one set just above.
		if (ModelType.CLASSIFICATION_NB.equals(owner.getModelType())) {
			modelComponent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		if (ModelType.CLASSIFICATION_GLM.equals(owner.getModelType()) || ModelType.REGRESSION_GLM.equals(owner.getModelType())) {
			// The cast requires the chosen renderer to be a GeneralizedLinearModelRenderer. Its
			// table model, read with false as the last argument, becomes a white table that
			// replaces the renderer's component.
			GeneralizedLinearModelRenderer glmRenderer = (GeneralizedLinearModelRenderer) modelRenderer;
			TableModel glmTableModel = glmRenderer.getTableModel(model, results, false);
			modelComponent = createRegressionModelComponent(glmTableModel);
		}
		if (ModelType.CLASSIFICATION_LR.equals(owner.getModelType())) {
			GeneralizedLinearModelRenderer lrRenderer = (GeneralizedLinearModelRenderer) modelRenderer;
			TableModel lrTableModel = lrRenderer.getTableModel(model, results, false);
			modelComponent = createRegressionModelComponent(lrTableModel);
		}
		if (ModelType.CLASSIFICATION_DT.equals(owner.getModelType()) || ModelType.REGRESSION_DT.equals(owner.getModelType())) {
			modelComponent = createDTComponent(modelComponent);
		}
		if (ModelType.CLASSIFICATION_RF.equals(owner.getModelType()) || ModelType.REGRESSION_RF.equals(owner.getModelType())) {
			// Random forest and gradient boosted tree views are built from the model's sub-models,
			// so the delivered model must be of the cast type for these model types.
			modelComponent = getRFComponent(results, (ConfigurableRandomForestModel) model);
		}
		if (ModelType.CLASSIFICATION_GBT.equals(owner.getModelType()) || ModelType.REGRESSION_GBT.equals(owner.getModelType())) {
			modelComponent = getGBTComponent(results, (GradientBoostedModel) model);
		}
		// The key is the owner key plus ".Model" and the title uses " - Model", e.g. owner key GLM
		// gives key GLM.Model and title GLM - Model.
		String key = owner.getKey() + "." + "Model";
		getWizardResultsPanel().addResultComponent(modelComponent, owner.getKey() + " - " + "Model", key, owner);
	}

	/**
	 * Drops the child at index 1 from the renderer's tree viewer, then puts the viewer in the
	 * center of a new panel with a vertical zoom-in/zoom-out column on its left. The component
	 * must be a GraphViewer with at least two children; both zoom actions act on that same viewer
	 * instance.
	 */
	private JPanel createDTComponent(JComponent modelComponent) {
		modelComponent.remove(1);
		modelComponent.setBackground(Color.WHITE);
		modelComponent.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		GraphViewer graphViewer = (GraphViewer) modelComponent;

		JPanel zoomButtonPanel = new JPanel();
		zoomButtonPanel.setBackground(Color.WHITE);
		zoomButtonPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 8));
		zoomButtonPanel.setLayout(new BoxLayout(zoomButtonPanel, BoxLayout.Y_AXIS));
		JButton zoomIn = new JButton(new ZoomInAction(graphViewer, IconSize.SMALL));
		zoomIn.setContentAreaFilled(false);
		// The text is cleared so the button shows only the action's small icon.
		zoomIn.setText("");
		zoomButtonPanel.add(zoomIn);
		zoomButtonPanel.add(Box.createVerticalStrut(16));
		JButton zoomOut = new JButton(new ZoomOutAction(graphViewer, IconSize.SMALL));
		zoomOut.setContentAreaFilled(false);
		zoomOut.setText("");
		zoomButtonPanel.add(zoomOut);
		JPanel newTreeViewerComponent = new JPanel(new BorderLayout());
		newTreeViewerComponent.add(graphViewer, BorderLayout.CENTER);
		newTreeViewerComponent.add(zoomButtonPanel, BorderLayout.WEST);
		return newTreeViewerComponent;
	}

	/**
	 * Builds a master-detail view: a titled list of tree names on the left and a CardLayout panel
	 * on the right, holding one zoomable tree viewer per sub-model. List entries and card names
	 * are the same strings, which is how a selection finds its card.
	 */
	private JPanel getRFComponent(IOContainer results, ConfigurableRandomForestModel model) {
		List<? extends Model> rfModels = model.getModels();
		JPanel rfComponent = new JPanel();
		rfComponent.setLayout(new BorderLayout());
		rfComponent.setBackground(Color.WHITE);
		rfComponent.setBorder(BorderFactory.createEmptyBorder(6, 16, 10, 6));
		DefaultListModel<String> treeListModel = new DefaultListModel<>();
		JList<String> modelList = new JList<>(treeListModel);
		modelList.setBackground(Color.WHITE);
		ExtendedJScrollPane modelListPane = new ExtendedJScrollPane(modelList);
		modelListPane.setBackground(Color.WHITE);
		modelListPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0),
				BorderFactory.createTitledBorder("Trees")));
		rfComponent.add(modelListPane, BorderLayout.WEST);
		CardLayout treeModelCardLayout = new CardLayout();
		JPanel treeModelPanel = new JPanel(treeModelCardLayout);
		rfComponent.add(treeModelPanel, BorderLayout.CENTER);

		for (int i = 0; i < rfModels.size(); i++) {
			// Names are 1-based and padded with a space on both sides, e.g. index 0 gives " Tree 1
			// ". The padded string is both the list entry and the card key, so the two must stay
			// identical.
			String treeModelName = " Tree " + (i + 1) + " ";
			// Every sub-model is cast to TreePredictionModel, so a forest holding other model
			// kinds fails here.
			TreePredictionModel treeModel = (TreePredictionModel) rfModels.get(i);
			treeListModel.addElement(treeModelName);
			List<Renderer> treeRenderers = RendererService.getRenderers(treeModel);
			Renderer treeRenderer = treeRenderers.get(0);
			GraphViewer rfViewer = (GraphViewer) treeRenderer.getVisualizationComponent(treeModel, results);
			// Same trimming as in createDTComponent: child 1 of each viewer is removed before its
			// zoom buttons are attached.
			rfViewer.remove(1);

			JPanel zoomButtonPanel = new JPanel();
			zoomButtonPanel.setBackground(Color.WHITE);
			zoomButtonPanel.setBorder(BorderFactory.createEmptyBorder(16, 8, 16, 8));
			zoomButtonPanel.setLayout(new BoxLayout(zoomButtonPanel, BoxLayout.Y_AXIS));
			JButton zoomIn = new JButton(new ZoomInAction(rfViewer, IconSize.SMALL));
			zoomIn.setContentAreaFilled(false);
			zoomIn.setText("");
			zoomButtonPanel.add(zoomIn);
			zoomButtonPanel.add(Box.createVerticalStrut(16));
			JButton zoomOut = new JButton(new ZoomOutAction(rfViewer, IconSize.SMALL));
			zoomOut.setContentAreaFilled(false);
			zoomOut.setText("");
			zoomButtonPanel.add(zoomOut);

			JPanel newTreeViewerComponent = new JPanel(new BorderLayout());
			newTreeViewerComponent.add(rfViewer, BorderLayout.CENTER);
			newTreeViewerComponent.add(zoomButtonPanel, BorderLayout.WEST);

			// Until the user selects an entry, CardLayout shows the first card added, i.e. Tree 1.
			treeModelPanel.add(newTreeViewerComponent, treeModelName);
		}

		// getSelectedValue returns null when the selection is cleared; the check then leaves the
		// current card showing.
		modelList.addListSelectionListener(e -> {
			final String selectedValue = modelList.getSelectedValue();
			if (selectedValue != null) {
				treeModelCardLayout.show(treeModelPanel, selectedValue);
			}
		});
		return rfComponent;
	}

	/**
	 * Same layout as getRFComponent, but the list shows the model's own names and the sub-model at
	 * the same index is cast to TreeModel. The loop runs over the names, so the model list must
	 * hold at least as many entries. Names should be distinct, because each one is a card key.
	 */
	private JComponent getGBTComponent(IOContainer results, GradientBoostedModel model) {
		List<String> gbtModelNames = model.getModelNames();
		List<? extends Model> gbtModels = model.getModels();
		JPanel gbtComponent = new JPanel();
		gbtComponent.setLayout(new BorderLayout());
		gbtComponent.setBackground(Color.WHITE);
		gbtComponent.setBorder(BorderFactory.createEmptyBorder(6, 16, 10, 6));
		DefaultListModel<String> treeListModel = new DefaultListModel<>();
		JList<String> modelList = new JList<>(treeListModel);
		modelList.setBackground(Color.WHITE);
		ExtendedJScrollPane modelListPane = new ExtendedJScrollPane(modelList);
		modelListPane.setBackground(Color.WHITE);
		modelListPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0),
				BorderFactory.createTitledBorder("Trees")));
		gbtComponent.add(modelListPane, BorderLayout.WEST);
		CardLayout treeModelCardLayout = new CardLayout();
		JPanel treeModelPanel = new JPanel(treeModelCardLayout);
		gbtComponent.add(treeModelPanel, BorderLayout.CENTER);

		for (int i = 0; i < gbtModelNames.size(); i++) {
			// Padding matches the random forest view: a name such as Tree_3 becomes " Tree_3 " in
			// both the list and the card key.
			String treeModelName = " " + gbtModelNames.get(i) + " ";
			TreeModel treeModel = (TreeModel) gbtModels.get(i);
			treeListModel.addElement(treeModelName);
			List<Renderer> treeRenderers = RendererService.getRenderers(treeModel);
			Renderer treeRenderer = treeRenderers.get(0);
			GraphViewer gbtViewer = (GraphViewer) treeRenderer.getVisualizationComponent(treeModel, results);
			gbtViewer.remove(1);

			JPanel zoomButtonPanel = new JPanel();
			zoomButtonPanel.setBackground(Color.WHITE);
			zoomButtonPanel.setBorder(BorderFactory.createEmptyBorder(16, 8, 16, 8));
			zoomButtonPanel.setLayout(new BoxLayout(zoomButtonPanel, BoxLayout.Y_AXIS));
			JButton zoomIn = new JButton(new ZoomInAction(gbtViewer, IconSize.SMALL));
			zoomIn.setContentAreaFilled(false);
			zoomIn.setText("");
			zoomButtonPanel.add(zoomIn);
			zoomButtonPanel.add(Box.createVerticalStrut(16));
			JButton zoomOut = new JButton(new ZoomOutAction(gbtViewer, IconSize.SMALL));
			zoomOut.setContentAreaFilled(false);
			zoomOut.setText("");
			zoomButtonPanel.add(zoomOut);

			JPanel newTreeViewerComponent = new JPanel(new BorderLayout());
			newTreeViewerComponent.add(gbtViewer, BorderLayout.CENTER);
			newTreeViewerComponent.add(zoomButtonPanel, BorderLayout.WEST);

			treeModelPanel.add(newTreeViewerComponent, treeModelName);
		}

		// Shows the card whose key equals the selected padded name; a cleared selection leaves the
		// view as it is.
		modelList.addListSelectionListener(e -> {
			final String selectedValue = modelList.getSelectedValue();
			if (selectedValue != null) {
				treeModelCardLayout.show(treeModelPanel, selectedValue);
			}
		});
		return gbtComponent;
	}

	/**
	 * Puts a coefficient table model into a table with 32-pixel rows and row highlighting, inside
	 * a white scroll pane with 16-pixel padding.
	 */
	private ExtendedJScrollPane createRegressionModelComponent(TableModel regressionTableModel) {
		ExtendedJTable regressionModelTable = new ExtendedJTable(true, true, true);
		regressionModelTable.setModel(regressionTableModel);
		regressionModelTable.setRowHeight(32);
		regressionModelTable.setBackground(Color.WHITE);
		regressionModelTable.setRowHighlighting(true);
		ExtendedJScrollPane regressionTablePane = new ExtendedJScrollPane(regressionModelTable);
		regressionTablePane.setBackground(Color.WHITE);
		regressionTablePane.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		// display
		for (Component c : regressionModelTable.getComponents()) {
			c.setBackground(Color.WHITE);
		}
		for (Component c : regressionTablePane.getComponents()) {
			c.setBackground(Color.WHITE);
		}
		return regressionTablePane;
	}

	private void handleModelSimulator(AnalyticsProcess owner, IOContainer results, ModelSimulatorIOObject modelSimulatorIOObject) {
		// Test-data results, panel headers and interpretation are switched off, and the owner's
		// class of interest is passed on, all before the model_simulator renderer builds the
		// component from this object.
		modelSimulatorIOObject.setShowTestDataResults(false);
		modelSimulatorIOObject.setShowPanelHeaders(false);
		modelSimulatorIOObject.setShowInterpretation(false);
		modelSimulatorIOObject.setClassOfInterest(owner.getClassOfInterest());
		Renderer modelSimulatorRenderer = RendererService.createRenderer(modelSimulatorIOObject, "model_simulator");
		JComponent simulatorComponent = (JComponent) modelSimulatorRenderer
				.getVisualizationComponent(modelSimulatorIOObject, results);
		// The border is removed so the simulator component sits flush in the results panel.
		simulatorComponent.setBorder(null);
		String key = owner.getKey() + "." + "Simulator";
		getWizardResultsPanel().addResultComponent(simulatorComponent, owner.getKey() + " - " + "Simulator", key, owner);
	}

	/**
	 * Feeds the performance vector to the model comparison panel and, when AUC is present, its ROC
	 * data to the ROC comparison panel, then adds the vector's own rendered view.
	 */
	private void handlePerformance(AnalyticsProcess owner, IOContainer results, PerformanceVector performance) {
		// add performance vector to the model comparison panel
		getWizardResultsPanel().getModelComparisonPanel().addProcessResults(owner, performance, null, owner.getRunTime(),
				Double.NaN, Double.NaN, 1, 0, 0);

		// add ROC data to the ROC comparison panel
		AreaUnderCurve aucCriterion = (AreaUnderCurve) performance.getCriterion("AUC");
		// getCriterion yields null when no criterion named AUC exists, and then no ROC curves are
		// added. The cast above assumes any criterion with that name is an AreaUnderCurve.
		if (aucCriterion != null){
			List<ROCData> rocData = aucCriterion.getRocData();
			getWizardResultsPanel().getROCComparisonPanel().addProcessResults(owner, rocData);
		}

		// performance renderer
		Renderer performanceRenderer = RendererService.createRenderer(performance, "Performance");
		JComponent performanceComponent = (JComponent) performanceRenderer.getVisualizationComponent(performance, results);

		// format performance component
		performanceComponent.setBackground(Color.WHITE);
		performanceComponent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Child 1 of the performance component is recolored white all the way down, and its lists
		// get a white cell renderer, so the component must have at least two children.
		setColorOfChildren((JComponent) performanceComponent.getComponent(1), Color.WHITE);
		setListCellRendererOfChildren((JComponent) performanceComponent.getComponent(1));

		// add result
		String key = owner.getKey() + "." + "Performance";
		getWizardResultsPanel().addResultComponent(performanceComponent, owner.getKey() + " - " + "Performance", key, owner);
	}

	private void handleLiftChart(AnalyticsProcess owner, IOContainer results, LiftChartIOObject liftChart) {

		// The first renderer registered for the lift chart is used, and its border is removed
		// below like the simulator's.
		Renderer liftChartRenderer = RendererService.getRenderers(liftChart).get(0);
		JComponent liftChartComponent = (JComponent) liftChartRenderer.getVisualizationComponent(liftChart, results);
		liftChartComponent.setBorder(null);
		String key = owner.getKey() + "." + "Lift Chart";
		getWizardResultsPanel().addResultComponent(liftChartComponent, owner.getKey() + " - " + "Lift Chart", key, owner);
	}

	/**
	 * Lays out a grid whose top row holds the optimal parameter list at 0.2 horizontal weight.
	 * When all performances are present, a bubble chart of every combination at 0.8 weight shares
	 * that row, and a table of the raw results spans the row below.
	 */
	private void handleOptimalParameters(AnalyticsProcess owner, ParameterSet optimalParameters, ExampleSet allPerformances) {
		JPanel optimalParametersComponent = new JPanel(new GridBagLayout());
		optimalParametersComponent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		optimalParametersComponent.setBackground(Color.WHITE);
		GridBagConstraints parametersC = new GridBagConstraints();
		parametersC.fill = GridBagConstraints.BOTH;
		parametersC.weightx = 0d;
		parametersC.weighty = 1;
		parametersC.anchor = GridBagConstraints.NORTHWEST;
		parametersC.insets = new Insets(6, 6, 6, 6);

		// add optimal parameter values
		JPanel optimalParametersPanel = new JPanel(new GridBagLayout());
		optimalParametersPanel.setBackground(Color.WHITE);
		GridBagConstraints optimalC = new GridBagConstraints();
		optimalC.fill = GridBagConstraints.BOTH;
		optimalC.weightx = 0d;
		optimalC.weighty = 1;
		optimalC.anchor = GridBagConstraints.NORTHWEST;
		optimalC.insets = new Insets(0, 0, 0, 0);
		Iterator<ParameterValue> parameterIterator = optimalParameters.getParameterValues();
		while (parameterIterator.hasNext()) {
			ParameterValue parameterValue = parameterIterator.next();
			String key = parameterValue.getParameterKey();
			String value = parameterValue.getParameterValue();
			// Underscores become spaces and each word is capitalized, e.g. key max_depth becomes
			// "Max Depth: ". The label then shows the name and value in two bold colors.
			String parameterKeyString = WordUtils.capitalize(key.replace('_', ' ')) + ": ";
			JLabel parameterLabel = new JLabel();
			parameterLabel.setText("<html><span color=\"" + ChartTools.NEUTRAL2_COLOR_HEX
					+ "\" style=\"font-weight: bold; font-size:11px\">" + parameterKeyString + "</span><span color=\""
					+ ChartTools.HIGHLIGHT_COLOR_HEX + "\" style=\"font-weight: bold; font-size:11px\">" + value + "</span></html>");
			// Each label takes a whole row with no vertical weight, so the labels stack one under
			// another.
			optimalC.weighty = 0d;
			optimalC.weightx = 1;
			optimalC.gridwidth = GridBagConstraints.REMAINDER;
			optimalParametersPanel.add(parameterLabel, optimalC);
		}
		optimalC.weighty = 1;
		optimalC.weightx = 1;
		optimalC.gridwidth = GridBagConstraints.REMAINDER;
		// The trailing glue takes all of the vertical weight, keeping the labels packed at the top
		// instead of spread over the height.
		optimalParametersPanel.add(Box.createVerticalGlue(), optimalC);
		ChartHeaderPanel optimalParametersChartHeaderPanel = new ChartHeaderPanel("Optimal Parameters", optimalParametersPanel,
				0);
		parametersC.weighty = 0.6;
		parametersC.weightx = 0.2;
		// RELATIVE makes this panel next-to-last in its row, which leaves the rest of the row to
		// the chart.
		parametersC.gridwidth = GridBagConstraints.RELATIVE;
		optimalParametersComponent.add(optimalParametersChartHeaderPanel, parametersC);

		// add optimization results
		if (allPerformances != null) {
			Attribute firstParameterAtt = null;
			Attribute secondParameterAtt = null;
			Attribute performanceAtt = null;
			Iterator<Attribute> attributeIterator = allPerformances.getAttributes().iterator();
			// Attributes are read in order, the last one being the performance and those before it
			// the parameters, so two attributes mean one tuned parameter and three mean two.
			if (allPerformances.getAttributes().size() == 2) {
				// one parameter optimization
				firstParameterAtt = attributeIterator.next();
				performanceAtt = attributeIterator.next();
			} else if (allPerformances.getAttributes().size() == 3) {
				// two parameter optimization
				firstParameterAtt = attributeIterator.next();
				secondParameterAtt = attributeIterator.next();
				performanceAtt = attributeIterator.next();
			}
			// With one parameter, the y axis reuses the first parameter's name, because the points
			// are drawn with y equal to x along the diagonal.
			JFreeChart parametersChart = ChartFactory.createBubbleChart(null, firstParameterAtt.getName(),
					secondParameterAtt == null ? firstParameterAtt.getName() : secondParameterAtt.getName(), null,
					PlotOrientation.VERTICAL, false, false, false);
			ChartTools.setDefaultChartFonts(parametersChart);
			parametersChart.setBackgroundPaint(null);

			XYPlot parametersPlot = (XYPlot) parametersChart.getPlot();
			parametersPlot.setDomainGridlinePaint(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			parametersPlot.setRangeGridlinePaint(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			parametersPlot.setBackgroundPaint(Color.WHITE);
			parametersPlot.getDomainAxis().setLabelFont(ChartTools.CHART_FONT_BOLD);
			parametersPlot.getRangeAxis().setLabelFont(ChartTools.CHART_FONT_BOLD);

			XYBubbleRenderer parametersRenderer = (XYBubbleRenderer) parametersPlot.getRenderer();
			// Series 0 is the optimal point and series 1 the others, matching the order in which
			// setOptimalParametersPlotData adds them. Both use alpha 200 of 255, so overlapping
			// bubbles stay visible.
			parametersRenderer.setSeriesPaint(0, new Color(ChartTools.HIGHLIGHT_COLOR.getRed(),
					ChartTools.HIGHLIGHT_COLOR.getGreen(), ChartTools.HIGHLIGHT_COLOR.getBlue(), 200));
			parametersRenderer.setSeriesOutlinePaint(0, ChartTools.HIGHLIGHT_COLOR.darker());
			parametersRenderer.setSeriesPaint(1,
					new Color(ChartTools.NORMAL_COLOR.getRed(), ChartTools.NORMAL_COLOR.getGreen(),
							ChartTools.NORMAL_COLOR.getBlue(), 200));
			parametersRenderer.setSeriesOutlinePaint(1, ChartTools.NORMAL_COLOR.darker());
			// In the bubble label generator, {1} is the x value and {2} the y value, so each
			// bubble shows one or both parameter values.
			String formatString = "{1}";
			if (secondParameterAtt != null) {
				formatString = "{1}, {2}";
			}
			parametersRenderer.setDefaultItemLabelGenerator(new BubbleXYItemLabelGenerator(formatString,
					NumberFormat.getNumberInstance(), NumberFormat.getNumberInstance(), NumberFormat.getNumberInstance()));
			parametersRenderer.setDefaultItemLabelsVisible(true);
			ItemLabelPosition optimalParameterLabelPosition = new ItemLabelPosition(ItemLabelAnchor.CENTER,
					TextAnchor.CENTER);
			parametersRenderer.setDefaultPositiveItemLabelPosition(optimalParameterLabelPosition);
			parametersRenderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
			parametersRenderer.setSeriesItemLabelPaint(0, ChartTools.HIGHLIGHT_COLOR.darker());
			parametersRenderer.setSeriesItemLabelPaint(1, ChartTools.NORMAL_COLOR.darker());

			parametersPlot.setRenderer(parametersRenderer);
			// Fills the dataset and sets the axis ranges after the renderer is fully configured.
			setOptimalParametersPlotData(allPerformances, parametersPlot, firstParameterAtt, secondParameterAtt, performanceAtt,
					optimalParameters);
			ChartPanel parametersChartPanel = ChartTools.createChartPanel(parametersChart, Color.WHITE);
			// When the scroll pane has less room than 700 by 300, scroll bars let the chart keep
			// that size.
			parametersChartPanel.setPreferredSize(new Dimension(700, 300));
			ExtendedJScrollPane parametersChartPane = new ExtendedJScrollPane(parametersChartPanel);
			parametersChartPane.setBackground(Color.WHITE);
			parametersChartPane.setBorder(null);
			ChartHeaderPanel parametersChartHeaderPanel = new ChartHeaderPanel("Performance for Parameters", parametersChartPane,
					0);
			parametersC.weighty = 0.6;
			parametersC.weightx = 0.8;
			parametersC.gridwidth = GridBagConstraints.REMAINDER;
			optimalParametersComponent.add(parametersChartHeaderPanel, parametersC);

			// add parameters table
			ExampleSet performancesForTable = allPerformances;
			// Attributes are copied into a list once, so columns can be looked up by index. The
			// table shows every attribute, parameters and performance alike.
			List<Attribute> performanceAttributes = new ArrayList<>(performancesForTable.getAttributes().size());
			for (Attribute att : performancesForTable.getAttributes()) {
				performanceAttributes.add(att);
			}
			ExtendedJTable parametersTable = new ExtendedJTable(true, true, true);
			// A fixed view over the example set: every cell is reported as Double, edits are
			// refused and listeners are not kept, so the table is never told of changes to the
			// data.
			parametersTable.setModel(new TableModel() {
				@Override
				public int getRowCount() {
					return performancesForTable.size();
				}

				@Override
				public int getColumnCount() {
					return performancesForTable.getAttributes().size();
				}

				@Override
				public String getColumnName(int columnIndex) {
					return performanceAttributes.get(columnIndex).getName();
				}

				@Override
				public Class<?> getColumnClass(int columnIndex) {
					return Double.class;
				}

				@Override
				public boolean isCellEditable(int rowIndex, int columnIndex) {
					return false;
				}

				@Override
				public Object getValueAt(int rowIndex, int columnIndex) {
					Attribute attribute = performanceAttributes.get(columnIndex);
					// Row i is example i and column j the j-th attribute, e.g. cell (0, 2) is the
					// performance of the first combination when two parameters were tuned.
					return performancesForTable.getExample(rowIndex).getValue(attribute);
				}

				@Override
				public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				}

				@Override
				public void addTableModelListener(TableModelListener l) {
				}

				@Override
				public void removeTableModelListener(TableModelListener l) {
				}
			});
			parametersTable.setRowHeight(32);
			parametersTable.setBackground(Color.WHITE);
			ExtendedJScrollPane parametersTablePane = new ExtendedJScrollPane(parametersTable);
			parametersTablePane.setBackground(Color.WHITE);
			parametersTablePane.setBorder(null);

			// display
			for (Component c : parametersTable.getComponents()) {
				c.setBackground(Color.WHITE);
			}
			for (Component c : parametersTablePane.getComponents()) {
				c.setBackground(Color.WHITE);
			}
			// Its weight of 0.3 against the top row's 0.6 gives the table about a third of the
			// vertical space.
			parametersC.weighty = 0.3;
			parametersC.weightx = 1.0;
			parametersC.gridwidth = GridBagConstraints.REMAINDER;
			optimalParametersComponent.add(parametersTablePane, parametersC);
		}
		String key = owner.getKey() + "." + "Optimal Parameters";
		getWizardResultsPanel().addResultComponent(optimalParametersComponent, owner.getKey() + " - " + "Optimal Parameters", key, owner);
	}

	private void handlePredictedExamples(AnalyticsProcess owner, IOContainer results, ExplainPredictionsIOObject predictedExamplesWithViz) {
		// The explanations renderer is looked up by the name model_explanations, and its component
		// is added unchanged under the Predictions suffix.
		Renderer predictedExplanationsRenderer = RendererService.createRenderer(predictedExamplesWithViz, "model_explanations");
		JComponent predictedExplanationsComponent = (JComponent) predictedExplanationsRenderer.getVisualizationComponent(predictedExamplesWithViz, results);
		String key = owner.getKey() + "." + "Predictions";
		getWizardResultsPanel().addResultComponent(predictedExplanationsComponent, owner.getKey() + " - " + "Predictions", key, owner);

	}

	/**
	 * Walks the component tree depth-first from the given root and gives every JList found, the
	 * root included, a new white cell renderer.
	 */
	private void setListCellRendererOfChildren(JComponent component) {
		if (component instanceof JList) {
			((JList) component).setCellRenderer(new WhiteCriterionListCellRenderer());
		}
		for (Component c : component.getComponents()) {
			if (c instanceof JList) {
				((JList) c).setCellRenderer(new WhiteCriterionListCellRenderer());
			}
			if (c instanceof JComponent) {
				setListCellRendererOfChildren((JComponent) c);
			}
		}
	}

	/**
	 * Sets the color on the component and, through recursion, on every descendant.
	 */
	private void setColorOfChildren(JComponent component, Color color) {
		component.setBackground(color);
		for (Component c : component.getComponents()) {
			c.setBackground(color);
			if (c instanceof JComponent) {
				JComponent child = (JComponent) c;
				setColorOfChildren(child, color);
			}
		}
	}

	/**
	 * Turns the optimization table into two bubble series: x is the first parameter, y is the
	 * second or x again, and bubble size comes from performance. It also sets a tooltip generator
	 * and padded axis ranges on the plot.
	 */
	private void setOptimalParametersPlotData(ExampleSet parametersData, XYPlot xyPlot, Attribute firstParameterAtt,
											  Attribute secondParameterAtt, Attribute performanceAtt, ParameterSet optimalParameters) {
		DefaultXYZDataset xyzDataSet = new DefaultXYZDataset();
		double bubbleSizeMin = Double.POSITIVE_INFINITY;
		double bubbleSizeMax = Double.NEGATIVE_INFINITY;
		double xAxisMin = Double.POSITIVE_INFINITY;
		double xAxisMax = Double.NEGATIVE_INFINITY;
		double yAxisMin = Double.POSITIVE_INFINITY;
		double yAxisMax = Double.NEGATIVE_INFINITY;
		List<double[]> dataList = new LinkedList<double[]>();
		// A row with NaN in any of its three values is dropped, and only the kept rows count
		// toward the axis and bubble-size extremes.
		for (Example example : parametersData) {
			double xValue = example.getValue(firstParameterAtt);
			double yValue = secondParameterAtt == null ? xValue : example.getValue(secondParameterAtt);
			double bubbleSizeValue = example.getValue(performanceAtt);
			if (!(Double.isNaN(xValue) || Double.isNaN(yValue) || Double.isNaN(bubbleSizeValue))) {
				double[] data = new double[3];
				data[0] = xValue;
				data[1] = yValue;
				data[2] = bubbleSizeValue;
				bubbleSizeMin = MathFunctions.robustMin(bubbleSizeMin, bubbleSizeValue);
				bubbleSizeMax = MathFunctions.robustMax(bubbleSizeMax, bubbleSizeValue);
				xAxisMin = MathFunctions.robustMin(xAxisMin, xValue);
				yAxisMin = MathFunctions.robustMin(yAxisMin, yValue);
				xAxisMax = MathFunctions.robustMax(xAxisMax, xValue);
				yAxisMax = MathFunctions.robustMax(yAxisMax, yValue);
				dataList.add(data);
			}
		}

		// The regular arrays hold one entry fewer than the kept rows, because exactly one row is
		// expected to match the optimal parameters and go into optimalData.
		double[][] data = new double[3][dataList.size() - 1];
		double[][] optimalData = new double[3][1];
		double[] regularPerformances = new double[dataList.size() - 1];
		double optimalPerformance = Double.NaN;
		// The bubble scale below is a quarter of the smaller axis span, e.g. x from 1 to 9 and y
		// from 0.1 to 0.5 give min(8, 0.4) / 4 = 0.1.
		int index = 0;

		// calculate normalizing factors
		double scaleFactor = Math.min(xAxisMax - xAxisMin, yAxisMax - yAxisMin) / 4d;

		// add normalized data
		for (double[] dataPoint : dataList) {
			boolean regularData = true;
			// A fresh iterator for each point: its first value is compared with x and, for two
			// parameters, its second with y. The parameter set must therefore list values in
			// attribute column order; the match is exact double equality on the parsed strings.
			Iterator<ParameterValue> valueIterator = optimalParameters.getParameterValues();
			if (secondParameterAtt == null) {
				if (dataPoint[0] == Double.parseDouble(valueIterator.next().getParameterValue())) {
					regularData = false;
				}
			} else {
				if (dataPoint[0] == Double.parseDouble(valueIterator.next().getParameterValue())
						&& dataPoint[1] == Double.parseDouble(valueIterator.next().getParameterValue())) {
					regularData = false;
				}
			}
			if (regularData) {
				data[0][index] = dataPoint[0];
				data[1][index] = dataPoint[1];
				// Bubble size is the performance normalized to 0..1, plus 0.1 so the weakest point
				// stays visible, times the scale. E.g. min 0.7, max 0.9 and value 0.8 give (0.5 +
				// 0.1) * 0.1 = 0.06; if all performances are equal, each bubble gets 1.1 times the
				// scale.
				data[2][index] = ((bubbleSizeMax > bubbleSizeMin ? (dataPoint[2] - bubbleSizeMin) / (bubbleSizeMax - bubbleSizeMin) : 1d) + 0.1d) * scaleFactor;
				regularPerformances[index] = dataPoint[2];
				index++;
			} else {
				optimalData[0][0] = dataPoint[0];
				optimalData[1][0] = dataPoint[1];
				optimalData[2][0] = ((bubbleSizeMax > bubbleSizeMin ? (dataPoint[2] - bubbleSizeMin) / (bubbleSizeMax - bubbleSizeMin) : 1d) + 0.1d) * scaleFactor;
				// If several rows match the optimal values, the last one overwrites the earlier
				// ones here.
				optimalPerformance = dataPoint[2];
			}
		}

		// Added first, the optimal series becomes series 0 and takes the highlight colors set by
		// the caller.
		xyzDataSet.addSeries("Optimal Parameters", optimalData);
		xyzDataSet.addSeries("Non-Optimal Parameters", data);
		String firstParameterName = firstParameterAtt.getName();
		String secondParameterName = secondParameterAtt == null ? null : secondParameterAtt.getName();
		// The tooltip generator receives both parameter names (the second null for one parameter),
		// the optimal performance and the regular performances in the same order as the regular
		// series items.
		xyPlot.getRenderer().setDefaultToolTipGenerator(new OptimizationResultsTooltipGenerator(firstParameterName, secondParameterName, optimalPerformance,
				regularPerformances, optimalParameters.getPerformance().getMainCriterion().formatPercent()));

		double xRange = xAxisMax - xAxisMin;
		// Each axis gets 20% padding on both sides, e.g. x from 1 to 9 gives -0.6 to 10.6. With
		// one parameter, the y axis copies the x range because y equals x.
		xyPlot.getDomainAxis().setRange(xAxisMin - (xRange * 0.2), xAxisMax + (xRange * 0.2));
		if (secondParameterAtt != null) {
			double yRange = yAxisMax - yAxisMin;
			xyPlot.getRangeAxis().setRange(yAxisMin - (yRange * 0.2), yAxisMax + (yRange * 0.2));
		} else {
			xyPlot.getRangeAxis().setRange(xAxisMin - (xRange * 0.2), xAxisMax + (xRange * 0.2));
		}
		xyPlot.setDataset(xyzDataSet);
	}


	/** The value rounded to three significant digits, as the optimal parameters are shown. */
	static double getRoundedValue(double value) {
		// BigDecimal cannot be built from NaN or an infinity and throws NumberFormatException, so
		// those values are returned as they are, as is zero.
		if (value == 0 || Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// MathContext(3) keeps three significant digits with half-up rounding, e.g. 12345 becomes
		// 12300.0 and 0.98765 becomes 0.988.
		return new java.math.BigDecimal(value).round(new java.math.MathContext(3)).doubleValue();
	}
}
