package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.dataviewer.ColumnSelectionDataTable;
import com.solrevex.extension.modelsimulator.dataviewer.ColumnSelectionListener;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.ViewProvider;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.undo.ShowTransformationsAction;
import com.solrevex.extension.modelsimulator.preparation.transformation.undo.UndoComponent;
import com.solrevex.extension.modelsimulator.preparation.transformation.undo.UndoManager;
import com.solrevex.extension.modelsimulator.preparation.transformation.undo.UndoStep;
import com.solrevex.extension.modelsimulator.ui.ActionBar;
import com.solrevex.extension.modelsimulator.ui.DataInfoLine;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Base class for panels consisting of a data viewer (showing the results of the transformation) and a control
 * panel (showing the transformation controls to change the transformation).
 */
public abstract class AbstractTransformationDataPanel extends JPanel implements ViewProvider, UndoComponent {

	private static final long serialVersionUID = -8050246517047175380L;

	/**
	 * Undo depth depends on row count: below 100,000 rows keep 10 steps, below 500,000 keep 6,
	 * otherwise 3. For example, 250,000 rows keep 6 steps.
	 */
	private static final int SMALL_UNDO_SIZE = 3;
	private static final int MEDIUM_UNDO_SIZE = 6;
	private static final int LARGE_UNDO_SIZE = 10;

	private static final int MEDIUM_UNDO_LIMIT = 500_000;
	private static final int LARGE_UNDO_LIMIT = 100_000;

	private static final String CANCEL_ACTION_KEY = "Cancel";
	private static final String SHOW_HISTORY_KEY = "Show History...";

	private static final String TABLE_VIEW = "table";
	private static final String PREP_VIEW = "prep";

	private MainView mainView;
	private MainView.Views view;
	private String commitActionKey;
	private AbstractTransformationControlPanel transformationControlPanel;

	private ExampleSet currentExampleSet;
	private PreparationStatistics statistics;

	private ActionBar actionBar;

	private JPanel contentPanel;
	private CardLayout contentLayout;

	private ColumnSelectionDataTable dataTable;
	/**
	 * Reads the fields when a selection changes, not when the listener is created, so it follows
	 * the data and statistics after an apply or undo.
	 */
	private ColumnSelectionListener columnSelectionListener = selectedColumns -> transformationControlPanel.updateSelectedColumns(selectedColumns, currentExampleSet, statistics);

	private DataInfoLine dataInfoLine;

	private List<DataPathOperator> allTransformations = new LinkedList<>();

	private JLabel prepLabel;

	private UndoManager undoManager;

	/**
	 * Constructs a new view panel.
	 *
	 * @param mainView
	 * 		the main view panel
	 * @param view
	 * 		the view ID to be used for this panel
	 * @param commitActionKey
	 * 		the String key which should be used for the commit action
	 * @param normalIcon
	 * 		the path to the icon that should be used for the normal state
	 * @param highlightIcon
	 * 		the path to the icon that should be used for the highlighted state
	 * @param disabledIcon
	 * 		the path to the icon that should be used for the disabled state
	 * @param whiteIcon
	 * 		the path to the icon that should be used for the white state
	 */
	public AbstractTransformationDataPanel(MainView mainView, MainView.Views view, String commitActionKey, String normalIcon,
										   String highlightIcon, String disabledIcon, String whiteIcon) {
		this.view = view;

		// This abstract method runs during the superclass constructor, so subclass implementations
		// cannot rely on their own instance fields being initialized yet.
		transformationControlPanel = createTransformationControlPanel();
		transformationControlPanel.setTransformationDataPanel(this);

		this.mainView = mainView;
		this.commitActionKey = commitActionKey;

		// Must run after the control panel and main view are assigned, because the data table, the
		// selection listener and the undo action all use them.
		initGUI(normalIcon, highlightIcon, disabledIcon, whiteIcon);
	}

	private void initGUI(String normalIconString, String highlightIconString, String disabledIconString, String whiteIconString) {
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());

		/*
		 * Create the action bar at the top.
		 */
		actionBar = new ActionBar();

		/*
		 * Create the commit changes action.
		 */
		class CommitAction extends IconAction {

			private static final long serialVersionUID = 1779706649336664481L;

			private CommitAction() {
				super(commitActionKey, normalIconString, highlightIconString, disabledIconString, whiteIconString);
				putValue(AbstractAction.SHORT_DESCRIPTION, "Commit all changes to this data set - all transformations will be "
						+ "computed on the full data set and you will go back to the main view.");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_COMMIT, view.name());
				mainView.applyTransformations(allTransformations, currentExampleSet, statistics, false,
						dataTable.getColumnWidths());
				// Once the transformations are committed, the undo history no longer refers to the
				// active data, so it is dropped.
				undoManager.clear();
			}

		}

		actionBar.addAction(commitActionKey, new CommitAction(), true);
		// Commit starts disabled and is enabled by updateActionStates only after at least one
		// transformation has been applied.
		actionBar.setActionEnabled(commitActionKey, false);

		/*
		 * Create the cancel action.
		 */
		class CancelAction extends AbstractAction {

			private static final long serialVersionUID = -5253815946201411277L;

			CancelAction() {
				super(CANCEL_ACTION_KEY);
				putValue(AbstractAction.SHORT_DESCRIPTION, "Cancels the current transformation and switches back to "
						+ "the main view without changing the data.");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_CANCEL, view.name());
				// Confirmation is only asked for when there is something to discard. Both branches
				// clear the undo history before leaving.
				if (allTransformations.size() > 0) {
					int result = JOptionPane.showConfirmDialog(PluginInitModelSimulator.getMainApplicationFrame(),
							"You have made transformations to this data.  Would you really like to discard those changes?", "Discard Changes?",
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (result == JOptionPane.OK_OPTION) {
						undoManager.clear();
						mainView.cancel(dataTable.getColumnWidths());
					}
				} else {
					undoManager.clear();
					mainView.cancel(dataTable.getColumnWidths());
				}
			}

		}
		actionBar.addAction(CANCEL_ACTION_KEY, new CancelAction());

		/*
		 * Create the undo action.
		 */
		actionBar.addAction("Undo", mainView.getUndoAction(), false, ActionBar.Segment.RIGHT);

		/*
		 * Create the show transformations action.
		 */
		actionBar.addAction(SHOW_HISTORY_KEY, new ShowTransformationsAction(this, view), false, ActionBar.Segment.RIGHT);

		/*
		 * Create the content panel which will be switched between the wait screen (during
		 * preparation or processing of the example set) and the actual data table.
		 */
		contentPanel = new JPanel();
		contentPanel.setBackground(Color.WHITE);
		contentLayout = new CardLayout();
		contentPanel.setLayout(contentLayout);
		Insets mainInsets = new Insets(0, 0, 1, 0);

		/*
		 * Create the wait screen.
		 */
		JPanel dataPrepPanel = new JPanel(new GridBagLayout());
		dataPrepPanel.setBackground(Color.WHITE);
		GridBagConstraints prepC = new GridBagConstraints();
		prepC.fill = GridBagConstraints.BOTH;
		prepC.weightx = 1;
		// The top glue takes 0.45 and the bottom glue 0.55 of the spare height, so the label and
		// bar sit slightly above center.
		prepC.weighty = 0.45;
		prepC.anchor = GridBagConstraints.NORTHWEST;
		prepC.gridwidth = GridBagConstraints.REMAINDER;
		prepC.insets = mainInsets;
		dataPrepPanel.add(Box.createVerticalGlue(), prepC);
		prepC.weighty = 0;
		prepLabel = new JLabel("Preparing data for transformations...");
		prepLabel.setFont(prepLabel.getFont().deriveFont(Font.ITALIC));
		JPanel labelCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelCenterPanel.setBackground(Color.WHITE);
		labelCenterPanel.add(prepLabel);
		dataPrepPanel.add(labelCenterPanel, prepC);
		JProgressBar indeterminateProgressBar = new JProgressBar();
		indeterminateProgressBar.setIndeterminate(true);
		JPanel barCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		barCenterPanel.setBackground(Color.WHITE);
		barCenterPanel.add(indeterminateProgressBar);
		dataPrepPanel.add(barCenterPanel, prepC);
		prepC.weighty = 0.55;
		dataPrepPanel.add(Box.createVerticalGlue(), prepC);
		contentPanel.add(dataPrepPanel, PREP_VIEW);

		JPanel dataViewerPanel = new JPanel(new BorderLayout());

		List<AbstractTransformationControlPanel> controlPanels = new LinkedList<>();
		controlPanels.add(transformationControlPanel);
		dataTable = new ColumnSelectionDataTable(controlPanels, Color.WHITE);
		dataTable.addColumnSelectionListener(columnSelectionListener);
		dataTable.setBackground(Color.WHITE);
		dataTable.getTableHeader().setBackground(Color.WHITE);

		ExtendedJScrollPane dataViewerPane = new ExtendedJScrollPane(dataTable);
		dataViewerPane.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
		dataViewerPane.setBackground(Color.WHITE);
		dataViewerPane.getViewport().setBackground(Color.WHITE);
		dataViewerPanel.add(dataViewerPane, BorderLayout.CENTER);
		dataInfoLine = new DataInfoLine();
		dataViewerPanel.add(dataInfoLine, BorderLayout.SOUTH);
		contentPanel.add(dataViewerPanel, TABLE_VIEW);

		add(contentPanel, BorderLayout.CENTER);

		// The wait screen shows until updateDataPath finishes preparing data.
		contentLayout.show(contentPanel, PREP_VIEW);

	}

	/**
	 * Creates the transformation panel.  Must be implemented by subclasses to use subclasses of the transformation
	 * panel matching the view.
	 *
	 * @return the transformation control panel matching the view
	 */
	public abstract AbstractTransformationControlPanel createTransformationControlPanel();

	/**
	 * Returns the transformation control panel.
	 *
	 * @return the transformation control panel
	 */
	public AbstractTransformationControlPanel getTransformationControlPanel() {
		return transformationControlPanel;
	}

	@Override
	public ActionBar getActionBar() {
		return actionBar;
	}

	@Override
	public Component getLeftBarComponent() {
		return transformationControlPanel;
	}

	@Override
	public Component getMainComponent() {
		return this;
	}

	@Override
	public void cleanUp() {

	}

	@Override
	public UndoManager getUndoManager() {
		return undoManager;
	}

	@Override
	public List<DataPathOperator> getAllTransformations() {
		// Returns the live list, which commit, cancel and undo also read.
		return allTransformations;
	}

	/**
	 * Updates the visualized data based on the newly selected {@link DataPath}. <br/>
	 * Additionally information about the previously selected columns as well as the previously
	 * selected transformation may be provided. If null, these values will be ignored.
	 *
	 * @param selectedDataPath
	 * 		the newly selected {@link DataPath}
	 * @param selectedColumns
	 * 		a list of {@link SelectedColumn} indicating the previously selected columns, null
	 * 		indicates no previous selection
	 * @param transformation
	 * 		the previously selected transformation, null indicates no previous selection
	 * @param columnWidths
	 * 		map from column name to column width
	 */
	public void updateDataPath(final DataPath selectedDataPath, final List<SelectedColumn> selectedColumns,
							   final TransformationListEntry transformation, final Map<String, Integer> columnWidths) {
		// Disables all actions while preparing. If selectedDataPath is null, no worker runs and
		// the panel stays on the wait screen.
		switchToPreparationWaitScreen("Preparing data for transformations...");
		mainView.setInfoLine(MainView.Views.CALCULATION);
		if (selectedDataPath != null) {
			MultiSwingWorker<Void, Void> transformationPrep = new MultiSwingWorker<Void, Void>() {

				private Throwable preparationException;

				@Override
				protected Void doInBackground() {

					ExampleSet preparedExampleSet;
					PreparationStatistics preparedStatistics;
					try {
						// get the data (materialized copy)
						preparedExampleSet = MaterializeDataInMemory.materializeExampleSet(selectedDataPath.getCurrentExampleSet());

						// create a copy of the statistics so further changes do not affect the data path
						preparedStatistics = new PreparationStatistics(selectedDataPath.getStatistics());
					} catch (Throwable e) {
						preparationException = e;
						return null;
					}
					currentExampleSet = preparedExampleSet;
					statistics = preparedStatistics;

					// A new data path starts with no transformations, so commit stays disabled
					// until one is applied.
					allTransformations.clear();

					// create a new undo manager, keeping more steps for smaller data
					int undoSize = SMALL_UNDO_SIZE;
					if (currentExampleSet.size() < LARGE_UNDO_LIMIT) {
						undoSize = LARGE_UNDO_SIZE;
					} else if (currentExampleSet.size() < MEDIUM_UNDO_LIMIT) {
						undoSize = MEDIUM_UNDO_SIZE;
					}
					// Replacing the manager discards any undo history from the previous data path.
					undoManager = new UndoManager(undoSize);

					return null;
				}

				public void done() {

					if (preparationException != null) {
						JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
								preparationException.getMessage(), "Preparation Failed", JOptionPane.ERROR_MESSAGE);
						mainView.cancel(columnWidths);
						return;
					}
					switchToDataTableScreen(selectedColumns, transformation, columnWidths);
					// Scrolls back to the top-left cell so the new data is shown from its start.
					Rectangle cellRect = dataTable.getCellRect(0, 0, true);
					dataTable.scrollRectToVisible(cellRect);
					updateActionStates();

				}
			};
			transformationPrep.execute();
		}
	}

	private void switchToDataTableScreen(List<SelectedColumn> selectedColumns, TransformationListEntry transformation, Map<String, Integer> columnWidths) {
		// make sure everything is enabled just in case
		transformationControlPanel.setAllEnabled(true);
		actionBar.setAllActionsEnabled(true);
		mainView.setInfoLine(view);
		dataTable.setExampleSet(currentExampleSet, statistics);

		dataTable.setColumnWidths(columnWidths);
		dataInfoLine.updateDataInfo(currentExampleSet);
		// Clears any old selection before restoring the previous one, so stale columns do not stay
		// selected.
		dataTable.clearSelection();

		if (selectedColumns != null) {
			dataTable.setCurrentSelection(selectedColumns);
			transformationControlPanel.updateSelectedColumns(selectedColumns, currentExampleSet, statistics);
		}

		if (transformation != null) {
			transformationControlPanel.setTransformation(transformation);
		}


		updateActionStates();
		contentLayout.show(contentPanel, TABLE_VIEW);
	}

	private void switchToPreparationWaitScreen(String waitText) {
		actionBar.setAllActionsEnabled(false);
		transformationControlPanel.setAllEnabled(false);
		prepLabel.setText(waitText);
		contentLayout.show(contentPanel, PREP_VIEW);
	}

	/**
	 * Sets the selection to the given transformation manually.
	 *
	 * @param transformation
	 * 		the transformation to set
	 */
	public void setTransformation(TransformationListEntry transformation) {
		transformationControlPanel.setTransformation(transformation);
	}

	/**
	 * Reverts the last transformation if possible.
	 */
	public void undo() {
		// Does nothing when no undo step is left.
		if (undoManager.isUndoPossible()) {
			UndoStep undoStep = undoManager.undo();
			// Each successful apply adds one undo step and one list entry, so undoing removes the
			// last entry to keep the two in step.
			allTransformations.remove(allTransformations.size() - 1);
			performUndo(undoStep);
		}
	}

	@Override
	public void performUndo(UndoStep undoStep) {
		if (undoStep != null) {
			currentExampleSet = undoStep.getExampleSet();
			statistics = undoStep.getStatistics();
			dataTable.setExampleSet(currentExampleSet, statistics);
			dataInfoLine.updateDataInfo(currentExampleSet);
			dataTable.clearSelection();
			// The selection is cleared because selected columns may not exist in the restored
			// data.
			transformationControlPanel.updateSelectedColumns(new LinkedList<>(), currentExampleSet, statistics);
			updateActionStates();
		}
	}

	/**
	 * Returns a list of {@link SelectedColumn} representing the currently selected columns in
	 * the data table.
	 *
	 * @return a list of {@link SelectedColumn} representing the currently selected columns in
	 * 		the data table
	 */
	List<SelectedColumn> getCurrentlySelectedColumns() {
		return dataTable.getCurrentSelection();
	}

	/**
	 * Returns a {@link ExampleSet} representing the current result after performing all
	 * transformations.
	 *
	 * @return the current resulting {@link ExampleSet}
	 */
	public ExampleSet getCurrentExampleSet() {
		return currentExampleSet;
	}

	/**
	 * Returns a {@link PreparationStatistics} object representing the current
	 * {@link ExampleSet} (after performing all transformations).
	 *
	 * @return the statistics for the current {@link ExampleSet}
	 */
	public PreparationStatistics getCurrentStatistics() {
		return statistics;
	}

	/**
	 * Applies the given operator and updates the {@link ExampleSet} and statistics accordingly.
	 *
	 * @param operator
	 * 		the operator to apply
	 */
	void applyOperatorToExampleSet(SimpleDataPathOperator operator) {
		applyOperatorToExampleSet(operator, null, null);
	}

	/**
	 * Applies the given operator and updates the {@link ExampleSet} and statistics accordingly.
	 * The given listener will be informed when the operator application is done.
	 *
	 * @param operator
	 * 		the operator to apply
	 * @param listener
	 * 		the listener to notify when the transformation is done (can be {@code null})
	 * @param identifier
	 * 			the identifier in the transformation tree
	 */
	public void applyOperatorToExampleSet(SimpleDataPathOperator operator, TransformationListener listener, String identifier) {
		switchToPreparationWaitScreen("Applying transformation...");
		MultiSwingWorker<Void, Void> operatorApplication = new MultiSwingWorker<Void, Void>() {

			private Throwable transformationException;
			private List<SelectedColumn> selectedColumnsBeforeTransformation;

			@Override
			protected Void doInBackground() {
				ExampleSet transformationResult;
				// On failure, the data, statistics, undo history and transformation list stay
				// unchanged. The error is shown in done().
				try {
					transformationResult = operator.applyOperator(currentExampleSet);
				} catch (Throwable e) {
					transformationException = e;
					return null;
				}

				selectedColumnsBeforeTransformation = new LinkedList<>(dataTable.getCurrentSelection());

				// make a copy of the statistics and add it to the undo set before modifying the statistics
				undoManager.addStep(currentExampleSet, new PreparationStatistics(statistics));

				allTransformations.add(operator);
				ExampleSet originalData = currentExampleSet;
				currentExampleSet = transformationResult;

				// update the statistics of all attributes the operator reports as affected
				for (String attributeName : operator.getAttributesForStatisticsUpdate()) {
					// Attributes the operator removed are not found here and are skipped.
					Attribute attribute = currentExampleSet.getAttributes().get(attributeName);
					if (attribute != null) {
						statistics.updateStatistics(currentExampleSet, attribute);
					}
				}

				// make sure we also include any new or renamed columns
				Iterator<Attribute> allAttributes = currentExampleSet.getAttributes().allAttributes();
				while (allAttributes.hasNext()) {
					Attribute attribute = allAttributes.next();
					if (originalData.getAttributes().get(attribute.getName()) == null) {
						statistics.updateStatistics(currentExampleSet, attribute);
					}
				}

				return null;
			}

			public void done() {
				// After a failure, the table is still shown again with the unchanged data.
				if (transformationException != null) {
					JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
							transformationException.getMessage(), "Transformation Failed", JOptionPane.ERROR_MESSAGE);
				}
				Map<String, Integer> columnWidths = dataTable.getColumnWidths();
				// Lets the operator adjust the width map before it is applied to the new columns.
				operator.updateColumnWidths(columnWidths);

				List<SelectedColumn> selectionAfterTransformation = new LinkedList<>();
				// This is null after a failure, so the selection ends up empty. Otherwise, only
				// columns still present by name stay selected, with their new value type.
				if (selectedColumnsBeforeTransformation != null) {
					for (SelectedColumn selectedColumn : selectedColumnsBeforeTransformation) {
						Attribute attribute = currentExampleSet.getAttributes().get(selectedColumn.getAttributeName());
						if (attribute != null) {
							selectionAfterTransformation.add(new SelectedColumn(attribute.getName(), attribute.getValueType()));
						}
					}
				}
				switchToDataTableScreen(selectionAfterTransformation, null, columnWidths);
				updateActionStates();
				transformationControlPanel.updateSelectedColumns(dataTable.getCurrentSelection(), currentExampleSet,
						statistics);
				// The listener is notified even when the transformation failed.
				if (listener != null) {
					listener.transformationDone(identifier);
				}
			}
		};
		operatorApplication.execute();
	}

	private void updateActionStates() {
		// Commit needs at least one transformation and a result with at least one attribute. A
		// result with zero attributes cannot be committed.
		actionBar.setActionEnabled(commitActionKey, (currentExampleSet == null || currentExampleSet.getAttributes().allSize() > 0) && allTransformations.size() > 0);
		// "Undo" must match the key the undo action was added under. History is available exactly
		// when undo is.
		actionBar.setActionEnabled("Undo", undoManager.isUndoPossible());
		actionBar.setActionEnabled(SHOW_HISTORY_KEY, undoManager.isUndoPossible());
	}

}
