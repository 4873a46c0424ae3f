package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PerspectiveManager;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.dataviewer.SelectionDataTable;
import com.solrevex.extension.modelsimulator.preparation.actions.OpenProcessAction;
import com.solrevex.extension.modelsimulator.preparation.actions.UndoAction;
import com.solrevex.extension.modelsimulator.preparation.charts.ChartsPanel;
import com.solrevex.extension.modelsimulator.preparation.cleansing.CleansingDataPanel;
import com.solrevex.extension.modelsimulator.preparation.dataimport.AddDataPanel;
import com.solrevex.extension.modelsimulator.preparation.generate.GeneratePanel;
import com.solrevex.extension.modelsimulator.preparation.merge.MergePanel;
import com.solrevex.extension.modelsimulator.preparation.pivot.PivotPanel;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationDataPanel;
import com.solrevex.extension.modelsimulator.preparation.transformation.TransformationDataPanel;
import com.solrevex.extension.modelsimulator.preparation.transformation.TransformationListEntry;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.DataInfoLine;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.DeliveringPortIdentifier;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The one view of Turbo Prep: the data sets on the left; in the center the selected data set with the standard
 * actions, or the view that an action opened (import, transform, cleanse, generate, pivot, merge, charts), each
 * with its own action bar. A view hands its steps back through {@link #applyTransformations}, or goes back by
 * {@link #cancel()}.
 */
public final class MainView extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The views that the center can show; CALCULATION is the waiting screen while data is prepared. */
	public enum Views {
		IMPORT, TRANSFORM, CLEANSE, GENERATE, PIVOT, MERGE, CHARTS, CALCULATION
	}

	public static final String INTRO_TITLE = I18N.getGUILabel("turbo_prep.main_view.intro.title");

	private static MainView singleton;

	private final DataSetsPanel dataSetsPanel;
	private final StandardActionBar standardActionBar;
	private final TitleComponent titleComponent = new TitleComponent(ChartTools.NEUTRAL3_COLOR, Color.WHITE, true);
	private final JPanel leftContainer = new JPanel(new BorderLayout());
	private final JPanel actionBarContainer = new JPanel(new BorderLayout());
	private final JPanel mainContainer = new JPanel(new BorderLayout());
	private final IntroPanel introPanel;
	private final SelectionDataTable dataTable = new SelectionDataTable(Color.WHITE);
	private final DataInfoLine dataInfoLine = new DataInfoLine();
	private final JPanel standardDataPanel = new JPanel(new BorderLayout());
	private final UndoAction undoAction = new UndoAction();
	private final Map<DataPath, Map<String, Integer>> columnWidths = new HashMap<>();

	private ViewProvider currentView;
	private Views currentViewType;

	private MainView() {
		dataSetsPanel = new DataSetsPanel(this);
		standardActionBar = new StandardActionBar();
		introPanel = new IntroPanel(this);
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		leftContainer.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, ChartTools.NEUTRAL_LIGHT_COLOR));
		add(leftContainer, BorderLayout.WEST);
		JPanel center = new JPanel(new BorderLayout());
		center.setBackground(Color.WHITE);
		JPanel north = new JPanel(new BorderLayout());
		north.setBackground(Color.WHITE);
		north.add(titleComponent, BorderLayout.NORTH);
		north.add(actionBarContainer, BorderLayout.CENTER);
		center.add(north, BorderLayout.NORTH);
		center.add(mainContainer, BorderLayout.CENTER);
		add(center, BorderLayout.CENTER);
		standardDataPanel.add(new ExtendedJScrollPane(dataTable), BorderLayout.CENTER);
		standardDataPanel.add(dataInfoLine, BorderLayout.SOUTH);
		setSelectedDataPath(null, null);
	}

	/** The view of Turbo Prep, made when first asked for. */
	public static synchronized MainView getSingleton() {
		if (singleton == null) {
			singleton = new MainView();
		}
		return singleton;
	}

	public DataSetsPanel getDataSetsPanel() {
		return dataSetsPanel;
	}

	public UndoAction getUndoAction() {
		return undoAction;
	}

	/** The view now shown (null where the standard view of a data set or the introduction is shown). */
	public ViewProvider getCurrentView() {
		return currentView;
	}

	public Views getCurrentViewType() {
		return currentViewType;
	}

	public void setTitle(String title) {
		titleComponent.setTitle(title);
	}

	/** Shows the explanation of the given view under the title. */
	public void setInfoLine(Views view) {
		titleComponent.setInfoLine(I18N.getGUILabel("turbo_prep.main_view." + view.name().toLowerCase() + ".info"));
		titleComponent.setHelpTextName(null);
	}

	/** Adds a data set under a name no other one has, and shows it. */
	public void addDataPath(DataPath dataPath) {
		dataPath.setDataName(dataSetsPanel.createUniqueName(dataPath.getOriginalName()));
		dataSetsPanel.addDataPath(dataPath);
		setSelectedDataPath(dataPath, null);
	}

	/** Shows the data set (the introduction where it is null), with the given column widths where there are any. */
	public void setSelectedDataPath(DataPath dataPath, Map<String, Integer> widths) {
		cleanUpCurrentView();
		leftContainer.removeAll();
		leftContainer.add(dataSetsPanel, BorderLayout.CENTER);
		actionBarContainer.removeAll();
		mainContainer.removeAll();
		if (dataPath == null) {
			setTitle(INTRO_TITLE);
			titleComponent.setInfoLine(null);
			mainContainer.add(introPanel, BorderLayout.CENTER);
		} else {
			setTitle(dataPath.getDataName());
			titleComponent.setInfoLine(null);
			actionBarContainer.add(standardActionBar, BorderLayout.CENTER);
			standardActionBar.getActionBar().setAllActionsEnabled(true);
			((OpenProcessAction) StandardActionBar.DataAction.OPEN_PROCESS.getAction()).updateActionState(dataPath);
			if (widths != null) {
				columnWidths.put(dataPath, widths);
			}
			dataTable.setExampleSet(dataPath.getCurrentExampleSet(), dataPath.getStatistics());
			dataTable.setColumnWidths(columnWidths.get(dataPath));
			dataInfoLine.updateDataInfo(dataPath.getCurrentExampleSet());
			mainContainer.add(standardDataPanel, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}

	/** Keeps the column widths of the shown data set for when it is shown again. */
	public void storeCurrentColumnWidths() {
		DataPath selected = dataSetsPanel.getSelectedDataPath();
		if (selected != null && currentView == null) {
			columnWidths.put(selected, dataTable.getColumnWidths());
		}
	}

	/** Opens the view for the data set (the import view needs none). */
	public void changeView(Views view, DataPath dataPath) {
		if (view != Views.IMPORT && view != Views.CALCULATION && dataPath == null) {
			return;
		}
		storeCurrentColumnWidths();
		cleanUpCurrentView();
		currentViewType = view;
		Map<String, Integer> widths = dataPath != null ? columnWidths.get(dataPath) : null;
		switch (view) {
			case IMPORT:
				currentView = new AddDataPanel(this);
				break;
			case TRANSFORM:
				TransformationDataPanel transformPanel = new TransformationDataPanel(this);
				currentView = transformPanel;
				transformPanel.updateDataPath(dataPath, null, null, widths);
				break;
			case CLEANSE:
				CleansingDataPanel cleansePanel = new CleansingDataPanel(this);
				currentView = cleansePanel;
				cleansePanel.updateDataPath(dataPath, null, null, widths);
				break;
			case GENERATE:
				GeneratePanel generatePanel = new GeneratePanel(this);
				currentView = generatePanel;
				generatePanel.updateDataPath(dataPath);
				break;
			case PIVOT:
				PivotPanel pivotPanel = new PivotPanel(this);
				currentView = pivotPanel;
				pivotPanel.updateDataPath(dataPath);
				break;
			case MERGE:
				MergePanel mergePanel = new MergePanel(this);
				currentView = mergePanel;
				mergePanel.updateDataPath(dataPath);
				break;
			case CHARTS:
				ChartsPanel chartsPanel = new ChartsPanel(this);
				currentView = chartsPanel;
				chartsPanel.updateDataPath(dataPath);
				break;
			case CALCULATION:
			default:
				currentView = null;
				showCalculation();
				return;
		}
		if (dataPath != null) {
			setTitle(dataPath.getDataName());
		}
		setInfoLine(view);
		showView(currentView);
	}

	/**
	 * Opens the view of the transformation group unless it is shown already, and shows the transformation in it.
	 */
	public void changeToTransformationViewIfNeeded(Views view, TransformationListEntry transformation) {
		if (currentViewType != view || !(currentView instanceof AbstractTransformationDataPanel)) {
			DataPath dataPath = dataSetsPanel.getSelectedDataPath();
			storeCurrentColumnWidths();
			cleanUpCurrentView();
			AbstractTransformationDataPanel panel = view == Views.CLEANSE ? new CleansingDataPanel(this)
					: new TransformationDataPanel(this);
			currentView = panel;
			currentViewType = view;
			panel.updateDataPath(dataPath, null, transformation,
					dataPath != null ? columnWidths.get(dataPath) : null);
			setInfoLine(view);
			showView(panel);
		} else {
			((AbstractTransformationDataPanel) currentView).setTransformation(transformation);
		}
	}

	private void showView(ViewProvider view) {
		leftContainer.removeAll();
		actionBarContainer.removeAll();
		mainContainer.removeAll();
		if (view.getLeftBarComponent() != null) {
			leftContainer.add(view.getLeftBarComponent(), BorderLayout.CENTER);
		}
		if (view.getActionBar() != null) {
			actionBarContainer.add(view.getActionBar(), BorderLayout.CENTER);
		}
		mainContainer.add(view.getMainComponent(), BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	private void showCalculation() {
		actionBarContainer.removeAll();
		mainContainer.removeAll();
		JLabel waitLabel = new JLabel(I18N.getGUILabel("turbo_prep.transformation.prepare_data.label"),
				SwingConstants.CENTER);
		mainContainer.add(waitLabel, BorderLayout.CENTER);
		setInfoLine(Views.CALCULATION);
		revalidate();
		repaint();
	}

	private void cleanUpCurrentView() {
		if (currentView != null) {
			currentView.cleanUp();
		}
		currentView = null;
		currentViewType = null;
	}

	/**
	 * Adds the steps that a view committed to the selected data set, with the data after them, and goes back to
	 * the data set. Where the statistics are not given, they are computed: for all columns where the steps changed
	 * the whole data, else from the data set's statistics for the columns the steps changed or added.
	 */
	public void applyTransformations(List<DataPathOperator> transformations, ExampleSet result,
			PreparationStatistics statistics, boolean allColumnsChanged, Map<String, Integer> widths) {
		DataPath dataPath = dataSetsPanel.getSelectedDataPath();
		if (dataPath == null) {
			return;
		}
		PreparationStatistics newStatistics = statistics;
		if (newStatistics == null && !allColumnsChanged) {
			newStatistics = new PreparationStatistics(dataPath.getStatistics());
			for (DataPathOperator operator : transformations) {
				for (String name : operator.getAttributesForStatisticsUpdate()) {
					if (result.getAttributes().get(name) != null) {
						newStatistics.updateStatistics(result, result.getAttributes().get(name));
					}
				}
			}
			Iterator<com.solrevex.example.Attribute> attributes = result.getAttributes().allAttributes();
			while (attributes.hasNext()) {
				com.solrevex.example.Attribute attribute = attributes.next();
				if (dataPath.getCurrentExampleSet().getAttributes().get(attribute.getName()) == null) {
					newStatistics.updateStatistics(result, attribute);
				}
			}
		}
		dataPath.addTransformations(transformations, result, newStatistics);
		dataSetsPanel.updateDataPath(dataPath);
		setSelectedDataPath(dataPath, widths);
	}

	/** Leaves the view and shows the selected data set again. */
	public void cancel() {
		setSelectedDataPath(dataSetsPanel.getSelectedDataPath(), null);
	}

	/** Leaves the view and shows the selected data set again, with the view's column widths. */
	public void cancel(Map<String, Integer> widths) {
		setSelectedDataPath(dataSetsPanel.getSelectedDataPath(), widths);
	}

	/** Undoes the last step of the shown transformation view. */
	public void undo() {
		if (currentView instanceof AbstractTransformationDataPanel) {
			((AbstractTransformationDataPanel) currentView).undo();
		}
	}

	/** Adds the data of a repository entry as a new data set (read in the background). */
	public void addDataFromLocation(RepositoryLocation location) {
		addDataPath(location, null);
	}

	/** Adds the data of a repository entry as a new data set of the given name (the entry's where it is null). */
	public void addDataPath(RepositoryLocation location, String givenName) {
		String name = givenName != null ? givenName : location.getName();
		changeView(Views.CALCULATION, null);
		new MultiSwingWorker<ExampleSet, Void>() {

			private Exception failure;

			@Override
			protected ExampleSet doInBackground() {
				try {
					IOObject data = ((IOObjectEntry) location.locateData()).retrieveData(null);
					if (data instanceof com.solrevex.adaption.belt.IOTable) {
						return com.solrevex.adaption.belt.TableViewingTools.getView((com.solrevex.adaption.belt.IOTable) data);
					}
					return (ExampleSet) data;
				} catch (Exception e) {
					failure = e;
					return null;
				}
			}

			@Override
			protected void done() {
				ExampleSet exampleSet = null;
				try {
					exampleSet = get();
				} catch (Exception e) {
					failure = e;
				}
				if (exampleSet == null) {
					LogService.getRoot().log(Level.WARNING, "Cannot read " + location.getAbsoluteLocation(), failure);
					JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
							failure != null ? failure.getMessage() : location.getAbsoluteLocation(),
							I18N.getGUIMessage("gui.dialog.turbo_prep.load_data_failed.title"), JOptionPane.ERROR_MESSAGE);
					MainView.this.cancel();
					return;
				}
				addDataPath(new DataPath(name, exampleSet, location));
			}
		}.execute();
	}

	/** Adds the data that a port of the open process delivered as a new data set. */
	public void addDataFromProcess(ExampleSet exampleSet, OutputPort lastPort, DeliveringPortIdentifier identifier) {
		String name = identifier != null ? identifier.getOperatorName()
				: lastPort != null ? lastPort.getPorts().getOwner().getOperator().getName() : exampleSet.getName();
		addDataPath(new DataPath(name, exampleSet, lastPort, identifier));
	}

	/**
	 * Stores the data of the data set at the location, opens Auto Model's perspective and hands the location to its
	 * panel.
	 */
	public void prepareDataForAutoModel(DataPath dataPath, RepositoryLocation location) {
		try {
			RepositoryManager.getInstance(null).store(dataPath.getCurrentExampleSet(), location, null);
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, "Cannot store " + location.getAbsoluteLocation(), e);
			JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), e.getMessage(),
					I18N.getGUIMessage("gui.dialog.turbo_prep.store_data_failed.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		PerspectiveManager.showPerspective("model_wizard");
		PluginInitModelSimulator.getModelWizardPanel().setRepositoryLocation(location);
	}
}
