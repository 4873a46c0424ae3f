package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.solrevex.belt.table.Table;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.decisiontree.TreeType;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardPanel;
import com.solrevex.extension.interactivity.gui.wizard.components.InteractiveDataViewer;
import com.solrevex.extension.interactivity.gui.wizard.components.TaskListener;
import com.solrevex.extension.interactivity.gui.wizard.components.TaskPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardStepController;
import com.solrevex.extension.interactivity.gui.wizard.step.StepType;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Frontend of the tree type and target step. It shows a loading card until data arrives, then a
 * task choice and a data viewer in which the target column is picked.
 */
public class SelectModelAndTargetStep extends JPanel implements InteractiveWizardFrontendStep {

	public static final String KEY = "select_model_and_target";

	private static final String LOADING_VIEW = "loading";

	private static final String SELECTION_VIEW = "selecting";

	private CardLayout cardLayout;

	private InteractiveDataViewer dataViewer;

	private TaskPanel decisionTreePanel;

	private TaskPanel strategyTreePanel;

	private String currentTargetName = null;

	private TreeType treeType = null;

	private final TaskListener taskTaskListener = new TaskTaskListener();

	private final SelectModelAndTargetStepController controller;

	/**
	 * Constructs a new SelectModelAndTargetStep with the controller responsible for it.
	 * @param controller the controller
	 */
	public SelectModelAndTargetStep(SelectModelAndTargetStepController controller) {
		super();
		this.controller = controller;
		controller.registerForFrontendStep(this);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public InteractiveWizardStepController getController() {
		return controller;
	}

	@Override
	public void initGUI() {
		// task panels
		decisionTreePanel = new TaskPanel(WizardTools.createGUILabel("task.decision_tree.name"),
				WizardTools.createGUILabel("task.decision_tree.description"), taskTaskListener,
				TaskPanel.TaskType.DECISION_TREE, true);
		// The strategy panel is created so taskTypeSelection can toggle it, but only
		// decisionTreePanel is added to the visible layout.
		strategyTreePanel = new TaskPanel(WizardTools.createGUILabel("task.strategy_tree.name"),
				WizardTools.createGUILabel("task.strategy_tree.description"), taskTaskListener,
				TaskPanel.TaskType.STRATEGY_TREE, false);
		// Clicks in the viewer go through handleTargetSelection, so the controller hears of every
		// target change.
		dataViewer = new InteractiveDataViewer(this::handleTargetSelection);
		// main layout
		setBackground(Color.WHITE);
		cardLayout = new CardLayout();
		setLayout(cardLayout);
		// progress indicator layout
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new GridBagLayout());
		progressPanel.setBackground(Color.WHITE);
		// Glue above and below with weighty 1, around a label with weighty 0, keeps the label
		// vertically centred.
		GridBagConstraints progressC = new GridBagConstraints();
		progressC.fill = GridBagConstraints.BOTH;
		progressC.weightx = 0;
		progressC.weighty = 1;
		progressC.anchor = GridBagConstraints.CENTER;
		progressC.insets = new Insets(2, 10, 2, 10);
		progressC.gridwidth = GridBagConstraints.REMAINDER;
		progressPanel.add(Box.createVerticalGlue(), progressC);
		progressC.weighty = 0;
		progressPanel.add(new JLabel(WizardTools.createGUILabelForStep("load_data.label", getKey())), progressC);
		progressC.weighty = 1;
		progressPanel.add(Box.createVerticalGlue(), progressC);
		// The loading card is added first, so CardLayout shows it until dataLoaded switches to the
		// selection card.
		add(progressPanel, LOADING_VIEW);
		// selection layout
		JPanel selectionMainPanel = new JPanel(new BorderLayout());
		selectionMainPanel.setBackground(Color.WHITE);
		add(selectionMainPanel, SELECTION_VIEW);
		JPanel selectionTaskPanel = new JPanel(new BorderLayout());
		selectionTaskPanel.setBackground(Color.WHITE);
		selectionMainPanel.add(selectionTaskPanel, BorderLayout.CENTER);
		JPanel taskPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		taskPanel.setBackground(Color.WHITE);
		taskPanel.add(decisionTreePanel);
		taskPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 10, 4));
		selectionTaskPanel.add(taskPanel, BorderLayout.NORTH);
		selectionTaskPanel.add(dataViewer, BorderLayout.CENTER);
	}

	@Override
	public StepType getStepType() {
		return StepType.INTERMEDIATE_SETTING;
	}

	@Override
	public JPanel getMainPanel() {
		return this;
	}

	/**
	 * Callback method, should be called by the controller when freeing up ressources.
	 */
	void freeResources() {
		// Once the viewer is released, dataLoaded and handleTargetSelection must not run, since
		// both use it.
		dataViewer = null;
	}

	/**
	 * Callback method, should be called by the controller when the data is loaded.
	 * @param tableSupplier supplying the loaded data table or null
	 */
	void dataLoaded(Supplier<Table> tableSupplier) {
		dataViewer.setDataTable(tableSupplier);
		// The supplier is evaluated again here. If it yields null, the loading card stays visible.
		Table table = tableSupplier.get();
		if (table != null) {
			cardLayout.show(this, SELECTION_VIEW);
		}
	}

	/**
	 * Returns the currently selected decison tree type.
	 * @return the currently selected decison tree type
	 */
	TreeType getTreeType() {
		return treeType;
	}

	/**
	 * Returns the currently selected target column name or null if there is no valid selection.
	 * @return the currently selected target column name or null
	 */
	String getCurrentTarget() {
		return currentTargetName;
	}

	/**
	 * Called when the wizard enters this step. Can be used to show the most recent (valid) selection to the user.
	 * @param treeType the decision tree type to show to the user
	 * @param preSelectedTarget the target to show to the user
	 */
	void stepEnter(final TreeType treeType, final String preSelectedTarget) {
		// Each of these calls triggers controller.selectionUpdated, so the stepper buttons follow
		// the restored values.
		taskTypeSelection(treeType);
		handleTargetSelection(preSelectedTarget);
		showTargetSelectionHint();
	}

	/**
	 * Hide data in Step.
	 */
	void hideData() {
		cardLayout.show(this, LOADING_VIEW);
	}

	/**
	 * (De-)select the given target column name.
	 * <p>
	 * Call this method when the target column selection should change.
	 *
	 * @param targetName name of the target column or null
	 */
	private void handleTargetSelection(final String targetName) {
		// Null clears the selection. getCurrentTarget then returns null, and the controller blocks
		// forward navigation.
		currentTargetName = targetName;
		dataViewer.updateTarget(targetName);
		controller.selectionUpdated();
		showTargetSelectionHint();
	}

	/**
	 * Shows the info message asking the user to select a target column.
	 */
	void showTargetSelectionHint() {
		controller.showUserMessage(InteractiveWizardPanel.MessageType.INFO, () -> WizardTools.createGUILabelForStep("target_selection.info", getKey()));
	}

	private class TaskTaskListener implements TaskListener {

		TaskTaskListener() {
		}

		@Override
		public void handleTargetSelection(final TaskPanel.TaskType callbackValue) {
			// Other task types are ignored and leave the current tree type unchanged.
			switch (callbackValue) {
				case DECISION_TREE:
					taskTypeSelection(TreeType.DECISION_TREE);
					break;
				case STRATEGY_TREE:
					taskTypeSelection(TreeType.STRATEGY_TREE);
					break;
				default:
					break;
			}
		}

	}

	private void taskTypeSelection(final TreeType treeType) {
		this.treeType = treeType;
		// The controller is notified before the null check, so clearing the type also refreshes
		// the buttons.
		controller.selectionUpdated();

		if (treeType == null) {
			return;
		}

		switch (treeType) {
			case DECISION_TREE:
				// Choosing the decision tree while it is already selected neither toggles the
				// panels nor logs again.
				if (!decisionTreePanel.isSelected()) {
					decisionTreePanel.setSelected(true);
					strategyTreePanel.setSelected(false);

					UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_DEFINE_TASK, "DECISION_TREE");
				}
				break;
			case STRATEGY_TREE:
				strategyTreePanel.setSelected(true);
				decisionTreePanel.setSelected(false);

				UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_DEFINE_TASK, "STRATEGY_TREE");
				break;
			default:
				break;
		}
	}
}
