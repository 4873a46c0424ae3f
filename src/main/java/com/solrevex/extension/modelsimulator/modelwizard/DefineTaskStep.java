package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.belt.BeltConversionTools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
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

/**
 * UI container for the target selection GUI
 *
 */
public class DefineTaskStep extends JPanel {

	private static final long serialVersionUID = -794788691638346289L;
	private static final String LOADING_VIEW = "loading";
	private static final String SELECTION_VIEW = "selecting";

	/** listener class for the task type panels */
	private class TaskTaskListener implements TargetListener {

		@Override
		public void handleTargetSelection(TaskPanel.TaskType callbackValue) {
			// Deselect all three first, so exactly one stays selected afterwards, or none when the
			// callback value is null.
			predictPanel.setSelected(false);
			segmentPanel.setSelected(false);
			outliersPanel.setSelected(false);

			// A null value only clears the panels and the type. isTaskValid, the label name and
			// any open label window are left as they are.
			currentType = callbackValue;
			if (callbackValue != null) {
				switch (callbackValue) {
					case PREDICT:
						predictPanel.setSelected(true);
						// The hint window is created only once. Selecting predict again while it
						// is open does not stack a second one.
						if (labelSelectionWindow == null) {
							labelSelectionWindow = new LabelSelectionWindow();
							// Centre the window on the data viewer, then lift it by a fifth of the
							// viewer height. A 500 px viewer puts it 100 px above centre.
							labelSelectionWindow.setLocationRelativeTo(dataViewer);
							labelSelectionWindow.setLocation(labelSelectionWindow.getX(),
									labelSelectionWindow.getY() - dataViewer.getHeight() / 5);
							labelSelectionWindow.setVisible(true);
						}

						// Prediction stays invalid until a label is chosen through
						// handleLabelSelection. checkButtons runs after the flag changes so the
						// buttons read the new value.
						isTaskValid = false;
						modelWizardPanel.checkButtons();

						UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_PREDICT_SELECTED);

						break;
					case SEGMENT:
						// Segmentation needs no label. Drop the name, close the hint window and
						// clear the viewer's label marking.
						currentLabelName = null;
						segmentPanel.setSelected(true);
						if (labelSelectionWindow != null) {
							labelSelectionWindow.dispose();
							labelSelectionWindow = null;
						}
						dataViewer.updateLabel(null);

						isTaskValid = true;
						modelWizardPanel.checkButtons();

						UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_CLUSTERING_SELECTED);

						break;
					case OUTLIERS:
						// Same handling as segmentation. Outlier detection needs no label either.
						currentLabelName = null;
						outliersPanel.setSelected(true);
						if (labelSelectionWindow != null) {
							labelSelectionWindow.dispose();
							labelSelectionWindow = null;
						}
						dataViewer.updateLabel(null);

						isTaskValid = true;
						modelWizardPanel.checkButtons();

						UsageStatistics.logAutoModelAction(UsageStatistics.AM_DEFINE_TASK_OUTLIER_SELECTED);

						break;
				}
			}
		}
	}

	/** name of the currently loaded example set */
	private String dataName;
	/** the currently loaded example set */
	private ExampleSet exampleSet;
	/** takes care of the layout switches */
	private CardLayout cardLayout;
	/** the data viewer with the elements to select the target */
	private InteractiveDataViewer dataViewer;
	/** the panel for encoding the prediction task */
	private TaskPanel predictPanel;
	/** the panel for encoding the segmentation task */
	private TaskPanel segmentPanel;
	/** the panel for encoding the outlier detection task */
	private TaskPanel outliersPanel;
	/** the currently selected target type */
	private TaskPanel.TaskType currentType = null;
	/** the label that shows the information which task is selected */
	private JLabel introTextLabel;
	/** the string that is present in the label that shows the information which task is selected */
	private static final String INTRO_TEXT = I18N.getGUILabel("model_explorer.define_task.intro_text.label");
	/** the name of the currently selected label */
	private String currentLabelName = null;
	/** the window area that appears when specifying the label */
	private LabelSelectionWindow labelSelectionWindow = null;
	/** the target type listener */
	private TargetListener targetTypeListener;
	/** the model wizard panel for control access */
	private ModelWizardPanel modelWizardPanel;
	/** flag indicating that a task has been selected */
	private boolean isTaskValid = false;

	/**
	 * Create the target selection; provide the model wizard panel for checking whether buttons should be enabled
	 *
	 * @param modelWizardPanel
	 * 		the enclosing panel, to provide shortcuts for button enabling
	 */
	DefineTaskStep(ModelWizardPanel modelWizardPanel) {
		// The listener must exist before initGUI, because each TaskPanel receives it in its
		// constructor.
		this.targetTypeListener = new TaskTaskListener();
		this.modelWizardPanel = modelWizardPanel;

		initGUI();
	}

	/** setup the GUI */
	private void initGUI() {
		predictPanel = new TaskPanel(I18N.getGUILabel("model_explorer.define_task.predict.header"),
				I18N.getGUILabel("model_explorer.define_task.predict.introduction"), targetTypeListener,
				TaskPanel.TaskType.PREDICT);
		segmentPanel = new TaskPanel(I18N.getGUILabel("model_explorer.define_task.clusters.header"),
				I18N.getGUILabel("model_explorer.define_task.clusters.introduction"), targetTypeListener,
				TaskPanel.TaskType.SEGMENT);
		outliersPanel = new TaskPanel(I18N.getGUILabel("model_explorer.define_task.outliers.header"),
				I18N.getGUILabel("model_explorer.define_task.outliers.introduction"), targetTypeListener,
				TaskPanel.TaskType.OUTLIERS);

		dataViewer = new InteractiveDataViewer();
		introTextLabel = new JLabel(INTRO_TEXT);

		setBackground(Color.WHITE);
		cardLayout = new CardLayout();
		setLayout(cardLayout);

		{ // loading view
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

			// The glue above and below has weighty 1 and the label has weighty 0, so the label
			// stays vertically centred.
			progressPanel.add(Box.createVerticalGlue(), progressC);
			progressC.weighty = 0;
			progressPanel.add(new JLabel(I18N.getGUILabel("model_explorer.define_task.loading.label")), progressC);
			progressC.weighty = 1;
			progressPanel.add(Box.createVerticalGlue(), progressC);
			add(progressPanel, LOADING_VIEW);
		}

		{ // selection view
			JPanel selectionMainPanel = new JPanel(new BorderLayout());
			selectionMainPanel.setBackground(Color.WHITE);
			add(selectionMainPanel, SELECTION_VIEW);

			JPanel selectionTaskPanel = new JPanel(new BorderLayout());
			selectionTaskPanel.setBackground(Color.WHITE);
			selectionMainPanel.add(selectionTaskPanel, BorderLayout.CENTER);

			JPanel taskPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			{
				taskPanel.setBackground(Color.WHITE);
				taskPanel.add(predictPanel);
				taskPanel.add(Box.createHorizontalStrut(12));
				taskPanel.add(segmentPanel);
				taskPanel.add(Box.createHorizontalStrut(12));
				taskPanel.add(outliersPanel);
			}
			taskPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 10, 4));

			selectionTaskPanel.add(taskPanel, BorderLayout.NORTH);
			selectionTaskPanel.add(dataViewer, BorderLayout.CENTER);
			dataViewer.setDefineTargetStep(this);
		}

		// The hint is a separate top-level window, so hiding this step would not hide it. Dispose
		// it when the step is hidden.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				super.componentHidden(e);
				if (labelSelectionWindow != null) {
					labelSelectionWindow.dispose();
					labelSelectionWindow = null;
				}
			}
		});

		// Start on the loading card. Only a successful loadExampleSet switches to the selection
		// card.
		cardLayout.show(this, LOADING_VIEW);
	}

	/** deselect all target types and labels */
	void resetTaskSelection() {
		// Passing null only deselects the panels and clears the type (see the listener).
		targetTypeListener.handleTargetSelection(null);
	}

	/**
	 * @param view
	 * 		the name of the view to display
	 */
	private void updateTargetUI(String view) {
		cardLayout.show(this, view);
	}

	/**
	 * Load a new example set.
	 *
	 * @param locationString
	 * 		the repository location of the example set
	 * @param progressBar
	 * 		the multi step progress bar that needs an update in case of loading
	 * @param targetStep
	 * 		the step number
	 */
	void loadExampleSet(final String locationString, MultiStepProgressBar progressBar, int targetStep) {
		// Show the loading card and mark the task invalid before the background load, so the old
		// selection no longer counts.
		updateTargetUI(LOADING_VIEW);
		progressBar.startIndeterminateSubprocess(targetStep);

		isTaskValid = false;

		/** the loaded example set together with its name */
		class ExampleSetResult {

			private final ExampleSet exampleSet;
			private final String name;

			ExampleSetResult(ExampleSet exampleSet, String name) {
				this.exampleSet = exampleSet;
				this.name = name;
			}
		}

		// asynchronously load the example set
		MultiSwingWorker<ExampleSetResult, Void> dataLoadingWorker = new MultiSwingWorker<ExampleSetResult, Void>() {

			@Override
			protected ExampleSetResult doInBackground() {
				// A null location, an entry that is not table data, or a repository error all give
				// a null result.
				if (locationString != null) {
					try {
						RepositoryLocation location = new RepositoryLocationBuilder()
								.withExpectedDataEntryType(IOObjectEntry.class)
								.buildFromAbsoluteLocation(locationString);
						IOObjectEntry ioObjectEntry = (IOObjectEntry) location.locateData();
						// Only entries whose stored class is an IODataTable are converted to an
						// example set.
						if (ioObjectEntry != null && IODataTable.class.isAssignableFrom(ioObjectEntry.getObjectClass())) {
							ExampleSet ioExampleSet = BeltConversionTools.asExampleSetOrNull(ioObjectEntry.retrieveData
									(null));
							// Statistics are computed here in the background rather than when the
							// data is displayed.
							ioExampleSet.recalculateAllAttributeStatistics();
							String exampleSetName = ioObjectEntry.getName();
							return new ExampleSetResult(ioExampleSet, exampleSetName);
						} else {
							return null;
						}
					} catch (MalformedRepositoryLocationException | RepositoryException e) {
						LogService.getRoot().log(Level.SEVERE, "Cannot load example set: " + locationString, e);
						return null;
					}
				}
				return null;
			}

			@Override
			protected void done() {
				// A failed or interrupted load leaves the result null. Then the fields, the
				// loading card and the progress bar stay unchanged.
				ExampleSetResult exampleSetResult = null;
				try {
					exampleSetResult = get();
				} catch (InterruptedException | ExecutionException e) {
					LogService.getRoot().log(Level.SEVERE, "Cannot load example set: " + locationString, e);
				}

				if (exampleSetResult != null) {
					DefineTaskStep.this.exampleSet = exampleSetResult.exampleSet;
					DefineTaskStep.this.dataName = exampleSetResult.name;

					// update UI

					introTextLabel
							.setText(I18N.getGUILabel("model_explorer.define_task.selected.label", dataName)
									+ " " + INTRO_TEXT);
					// Clear the old label marking before showing the new data.
					dataViewer.updateLabel(null);
					dataViewer.setExampleSet(exampleSet);

					// check for label
					Attribute label = exampleSet.getAttributes().getLabel();
					// If the data already carries a label role, select it right away. This also
					// selects prediction and makes the task valid.
					if (label != null) {
						handleLabelSelection(label.getName());
					}

					updateTargetUI(SELECTION_VIEW);
					progressBar.setCurrentStep(targetStep);
				}
			}
		};
		dataLoadingWorker.execute();
	}

	/**
	 * Take the selected label and prepare the data table. Without label the prediction task cannot be performed.
	 *
	 * @param labelName
	 * 		the name of the selected label
	 */
	void handleLabelSelection(String labelName) {
		// Without loaded data, no selection is made.
		if (this.exampleSet != null) {
			// Demote the existing label to regular first, so the data keeps at most one label
			// role. The demotion happens before the name lookup.
			Attribute oldLabel = this.exampleSet.getAttributes().getLabel();
			if (oldLabel != null) {
				AttributeRole oldLabelRole = this.exampleSet.getAttributes().getRole(oldLabel);
				oldLabelRole.changeToRegular();
			}
			final Attribute label = this.exampleSet.getAttributes().get(labelName);
			// Only a name that exists among the attributes changes the selection state.
			if (label != null) {
				this.currentLabelName = labelName;
				this.exampleSet.getAttributes().setLabel(label);
				this.dataViewer.updateLabel(labelName);

				// Mirrors the PREDICT branch of the listener, but the task is already valid
				// because a label exists, so the hint window closes.
				predictPanel.setSelected(true);
				segmentPanel.setSelected(false);
				outliersPanel.setSelected(false);
				currentType = TaskPanel.TaskType.PREDICT;

				if (labelSelectionWindow != null) {
					labelSelectionWindow.dispose();
					labelSelectionWindow = null;
				}

				isTaskValid = true;

				modelWizardPanel.checkButtons();
			}
		}
	}

	/**
	 * @return {@code true} if it is possible to continue (this means a selection has been made), otherwise {@code
	 * false}
	 */
	boolean isTaskValid() {
		// True for segmentation or outliers, or for prediction once a label is set. False while
		// loading.
		return isTaskValid;
	}

	/**
	 * @return the currently selected target type
	 */
	TaskPanel.TaskType getTargetType() {
		return currentType;
	}

	/**
	 * @return the currently selected label name, or {@code null} if nothing is selected
	 */
	String getLabelName() {
		return currentLabelName;
	}

	public ExampleSet getExampleSet() {
		return exampleSet;
	}

	public String getDataName() {
		return dataName;
	}

}
