package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.TaskPanel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ResultHeaderPanel;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.process.AutoModelProcessXMLFilter;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A panel showing the results of the auto model process.
 */
public class WizardResultsPanel extends JPanel implements AnalyticsProcessListener {

	private static final long serialVersionUID = 3360690396980594674L;
	private static final String CALCULATING = "calculating";
	static final String SPACER_KEY = "SPACER_KEY";

	private static final Icon GENERAL_GROUP_ICON = SwingTools.createIcon("16/" + "information.png");
	private static final Icon DATA_ICON = null;
	private static final Icon CORRELATION_ICON = null;
	private static final Icon WEIGHT_ICON = null;

	private static final Icon COMPARISON_GROUP_ICON = SwingTools.createIcon("16/" + "podium.png");
	private static final Icon OVERVIEW_ICON = null;
	private static final Icon ROC_ICON = null;

	private static final Icon MODEL_GROUP_ICON = SwingTools.createIcon("16/" + "lightbulb_on.png");
	private static final Icon MODEL_ICON = null;
	private static final Icon SIMULATOR_ICON = null;
	private static final Icon PERFORMANCE_ICON = null;
	private static final Icon LIFT_CHART_ICON = null;
	private static final Icon OPTIMAL_PARAMETERS_ICON = null;
	private static final Icon PREDICTIONS_ICON = null;

	private static final Icon CLUSTERING_GROUP_ICON = SwingTools.createIcon("16/" + "chart_bubble.png");
	private static final Icon CLUSTER_SUMMARY_ICON = null;
	private static final Icon CLUSTER_HEAT_MAP_ICON = null;
	private static final Icon CLUSTER_TREE_ICON = null;
	private static final Icon CLUSTER_CENTROID_CHART_ICON = null;
	private static final Icon CLUSTER_CENTROID_TABLE_ICON = null;
	private static final Icon CLUSTER_SCATTER_ICON = null;
	private static final Icon CLUSTER_DATA_ICON = null;

	private static final Icon OUTLIER_GROUP_ICON = SwingTools.createIcon("16/" + "chart_candlestick.png");
	private static final Icon OUTLIER_DATA_ICON = null;

	private static final String ROOT_RESULTS = "Results";
	private static final String GROUP_GENERAL = "General";
	public static final String DATA = "Data";
	public static final String CORRELATIONS = "Correlations";
	public static final String WEIGHTS = "Weights";
	private static final String GROUP_COMPARISON = "Comparison";
	public static final String OVERVIEW = "Overview";
	public static final String ROC_COMPARISON = "ROC Comparison";

	public static final String MODEL = "Model";
	public static final String SIMULATOR = "Simulator";
	public static final String PERFORMANCE = "Performance";
	public static final String LIFT_CHART = "Lift Chart";
	public static final String OPTIMAL_PARAMETERS = "Optimal Parameters";
	public static final String PREDICTIONS = "Predictions";
	/**
	 * These are the result names of a classification or regression model. When such a process
	 * fails, each one gets an error card under "<model>.<name>".
	 */
	private String[] ALL_MODEL_KEYS = {MODEL, SIMULATOR, PERFORMANCE, LIFT_CHART, OPTIMAL_PARAMETERS, PREDICTIONS};

	public static final String CLUSTER_SUMMARY = "Summary";
	public static final String CLUSTER_HEAT_MAP = "Heat Map";
	public static final String CLUSTER_TREE = "Cluster Tree";
	public static final String CLUSTER_CENTROID_CHART = "Centroid Chart";
	public static final String CLUSTER_CENTROID_TABLE = "Centroid Table";
	public static final String CLUSTER_SCATTER = "Scatter Plot";
	public static final String CLUSTER_DATA = "Clustered Data";
	/**
	 * These are the result names filled with error cards when a clustering process fails.
	 */
	private String[] ALL_CLUSTER_KEYS = {CLUSTER_SUMMARY, CLUSTER_HEAT_MAP, CLUSTER_TREE, CLUSTER_CENTROID_CHART,
			CLUSTER_CENTROID_TABLE, CLUSTER_SCATTER, CLUSTER_DATA};
	public static final String OUTLIER_DATA = "Outlier Data";
	private String[] ALL_OUTLIER_KEYS = {OUTLIER_DATA};

	private JTree menuTree;
	private JLabel calculationLabel;
	private CardLayout resultsLayout;
	private JPanel resultsPanel;

	private DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ResultTreeEntry(ROOT_RESULTS, null));
	private DefaultTreeModel treeModel;

	/**
	 * This is the queue of processes still to run. Its head is removed just before that process
	 * starts.
	 */
	private LinkedList<AnalyticsProcess> allProcesses = new LinkedList<>();
	// Maps result keys (not names) to the process that was used to generate them. Merely for opening processes.
	private Map<String, com.solrevex.Process> finishedProcesses = Collections.synchronizedMap(new HashMap<>());

	private ModelComparisonPanel modelComparisonPanel;
	private ROCComparisonPanel rocComparisonPanel;

	private ModelWizardPanel modelWizardPanel;
	private MultiStepProgressBar progressBar;
	private int progressBarTargetIndex;
	private Object usageStatsTimerID;

	private boolean openableProcessSelected = false;
	private AnalyticsProcess currentlyRunningProcess;


	/**
	 * Constructs a WizardResultsPanel
	 *
	 * @param modelWizardPanel
	 * 		the containing modelWizardPanel
	 * @param progressBar
	 */
	public WizardResultsPanel(ModelWizardPanel modelWizardPanel, MultiStepProgressBar progressBar) {
		this.modelWizardPanel = modelWizardPanel;
		this.progressBar = progressBar;
		initGUI();
	}

	/**
	 * Initializes GUI elements
	 */
	private void initGUI() {

		this.menuTree = new JTree();
		this.calculationLabel = new JLabel("Calculating...");
		this.resultsLayout = new CardLayout();
		this.resultsPanel = new JPanel(resultsLayout);

		this.modelComparisonPanel = new ModelComparisonPanel();
		this.rocComparisonPanel = new ROCComparisonPanel();

		setLayout(new BorderLayout());

		menuTree.setCellRenderer(new ResultTreeRenderer());
		// The root only holds the groups and is never shown, so the groups appear as top-level
		// entries.
		menuTree.setRootVisible(false);
		menuTree.setShowsRootHandles(true);
		treeModel = new DefaultTreeModel(root);
		menuTree.setModel(treeModel);
		menuTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		menuTree.addTreeSelectionListener(new ResultTreeSelectionListener(menuTree, this, modelWizardPanel));

		// menuPanel contains the header label and the menu tree
		JPanel menuPanel = new JPanel(new GridBagLayout());
		menuPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
		GridBagConstraints menuC = new GridBagConstraints();
		menuC.fill = GridBagConstraints.BOTH;
		menuC.weightx = 1.0;
		menuC.weighty = 0;
		menuC.anchor = GridBagConstraints.CENTER;
		menuC.insets = new Insets(0, 0, 0, 0);

		// Results header label
		JLabel headerLabel = new JLabel();
		headerLabel.setText(
				"<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">Results</h1></html>");
		headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
		menuC.weighty = 0;
		menuC.gridwidth = GridBagConstraints.REMAINDER;
		menuPanel.add(headerLabel, menuC);

		// Menu tree
		ExtendedJScrollPane treePane = new ExtendedJScrollPane(menuTree);
		treePane.setBorder(null);
		menuC.weighty = 1;
		menuC.gridwidth = GridBagConstraints.REMAINDER;
		menuPanel.add(treePane, menuC);

		menuC.weighty = 0;
		menuC.gridwidth = GridBagConstraints.REMAINDER;
		menuPanel.add(Box.createVerticalGlue(), menuC);

		add(menuPanel, BorderLayout.WEST);

		add(resultsPanel, BorderLayout.CENTER);

		prepareResultsPanel();
	}

	/**
	 * Stops all processes which are currently running.
	 */
	public void stopProcesses() {
		// Clearing the queue makes the next runNextProcess call end the run instead of starting
		// another process. The progress bar is moved straight to its target step.
		AnalyticsProcess processToStop;
		synchronized (this) {
			this.allProcesses.clear();
			processToStop = currentlyRunningProcess;
		}
		processToStop.stopProcess();
		UsageStatistics.stopAutoModelTimer(usageStatsTimerID);
		this.calculationLabel.setText("Stopped!");
		progressBar.setCurrentStep(progressBarTargetIndex);
	}

	/**
	 * Prepares the resultsPanel for receiving results from processes that have not started yet
	 */
	private void prepareResultsPanel() {
		resultsPanel.removeAll();
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new GridBagLayout());
		progressPanel.setBackground(Color.WHITE);
		GridBagConstraints progressC = new GridBagConstraints();
		progressC.fill = GridBagConstraints.BOTH;
		progressC.weightx = 0;
		progressC.weighty = 0;
		progressC.anchor = GridBagConstraints.CENTER;
		progressC.insets = new Insets(2, 10, 2, 10);
		progressC.weighty = 1;
		progressC.gridwidth = GridBagConstraints.REMAINDER;
		progressPanel.add(Box.createVerticalGlue(), progressC);
		progressC.weighty = 0;
		progressPanel.add(calculationLabel, progressC);
		progressC.weighty = 1;
		progressPanel.add(Box.createVerticalGlue(), progressC);
		// CALCULATING is the card shown for any result that has not finished, including failures
		// still waiting to be added on the event dispatch thread.
		this.resultsPanel.add(progressPanel, CALCULATING);
		this.resultsLayout.show(resultsPanel, CALCULATING);
	}

	/**
	 * A model wizard model needs to be set in order to run. This will prepare menu elements and resultsPanel and then
	 * start the first process asynchronously.
	 *
	 * @param processModel
	 * 		the processModel for processing
	 */
	public void setModelWizardModel(ModelWizardProcessModel processModel, int progressBarTargetIndex) {
		// These steps discard everything from an earlier run. prepareResultsPanel removes all
		// cards, including the old result cards.
		this.progressBarTargetIndex = progressBarTargetIndex;
		this.allProcesses.clear();
		this.finishedProcesses.clear();
		modelComparisonPanel.clear();
		rocComparisonPanel.clear();
		prepareResultsPanel();

		usageStatsTimerID = UsageStatistics.startAutoModelTimer();
		calculationLabel.setText("Calculating...");

		// Prepare menu
		root.removeAllChildren();
		treeModel.reload();
		// Nothing is selected while the tree is built, so checkIfSelected returns early until the
		// default selection is set at the end of addNodesAndProcesses.
		menuTree.getSelectionModel().clearSelection();

		// Add the tree nodes and processes for the given process model
		addNodesAndProcesses(processModel);
		// The step count is the queue size plus one, taken before the first process is removed, so
		// every queued process gets one step. For example, data, two models and correlations make
		// four processes and five steps. runNextProcess advances one step per finished or failed
		// process.
		progressBar.startSubprocess(allProcesses.size() + 1, progressBarTargetIndex);
		progressBar.setSubprocessStep(0);

		// The queue is never empty here, because addNodesAndProcesses always enqueues the data
		// process. Only one process runs at a time; the rest are started one by one from
		// runNextProcess.
		currentlyRunningProcess = allProcesses.removeFirst();
		currentlyRunningProcess.run(this);
		// Going back stays disabled until runNextProcess finds the queue empty.
		modelWizardPanel.setUsePrevButton(false);
	}

	/**
	 * A result process can be opened in the main frame. This method can be used to set a result entry whose process is
	 * set to be opened or not. If not flagged, the button will be disabled.
	 *
	 * @param processSelected
	 * 		true if a result process is selected, false if the button should be disabled
	 */
	void setOpenableProcessSelected(boolean processSelected) {
		openableProcessSelected = processSelected;
	}

	/**
	 * Whether a result process is currently set that can be opened in the main frame.
	 *
	 * @return true if a result process is selected, false if no process is set
	 */
	public boolean isOpenableProcessSelected() {
		return openableProcessSelected;
	}

	/**
	 * Adds the given component to the result viewer. Afterwards, checks if the added result was selected, and if so
	 * shows the result.
	 *
	 * @param contentComponent
	 * @param title
	 * @param key
	 * @param process
	 */
	void addResult(JComponent contentComponent, String title, String key, com.solrevex.Process process) {
		// Save process for later, maybe this title will be selected to be opened
		finishedProcesses.put(key, process);
		// Show result component
		ResultHeaderPanel resultHeaderPanel = new ResultHeaderPanel(title, contentComponent);
		resultsPanel.add(resultHeaderPanel, key);
		checkIfSelected(key);
	}

	/**
	 * Gets the model comparison panel
	 */
	ModelComparisonPanel getModelComparisonPanel() {
		return modelComparisonPanel;
	}

	/**
	 * Gets the ROC Comparison panel
	 */
	ROCComparisonPanel getROCComparisonPanel() {
		return rocComparisonPanel;
	}

	/**
	 * This method is called by a process' execution thread.
	 *
	 * @param owner
	 * 		the owner of who started the process
	 */
	@Override
	public synchronized void processStarted(AnalyticsProcess owner) {
	}

	/**
	 * This method is called by a process' execution thread.
	 *
	 * @param owner
	 * 		the owner who has ended
	 * @param results
	 * 		the IOContainer containing results for the process
	 */
	@Override
	public synchronized void processEnded(AnalyticsProcess owner, IOContainer results) {
		// The next process is started only after this one's results have been handed to its result
		// handler.
		owner.getResultHandler().handleProcessResults(owner, results);
		runNextProcess();
	}

	/**
	 * This method is called by a process' execution thread.
	 *
	 * @param owner
	 * 		the owner who had an error while running
	 * @param ex
	 * 		the error that was thrown
	 */
	@Override
	public synchronized void processError(AnalyticsProcess owner, Throwable ex) {
		// Data, correlation and weight processes each own a single result keyed by their own name.
		// A failed model process instead fills every result name of its kind with an error panel,
		// so no leaf of that model's group stays on the calculating card.
		switch (owner.getProcessType()) {
			case DATA:
			case CORRELATIONS:
			case WEIGHTS_NUMERICAL:
			case WEIGHTS_NOMINAL:
				final ProcessErrorPanel dataError = new ProcessErrorPanel(owner, ex);
				addErrorComponent(owner, dataError, owner.getKey(), owner.getKey());
				break;
			case CLASSIFICATION:
			case REGRESSION:
				for (String name : ALL_MODEL_KEYS) {
					addErrorPanelForKey(owner, ex, name);
				}
				break;
			case CLUSTERING:
				for (String name : ALL_CLUSTER_KEYS) {
					addErrorPanelForKey(owner, ex, name);
				}
				break;
			case OUTLIERS:
				for (String name : ALL_OUTLIER_KEYS) {
					addErrorPanelForKey(owner, ex, name);
				}
				break;
		}

		// Log a usage statistic
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_EXCEPTION, ex.getClass().getCanonicalName());
		runNextProcess();
	}

	private void addErrorPanelForKey(final AnalyticsProcess owner, final Throwable ex, final String name) {
		// The key must match the "<parent>.<leaf>" form that checkIfSelected and
		// openSelectedProcess build from the tree. The header is only display text. For a model
		// named "Tree" and the name "Performance", the key is "Tree.Performance" and the header is
		// "Tree - Performance".
		String key = owner.getKey() + "." + name;
		String header = owner.getKey() + " - " + name;

		// Process callbacks arrive on the execution thread, and Swing components must be built on
		// the event dispatch thread.
		if (SwingUtilities.isEventDispatchThread()) {
			final ProcessErrorPanel modelError = new ProcessErrorPanel(owner, ex);
			addErrorComponent(owner, modelError, key, header);
			return;
		}
		SwingUtilities.invokeLater(() -> {
			final ProcessErrorPanel modelError = new ProcessErrorPanel(owner, ex);
			addErrorComponent(owner, modelError, key, header);
		});
	}

	/**
	 * Add an error component
	 *
	 * @param owner
	 * 		the process that threw the error
	 * @param processErrorPanel
	 * 		The panel containing the error
	 * @param key
	 * 		the menu key
	 */
	private void addErrorComponent(AnalyticsProcess owner, ProcessErrorPanel processErrorPanel, String key,
								   String header) {
		// Save process for later, maybe this title will be selected to be opened
		finishedProcesses.put(key, owner.getProcess());

		// The process is recorded before the card is added, possibly later on the event dispatch
		// thread. A failed result counts as finished for isProcessFinished and can still be
		// opened.
		if (SwingUtilities.isEventDispatchThread()) {
			ResultHeaderPanel resultHeaderPanel = new ResultHeaderPanel(header, processErrorPanel);
			resultsPanel.add(resultHeaderPanel, key);
			checkIfSelected(key);
		} else {
			SwingUtilities.invokeLater(() -> {
				ResultHeaderPanel resultHeaderPanel = new ResultHeaderPanel(header, processErrorPanel);
				resultsPanel.add(resultHeaderPanel, key);
				checkIfSelected(key);
			});
		}
	}

	/**
	 * This is reached from processEnded and processError, which hold this monitor already, so the
	 * same thread re-enters. When the queue is empty, the progress bar jumps to its target step
	 * and the previous button is enabled again.
	 */
	private synchronized void runNextProcess() {
		int currentStep = progressBar.getSubprocessStep();
		progressBar.setSubprocessStep((currentStep + 1));

		if (allProcesses.size() <= 0) {
			progressBar.setCurrentStep(progressBarTargetIndex);
			modelWizardPanel.setUsePrevButton(true);
			if(usageStatsTimerID != null){
				UsageStatistics.stopAutoModelTimer(usageStatsTimerID);
				// Clearing the id stops the timer at most once from this path.
				usageStatsTimerID = null;
			}
		} else {
			currentlyRunningProcess = allProcesses.removeFirst();
			currentlyRunningProcess.run(this);
		}
	}

	/**
	 * Check if the finished process is currently selected in the menu and if so show the appropriate result panel
	 *
	 * @param key
	 * 		the menu key
	 */
	private synchronized void checkIfSelected(String key) {
		// This is called after each card is added, and it shows the card only if the current
		// selection maps to the given key. Results that are not selected stay hidden until the
		// selection listener asks for them.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) menuTree.getLastSelectedPathComponent();

		if (node == null) {
			// If nothing is selected, don't add a result panel. The calculation label is selected by default.
			return;
		}
		ResultTreeEntry nodeEntry = (ResultTreeEntry) node.getUserObject();
		String nodeName = nodeEntry.getKey();

		if (!node.isLeaf()) {
			// If the selected item is not a leaf, don't show anything. The calculation label is selected by default.
			return;
		}

		// Don't try to show results that do not exist
		if (SPACER_KEY.equals(nodeName)) {
			return;
		}

		// General entries use their own name as the key and have a single process that can be
		// opened.
		if (nodeName.equals(DATA) || nodeName.equals(CORRELATIONS) || nodeName.equals(WEIGHTS)) {
			if (nodeName.equals(key)) {
				showResult(key);
				setOpenableProcessSelected(true);
				modelWizardPanel.checkNextEnabled();
			}
			return;
		}

		// Comparison entries have no single process behind them, so the open button is turned off
		// for them. openSelectedProcess also returns null for these entries.
		if (nodeName.equals(OVERVIEW) || nodeName.equals(ROC_COMPARISON)) {
			if (nodeName.equals(key)) {
				showResult(key);
				setOpenableProcessSelected(false);
				modelWizardPanel.checkNextEnabled();
			}
			return;
		}

		// Any other leaf sits under a model group, so its key combines the group name and the leaf
		// name.
		ResultTreeEntry parentEntry = (ResultTreeEntry) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
		String parentName = parentEntry.getKey();
		if ((parentName + "." + nodeName).equals(key)) {
			showResult(key);
			setOpenableProcessSelected(true);
			modelWizardPanel.checkNextEnabled();
		}
	}


	/**
	 * Update the result panel to the current menu selection. If the result is not yet finished, show the calculation
	 * label.
	 *
	 * @param key
	 * 		the result panel to show
	 */
	synchronized void showResult(String key) {
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_RESULT_SELECTED, key);

		// The overview and ROC cards are added when the tree is built and are never put into
		// finishedProcesses, so they are shown at once. Any other key shows the calculating card
		// until its process has ended.
		if (OVERVIEW.equals(key) || ROC_COMPARISON.equals(key) || isProcessFinished(key)) {
			if (SwingUtilities.isEventDispatchThread()) {
				resultsLayout.show(resultsPanel, key);
			} else {
				SwingUtilities.invokeLater(() -> resultsLayout.show(resultsPanel, key));
			}
		} else {
			if (SwingUtilities.isEventDispatchThread()) {
				resultsLayout.show(resultsPanel, CALCULATING);
			} else {
				SwingUtilities.invokeLater(() -> resultsLayout.show(resultsPanel, CALCULATING));
			}
		}
	}

	/**
	 * Adds all nodes to the result tree and creates the corresponding processes
	 *
	 * @param processModel
	 * 		the processModel from the model wizard
	 */
	private void addNodesAndProcesses(ModelWizardProcessModel processModel) {
		// The general group is created first but attached to the root last, so it appears below
		// the model groups. Its data process is still queued first and runs first.
		DefaultMutableTreeNode generalNode = new DefaultMutableTreeNode(new ResultTreeEntry(GROUP_GENERAL,
				GENERAL_GROUP_ICON));

		AnalyticsProcess dataProcess = new AnalyticsProcess(DATA, processModel, AnalyticsProcess.ProcessType.DATA);
		dataProcess.addAnalyticsProcessListener(this);
		allProcesses.add(dataProcess);

		if (processModel != null) {
			ExampleSet exampleSet = processModel.getExampleSet();
			String labelName = processModel.getLabelName();
			Attribute label = exampleSet.getAttributes().get(labelName);
			TaskPanel.TaskType taskType = processModel.getTaskType();

			switch (taskType) {
				case PREDICT:
					if (label != null) {
						// Comparison and overview
						DefaultMutableTreeNode comparisonNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								GROUP_COMPARISON,
								COMPARISON_GROUP_ICON));
						// The comparison group and its overview only appear with more than one
						// model type. Otherwise comparisonNode is never attached to the tree.
						if (processModel.getModelTypes().size() > 1) {
							addNodeToDefaultTreeModel(treeModel, root, comparisonNode);
							// Spacer entries only separate groups. Selecting or opening them does
							// nothing.
							addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));
							DefaultMutableTreeNode comparisonOverviewNode = new DefaultMutableTreeNode(new ResultTreeEntry(
									OVERVIEW,
									OVERVIEW_ICON));
							addNodeToDefaultTreeModel(treeModel, comparisonNode, comparisonOverviewNode);
							ResultHeaderPanel modelComparisonHeaderPanel = new ResultHeaderPanel(OVERVIEW, modelComparisonPanel);
							resultsPanel.add(modelComparisonHeaderPanel, OVERVIEW);
							checkIfSelected(OVERVIEW);
						}

						// Is classification
						boolean classification = label.isNominal() || processModel.isDiscretizeLabel();
						if (classification) {
							// ROC Comparison
							if (processModel.isPositiveClassDefined() && processModel.getModelTypes().size() > 1) {
								DefaultMutableTreeNode rocNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										ROC_COMPARISON,
										ROC_ICON));
								addNodeToDefaultTreeModel(treeModel, comparisonNode, rocNode);
								ResultHeaderPanel rocComparisonHeaderPanel = new ResultHeaderPanel(ROC_COMPARISON, rocComparisonPanel);
								resultsPanel.add(rocComparisonHeaderPanel, ROC_COMPARISON);
								checkIfSelected(ROC_COMPARISON);
							}
							// Single model results
							List<ModelWizardProcessModel.ModelType> modelTypes = processModel.getModelTypes();
							for (ModelWizardProcessModel.ModelType modelType : modelTypes) {
								modelComparisonPanel.addModelType(modelType);
								AnalyticsProcess modelProcess = new AnalyticsProcess(modelType.toString(), processModel,
										AnalyticsProcess.ProcessType.CLASSIFICATION, modelType);
								modelProcess.addAnalyticsProcessListener(this);
								allProcesses.add(modelProcess);

								// Add nodes for a single model
								DefaultMutableTreeNode singleModelNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										modelType.toString(), MODEL_GROUP_ICON));
								addNodeToDefaultTreeModel(treeModel, root, singleModelNode);
								addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));
								DefaultMutableTreeNode vizNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										MODEL,
										MODEL_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, vizNode);
								DefaultMutableTreeNode simulatorNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										SIMULATOR,
										SIMULATOR_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, simulatorNode);
								DefaultMutableTreeNode performanceNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										PERFORMANCE,
										PERFORMANCE_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, performanceNode);
								// A lift chart is only offered when a positive class is defined.
								if (processModel.isPositiveClassDefined()) {
									DefaultMutableTreeNode liftChartNode = new DefaultMutableTreeNode(new ResultTreeEntry(
											LIFT_CHART,
											LIFT_CHART_ICON));
									addNodeToDefaultTreeModel(treeModel, singleModelNode, liftChartNode);
								}
								addParameterOptimizationNode(processModel, modelType, singleModelNode);
								addPredictionsNode(processModel, singleModelNode);
							}
						} else {
							// Single model results
							List<ModelWizardProcessModel.ModelType> modelTypes = processModel.getModelTypes();
							for (ModelWizardProcessModel.ModelType modelType : modelTypes) {
								modelComparisonPanel.addModelType(modelType);
								AnalyticsProcess modelProcess = new AnalyticsProcess(modelType.toString(), processModel,
										AnalyticsProcess.ProcessType.REGRESSION, modelType);
								modelProcess.addAnalyticsProcessListener(this);
								allProcesses.add(modelProcess);

								// Add nodes for a single model
								DefaultMutableTreeNode singleModelNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										modelType.toString(), MODEL_GROUP_ICON));
								addNodeToDefaultTreeModel(treeModel, root, singleModelNode);
								addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));
								DefaultMutableTreeNode vizNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										MODEL,
										MODEL_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, vizNode);
								DefaultMutableTreeNode simulatorNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										SIMULATOR,
										SIMULATOR_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, simulatorNode);
								DefaultMutableTreeNode performanceNode = new DefaultMutableTreeNode(new ResultTreeEntry(
										PERFORMANCE,
										PERFORMANCE_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, performanceNode);
								addParameterOptimizationNode(processModel, modelType, singleModelNode);
								addPredictionsNode(processModel, singleModelNode);
							}
						}
						// The weights node goes under the general group, which is attached later.
						// The weight process type follows the label kind worked out above.
						if (processModel.isCalculateWeights()) {
							DefaultMutableTreeNode weightsNode = new DefaultMutableTreeNode(new ResultTreeEntry(WEIGHTS,
									WEIGHT_ICON));
							addNodeToDefaultTreeModel(treeModel, generalNode, weightsNode);

							AnalyticsProcess.ProcessType weightProcessType = classification ?
									AnalyticsProcess.ProcessType.WEIGHTS_NOMINAL : AnalyticsProcess.ProcessType.WEIGHTS_NUMERICAL;
							AnalyticsProcess weightsProcess = new AnalyticsProcess(WEIGHTS, processModel, weightProcessType);
							weightsProcess.addAnalyticsProcessListener(this);
							allProcesses.add(weightsProcess);
						}
					}
					break;
				case SEGMENT:
					List<ModelWizardProcessModel.ModelType> modelTypes = processModel.getModelTypes();
					for (ModelWizardProcessModel.ModelType modelType : modelTypes) {
						AnalyticsProcess modelProcess = new AnalyticsProcess(modelType.toString(), processModel,
								AnalyticsProcess.ProcessType.CLUSTERING, modelType);
						modelProcess.addAnalyticsProcessListener(this);
						allProcesses.add(modelProcess);

						// Add nodes for a single model
						DefaultMutableTreeNode singleModelNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								modelType.toString(), CLUSTERING_GROUP_ICON));
						addNodeToDefaultTreeModel(treeModel, root, singleModelNode);
						addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));
						DefaultMutableTreeNode clusterSummaryNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								CLUSTER_SUMMARY,
								CLUSTER_SUMMARY_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterSummaryNode);
						DefaultMutableTreeNode clusterHeatMapNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								CLUSTER_HEAT_MAP,
								CLUSTER_HEAT_MAP_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterHeatMapNode);
						DefaultMutableTreeNode clusterTreeNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								CLUSTER_TREE,
								CLUSTER_TREE_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterTreeNode);
						DefaultMutableTreeNode clusterCentroidChartNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								CLUSTER_CENTROID_CHART,
								CLUSTER_CENTROID_CHART_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterCentroidChartNode);
						DefaultMutableTreeNode clusterCentroidTableNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								CLUSTER_CENTROID_TABLE,
								CLUSTER_CENTROID_TABLE_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterCentroidTableNode);
						DefaultMutableTreeNode clusterScatterNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								CLUSTER_SCATTER,
								CLUSTER_SCATTER_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterScatterNode);
						DefaultMutableTreeNode clusterDataNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								CLUSTER_DATA,
								CLUSTER_DATA_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterDataNode);
					}
					break;
				case OUTLIERS:
					List<ModelWizardProcessModel.ModelType> outlierTypes = processModel.getModelTypes();
					for (ModelWizardProcessModel.ModelType modelType : outlierTypes) {
						AnalyticsProcess modelProcess = new AnalyticsProcess(modelType.toString(), processModel,
								AnalyticsProcess.ProcessType.OUTLIERS, modelType);
						modelProcess.addAnalyticsProcessListener(this);
						allProcesses.add(modelProcess);

						// Add nodes for a single model
						DefaultMutableTreeNode singleModelNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								modelType.toString(), OUTLIER_GROUP_ICON));
						addNodeToDefaultTreeModel(treeModel, root, singleModelNode);
						addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));
						DefaultMutableTreeNode outlierDataNode = new DefaultMutableTreeNode(new ResultTreeEntry(
								OUTLIER_DATA,
								OUTLIER_DATA_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, outlierDataNode);
					}
					break;
			}
		}
		// Always calculate these results
		addNodeToDefaultTreeModel(treeModel, root, generalNode);
		addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));
		DefaultMutableTreeNode dataNode = new DefaultMutableTreeNode(new ResultTreeEntry(DATA, DATA_ICON));
		addNodeToDefaultTreeModel(treeModel, generalNode, dataNode);

		if (processModel != null && processModel.isCalculateCorrelations()) {
			DefaultMutableTreeNode correlationsNode = new DefaultMutableTreeNode(new ResultTreeEntry(CORRELATIONS,
					CORRELATION_ICON));
			addNodeToDefaultTreeModel(treeModel, generalNode, correlationsNode);

			AnalyticsProcess correlationProcess = new AnalyticsProcess(CORRELATIONS, processModel,
					AnalyticsProcess.ProcessType.CORRELATIONS);
			correlationProcess.addAnalyticsProcessListener(this);
			allProcesses.add(correlationProcess);
		}

		// getNextMatch finds the first visible row whose text starts with the given prefix, and
		// returns null if there is none. The comparison group only exists when more than one model
		// type is chosen.
		menuTree.expandPath(menuTree.getNextMatch(GROUP_GENERAL, 0, null));
		menuTree.expandPath(menuTree.getNextMatch(GROUP_COMPARISON, 0, null));
		if (processModel != null) {
			// Only the first model type's group is expanded. This also makes its rows the first
			// visible MODEL match for the default selection below.
			menuTree.expandPath(menuTree.getNextMatch(processModel.getModelTypes().get(0).toString(), 0, null));
		}

		// Setting the selection triggers the tree selection listener, which shows the chosen card.
		// Overview comes first for prediction. The data entry is the fallback, because the general
		// group is always present and expanded.
		TreePath selectedPath = null;
		if (processModel != null) {
			if (processModel.getTaskType() == TaskPanel.TaskType.PREDICT) {
				selectedPath = menuTree.getNextMatch(OVERVIEW, 0, null);
				if (selectedPath == null) {
					selectedPath = menuTree.getNextMatch(MODEL, 0, null);
				}
			} else if (processModel.getTaskType() == TaskPanel.TaskType.SEGMENT) {
				selectedPath = menuTree.getNextMatch(CLUSTER_SUMMARY, 0, null);
			} else {
				selectedPath = menuTree.getNextMatch(OUTLIER_DATA, 0, null);
			}
		}
		if (selectedPath == null) {
			selectedPath = menuTree.getNextMatch(DATA, 0, null);
		}
		menuTree.getSelectionModel().setSelectionPath(selectedPath);
	}

	/**
	 * Adds the predictions node if missing label values with predictions
	 *
	 * @param processModel
	 * 		the processModel
	 * @param singleModelNode
	 * 		the node to add the predictions node to
	 */
	private void addPredictionsNode(ModelWizardProcessModel processModel, DefaultMutableTreeNode singleModelNode) {
		// The predictions node appears only when some label values are missing.
		if(processModel.isMissingLabels()){
			DefaultMutableTreeNode predictionsNode = new DefaultMutableTreeNode(new ResultTreeEntry(PREDICTIONS,
					PREDICTIONS_ICON));
			addNodeToDefaultTreeModel(treeModel, singleModelNode, predictionsNode);
		}
	}

	/**
	 * Adds the parameter optimization node if the parameter optimization switch is set to true
	 *
	 * @param processModel
	 * 		the processModel
	 * @param modelType
	 * 		the type of the current model
	 * @param singleModelNode
	 * 		the node to add the optimal parameters node to
	 */
	private void addParameterOptimizationNode(ModelWizardProcessModel processModel,
											  ModelWizardProcessModel.ModelType modelType,
											  DefaultMutableTreeNode singleModelNode) {
		// The optimal parameters node appears only if the model's parameters contain "auto" and
		// Boolean.parseBoolean reads it as true. A missing map or entry adds nothing.
		Map<String, String> modelParameters = processModel.getModelParameters().get(modelType);
		if (modelParameters != null) {
			String autoModel = modelParameters.get("auto");
			if (autoModel != null) {
				if (Boolean.parseBoolean(autoModel)) {
					DefaultMutableTreeNode optimalParametersNode = new DefaultMutableTreeNode(new ResultTreeEntry(
							OPTIMAL_PARAMETERS,
							OPTIMAL_PARAMETERS_ICON));
					addNodeToDefaultTreeModel(treeModel, singleModelNode, optimalParametersNode);
				}
			}
		}
	}


	/**
	 * Add a node to the model
	 *
	 * @param treeModel
	 * 		the treeModel
	 * @param node
	 * 		the node to add to the model
	 */
	private void addNodeToDefaultTreeModel(DefaultTreeModel treeModel, DefaultMutableTreeNode parentNode,
										   DefaultMutableTreeNode node) {
		// The node is always appended as the parent's last child. A child of the root also fires a
		// structure change for the whole tree, which resets its expansion state. Expanding groups
		// therefore has to happen after the last root insert.
		treeModel.insertNodeInto(node, parentNode, parentNode.getChildCount());
		if (parentNode == treeModel.getRoot()) {
			treeModel.nodeStructureChanged((TreeNode) treeModel.getRoot());
		}
	}

	/**
	 * Checks if there is a result associated with the given key
	 *
	 * @param key
	 * 		The key ("<model name>", "<model name>.<result name>" or "<result name>" for a non-model process)
	 *
	 * @return whether the process for the given key has actually finished
	 */
	boolean isProcessFinished(String key) {
		return finishedProcesses.containsKey(key);
	}

	/**
	 * Opens the currently selected process in a new SolreVex process
	 *
	 * @return the name of the selected process
	 */
	public String openSelectedProcess() {
		// Returns the general entry's name, or the model group name for a model leaf. The name is
		// returned even if that process has not finished yet, in which case nothing is opened.
		// Returns null when there is no selection, the selection is a group, or the entry has no
		// process.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) menuTree.getLastSelectedPathComponent();
		if (node == null) {
			return null;
		}
		if (!node.isLeaf()) {
			return null;
		}
		ResultTreeEntry nodeEntry = (ResultTreeEntry) node.getUserObject();
		String nodeName = nodeEntry.getKey();

		com.solrevex.Process process;
		// Don't try to show results that do not exist
		switch (nodeName) {
			case SPACER_KEY:
			case OVERVIEW:
			case ROC_COMPARISON:
				return null;
			case DATA:
			case CORRELATIONS:
			case WEIGHTS:
				process = finishedProcesses.get(nodeName);
				if (process != null) {
					openProcess(process);
				}
				return nodeName;
			default:
				ResultTreeEntry parentEntry = (ResultTreeEntry) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
				String parentName = parentEntry.getKey();
				process = finishedProcesses.get(parentName + "." + nodeName);
				if (process != null) {
					openProcess(process);
				}
				return parentName;
		}
	}

	/**
	 * Opens the selection process in the main frame.
	 *
	 * @param process
	 */
	private void openProcess(com.solrevex.Process process) {
		// The process is handed over only if close() on the main frame returns true. Its operators
		// are first marked as exported by auto model.
		if (SolreVexGUI.getMainFrame().close()) {
			for (Operator operator : process.getAllOperators()) {
				AutoModelProcessXMLFilter.setAutoModelState(operator, AutoModelProcessXMLFilter.AutoModelState.EXPORTED);
			}
			SolreVexGUI.getMainFrame().setProcess(process, true);
		}
	}
}
