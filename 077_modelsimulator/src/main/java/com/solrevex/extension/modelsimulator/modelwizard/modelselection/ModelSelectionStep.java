/*
 * Wizard step panel that lets the user choose which models to build for the data and task held by
 * a ModelWizardProcessModel. updateProcessModel reads the row count, counts the selected columns,
 * writes an intro text and picks a generator for classification, regression, segmentation or
 * outlier tasks. The generator's general panel and model panel are then placed side by side in a
 * scroll pane. updateModelTypes later copies the user's choices back into the process model, and
 * isOneModelSelected reports whether any model is chosen.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.modelwizard.TaskPanel;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ModelSelectionStep extends JPanel {

    private static final long serialVersionUID = -7382933448691367385L;
    /**
     * Row and column caps handed to the individual switches through the generators;
     * Integer.MAX_VALUE is passed where a switch gets no cap from these constants.
     */
    public static final int CORRELATIONS_MAX_ATTRIBUTES = 100;
    public static final int WEIGHTS_MAX_ATTRIBUTES = 500;
    public static final int DECISION_TREE_MAX_EXAMPLES = 100000;
    public static final int RF_MAX_EXAMPLES = 25000;
    public static final int GBT_MAX_EXAMPLES = 25000;
    public static final int GLM_MAX_EXAMPLES = 200000;
    public static final int GLM_MAX_ATTRIBUTES = 500;
    public static final int LR_MAX_EXAMPLES = 100000;
    public static final int LR_MAX_ATTRIBUTES = 500;
    public static final int DEEP_LEARNING_MAX_EXAMPLES = 50000;
    public static final int DEEP_LEARNING_MAX_ATTRIBUTES = 500;
    public static final int XMEANS_MAX_EXAMPLES = 50000;
    public static final int XMEANS_MAX_ATTRIBUTES = 2000;
    public static final int LOF_MAX_EXAMPLES = 5000;
    public static final int LOF_MAX_ATTRIBUTES = 100;

    private JPanel mainPanel;

    private JPanel currentTwoColumnPanel;
    private ExtendedJScrollPane currentTwoColumnPane;

    private JLabel introTextLabel;

    /**
     * Counts from the last updateProcessModel call; numberOfAttributes counts only columns whose
     * selection flag is true, not every column of the example set.
     */
    private int numberOfExamples;
    private int numberOfAttributes;
    private ModelWizardPanel modelWizardPanel;
    /**
     * Replaced by a fresh generator on each update for a recognized task, so switch choices from
     * an earlier pass are not carried over.
     */
    private ModelSwitchPanelGenerator currentGenerator;

    public ModelSelectionStep(ModelWizardPanel modelWizardPanel) {
        this.modelWizardPanel = modelWizardPanel;
        initGUI();
    }

    private void initGUI() {
        mainPanel = new JPanel(new BorderLayout());
        currentTwoColumnPanel = new JPanel(new BorderLayout());
        // The pane made here is not added to mainPanel; addModelSwitchPanels builds and adds the
        // one that is shown.
        currentTwoColumnPane = new ExtendedJScrollPane(currentTwoColumnPanel);
        introTextLabel = new JLabel();

        setLayout(new BorderLayout());
        JPanel introTextPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        introTextPanel.add(introTextLabel);
        introTextPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 18, 8));
        add(introTextPanel, BorderLayout.NORTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(mainPanel, BorderLayout.CENTER);
    }

    private void addModelSwitchPanels() {
        // Removing the old pane first keeps a single scroll pane in mainPanel's center when the
        // task changes.
        if (currentTwoColumnPane != null) {
            mainPanel.remove(currentTwoColumnPane);
        }

        currentTwoColumnPanel = new JPanel(new BorderLayout());
        // General switches go in the left column and model switches fill the rest of the width.
        currentTwoColumnPanel.add(currentGenerator.getGeneralPanel(), BorderLayout.WEST);
        currentTwoColumnPanel.add(currentGenerator.getModelPanel(), BorderLayout.CENTER);
        currentTwoColumnPane = new ExtendedJScrollPane(currentTwoColumnPanel);
        currentTwoColumnPane.setBorder(null);
        mainPanel.add(currentTwoColumnPane, BorderLayout.CENTER);
    }

    void checkNextButtonEnablement() {
        modelWizardPanel.checkNextEnabled();
    }

    /**
     * Only the model panel counts, so ticking just correlations or importance is not a model
     * choice; false before any generator exists.
     */
    public boolean isOneModelSelected() {
        return currentGenerator != null && currentGenerator.getModelPanel().isOneModelSelected();
    }

    private void updateSwitches() {
        if (currentGenerator != null) {
            // Each switch clears its error label and resets its own selection state, which is what
            // makes a fresh panel show its defaults.
            currentGenerator.getGeneralPanel().updateSwitches();
        }
        if (currentGenerator != null) {
            currentGenerator.getModelPanel().updateSwitches();
        }
    }

    public int getNumberOfAttributes() {
        return numberOfAttributes;
    }

    public int getNumberOfExamples() {
        return numberOfExamples;
    }

    public void updateProcessModel(ModelWizardProcessModel processModel) {
        if (processModel == null) {
            return;
        }
        ExampleSet exampleSet = processModel.getExampleSet();
        String labelName = processModel.getLabelName();
        // The label is looked up before the task is known and only used in the PREDICT case, where
        // null means there is no column to predict.
        Attribute label = exampleSet.getAttributes().get(labelName);

        numberOfExamples = exampleSet.size();

        numberOfAttributes = 0;
        for (boolean selected : processModel.getAttributeSelection().values()) {
            if (selected) {
                numberOfAttributes++;
            }
        }

        TaskPanel.TaskType taskType = processModel.getTaskType();

        switch (taskType) {
            case PREDICT:
                if (label != null) {
                    boolean classification;
                    // Example: a numeric label with discretization switched on is treated as
                    // classification, while a numeric label without it goes to regression.
                    classification = label.isNominal() || processModel.isDiscretizeLabel();
                    if (classification) {
                        // Whether a positive class is defined decides if the Logistic Regression
                        // switch is offered.
                        boolean twoClass = processModel.isPositiveClassDefined();

                        introTextLabel.setText("Your data has " + Tools.formatIntegerIfPossible(numberOfExamples, 0, true) + " rows and " + Tools.formatIntegerIfPossible(numberOfAttributes, 0, true) + " columns and you have a classification task.  Now select the model types you want to build.");
                        currentGenerator = new ClassificationSwitchPanelGenerator(this, twoClass);
                        addModelSwitchPanels();
                        updateSwitches();

                    } else {
                        introTextLabel.setText("Your data has " + Tools.formatIntegerIfPossible(numberOfExamples, 0, true) + " rows and " + Tools.formatIntegerIfPossible(numberOfAttributes, 0, true) + " columns and you have a regression task.  Now select the model types you want to build.");
                        currentGenerator = new RegressionSwitchPanelGenerator(this);
                        addModelSwitchPanels();
                        updateSwitches();
                    }
                } else {
                    // In this branch and the default branch no generator is created, so
                    // currentGenerator and the shown panels stay as they were.
                    introTextLabel.setText("It looks like you did not select a column to predict.");
                }

                break;
            case SEGMENT:
                introTextLabel.setText("Your data has " + Tools.formatIntegerIfPossible(numberOfExamples, 0, true) + " rows and " + Tools.formatIntegerIfPossible(numberOfAttributes, 0, true) + " columns and you have a segmentation task.  Now select the model types you want to build.");
                currentGenerator = new ClusteringSwitchPanelGenerator(this);
                addModelSwitchPanels();
                updateSwitches();
                break;
            case OUTLIERS:
                introTextLabel.setText("Your data has " + Tools.formatIntegerIfPossible(numberOfExamples, 0, true) + " rows and " + Tools.formatIntegerIfPossible(numberOfAttributes, 0, true) + " columns and you are looking for outliers.  Now select the outlier detection methods below.");
                currentGenerator = new OutlierSwitchPanelGenerator(this);
                addModelSwitchPanels();
                updateSwitches();
                break;
            default:
                introTextLabel.setText("It looks like you did not define a task.  Please go back and select a data set and a task.");
        }

    }

    public void updateModelTypes(ModelWizardProcessModel processModel) {
        if (currentGenerator != null) {
            // The general panel must go first: its call also sets the model types and parameters
            // to empty, and the model panel's call then overwrites them with the real choices; the
            // reverse order would wipe them.
            currentGenerator.getGeneralPanel().updateModelSettings(processModel);
            currentGenerator.getModelPanel().updateModelSettings(processModel);
        }
    }
}
