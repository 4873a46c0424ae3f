package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.export.ExportDialog;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;
import com.solrevex.extension.modelsimulator.modelwizard.DeploymentComponents;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.TaskPanel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.GeneralLoadingPanel;
import com.solrevex.extension.modelsimulator.ui.ResultHeaderPanel;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.OpenAction;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.process.ProcessOriginProcessXMLFilter;
import com.solrevex.operator.IOContainer;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Visualizes the data in a master-detail layout and hosts the results.
 *
 */
public class WizardResultsPanel extends JPanel {

	private static final long serialVersionUID = 3360690396980594674L;

	/** The path for the calculation label. */
	private static final String CALCULATING = "calculating";

	/** The path for viewing the local or loaded results. */
	private static final String VIEW_LOCAL_OR_LOADED = "view_local_or_loaded";

	/** The path for the waiting page of a remote submission. */
	private static final String VIEW_REMOTE_SUBMITTING = "view_remote_submitting";

	/** The path for the success page of a remote submission. */
	private static final String VIEW_REMOTE_SUBMITTED = "view_remote_submitted";

	/** The path for the error page of a remote submission. */
	private static final String VIEW_REMOTE_SUBMITTED_ERROR = "view_remote_submitted_error";

	/** The name for spacer nodes in the tree. */
	public static final String SPACER_KEY = "SPACER_KEY";

	// icons
	private static final Icon GENERAL_GROUP_ICON = SwingTools.createIcon("16/information.png");
	/**
	 * Leaf entries carry no icon; only group entries use one.
	 */
	private static final Icon DATA_ICON = null;
	private static final Icon STATISTICS_ICON = null;
	private static final Icon CORRELATION_ICON = null;
	private static final Icon WEIGHT_ICON = null;
	private static final Icon TEXTS_ICON = null;

	private static final Icon COMPARISON_GROUP_ICON = SwingTools.createIcon("16/podium.png");
	private static final Icon OVERVIEW_ICON = null;
	private static final Icon ROC_ICON = null;

	private static final Icon MODEL_GROUP_ICON = SwingTools.createIcon("16/lightbulb_on.png");
	private static final Icon MODEL_ICON = null;
	private static final Icon MODEL_WEIGHTS_ICON = null;
	private static final Icon SIMULATOR_ICON = null;
	private static final Icon PERFORMANCE_ICON = null;
	private static final Icon LIFT_CHART_ICON = null;
	private static final Icon OPTIMAL_PARAMETERS_ICON = null;
	private static final Icon FEATURE_SETS_ICON = null;
	private static final Icon PREDICTIONS_ICON = null;
	private static final Icon PREDICTIONS_CHART_ICON = null;
	private static final Icon PRODUCTION_MODEL_ICON = null;

	private static final Icon CLUSTERING_GROUP_ICON = SwingTools.createIcon("16/chart_bubble.png");
	private static final Icon CLUSTER_SUMMARY_ICON = null;
	private static final Icon CLUSTER_HEAT_MAP_ICON = null;
	private static final Icon CLUSTER_TREE_ICON = null;
	private static final Icon CLUSTER_CENTROID_CHART_ICON = null;
	private static final Icon CLUSTER_CENTROID_TABLE_ICON = null;
	private static final Icon CLUSTER_SCATTER_ICON = null;
	private static final Icon CLUSTER_DATA_ICON = null;

	private static final Icon OUTLIER_GROUP_ICON = SwingTools.createIcon("16/chart_candlestick.png");
	private static final Icon OUTLIER_DATA_ICON = null;

	// names
	private static final String ROOT_RESULTS = "Results";

	private static final String GROUP_GENERAL = "General";
	public static final String DATA = "Data";
	public final static String STATISTICS = "Statistics";
	public static final String CORRELATIONS = "Correlations";
	public static final String WEIGHTS = "Weights by Correlation";
	public static final String TEXTS = "Texts";

	private static final String GROUP_COMPARISON = "Comparison";
	public static final String OVERVIEW = "Overview";
	public static final String ROC_COMPARISON = "ROC Comparison";

	public static final String MODEL = "Model";
	public static final String MODEL_WEIGHTS = "Weights";
	public static final String SIMULATOR = "Simulator";
	public static final String PERFORMANCE = "Performance";
	public static final String LIFT_CHART = "Lift Chart";
	public static final String OPTIMAL_PARAMETERS = "Optimal Parameters";
	public static final String FEATURE_SETS = "Feature Sets";
	public static final String PREDICTIONS = "Predictions";
	public static final String PREDICTIONS_CHART = "Predictions Chart";
	public static final String PRODUCTION_MODEL = "Production Model";
	/**
	 * These are the child keys that receive an error card when a classification or regression
	 * process fails.
	 */
	private String[] ALL_MODEL_KEYS = {MODEL, MODEL_WEIGHTS, SIMULATOR, PERFORMANCE, LIFT_CHART, OPTIMAL_PARAMETERS, FEATURE_SETS, PREDICTIONS, PREDICTIONS_CHART, PRODUCTION_MODEL};

	public static final String CLUSTER_SUMMARY = "Summary";
	public static final String CLUSTER_HEAT_MAP = "Heat Map";
	public static final String CLUSTER_TREE = "Cluster Tree";
	public static final String CLUSTER_CENTROID_CHART = "Centroid Chart";
	public static final String CLUSTER_CENTROID_TABLE = "Centroid Table";
	public static final String CLUSTER_SCATTER = "Scatter Plot";
	public static final String CLUSTER_DATA = "Clustered Data";
	/**
	 * These are the child keys that receive an error card when a clustering process fails.
	 */
	private String[] ALL_CLUSTER_KEYS = {CLUSTER_SUMMARY, CLUSTER_HEAT_MAP, CLUSTER_TREE, CLUSTER_CENTROID_CHART, CLUSTER_CENTROID_TABLE, CLUSTER_SCATTER, CLUSTER_DATA};

	public static final String OUTLIER_DATA = "Outlier Data";
	/**
	 * This is the child key that receives an error card when an outlier process fails.
	 */
	private String[] ALL_OUTLIER_KEYS = {OUTLIER_DATA};

	/** Contains three pages: local results, remote submission waiting, and remote submission results. */
	private JPanel localRemotePanel;

	/** Layout with three pages: local results, remote submission waiting, and remote submission results. */
	private CardLayout localRemoteLayout;

	/** Master tree of the result entries. */
	private JTree menuTree;

	/** Shows the current status of the results calculation. */
	private JLabel calculationLabel;

	/** The card layout of the details panel. */
	private CardLayout resultsLayout;

	/** Contains all results on different cards. */
	private JPanel resultsPanel;

	/** Stores the tree nodes differentiated by the type of the model. */
	private Map<ModelWizardProcessModel.ModelType, TreeNode> modelTypeNodes = new HashMap<>();

	/** Stores the performance tree nodes differentiated by the type of the model. */
	private Map<ModelWizardProcessModel.ModelType, TreeNode> modelPerformanceNodes = new HashMap<>();

	/** The tree root node. */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ResultTreeEntry(ROOT_RESULTS, null));

	/** The tree model. */
	private DefaultTreeModel treeModel;

	/** Saves if the process was already finished. */
	private Map<String, AnalyticsProcess> finishedProcesses = new HashMap<>();

	/** The results of each finished process, which a deployment takes along. */
	private final Map<AnalyticsProcess, IOContainer> processResults = new java.util.concurrent.ConcurrentHashMap<>();

	/** Stores all exportable data sets for the finished processes. */
	private Map<String, ExampleSet> exportableDataSets = new HashMap<>();

	/** The panel for model comparison. */
	private ModelComparisonPanel modelComparisonPanel;

	/** The panel for ROC Comparison. */
	private ROCComparisonPanel rocComparisonPanel;

	/** The parent wizard. */
	private ModelWizardPanel modelWizardPanel;

	/** The process model which is executed. */
	private ModelWizardProcessModel processModel;

	/** The shared progress bar instance. */
	private MultiStepProgressBar progressBar;

	/** The step in the progress bar to move to upon finishing. */
	private int progressBarTargetIndex;

	/** The number of steps for the entire model run. */
	private int numberOfSubprocessSteps;

	/** The timer used for checking the runtime. */
	private Object usageStatsTimerID;

	/** The start time of the current run. */
	private long startTime;

	/** Defines if a process entry for the current element can be opened. */
	private boolean openableProcessSelected = false;

	/** Defines if the currently selected result can be exported into a repository. */
	private boolean exportableDataSelected = false;

	/** Executes or loads the analytics processes. */
	private ProcessExecution processExecution;

	/** The folder in which the results are stored. */
	private RepositoryLocation storageFolder;

	/** Button hosting the result saving action. */
	private WebButton saveResultsButton;

	/** Hosts the button for selecting the results storage folder. */
	private JPanel selectResultsFolderButtonPanel;

	/** Defines if the current results are loaded from saved results. */
	private boolean resultsLoaded = false;

	/**
	 * Creates a new empty instance.
	 *
	 * @param modelWizardPanel
	 * 		the parent model wizard
	 * @param progressBar
	 * 		the progress bar
	 */
	public WizardResultsPanel(ModelWizardPanel modelWizardPanel, MultiStepProgressBar progressBar) {
		this.modelWizardPanel = modelWizardPanel;
		this.progressBar = progressBar;

		initGUI();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		// general objects
		menuTree = new JTree();
		menuTree.setBackground(Color.WHITE);
		menuTree.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
		calculationLabel = new JLabel(I18N.getGUILabel("model_explorer.wizard_results.no_results.label"));
		resultsLayout = new CardLayout();
		resultsPanel = new JPanel(resultsLayout);
		resultsPanel.setBackground(Color.WHITE);
		resultsPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		modelComparisonPanel = new ModelComparisonPanel(this);
		rocComparisonPanel = new ROCComparisonPanel();

		// initialize menuTree
		// With the root hidden, the groups show as top-level rows with expand handles.
		menuTree.setRootVisible(false);
		menuTree.setShowsRootHandles(true);
		treeModel = new DefaultTreeModel(root);
		menuTree.setModel(treeModel);
		// The renderer reads result entries, so it comes after the tree's own sample nodes are replaced.
		menuTree.setCellRenderer(new ResultTreeRenderer());
		// Single selection matches checkIfSelected and the open and export actions, which read
		// only the last selected node.
		menuTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		menuTree.addTreeSelectionListener(new ResultTreeSelectionListener(menuTree, this, modelWizardPanel));

		// create menu panel
		JPanel menuPanel = new JPanel(new GridBagLayout());
		menuPanel.setBackground(Color.WHITE);
		menuPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
		GridBagConstraints menuC = new GridBagConstraints();
		menuC.fill = GridBagConstraints.BOTH;
		menuC.weightx = 1.0;
		menuC.weighty = 0;
		menuC.anchor = GridBagConstraints.CENTER;
		menuC.insets = new Insets(0, 0, 0, 0);

		JLabel headerLabel = new JLabel();
		headerLabel.setText("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:18px\">" + I18N.getGUILabel("model_explorer.wizard_results.results.label") + "</h1></html>");
		headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
		menuC.weighty = 0;
		menuC.gridwidth = GridBagConstraints.REMAINDER;
		menuPanel.add(headerLabel, menuC);

		ExtendedJScrollPane treePane = new ExtendedJScrollPane(menuTree);
		treePane.setBorder(null);
		menuC.weighty = 1;
		menuC.gridwidth = GridBagConstraints.REMAINDER;
		menuPanel.add(treePane, menuC);
		menuC.weighty = 0;
		menuC.gridwidth = GridBagConstraints.REMAINDER;
		menuPanel.add(Box.createVerticalGlue(), menuC);

		// add action to save results button
		Action saveResultsAction = new AbstractAction() {
			private static final long serialVersionUID = -247025785442785722L;

			@Override
			public void actionPerformed(ActionEvent e) {
				String folderLocation = RepositoryLocationChooser.selectLocation(null, WizardResultsPanel.this);
				if (folderLocation != null) {
					try {
						// locate the folder
						RepositoryLocation location = new RepositoryLocationBuilder()
								.withLocationType(RepositoryLocationType.FOLDER)
								.buildFromAbsoluteLocation(folderLocation);

						// Storing needs the local execution's results storer. Having no execution,
						// or a remote one, is refused with a dialog.
						if (processExecution == null) {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.not_match.message"),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.not_match.title"),
									JOptionPane.ERROR_MESSAGE);
							return;
						} else if (!(processExecution instanceof ProcessExecutionLocal)) {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.remote_repo.message"),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.remote_repo.title"),
									JOptionPane.WARNING_MESSAGE);
							return;
						}
						ProcessExecutionLocal pel = (ProcessExecutionLocal) processExecution;

						// create the location
						Folder folder = null;
						try {
							folder = location.locateFolder();
						} catch (RepositoryException e1) {
							LogService.getRoot().log(Level.WARNING, "No entry selected for storing", e1);
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.no_folder.message"),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.no_folder.title"),
									JOptionPane.ERROR_MESSAGE);
						}
						// If the folder cannot be located, it is created along the whole path. A
						// failed creation leaves the folder null.
						if (folder == null) {
							try {
								folder = location.createFoldersRecursively();
							} catch (RepositoryException e1) {
								LogService.getRoot().log(Level.WARNING, "Cannot create folder recursively", e1);
							}
						}
						if (folder == null) {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.no_name.message"),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.no_name.title"),
									JOptionPane.ERROR_MESSAGE);
							return;
						} else if (folder.isReadOnly()) {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.no_access.message"),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.no_access.title"),
									JOptionPane.ERROR_MESSAGE);
							return;
						}

						boolean isRepositoryRoot = false;
						try {
							// Storing directly into a repository root is refused below.
							isRepositoryRoot = folder.getLocation().equals(folder.getLocation().getRepository().getLocation());
						} catch (RepositoryException e1) {
							LogService.getRoot().log(Level.WARNING, "Not possible to determine if the folder is the repository root", e1);
						}

						if (!isRepositoryRoot) {
							// Stays -1 if the entries cannot be counted, in which case storing
							// proceeds without asking.
							int numberOfEntries = -1;
							try {
								numberOfEntries = folder.getSubfolders().size() + folder.getDataEntries().size();
							} catch (RepositoryException e1) {
								LogService.getRoot().log(Level.WARNING, "Not possible to determine if the folder contains any entries", e1);
							}

							// A folder that already holds content is written only after the user
							// confirms.
							if (numberOfEntries > 0) {
								int confirmationResult = JOptionPane.showConfirmDialog(PluginInitModelSimulator.getMainApplicationFrame(),
										I18N.getGUIMessage("gui.dialog.message.model_explorer.wizard_results.not_empty.message"),
										I18N.getGUIMessage("gui.dialog.message.model_explorer.wizard_results.not_empty.title"),
										JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
								if (confirmationResult == JOptionPane.YES_OPTION) {
									storeResultsInBackground(location, pel);
								}
							} else {
								storeResultsInBackground(location, pel);
							}
						} else {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.not_allowed.message"),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.not_allowed.title"),
									JOptionPane.ERROR_MESSAGE);
						}

					} catch (MalformedRepositoryLocationException e1) {
						LogService.getRoot().log(Level.WARNING, "Error during saving local Auto Model results: " + e1.getMessage(), e1);
						JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
								I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.not_saved.message"),
								I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.not_saved.title"),
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}

			private void storeResultsInBackground(RepositoryLocation location, ProcessExecutionLocal pel) {
				modelWizardPanel.showGeneralWorkingView(I18N.getGUILabel("model_explorer.wizard_results.storing.label"));

				MultiSwingWorker<Void, Void> storeResultsWorker = new MultiSwingWorker<Void, Void>() {
					private Throwable anyProblem = null;

					@Override
					protected Void doInBackground() {
						// Any throwable is caught, so done() always restores the results view and
						// reports the problem.
						try {
							pel.getResultsStorer().store(processModel, location);
						} catch (Throwable ex) {
							anyProblem = ex;
						}

						return null;
					}

					// Runs on the EDT after the background work, whether or not storing failed.
					public void done() {
						modelWizardPanel.showResultsViewAfterStoring();
						if (anyProblem != null) {
							LogService.getRoot().log(Level.WARNING,
									"Error during saving local Auto Model results: " + anyProblem.getMessage(), anyProblem);
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.error_storing.message",
											anyProblem.getMessage()),
									I18N.getGUIMessage("gui.dialog.error.model_explorer.wizard_results.error_storing.title"),
									JOptionPane.ERROR_MESSAGE);

						}
					}
				};
				storeResultsWorker.execute();
			}
		};
		saveResultsAction.putValue(Action.NAME, I18N.getGUILabel("model_explorer.wizard_results.save_results.label"));
		saveResultsAction.putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.wizard_results.save_results.description"));

		saveResultsButton = new WebButton(saveResultsAction);
		saveResultsButton.setShowBorder(true);
		selectResultsFolderButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		selectResultsFolderButtonPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
		selectResultsFolderButtonPanel.setBackground(Color.WHITE);
		selectResultsFolderButtonPanel.add(saveResultsButton);
		menuC.weightx = 1;
		menuC.weighty = 0;
		menuC.gridwidth = GridBagConstraints.REMAINDER;
		menuPanel.add(selectResultsFolderButtonPanel, menuC);

		JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, menuPanel, resultsPanel);
		mainPanel.setBorder(null);
		mainPanel.setBackground(Color.WHITE);
		// The tree gets 5% of any extra width when the split pane grows.
		mainPanel.setResizeWeight(0.05);

		// initialize the local/remote view
		localRemoteLayout = new CardLayout();
		localRemotePanel = new JPanel(localRemoteLayout);
		localRemotePanel.setBackground(Color.WHITE);
		add(localRemotePanel, BorderLayout.CENTER);
		localRemotePanel.add(mainPanel, VIEW_LOCAL_OR_LOADED);

		// initialize the remote panels
		GeneralLoadingPanel submissionWaitingPanel = new GeneralLoadingPanel(Color.WHITE);
		submissionWaitingPanel.setTitle(I18N.getGUILabel("model_explorer.wizard_results.submitting_ai_hub.label"));
		localRemotePanel.add(submissionWaitingPanel, VIEW_REMOTE_SUBMITTING);

		JPanel submittedPanel = new JPanel();
		submittedPanel.setBackground(Color.WHITE);
		submittedPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		submittedPanel.add(Box.createVerticalGlue(), c);
		c.weighty = 0;
		JLabel errorTitleLabel = new JLabel();
		errorTitleLabel.setFont(errorTitleLabel.getFont().deriveFont(Font.BOLD, 36));
		errorTitleLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		titlePanel.setBackground(Color.WHITE);
		titlePanel.add(errorTitleLabel);
		submittedPanel.add(titlePanel, c);
		JTextPane errorDescriptionLabel = new JTextPane() {
			private static final long serialVersionUID = 421851696834435352L;

			@Override
	        public Dimension getPreferredSize() {
	            // A fixed size keeps the centered text within 512 pixels, so it wraps instead of
	            // stretching the page.
	            return new Dimension(512, 80);
	        }
	        @Override
	        public Dimension getMaximumSize() {
	            return new Dimension(512, 80);
	        }
	        @Override
	        public Dimension getMinimumSize() {
	            return new Dimension(512, 80);
	        }
		};
		errorDescriptionLabel.setEditable(false);
		errorDescriptionLabel.setBackground(Color.WHITE);
		errorDescriptionLabel.setFont(errorDescriptionLabel.getFont().deriveFont(14f));
		errorDescriptionLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		errorDescriptionLabel.setBorder(null);
		JPanel descriptionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		descriptionPanel.setBackground(Color.WHITE);
		descriptionPanel.add(errorDescriptionLabel);
		submittedPanel.add(descriptionPanel, c);

		c.weighty = 1;
		submittedPanel.add(Box.createVerticalGlue(), c);

		errorTitleLabel.setText(I18N.getGUILabel("model_explorer.wizard_results.all_submitted.label"));
		errorDescriptionLabel.setText(I18N.getGUILabel("model_explorer.wizard_results.all_submitted.description"));
		StyledDocument doc = errorDescriptionLabel.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		// Centering is applied after the text is set, because the paragraph attributes cover only
		// the current document length.
		doc.setParagraphAttributes(0, doc.getLength(), center, false);

		localRemotePanel.add(submittedPanel, VIEW_REMOTE_SUBMITTED);

		JPanel submittedErrorPanel = new JPanel();
		submittedErrorPanel.setBackground(Color.WHITE);
		submittedErrorPanel.setLayout(new GridBagLayout());
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		submittedErrorPanel.add(Box.createVerticalGlue(), c);
		c.weighty = 0;
		errorTitleLabel = new JLabel();
		errorTitleLabel.setFont(errorTitleLabel.getFont().deriveFont(Font.BOLD, 36));
		errorTitleLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		titlePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		titlePanel.setBackground(Color.WHITE);
		titlePanel.add(errorTitleLabel);
		submittedErrorPanel.add(titlePanel, c);
		errorDescriptionLabel = new JTextPane() {
			private static final long serialVersionUID = 421851696834435352L;

			@Override
	        public Dimension getPreferredSize() {
	            return new Dimension(512, 80);
	        }
	        @Override
	        public Dimension getMaximumSize() {
	            return new Dimension(512, 80);
	        }
	        @Override
	        public Dimension getMinimumSize() {
	            return new Dimension(512, 80);
	        }
		};
		errorDescriptionLabel.setEditable(false);
		errorDescriptionLabel.setBackground(Color.WHITE);
		errorDescriptionLabel.setFont(errorDescriptionLabel.getFont().deriveFont(14f));
		errorDescriptionLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		errorDescriptionLabel.setBorder(null);
		descriptionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		descriptionPanel.setBackground(Color.WHITE);
		descriptionPanel.add(errorDescriptionLabel);
		submittedErrorPanel.add(descriptionPanel, c);

		c.weighty = 1;
		submittedErrorPanel.add(Box.createVerticalGlue(), c);

		errorTitleLabel.setText(I18N.getGUILabel("model_explorer.wizard_results.could_not_submit.label"));
		errorDescriptionLabel.setText(I18N.getGUILabel("model_explorer.wizard_results.could_not_submit.description"));
		doc = errorDescriptionLabel.getStyledDocument();
		center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
		doc.setParagraphAttributes(0, doc.getLength(), center, false);

		localRemotePanel.add(submittedErrorPanel, VIEW_REMOTE_SUBMITTED_ERROR);

		// select the local/remote results view
		localRemoteLayout.show(localRemotePanel, VIEW_LOCAL_OR_LOADED);

		// show the calculation status
		prepareResultsPanel();
	}

	/**
	 * Stops the currently running processes.
	 */
	public void stopProcesses() {
		if (processExecution != null) {
			processExecution.stop();
		}

		UsageStatistics.stopAutoModelTimer(usageStatsTimerID);

		if (processModel != null) {
			// Runtime is measured from the start of the last local run.
			long totalRuntime = System.currentTimeMillis() - startTime;
			processModel.logAllUsageStats(UsageStatistics.AM_RUN_STOPPED_PARAMETER, "total_runtime_ms=" + totalRuntime);
		}

		modelComparisonPanel.executionStopped();

		calculationLabel.setText(I18N.getGUILabel("model_explorer.wizard_results.stopped.label"));

		// Moves the wizard's progress bar to its target step even though the run did not finish.
		progressBar.setCurrentStep(progressBarTargetIndex);

		// Results computed so far can be saved after stopping.
		saveResultsButton.setEnabled(true);
	}

	/**
	 * Returns true if the results are calculated local and not completely finished yet. Always returns false for remote
	 * results.
	 * 
	 * @return true if local results are currently not completely calculated yet
	 */
	public boolean isCurrentlyRunning() {
		// Remote executions are never reported as running.
		if (processExecution instanceof ProcessExecutionLocal) {
			return processExecution.isRunning();
		}
		return false;
	}

	/**
	 * Returns true if the results for this panel were loaded rather than generated.
	 * 
	 * @return if the current results were loaded from storage
	 */
	public boolean isResultsLoaded() {
		return resultsLoaded;
	}

	/**
	 * Shows the label with the status of the current calculation.
	 */
	private void prepareResultsPanel() {
		// Removes every result card of the previous run, including overview and ROC, which are
		// added again when the tree is rebuilt.
		resultsPanel.removeAll();

		// panel for progress
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new GridBagLayout());
		progressPanel.setBackground(Color.WHITE);
		GridBagConstraints progressC = new GridBagConstraints();
		progressC.fill = GridBagConstraints.BOTH;
		progressC.weightx = 0;
		progressC.weighty = 0;
		progressC.anchor = GridBagConstraints.CENTER;
		progressC.insets = new Insets(2, 10, 2, 10);
		progressC.weighty = 1.0;
		progressC.gridwidth = GridBagConstraints.REMAINDER;
		progressPanel.add(Box.createVerticalGlue(), progressC);
		progressC.weighty = 0;
		progressPanel.add(calculationLabel, progressC);
		progressC.weighty = 1.0;
		progressPanel.add(Box.createVerticalGlue(), progressC);

		// Calculating is the only card after removeAll, so it shows until results arrive.
		resultsPanel.add(progressPanel, CALCULATING);
		resultsLayout.show(resultsPanel, CALCULATING);
	}

	/**
	 * Switches to the success page after submission.
	 */
	void finishSubmissionOfRemoteProcesses() {
		localRemoteLayout.show(localRemotePanel, VIEW_REMOTE_SUBMITTED);
		progressBar.setCurrentStep(progressBarTargetIndex);
	}

	/**
	 * Switches to the error page after a failed submission.
	 */
	void errorDuringSubmissionOfRemoteProcesses() {
		localRemoteLayout.show(localRemotePanel, VIEW_REMOTE_SUBMITTED_ERROR);
		progressBar.setCurrentStep(progressBarTargetIndex);
	}

	/**
	 * Starts the processes for the auto model run with the given configuration.
	 * 
	 * @param processModel
	 * 		the configuration which is used to connect the models
	 * @param progressBarTargetIndex
	 * 		the progress bar step in the wizard to move to upon finishing
	 */
	public void startAutoModelRun(ModelWizardProcessModel processModel, int progressBarTargetIndex) {
		// A run still in progress is stopped before its state is replaced.
		if (processExecution != null) {
			processExecution.stop();
		}

		resultsLoaded = false;
		this.processModel = processModel;
		this.progressBarTargetIndex = progressBarTargetIndex;
		// A fresh execution is created for each run; addNodesAndProcesses queues its processes
		// into it.
		processExecution = new ProcessExecutionLocal(this);

		// initialize the panel
		finishedProcesses.clear();
		processResults.clear();
		exportableDataSets.clear();
		modelComparisonPanel.clear();
		rocComparisonPanel.clear();
		prepareResultsPanel();
		calculationLabel.setText(I18N.getGUILabel("model_explorer.wizard_results.no_results.label"));

		// initialize menuTree
		root.removeAllChildren();
		treeModel.reload();
		menuTree.getSelectionModel().clearSelection();
		modelTypeNodes.clear();
		modelPerformanceNodes.clear();

		// add all process steps and start calculation
		addNodesAndProcesses();
		// The save button stays hidden and disabled until the run type is known. Local runs show
		// it again, and finishProgress or stopProcesses enable it.
		selectResultsFolderButtonPanel.setVisible(false);
		saveResultsButton.setEnabled(false);

		// start process depending on type
		switch (this.processModel.getExecutionLocationType()) {
			case LOCAL:
				// select the panels for local processing
				selectResultsFolderButtonPanel.setVisible(true);
				localRemoteLayout.show(localRemotePanel, VIEW_LOCAL_OR_LOADED);

				// assign timer for usage statistics
				usageStatsTimerID = UsageStatistics.startAutoModelTimer();
				startTime = System.currentTimeMillis();

				// start sub process and reset current steps
				numberOfSubprocessSteps = processExecution.getNumberOfProcesses();
				progressBar.startSubprocess(numberOfSubprocessSteps, progressBarTargetIndex);
				progressBar.setSubprocessStep(0);

				processExecution.start();
				modelWizardPanel.checkButtons();

				break;
			case SERVER:
				// only show submitting panel, model wizard will take care of setting the next progress bar step
				localRemoteLayout.show(localRemotePanel, VIEW_REMOTE_SUBMITTING);
				progressBar.startIndeterminateSubprocess(progressBarTargetIndex);

				processExecution.start();
				modelWizardPanel.checkButtons();
				break;
			default:
				break;
		}

	}

	/**
	 * Sets up the results view while loading the results.
	 * 
	 * @param processModel
	 * 		the process model configuration
	 */
	public synchronized void loadAutoModelResults(ModelWizardProcessModel processModel) {
		if (processExecution != null) {
			processExecution.stop();
		}

		this.processModel = processModel;

		// initialize view
		resultsLoaded = true;
		// A local execution is created for loaded results too, so isCurrentlyRunning and storing
		// treat them as local. Its processes are queued but not started here.
		processExecution = new ProcessExecutionLocal(this);
		localRemoteLayout.show(localRemotePanel, VIEW_LOCAL_OR_LOADED);

		// initialize the panel
		selectResultsFolderButtonPanel.setVisible(false);
		saveResultsButton.setEnabled(false);
		finishedProcesses.clear();
		processResults.clear();
		exportableDataSets.clear();
		modelComparisonPanel.clear();
		rocComparisonPanel.clear();
		prepareResultsPanel();
		calculationLabel.setText(I18N.getGUILabel("model_explorer.wizard_results.no_results.label"));

		// initialize menuTree
		root.removeAllChildren();
		treeModel.reload();
		menuTree.getSelectionModel().clearSelection();
		modelTypeNodes.clear();
		modelPerformanceNodes.clear();

		// add all process steps
		addNodesAndProcesses();

		modelWizardPanel.checkButtons();
	}

	/**
	 * Stores if the currently selected process entry is a process, the data, or the statistics.
	 * 
	 * @param processSelected
	 * 		True if a process or sub-process was selected, false if it is the root, data, or statistics
	 */
	void setOpenableProcessSelected(boolean processSelected) {
		this.openableProcessSelected = processSelected;
	}

	/**
	 * Returns true if the selected result node corresponds to a process that can be opened.
	 * 
	 * @return true if process entry is selected
	 */
	public boolean isOpenableProcessSelected() {
		return openableProcessSelected;
	}

	/**
	 * Stores if the currently selected process entry is a exportable data result.
	 * 
	 * @param exportableDataSelected
	 * 		True if the data can be exported
	 */
	void setExportableResultSelected(boolean exportableDataSelected) {
		this.exportableDataSelected = exportableDataSelected;
	}

	/**
	 * Returns true if the selected result node corresponds to data that can be exported.
	 * 
	 * @return true if exportable data is selected
	 */
	public boolean isExportableResultSelected() {
		return exportableDataSelected;
	}

	/** Keeps the results of the finished process for a deployment of its model. */
	void keepResults(AnalyticsProcess process, IOContainer results) {
		processResults.put(process, results);
	}

	/**
	 * The deployment components of the model (a classification or regression) whose result is selected, or null
	 * where none is.
	 */
	public DeploymentComponents getSelectedDeploymentComponents() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) menuTree.getLastSelectedPathComponent();
		if (node == null || !node.isLeaf() || node.getParent() == null
				|| !(((DefaultMutableTreeNode) node.getParent()).getUserObject() instanceof ResultTreeEntry)) {
			return null;
		}
		String parentName = ((ResultTreeEntry) ((DefaultMutableTreeNode) node.getParent()).getUserObject()).getKey();
		AnalyticsProcess process = finishedProcesses.get(parentName + "." + ((ResultTreeEntry) node.getUserObject()).getKey());
		if (process == null || processResults.get(process) == null || (process.getProcessType() != AnalyticsProcess.ProcessType.CLASSIFICATION
				&& process.getProcessType() != AnalyticsProcess.ProcessType.REGRESSION)) {
			return null;
		}
		return new DeploymentComponents(process, processModel, processResults.get(process));
	}

	/**
	 * Adds a component to the result representation.
	 * 
	 * @param resultComponent
	 * 		the panel to add
	 * @param title
	 * 		the title of the component
	 * @param resultID
	 * 		the entry ID in the tree
	 */
	synchronized void addResultComponent(JComponent resultComponent, String title, String resultID, AnalyticsProcess process) {
		// The key is registered before the card is added, so checkIfSelected and showResult treat
		// it as finished.
		finishedProcesses.put(resultID, process);

		// add component as card
		ResultHeaderPanel resultHeaderPanel = new ResultHeaderPanel(title, resultComponent);
		resultsPanel.add(resultHeaderPanel, resultID);
		checkIfSelected(resultID);
	}

	/**
	 * Registers an exportable data set for the given result.
	 * 
	 * @param resultID
	 * 		the entry ID in the tree
	 * @param exampleSet
	 * 		the example set which can be exported
	 */
	synchronized void addExportableResult(String resultID, ExampleSet exampleSet) {
		// The data set is only recorded here. The export flag is refreshed through checkIfSelected
		// if this key is currently selected.
		exportableDataSets.put(resultID, exampleSet);

		checkIfSelected(resultID);
	}

	/**
	 * Returns the panel for the model comparison.
	 * 
	 * @return the model comparison panel
	 */
	ModelComparisonPanel getModelComparisonPanel() {
		return modelComparisonPanel;
	}

	/**
	 * Returns the panel for the roc comparison.
	 * 
	 * @return the roc comparison panel
	 */
	ROCComparisonPanel getROCComparisonPanel() {
		return rocComparisonPanel;
	}

	/**
	 * Adds an error component for the given exception.
	 * 
	 * @param owner
	 * 		the owner of the component
	 * @param e
	 * 		the exception to be displayed
	 */
	synchronized void handleProcessError(AnalyticsProcess owner, Throwable e) {
		// show nodes and check which processes are selected
		switch (owner.getProcessType()) {
			case DATA:
			case CORRELATIONS:
			case WEIGHTS_NUMERICAL:
			case WEIGHTS_NOMINAL:
			case TEXTS:
				ProcessErrorPanel errorPanel = new ProcessErrorPanel(owner, e);
				addErrorComponent(owner, errorPanel, owner.getKey(), owner.getKey());
				break;
			case CLASSIFICATION:
			case REGRESSION:
				// for all models, add error panel for each node
				for (String name : ALL_MODEL_KEYS) {
					addErrorPanelForKey(owner, e, name);
				}
				break;
			case CLUSTERING:
				// for all models, add error panel for each node
				for (String name : ALL_CLUSTER_KEYS) {
					addErrorPanelForKey(owner, e, name);
				}
				break;
			case OUTLIERS:
				for (String name : ALL_OUTLIER_KEYS) {
					addErrorPanelForKey(owner, e, name);
				}
				break;
			default:
				break;
		}
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_EXCEPTION, e.getClass().getCanonicalName());
	}

	/**
	 * Adds an error panel to the given key
	 *
	 * @param owner
	 * 		the owner of the component
	 * @param e
	 * 		the exception to be displayed
	 * @param name
	 * 		the simple node name
	 */
	private void addErrorPanelForKey(AnalyticsProcess owner, Throwable e, String name) {
		// This uses the same key scheme as model results, "<model key>.<node name>". The header
		// reads "<model key> - <node name>".
		String key = owner.getKey() + "." + name;
		String header = owner.getKey() + " - " + name;
		if (SwingUtilities.isEventDispatchThread()) {
			ProcessErrorPanel modelError = new ProcessErrorPanel(owner, e);
			addErrorComponent(owner, modelError, key, header);
			modelComparisonPanel.addProcessError(owner);
		} else {
			// GUI elements may only be created on the EDT
			SwingUtilities.invokeLater(() -> {
				ProcessErrorPanel modelError = new ProcessErrorPanel(owner, e);
				addErrorComponent(owner, modelError, key, header);
				modelComparisonPanel.addProcessError(owner);
			});
		}
	}

	/**
	 * Adds the actual error component
	 *
	 * @param owner
	 * 		the owner of the component
	 * @param processErrorPanel
	 * 		the panel to display
	 * @param key
	 * 		the key to identify the panel
	 * @param header
	 * 		the title on top of the panel
	 */
	private synchronized void addErrorComponent(AnalyticsProcess owner, ProcessErrorPanel processErrorPanel, String key, String header) {
		// Registering the owner makes isProcessFinished true for this key, so showResult displays
		// the error card instead of the calculating page.
		finishedProcesses.put(key, owner);

		// GUI elements may only be created on the EDT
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
	 * Increases the progress bar by one step.
	 */
	synchronized void nextStepInProgress() {
		int currentStep = progressBar.getSubprocessStep();
		progressBar.setSubprocessStep(currentStep + 1);

		// Each finished process advances one step. With four queued processes, the fourth call
		// reaches 4 and ends the run. It passes false, so no finished-run statistics are logged
		// from here.
		if (progressBar.getSubprocessStep() >= numberOfSubprocessSteps) {
			finishProgress(false);
		}
	}

	/**
	 * This method assures that the local progress for displaying the results is finished.
	 *
	 * @param logStats
	 * 		defines if the usage statistics should be logged
	 */
	synchronized void finishProgress(boolean logStats) {
		progressBar.setCurrentStep(progressBarTargetIndex);
		modelWizardPanel.checkButtons();

		// Cleared so that a later call does not stop the same timer again.
		if (usageStatsTimerID != null) {
			UsageStatistics.stopAutoModelTimer(usageStatsTimerID);
			usageStatsTimerID = null;
		}
		if (logStats && processModel != null) {
			long totalRuntime = System.currentTimeMillis() - startTime;
			processModel.logAllUsageStats(UsageStatistics.AM_RUN_FINISHED_PARAMETER, "total_runtime_ms=" + totalRuntime);
		}

		saveResultsButton.setEnabled(true);
	}

	/**
	 * Selects a node in the master menu.
	 * 
	 * @param modelType
	 * 		the type of the model which should be displayed.
	 */
	synchronized void selectModel(ModelWizardProcessModel.ModelType modelType) {
		// Does nothing if the model type has no node in this run.
		TreeNode modelTypeNode = modelTypeNodes.get(modelType);
		if (modelTypeNode != null) {
			TreeNode[] allNodes = ((DefaultTreeModel) menuTree.getModel()).getPathToRoot(modelTypeNode);
			TreePath treePath = new TreePath(allNodes);

			menuTree.scrollPathToVisible(treePath);
			menuTree.setSelectionPath(treePath);
		}
	}

	/**
	 * Selects a node in the master menu.
	 * 
	 * @param modelType
	 * 		the type of the model which should be displayed.
	 */
	synchronized void selectModelPerformance(ModelWizardProcessModel.ModelType modelType) {
		TreeNode modelPerformanceNode = modelPerformanceNodes.get(modelType);
		if (modelPerformanceNode != null) {
			TreeNode[] allNodes = ((DefaultTreeModel) menuTree.getModel()).getPathToRoot(modelPerformanceNode);
			TreePath treePath = new TreePath(allNodes);

			menuTree.scrollPathToVisible(treePath);
			menuTree.setSelectionPath(treePath);
		}
	}

	/**
	 * Updates the result panel if the given key is currently selected.
	 * 
	 * @param key
	 * 		the key of the process
	 */
	private synchronized void checkIfSelected(String key) {
		// select process if selected
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) menuTree.getLastSelectedPathComponent();
		if (node == null) {
			return;
		}
		ResultTreeEntry nodeEntry = (ResultTreeEntry) node.getUserObject();
		String nodeName = nodeEntry.getKey();

		// This runs each time a result card arrives. A leaf that was selected while its result was
		// still calculating switches to that card once it is registered. Group nodes and spacers
		// never match a result key.
		if (node.isLeaf() && !SPACER_KEY.equals(nodeName)) {
			// General results use the bare node name as their key, with no parent prefix.
			if (nodeName.equals(DATA)
					|| nodeName.equals(STATISTICS)
					|| nodeName.equals(CORRELATIONS)
					|| nodeName.equals(WEIGHTS)
					|| nodeName.equals(TEXTS)
			) {
				if (nodeName.equals(key)) {
					showResult(key);
					// Data and weights are flagged as exportable; statistics, correlations and
					// texts are not.
					setExportableResultSelected(nodeName.equals(DATA) || nodeName.equals(WEIGHTS));
					setOpenableProcessSelected(true);
					modelWizardPanel.checkButtons();
				}
			} else if (nodeName.equals(OVERVIEW) || nodeName.equals(ROC_COMPARISON)) {
				if (nodeName.equals(key)) {
					showResult(key);
					// The overview can be exported and the ROC comparison cannot; neither opens a
					// process.
					setExportableResultSelected(nodeName.equals(OVERVIEW));
					setOpenableProcessSelected(false);
					modelWizardPanel.checkButtons();
				}
			} else {
				ResultTreeEntry parentEntry = (ResultTreeEntry) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
				String parentName = parentEntry.getKey();
				// Model results are keyed as "<model key>.<node name>", the same keys that
				// addErrorPanelForKey builds. A result shows only when the selected leaf and its
				// parent together form the arriving key.
				if ((parentName + "." + nodeName).equals(key)) {
					showResult(key);
					// Only these model leaves are flagged as exportable.
					setExportableResultSelected(nodeName.equals(PREDICTIONS) || nodeName.equals(CLUSTER_DATA) || nodeName.equals(OUTLIER_DATA) || nodeName.equals(MODEL_WEIGHTS));
					setOpenableProcessSelected(true);
					modelWizardPanel.checkButtons();
				}
			}
		}
	}

	/**
	 * Shows the display panel for the given key.
	 * 
	 * @param key
	 * 		the key of the process
	 */
	synchronized void showResult(String key) {
		UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULTS_RESULT_SELECTED, key);
		// The overview and ROC comparison cards are added when the tree is built, so they are
		// shown at once. Any other key shows the calculating page until its result or error is
		// registered.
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
	 * Adds all tree nodes and processes for a standard process depending on the task type.
	 */
	private void addNodesAndProcesses() {
		DefaultMutableTreeNode generalNode = new DefaultMutableTreeNode(new ResultTreeEntry(GROUP_GENERAL, GENERAL_GROUP_ICON));
		AnalyticsProcess dataProcess = new AnalyticsProcess(DATA, processModel, AnalyticsProcess.ProcessType.DATA,
				ModelWizardProcessModel.ModelType.DATA);
		// The data process is always queued first, whatever the task type.
		processExecution.addProcess(dataProcess);

		// Text extraction gets its own process ahead of the models. Its node is added to the
		// general group further down.
		if (processModel.isExtractTextInformation()) {
			AnalyticsProcess textProcess = new AnalyticsProcess(TEXTS, processModel, AnalyticsProcess.ProcessType.TEXTS,
					ModelWizardProcessModel.ModelType.TEXT_HANDLING);
			processExecution.addProcess(textProcess);
		}

		DefaultMutableTreeNode weightsNode = null;
		if (processModel != null) {
			ExampleSet exampleSet = processModel.getExampleSet();
			String labelName = processModel.getLabelName();
			Attribute label = exampleSet.getAttributes().get(labelName);

			TaskPanel.TaskType taskType = processModel.getTaskType();
			switch (taskType) {
				case PREDICT:
					// If the label is not found in the example set, no model, comparison or
					// weights entries are created for a prediction task.
					if (label != null) {
						DefaultMutableTreeNode comparisonNode = new DefaultMutableTreeNode(
								new ResultTreeEntry(GROUP_COMPARISON, COMPARISON_GROUP_ICON));
						// The comparison group and its overview appear only when more than one
						// model type is chosen.
						if (processModel.getModelTypes().size() > 1) {
							addNodeToDefaultTreeModel(treeModel, root, comparisonNode);
							// A spacer follows every top-level group. Spacers are leaves that
							// never map to a result.
							addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));
							DefaultMutableTreeNode comparisonOverviewNode = new DefaultMutableTreeNode(
									new ResultTreeEntry(OVERVIEW, OVERVIEW_ICON));
							addNodeToDefaultTreeModel(treeModel, comparisonNode, comparisonOverviewNode);

							// add panel representation
							ResultHeaderPanel modelComparisonHeaderPanel = new ResultHeaderPanel(OVERVIEW, modelComparisonPanel);
							resultsPanel.add(modelComparisonHeaderPanel, OVERVIEW);
							checkIfSelected(OVERVIEW);
						}

						// A nominal label, or a label marked for discretization, makes this a
						// classification task; otherwise the model processes run as regression.
						boolean classification = label.isNominal() || processModel.isDiscretizeLabel();
						if (classification) {
							// The ROC node hangs under the comparison group, which exists only
							// with more than one model. It also needs a defined positive class.
							if ((processModel.isPositiveClassDefined() && processModel.getModelTypes().size() > 1)) {
								DefaultMutableTreeNode rocNode = new DefaultMutableTreeNode(new ResultTreeEntry(ROC_COMPARISON, ROC_ICON));
								addNodeToDefaultTreeModel(treeModel, comparisonNode, rocNode);

								// add panel representation
								ResultHeaderPanel rocComparisonHeaderPanel = new ResultHeaderPanel(ROC_COMPARISON, rocComparisonPanel);
								resultsPanel.add(rocComparisonHeaderPanel, ROC_COMPARISON);
								checkIfSelected(ROC_COMPARISON);
							}

							List<ModelWizardProcessModel.ModelType> modelTypes = processModel.getModelTypes();
							for (ModelWizardProcessModel.ModelType modelType : modelTypes) {
								modelComparisonPanel.addModelType(modelType);

								AnalyticsProcess modelProcess = new AnalyticsProcess(modelType.getKey(), processModel,
										AnalyticsProcess.ProcessType.CLASSIFICATION, modelType);
								processExecution.addProcess(modelProcess);

								DefaultMutableTreeNode singleModelNode = new DefaultMutableTreeNode(
										new ResultTreeEntry(modelType.getKey(), MODEL_GROUP_ICON));
								addNodeToDefaultTreeModel(treeModel, root, singleModelNode);
								addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));

								DefaultMutableTreeNode vizNode = new DefaultMutableTreeNode(new ResultTreeEntry(MODEL, MODEL_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, vizNode);
								// Lets selectModel jump to this model's Model leaf.
								modelTypeNodes.put(modelType, vizNode);

								if (processModel.isExplainPredictions()) {
									DefaultMutableTreeNode modelWeightsNode = new DefaultMutableTreeNode(new ResultTreeEntry(MODEL_WEIGHTS, MODEL_WEIGHTS_ICON));
									addNodeToDefaultTreeModel(treeModel, singleModelNode, modelWeightsNode);
								}

								DefaultMutableTreeNode simulatorNode = new DefaultMutableTreeNode(new ResultTreeEntry(SIMULATOR, SIMULATOR_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, simulatorNode);

								DefaultMutableTreeNode performanceNode = new DefaultMutableTreeNode(
										new ResultTreeEntry(PERFORMANCE, PERFORMANCE_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, performanceNode);
								// Lets selectModelPerformance jump to this model's Performance
								// leaf.
								modelPerformanceNodes.put(modelType, performanceNode);

								// Lift charts appear only for classification with a defined
								// positive class.
								if (processModel.isPositiveClassDefined()) {
									DefaultMutableTreeNode liftChartNode = new DefaultMutableTreeNode(
											new ResultTreeEntry(LIFT_CHART, LIFT_CHART_ICON));
									addNodeToDefaultTreeModel(treeModel, singleModelNode, liftChartNode);
								}

								addParameterOptimizationNode(processModel, modelType, singleModelNode);
								addFeatureSetsNode(processModel, singleModelNode);
								addPredictionsNode(singleModelNode);

								vizNode = new DefaultMutableTreeNode(new ResultTreeEntry(PRODUCTION_MODEL, PRODUCTION_MODEL_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, vizNode);
							}
						} else {
							List<ModelWizardProcessModel.ModelType> modelTypes = processModel.getModelTypes();
							for (ModelWizardProcessModel.ModelType modelType : modelTypes) {
								modelComparisonPanel.addModelType(modelType);

								AnalyticsProcess modelProcess = new AnalyticsProcess(modelType.getKey(), processModel,
										AnalyticsProcess.ProcessType.REGRESSION, modelType);
								processExecution.addProcess(modelProcess);

								DefaultMutableTreeNode singleModelNode = new DefaultMutableTreeNode(
										new ResultTreeEntry(modelType.getKey(), MODEL_GROUP_ICON));
								addNodeToDefaultTreeModel(treeModel, root, singleModelNode);
								addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));

								DefaultMutableTreeNode vizNode = new DefaultMutableTreeNode(new ResultTreeEntry(MODEL, MODEL_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, vizNode);
								modelTypeNodes.put(modelType, vizNode);

								if (processModel.isExplainPredictions()) {
									DefaultMutableTreeNode modelWeightsNode = new DefaultMutableTreeNode(new ResultTreeEntry(MODEL_WEIGHTS, MODEL_WEIGHTS_ICON));
									addNodeToDefaultTreeModel(treeModel, singleModelNode, modelWeightsNode);
								}

								DefaultMutableTreeNode simulatorNode = new DefaultMutableTreeNode(new ResultTreeEntry(SIMULATOR, SIMULATOR_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, simulatorNode);

								DefaultMutableTreeNode performanceNode = new DefaultMutableTreeNode(
										new ResultTreeEntry(PERFORMANCE, PERFORMANCE_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, performanceNode);
								modelPerformanceNodes.put(modelType, performanceNode);

								addParameterOptimizationNode(processModel, modelType, singleModelNode);
								addFeatureSetsNode(processModel, singleModelNode);
								addPredictionsNode(singleModelNode);
								// Regression models get a predictions chart instead of the lift
								// chart.
								addPredictionsChartNode(singleModelNode);

								vizNode = new DefaultMutableTreeNode(new ResultTreeEntry(PRODUCTION_MODEL, PRODUCTION_MODEL_ICON));
								addNodeToDefaultTreeModel(treeModel, singleModelNode, vizNode);
							}
						}

						if (processModel.isCalculateWeights()) {
							// The node is created here because the weight type depends on the
							// task. It is attached to the general group further down, so it
							// follows Texts.
							weightsNode = new DefaultMutableTreeNode(new ResultTreeEntry(WEIGHTS, WEIGHT_ICON));

							// Nominal weights are used for classification, numerical weights
							// otherwise.
							AnalyticsProcess.ProcessType weightProcessType = classification ? AnalyticsProcess.ProcessType.WEIGHTS_NOMINAL : AnalyticsProcess.ProcessType.WEIGHTS_NUMERICAL;
							AnalyticsProcess weightsProcess = new AnalyticsProcess(WEIGHTS, processModel, weightProcessType, ModelWizardProcessModel.ModelType.WEIGHTS);
							processExecution.addProcess(weightsProcess);
						}
					}
					break;
				case SEGMENT:
					List<ModelWizardProcessModel.ModelType> modelTypes = processModel.getModelTypes();
					for (ModelWizardProcessModel.ModelType modelType : modelTypes) {
						AnalyticsProcess modelProcess = new AnalyticsProcess(modelType.getKey(), processModel,
								AnalyticsProcess.ProcessType.CLUSTERING, modelType);
						processExecution.addProcess(modelProcess);

						DefaultMutableTreeNode singleModelNode = new DefaultMutableTreeNode(new ResultTreeEntry(modelType.getKey(), CLUSTERING_GROUP_ICON));
						addNodeToDefaultTreeModel(treeModel, root, singleModelNode);
						addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));

						DefaultMutableTreeNode clusterSummaryNode = new DefaultMutableTreeNode(new ResultTreeEntry(CLUSTER_SUMMARY, CLUSTER_SUMMARY_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterSummaryNode);

						DefaultMutableTreeNode clusterHeatMapNode = new DefaultMutableTreeNode(new ResultTreeEntry(CLUSTER_HEAT_MAP, CLUSTER_HEAT_MAP_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterHeatMapNode);

						DefaultMutableTreeNode clusterTreeNode = new DefaultMutableTreeNode(new ResultTreeEntry(CLUSTER_TREE, CLUSTER_TREE_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterTreeNode);

						DefaultMutableTreeNode clusterCentroidChartNode = new DefaultMutableTreeNode(new ResultTreeEntry(CLUSTER_CENTROID_CHART, CLUSTER_CENTROID_CHART_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterCentroidChartNode);

						DefaultMutableTreeNode clusterCentroidTableNode = new DefaultMutableTreeNode(new ResultTreeEntry(CLUSTER_CENTROID_TABLE, CLUSTER_CENTROID_TABLE_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterCentroidTableNode);

						DefaultMutableTreeNode clusterScatterNode = new DefaultMutableTreeNode(new ResultTreeEntry(CLUSTER_SCATTER, CLUSTER_SCATTER_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterScatterNode);

						DefaultMutableTreeNode clusterDataNode = new DefaultMutableTreeNode(new ResultTreeEntry(CLUSTER_DATA, CLUSTER_DATA_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, clusterDataNode);

						addFeatureSetsNode(processModel, singleModelNode);
					}
					break;
				case OUTLIERS:
					List<ModelWizardProcessModel.ModelType> outlierModelTypes = processModel.getModelTypes();
					for (ModelWizardProcessModel.ModelType modelType : outlierModelTypes) {
						AnalyticsProcess modelProcess = new AnalyticsProcess(modelType.getKey(), processModel,
								AnalyticsProcess.ProcessType.OUTLIERS, modelType);
						processExecution.addProcess(modelProcess);

						DefaultMutableTreeNode singleModelNode = new DefaultMutableTreeNode(new ResultTreeEntry(modelType.getKey(), OUTLIER_GROUP_ICON));
						addNodeToDefaultTreeModel(treeModel, root, singleModelNode);
						addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));

						DefaultMutableTreeNode outlierDataNode = new DefaultMutableTreeNode(new ResultTreeEntry(OUTLIER_DATA, OUTLIER_DATA_ICON));
						addNodeToDefaultTreeModel(treeModel, singleModelNode, outlierDataNode);
					}

					break;
				default:
					break;
			}
		}
		// The general group is added after all model groups, so it appears below them.
		addNodeToDefaultTreeModel(treeModel, root, generalNode);
		addNodeToDefaultTreeModel(treeModel, root, new DefaultMutableTreeNode(new ResultTreeEntry(SPACER_KEY, null)));
		DefaultMutableTreeNode dataNode = new DefaultMutableTreeNode(new ResultTreeEntry(DATA, DATA_ICON));
		addNodeToDefaultTreeModel(treeModel, generalNode, dataNode);
		DefaultMutableTreeNode statisticsNode = new DefaultMutableTreeNode(new ResultTreeEntry(STATISTICS, STATISTICS_ICON));
		addNodeToDefaultTreeModel(treeModel, generalNode, statisticsNode);
		if (processModel.isExtractTextInformation()) {
			DefaultMutableTreeNode textNode = new DefaultMutableTreeNode(new ResultTreeEntry(TEXTS, TEXTS_ICON));
			addNodeToDefaultTreeModel(treeModel, generalNode, textNode);
		}

		if (weightsNode != null) {
			addNodeToDefaultTreeModel(treeModel, generalNode, weightsNode);
		}
		// Correlations are queued last and only on request.
		if (processModel != null && processModel.isCalculateCorrelations()) {
			DefaultMutableTreeNode correlationsNode = new DefaultMutableTreeNode(new ResultTreeEntry(CORRELATIONS, CORRELATION_ICON));
			addNodeToDefaultTreeModel(treeModel, generalNode, correlationsNode);

			AnalyticsProcess correlationProcess = new AnalyticsProcess(CORRELATIONS, processModel, AnalyticsProcess.ProcessType.CORRELATIONS,
					ModelWizardProcessModel.ModelType.CORRELATIONS);
			processExecution.addProcess(correlationProcess);
		}

		// open paths for general and comparison
		menuTree.expandPath(menuTree.getNextMatch(GROUP_GENERAL, 0, null));
		menuTree.expandPath(menuTree.getNextMatch(GROUP_COMPARISON, 0, null));
		if (processModel != null) {
			// This needs at least one model type; an empty list throws here.
			menuTree.expandPath(menuTree.getNextMatch(processModel.getModelTypes().get(0).getKey(), 0, null));
		}

		// select new start path for data
		TreePath selectedPath = null;
		if (processModel != null) {
			// The start selection is the overview for predictions with several models, otherwise
			// the first matching Model leaf. Segmentation starts on the summary and outlier runs
			// on the outlier data. Data is the fallback when nothing else matches.
			if (processModel.getTaskType() == TaskPanel.TaskType.PREDICT) {
				// select new start path for overview if prediction
				selectedPath = menuTree.getNextMatch(OVERVIEW, 0, null);
				if (selectedPath == null) {
					selectedPath = menuTree.getNextMatch(MODEL, 0, null);
				}
			} else if (processModel.getTaskType() == TaskPanel.TaskType.SEGMENT) {
				// select new start path for summary if segmentation
				selectedPath = menuTree.getNextMatch(CLUSTER_SUMMARY, 0, null);
			} else {
				// select new start path for outlier data otherwise
				selectedPath = menuTree.getNextMatch(OUTLIER_DATA, 0, null);
			}
		}
		if (selectedPath == null) {
			selectedPath = menuTree.getNextMatch(DATA, 0, null);
		}
		// Setting the selection notifies the selection listener registered in initGUI.
		menuTree.getSelectionModel().setSelectionPath(selectedPath);
	}

	/**
	 * Adds the predictions node.
	 *
	 * @param singleModelNode
	 * 		the node for the single model
	 */
	private void addPredictionsNode(DefaultMutableTreeNode singleModelNode) {
		DefaultMutableTreeNode predictionsNode = new DefaultMutableTreeNode(new ResultTreeEntry(PREDICTIONS, PREDICTIONS_ICON));
		addNodeToDefaultTreeModel(treeModel, singleModelNode, predictionsNode);
	}

	/**
	 * Adds the predictions chart node.
	 *
	 * @param singleModelNode
	 * 		the node for the single model
	 */
	private void addPredictionsChartNode(DefaultMutableTreeNode singleModelNode) {
		DefaultMutableTreeNode predictionsNode = new DefaultMutableTreeNode(new ResultTreeEntry(PREDICTIONS_CHART, PREDICTIONS_CHART_ICON));
		addNodeToDefaultTreeModel(treeModel, singleModelNode, predictionsNode);
	}

	/**
	 * Adds the feature sets node if required.
	 *
	 * @param processModel
	 * 		the process model with the configuration
	 * @param singleModelNode
	 * 		the node for the single model
	 */
	private void addFeatureSetsNode(ModelWizardProcessModel processModel, DefaultMutableTreeNode singleModelNode) {
		if (processModel.isFeatureSelection()) {
			DefaultMutableTreeNode featureSetsNode = new DefaultMutableTreeNode(new ResultTreeEntry(FEATURE_SETS, FEATURE_SETS_ICON));
			addNodeToDefaultTreeModel(treeModel, singleModelNode, featureSetsNode);
		}
	}

	/**
	 * Adds the parameter optimization node if required.
	 *
	 * @param processModel
	 * 		the process model with the configuration
	 * @param modelType
	 * 		the type of the current model
	 * @param singleModelNode
	 * 		the node for the single model
	 */
	private void addParameterOptimizationNode(ModelWizardProcessModel processModel, ModelWizardProcessModel.ModelType modelType, DefaultMutableTreeNode singleModelNode) {
		Map<String, String> modelParameters = processModel.getModelParameters().get(modelType);
		if (modelParameters != null) {
			String autoModel = modelParameters.get("auto");
			// The optimal-parameters node appears only when the model's "auto" parameter parses as
			// true. A missing entry or any other text leaves it out.
			if (autoModel != null && Boolean.parseBoolean(autoModel)) {
				DefaultMutableTreeNode optimalParametersNode = new DefaultMutableTreeNode(new ResultTreeEntry(OPTIMAL_PARAMETERS, OPTIMAL_PARAMETERS_ICON));
				addNodeToDefaultTreeModel(treeModel, singleModelNode, optimalParametersNode);
			}
		}
	}

	/**
	 * Inserts the node into the parent node of the tree model and fires a structure changed event separately if the
	 * parent is the root node.
	 * 
	 * @param treeModel
	 * 		the tree model
	 * @param parentNode
	 * 		the parent node where the node will be inserted
	 * @param node
	 * 		the node that will be inserted
	 */
	private void addNodeToDefaultTreeModel(DefaultTreeModel treeModel, DefaultMutableTreeNode parentNode, DefaultMutableTreeNode node) {
		// Nodes are appended as the last child, so the tree order follows the insertion order.
		treeModel.insertNodeInto(node, parentNode, parentNode.getChildCount());
		if (parentNode == treeModel.getRoot()) {
			// This reloads the whole tree below the root, which collapses any expanded group. For
			// that reason, paths are expanded only after all nodes have been inserted.
			treeModel.nodeStructureChanged((TreeNode) (treeModel.getRoot()));
		}
	}

	/**
	 * Returns true if the given process was finished and displayed already.
	 *
	 * @param name
	 * 		the name/key of the process
	 * @return true if the process results exist
	 */
	boolean isProcessFinished(String name) {
		return finishedProcesses.containsKey(name);
	}

	/**
	 * Returns true if the process data can be exported.
	 *
	 * @param name
	 * 		the name/key of the process data
	 * @return true if the process data is exportable
	 */
	private boolean canDataBeExported(String name) {
		return exportableDataSets.containsKey(name);
	}

	/**
	 * Loads the analytics process results from the given folder entry.
	 *
	 * @param autoModelResults
	 * 		the Auto Model results with the described processes and model configuration
	 * @param location
	 * 		the folder which contains all results
	 * @param listener
	 * 		the progress update listener
	 */
	public synchronized void loadResults(AutoModelResults autoModelResults, RepositoryLocation location, ResultLoadingListener listener) {
		this.storageFolder = location;

		// With a null location nothing is loaded and the listener is never notified.
		if (storageFolder != null) {
			ResultsObjectsLoader resultsLoader = new ResultsObjectsLoader(storageFolder);

			List<AnalyticsProcess> analyticsProcesses = autoModelResults.getAnalyticsProcesses();
			if (listener != null) {
				listener.startLoading(analyticsProcesses.size());
			}

			RepositoryLocation finalStorageFolder = storageFolder;
			// Repository reads run off the EDT. Each result handler is posted back to the EDT.
			new Thread(() -> {
				int counter = 1;
				for (AnalyticsProcess analyticsProcess : analyticsProcesses) {
					if (listener != null) {
						// Steps are numbered from 1 up to the count passed to startLoading.
						listener.startStep(counter, analyticsProcess.getKey());
					}

					IOContainer results = null;
					try {
						// find process and pass to analytics process
						RepositoryLocation processLocation = new RepositoryLocationBuilder()
								.withExpectedDataEntryType(ProcessEntry.class)
								.buildFromParentLocation(finalStorageFolder, analyticsProcess.getKey() + "/process");
						ProcessEntry processEntry = (ProcessEntry) processLocation.locateData();
						String processXML = processEntry.retrieveXML();
						Process process = new Process(processXML, processEntry.getLocation().getRepository().getEncryptionContext());
						analyticsProcess.setProcess(process);
						analyticsProcess.setStoredProcessLocation(processLocation);

						// call loader
						results = resultsLoader.getResultsFromRepository(analyticsProcess);
					} catch (MalformedRepositoryLocationException | RepositoryException | XMLException | IOException e) {
						LogService.getRoot().log(Level.WARNING, "Could not load process results from repository", e);
					}

					// A process whose results fail to load, or come back empty, gets no card. Its
					// nodes keep showing the calculating page.
					if (results != null && results.size() > 0) {
						IOContainer finalResults = results;
						SwingUtilities.invokeLater(() -> {
							keepResults(analyticsProcess, finalResults);
							analyticsProcess.getResultHandler().handleProcessResults(analyticsProcess, finalResults, this);
						});
					}

					if (listener != null) {
						listener.finishedStep(counter, analyticsProcess.getKey());
					}
					counter++;
				}

				if (listener != null) {
					listener.finishedLoading();
				}
				// Posted after all result handlers of the loop, and invokeLater runs them in
				// order, so the view switches only after every handler has run.
				SwingUtilities.invokeLater(() -> modelWizardPanel.switchToResultViewAfterLoading());
			}).start();
		}
	}

	/**
	 * Performs the process action of the currently selected result panel.
	 *
	 * @return the key of the opened process or null if no process was selected or could not be opened
	 */
	public String openSelectedProcess() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) menuTree.getLastSelectedPathComponent();
		if (node == null) {
			return null;
		}
		if (!node.isLeaf()) {
			// cannot handle groups
			return null;
		}

		ResultTreeEntry nodeEntry = (ResultTreeEntry) node.getUserObject();
		String nodeName = nodeEntry.getKey();
		// Spacers and the comparison views have no process behind them.
		switch (nodeName) {
			case SPACER_KEY:
			case OVERVIEW:
			case ROC_COMPARISON:
				// do nothing
				return null;
			case DATA:
			case STATISTICS:
			case CORRELATIONS:
			case WEIGHTS:
			case TEXTS:
				// general results, statistics open the data process
				AnalyticsProcess analyticsProcess = finishedProcesses.get(nodeName);
				if (nodeName.equals(STATISTICS)) {
					// Statistics have no process of their own and open the data process instead.
					analyticsProcess = finishedProcesses.get(DATA);
				}
				openProcessInDesignView(analyticsProcess);
				return nodeName;
			default:
				// open process of parent node
				ResultTreeEntry parentEntry = (ResultTreeEntry) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
				String parentName = parentEntry.getKey();
				// Model leaves share their model's process, stored under "<model key>.<node
				// name>". The returned value is the model key, not the leaf name.
				analyticsProcess = finishedProcesses.get(parentName + "." + nodeName);
				openProcessInDesignView(analyticsProcess);
				return parentName;
		}
	}

	/**
	 * Opens the design view for the given process.
	 *
	 * @param analyticsProcess
	 * 		the process to open
	 */
	private void openProcessInDesignView(AnalyticsProcess analyticsProcess) {
		RepositoryLocation storedProcessLocation = analyticsProcess.getStoredProcessLocation();
		// A stored location exists for loaded results and takes precedence. Otherwise the
		// in-memory process of the current run is opened.
		if (storedProcessLocation != null) {
			openProcess(storedProcessLocation);
		} else {
			Process rmProcess = analyticsProcess.getProcess();
			if (rmProcess != null) {
				openProcess(rmProcess);
			}
		}
	}

	/**
	 * Exports the currently selected result.
	 *
	 * @return the key of the exported data or null if none was exported
	 */
	public String exportData() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) menuTree.getLastSelectedPathComponent();
		if (node == null) {
			return null;
		}
		if (!node.isLeaf()) {
			// cannot handle groups
			return null;
		}

		ResultTreeEntry nodeEntry = (ResultTreeEntry) node.getUserObject();
		String nodeName = nodeEntry.getKey();
		String completeKey = null;
		switch (nodeName) {
			case OVERVIEW:
				// The overview export is built from the comparison panel's current contents, not
				// from a registered data set.
				ExampleSet exportData = modelComparisonPanel.getCurrentResultsAsExampleSet();
				exportData(exportData,
						processModel.getDataName() + " " + I18N.getGUILabel("model_explorer.wizard_results.comparison.label"));
				return nodeName;
			case DATA:
			case WEIGHTS:
				if (canDataBeExported(nodeName)) {
					exportData = exportableDataSets.get(nodeName);
					if (exportData != null) {
						exportData(exportData, processModel.getDataName() + " " + nodeName);
					}

					return nodeName;
				}
				break;
			case MODEL_WEIGHTS:
			case OUTLIER_DATA:
			case CLUSTER_DATA:
			case PREDICTIONS:
			case PREDICTIONS_CHART:
				// These model leaves fall through to the lookup under "<model key>.<node name>"
				// below.
				break;
			default:
				return null;
		}

		// export data of the model node
		ResultTreeEntry parentEntry = (ResultTreeEntry) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
		String parentName = parentEntry.getKey();
		completeKey = parentName + "." + nodeName;
		if (canDataBeExported(completeKey)) {
			ExampleSet exportData = exportableDataSets.get(completeKey);
			if (exportData != null) {
				String typeName;
				switch (nodeName) {
					case OUTLIER_DATA:
						typeName = I18N.getGUILabel("model_explorer.wizard_results.outliers.label");
						break;
					case CLUSTER_DATA:
						typeName = I18N.getGUILabel("model_explorer.wizard_results.clustered.label");
						break;
					case MODEL_WEIGHTS:
						typeName = I18N.getGUILabel("model_explorer.wizard_results.global_weights.label");
						break;
					default:
						typeName = I18N.getGUILabel("model_explorer.wizard_results.predictions.label");
						break;
				}
				exportData(exportData, processModel.getDataName() + " " + typeName);
			}

			return completeKey;
		}
		// Nothing was exported when no data set was registered for the composed key.
		return null;
	}

	/**
	 * Opens the export dialog for the given example set.
	 *
	 * @param exampleSet
	 * 		the example set to export
	 * @param name
	 * 		the default name for the export
	 */
	private void exportData(ExampleSet exampleSet, String name) {
		ExportDialog exportDialog = new ExportDialog(PluginInitModelSimulator.getMainApplicationFrame(), exampleSet, name, null,
				true);
		exportDialog.setVisible(true);
	}

	/**
	 * Opens the process for the given location.
	 */
	private void openProcess(final RepositoryLocation processLocation) {
		// The process is opened only if close() on the main frame returns true; otherwise nothing
		// happens.
		if (SolreVexGUI.getMainFrame().close()) {
			OpenAction.open(new RepositoryProcessLocation(processLocation), true);
		}
	}

	/**
	 * Opens the given process.
	 */
	private void openProcess(final Process process) {
		if (SolreVexGUI.getMainFrame().close()) {
			// The process is marked as exported from Auto Model before it is handed to the main
			// frame.
			ProcessOriginProcessXMLFilter.setProcessOriginState(process, ProcessOriginProcessXMLFilter.ProcessOriginState.EXPORTED_AUTOMODEL);
			SolreVexGUI.getMainFrame().setProcess(process, true);
		}
	}
}
