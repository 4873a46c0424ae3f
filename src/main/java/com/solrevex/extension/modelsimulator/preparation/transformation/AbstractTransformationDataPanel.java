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
import com.solrevex.extension.modelsimulator.preparation.TurboPrepGUIUtility;
import com.solrevex.extension.modelsimulator.preparation.ViewProvider;
import com.solrevex.extension.modelsimulator.preparation.actions.UndoAction;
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
import com.solrevex.tools.I18N;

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
 * Data panel for transformations, offers possibility to apply operator and displays the applied changes in preview.
 *
 */
public abstract class AbstractTransformationDataPanel extends JPanel implements ViewProvider, UndoComponent {

	private static final long serialVersionUID = -8050246517047175380L;

	/**
	 * Number of undo steps kept for the largest example sets, at MEDIUM_UNDO_LIMIT rows or more.
	 */
	private static final int SMALL_UNDO_SIZE = 3;
	private static final int MEDIUM_UNDO_SIZE = 6;
	private static final int LARGE_UNDO_SIZE = 10;
	private static final int MEDIUM_UNDO_LIMIT = 500_000;
	private static final int LARGE_UNDO_LIMIT = 100_000;

	/**
	 * The translated label text also serves as the action bar key for this action.
	 */
	private static final String CANCEL_ACTION_KEY = I18N.getGUILabel("turbo_prep.transformation.action.cancel");
	private static final String SHOW_HISTORY_KEY = I18N.getGUILabel("turbo_prep.transformation.action.history.dots");

	private static final String TABLE_VIEW = "table";
	private static final String PREP_VIEW = "prep";


	private final MainView mainView;

	private final MainView.Views view;

	private final String commitActionKey;

	/**
	 * current transformation settings
	 */
	private AbstractTransformationControlPanel transformationControlPanel;

	/**
	 * currently loaded example set (is a memory representation)
	 */
	private ExampleSet currentExampleSet;

	/**
	 * statistics of the currently loaded example set
	 */
	private PreparationStatistics statistics;

	/**
	 * action bar with transformation NOW and cancel actions
	 */
	private ActionBar actionBar;

	/**
	 * variable switching between preparation and table view
	 */
	private JPanel contentPanel;

	/**
	 * layouting and switching of the center view card
	 */
	private CardLayout contentLayout;

	/**
	 * the data table for preview of in memory transformation result
	 */
	private ColumnSelectionDataTable dataTable;

	/**
	 * info line of data table with information about example set size and missing, flawed and filtered cells
	 */
	private DataInfoLine dataInfoLine;


	/**
	 * the action to discard ALL current transformation results and go back to the data preparation screen
	 */
	private class CancelAction extends AbstractAction {

		private static final long serialVersionUID = -5253815946201411277L;

		CancelAction() {
			super(CANCEL_ACTION_KEY);
			putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.transformation.action.cancel.tip"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_CANCEL, view.name());
			// Confirmation is asked only when transformations would be lost. Both paths clear the
			// undo history and pass the current column widths back.
			if (!allTransformations.isEmpty()) {
				// ask user if the cancellation is definitely intended
				int result = TurboPrepGUIUtility.showDiscardChangesDialog("gui.dialog.turbo_prep.discard_changes" + ".transformation.message");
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

	/**
	 * column selection listener updates the transformation control panel, on selection change
	 */
	private final ColumnSelectionListener columnSelectionListener =
			selectedColumns -> transformationControlPanel.updateSelectedColumns(selectedColumns, currentExampleSet,
					statistics);

	/**
	 * Operators are kept in the order they were applied, one for each undo step.
	 */
	private final List<DataPathOperator> allTransformations = new LinkedList<>();

	private JLabel prepLabel;

	private UndoManager undoManager;


	/**
	 * Create new data panel with the specific transformation control panel.
	 *
	 * @param mainView
	 * 		view of the preparation that displays the views
	 * @param view
	 * 		type to display
	 * @param commitActionKey
	 * 		i18n action key to apply
	 * @param normalIcon
	 * 		icon name of the action's icon
	 * @param highlightIcon
	 * 		icon name of the action's icon when selected
	 * @param disabledIcon
	 * 		icon name of the action's icon when disabled
	 * @param whiteIcon
	 * 		icon name of the action's icon to use on white background
	 */
	public AbstractTransformationDataPanel(final MainView mainView, MainView.Views view, String commitActionKey, String normalIcon,
										   String highlightIcon, String disabledIcon, String whiteIcon) {
		this.view = view;
		// Runs the subclass override while this constructor is still executing, so subclass field
		// initializers have not run yet and mainView is still unset here.
		this.transformationControlPanel = createTransformationControlPanel();
		this.transformationControlPanel.setTransformationDataPanel(this);
		this.mainView = mainView;
		this.commitActionKey = commitActionKey;
		// Must come after the control panel and commitActionKey are assigned, because initGUI adds
		// the panel to the data table and builds the commit action from the key.
		initGUI(normalIcon, highlightIcon, disabledIcon, whiteIcon);
	}

	/**
	 * Init the GUI components of the transformation data panel.
	 */
	private void initGUI(String normalIconString, String highlightIconString, String disabledIconString, String whiteIconString) {
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());

		/* Action bar */
		actionBar = new ActionBar();

		class CommitAction extends IconAction {

			private static final long serialVersionUID = 1779706649336664481L;

			private CommitAction() {
				super(commitActionKey, normalIconString, highlightIconString, disabledIconString, whiteIconString);
				putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.transformation.action.commit.tip"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_COMMIT, view.name());
				// The current transformations, data and widths are handed to the main view, and
				// then this panel's undo history is discarded.
				mainView.applyTransformations(allTransformations, currentExampleSet, statistics, false,
						dataTable.getColumnWidths());
				undoManager.clear();
			}
		}

		actionBar.addAction(commitActionKey, new CommitAction(), true);
		// Commit stays disabled until the first transformation is applied.
		actionBar.setActionEnabled(commitActionKey, false);
		actionBar.addAction(CANCEL_ACTION_KEY, new CancelAction());
		actionBar.addAction(UndoAction.UNDO_ACTION_KEY, mainView.getUndoAction(), false, ActionBar.Segment.RIGHT);
		actionBar.addAction(SHOW_HISTORY_KEY, new ShowTransformationsAction(this, view), false, ActionBar.Segment.RIGHT);


		/* Center panel */
		contentPanel = new JPanel();
		contentPanel.setBackground(Color.WHITE);
		contentLayout = new CardLayout();
		contentPanel.setLayout(contentLayout);

		// Preparation screen when transformation is applied
		JPanel dataPrepPanel = new JPanel(new GridBagLayout());
		dataPrepPanel.setBackground(Color.WHITE);
		GridBagConstraints prepC = new GridBagConstraints();
		prepC.fill = GridBagConstraints.BOTH;
		prepC.weightx = 1;
		// Glue weights of 0.45 above and 0.55 below place the label and progress bar slightly
		// above the vertical center.
		prepC.weighty = 0.45;
		prepC.anchor = GridBagConstraints.NORTHWEST;
		prepC.gridwidth = GridBagConstraints.REMAINDER;
		prepC.insets = new Insets(0, 0, 1, 0);
		dataPrepPanel.add(Box.createVerticalGlue(), prepC);
		prepC.weighty = 0;
		prepLabel = new JLabel(I18N.getGUILabel("turbo_prep.transformation.prepare_data.label"));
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

		// table screen of preview
		JPanel dataViewerPanel = new JPanel(new BorderLayout());
		// create data table for the preview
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

		// The wait screen is shown first, until updateDataPath has loaded data.
		contentLayout.show(contentPanel, PREP_VIEW);
	}

	/**
	 * To be implemented by subclasses to create a control panel specific to the subclass implementation.
	 *
	 * @return the transformation control panel
	 */
	public abstract AbstractTransformationControlPanel createTransformationControlPanel();

	/**
	 * Returns the control panel to be displayed in the left bar.
	 *
	 * @return control panel for transformation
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
	public void cleanUp() {}

	@Override
	public UndoManager getUndoManager() {
		return undoManager;
	}

	@Override
	public List<DataPathOperator> getAllTransformations() {
		return allTransformations;
	}

	/**
	 * Update the displayed data on selection of new entry in previous overview. Tries to restore the column selection
	 * if selectedColumns is given. If the selectedColumns are null, no selection will be displayed.
	 *
	 * @param selectedDataPath
	 * 		entry that is used for the transformation
	 * @param selectedColumns
	 * 		columns to select after loading
	 * @param transformation
	 * 		selected transformation
	 * @param columnWidths
	 * 		column widths map
	 */
	public void updateDataPath(DataPath selectedDataPath, final List<SelectedColumn> selectedColumns,
							   final TransformationListEntry transformation, final Map<String, Integer> columnWidths) {
		switchToPreparationWaitScreen(I18N.getGUILabel("turbo_prep.transformation.prepare_data.label"));
		mainView.setInfoLine(MainView.Views.CALCULATION);
		// With a null data path no worker starts, so the panel stays on the wait screen with all
		// actions disabled.
		if (selectedDataPath != null) {
			MultiSwingWorker<Void, Void> transformationPrep = new MultiSwingWorker<Void, Void>() {

				private Throwable preparationException;

				@Override
				protected Void doInBackground() {
					ExampleSet preparedExampleSet;
					PreparationStatistics preparedStatistics;
					try {
						preparedExampleSet = MaterializeDataInMemory.materializeExampleSet(
								selectedDataPath.getCurrentExampleSet());
						preparedStatistics = new PreparationStatistics(selectedDataPath.getStatistics());
					} catch (Throwable e) {
						preparationException = e;
						return null;
					}
					currentExampleSet = preparedExampleSet;
					statistics = preparedStatistics;
					// A newly loaded data path starts with no transformations and gets its own
					// undo manager, sized by its row count.
					allTransformations.clear();

					// create new undo manager
					int undoSize = SMALL_UNDO_SIZE;
					// Fewer rows allow more undo snapshots, since each step keeps a whole example
					// set. For example, 50,000 rows give 10 steps, 200,000 give 6 and 600,000 give
					// 3.
					if (currentExampleSet.size() < LARGE_UNDO_LIMIT) {
						undoSize = LARGE_UNDO_SIZE;
					} else if (currentExampleSet.size() < MEDIUM_UNDO_LIMIT) {
						undoSize = MEDIUM_UNDO_SIZE;
					}
					undoManager = new UndoManager(undoSize);
					return null;
				}

				public void done() {
					if (preparationException != null) {
						JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
								preparationException.getMessage(),
								I18N.getGUIMessage("gui.dialog.turbo_prep.transformation_failed.title"),
								JOptionPane.ERROR_MESSAGE);
						mainView.cancel(columnWidths);
						return;
					}
					switchToDataTableScreen(selectedColumns, transformation, columnWidths);
					// scroll to top left corner of the table to ensure correct view of table
					Rectangle cellRect = dataTable.getCellRect(0, 0, true);
					dataTable.scrollRectToVisible(cellRect);
					updateActionStates();
				}
			};
			transformationPrep.execute();
		}
	}

	/**
	 * Switch to the data table screen. This is also used to recover from preparation screen, therefore all actions
	 * are enabled.
	 */
	private void switchToDataTableScreen(final List<SelectedColumn> selectedColumns,
										 final TransformationListEntry transformation, final Map<String, Integer> columnWidths) {
		transformationControlPanel.setAllEnabled(true);
		actionBar.setAllActionsEnabled(true);
		mainView.setInfoLine(view);

		// setting current example set and updating data table
		dataTable.setExampleSet(currentExampleSet, statistics);
		dataTable.setColumnWidths(columnWidths);
		dataInfoLine.updateDataInfo(currentExampleSet);
		// The old selection is cleared first. A null selectedColumns therefore leaves nothing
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

	/**
	 * Switches to preparation wait screen and updates the label depending on the process.
	 *
	 * @param waitText
	 * 		the preparation wait screen text
	 */
	private void switchToPreparationWaitScreen(String waitText) {
		// Actions and controls stay disabled until switchToDataTableScreen turns them back on.
		actionBar.setAllActionsEnabled(false);
		transformationControlPanel.setAllEnabled(false);
		prepLabel.setText(waitText);
		contentLayout.show(contentPanel, PREP_VIEW);
	}

	/**
	 * Set the transformation and fill transformation settings panel correspondingly.
	 *
	 * @param transformationListEntry
	 * 		the transformation to display
	 */
	public void setTransformation(TransformationListEntry transformationListEntry) {
		transformationControlPanel.setTransformation(transformationListEntry);
	}

	/**
	 * Undo the last transformation.
	 */
	public void undo() {
		// Does nothing when there is no step to undo, which also protects the list removal below.
		if (undoManager.isUndoPossible()) {
			final UndoStep undoStep = undoManager.undo();
			// remove corresponding transformation
			allTransformations.remove(allTransformations.size() - 1);

			performUndo(undoStep);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Performs the undo action on Transformation or Cleansing.
	 */
	@Override
	public void performUndo(UndoStep undoStep) {
		if (undoStep != null) {
			currentExampleSet = undoStep.getExampleSet();
			statistics = undoStep.getStatistics();
			dataTable.setExampleSet(currentExampleSet, statistics);

			dataInfoLine.updateDataInfo(currentExampleSet);
			dataTable.clearSelection();
			// After undo the selection is dropped, and the control panel gets an empty list to
			// match.
			transformationControlPanel.updateSelectedColumns(new LinkedList<>(), currentExampleSet, statistics);
			updateActionStates();
		}
	}

	/**
	 * @return a list of the currently selected columns
	 */
	List<SelectedColumn> getCurrentlySelectedColumns() {
		return dataTable.getCurrentSelection();
	}

	/**
	 * @return the currently displayed example set
	 */
	public ExampleSet getCurrentExampleSet() {
		return currentExampleSet;
	}

	public PreparationStatistics getCurrentStatistics() {
		return statistics;
	}

	/**
	 * No action on completion is passed. Call the method with all parameters instead, if action after transformation
	 * is needed.
	 *
	 * @param operator
	 * 		the operator to apply
	 */
	void applyOperatorToExampleSet(SimpleDataPathOperator operator) {
		applyOperatorToExampleSet(operator, null, null);
	}

	/**
	 * Apply {@link DataPathOperator} to {@link ExampleSet} and show the result.
	 *
	 * @param operator
	 * 		the operator to apply
	 * @param listener
	 * 		listening for completion
	 * @param identifier
	 * 		to identify on call back
	 */
	public void applyOperatorToExampleSet(SimpleDataPathOperator operator, final TransformationListener listener,
										  final String identifier) {
		switchToPreparationWaitScreen(I18N.getGUILabel("turbo_prep.transformation.apply.label"));
		@SuppressWarnings("resource")
		MultiSwingWorker<Void, Void> operatorApplication = new MultiSwingWorker<Void, Void>() {

			private Throwable transformationException;
			private List<SelectedColumn> selectedColumnsBeforeTransformation;

			@Override
			protected Void doInBackground() {
				ExampleSet transformationResult;
				try {
					transformationResult = operator.applyOperator(currentExampleSet);
				} catch (Throwable e) {
					transformationException = e;
					return null;
				}
				// Copied only after the operator succeeds. On failure it stays null and done()
				// restores no selection.
				selectedColumnsBeforeTransformation = new LinkedList<>(dataTable.getCurrentSelection());

				// update all transformations and current data
				undoManager.addStep(currentExampleSet, new PreparationStatistics(statistics));
				// Operators are added only together with an undo step, so allTransformations and
				// the undo history stay the same length.
				allTransformations.add(operator);
				ExampleSet originalData = currentExampleSet;
				currentExampleSet = transformationResult;

				// update the statistics only for the changed attributes
				for (String attributeName : operator.getAttributesForStatisticsUpdate()) {
					Attribute attribute = currentExampleSet.getAttributes().get(attributeName);
					if (attribute != null) {
						statistics.updateStatistics(currentExampleSet, attribute);
					}
				}

				// update statistics only for new attributes
				Iterator<Attribute> attributeIterator = currentExampleSet.getAttributes().allAttributes();
				while (attributeIterator.hasNext()) {
					Attribute attribute = attributeIterator.next();
					if (originalData.getAttributes().get(attribute.getName()) == null) {
						statistics.updateStatistics(currentExampleSet, attribute);
					}
				}
				return null;
			}

			public void done() {
				// On failure, data, statistics, transformations and undo history are left
				// unchanged. The code below still runs so the wait screen is left and controls are
				// enabled again.
				if (transformationException != null) {
					JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
							transformationException.getMessage(),
							I18N.getGUIMessage("gui.dialog.turbo_prep.transformation_failed.title"),
							JOptionPane.ERROR_MESSAGE);

				}

				// Widths are read from the table before it is reloaded, and the operator may
				// adjust them for the columns it touched.
				Map<String, Integer> columnWidths = dataTable.getColumnWidths();
				operator.updateColumnWidths(columnWidths);

				// create selection from selected columns before
				List<SelectedColumn> selectionAfterTransformation = new LinkedList<>();
				if (selectedColumnsBeforeTransformation != null) {
					for (SelectedColumn selectedColumn : selectedColumnsBeforeTransformation) {
						// Only columns that still exist by name are selected again. The value type
						// comes from the new attribute, because the operator may have changed it.
						Attribute attribute = currentExampleSet.getAttributes().get(selectedColumn.getAttributeName());
						if (attribute != null) {
							selectionAfterTransformation.add(new SelectedColumn(attribute.getName(),
									attribute.getValueType()));
						}
					}
				}

				switchToDataTableScreen(selectionAfterTransformation, null, columnWidths);
				updateActionStates();
				transformationControlPanel.updateSelectedColumns(dataTable.getCurrentSelection(), currentExampleSet,
						statistics);

				if (listener != null) {
					listener.transformationDone(identifier);
				}
			}
		};
		operatorApplication.execute();
	}

	/**
	 * Update the enabled states of the actions.
	 */
	private void updateActionStates() {
		// Commit needs at least one applied transformation and a result with at least one
		// attribute. A null example set does not block it.
		actionBar.setActionEnabled(commitActionKey,
				(currentExampleSet == null || currentExampleSet.getAttributes().allSize() > 0)
						&& !allTransformations.isEmpty());
		// Undo and the history view are enabled under the same condition. undoManager must already
		// exist, which happens only once updateDataPath's background work has run.
		actionBar.setActionEnabled(UndoAction.UNDO_ACTION_KEY, undoManager.isUndoPossible());
		actionBar.setActionEnabled(SHOW_HISTORY_KEY, undoManager.isUndoPossible());
	}

}
