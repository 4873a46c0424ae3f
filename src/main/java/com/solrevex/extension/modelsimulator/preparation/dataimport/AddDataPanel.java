/*
 * Shows a repository tree beside an HTML info pane, so the user can load a data table into the
 * main view or start the import wizard instead. Selecting a tree entry calls updateDataInfo, which
 * clears the current choice and locates the entry on a progress thread. A worker then fetches the
 * entry's metadata, and its done step writes the info text. The load action is enabled only when
 * the row count passes the license row check. The counter dataInfoRequest ties each worker to the
 * selection that started it, while currentRepositoryLocation and isDataValid are shared by the
 * load action, the double-click handler and the info update.
 */
package com.solrevex.extension.modelsimulator.preparation.dataimport;

import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.ViewProvider;
import com.solrevex.extension.modelsimulator.preparation.actions.CancelAction;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.ActionBar;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.interactivity.gui.wizard.components.RoundedCornerBorder;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.extension.modelsimulator.ui.recent.DataOpeningListener;
import com.solrevex.extension.modelsimulator.ui.recent.RecentDataListPanel;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Product;
import com.solrevex.license.violation.LicenseConstraintViolation;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDNumber;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.studio.io.gui.internal.DataImportWizardBuilder;
import com.solrevex.studio.io.gui.internal.DataImportWizardCallback;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.belt.BeltConversionTools;
import com.solrevex.tools.container.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeSelectionModel;

/**
 * Offers a data import GUI that allows the user to add data.
 */
public class AddDataPanel extends JPanel implements ViewProvider, DataOpeningListener {

	private static final long serialVersionUID = -7059457640359164359L;

	/**
	 * These translated labels are the button texts and also the keys under which the action bar
	 * stores, enables, performs and returns each action, so every lookup must use these same
	 * strings.
	 */
	private static final String ADD_DATA_ACTION_KEY = I18N.getGUILabel("turbo_prep.data_import.action.load");
	private static final String IMPORT_DATA_ACTION_KEY = I18N.getGUILabel("turbo_prep.data_import.action.import");

	/**
	 * Preferred and minimum sizes of the info scroll pane on the east side, in pixels.
	 */
	private static final int PREFERRED_WIDTH = 350;
	private static final int PREFERRED_HEIGHT = 500;
	private static final int MIN_WIDTH = 300;
	private static final int MIN_HEIGHT = 300;

	/**
	 * An IconAction for adding the currently selected data
	 */
	class AddDataAction extends IconAction {

		private static final long serialVersionUID = 4457915804320241127L;

		/**
		 * Passes one icon per button state, and the label doubles as the action bar key.
		 */
		AddDataAction() {
			super(ADD_DATA_ACTION_KEY, "add_data_icon_16.png", "add_data_highlight_icon_16.png",
					"add_data_disabled_icon_16.png", "add_data_white_icon_16.png");
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.data_import.action.load.tip"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The location is non-null only after a validated selection or openLocation, so a
			// click with nothing valid does nothing. The location is put on the recent list, and
			// the list is redrawn, before the main view gets the data path.
			if (currentRepositoryLocation != null) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_LOAD_DATA, "button");
				RecentDataListPanel.addToRecentDataSets(currentRepositoryLocation);
				addDataControlPanel.getRecentDataListPanel().updateRecentFileList();
				mainDataView.addDataPath(currentRepositoryLocation, null);
			}
		}
	}

	/**
	 * An Action for importing data through the Data import dialog
	 */
	private class ImportDataAction extends AbstractAction {

		private static final long serialVersionUID = -8586716866658970607L;

		ImportDataAction() {
			super(IMPORT_DATA_ACTION_KEY);
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.data_import.action.import.tip"));
		}

		/**
		 * Opens the import wizard as a dialog over the main application frame; the main view gets
		 * the imported data only through the callback.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_LOAD_DATA, "import");

			// Callback that passes the location of the imported data to the main view
			DataImportWizardCallback importWizardCallback = (importWizard, location) -> {
				// A null location from the wizard is ignored and the main view is left unchanged.
				if (location != null) {
					mainDataView.addDataFromLocation(location);
				}
			};

			// Build the Data import dialog and make it visible
			DataImportWizardBuilder builder = new DataImportWizardBuilder();
			builder.setCallback(importWizardCallback);
			JDialog wizard = builder.build(PluginInitModelSimulator.getMainApplicationFrame()).getDialog();
			SwingTools.setDialogIcon(wizard);
			wizard.setVisible(true);
		}
	}

	/**
	 * Set true only in the worker's done step when the metadata was read and no row limit
	 * violation was reported; reset on every new selection.
	 */
	private boolean isDataValid = false;

	private AddDataControlPanel addDataControlPanel;
	private final MainView mainDataView;
	/**
	 * The location the load action hands to the main view; cleared with each new selection and set
	 * again only once the entry is validated.
	 */
	private RepositoryLocation currentRepositoryLocation;
	private ActionBar actionBar;
	private RepositoryTree repositoryTree;
	private JEditorPane editor;
	/**
	 * Raised by one on every updateDataInfo call; a worker whose captured number no longer matches
	 * belongs to an older selection, and its result is dropped.
	 */
	private int dataInfoRequest = 0;


	/**
	 * Creates the data import panel.
	 *
	 * @param mainDataView
	 * 		the main view that receives the selected data
	 */
	public AddDataPanel(MainView mainDataView) {
		super();
		this.mainDataView = mainDataView;
		initGUI();
	}

	private void initGUI() {

		setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(15, 0, 10, 0));

		// The control panel gets this panel so it can report recent-list openings back through
		// openLocation.
		addDataControlPanel = new AddDataControlPanel(this);
		actionBar = new ActionBar();
		actionBar.addAction(ADD_DATA_ACTION_KEY, new AddDataAction(), true);
		actionBar.addAction(IMPORT_DATA_ACTION_KEY, new ImportDataAction());
		actionBar.addAction(CancelAction.CANCEL_ACTION_KEY, new CancelAction(mainDataView));
		// Load stays disabled until a selected entry has been checked by updateDataInfo.
		actionBar.setActionEnabled(ADD_DATA_ACTION_KEY, false);

		// panel with repository tree
		repositoryTree = new RepositoryTree(null, false, false, false, Color.WHITE);
		repositoryTree.setToolTipText(I18N.getGUILabel("turbo_prep.data_import.repository_tree.tip"));
		repositoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Only data entries start an info update, and selecting the location already validated is
		// skipped, so the enabled state is not reset. Any other selection, including none, clears
		// the pane to the prompt.
		repositoryTree.addTreeSelectionListener(e -> {
			Entry entry = repositoryTree.getSelectedEntry();
			if (entry instanceof IOObjectEntry) {
				if (!entry.getLocation().equals(currentRepositoryLocation)) {
					updateDataInfo(entry.getLocation().getAbsoluteLocation());
					addDataControlPanel.getRecentDataListPanel().tryToSelectInList(entry.getLocation());
				}
			} else {
				updateDataInfo(null);
			}
		});
		repositoryTree.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click goes through the same load action as the button, and only once
				// the selection is validated and loading is enabled.
				if (e.getClickCount() == 2 && isDataValid && actionBar.isActionEnabled(ADD_DATA_ACTION_KEY)) {
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_LOAD_DATA, "double_click_in_repo");
					actionBar.performAction(ADD_DATA_ACTION_KEY);
				}
			}
		});
		ExtendedJScrollPane treePane = new ExtendedJScrollPane(repositoryTree);
		treePane.setBackground(Color.WHITE);
		treePane.getViewport().setBackground(Color.WHITE);
		// The empty 30-pixel right margin keeps the tree apart from the info pane to its east.
		treePane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30),
				BorderFactory.createMatteBorder(1, 1, 1, 1, ChartTools.NEUTRAL_LIGHT_COLOR)));
		add(treePane, BorderLayout.CENTER);

		// info panel with editor pane
		editor = new JEditorPane("text/html", "<html>-</html>");
		editor.setEditable(false);
		ExtendedHTMLEditorKit editorKit = new ExtendedHTMLEditorKit();
		// The lighter style sheet is applied to the editor kit before the kit is installed, so
		// every later text uses it.
		editorKit.setStyleSheet(StylesheetProvider.updateLighterStyleSheet(editorKit.getStyleSheet()));
		editor.setEditorKit(editorKit);
		editor.setBackground(getBackground());
		editor.setContentType("text/html");
		editor.setBorder(null);
		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
		scrollPane.setBackground(getBackground());
		scrollPane.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		scrollPane.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		scrollPane.setBorder(new RoundedCornerBorder(ChartTools.HIGHLIGHT_COLOR, Color.WHITE));
		add(scrollPane, BorderLayout.EAST);

		// Shows the prompt that asks the user to select data.
		updateRepositoryLocation(null, null);
	}

	@Override
	public ActionBar getActionBar() {
		return actionBar;
	}

	/**
	 * The control panel, which holds the recent data list, is the left bar, and this panel is the
	 * main view area.
	 */
	@Override
	public Component getLeftBarComponent() {
		return addDataControlPanel;
	}

	@Override
	public Component getMainComponent() {
		return this;
	}

	@Override
	public void cleanUp() {

	}

	/**
	 * The location must not be null. If selecting it in the tree fires the selection listener, the
	 * direct updateDataInfo call raises the counter again, so only this call's worker updates the
	 * pane. Afterwards the text scrolls back to the top.
	 */
	@Override
	public void setRepositoryLocation(RepositoryLocation location) {
		repositoryTree.expandAndSelectIfExists(location);
		repositoryTree.expandAndSelectIfExists(location);
		updateDataInfo(location.getAbsoluteLocation());
		editor.setCaretPosition(0);
	}

	/**
	 * With a null entry, the prompt names the load action in bold positive color. With an entry,
	 * metaData must be non-null, because getTextForEntry reads it without checks.
	 */
	private void updateRepositoryLocation(final IOObjectEntry entry, final ExampleSetMetaData metaData) {
		if (entry == null) {
			String loadDataText = HTMLStringUtils.bold(HTMLStringUtils.encloseInSpan(I18N.getGUILabel("turbo_prep.data_import.action.load"),
					Pair.of("color", ChartTools.toHex(ChartTools.POSITIVE_COLOR))));
			String text = HTMLStringUtils.encloseInHtml(getInfoHeader()
					+ HTMLStringUtils.encloseInTag("p",
					I18N.getGUILabel("turbo_prep.data_import.information.text.select", loadDataText)));
			editor.setText(text);
		} else {
			editor.setText(getTextForEntry(entry, metaData));
		}
	}

	@Override
	public void openLocation(RepositoryLocation location) {
		if (location != null) {
			RecentDataListPanel.addToRecentDataSets(location);
			addDataControlPanel.getRecentDataListPanel().updateRecentFileList();
			currentRepositoryLocation = location;
			mainDataView.addDataPath(currentRepositoryLocation, null);
		}
	}

	/**
	 * Builds the info HTML in a fixed order: header, optional license warning, general facts, the
	 * label block, the other specials, then up to 100 regular column names.
	 */
	private String getTextForEntry(IOObjectEntry entry, ExampleSetMetaData metaData) {
		final String BR = HTMLStringUtils.brTag();
		final String P = HTMLStringUtils.open("p");
		final String CLOSE_P = HTMLStringUtils.close("p");

		StringBuilder builder = new StringBuilder();
		builder.append(getInfoHeader());
		// A row count of 0 is shown as "?" further down, not as zero.
		int numberOfRows = metaData.getNumberOfExamples().getNumber();
		Product product = ProductConstraintManager.INSTANCE.getProduct();
		LicenseConstraintViolation<Integer, Integer> violation = LicenseManagerRegistry.INSTANCE.get().checkConstraintViolation(product,
				LicenseConstants.DATA_ROW_CONSTRAINT, numberOfRows, false);
		// A reported violation adds a red box with the license limit and the actual row count. The
		// same check in the worker keeps the load action disabled in this case.
		if (violation != null) {
			Integer licenseLimit = (Integer) violation.getConstraintValue();
			builder.append(HTMLStringUtils.encloseInTag("div",
					I18N.getGUILabel("turbo_prep.data_import.information.text.license_limit",
							FormatTools.formatInt(licenseLimit),
							FormatTools.formatInt(numberOfRows)),
					Pair.of("style", "color: #554444; " +
							"background:#ffecec; " +
							"border:1px solid #f5aca6; " +
							"font-weight:bold; " +
							"border-radius:10px; " +
							"padding:10px 10px 10px 10px; " +
							"margin:10px")))
					.append(BR);
		}


		builder.append(P)
				.append(getInfoText("name", entry.getName(), true)).append(BR)
				.append(getInfoText("no_of_rows", numberOfRows == 0 ? "?" : FormatTools.formatInt(numberOfRows), true))
				.append(BR)
				.append(getInfoText("no_of_columns", FormatTools.formatInt(metaData.getNumberOfRegularAttributes()),
						true)).append(BR);
		// Specials are all attributes minus the regular ones; for example, 12 attributes with 10
		// regular give 2, and the specials line appears.
		int specialNo = metaData.getAllAttributes().size() - metaData.getNumberOfRegularAttributes();
		if (specialNo > 0) {
			builder.append(getInfoText("no_of_specials", FormatTools.formatInt(specialNo), true)).append(BR);
		}

		Annotations annotations = metaData.getAnnotations();
		if (annotations != null && !annotations.isEmpty()) {
			// Each annotation is written as its own "key: value" line inside the general
			// paragraph.
			for (String key : annotations.getKeys()) {
				builder.append(key).append(": ").append(annotations.get(key)).append(BR);
			}
		}
		builder.append(CLOSE_P);

		String labelName = null;
		AttributeMetaData labelMetaData = metaData.getLabelMetaData();
		if (labelMetaData != null) {
			labelName = labelMetaData.getName();
			builder.append(BR)
					.append(HTMLStringUtils.encloseInTag("h3",
							I18N.getGUILabel("turbo_prep.data_import.information.label_target.header")))
					.append(P)
					.append(getInfoText("name", labelName, false)).append(BR)
					.append(getInfoText("type", labelMetaData.getValueTypeName(), false)).append(BR);
			// A numerical label shows its mean, if known, and its value range; any other label
			// shows its mode, if present, and its value set.
			int valueType = labelMetaData.getValueType();
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
				if (labelMetaData.getMean().getRelation() != MDNumber.Relation.UNKNOWN) {
					builder.append(getInfoText("mean",
							NumberTools.formatIntegerIfPossible(labelMetaData.getMean().getNumber()), false)).append(BR);
				}
				builder.append(getInfoText("range", labelMetaData.getValueRange().toString(), false)).append(BR);
			} else {
				String modeValue = labelMetaData.getMode();
				if (modeValue != null) {
					builder.append(getInfoText("mode", labelMetaData.getMode(), false)).append(BR);
				}
				builder.append(getInfoText("range", labelMetaData.getValueSet().toString(), false)).append(BR);
			}
			// The missing-value count closes the label paragraph.
			builder.append(getInfoText("missing",
					NumberTools.formatIntegerIfPossible(labelMetaData.getNumberOfMissingValues().getNumber()), false));
			builder.append(CLOSE_P);
		}

		// This list skips the label by name. It appears only with a special besides the label, so a
		// label on its own produces no empty section.
		if (specialNo > (labelName != null ? 1 : 0) && !metaData.getAllAttributes().isEmpty()) {
			builder.append(BR)
					.append(HTMLStringUtils.encloseInTag("h3",
							I18N.getGUILabel("turbo_prep.data_import.information.other_specials.header")))
					.append(P);
			// The first flag puts commas only between names; for example, specials "y" (label) and
			// "id" give specialNo 2, which is greater than 1, and the list reads just "id".
			boolean first = true;
			for (AttributeMetaData amd : metaData.getAllAttributes()) {
				if (amd.isSpecial() && (labelName == null || !labelName.equals(amd.getName()))) {
					if (first) {
						first = false;
					} else {
						builder.append(", ");
					}
					builder.append(amd.getName());
				}
			}
			builder.append(CLOSE_P);
		}

		if (!metaData.getAllAttributes().isEmpty()) {
			builder.append(BR).append(HTMLStringUtils.encloseInTag("h3",
					I18N.getGUILabel("turbo_prep.data_import.information.attr_columns.header")));
			builder.append(P);
			// The counter counts only regular names. Once 100 are written, the next attribute of
			// any kind ends the loop with "...".
			int counter = 0;
			boolean first = true;
			for (AttributeMetaData amd : metaData.getAllAttributes()) {
				if (counter < 100) {
					if (!amd.isSpecial()) {
						if (first) {
							first = false;
						} else {
							builder.append(", ");
						}
						builder.append(amd.getName());
						counter++;
					}
				} else {
					builder.append("...");
					break;
				}
			}
			builder.append(CLOSE_P);
		}
		return HTMLStringUtils.encloseInHtml(builder.toString());
	}

	/**
	 * Shown while the worker fetches metadata.
	 */
	private void showWaitText() {
		String text = HTMLStringUtils.encloseInHtml(getInfoHeader()
				+ HTMLStringUtils.encloseInTag("p",
				I18N.getGUILabel("turbo_prep.data_import.information.text.retrieving_meta_data")));
		editor.setText(text);
	}

	/**
	 * Shown when the entry reports no object class.
	 */
	private void showNoMetaDataText() {
		String text = HTMLStringUtils.encloseInHtml(getInfoHeader()
				+ HTMLStringUtils.encloseInTag("p",
				I18N.getGUILabel("turbo_prep.data_import.information.text.no_meta_data")));
		editor.setText(text);
	}

	/**
	 * Keeps the load button in step with isDataValid; must run after each change to that flag.
	 */
	private void checkAddDataButtonEnabled() {
		actionBar.setActionEnabled(ADD_DATA_ACTION_KEY, isDataValid);
	}

	/**
	 * Resets title, validity, location and the load button before any background work, so nothing
	 * stale can be loaded while a lookup is pending. The raised counter value is captured for the
	 * worker's staleness check.
	 */
	private void updateDataInfo(String locationString) {
		final int request = ++dataInfoRequest;
		mainDataView.setTitle(MainView.INTRO_TITLE);
		isDataValid = false;
		currentRepositoryLocation = null;
		checkAddDataButtonEnabled();
		if (locationString == null) {
			updateRepositoryLocation(null, null);
		} else {
			RepositoryLocation location;
			try {
				// A string that does not parse as a data entry location shows the prompt, and no
				// thread is started.
				location = new RepositoryLocationBuilder().withExpectedDataEntryType(IOObjectEntry.class).buildFromAbsoluteLocation(locationString);
			} catch (MalformedRepositoryLocationException e) {
				updateRepositoryLocation(null, null);
				return;
			}
			// Locating the entry runs off the event thread, so every pane update from here is
			// queued with invokeLater.
			ProgressThread pT = new ProgressThread("turbo_prep.update_selection") {

				@Override
				public void run() {
					IOObjectEntry ioObjectEntry;
					try {
						ioObjectEntry = location.locateData();
					} catch (RepositoryException e) {
						SwingUtilities.invokeLater(() -> updateRepositoryLocation(null, null));
						LogService.getRoot().log(Level.SEVERE, "Cannot read data", e);
						return;
					}
					if (ioObjectEntry != null) {
						Class<? extends IOObject> objectClass = ioObjectEntry.getObjectClass();
						if (objectClass != null) {
							// Only entries holding a data table get metadata; other object classes
							// show the prompt, a null class shows the no-metadata text, and a
							// missing entry shows the prompt.
							if (IODataTable.class.isAssignableFrom(objectClass)) {

								// The title and wait text are queued before the worker starts, so
								// they appear while its metadata is read.
								SwingUtilities.invokeLater(() -> {
									mainDataView.setTitle(location.getName());
									showWaitText();
								});
								MultiSwingWorker<ExampleSetMetaData, Void> worker = new MultiSwingWorker<ExampleSetMetaData, Void>() {

									@Override
									protected ExampleSetMetaData doInBackground() throws Exception {
										// The conversion returns null when the metadata cannot be
										// turned into example set metadata, and done then shows
										// the prompt.
										return BeltConversionTools.asExampleSetMetaDataOrNull(ioObjectEntry.retrieveMetaData());
									}

									@Override
									public void done() {
										RepositoryLocation location;
										try {
											// Rebuilds the location from the same string, using
											// the entry's own expected type and duplicate flag. If
											// a newer selection was made since, if it differs from
											// the entry's location, or cannot be parsed, the worker
											// returns and leaves the editor and add action as they are.
											location = new RepositoryLocationBuilder()
													.withExpectedDataEntryType(ioObjectEntry.getLocation().getExpectedDataEntryType())
													.withFailIfDuplicateIOObjectExists(ioObjectEntry.getLocation().isFailIfDuplicateIOObjectExists())
													.buildFromAbsoluteLocation(locationString);
											if (request != dataInfoRequest || !ioObjectEntry.getLocation().equals(location)) {
												// selected entry has changed in the meantime
												return;
											}
										} catch (MalformedRepositoryLocationException e) {
											return;
										}
										// If get fails, metaData stays null, so the prompt is
										// shown by the check below as well.
										ExampleSetMetaData metaData = null;
										try {
											metaData = get();
										} catch (InterruptedException | ExecutionException e) {
											updateRepositoryLocation(null, null);
											LogService.getRoot().log(Level.SEVERE, "Cannot read meta data", e);
										}
										if (metaData == null) {
											updateRepositoryLocation(null, null);
										} else {
											// The row check is repeated here. Without a violation,
											// the location is recorded and loading is enabled;
											// with one, the info and warning are shown, but
											// loading stays disabled.
											int numberOfRows = metaData.getNumberOfExamples().getNumber();
											Product product = ProductConstraintManager.INSTANCE.getProduct();
											LicenseConstraintViolation<Integer, Integer> violation = LicenseManagerRegistry.INSTANCE.get().checkConstraintViolation(product,
													LicenseConstants.DATA_ROW_CONSTRAINT, numberOfRows, false);
											if (violation == null) {
												isDataValid = true;
												currentRepositoryLocation = location;
												checkAddDataButtonEnabled();
											}
											updateRepositoryLocation(ioObjectEntry, metaData);

											// Making the load button the root pane's default lets
											// Enter trigger it; both null checks cover a button
											// that is missing or not yet in a window.
											WebButton addDataButton = actionBar.getWebButton(ADD_DATA_ACTION_KEY);

											if(addDataButton != null) {
												JRootPane rootPane = SwingUtilities.getRootPane(addDataButton);

												if(rootPane != null) {
													rootPane.setDefaultButton(addDataButton);
												}
											}
										}
									}
								};
								worker.execute();
							} else {
								SwingUtilities.invokeLater(() -> updateRepositoryLocation(null, null));
							}
						} else {
							SwingUtilities.invokeLater(() -> showNoMetaDataText());
						}
					} else {
						SwingUtilities.invokeLater(() -> updateRepositoryLocation(null, null));
					}
				}
			};
			// The lookup has no known length, so the progress is shown as indeterminate.
			pT.setIndeterminate(true);
			pT.start();
		}
	}

	/**
	 * Looks up "turbo_prep.data_import." plus the key, with the argument inserted; when boldArg is
	 * set the argument is wrapped in bold.
	 */
	private String getInfoText(String i18nKey, String arg, boolean boldArg) {
		String argText = (boldArg) ? HTMLStringUtils.bold(arg) : arg;
		return I18N.getGUILabel("turbo_prep.data_import." + i18nKey, argText);
	}

	/**
	 * The h1 header that opens every text shown in the info pane.
	 */
	private String getInfoHeader() {
		return HTMLStringUtils.encloseInTag("h1", I18N.getGUILabel("turbo_prep.data_import.information.header"));
	}

}
