/*
 * Builds the first wizard step, where the user picks a data table from a recent-data list, from a
 * repository tree limited to data tables, or by running the import wizard. When a tree entry is
 * selected, a progress thread resolves it and a swing worker then loads its table meta data. If
 * the tree still shows the same location when that finishes, the step marks the data valid, passes
 * the location to the controller with false and fills the info panel. Double clicks, recent-list
 * opens and finished imports instead pass the location to the controller with true. The
 * isDataValid flag is state shared between the listeners, the background work and the controller,
 * and initGUI must run before any listener, setRepoLoc or freeResources, because it creates the
 * fields they use.
 */
package com.solrevex.extension.interactivity.gui.decisiontree.steps;

import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.wizard.WebButton;
import com.solrevex.extension.interactivity.gui.wizard.components.DataChooserInfoPanel;
import com.solrevex.extension.interactivity.gui.wizard.components.recent.DataOpeningListener;
import com.solrevex.extension.interactivity.gui.wizard.components.recent.RecentDataListPanel;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.StepType;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.studio.io.gui.internal.DataImportWizardBuilder;
import com.solrevex.studio.io.gui.internal.DataImportWizardCallback;
import com.solrevex.tools.LogService;
import com.solrevex.tools.belt.BeltConversionTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The {@link LoadDataStep} lets the user to select an {@link IODataTable} from the repository tree or from the recent
 * stack and updates the info panel. Any other kind of {@link IOObject} will be ignored. Calls the {@code
 * LoadDataStepController} to allow creating new data or activate the next step.
 */
public class LoadDataStep extends JPanel implements InteractiveWizardFrontendStep {

	/**
	 * Returned by getKey and used as the step segment when the GUI labels for this step are built.
	 */
	public static final String KEY = "load_data";

	/**
	 * Given to the recent data list: setRepositoryLocation only mirrors the choice in the tree,
	 * while openLocation logs a RECENT choice and passes the location to the controller with true.
	 */
	private final DataOpeningListener dataOpenListener = new DataOpeningListener() {

		@Override
		public void setRepositoryLocation(RepositoryLocation location) {
			LoadDataStep.this.setRepoLoc(location);
		}

		@Override
		public void openLocation(RepositoryLocation location) {
			// A null location from the recent list is ignored, so nothing is logged and the
			// controller is not called.
			if (location != null) {
				UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_LOAD_DATA,
						"RECENT");
				// log load data CHOICE before fetching the IOObject
				LoadDataStep.this.controller.selectedRepositoryEntry(location, true);
			}
		}
	};

	/**
	 * Set once in the constructor; it receives selection-changed notices and the chosen locations.
	 */
	private final LoadDataStepController controller;

	// gui elements
	private RepositoryTree repositoryTree;
	private DataChooserInfoPanel infoPanel;
	/**
	 * Reset to false on each tree data selection and set to true only when table meta data has
	 * arrived for the entry that is still selected; it gates double-click opening.
	 */
	private boolean isDataValid = false;
	private RecentDataListPanel recentDataListPanel;

	/**
	 * Constructs the load data step panel in the UI
	 *
	 * @param controller
	 * 		controller used to communicate with other components
	 */
	public LoadDataStep(LoadDataStepController controller) {
		this.controller = controller;
		//register this step with the controller
		controller.registerForFrontendStep(this);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public LoadDataStepController getController() {
		return controller;
	}

	@Override
	public void initGUI() {

		// Two areas are built: the recent list on the WEST side, and a grid bag panel in the
		// CENTER holding a title, the tree beside the info panel, and the import button.
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		//recent panel on the left
		// region recent panel

		JPanel historyPanel = new JPanel(new GridBagLayout());
		historyPanel.setBackground(Color.WHITE);
		historyPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 15, 0));
		// A preferred width of 280 matching the minimum width keeps the recent column narrow,
		// while its height can shrink from 600 down to 250.
		historyPanel.setPreferredSize(new Dimension(280, 600));
		historyPanel.setMinimumSize(new Dimension(280, 250));
		add(historyPanel, BorderLayout.WEST);
		GridBagConstraints historyC = new GridBagConstraints();
		historyC.fill = GridBagConstraints.BOTH;
		historyC.anchor = GridBagConstraints.NORTHWEST;
		historyC.insets = new Insets(0, 0, 0, 0);
		JLabel recentDataTitleLabel = new JLabel(String.format("<html><h1 color=\"%s\" style=\"font-size:20px\">%s</h1></html>",
				WizardTools.NEUTRAL2_COLOR_HEX, WizardTools.createGUILabelForStep("recent_data.label", getKey())));
		recentDataTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		JPanel recentDataTitlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		recentDataTitlePanel.setBackground(Color.WHITE);
		recentDataTitlePanel.add(recentDataTitleLabel);

		historyC.weightx = 1;
		historyC.weighty = 0;
		// REMAINDER ends each grid row, so the title and the list stack vertically; weighty 0 for
		// the title and 1 for the list gives all spare height to the list.
		historyC.gridwidth = GridBagConstraints.REMAINDER;
		historyPanel.add(recentDataTitlePanel, historyC);

		recentDataListPanel = new RecentDataListPanel(dataOpenListener,  Color.WHITE);
		recentDataListPanel.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 25));
		historyC.weightx = 1;
		historyC.weighty = 1;
		historyC.gridwidth = GridBagConstraints.REMAINDER;
		historyPanel.add(recentDataListPanel, historyC);

		//endregion
		//repository stuff

		JPanel newRunPanel = new JPanel(new GridBagLayout());
		newRunPanel.setBackground(Color.WHITE);
		newRunPanel.setBorder(BorderFactory.createEmptyBorder(0, 32, 16, 0));
		add(newRunPanel, BorderLayout.CENTER);
		GridBagConstraints newRunC = new GridBagConstraints();
		newRunC.fill = GridBagConstraints.BOTH;
		newRunC.anchor = GridBagConstraints.NORTHWEST;
		newRunC.insets = new Insets(0, 0, 0, 0);

		// region top label
		JLabel firstTitleLabel = new JLabel(String.format("<html><h1 color=\"%s\" style=\"font-size:20px\">%s</h1></html>",
				WizardTools.NEUTRAL2_COLOR_HEX, WizardTools.createGUILabelForStep("select_data.label", getKey())));
		firstTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		JPanel firstTitlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		firstTitlePanel.setBackground(Color.WHITE);
		firstTitlePanel.add(firstTitleLabel);

		newRunC.weightx = 1;
		newRunC.weighty = 0;
		newRunC.gridwidth = GridBagConstraints.REMAINDER;
		newRunPanel.add(firstTitlePanel, newRunC);
		//endregion

		// region repository tree
		repositoryTree = new RepositoryTree(null, false, false, false, Color.WHITE, WizardTools.ONLY_DATA_TABLES);
		repositoryTree.setPopupDisabled(true);
		repositoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// A selection that is not an IOObjectEntry, such as a folder or no selection at all,
		// invalidates the step at once and clears the info panel. A data entry goes through the
		// asynchronous updateDataInfo and is also highlighted in the recent list.
		repositoryTree.addTreeSelectionListener(e -> {
			Entry entry = repositoryTree.getSelectedEntry();
			if (!(entry instanceof IOObjectEntry)) {
				isDataValid = false;
				controller.selectionUpdated();
				infoPanel.updateRepositoryLocation(null, null);
			} else {
				updateDataInfo();
				recentDataListPanel.tryToSelectInList(entry.getLocation());
			}
		});

		repositoryTree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Opening needs both a double click and finished validation, so double-clicking
				// before the meta data arrives does nothing because isDataValid is still false.
				if (e.getClickCount() == 2 && isDataValid) {
					UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_LOAD_DATA,
							"REPO");
					// log load data CHOICE before fetching the IOObject
					getEntry().ifPresent(entry -> controller.selectedRepositoryEntry(entry.getLocation(), true));
				}

			}
		});

		ExtendedJScrollPane treePane = new ExtendedJScrollPane(repositoryTree);
		treePane.setBackground(Color.WHITE);
		treePane.getViewport().setBackground(Color.WHITE);
		treePane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 0, 16),
				BorderFactory.createMatteBorder(1, 1, 1, 1, WizardTools.NEUTRAL_LIGHT_COLOR)));
		// The tree and the info panel share one row: RELATIVE places the tree next to last,
		// REMAINDER ends the row with the info panel, and weights of 0.8 and 0.2 split extra width
		// about four to one.
		newRunC.weightx = 0.8;
		newRunC.weighty = 1;
		newRunC.gridwidth = GridBagConstraints.RELATIVE;
		newRunPanel.add(treePane, newRunC);
		//endregion

		infoPanel = new DataChooserInfoPanel();
		infoPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 24));
		newRunC.weightx = 0.2;
		newRunC.weighty = 1;
		newRunC.gridwidth = GridBagConstraints.REMAINDER;
		newRunPanel.add(infoPanel, newRunC);

		// Only a non-null location from the import wizard is logged as an IMPORT choice and passed
		// on with true, the same as the other opening paths.
		DataImportWizardCallback importWizardCallback = (wizard, location) -> {
			if (location != null) {
				UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_LOAD_DATA,
						"IMPORT");
				controller.selectedRepositoryEntry(location, true);
			}
		};


		Action importDataAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The start of an import is logged when the button is pressed, separately from the
				// IMPORT choice that the callback logs once a location arrives.
				UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_DATA_IMPORT_START);
				DataImportWizardBuilder builder = new DataImportWizardBuilder();
				builder.setCallback(importWizardCallback);
				JDialog wizard = builder
						.build(ApplicationFrame.getApplicationFrame()).getDialog();
				SwingTools.setDialogIcon(wizard);
				wizard.setVisible(true);
			}
		};
		importDataAction.putValue(Action.NAME, WizardTools.createGUILabelForStep("import_data.label", getKey()));
		importDataAction.putValue(Action.SHORT_DESCRIPTION, WizardTools.createGUILabelForStep("import_data.tip", getKey()));
		WebButton importDataButton = new WebButton(importDataAction);
		importDataButton.setShowBorder(true);
		JPanel importDataButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		importDataButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		importDataButtonPanel.setBackground(Color.WHITE);
		importDataButtonPanel.add(importDataButton);

		// Full-width final row with weighty 0, so the button row keeps its preferred height below
		// the tree.
		newRunC.weightx = 1.0;
		newRunC.weighty = 0;
		newRunC.gridwidth = GridBagConstraints.REMAINDER;
		newRunPanel.add(importDataButtonPanel, newRunC);
	}

	@Override
	public StepType getStepType() {
		return StepType.FIRST_SETTING;
	}

	@Override
	public JPanel getMainPanel() {
		return this;
	}

	/**
	 * Checks if a valid data was selected in the repository tree
	 *
	 * @return true if the selection resulted in a table data
	 */
	boolean isDataValid() {
		return isDataValid;
	}

	/**
	 * Forces the tree to scroll to the given location and expand the tree element
	 *
	 * @param location
	 * 		the current data set location
	 */
	void setRepoLoc(RepositoryLocation location) {
		// When an entry gets selected here, the tree selection listener runs just as it does for a
		// user click.
		repositoryTree.expandAndSelectIfExists(location);
		repositoryTree.expandAndSelectIfExists(location);
	}

	void freeResources() {
		// Relies on initGUI having created recentDataListPanel.
		recentDataListPanel.freeResources();
	}

	/**
	 * Tries to get the data table information and updates the info panel
	 */
	private void updateDataInfo() {
		// Invalidating and notifying come first, so the controller sees the step as invalid for
		// the whole asynchronous lookup, including the early returns below.
		isDataValid = false;
		controller.selectionUpdated();

		Entry entry = getEntry().orElse(null);
		if (!(entry instanceof IOObjectEntry)) {
			infoPanel.updateRepositoryLocation(null, null);
			return;
		}
		// The absolute path is rebuilt into a location that expects an IOObjectEntry; a null path
		// or a malformed location clears the info panel and stops.
		String locationString = entry.getLocation().getAbsoluteLocation();
		if (locationString == null) {
			infoPanel.updateRepositoryLocation(null, null);
			return;
		}
		RepositoryLocation location;
		try {
			location = new RepositoryLocationBuilder()
					.withExpectedDataEntryType(IOObjectEntry.class)
					.buildFromAbsoluteLocation(locationString);
		} catch (MalformedRepositoryLocationException e1) {
			infoPanel.updateRepositoryLocation(null, null);
			return;
		}
		// The repository lookup runs on an indeterminate ProgressThread rather than the event
		// thread, and the meta data read is handed on again to a MultiSwingWorker whose done
		// method applies the result.
		ProgressThread pT = new ProgressThread("interactive_wizard.step.load_data.update_selection") {

			@Override
			public void run() {
				final IOObjectEntry ioObjectEntry;
				try {
					ioObjectEntry = location.locateData();
					if (ioObjectEntry == null) {
						infoPanel.updateRepositoryLocation(null, null);
						return;
					}
				} catch (RepositoryException e1) {
					infoPanel.updateRepositoryLocation(null, null);
					LogService.getRoot().log(Level.SEVERE, "Cannot read data", e1);
					return;
				}
				// A null object class shows the no-meta-data text, and a class that is not an
				// IODataTable clears the panel, so only table entries reach the meta data load.
				Class<? extends IOObject> objectClass = ioObjectEntry.getObjectClass();
				if (objectClass == null) {
					infoPanel.showNoMetaDataText();
					return;
				} else if (!IODataTable.class.isAssignableFrom(objectClass)) {
					infoPanel.updateRepositoryLocation(null, null);
					return;
				}
				infoPanel.showWaitText();

				MultiSwingWorker<TableMetaData, Void> worker = new MultiSwingWorker<TableMetaData, Void>() {

					@Override
					protected TableMetaData doInBackground() throws Exception {
						// asTableMetaDataOrNull gives null when the meta data is not table meta
						// data, and done treats that null as invalid data.
						return BeltConversionTools.asTableMetaDataOrNull(ioObjectEntry.retrieveMetaData());
					}

					@Override
					public void done() {
						try {
							// This is a staleness check. The current tree selection is rebuilt
							// with the expected type and duplicate flag of the loaded entry's
							// location, and a mismatch means the result belongs to an earlier
							// selection, so it is dropped without touching the panel or the flag.
							Optional<Entry> currentEntry = getEntry();
							if (currentEntry.isEmpty()) {
								return;
							}
							String locationString = currentEntry.get().getLocation().getAbsoluteLocation();

							RepositoryLocation location = new RepositoryLocationBuilder()
									.withExpectedDataEntryType(ioObjectEntry.getLocation().getExpectedDataEntryType())
									.withFailIfDuplicateIOObjectExists(ioObjectEntry.getLocation().isFailIfDuplicateIOObjectExists())
									.buildFromAbsoluteLocation(locationString);
							if (!ioObjectEntry.getLocation().equals(location)) {
								return;
							}
						} catch (MalformedRepositoryLocationException e) {
							return;
						}
						TableMetaData metaData = null;
						try {
							// A failed get is logged and the panel cleared; metaData stays null,
							// so the next check returns.
							metaData = get();
						} catch (InterruptedException | ExecutionException e) {
							infoPanel.updateRepositoryLocation(null, null);
							LogService.getRoot().log(Level.SEVERE, "Cannot read meta data", e);
						}
						if (metaData == null) {
							infoPanel.updateRepositoryLocation(null, null);
							return;
						}
						// On success the flag is set before the controller call, and false is
						// passed rather than the true used by the double-click, recent and import
						// paths.
						isDataValid = true;
						controller.selectedRepositoryEntry(location, false);
						infoPanel.updateRepositoryLocation(ioObjectEntry, metaData);
					}
				};
				worker.execute();
			}
		};
		pT.setIndeterminate(true);
		pT.start();
	}

	/**
	 * Retrieves the entry for the tree selection
	 *
	 * @return the decapsulated entry, never {@code null}
	 */
	private Optional<Entry> getEntry() {
		// Wraps the tree selection, which may be null, so the result is empty when nothing is
		// selected.
		return Optional.ofNullable(repositoryTree.getSelectedEntry());
	}
}
