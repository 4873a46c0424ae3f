package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Lets the user choose a task and label (optional).
 *
 * A preview of the loaded data is displayed in a JTable.
 */
public class DefineTaskStep extends JPanel {

    /**
     * Keeps exactly one task panel styled as selected and records the choice. A null callback only
     * clears the styles and currentType. It leaves currentLabelName and isTaskValid as they were.
     */
    private class TaskTargetListener implements TargetListener {
        @Override
        public void handleTargetSelection(TaskPanel.TaskType callbackValue) {
            // reset styling on all task panels
            predictPanel.setSelected(false);
            segmentPanel.setSelected(false);
            outliersPanel.setSelected(false);

            // reset current type
            currentType = callbackValue;

            // set the style on the correct panel and open the right UI for supporting that selection
            if (callbackValue != null) {
                switch (callbackValue) {
                    case PREDICT:
                        predictPanel.setSelected(true);

                        // The window opens only when none is showing, so clicking Predict again
                        // does not stack a second window.
                        if (labelSelectionWindow == null) {
                            labelSelectionWindow = new LabelSelectionWindow();
                            // Centers the window on the data viewer, then the next line moves it
                            // up by a fifth of the viewer's height. For example, a 500 px viewer
                            // moves it up 100 px.
                            labelSelectionWindow.setLocationRelativeTo(dataViewer);
                            // Push the window up by a fifth of the data viewer's height
                            labelSelectionWindow.setLocation(labelSelectionWindow.getX(), labelSelectionWindow.getY() - dataViewer.getHeight() / 5);

                            labelSelectionWindow.setVisible(true);
                        }

                        // Predict stays invalid until a label is picked. handleLabelSelection is
                        // what sets the task valid.
                        isTaskValid = false;
                        modelWizardPanel.checkNextEnabled();
                        UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_PREDICT_SELECTED);

                        break;

                    case SEGMENT:
                        // remove any current label state since it doesn't matter
                        currentLabelName = null;

                        segmentPanel.setSelected(true);

                        // remove the label selection window if its displayed
                        if (labelSelectionWindow != null) {
                            labelSelectionWindow.dispose();
                            labelSelectionWindow = null;
                        }

                        // remove the label on the data schema UI
                        dataViewer.updateLabel(null);

                        // Clustering needs no label, so the task is valid as soon as it is chosen.
                        isTaskValid = true;
                        modelWizardPanel.checkNextEnabled();
                        UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_CLUSTERING_SELECTED);

                        break;

                    case OUTLIERS:
                        // remove any current label state since it doesn't matter
                        currentLabelName = null;

                        outliersPanel.setSelected(true);

                        // remove the label selection window if its displayed
                        if (labelSelectionWindow != null) {
                            labelSelectionWindow.dispose();
                            labelSelectionWindow = null;
                        }

                        // remove the label on the data schema UI
                        dataViewer.updateLabel(null);

                        // Outlier detection needs no label either, so the task is valid
                        // immediately.
                        isTaskValid = true;
                        modelWizardPanel.checkNextEnabled();
                        UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_OUTLIER_SELECTED);

                        break;
                }
            }
        }
    }

    private static final long serialVersionUID = -794788691638346289L;

    private static final String LOADING_VIEW = "loading";
    private static final String SELECTION_VIEW = "selecting";

    private static final String INTRO_TEXT = "Do you want to predict a column?  Or find clusters in your data?  Pick your task below.";

    private CardLayout cardLayout;
    private InteractiveDataViewer dataViewer;
    private JLabel introTextLabel;
    private ExampleSet exampleSet;

    private TaskPanel predictPanel;
    private TaskPanel segmentPanel;
    private TaskPanel outliersPanel;

    // state to know which type is currently selected
    private TaskPanel.TaskType currentType = null;

    // holds the label name if selected, null otherwise
    private String currentLabelName = null;

    private LabelSelectionWindow labelSelectionWindow = null;

    private ModelWizardPanel modelWizardPanel;

    private boolean isTaskValid = false;

    private TargetListener taskTargetListener = new TaskTargetListener();

    /**
     * Starts on the loading view. Nothing can be selected until loadExampleSet finishes.
     */
    DefineTaskStep(ModelWizardPanel modelWizardPanel) {
        this.modelWizardPanel = modelWizardPanel;

        initGUI();
    }

    private void initGUI() {

        // Panel to select what kind of task we want to do
        predictPanel = new TaskPanel("Predict", "Want to predict the values of a column?", taskTargetListener, TaskPanel.TaskType.PREDICT);
        segmentPanel = new TaskPanel("Clusters", "Want to identify groups in your data?", taskTargetListener, TaskPanel.TaskType.SEGMENT);
        outliersPanel = new TaskPanel("Outliers", "Want to detect outliers in your data?", taskTargetListener, TaskPanel.TaskType.OUTLIERS);

        // Panel to view the data once selected
        dataViewer = new InteractiveDataViewer();

        // Intro text shown above the task selection
        introTextLabel = new JLabel(INTRO_TEXT);

        // We use a card layout to switch between the loading view and the selection view
        cardLayout = new CardLayout();
        setLayout(cardLayout);

        // loading panel shown while data set is loading
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new GridBagLayout());
        GridBagConstraints progressC = new GridBagConstraints();
        progressC.fill = GridBagConstraints.BOTH;
        progressC.weightx = 0.0;
        progressC.weighty = 0.0;
        progressC.anchor = GridBagConstraints.CENTER;
        progressC.insets = new Insets(2, 10, 2, 10);
        // Glue with weighty 1.0 above and below a label with weighty 0 shares the spare height
        // equally. This centers "Loading Data..." vertically.
        progressC.weighty = 1.0;
        progressC.gridwidth = GridBagConstraints.REMAINDER;
        progressPanel.add(Box.createVerticalGlue(), progressC);
        progressC.weighty = 0.0;
        progressPanel.add(new JLabel("Loading Data..."), progressC);
        progressC.weighty = 1.0;
        progressPanel.add(Box.createVerticalGlue(), progressC);
        add(progressPanel, LOADING_VIEW);

        JPanel selectionMainPanel = new JPanel(new BorderLayout());
        add(selectionMainPanel, SELECTION_VIEW);

        // Intro text for showing the data
        JPanel taskSelectionIntroPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        taskSelectionIntroPanel.add(introTextLabel);
        taskSelectionIntroPanel.setBorder(BorderFactory.createEmptyBorder(8, 4, 12, 4));
        selectionMainPanel.add(taskSelectionIntroPanel, BorderLayout.NORTH);

        JPanel selectionTaskPanel = new JPanel(new BorderLayout());
        selectionMainPanel.add(selectionTaskPanel, BorderLayout.CENTER);

        // create the actual panel selection
        JPanel taskPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        taskPanel.add(predictPanel);
        taskPanel.add(Box.createHorizontalStrut(12));
        taskPanel.add(segmentPanel);
        taskPanel.add(Box.createHorizontalStrut(12));
        taskPanel.add(outliersPanel);
        taskPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 26, 4));
        selectionTaskPanel.add(taskPanel, BorderLayout.NORTH);

        // add the data viewer
        selectionTaskPanel.add(dataViewer, BorderLayout.CENTER);

        // add hook to get label updates
        dataViewer.setDefineTargetStep(this);

        // Dispose the label selection window when this step is hidden
        addComponentListener(new ComponentAdapter() {
            // The label selection window is a separate window. Without this it would stay open
            // after the wizard leaves this step.
            @Override
            public void componentHidden(ComponentEvent e) {
                super.componentHidden(e);
                if (labelSelectionWindow != null) {
                    labelSelectionWindow.dispose();
                    labelSelectionWindow = null;
                }
            }
        });

        // show the loading panel initially
        cardLayout.show(this, LOADING_VIEW);
    }

    /**
     * Sets the current type selection to empty (e.g., none or cleared).
     */
    void resetTaskSelection(){
        // Goes through the listener with null, so only the styles and currentType are cleared.
        taskTargetListener.handleTargetSelection(null); //"clears" the style on all the panels
    }

    /**
     * Updates the UI.
     *
     * @param target the current view
     */
    private void updateTargetUI(String target) {
        cardLayout.show(this, target);
    }

    /**
     * Called to load the initial example set
     */
    void loadExampleSet(String locationString, MultiStepProgressBar progressBar, int targetStep) {

        // initially we show the loading view
        updateTargetUI(LOADING_VIEW);

        // The bar stays indeterminate until the load succeeds. A failed or empty load never calls
        // setCurrentStep, so both the bar and the loading view stay as they are.
        progressBar.startIndeterminateSubprocess(targetStep);

        // not valid currently
        isTaskValid = false;

        // holds the loaded example set together with its name
        class ExampleSetResult {
            final ExampleSet exampleSet;
            final String name;

            ExampleSetResult(ExampleSet exampleSet, String name) {
                this.exampleSet = exampleSet;
                this.name = name;
            }
        }

        // Loading and statistics run off the event thread. All Swing updates happen in done(),
        // which runs on the event thread.
        SwingWorker<ExampleSetResult, Void> dataLoadingWorker = new SwingWorker<ExampleSetResult, Void>() {
            @Override
            protected ExampleSetResult doInBackground() throws Exception {

                // A null location, a missing entry, or an entry that is not an example set all
                // give a null result. In that case done() changes nothing.
                if (locationString != null) {

                    try {
                        RepositoryLocation location = new RepositoryLocation(locationString);
                        Entry entry = location.locateEntry();
                        if (entry instanceof IOObjectEntry) {
                            IOObjectEntry ioObjectEntry = (IOObjectEntry) entry;

                            // load Data
                            if (ExampleSet.class.isAssignableFrom(ioObjectEntry.getObjectClass())) {

                                // Statistics are recalculated here in the background so that the
                                // viewer does not compute them on the event thread.
                                ExampleSet exampleSet = (ExampleSet) ioObjectEntry.retrieveData(null);

                                // make sure stats are calculated
                                exampleSet.recalculateAllAttributeStatistics();

                                String exampleSetName = ioObjectEntry.getName();
                                return new ExampleSetResult(exampleSet, exampleSetName);
                            }
                        }
                    } catch (MalformedRepositoryLocationException | RepositoryException e) {
                        // Only repository errors are caught here. Any other exception reaches
                        // get() wrapped in an ExecutionException.
                        LogService.getRoot().log(Level.SEVERE, "Cannot load example set: " + locationString, e);
                        return null;
                    }
                }

                return null;
            }

            @Override
            protected void done() {
                ExampleSetResult exampleSetResult = null;
                try {
                    // get() rethrows failures from doInBackground. They are logged, and the result
                    // stays null.
                    exampleSetResult = get();
                } catch (InterruptedException | ExecutionException e) {
                    LogService.getRoot().log(Level.SEVERE, "Cannot load example set: " + locationString, e);
                }

                if (exampleSetResult != null) {
                    exampleSet = exampleSetResult.exampleSet;
                    String exampleSetName = exampleSetResult.name;

                    // update the UI Text
                    introTextLabel.setText("You selected the data set '" + exampleSetName +  "'. " + INTRO_TEXT);

                    // Update the data viewer with new data
                    dataViewer.updateLabel(null);
                    // The old highlight is cleared before the new data is shown, so a label name
                    // from a previous data set is not highlighted.
                    dataViewer.setExampleSet(exampleSet);

                    // check if label is preset
                    Attribute label = exampleSet.getAttributes().getLabel();
                    // A label role already present in the data pre-selects Predict and makes the
                    // task valid without any click.
                    if (label != null) {
                        //label was already selected
                        handleLabelSelection(label.getName());
                    }

                    // The view switches only after a successful load, so a failure leaves the
                    // loading view showing.
                    updateTargetUI(SELECTION_VIEW);

                    progressBar.setCurrentStep(targetStep);
                }
            }
        };

        dataLoadingWorker.execute();
    }

    /**
     * Handles label selection
     */
    void handleLabelSelection(String labelName) {
        // Does nothing before data is loaded. It is called both for a preset label and for every
        // column click in the table.
        if (exampleSet != null) {
            Attribute oldLabel = exampleSet.getAttributes().getLabel();
            if (oldLabel != null) {
                // Remove previous label role
                AttributeRole oldLabelRole = exampleSet.getAttributes().getRole(oldLabel);
                // The previous label is turned back into a regular attribute before a new one
                // takes the label role.
                oldLabelRole.changeToRegular();
            }

            // labelName comes from a table column header. A name with no matching attribute leaves
            // the task state unchanged.
            Attribute label = exampleSet.getAttributes().get(labelName);

            if (label != null) {
                currentLabelName = labelName;
                exampleSet.getAttributes().setLabel(label);

                // update the label UI
                dataViewer.updateLabel(labelName);

                // update the task selection
                predictPanel.setSelected(true);
                segmentPanel.setSelected(false);
                outliersPanel.setSelected(false);
                // Selects Predict directly instead of going through the listener. This logs no
                // usage action and opens no label selection window.
                currentType = TaskPanel.TaskType.PREDICT;

                // remove the label selection window if its displayed
                if (labelSelectionWindow != null) {
                    labelSelectionWindow.dispose();
                    labelSelectionWindow = null;
                }

                // A chosen label is what makes the Predict task valid.
                isTaskValid = true;
                modelWizardPanel.checkNextEnabled();
            }
        }
    }

    boolean isTaskValid() {
        return isTaskValid;
    }

    /**
     * @return the current task type, or null if not set
     */
    TaskPanel.TaskType getTargetType() {
        return currentType;
    }

    /**
     * @return the current label name, or null if not set
     */
    String getLabelName() {
        return currentLabelName;
    }

    /**
     * @return the example set, or null if not set
     */
    public ExampleSet getExampleSet() {
        return exampleSet;
    }
}
