/*
 * Builds the wizard page on which the user picks which general analyses and which model types to
 * run for a prediction, segmentation or outlier task, and turns those picks into model names and
 * parameters. The constructor lays out four card views, one per kind of task. Each card has a left
 * column of general analyses and a right column of model switches. The switch listeners show size
 * warnings, enable or grey out dependent settings, log the change and refresh the Next button.
 * updateProcessModel reads the row count, the selected column count and the task, shows the
 * matching card and resets defaults through updateSwitches. updateModelTypes later writes the
 * choices back as an ordered list of model names plus string parameter maps, so updateProcessModel
 * has to run before the user edits switches and before updateModelTypes.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SwitchButton;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The model wizard step in which the model types to build are selected.
 *
 */
class ModelSelectionStep extends JPanel {

	/**
	 * generated serial uid
	 */
	private static final long serialVersionUID = -7382933448691367385L;
	/**
	 * Card keys for mainPanel's CardLayout. Each key is passed once to mainPanel.add in the
	 * constructor and again to cardLayout.show in updateProcessModel, so the two uses must stay
	 * identical. CardLayout.show with an unknown name changes nothing and the old card stays
	 * visible.
	 */
	private static final String REGRESSION_VIEW = "regression"; // NOI18N
	private static final String CLASSIFICATION_VIEW = "classification"; // NOI18N
	private static final String CLUSTERING_VIEW = "clustering"; // NOI18N
	private static final String OUTLIER_VIEW = "outlier"; // NOI18N

	/**
	 * Size limits for the general analyses. Every comparison against these limits uses strict
	 * less-than. With exactly 100 selected columns, correlations start switched off in
	 * updateSwitches and show the long-computation warning if the user turns them on, while 99
	 * columns pass both checks.
	 */
	private static final int CORRELATIONS_MAX_ATTRIBUTES = 100;
	private static final int WEIGHTS_MAX_ATTRIBUTES = 500;
	/**
	 * Row limits for the tree learners, checked only against numberOfExamples; the column count
	 * plays no part for them. For example, 40000 rows pass the decision tree limit of 100000 but
	 * not the random forest limit of 30000, so the forest starts switched off and warns if turned
	 * on.
	 */
	private static final int DECISION_TREE_MAX_EXAMPLES = 100000;
	private static final int RF_MAX_EXAMPLES = 30000;
	private static final int GBT_MAX_EXAMPLES = 50000;
	/**
	 * The GLM pair is checked together, rows and columns both below their limits, and only in the
	 * classification card. The regression GLM switch has no size check and is always selected by
	 * default.
	 */
	private static final int GLM_MAX_EXAMPLES = 200000;
	private static final int GLM_MAX_ATTRIBUTES = 500;
	private static final int LR_MAX_EXAMPLES = 100000;
	private static final int LR_MAX_ATTRIBUTES = 500;
	/**
	 * Deep learning needs fewer than 50000 rows and fewer than 500 columns. Failing either one is
	 * enough to leave it off by default and to show the warning, for example 1000 rows with 600
	 * columns.
	 */
	private static final int DEEP_LEARNING_MAX_EXAMPLES = 50000;
	private static final int DEEP_LEARNING_MAX_ATTRIBUTES = 500;
	/**
	 * Limits for x-Means clustering. k-Means has no limit of its own and is always selected by
	 * default in the segmentation card.
	 */
	private static final int XMEANS_MAX_EXAMPLES = 50000;
	private static final int XMEANS_MAX_ATTRIBUTES = 2000;
	/**
	 * The DENSITY pair gates the warning in the distance-based outlier listener and the default of
	 * the Local Outlier Factors switch in updateSwitches. The LOF pair gates only the warning in
	 * the LOF switch listener. Both pairs hold 5000 rows and 100 columns.
	 */
	private static final int DENSITY_MAX_EXAMPLES = 5000;
	private static final int DENSITY_MAX_ATTRIBUTES = 100;
	private static final int LOF_MAX_EXAMPLES = 5000;
	private static final int LOF_MAX_ATTRIBUTES = 100;

	// The centre panel, which shows different card views depending on the task
	private JPanel mainPanel = new JPanel();
	/**
	 * Installed on mainPanel at the start of the constructor. CardLayout.show throws
	 * IllegalArgumentException when given a container that this instance does not lay out, so
	 * every show call passes mainPanel.
	 */
	private CardLayout cardLayout = new CardLayout();

	// The text label at the top showing some basic information about the data set
	private JLabel introTextLabel = new JLabel();

	// General settings for regression tasks
	private SwitchButton correlationRegressionSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	// General settings for classification tasks
	private SwitchButton correlationClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

	// General settings for segmentation (clustering) tasks
	private SwitchButton correlationClusteringSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

	// General settings for outlier detection tasks
	private SwitchButton correlationOutlierSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

	// General settings for regression tasks
	private SwitchButton weightsRegressionSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	// General settings for classification tasks
	private SwitchButton weightsClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

	// Model selection panel for regression tasks
	private SwitchButton glmRegressionSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	/**
	 * Every switch is created in a field initializer. Field initializers run after JPanel's
	 * constructor, so getBackground() already returns this panel's background when it is passed as
	 * the switch's second colour.
	 */
	private SwitchButton decisionTreeRegressionSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	private SwitchButton rfRegressionSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	private SwitchButton gbtRegressionSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	private SwitchButton deepLearningRegressionSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

	// Labels for warning texts
	private JLabel correlationsRegressionErrorLabel = new JLabel();
	/**
	 * Per-option warning labels. Each holds either an empty string or the long-computation
	 * warning. The constructor colours them once, their switch listeners set the text, and
	 * updateSwitches blanks all of them before it reapplies defaults.
	 */
	private JLabel weightsRegressionErrorLabel = new JLabel();
	private JLabel decisionTreeRegressionErrorLabel = new JLabel();
	private JLabel rfRegressionErrorLabel = new JLabel();
	private JLabel gbtRegressionErrorLabel = new JLabel();
	private JLabel deepLearningRegressionErrorLabel = new JLabel();

	// Model selection panel for classification tasks
	private SwitchButton naiveBayesClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	/**
	 * Classification model switches. updateNextButton ORs them together to decide the Next button
	 * for a classification task, and updateModelTypes reads them in the order they appear on
	 * screen.
	 */
	private SwitchButton decisionTreeClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	private SwitchButton rfClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	private SwitchButton gbtClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	private SwitchButton glmClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	private SwitchButton lrClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	private SwitchButton deepLearningClassificationSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

	/**
	 * The setting labels are fields rather than locals so that both the switch listeners and
	 * updateSwitches can grey them out together with the spinners they describe.
	 */
	private JLabel dtClassificationMaxDepthLabel = new JLabel("Maximal Depth: ");
	private JLabel rfClassificationNoTreesLabel = new JLabel("Number of Trees: ");
	private JLabel rfClassificationMaxDepthLabel = new JLabel("Maximal Depth: ");
	private JLabel gbtClassificationNoTreesLabel = new JLabel("Number of Trees: ");
	private JLabel gbtClassificationMaxDepthLabel = new JLabel("Maximal Depth: ");

	private JLabel dtRegressionMaxDepthLabel = new JLabel("Maximal Depth: ");
	private JLabel rfRegressionNoTreesLabel = new JLabel("Number of Trees: ");
	private JLabel rfRegressionMaxDepthLabel = new JLabel("Maximal Depth: ");
	private JLabel gbtRegressionNoTreesLabel = new JLabel("Number of Trees: ");
	private JLabel gbtRegressionMaxDepthLabel = new JLabel("Maximal Depth: ");

	/**
	 * These labels are enabled and disabled together with both x-Means range spinners whenever the
	 * x-Means switch changes, and updateSwitches greys them when x-Means starts switched off.
	 */
	private JLabel xMeansClusteringMinNoClustersLabel = new JLabel("  Minimal Number of Clusters: ");
	private JLabel xMeansClusteringMaxNoClustersLabel = new JLabel("Maximal Number of Clusters: ");

	// LR is only offered for two-class data, so these parts can be hidden
	private JLabel lrClassificationLabel = new JLabel("Logistic Regression");
	/**
	 * Vertical gap placed above the logistic regression row in place of an ordinary strut.
	 * updateSwitches hides it together with the row for data without a defined positive class, so
	 * no empty 20 pixel gap is left behind.
	 */
	private Component lrSpacerBox = Box.createVerticalStrut(20);
	/**
	 * Row holding the logistic regression switch, its label and its warning. The row is kept as a
	 * field so updateSwitches can hide it as a whole when twoClass is false.
	 */
	private JPanel lrClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

	/**
	 * Warning labels for the classification card. Only the listener of the matching switch and
	 * updateSwitches write their text.
	 */
	private JLabel correlationsClassificationErrorLabel = new JLabel();
	private JLabel weightsClassificationErrorLabel = new JLabel();
	private JLabel decisionTreeClassificationErrorLabel = new JLabel();
	private JLabel rfClassificationErrorLabel = new JLabel();
	private JLabel gbtClassificationErrorLabel = new JLabel();
	private JLabel glmClassificationErrorLabel = new JLabel();
	private JLabel lrClassificationErrorLabel = new JLabel();
	private JLabel deepLearningClassificationErrorLabel = new JLabel();

	// Model selection panel for clustering (segmentation) tasks
	private SwitchButton kMeansClusteringSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	/**
	 * Unlike k-Means, this switch is subject to the XMEANS size limits, both for its default and
	 * for its warning.
	 */
	private SwitchButton xMeansClusteringSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

	private JLabel correlationsClusteringErrorLabel = new JLabel();
	private JLabel xMeansClusteringErrorLabel = new JLabel();

	// Model selection panel for outlier detection tasks
	private SwitchButton distanceOutlierSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());
	/**
	 * The LOF switch has no settings row. Its only effect on updateModelTypes is the "Local
	 * Outlier Factors" name, with no parameter map.
	 */
	private SwitchButton lofOutlierSwitch = new SwitchButton(ChartTools.NORMAL_COLOR, getBackground());

	private JLabel correlationsOutlierErrorLabel = new JLabel();
	private JLabel distanceOutlierErrorLabel = new JLabel();
	private JLabel lofOutlierErrorLabel = new JLabel();

	// Meta information
	private TaskPanel.TaskType taskType;
	/**
	 * classification and twoClass are written only for a prediction task whose label was found.
	 * For other tasks they keep their values from an earlier call. updateNextButton and
	 * updateModelTypes use classification to choose which card's switches to read.
	 */
	private boolean classification;
	private boolean twoClass;
	/**
	 * Read by every size check in the listeners and in updateSwitches. Both stay 0 until
	 * updateProcessModel runs, so before that every threshold passes and no warning appears.
	 * numberOfAttributes counts only the columns marked as selected.
	 */
	private int numberOfExamples;
	private int numberOfAttributes;

	// reference to the containing wizard panel
	private ModelWizardPanel modelWizardPanel;

	// regression decision tree options
	private final JCheckBox dtRegressionAutoOptimize = new JCheckBox("Automatically Optimize", true);
	/**
	 * SpinnerNumberModel takes value, minimum, maximum and step. Depth starts at 20 within 1 to
	 * 100, and updateSwitches sets it back to 20 on every reset. updateModelTypes reads it only
	 * when auto-optimize is unchecked.
	 */
	private final JSpinner dtRegressionMaxDepthSpinner = new JSpinner(new SpinnerNumberModel(20, 1, 100, 1));

	// glm regression regularization options
	private final JCheckBox glmRegressionRegularization = new JCheckBox("Use Regularization", true);
	/**
	 * Starts unchecked and, through the constructor, disabled. p-values are offered only while
	 * regularization is unchecked, which matches updateModelTypes sending p_values=false whenever
	 * regularization is on.
	 */
	private final JCheckBox glmRegressionPValues = new JCheckBox("Calculate p-Values", false);

	// random forest regression options
	private final JCheckBox rfRegressionAutoOptimize = new JCheckBox("Automatically Optimize", true);
	/**
	 * Tree count starts at 20 with a step of 10, so the arrows give 30, 40 and so on up to 500, or
	 * 10 going down. A further step down would pass the minimum of 2, so SpinnerNumberModel
	 * returns no previous value and the spinner stays at 10.
	 */
	private final JSpinner rfRegressionNoTreesSpinner = new JSpinner(new SpinnerNumberModel(20, 2, 500, 10));
	private final JSpinner rfRegressionMaxDepthSpinner = new JSpinner(new SpinnerNumberModel(20, 1, 100, 1));

	// gradient boosted trees regression options
	private final JCheckBox gbtRegressionAutoOptimize = new JCheckBox("Automatically Optimize", true);
	private final JSpinner gbtRegressionNoTreesSpinner = new JSpinner(new SpinnerNumberModel(20, 2, 500, 10));
	private final JSpinner gbtRegressionMaxDepthSpinner = new JSpinner(new SpinnerNumberModel(20, 1, 100, 1));


	// decision tree classification options
	private final JCheckBox dtClassificationAutoOptimize = new JCheckBox("Automatically Optimize", true);
	/**
	 * Same depth settings as the regression tree, held in a separate instance so the regression
	 * and classification cards keep independent values.
	 */
	private final JSpinner dtClassificationMaxDepthSpinner = new JSpinner(new SpinnerNumberModel(20, 1, 100, 1));

	// random forest classification options
	private final JCheckBox rfClassificationAutoOptimize = new JCheckBox("Automatically Optimize", true);
	/**
	 * Forest settings for the classification card. They have the same ranges as the regression
	 * forest and are reset to 20 trees and depth 20 by updateSwitches.
	 */
	private final JSpinner rfClassificationNoTreesSpinner = new JSpinner(new SpinnerNumberModel(20, 2, 500, 10));
	private final JSpinner rfClassificationMaxDepthSpinner = new JSpinner(new SpinnerNumberModel(20, 1, 100, 1));

	// gradient boosted trees classification options
	private final JCheckBox gbtClassificationAutoOptimize = new JCheckBox("Automatically Optimize", true);
	/**
	 * Boosted tree settings for the classification card. They are read by updateModelTypes only
	 * when automatic optimisation is unchecked.
	 */
	private final JSpinner gbtClassificationNoTreesSpinner = new JSpinner(new SpinnerNumberModel(20, 2, 500, 10));
	private final JSpinner gbtClassificationMaxDepthSpinner = new JSpinner(new SpinnerNumberModel(20, 1, 100, 1));

	// glm classification regularization options
	private final JCheckBox glmClassificationRegularization = new JCheckBox("Use Regularization", true);
	/**
	 * Starts unchecked and is disabled in the constructor. It becomes editable only while the
	 * classification GLM switch is on and regularization is unchecked.
	 */
	private final JCheckBox glmClassificationPValues = new JCheckBox("Calculate p-Values", false);


	// clustering options: k-Means and x-Means
	private final JSpinner kMeansClusteringNoClustersSpinner = new JSpinner(new SpinnerNumberModel(2, 2, 50, 1));
	/**
	 * These are starting models only. For a segmentation task, updateSwitches replaces both
	 * x-Means models with ones capped by the row count. The two change listeners in the
	 * constructor keep the minimum at or below the maximum.
	 */
	private final JSpinner xMeansClusteringMinNoClustersSpinner = new JSpinner(new SpinnerNumberModel(2, 2, 100, 1));
	/**
	 * Default upper bound of 20 clusters. updateSwitches lowers it to the row count when there are
	 * fewer than 20 rows.
	 */
	private final JSpinner xMeansClusteringMaxNoClustersSpinner = new JSpinner(new SpinnerNumberModel(20, 2, 100, 1));

	// distance based outlier detection options: percentage of outliers
	private final JSpinner distanceOutliersPercentageOfOutliersSpinner =
			new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));

	/**
	 * Creates a new model selection step.
	 *
	 * @param modelWizardPanel the containing panel
	 */
	ModelSelectionStep(ModelWizardPanel modelWizardPanel) {
		// The wizard panel is used only by updateNextButton, which enables or disables its Next
		// step.
		this.modelWizardPanel = modelWizardPanel;
		// The intro text goes NORTH and the card area goes CENTER, so the cards take all remaining
		// height.
		setLayout(new BorderLayout());
		// pre-set some color for error labels
		correlationsRegressionErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		correlationsClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		correlationsClusteringErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		correlationsOutlierErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		weightsRegressionErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		weightsClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		// This label and the naive Bayes and k-Means warning labels below are locals. No listener
		// or reset writes text to them, so they stay empty.
		JLabel glmRegressionErrorLabel = new JLabel();
		glmRegressionErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		decisionTreeRegressionErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		rfRegressionErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		gbtRegressionErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		deepLearningRegressionErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		JLabel naiveBayesClassificationErrorLabel = new JLabel();
		naiveBayesClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		decisionTreeClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		rfClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		gbtClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		glmClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		lrClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		deepLearningClassificationErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		JLabel kMeansClusteringErrorLabel = new JLabel();
		kMeansClusteringErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		xMeansClusteringErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		distanceOutlierErrorLabel.setForeground(ChartTools.WARNING_COLOR);
		lofOutlierErrorLabel.setForeground(ChartTools.WARNING_COLOR);

		// intro text depending on the selected task and it's parameters
		JPanel introTextPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		introTextPanel.add(introTextLabel);
		// The larger bottom inset of 18 separates the intro sentence from the card area below it.
		introTextPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 18, 8));
		add(introTextPanel, BorderLayout.NORTH);

		// central panel with card layout for different tasks
		mainPanel.setLayout(cardLayout);
		// Regression panel
		final JPanel twoColumnRegressionPanel = new JPanel(new BorderLayout());
		// Each card is wrapped in a borderless scroll pane so that its rows can scroll when the
		// wizard is smaller than the card's preferred size.
		final ExtendedJScrollPane regressionPane = new ExtendedJScrollPane(twoColumnRegressionPanel);
		regressionPane.setBorder(null);
		// updateProcessModel shows this card for prediction tasks whose label is neither nominal
		// nor set to be discretized.
		mainPanel.add(regressionPane, REGRESSION_VIEW);
		// left part
		final JPanel regressionGeneralPanel = new JPanel(new GridBagLayout());
		// A 30 pixel right inset separates the general column from the models column beside it.
		regressionGeneralPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
		twoColumnRegressionPanel.add(regressionGeneralPanel, BorderLayout.WEST);
		// One constraints object is reused for every row of this column. GridBagLayout copies
		// constraints when a component is added, so changing weightx or gridwidth later affects
		// only components added afterwards.
		GridBagConstraints regressionGeneralC = new GridBagConstraints();
		regressionGeneralC.fill = GridBagConstraints.BOTH;
		regressionGeneralC.weightx = 0.0;
		regressionGeneralC.weighty = 0.0;
		regressionGeneralC.anchor = GridBagConstraints.WEST;
		// heading
		JLabel generalRegressionLabel =
				new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">"
						+ "General" + "</h1></html>");
		generalRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		regressionGeneralC.weightx = 0.0;
		// Row pattern used in every column. The content takes a RELATIVE cell with weightx 0, then
		// horizontal glue closes the row with REMAINDER and weightx 1. The glue absorbs the spare
		// width, so the content keeps its preferred width at the left.
		regressionGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		regressionGeneralPanel.add(generalRegressionLabel, regressionGeneralC);
		regressionGeneralC.weightx = 1.0;
		regressionGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		regressionGeneralPanel.add(Box.createHorizontalGlue(), regressionGeneralC);
		// correlations
		JPanel correlationsRegressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		correlationsRegressionPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		correlationsRegressionPanel.add(correlationRegressionSwitch);
		JLabel correlationsRegressionLabel = new JLabel("Correlations between Columns");
		correlationsRegressionLabel.setFont(correlationsRegressionLabel.getFont().deriveFont(Font.BOLD));
		// Clicking the text label flips the switch, so the whole caption is a click target and not
		// just the small switch beside it.
		correlationsRegressionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				correlationRegressionSwitch.setSelected(!correlationRegressionSwitch.isSelected());
			}
		});
		correlationsRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		correlationsRegressionPanel.add(correlationsRegressionLabel);
		correlationsRegressionPanel.add(correlationsRegressionErrorLabel);
		// Warns only when correlations are turned on with 100 or more selected columns: 150
		// columns show the warning, 80 clear it. There is no updateNextButton call, because
		// general analyses never count as a model for the Next button.
		correlationRegressionSwitch.addItemListener(e -> {
			if (correlationRegressionSwitch.isSelected()) {
				if (numberOfAttributes < CORRELATIONS_MAX_ATTRIBUTES) {
					correlationsRegressionErrorLabel.setText("");
				} else {
					correlationsRegressionErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				correlationsRegressionErrorLabel.setText("");
			}
			// Each change is logged as name=state, for example
			// "regression_general_correlations=false" after the user turns the switch off.
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_general_correlations=" + correlationRegressionSwitch.isSelected());
		});
		regressionGeneralC.weightx = 0.0;
		regressionGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		regressionGeneralPanel.add(correlationsRegressionPanel, regressionGeneralC);
		regressionGeneralC.weightx = 1.0;
		regressionGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		regressionGeneralPanel.add(Box.createHorizontalGlue(), regressionGeneralC);
		regressionGeneralC.weightx = 1.0;
		regressionGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		// A 20 pixel strut in its own full-width row spaces the two general options apart.
		regressionGeneralPanel.add(Box.createVerticalStrut(20), regressionGeneralC);
		// weights
		JPanel weightsRegressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		weightsRegressionPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		weightsRegressionPanel.add(weightsRegressionSwitch);
		JLabel weightsRegressionLabel = new JLabel("Importance of Columns");
		weightsRegressionLabel.setFont(weightsRegressionLabel.getFont().deriveFont(Font.BOLD));
		weightsRegressionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				weightsRegressionSwitch.setSelected(!weightsRegressionSwitch.isSelected());
			}
		});
		weightsRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		weightsRegressionPanel.add(weightsRegressionLabel);
		weightsRegressionPanel.add(weightsRegressionErrorLabel);
		// Same rule as correlations, but with the 500 column limit: 499 selected columns are fine
		// and 500 trigger the warning.
		weightsRegressionSwitch.addItemListener(e -> {
			if (weightsRegressionSwitch.isSelected()) {
				if (numberOfAttributes < WEIGHTS_MAX_ATTRIBUTES) {
					weightsRegressionErrorLabel.setText("");
				} else {
					weightsRegressionErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				weightsRegressionErrorLabel.setText("");
			}
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_general_weights=" + weightsRegressionSwitch.isSelected());
		});
		regressionGeneralC.weightx = 0.0;
		regressionGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		regressionGeneralPanel.add(weightsRegressionPanel, regressionGeneralC);
		regressionGeneralC.weightx = 1.0;
		regressionGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		regressionGeneralPanel.add(Box.createHorizontalGlue(), regressionGeneralC);
		regressionGeneralC.weightx = 1.0;
		// The last row gets weighty 1, so the vertical glue takes all extra height and the option
		// rows stay packed at the top instead of spreading down the column.
		regressionGeneralC.weighty = 1.0;
		regressionGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		regressionGeneralPanel.add(Box.createVerticalGlue(), regressionGeneralC);

		// right part
		final JPanel regressionPanel = new JPanel(new GridBagLayout());
		// CENTER lets the models column take all the width left over by the general column on the
		// WEST side.
		twoColumnRegressionPanel.add(regressionPanel, BorderLayout.CENTER);
		GridBagConstraints regressionC = new GridBagConstraints();
		regressionC.fill = GridBagConstraints.BOTH;
		regressionC.weightx = 0.0;
		regressionC.weighty = 0.0;
		regressionC.anchor = GridBagConstraints.WEST;
		// heading
		JLabel modelRegressionLabel =
				new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">"
						+ "Models" + "</h1></html>");
		modelRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(modelRegressionLabel, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		// GLM
		JPanel glmRegressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		glmRegressionPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		glmRegressionPanel.add(glmRegressionSwitch);
		JLabel glmRegressionLabel = new JLabel("Generalized Linear Model (GLM)");
		glmRegressionLabel.setFont(glmRegressionLabel.getFont().deriveFont(Font.BOLD));
		glmRegressionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				glmRegressionSwitch.setSelected(!glmRegressionSwitch.isSelected());
			}
		});
		glmRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		glmRegressionPanel.add(glmRegressionLabel);
		glmRegressionPanel.add(glmRegressionErrorLabel);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(glmRegressionPanel, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		// The GLM options sit in their own grid row directly under the GLM switch row, using the
		// same glue pattern.
		JPanel glmRegressionSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		glmRegressionSettings.add(glmRegressionRegularization);
		glmRegressionSettings.add(Box.createHorizontalStrut(30));
		// Starts disabled because regularization starts checked. The regularization listener and
		// the GLM switch listener keep the rule that p-values are editable only while GLM is on
		// and regularization is off.
		glmRegressionPValues.setEnabled(false);
		glmRegressionSettings.add(glmRegressionPValues);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(glmRegressionSettings, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		// ActionListeners run on user clicks but not on setSelected calls, so the resets in
		// updateSwitches do not pass through here. updateSwitches therefore sets the p-values
		// enabled state itself after resetting regularization.
		glmRegressionRegularization.addActionListener(e -> {
			if (glmRegressionRegularization.isSelected()) {
				glmRegressionPValues.setEnabled(false);
			} else {
				glmRegressionPValues.setEnabled(true);
			}
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_glm_regularization=" + glmRegressionRegularization.isSelected());
		});
		glmRegressionPValues.addActionListener(e -> {
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_glm_pvalues=" + glmRegressionPValues.isSelected());
		});
		// Turning GLM on enables regularization, and enables p-values only while regularization is
		// unchecked. Turning it off greys both. This listener has no size warning for regression
		// GLM.
		glmRegressionSwitch.addItemListener(e -> {
			if (glmRegressionSwitch.isSelected()) {
				glmRegressionRegularization.setEnabled(true);
				if (!glmRegressionRegularization.isSelected()) {
					glmRegressionPValues.setEnabled(true);
				}
			} else {
				glmRegressionRegularization.setEnabled(false);
				glmRegressionPValues.setEnabled(false);
			}
			// Every model switch refreshes Next, so the wizard can move on only while at least one
			// model of the current card is selected.
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_glm=" + glmRegressionSwitch.isSelected());
		});
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createVerticalStrut(20), regressionC);
		// Deep Learning
		JPanel deepLearningRegressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		deepLearningRegressionPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		deepLearningRegressionPanel.add(deepLearningRegressionSwitch);
		JLabel deepLearningRegressionLabel = new JLabel("Deep Learning");
		deepLearningRegressionLabel.setFont(deepLearningRegressionLabel.getFont().deriveFont(Font.BOLD));
		deepLearningRegressionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				deepLearningRegressionSwitch.setSelected(!deepLearningRegressionSwitch.isSelected());
			}
		});
		deepLearningRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		deepLearningRegressionPanel.add(deepLearningRegressionLabel);
		deepLearningRegressionPanel.add(deepLearningRegressionErrorLabel);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(deepLearningRegressionPanel, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		deepLearningRegressionSwitch.addItemListener(e -> {
			if (deepLearningRegressionSwitch.isSelected()) {
				// Both limits must hold. 60000 rows with 20 columns fails the 50000 row limit and
				// warns. 10000 rows with 600 columns fails the 500 column limit and warns as well.
				if (numberOfExamples < DEEP_LEARNING_MAX_EXAMPLES
						&& numberOfAttributes < DEEP_LEARNING_MAX_ATTRIBUTES) {
					deepLearningRegressionErrorLabel.setText("");
				} else {
					deepLearningRegressionErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				deepLearningRegressionErrorLabel.setText("");
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_dl=" + deepLearningRegressionSwitch.isSelected());
		});
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createVerticalStrut(20), regressionC);
		// Decision Tree
		JPanel decisionTreeRegressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		decisionTreeRegressionPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		decisionTreeRegressionPanel.add(decisionTreeRegressionSwitch);
		JLabel decisionTreeRegressionLabel = new JLabel("Decision Tree");
		decisionTreeRegressionLabel.setFont(decisionTreeRegressionLabel.getFont().deriveFont(Font.BOLD));
		decisionTreeRegressionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				decisionTreeRegressionSwitch.setSelected(!decisionTreeRegressionSwitch.isSelected());
			}
		});
		decisionTreeRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		decisionTreeRegressionPanel.add(decisionTreeRegressionLabel);
		decisionTreeRegressionPanel.add(decisionTreeRegressionErrorLabel);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(decisionTreeRegressionPanel, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		// The decision tree settings row holds the auto-optimize box and the depth spinner,
		// separated by a 30 pixel strut.
		JPanel dtRegressionSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dtRegressionSettings.add(dtRegressionAutoOptimize);
		dtRegressionSettings.add(Box.createHorizontalStrut(30));
		dtRegressionSettings.add(dtRegressionMaxDepthLabel);
		dtRegressionSettings.add(dtRegressionMaxDepthSpinner);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(dtRegressionSettings, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		// Unchecking auto-optimize makes max depth editable, and checking it greys the depth out.
		// With auto on, updateModelTypes sends only auto=true and ignores the depth.
		dtRegressionAutoOptimize.addActionListener(e -> {
			dtRegressionMaxDepthLabel.setEnabled(!dtRegressionAutoOptimize.isSelected());
			dtRegressionMaxDepthSpinner.setEnabled(!dtRegressionAutoOptimize.isSelected());
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_dt_automatic=" + dtRegressionAutoOptimize.isSelected());
		});
		// On selection, the listener warns from 100000 rows on, enables auto-optimize and lets the
		// depth controls follow that box. On deselection, all three are greyed so settings of an
		// unused model cannot be edited.
		decisionTreeRegressionSwitch.addItemListener(e -> {
			if (decisionTreeRegressionSwitch.isSelected()) {
				if (numberOfExamples < DECISION_TREE_MAX_EXAMPLES) {
					decisionTreeRegressionErrorLabel.setText("");
				} else {
					decisionTreeRegressionErrorLabel.setText(" - Warning: long computation time on this data!");
				}
				dtRegressionAutoOptimize.setEnabled(true);
				dtRegressionMaxDepthLabel.setEnabled(!dtRegressionAutoOptimize.isSelected());
				dtRegressionMaxDepthSpinner.setEnabled(!dtRegressionAutoOptimize.isSelected());
			} else {
				decisionTreeRegressionErrorLabel.setText("");
				dtRegressionAutoOptimize.setEnabled(false);
				dtRegressionMaxDepthLabel.setEnabled(false);
				dtRegressionMaxDepthSpinner.setEnabled(false);
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_dt=" + decisionTreeRegressionSwitch.isSelected());
		});
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createVerticalStrut(20), regressionC);
		// Random Forest
		JPanel rfRegressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		rfRegressionPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		rfRegressionPanel.add(rfRegressionSwitch);
		JLabel rfRegressionLabel = new JLabel("Random Forest");
		rfRegressionLabel.setFont(rfRegressionLabel.getFont().deriveFont(Font.BOLD));
		rfRegressionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				rfRegressionSwitch.setSelected(!rfRegressionSwitch.isSelected());
			}
		});
		rfRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		rfRegressionPanel.add(rfRegressionLabel);
		rfRegressionPanel.add(rfRegressionErrorLabel);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(rfRegressionPanel, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		// Forest settings hold both a tree count and a depth. Both pairs follow the auto-optimize
		// box, and both are sent only in manual mode.
		JPanel rfRegressionSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		rfRegressionSettings.add(rfRegressionAutoOptimize);
		rfRegressionSettings.add(Box.createHorizontalStrut(30));
		rfRegressionSettings.add(rfRegressionNoTreesLabel);
		rfRegressionSettings.add(rfRegressionNoTreesSpinner);
		rfRegressionSettings.add(Box.createHorizontalStrut(30));
		rfRegressionSettings.add(rfRegressionMaxDepthLabel);
		rfRegressionSettings.add(rfRegressionMaxDepthSpinner);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(rfRegressionSettings, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		// All four forest controls follow the inverse of the auto box. With auto checked, none of
		// the four can be edited.
		rfRegressionAutoOptimize.addActionListener(e -> {
			rfRegressionNoTreesLabel.setEnabled(!rfRegressionAutoOptimize.isSelected());
			rfRegressionNoTreesSpinner.setEnabled(!rfRegressionAutoOptimize.isSelected());
			rfRegressionMaxDepthLabel.setEnabled(!rfRegressionAutoOptimize.isSelected());
			rfRegressionMaxDepthSpinner.setEnabled(!rfRegressionAutoOptimize.isSelected());
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_rf_automatic=" + rfRegressionAutoOptimize.isSelected());
		});
		rfRegressionSwitch.addItemListener(e -> {
			if (rfRegressionSwitch.isSelected()) {
				// The limit is strict: 30000 rows equal the limit and therefore warn, while 29999
				// rows do not.
				if (numberOfExamples < RF_MAX_EXAMPLES) {
					rfRegressionErrorLabel.setText("");
				} else {
					rfRegressionErrorLabel.setText(" - Warning: long computation time on this data!");
				}
				rfRegressionAutoOptimize.setEnabled(true);
				rfRegressionNoTreesLabel.setEnabled(!rfRegressionAutoOptimize.isSelected());
				rfRegressionNoTreesSpinner.setEnabled(!rfRegressionAutoOptimize.isSelected());
				rfRegressionMaxDepthLabel.setEnabled(!rfRegressionAutoOptimize.isSelected());
				rfRegressionMaxDepthSpinner.setEnabled(!rfRegressionAutoOptimize.isSelected());
			} else {
				rfRegressionErrorLabel.setText("");
				rfRegressionAutoOptimize.setEnabled(false);
				rfRegressionNoTreesLabel.setEnabled(false);
				rfRegressionNoTreesSpinner.setEnabled(false);
				rfRegressionMaxDepthLabel.setEnabled(false);
				rfRegressionMaxDepthSpinner.setEnabled(false);
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_rf=" + rfRegressionSwitch.isSelected());
		});
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createVerticalStrut(20), regressionC);
		// Gradient Boosted Trees
		JPanel gbtRegressionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		gbtRegressionPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		gbtRegressionPanel.add(gbtRegressionSwitch);
		JLabel gbtRegressionLabel = new JLabel("Gradient Boosted Trees (XGBoost)");
		gbtRegressionLabel.setFont(gbtRegressionLabel.getFont().deriveFont(Font.BOLD));
		gbtRegressionLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				gbtRegressionSwitch.setSelected(!gbtRegressionSwitch.isSelected());
			}
		});
		gbtRegressionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		gbtRegressionPanel.add(gbtRegressionLabel);
		gbtRegressionPanel.add(gbtRegressionErrorLabel);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(gbtRegressionPanel, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		JPanel gbtRegressionSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		gbtRegressionSettings.add(gbtRegressionAutoOptimize);
		gbtRegressionSettings.add(Box.createHorizontalStrut(30));
		gbtRegressionSettings.add(gbtRegressionNoTreesLabel);
		gbtRegressionSettings.add(gbtRegressionNoTreesSpinner);
		gbtRegressionSettings.add(Box.createHorizontalStrut(30));
		gbtRegressionSettings.add(gbtRegressionMaxDepthLabel);
		gbtRegressionSettings.add(gbtRegressionMaxDepthSpinner);
		regressionC.weightx = 0.0;
		regressionC.gridwidth = GridBagConstraints.RELATIVE;
		regressionPanel.add(gbtRegressionSettings, regressionC);
		regressionC.weightx = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		regressionPanel.add(Box.createHorizontalGlue(), regressionC);
		gbtRegressionAutoOptimize.addActionListener(e -> {
			gbtRegressionNoTreesLabel.setEnabled(!gbtRegressionAutoOptimize.isSelected());
			gbtRegressionNoTreesSpinner.setEnabled(!gbtRegressionAutoOptimize.isSelected());
			gbtRegressionMaxDepthLabel.setEnabled(!gbtRegressionAutoOptimize.isSelected());
			gbtRegressionMaxDepthSpinner.setEnabled(!gbtRegressionAutoOptimize.isSelected());
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_gbt_automatic=" + gbtRegressionAutoOptimize.isSelected());
		});
		// Same scheme as the forest, but with the 50000 row limit for boosted trees.
		gbtRegressionSwitch.addItemListener(e -> {
			if (gbtRegressionSwitch.isSelected()) {
				if (numberOfExamples < GBT_MAX_EXAMPLES) {
					gbtRegressionErrorLabel.setText("");
				} else {
					gbtRegressionErrorLabel.setText(" - Warning: long computation time on this data!");
				}
				gbtRegressionAutoOptimize.setEnabled(true);
				gbtRegressionNoTreesLabel.setEnabled(!gbtRegressionAutoOptimize.isSelected());
				gbtRegressionNoTreesSpinner.setEnabled(!gbtRegressionAutoOptimize.isSelected());
				gbtRegressionMaxDepthLabel.setEnabled(!gbtRegressionAutoOptimize.isSelected());
				gbtRegressionMaxDepthSpinner.setEnabled(!gbtRegressionAutoOptimize.isSelected());
			} else {
				gbtRegressionErrorLabel.setText("");
				gbtRegressionAutoOptimize.setEnabled(false);
				gbtRegressionNoTreesLabel.setEnabled(false);
				gbtRegressionNoTreesSpinner.setEnabled(false);
				gbtRegressionMaxDepthLabel.setEnabled(false);
				gbtRegressionMaxDepthSpinner.setEnabled(false);
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"regression_gbt=" + gbtRegressionSwitch.isSelected());
		});
		regressionC.weightx = 1.0;
		regressionC.weighty = 1.0;
		regressionC.gridwidth = GridBagConstraints.REMAINDER;
		// The final vertical glue with weighty 1 holds all the model rows at the top of the
		// column.
		regressionPanel.add(Box.createVerticalGlue(), regressionC);


		// Classification panel
		final JPanel twoColumnClassificationPanel = new JPanel(new BorderLayout());
		final ExtendedJScrollPane classificationPane = new ExtendedJScrollPane(twoColumnClassificationPanel);
		classificationPane.setBorder(null);
		// updateProcessModel shows this card when the label is nominal or is to be discretized.
		mainPanel.add(classificationPane, CLASSIFICATION_VIEW);
		// left part
		final JPanel classificationGeneralPanel = new JPanel(new GridBagLayout());
		classificationGeneralPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
		twoColumnClassificationPanel.add(classificationGeneralPanel, BorderLayout.WEST);
		GridBagConstraints classificationGeneralC = new GridBagConstraints();
		classificationGeneralC.fill = GridBagConstraints.BOTH;
		classificationGeneralC.weightx = 0.0;
		classificationGeneralC.weighty = 0.0;
		classificationGeneralC.anchor = GridBagConstraints.WEST;
		// heading
		JLabel generalClassificationLabel =
				new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">"
						+ "General" + "</h1></html>");
		generalClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		classificationGeneralC.weightx = 0.0;
		classificationGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		classificationGeneralPanel.add(generalClassificationLabel, classificationGeneralC);
		classificationGeneralC.weightx = 1.0;
		classificationGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		classificationGeneralPanel.add(Box.createHorizontalGlue(), classificationGeneralC);
		// correlations
		JPanel correlationsClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		correlationsClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		correlationsClassificationPanel.add(correlationClassificationSwitch);
		JLabel correlationsClassificationLabel = new JLabel("Correlations between Columns");
		correlationsClassificationLabel.setFont(correlationsClassificationLabel.getFont().deriveFont(Font.BOLD));
		correlationsClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				correlationClassificationSwitch.setSelected(!correlationClassificationSwitch.isSelected());
			}
		});
		correlationsClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		correlationsClassificationPanel.add(correlationsClassificationLabel);
		correlationsClassificationPanel.add(correlationsClassificationErrorLabel);
		// Same 100 column rule as the regression card, logged under the
		// classification_correlations key.
		correlationClassificationSwitch.addItemListener(e -> {
			if (correlationClassificationSwitch.isSelected()) {
				if (numberOfAttributes < CORRELATIONS_MAX_ATTRIBUTES) {
					correlationsClassificationErrorLabel.setText("");
				} else {
					correlationsClassificationErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				correlationsClassificationErrorLabel.setText("");
			}
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_correlations=" + correlationClassificationSwitch.isSelected());
		});
		classificationGeneralC.weightx = 0.0;
		classificationGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		classificationGeneralPanel.add(correlationsClassificationPanel, classificationGeneralC);
		classificationGeneralC.weightx = 1.0;
		classificationGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		classificationGeneralPanel.add(Box.createHorizontalGlue(), classificationGeneralC);
		classificationGeneralC.weightx = 1.0;
		classificationGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		classificationGeneralPanel.add(Box.createVerticalStrut(20), classificationGeneralC);
		// weights
		JPanel weightsClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		weightsClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		weightsClassificationPanel.add(weightsClassificationSwitch);
		JLabel weightsClassificationLabel = new JLabel("Importance of Columns");
		weightsClassificationLabel.setFont(weightsClassificationLabel.getFont().deriveFont(Font.BOLD));
		weightsClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				weightsClassificationSwitch.setSelected(!weightsClassificationSwitch.isSelected());
			}
		});
		weightsClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		weightsClassificationPanel.add(weightsClassificationLabel);
		weightsClassificationPanel.add(weightsClassificationErrorLabel);
		// Same 500 column rule as the regression weights, logged under the classification_weights
		// key.
		weightsClassificationSwitch.addItemListener(e -> {
			if (weightsClassificationSwitch.isSelected()) {
				if (numberOfAttributes < WEIGHTS_MAX_ATTRIBUTES) {
					weightsClassificationErrorLabel.setText("");
				} else {
					weightsClassificationErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				weightsClassificationErrorLabel.setText("");
			}
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_weights=" + weightsClassificationSwitch.isSelected());
		});
		classificationGeneralC.weightx = 0.0;
		classificationGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		classificationGeneralPanel.add(weightsClassificationPanel, classificationGeneralC);
		classificationGeneralC.weightx = 1.0;
		classificationGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		classificationGeneralPanel.add(Box.createHorizontalGlue(), classificationGeneralC);
		classificationGeneralC.weightx = 1.0;
		classificationGeneralC.weighty = 1.0;
		classificationGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		classificationGeneralPanel.add(Box.createVerticalGlue(), classificationGeneralC);

		// right part
		final JPanel classificationPanel = new JPanel(new GridBagLayout());
		twoColumnClassificationPanel.add(classificationPanel, BorderLayout.CENTER);
		GridBagConstraints classificationC = new GridBagConstraints();
		classificationC.fill = GridBagConstraints.BOTH;
		classificationC.weightx = 0.0;
		classificationC.weighty = 0.0;
		classificationC.anchor = GridBagConstraints.WEST;
		// heading
		JLabel modelClassificationLabel =
				new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">"
						+ "Models" + "</h1></html>");
		modelClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(modelClassificationLabel, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		// Naive Bayes
		JPanel naiveBayesClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		naiveBayesClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		naiveBayesClassificationPanel.add(naiveBayesClassificationSwitch);
		JLabel naiveBayesClassificationLabel = new JLabel("Naive Bayes");
		naiveBayesClassificationLabel.setFont(naiveBayesClassificationLabel.getFont().deriveFont(Font.BOLD));
		naiveBayesClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				naiveBayesClassificationSwitch.setSelected(!naiveBayesClassificationSwitch.isSelected());
			}
		});
		naiveBayesClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		naiveBayesClassificationPanel.add(naiveBayesClassificationLabel);
		naiveBayesClassificationPanel.add(naiveBayesClassificationErrorLabel);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(naiveBayesClassificationPanel, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		// Naive Bayes has no size limit. Its listener only refreshes Next and logs the change.
		naiveBayesClassificationSwitch.addItemListener(e -> {
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_nb=" + naiveBayesClassificationSwitch.isSelected());
		});
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createVerticalStrut(20), classificationC);
		// GLM
		JPanel glmClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		glmClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		glmClassificationPanel.add(glmClassificationSwitch);
		JLabel glmClassificationLabel = new JLabel("Generalized Linear Model (GLM)");
		glmClassificationLabel.setFont(glmClassificationLabel.getFont().deriveFont(Font.BOLD));
		glmClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				glmClassificationSwitch.setSelected(!glmClassificationSwitch.isSelected());
			}
		});
		glmClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		glmClassificationPanel.add(glmClassificationLabel);
		glmClassificationPanel.add(glmClassificationErrorLabel);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(glmClassificationPanel, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		JPanel glmClassificationSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		glmClassificationSettings.add(glmClassificationRegularization);
		glmClassificationSettings.add(Box.createHorizontalStrut(30));
		// Disabled at start, mirroring the regression GLM: p-values follow regularization being
		// unchecked.
		glmClassificationPValues.setEnabled(false);
		glmClassificationSettings.add(glmClassificationPValues);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(glmClassificationSettings, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		// Checking regularization disables p-values and unchecking enables them. This can only be
		// clicked while the GLM switch is on, because the switch listener greys the box otherwise.
		glmClassificationRegularization.addActionListener(e -> {
			if (glmClassificationRegularization.isSelected()) {
				glmClassificationPValues.setEnabled(false);
			} else {
				glmClassificationPValues.setEnabled(true);
			}
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_glm_regularization=" + glmClassificationRegularization.isSelected());
		});
		glmClassificationPValues.addActionListener(e -> {
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_glm_pvalues=" + glmClassificationPValues.isSelected());
		});
		// Warns unless both limits hold. 250000 rows with 50 columns fails the 200000 row limit.
		// 1000 rows with exactly 500 columns also warns, because the column check is strict.
		glmClassificationSwitch.addItemListener(e -> {
			if (glmClassificationSwitch.isSelected()) {
				if (numberOfExamples < GLM_MAX_EXAMPLES && numberOfAttributes < GLM_MAX_ATTRIBUTES) {
					glmClassificationErrorLabel.setText("");
				} else {
					glmClassificationErrorLabel.setText(" - Warning: long computation time on this data!");
				}
				glmClassificationRegularization.setEnabled(true);
				if (!glmClassificationRegularization.isSelected()) {
					glmClassificationPValues.setEnabled(true);
				}
			} else {
				glmClassificationErrorLabel.setText("");
				glmClassificationRegularization.setEnabled(false);
				glmClassificationPValues.setEnabled(false);
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_glm=" + glmClassificationSwitch.isSelected());
		});
		// Logistic Regression
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		// The shared lrSpacerBox field is added here instead of a fresh strut, so updateSwitches
		// can hide the gap together with the logistic regression row.
		classificationPanel.add(lrSpacerBox, classificationC);
		lrClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		lrClassificationPanel.add(lrClassificationSwitch);
		// Assigns a new label over the field's first instance before anything is added. From here
		// on the field refers to the label actually shown, which is the one updateSwitches hides
		// or shows.
		lrClassificationLabel = new JLabel("Logistic Regression");
		lrClassificationLabel.setFont(lrClassificationLabel.getFont().deriveFont(Font.BOLD));
		lrClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				lrClassificationSwitch.setSelected(!lrClassificationSwitch.isSelected());
			}
		});
		lrClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		lrClassificationPanel.add(lrClassificationLabel);
		lrClassificationPanel.add(lrClassificationErrorLabel);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(lrClassificationPanel, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		// Logistic regression warns from 100000 rows or 500 columns. The row may be hidden
		// entirely, in which case updateSwitches has already switched it off.
		lrClassificationSwitch.addItemListener(e -> {
			if (lrClassificationSwitch.isSelected()) {
				if (numberOfExamples < LR_MAX_EXAMPLES && numberOfAttributes < LR_MAX_ATTRIBUTES) {
					lrClassificationErrorLabel.setText("");
				} else {
					lrClassificationErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				lrClassificationErrorLabel.setText("");
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_lr=" + lrClassificationSwitch.isSelected());
		});
		// Deep Learning
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createVerticalStrut(20), classificationC);
		JPanel deepLearningClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		deepLearningClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		deepLearningClassificationPanel.add(deepLearningClassificationSwitch);
		JLabel deepLearningClassificationLabel = new JLabel("Deep Learning");
		deepLearningClassificationLabel.setFont(deepLearningClassificationLabel.getFont().deriveFont(Font.BOLD));
		deepLearningClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				deepLearningClassificationSwitch.setSelected(!deepLearningClassificationSwitch.isSelected());
			}
		});
		deepLearningClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		deepLearningClassificationPanel.add(deepLearningClassificationLabel);
		deepLearningClassificationPanel.add(deepLearningClassificationErrorLabel);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(deepLearningClassificationPanel, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		// Same deep learning limits as in the regression card, logged under the classification_dl
		// key.
		deepLearningClassificationSwitch.addItemListener(e -> {
			if (deepLearningClassificationSwitch.isSelected()) {
				if (numberOfExamples < DEEP_LEARNING_MAX_EXAMPLES
						&& numberOfAttributes < DEEP_LEARNING_MAX_ATTRIBUTES) {
					deepLearningClassificationErrorLabel.setText("");
				} else {
					deepLearningClassificationErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				deepLearningClassificationErrorLabel.setText("");
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_dl=" + deepLearningClassificationSwitch.isSelected());
		});
		// Decision Tree
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createVerticalStrut(20), classificationC);
		JPanel decisionTreeClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		decisionTreeClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		decisionTreeClassificationPanel.add(decisionTreeClassificationSwitch);
		JLabel decisionTreeClassificationLabel = new JLabel("Decision Tree");
		decisionTreeClassificationLabel.setFont(decisionTreeClassificationLabel.getFont().deriveFont(Font.BOLD));
		decisionTreeClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				decisionTreeClassificationSwitch.setSelected(!decisionTreeClassificationSwitch.isSelected());
			}
		});
		decisionTreeClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		decisionTreeClassificationPanel.add(decisionTreeClassificationLabel);
		decisionTreeClassificationPanel.add(decisionTreeClassificationErrorLabel);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(decisionTreeClassificationPanel, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		JPanel dtClassificationSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dtClassificationSettings.add(dtClassificationAutoOptimize);
		dtClassificationSettings.add(Box.createHorizontalStrut(30));
		dtClassificationSettings.add(dtClassificationMaxDepthLabel);
		dtClassificationSettings.add(dtClassificationMaxDepthSpinner);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(dtClassificationSettings, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		dtClassificationAutoOptimize.addActionListener(e -> {
			dtClassificationMaxDepthLabel.setEnabled(!dtClassificationAutoOptimize.isSelected());
			dtClassificationMaxDepthSpinner.setEnabled(!dtClassificationAutoOptimize.isSelected());
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_dt_automatic=" + dtClassificationAutoOptimize.isSelected());
		});
		// On selection, warns from 100000 rows and re-enables the auto box with the depth controls
		// following it. On deselection, all settings are greyed and the warning is cleared.
		decisionTreeClassificationSwitch.addItemListener(e -> {
			if (decisionTreeClassificationSwitch.isSelected()) {
				if (numberOfExamples < DECISION_TREE_MAX_EXAMPLES) {
					decisionTreeClassificationErrorLabel.setText("");
				} else {
					decisionTreeClassificationErrorLabel.setText(" - Warning: long computation time on this data!");
				}
				dtClassificationAutoOptimize.setEnabled(true);
				dtClassificationMaxDepthLabel.setEnabled(!dtClassificationAutoOptimize.isSelected());
				dtClassificationMaxDepthSpinner.setEnabled(!dtClassificationAutoOptimize.isSelected());
			} else {
				decisionTreeClassificationErrorLabel.setText("");
				dtClassificationAutoOptimize.setEnabled(false);
				dtClassificationMaxDepthLabel.setEnabled(false);
				dtClassificationMaxDepthSpinner.setEnabled(false);
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_dt=" + decisionTreeClassificationSwitch.isSelected());
		});
		// Random Forest
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createVerticalStrut(20), classificationC);
		JPanel rfClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		rfClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		rfClassificationPanel.add(rfClassificationSwitch);
		JLabel rfClassificationLabel = new JLabel("Random Forest");
		rfClassificationLabel.setFont(rfClassificationLabel.getFont().deriveFont(Font.BOLD));
		rfClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				rfClassificationSwitch.setSelected(!rfClassificationSwitch.isSelected());
			}
		});
		rfClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		rfClassificationPanel.add(rfClassificationLabel);
		rfClassificationPanel.add(rfClassificationErrorLabel);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(rfClassificationPanel, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		JPanel rfClassificationSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		rfClassificationSettings.add(rfClassificationAutoOptimize);
		rfClassificationSettings.add(Box.createHorizontalStrut(30));
		rfClassificationSettings.add(rfClassificationNoTreesLabel);
		rfClassificationSettings.add(rfClassificationNoTreesSpinner);
		rfClassificationSettings.add(Box.createHorizontalStrut(30));
		rfClassificationSettings.add(rfClassificationMaxDepthLabel);
		rfClassificationSettings.add(rfClassificationMaxDepthSpinner);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(rfClassificationSettings, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		rfClassificationAutoOptimize.addActionListener(e -> {
			rfClassificationNoTreesLabel.setEnabled(!rfClassificationAutoOptimize.isSelected());
			rfClassificationNoTreesSpinner.setEnabled(!rfClassificationAutoOptimize.isSelected());
			rfClassificationMaxDepthLabel.setEnabled(!rfClassificationAutoOptimize.isSelected());
			rfClassificationMaxDepthSpinner.setEnabled(!rfClassificationAutoOptimize.isSelected());
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_rf_automatic=" + rfClassificationAutoOptimize.isSelected());
		});
		// The classification forest uses the same 30000 row limit and the same four-control enable
		// rule as the regression forest.
		rfClassificationSwitch.addItemListener(e -> {
			if (rfClassificationSwitch.isSelected()) {
				if (numberOfExamples < RF_MAX_EXAMPLES) {
					rfClassificationErrorLabel.setText("");
				} else {
					rfClassificationErrorLabel.setText(" - Warning: long computation time on this data!");
				}
				rfClassificationAutoOptimize.setEnabled(true);
				rfClassificationNoTreesLabel.setEnabled(!rfClassificationAutoOptimize.isSelected());
				rfClassificationNoTreesSpinner.setEnabled(!rfClassificationAutoOptimize.isSelected());
				rfClassificationMaxDepthLabel.setEnabled(!rfClassificationAutoOptimize.isSelected());
				rfClassificationMaxDepthSpinner.setEnabled(!rfClassificationAutoOptimize.isSelected());
			} else {
				rfClassificationErrorLabel.setText("");
				rfClassificationAutoOptimize.setEnabled(false);
				rfClassificationNoTreesLabel.setEnabled(false);
				rfClassificationNoTreesSpinner.setEnabled(false);
				rfClassificationMaxDepthLabel.setEnabled(false);
				rfClassificationMaxDepthSpinner.setEnabled(false);
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_rf=" + rfClassificationSwitch.isSelected());
		});
		// Gradient Boosted Trees
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createVerticalStrut(20), classificationC);
		JPanel gbtClassificationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		gbtClassificationPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		gbtClassificationPanel.add(gbtClassificationSwitch);
		JLabel gbtClassificationLabel = new JLabel("Gradient Boosted Trees (XGBoost)");
		gbtClassificationLabel.setFont(gbtClassificationLabel.getFont().deriveFont(Font.BOLD));
		gbtClassificationLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				gbtClassificationSwitch.setSelected(!gbtClassificationSwitch.isSelected());
			}
		});
		gbtClassificationLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		gbtClassificationPanel.add(gbtClassificationLabel);
		gbtClassificationPanel.add(gbtClassificationErrorLabel);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(gbtClassificationPanel, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		JPanel gbtClassificationSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		gbtClassificationSettings.add(gbtClassificationAutoOptimize);
		gbtClassificationSettings.add(Box.createHorizontalStrut(30));
		gbtClassificationSettings.add(gbtClassificationNoTreesLabel);
		gbtClassificationSettings.add(gbtClassificationNoTreesSpinner);
		gbtClassificationSettings.add(Box.createHorizontalStrut(30));
		gbtClassificationSettings.add(gbtClassificationMaxDepthLabel);
		gbtClassificationSettings.add(gbtClassificationMaxDepthSpinner);
		classificationC.weightx = 0.0;
		classificationC.gridwidth = GridBagConstraints.RELATIVE;
		classificationPanel.add(gbtClassificationSettings, classificationC);
		classificationC.weightx = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createHorizontalGlue(), classificationC);
		gbtClassificationAutoOptimize.addActionListener(e -> {
			gbtClassificationNoTreesLabel.setEnabled(!gbtClassificationAutoOptimize.isSelected());
			gbtClassificationNoTreesSpinner.setEnabled(!gbtClassificationAutoOptimize.isSelected());
			gbtClassificationMaxDepthLabel.setEnabled(!gbtClassificationAutoOptimize.isSelected());
			gbtClassificationMaxDepthSpinner.setEnabled(!gbtClassificationAutoOptimize.isSelected());
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_gbt_automatic=" + gbtClassificationAutoOptimize.isSelected());
		});
		// The classification boosted trees use the 50000 row limit and grey all settings when
		// switched off.
		gbtClassificationSwitch.addItemListener(e -> {
			if (gbtClassificationSwitch.isSelected()) {
				if (numberOfExamples < GBT_MAX_EXAMPLES) {
					gbtClassificationErrorLabel.setText("");
				} else {
					gbtClassificationErrorLabel.setText(" - Warning: long computation time on this data!");
				}
				gbtClassificationAutoOptimize.setEnabled(true);
				gbtClassificationNoTreesLabel.setEnabled(!gbtClassificationAutoOptimize.isSelected());
				gbtClassificationNoTreesSpinner.setEnabled(!gbtClassificationAutoOptimize.isSelected());
				gbtClassificationMaxDepthLabel.setEnabled(!gbtClassificationAutoOptimize.isSelected());
				gbtClassificationMaxDepthSpinner.setEnabled(!gbtClassificationAutoOptimize.isSelected());
			} else {
				gbtClassificationErrorLabel.setText("");
				gbtClassificationAutoOptimize.setEnabled(false);
				gbtClassificationNoTreesLabel.setEnabled(false);
				gbtClassificationNoTreesSpinner.setEnabled(false);
				gbtClassificationMaxDepthLabel.setEnabled(false);
				gbtClassificationMaxDepthSpinner.setEnabled(false);
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"classification_gbt=" + gbtClassificationSwitch.isSelected());
		});
		classificationC.weightx = 1.0;
		classificationC.weighty = 1.0;
		classificationC.gridwidth = GridBagConstraints.REMAINDER;
		classificationPanel.add(Box.createVerticalGlue(), classificationC);


		// clustering (segmentation) panel
		final JPanel twoColumnClusteringPanel = new JPanel(new BorderLayout());
		final ExtendedJScrollPane clusteringPane = new ExtendedJScrollPane(twoColumnClusteringPanel);
		clusteringPane.setBorder(null);
		// updateProcessModel shows this card for a segmentation task.
		mainPanel.add(clusteringPane, CLUSTERING_VIEW);
		// left part
		final JPanel clusteringGeneralPanel = new JPanel(new GridBagLayout());
		clusteringGeneralPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
		twoColumnClusteringPanel.add(clusteringGeneralPanel, BorderLayout.WEST);
		GridBagConstraints clusteringGeneralC = new GridBagConstraints();
		clusteringGeneralC.fill = GridBagConstraints.BOTH;
		clusteringGeneralC.weightx = 0.0;
		clusteringGeneralC.weighty = 0.0;
		clusteringGeneralC.anchor = GridBagConstraints.WEST;
		// heading
		JLabel generalClusteringLabel =
				new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">"
						+ "General" + "</h1></html>");
		generalClusteringLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		clusteringGeneralC.weightx = 0.0;
		clusteringGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		clusteringGeneralPanel.add(generalClusteringLabel, clusteringGeneralC);
		clusteringGeneralC.weightx = 1.0;
		clusteringGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringGeneralPanel.add(Box.createHorizontalGlue(), clusteringGeneralC);
		// correlations
		JPanel correlationsClusteringPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		correlationsClusteringPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		correlationsClusteringPanel.add(correlationClusteringSwitch);
		JLabel correlationsClusteringLabel = new JLabel("Correlations between Columns");
		correlationsClusteringLabel.setFont(correlationsClusteringLabel.getFont().deriveFont(Font.BOLD));
		correlationsClusteringLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				correlationClusteringSwitch.setSelected(!correlationClusteringSwitch.isSelected());
			}
		});
		correlationsClusteringLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		correlationsClusteringPanel.add(correlationsClusteringLabel);
		correlationsClusteringPanel.add(correlationsClusteringErrorLabel);
		correlationClusteringSwitch.addItemListener(e -> {
			if (correlationClusteringSwitch.isSelected()) {
				if (numberOfAttributes < CORRELATIONS_MAX_ATTRIBUTES) {
					correlationsClusteringErrorLabel.setText("");
				} else {
					correlationsClusteringErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				correlationsClusteringErrorLabel.setText("");
			}
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"clustering_correlations=" + correlationClusteringSwitch.isSelected());
		});
		clusteringGeneralC.weightx = 0.0;
		clusteringGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		clusteringGeneralPanel.add(correlationsClusteringPanel, clusteringGeneralC);
		clusteringGeneralC.weightx = 1.0;
		clusteringGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringGeneralPanel.add(Box.createHorizontalGlue(), clusteringGeneralC);
		// The clustering general column has only the correlations option, so the vertical glue
		// follows it directly and there is no weights row.
		clusteringGeneralC.weightx = 1.0;
		clusteringGeneralC.weighty = 1.0;
		clusteringGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringGeneralPanel.add(Box.createVerticalGlue(), clusteringGeneralC);

		// right part
		final JPanel clusteringPanel = new JPanel(new GridBagLayout());
		twoColumnClusteringPanel.add(clusteringPanel, BorderLayout.CENTER);
		GridBagConstraints clusteringC = new GridBagConstraints();
		clusteringC.fill = GridBagConstraints.BOTH;
		clusteringC.weightx = 0.0;
		clusteringC.weighty = 0.0;
		clusteringC.anchor = GridBagConstraints.WEST;
		// heading
		JLabel modelClusteringLabel =
				new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">"
						+ "Models" + "</h1></html>");
		modelClusteringLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		clusteringC.weightx = 0.0;
		clusteringC.gridwidth = GridBagConstraints.RELATIVE;
		clusteringPanel.add(modelClusteringLabel, clusteringC);
		clusteringC.weightx = 1.0;
		clusteringC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringPanel.add(Box.createHorizontalGlue(), clusteringC);
		// k-Means
		JPanel kMeansClusteringPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		kMeansClusteringPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		kMeansClusteringPanel.add(kMeansClusteringSwitch);
		JLabel kMeansClusteringLabel = new JLabel("k-Means Clustering");
		kMeansClusteringLabel.setFont(kMeansClusteringLabel.getFont().deriveFont(Font.BOLD));
		kMeansClusteringLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				kMeansClusteringSwitch.setSelected(!kMeansClusteringSwitch.isSelected());
			}
		});
		kMeansClusteringLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		kMeansClusteringPanel.add(kMeansClusteringLabel);
		kMeansClusteringPanel.add(kMeansClusteringErrorLabel);
		clusteringC.weightx = 0.0;
		clusteringC.gridwidth = GridBagConstraints.RELATIVE;
		clusteringPanel.add(kMeansClusteringPanel, clusteringC);
		clusteringC.weightx = 1.0;
		clusteringC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringPanel.add(Box.createHorizontalGlue(), clusteringC);
		JPanel kMeansClusteringSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// A local label is enough here, because only the k-Means listener, which captures it,
		// changes its enabled state.
		JLabel kMeansClusteringNoClustersLabel = new JLabel("  Number of Clusters: ");
		kMeansClusteringSettings.add(kMeansClusteringNoClustersLabel);
		kMeansClusteringSettings.add(kMeansClusteringNoClustersSpinner);
		clusteringC.weightx = 0.0;
		clusteringC.gridwidth = GridBagConstraints.RELATIVE;
		clusteringPanel.add(kMeansClusteringSettings, clusteringC);
		clusteringC.weightx = 1.0;
		clusteringC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringPanel.add(Box.createHorizontalGlue(), clusteringC);
		// k-Means has no size check. Its listener only greys or enables the cluster count
		// controls, refreshes Next and logs.
		kMeansClusteringSwitch.addItemListener(e -> {
			kMeansClusteringNoClustersLabel.setEnabled(kMeansClusteringSwitch.isSelected());
			kMeansClusteringNoClustersSpinner.setEnabled(kMeansClusteringSwitch.isSelected());
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"clustering_kmeans=" + kMeansClusteringSwitch.isSelected());
		});
		// x-Means
		clusteringC.weightx = 1.0;
		clusteringC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringPanel.add(Box.createVerticalStrut(20), clusteringC);
		JPanel xMeansClusteringPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		xMeansClusteringPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		xMeansClusteringPanel.add(xMeansClusteringSwitch);
		JLabel xMeansClusteringLabel = new JLabel("x-Means Clustering");
		xMeansClusteringLabel.setFont(xMeansClusteringLabel.getFont().deriveFont(Font.BOLD));
		xMeansClusteringLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				xMeansClusteringSwitch.setSelected(!xMeansClusteringSwitch.isSelected());
			}
		});
		xMeansClusteringLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		xMeansClusteringPanel.add(xMeansClusteringLabel);
		xMeansClusteringPanel.add(xMeansClusteringErrorLabel);
		clusteringC.weightx = 0.0;
		clusteringC.gridwidth = GridBagConstraints.RELATIVE;
		clusteringPanel.add(xMeansClusteringPanel, clusteringC);
		clusteringC.weightx = 1.0;
		clusteringC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringPanel.add(Box.createHorizontalGlue(), clusteringC);
		JPanel xMeansClusteringSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		xMeansClusteringSettings.add(xMeansClusteringMinNoClustersLabel);
		xMeansClusteringSettings.add(xMeansClusteringMinNoClustersSpinner);
		xMeansClusteringSettings.add(Box.createHorizontalStrut(30));
		xMeansClusteringSettings.add(xMeansClusteringMaxNoClustersLabel);
		xMeansClusteringSettings.add(xMeansClusteringMaxNoClustersSpinner);
		// Keeps min ≤ max by raising max. Moving min to 25 while max is 20 sets max to 25. The max
		// listener then sees 25 ≤ 25 and changes nothing, so the two listeners settle after one
		// step.
		xMeansClusteringMinNoClustersSpinner.addChangeListener(e -> {
			int min = (Integer) xMeansClusteringMinNoClustersSpinner.getValue();
			int max = (Integer) xMeansClusteringMaxNoClustersSpinner.getValue();
			if (min > max) {
				xMeansClusteringMaxNoClustersSpinner.setValue(min);
			}
		});
		// Mirror of the min listener: lowering max below min pulls min down. With max 5 and min 8,
		// min becomes 5.
		xMeansClusteringMaxNoClustersSpinner.addChangeListener(e -> {
			int min = (Integer) xMeansClusteringMinNoClustersSpinner.getValue();
			int max = (Integer) xMeansClusteringMaxNoClustersSpinner.getValue();
			if (min > max) {
				xMeansClusteringMinNoClustersSpinner.setValue(max);
			}
		});
		clusteringC.weightx = 0.0;
		clusteringC.gridwidth = GridBagConstraints.RELATIVE;
		clusteringPanel.add(xMeansClusteringSettings, clusteringC);
		clusteringC.weightx = 1.0;
		clusteringC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringPanel.add(Box.createHorizontalGlue(), clusteringC);
		// Warns unless rows are below 50000 and columns below 2000. The four range controls follow
		// the switch state whatever the data size.
		xMeansClusteringSwitch.addItemListener(e -> {
			if (xMeansClusteringSwitch.isSelected()) {
				if (numberOfExamples < XMEANS_MAX_EXAMPLES && numberOfAttributes < XMEANS_MAX_ATTRIBUTES) {
					xMeansClusteringErrorLabel.setText("");
				} else {
					xMeansClusteringErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				xMeansClusteringErrorLabel.setText("");
			}
			xMeansClusteringMinNoClustersLabel.setEnabled(xMeansClusteringSwitch.isSelected());
			xMeansClusteringMinNoClustersSpinner.setEnabled(xMeansClusteringSwitch.isSelected());
			xMeansClusteringMaxNoClustersLabel.setEnabled(xMeansClusteringSwitch.isSelected());
			xMeansClusteringMaxNoClustersSpinner.setEnabled(xMeansClusteringSwitch.isSelected());
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"clustering_xmeans=" + xMeansClusteringSwitch.isSelected());
		});
		clusteringC.weightx = 1.0;
		clusteringC.weighty = 1.0;
		clusteringC.gridwidth = GridBagConstraints.REMAINDER;
		clusteringPanel.add(Box.createVerticalGlue(), clusteringC);


		// outlier detection panel
		final JPanel twoColumnOutlierPanel = new JPanel(new BorderLayout());
		final ExtendedJScrollPane outlierPane = new ExtendedJScrollPane(twoColumnOutlierPanel);
		outlierPane.setBorder(null);
		// updateProcessModel shows this card for an outlier task.
		mainPanel.add(outlierPane, OUTLIER_VIEW);
		// left part
		final JPanel outlierGeneralPanel = new JPanel(new GridBagLayout());
		outlierGeneralPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
		twoColumnOutlierPanel.add(outlierGeneralPanel, BorderLayout.WEST);
		GridBagConstraints outlierGeneralC = new GridBagConstraints();
		outlierGeneralC.fill = GridBagConstraints.BOTH;
		outlierGeneralC.weightx = 0.0;
		outlierGeneralC.weighty = 0.0;
		outlierGeneralC.anchor = GridBagConstraints.WEST;
		// heading
		JLabel generalOutliersLabel =
				new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">"
						+ "General" + "</h1></html>");
		generalOutliersLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		outlierGeneralC.weightx = 0.0;
		outlierGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		outlierGeneralPanel.add(generalOutliersLabel, outlierGeneralC);
		outlierGeneralC.weightx = 1.0;
		outlierGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		outlierGeneralPanel.add(Box.createHorizontalGlue(), outlierGeneralC);
		// correlations
		JPanel correlationsOutlierPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		correlationsOutlierPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		correlationsOutlierPanel.add(correlationOutlierSwitch);
		JLabel correlationsOutliersLabel = new JLabel("Correlations between Columns");
		correlationsOutliersLabel.setFont(correlationsOutliersLabel.getFont().deriveFont(Font.BOLD));
		correlationsOutliersLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				correlationOutlierSwitch.setSelected(!correlationOutlierSwitch.isSelected());
			}
		});
		correlationsOutliersLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		correlationsOutlierPanel.add(correlationsOutliersLabel);
		correlationsOutlierPanel.add(correlationsOutlierErrorLabel);
		correlationOutlierSwitch.addItemListener(e -> {
			if (correlationOutlierSwitch.isSelected()) {
				if (numberOfAttributes < CORRELATIONS_MAX_ATTRIBUTES) {
					correlationsOutlierErrorLabel.setText("");
				} else {
					correlationsOutlierErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				correlationsOutlierErrorLabel.setText("");
			}
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"outlier_correlations=" + correlationOutlierSwitch.isSelected());
		});
		outlierGeneralC.weightx = 0.0;
		outlierGeneralC.gridwidth = GridBagConstraints.RELATIVE;
		outlierGeneralPanel.add(correlationsOutlierPanel, outlierGeneralC);
		outlierGeneralC.weightx = 1.0;
		outlierGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		outlierGeneralPanel.add(Box.createHorizontalGlue(), outlierGeneralC);
		outlierGeneralC.weightx = 1.0;
		outlierGeneralC.weighty = 1.0;
		outlierGeneralC.gridwidth = GridBagConstraints.REMAINDER;
		outlierGeneralPanel.add(Box.createVerticalGlue(), outlierGeneralC);

		// right part
		final JPanel outlierPanel = new JPanel(new GridBagLayout());
		twoColumnOutlierPanel.add(outlierPanel, BorderLayout.CENTER);
		GridBagConstraints outlierC = new GridBagConstraints();
		outlierC.fill = GridBagConstraints.BOTH;
		outlierC.weightx = 0.0;
		outlierC.weighty = 0.0;
		outlierC.anchor = GridBagConstraints.WEST;
		// heading
		JLabel modelOutlierLabel =
				new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">"
						+ "Models" + "</h1></html>");
		modelOutlierLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		outlierC.weightx = 0.0;
		outlierC.gridwidth = GridBagConstraints.RELATIVE;
		outlierPanel.add(modelOutlierLabel, outlierC);
		outlierC.weightx = 1.0;
		outlierC.gridwidth = GridBagConstraints.REMAINDER;
		outlierPanel.add(Box.createHorizontalGlue(), outlierC);
		// Distance-based Outliers
		JPanel distanceOutliersPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		distanceOutliersPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		distanceOutliersPanel.add(distanceOutlierSwitch);
		JLabel distanceOutlierLabel = new JLabel("Distance-based Outlier Detection");
		distanceOutlierLabel.setFont(distanceOutlierLabel.getFont().deriveFont(Font.BOLD));
		distanceOutlierLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				distanceOutlierSwitch.setSelected(!distanceOutlierSwitch.isSelected());
			}
		});
		distanceOutlierLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		distanceOutliersPanel.add(distanceOutlierLabel);
		distanceOutliersPanel.add(distanceOutlierErrorLabel);
		outlierC.weightx = 0.0;
		outlierC.gridwidth = GridBagConstraints.RELATIVE;
		outlierPanel.add(distanceOutliersPanel, outlierC);
		outlierC.weightx = 1.0;
		outlierC.gridwidth = GridBagConstraints.REMAINDER;
		outlierPanel.add(Box.createHorizontalGlue(), outlierC);
		JPanel distanceOutlierSettings = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel distanceOutliersPercentageOfOutliersLabel = new JLabel("  Percentage of Outliers: ");
		distanceOutlierSettings.add(distanceOutliersPercentageOfOutliersLabel);
		distanceOutlierSettings.add(distanceOutliersPercentageOfOutliersSpinner);
		outlierC.weightx = 0.0;
		outlierC.gridwidth = GridBagConstraints.RELATIVE;
		outlierPanel.add(distanceOutlierSettings, outlierC);
		outlierC.weightx = 1.0;
		outlierC.gridwidth = GridBagConstraints.REMAINDER;
		outlierPanel.add(Box.createHorizontalGlue(), outlierC);
		// The distance-based warning uses the DENSITY limits of 5000 rows and 100 columns. The
		// percentage controls are enabled exactly while the switch is on.
		distanceOutlierSwitch.addItemListener(e -> {
			if (distanceOutlierSwitch.isSelected()) {
				if (numberOfExamples < DENSITY_MAX_EXAMPLES && numberOfAttributes < DENSITY_MAX_ATTRIBUTES) {
					distanceOutlierErrorLabel.setText("");
				} else {
					distanceOutlierErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				distanceOutlierErrorLabel.setText("");
			}
			distanceOutliersPercentageOfOutliersLabel.setEnabled(distanceOutlierSwitch.isSelected());
			distanceOutliersPercentageOfOutliersSpinner.setEnabled(distanceOutlierSwitch.isSelected());
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"outlier_distance=" + distanceOutlierSwitch.isSelected());
		});
		// Local Outlier Factors
		outlierC.weightx = 1.0;
		outlierC.gridwidth = GridBagConstraints.REMAINDER;
		outlierPanel.add(Box.createVerticalStrut(20), outlierC);
		JPanel lofOutliersPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		lofOutliersPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		lofOutliersPanel.add(lofOutlierSwitch);
		JLabel lofOutlierLabel = new JLabel("Local Outlier Factors");
		lofOutlierLabel.setFont(lofOutlierLabel.getFont().deriveFont(Font.BOLD));
		lofOutlierLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				lofOutlierSwitch.setSelected(!lofOutlierSwitch.isSelected());
			}
		});
		lofOutlierLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
		lofOutliersPanel.add(lofOutlierLabel);
		lofOutliersPanel.add(lofOutlierErrorLabel);
		outlierC.weightx = 0.0;
		outlierC.gridwidth = GridBagConstraints.RELATIVE;
		outlierPanel.add(lofOutliersPanel, outlierC);
		outlierC.weightx = 1.0;
		outlierC.gridwidth = GridBagConstraints.REMAINDER;
		outlierPanel.add(Box.createHorizontalGlue(), outlierC);
		// LOF warns from 5000 rows or 100 columns. It has no settings to grey out.
		lofOutlierSwitch.addItemListener(e -> {
			if (lofOutlierSwitch.isSelected()) {
				if (numberOfExamples < LOF_MAX_EXAMPLES && numberOfAttributes < LOF_MAX_ATTRIBUTES) {
					lofOutlierErrorLabel.setText("");
				} else {
					lofOutlierErrorLabel.setText(" - Warning: long computation time on this data!");
				}
			} else {
				lofOutlierErrorLabel.setText("");
			}
			updateNextButton();
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_SELECT_MODELS_MODEL_SELECTED,
					"outlier_lof=" + lofOutlierSwitch.isSelected());
		});
		outlierC.weightx = 1.0;
		outlierC.weighty = 1.0;
		outlierC.gridwidth = GridBagConstraints.REMAINDER;
		outlierPanel.add(Box.createVerticalGlue(), outlierC);


		// put padding on mainPanel and add it to this
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The padded card area fills the CENTER of this panel under the intro text.
		add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Enables Next exactly when the current card has at least one model switch on. General
	 * analyses such as correlations and weights are ignored. It reads taskType and classification
	 * as last set by updateProcessModel.
	 */
	private void updateNextButton() {
		// A switch on a null enum throws NullPointerException, so taskType must be set by
		// updateProcessModel before any switch listener calls this method.
		switch (taskType) {
			case PREDICT:
				if (classification) {
					boolean selected = naiveBayesClassificationSwitch.isSelected()
							|| decisionTreeClassificationSwitch.isSelected()
							|| rfClassificationSwitch.isSelected()
							|| gbtClassificationSwitch.isSelected()
							|| glmClassificationSwitch.isSelected()
							|| lrClassificationSwitch.isSelected()
							|| deepLearningClassificationSwitch.isSelected();
					modelWizardPanel.setNextEnabled(selected);
				} else {
					boolean selected = glmRegressionSwitch.isSelected()
							|| decisionTreeRegressionSwitch.isSelected()
							|| rfRegressionSwitch.isSelected()
							|| gbtRegressionSwitch.isSelected()
							|| deepLearningRegressionSwitch.isSelected();
					modelWizardPanel.setNextEnabled(selected);
				}
				break;
			case SEGMENT:
				// A variable declared in one case belongs to the whole switch block, so the
				// OUTLIERS case assigns selected without declaring it again.
				boolean selected = kMeansClusteringSwitch.isSelected() || xMeansClusteringSwitch.isSelected();
				modelWizardPanel.setNextEnabled(selected);
				break;
			case OUTLIERS:
				selected = distanceOutlierSwitch.isSelected() || lofOutlierSwitch.isSelected();
				modelWizardPanel.setNextEnabled(selected);
				break;
			// For any other task type the Next button keeps its current state.
			default:
				// do nothing
		}
	}

	/**
	 * Resets the current card to defaults derived from the row and column counts. It blanks
	 * warnings, switches cheap options on, switches expensive ones off with their settings greyed,
	 * and restores numeric settings to their starting values. It is called only from
	 * updateProcessModel after the counts and task are set.
	 */
	private void updateSwitches() {
		// All warnings are blanked first, so a warning computed for earlier data does not stay on
		// screen once the defaults change.
		weightsRegressionErrorLabel.setText("");
		weightsClassificationErrorLabel.setText("");
		correlationsRegressionErrorLabel.setText("");
		correlationsClassificationErrorLabel.setText("");
		correlationsClusteringErrorLabel.setText("");
		correlationsOutlierErrorLabel.setText("");
		decisionTreeRegressionErrorLabel.setText("");
		decisionTreeClassificationErrorLabel.setText("");
		rfRegressionErrorLabel.setText("");
		rfClassificationErrorLabel.setText("");
		gbtRegressionErrorLabel.setText("");
		gbtClassificationErrorLabel.setText("");
		glmClassificationErrorLabel.setText("");
		lrClassificationErrorLabel.setText("");
		deepLearningRegressionErrorLabel.setText("");
		deepLearningClassificationErrorLabel.setText("");
		xMeansClusteringErrorLabel.setText("");
		distanceOutlierErrorLabel.setText("");
		lofOutlierErrorLabel.setText("");

		// default: check switch on if meta data fulfills requirement which are not too resource hungry
		// turn off correlations if too many attributes (otherwise too long waiting times)
		// turn off deep learning if 50000 or more examples or 500 or more attributes (otherwise too long waiting time)
		switch (taskType) {
			case PREDICT:
				if (classification) {
					// Correlations start on only below 100 selected columns, the same limit their
					// listener warns at.
					if (numberOfAttributes < CORRELATIONS_MAX_ATTRIBUTES) {
						correlationClassificationSwitch.setSelected(true);
					} else {
						correlationClassificationSwitch.setSelected(false);
					}
					if (numberOfAttributes < WEIGHTS_MAX_ATTRIBUTES) {
						weightsClassificationSwitch.setSelected(true);
					} else {
						weightsClassificationSwitch.setSelected(false);
					}
					// Naive Bayes is always selected by default, so a classification card has at
					// least one model on and Next can be enabled.
					naiveBayesClassificationSwitch.setSelected(true);
					// The auto box and depth are reset before the tree switch.
					// JCheckBox.setSelected fires no ActionEvent, so the auto-optimize listener
					// does not run and this line does not change the depth controls' enabled
					// state.
					dtClassificationAutoOptimize.setSelected(true);
					dtClassificationMaxDepthSpinner.setValue(20);
					if (numberOfExamples < DECISION_TREE_MAX_EXAMPLES) {
						decisionTreeClassificationSwitch.setSelected(true);
					} else {
						decisionTreeClassificationSwitch.setSelected(false);
						// When the data is too large, the tree starts off and its three settings
						// are greyed here directly.
						dtClassificationAutoOptimize.setEnabled(false);
						dtClassificationMaxDepthSpinner.setEnabled(false);
						dtClassificationMaxDepthLabel.setEnabled(false);
					}
					// The forest is reset to auto, 20 trees and depth 20. With 30000 or more rows
					// it starts off and all four settings are greyed.
					rfClassificationAutoOptimize.setSelected(true);
					rfClassificationMaxDepthSpinner.setValue(20);
					rfClassificationNoTreesSpinner.setValue(20);
					if (numberOfExamples < RF_MAX_EXAMPLES) {
						rfClassificationSwitch.setSelected(true);
					} else {
						rfClassificationSwitch.setSelected(false);
						rfClassificationAutoOptimize.setEnabled(false);
						rfClassificationMaxDepthSpinner.setEnabled(false);
						rfClassificationMaxDepthLabel.setEnabled(false);
						rfClassificationNoTreesSpinner.setEnabled(false);
						rfClassificationNoTreesLabel.setEnabled(false);
					}
					gbtClassificationAutoOptimize.setSelected(true);
					gbtClassificationMaxDepthSpinner.setValue(20);
					gbtClassificationNoTreesSpinner.setValue(20);
					if (numberOfExamples < GBT_MAX_EXAMPLES) {
						gbtClassificationSwitch.setSelected(true);
					} else {
						gbtClassificationSwitch.setSelected(false);
						gbtClassificationAutoOptimize.setEnabled(false);
						gbtClassificationMaxDepthSpinner.setEnabled(false);
						gbtClassificationMaxDepthLabel.setEnabled(false);
						gbtClassificationNoTreesSpinner.setEnabled(false);
						gbtClassificationNoTreesLabel.setEnabled(false);
					}
					glmClassificationRegularization.setSelected(true);
					glmClassificationPValues.setSelected(false);
					// GLM starts on only below both 200000 rows and 500 columns. Otherwise it
					// starts off with regularization and p-values greyed.
					if (numberOfExamples < GLM_MAX_EXAMPLES && numberOfAttributes < GLM_MAX_ATTRIBUTES) {
						glmClassificationSwitch.setSelected(true);
					} else {
						glmClassificationSwitch.setSelected(false);
						glmClassificationRegularization.setEnabled(false);
						glmClassificationPValues.setEnabled(false);
					}
					// Logistic regression is offered only when twoClass is true. Otherwise it is
					// switched off and its switch, label, row and spacer are hidden, so
					// updateNextButton and updateModelTypes see it as unselected.
					if (!twoClass) {
						lrClassificationSwitch.setSelected(false);
						lrClassificationSwitch.setVisible(false);
						lrClassificationLabel.setVisible(false);
						lrClassificationPanel.setVisible(false);
						lrSpacerBox.setVisible(false);
					} else {
						lrClassificationSwitch.setVisible(true);
						lrClassificationLabel.setVisible(true);
						lrClassificationPanel.setVisible(true);
						lrSpacerBox.setVisible(true);
						// When the row is shown, the default follows the same limits the listener
						// warns at, 100000 rows and 500 columns.
						if (numberOfExamples < LR_MAX_EXAMPLES && numberOfAttributes < LR_MAX_ATTRIBUTES) {
							lrClassificationSwitch.setSelected(true);
						} else {
							lrClassificationSwitch.setSelected(false);
						}
					}
					// Deep learning starts on only below 50000 rows and 500 columns, for example
					// on for 20000 by 100 and off for 80000 by 100.
					if (numberOfExamples < DEEP_LEARNING_MAX_EXAMPLES
							&& numberOfAttributes < DEEP_LEARNING_MAX_ATTRIBUTES) {
						deepLearningClassificationSwitch.setSelected(true);
					} else {
						deepLearningClassificationSwitch.setSelected(false);
					}
				} else {
					// The regression card applies the same correlation and weight defaults as
					// classification, with limits of 100 and 500 columns.
					if (numberOfAttributes < CORRELATIONS_MAX_ATTRIBUTES) {
						correlationRegressionSwitch.setSelected(true);
					} else {
						correlationRegressionSwitch.setSelected(false);
					}
					if (numberOfAttributes < WEIGHTS_MAX_ATTRIBUTES) {
						weightsRegressionSwitch.setSelected(true);
					} else {
						weightsRegressionSwitch.setSelected(false);
					}
					glmRegressionRegularization.setSelected(true);
					glmRegressionPValues.setSelected(false);
					glmRegressionPValues.setEnabled(false);
					// Regression GLM is selected regardless of data size, with regularization on
					// and p-values off and disabled, so a regression card always starts with a
					// model on.
					glmRegressionSwitch.setSelected(true);
					dtRegressionAutoOptimize.setSelected(true);
					dtRegressionMaxDepthSpinner.setValue(20);
					// The regression tree starts on below 100000 rows. Otherwise it starts off
					// with the auto box and depth greyed.
					if (numberOfExamples < DECISION_TREE_MAX_EXAMPLES) {
						decisionTreeRegressionSwitch.setSelected(true);
					} else {
						decisionTreeRegressionSwitch.setSelected(false);
						dtRegressionAutoOptimize.setEnabled(false);
						dtRegressionMaxDepthSpinner.setEnabled(false);
						dtRegressionMaxDepthLabel.setEnabled(false);
					}
					// The regression forest is reset to auto, 20 trees and depth 20, and starts
					// off from 30000 rows with its settings greyed.
					rfRegressionAutoOptimize.setSelected(true);
					rfRegressionMaxDepthSpinner.setValue(20);
					rfRegressionNoTreesSpinner.setValue(20);
					if (numberOfExamples < RF_MAX_EXAMPLES) {
						rfRegressionSwitch.setSelected(true);
					} else {
						rfRegressionSwitch.setSelected(false);
						rfRegressionAutoOptimize.setEnabled(false);
						rfRegressionNoTreesSpinner.setEnabled(false);
						rfRegressionMaxDepthSpinner.setEnabled(false);
						rfRegressionMaxDepthLabel.setEnabled(false);
						rfRegressionNoTreesLabel.setEnabled(false);
					}
					gbtRegressionAutoOptimize.setSelected(true);
					gbtRegressionMaxDepthSpinner.setValue(20);
					gbtRegressionNoTreesSpinner.setValue(20);
					if (numberOfExamples < GBT_MAX_EXAMPLES) {
						gbtRegressionSwitch.setSelected(true);
					} else {
						gbtRegressionSwitch.setSelected(false);
						gbtRegressionAutoOptimize.setEnabled(false);
						gbtRegressionNoTreesSpinner.setEnabled(false);
						gbtRegressionMaxDepthSpinner.setEnabled(false);
						gbtRegressionMaxDepthLabel.setEnabled(false);
						gbtRegressionNoTreesLabel.setEnabled(false);
					}
					// Same deep learning default as classification: on only below 50000 rows and
					// 500 columns.
					if (numberOfExamples < DEEP_LEARNING_MAX_EXAMPLES
							&& numberOfAttributes < DEEP_LEARNING_MAX_ATTRIBUTES) {
						deepLearningRegressionSwitch.setSelected(true);
					} else {
						deepLearningRegressionSwitch.setSelected(false);
					}
				}
				break;
			// Segmentation defaults: correlations below 100 columns, k-Means always on, x-Means
			// within its limits, and cluster spinners bounded by the row count.
			case SEGMENT:
				if (numberOfAttributes < CORRELATIONS_MAX_ATTRIBUTES) {
					correlationClusteringSwitch.setSelected(true);
				} else {
					correlationClusteringSwitch.setSelected(false);
				}
				kMeansClusteringSwitch.setSelected(true);
				// The rebuilt model caps the cluster count at the row count. With 10 rows the
				// range is 2 to 10, and with 1000 rows it stays 2 to 50. SpinnerNumberModel
				// rejects a value outside its bounds with IllegalArgumentException, so this needs
				// at least 2 rows.
				kMeansClusteringNoClustersSpinner.setModel(new SpinnerNumberModel(2, 2,
						Math.min(50, numberOfExamples), 1));
				kMeansClusteringNoClustersSpinner.setValue(2);
				xMeansClusteringMinNoClustersSpinner.setModel(new SpinnerNumberModel(2, 2,
						Math.min(100, numberOfExamples), 1));
				xMeansClusteringMinNoClustersSpinner.setValue(2);
				// Starts at min(20, rows) within 2 to min(100, rows). With 10 rows the value is 10
				// within 2 to 10. With 1000 rows the value is 20 within 2 to 100. With a single
				// row the value 1 is below the minimum 2 and the constructor throws.
				xMeansClusteringMaxNoClustersSpinner.setModel(new SpinnerNumberModel(Math.min(20, numberOfExamples), 2,
						Math.min(100, numberOfExamples), 1));
				xMeansClusteringMaxNoClustersSpinner.setValue(Math.min(20, numberOfExamples));
				// x-Means starts on below 50000 rows and 2000 columns. Otherwise both range
				// spinners and their labels are greyed.
				if (numberOfExamples < XMEANS_MAX_EXAMPLES && numberOfAttributes < XMEANS_MAX_ATTRIBUTES) {
					xMeansClusteringSwitch.setSelected(true);
				} else {
					xMeansClusteringSwitch.setSelected(false);
					xMeansClusteringMinNoClustersSpinner.setEnabled(false);
					xMeansClusteringMinNoClustersLabel.setEnabled(false);
					xMeansClusteringMaxNoClustersSpinner.setEnabled(false);
					xMeansClusteringMaxNoClustersLabel.setEnabled(false);
				}
				break;
			case OUTLIERS:
				if (numberOfAttributes < CORRELATIONS_MAX_ATTRIBUTES) {
					correlationOutlierSwitch.setSelected(true);
				} else {
					correlationOutlierSwitch.setSelected(false);
				}
				// The distance-based method is always selected and reset to 1 percent, so an
				// outlier card always starts with a model on.
				distanceOutlierSwitch.setSelected(true);
				distanceOutliersPercentageOfOutliersSpinner.setValue(1);

				// The LOF default uses the DENSITY limits, so it starts on only below 5000 rows
				// and 100 columns.
				if (numberOfExamples < DENSITY_MAX_EXAMPLES && numberOfAttributes < DENSITY_MAX_ATTRIBUTES) {
					lofOutlierSwitch.setSelected(true);
				} else {
					lofOutlierSwitch.setSelected(false);
				}
				break;
			default:
				// do nothing
		}
	}

	/**
	 * Copies facts from the process model into the cached fields, writes the intro sentence, shows
	 * the matching card and resets its defaults. A null process model leaves every field and
	 * control unchanged.
	 */
	void updateProcessModel(ModelWizardProcessModel processModel) {
		if (processModel != null) {
			ExampleSet exampleSet = processModel.getExampleSet();
			String labelName = processModel.getLabelName();
			// Looks up the label column by name. A null result is handled only in the prediction
			// branch, which then reports that no column to predict was chosen.
			Attribute label = exampleSet.getAttributes().get(labelName);
			numberOfExamples = exampleSet.size();
			// Counts only the entries marked true in the attribute selection. For example,
			// {a=true, b=false, c=true} gives 2.
			numberOfAttributes = 0;
			for (boolean selected : processModel.getAttributeSelection().values()) {
				if (selected) {
					numberOfAttributes++;
				}
			}
			// Stored before the switch because updateNextButton and updateSwitches read it from
			// the field afterwards.
			taskType = processModel.getTaskType();
			switch (taskType) {
				case PREDICT:
					if (label != null) {
						// A numeric label that is set to be discretized also counts as
						// classification and gets the classification card.
						classification = label.isNominal() || processModel.isDiscretizeLabel();
						if (classification) {
							// twoClass comes from whether a positive class is defined, not from
							// counting the label's values. It controls whether logistic regression
							// is offered.
							twoClass = processModel.isPositiveClassDefined();
							introTextLabel.setText("Your data has "
									+ Tools.formatIntegerIfPossible(numberOfExamples, 0, true)
									+ " rows and "
									+ Tools.formatIntegerIfPossible(numberOfAttributes, 0, true)
									+ " columns and you have a classification task.  "
									+ "Now select the model types you want to build.");
							// The card is shown first and the defaults are applied afterwards.
							// updateSwitches works on the switches of the task just set.
							cardLayout.show(mainPanel, CLASSIFICATION_VIEW);
							updateSwitches();
						} else {
							introTextLabel.setText("Your data has "
									+ Tools.formatIntegerIfPossible(numberOfExamples, 0, true)
									+ " rows and "
									+ Tools.formatIntegerIfPossible(numberOfAttributes, 0, true)
									+ " columns and you have a regression task.  "
									+ "Now select the model types you want to build.");
							cardLayout.show(mainPanel, REGRESSION_VIEW);
							updateSwitches();
						}
					} else {
						// Without a label no card is shown and no reset runs, so the previously
						// shown card keeps its switches as they were.
						introTextLabel.setText("It looks like you did not select a column to predict.");
					}
					break;
				case SEGMENT:
					introTextLabel.setText("Your data has "
							+ Tools.formatIntegerIfPossible(numberOfExamples, 0, true)
							+ " rows and "
							+ Tools.formatIntegerIfPossible(numberOfAttributes, 0, true)
							+ " columns and you have a segmentation task.  "
							+ "Now select the model types you want to build.");
					cardLayout.show(mainPanel, CLUSTERING_VIEW);
					updateSwitches();
					break;
				case OUTLIERS:
					introTextLabel.setText("Your data has "
							+ Tools.formatIntegerIfPossible(numberOfExamples, 0, true)
							+ " rows and "
							+ Tools.formatIntegerIfPossible(numberOfAttributes, 0, true)
							+ " columns and you are looking for outliers.  "
							+ "Now select the outlier detection methods below.");
					cardLayout.show(mainPanel, OUTLIER_VIEW);
					updateSwitches();
					break;
				// For any other task type only the message changes. The card and switches stay as
				// they were.
				default:
					introTextLabel.setText("It looks like you did not define a task.  "
							+ "Please go back and select a data set and a task.");
			}
		}
	}

	/**
	 * Collects the selected models in on-screen order, together with a parameter map for each
	 * model that has settings, and hands both to the process model. It also passes on the
	 * correlation and weight flags of the current card.
	 */
	void updateModelTypes(ModelWizardProcessModel processModel) {
		List<String> modelTypes = new LinkedList<>();
		Map<String, Map<String, String>> modelParameters = new HashMap<>();
		// taskType is re-read here, but classification still comes from the last
		// updateProcessModel call, which is why that call must come first.
		taskType = processModel.getTaskType();
		switch (taskType) {
			case PREDICT:
				if (classification) {
					// The general analyses become process flags rather than model types.
					processModel.setCalculateCorrelations(correlationClassificationSwitch.isSelected());
					processModel.setCalculateWeights(weightsClassificationSwitch.isSelected());
					// Naive Bayes, logistic regression and deep learning add only their name and
					// get no entry in modelParameters.
					if (naiveBayesClassificationSwitch.isSelected()) {
						modelTypes.add("Naive Bayes");
					}
					if (glmClassificationSwitch.isSelected()) {
						modelTypes.add("Generalized Linear Model");
						Map<String, String> parameters = new HashMap<>();
						// With regularization on, p_values is always "false", whatever the
						// disabled box shows. With regularization off and p-values checked, the
						// map is {regularization=false, p_values=true}.
						if (glmClassificationRegularization.isSelected()) {
							parameters.put("regularization", "true");
							parameters.put("p_values", "false");
						} else {
							parameters.put("regularization", "false");
							if (glmClassificationPValues.isSelected()) {
								parameters.put("p_values", "true");
							} else {
								parameters.put("p_values", "false");
							}
						}
						modelParameters.put("Generalized Linear Model", parameters);
					}
					if (lrClassificationSwitch.isSelected()) {
						modelTypes.add("Logistic Regression");
					}
					if (deepLearningClassificationSwitch.isSelected()) {
						modelTypes.add("Deep Learning");
					}
					if (decisionTreeClassificationSwitch.isSelected()) {
						modelTypes.add("Decision Tree");
						Map<String, String> parameters = new HashMap<>();
						// In auto mode the map holds only auto=true. In manual mode the depth is
						// added, for example auto off with depth 12 gives {auto=false,
						// max_depth=12}.
						if (dtClassificationAutoOptimize.isSelected()) {
							parameters.put("auto", "true");
						} else {
							parameters.put("auto", "false");
							// Appending "" turns the spinner's Integer into its decimal text, for
							// example "12".
							parameters.put("max_depth", dtClassificationMaxDepthSpinner.getValue() + "");
						}
						modelParameters.put("Decision Tree", parameters);
					}
					if (rfClassificationSwitch.isSelected()) {
						modelTypes.add("Random Forest");
						Map<String, String> parameters = new HashMap<>();
						if (rfClassificationAutoOptimize.isSelected()) {
							parameters.put("auto", "true");
						} else {
							parameters.put("auto", "false");
							// In manual mode the map has three keys, for example {auto=false,
							// no_trees=40, max_depth=8}.
							parameters.put("no_trees", rfClassificationNoTreesSpinner.getValue() + "");
							parameters.put("max_depth", rfClassificationMaxDepthSpinner.getValue() + "");
						}
						modelParameters.put("Random Forest", parameters);
					}
					if (gbtClassificationSwitch.isSelected()) {
						modelTypes.add("Gradient Boosted Trees");
						Map<String, String> parameters = new HashMap<>();
						if (gbtClassificationAutoOptimize.isSelected()) {
							parameters.put("auto", "true");
						} else {
							parameters.put("auto", "false");
							parameters.put("no_trees", gbtClassificationNoTreesSpinner.getValue() + "");
							parameters.put("max_depth", gbtClassificationMaxDepthSpinner.getValue() + "");
						}
						modelParameters.put("Gradient Boosted Trees", parameters);
					}
				} else {
					// For regression the flags come from the regression card's general switches.
					processModel.setCalculateCorrelations(correlationRegressionSwitch.isSelected());
					processModel.setCalculateWeights(weightsRegressionSwitch.isSelected());
					if (glmRegressionSwitch.isSelected()) {
						modelTypes.add("Generalized Linear Model");
						Map<String, String> parameters = new HashMap<>();
						if (glmRegressionRegularization.isSelected()) {
							parameters.put("regularization", "true");
							parameters.put("p_values", "false");
						} else {
							parameters.put("regularization", "false");
							if (glmRegressionPValues.isSelected()) {
								parameters.put("p_values", "true");
							} else {
								parameters.put("p_values", "false");
							}
						}
						modelParameters.put("Generalized Linear Model", parameters);
					}
					if (deepLearningRegressionSwitch.isSelected()) {
						modelTypes.add("Deep Learning");
					}
					if (decisionTreeRegressionSwitch.isSelected()) {
						modelTypes.add("Decision Tree");
						Map<String, String> parameters = new HashMap<>();
						if (dtRegressionAutoOptimize.isSelected()) {
							parameters.put("auto", "true");
						} else {
							parameters.put("auto", "false");
							parameters.put("max_depth", dtRegressionMaxDepthSpinner.getValue() + "");
						}
						modelParameters.put("Decision Tree", parameters);
					}
					if (rfRegressionSwitch.isSelected()) {
						modelTypes.add("Random Forest");
						Map<String, String> parameters = new HashMap<>();
						if (rfRegressionAutoOptimize.isSelected()) {
							parameters.put("auto", "true");
						} else {
							parameters.put("auto", "false");
							// Same three keys as the classification forest, but read from the
							// regression spinners.
							parameters.put("no_trees", rfRegressionNoTreesSpinner.getValue() + "");
							parameters.put("max_depth", rfRegressionMaxDepthSpinner.getValue() + "");
						}
						modelParameters.put("Random Forest", parameters);
					}
					if (gbtRegressionSwitch.isSelected()) {
						modelTypes.add("Gradient Boosted Trees");
						Map<String, String> parameters = new HashMap<>();
						if (gbtRegressionAutoOptimize.isSelected()) {
							parameters.put("auto", "true");
						} else {
							parameters.put("auto", "false");
							// Boosted tree parameters use the same keys as the forest, no_trees
							// and max_depth, so both share one format.
							parameters.put("no_trees", gbtRegressionNoTreesSpinner.getValue() + "");
							parameters.put("max_depth", gbtRegressionMaxDepthSpinner.getValue() + "");
						}
						modelParameters.put("Gradient Boosted Trees", parameters);
					}
				}
				break;
			case SEGMENT:
				// Only correlations apply to segmentation. setCalculateWeights is not called for
				// this task.
				processModel.setCalculateCorrelations(correlationClusteringSwitch.isSelected());
				if (kMeansClusteringSwitch.isSelected()) {
					modelTypes.add("k-Means");
					Map<String, String> parameters = new HashMap<>();
					// k-Means sends its cluster count under the key "segments", for example "5".
					parameters.put("segments", kMeansClusteringNoClustersSpinner.getValue() + "");
					modelParameters.put("k-Means", parameters);
				}
				if (xMeansClusteringSwitch.isSelected()) {
					modelTypes.add("x-Means");
					Map<String, String> parameters = new HashMap<>();
					// The x-Means keys contain a space, "min segments" and "max segments". The
					// spinner listeners keep min ≤ max in the values sent.
					parameters.put("min segments", xMeansClusteringMinNoClustersSpinner.getValue() + "");
					parameters.put("max segments", xMeansClusteringMaxNoClustersSpinner.getValue() + "");
					modelParameters.put("x-Means", parameters);
				}
				break;
			case OUTLIERS:
				processModel.setCalculateCorrelations(correlationOutlierSwitch.isSelected());
				if (distanceOutlierSwitch.isSelected()) {
					modelTypes.add("Distance-based Outliers");
					Map<String, String> parameters = new HashMap<>();
					// The outlier share is sent as a whole percent between 1 and 100, for example
					// "1" by default.
					parameters.put("percentage",
							distanceOutliersPercentageOfOutliersSpinner.getValue() + "");
					modelParameters.put("Distance-based Outliers", parameters);

				}
				// Local Outlier Factors adds only its name and no parameter map.
				if (lofOutlierSwitch.isSelected()) {
					modelTypes.add("Local Outlier Factors");
				}
				break;
			// For any other task type, nothing is added and both collections stay empty.
			default:
				// do nothing
		}
		// Both collections are passed even when empty, for example when no model switch of the
		// current card is on.
		processModel.setModelTypes(modelTypes);
		processModel.setModelParameters(modelParameters);
	}

}
