/*
 * Runs a modal wizard that writes one ExampleSet either to a file in a chosen format or to a
 * repository location. The user first picks a format card, then a repository entry or a file (the
 * Turbo Prep format skips this step), then a background worker writes the data while a processing
 * card is shown, and finally a done card offers a close button. The single currentStep field
 * drives everything: it doubles as the CardLayout key for the visible card, PrevAction and
 * NextAction switch on it, and each worker's done() callback moves it forward on success or back
 * on failure. Progress bar indexes 0 to 3 follow STEP_NAMES.
 */
package com.solrevex.extension.modelsimulator.export;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PerspectiveManager;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPreparationPanel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.TemporaryRepositoryManager;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.ExtendedJFileChooser;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.FileChooserUI;

/**
 * Dialog for exporting the transformed data.
 *
 */
public class ExportDialog extends JDialog {

	private static final long serialVersionUID = -6853069805884210848L;

	private static final String EXPORT_ERROR_TITLE = I18N.getGUIMessage("gui.dialog.model_explorer.export.error.title");

	/**
	 * Loaded once in the static block below from a classpath resource and shown on the done card.
	 */
	private static final Icon DONE_ICON;

	static {
		URL imageURL = Tools.getResource(ExportDialog.class.getClassLoader(),
				"com/solrevex/extension/modelsimulator/resources/turbo_prep/", "done_256.png");
		DONE_ICON = new ImageIcon(imageURL);
	}

	/**
	 * Four labels for progress bar indexes 0 to 3, so both location steps share index 1,
	 * processing is 2 and done is 3.
	 */
	private static final String[] STEP_NAMES = new String[]{I18N.getGUILabel("model_explorer.export.step.select_format"),
			I18N.getGUILabel("model_explorer.export.step.select_location"),
			I18N.getGUILabel("model_explorer.export.step.writing"),
			I18N.getGUILabel("model_explorer.export.step.done")};

	/**
	 * Enum for the possible wizard steps.
	 *
	 */
	private enum Steps {

		/**
		 * Each constant's layoutName is the key under which its panel is added to mainPanel and
		 * later shown. The two STEP2 constants are alternatives, chosen by export type.
		 */
		STEP1_FORMAT("format"),
		STEP2_REPO_LOCATION("repo_location"),
		STEP2_FILE_LOCATION("file_location"),
		STEP3_PROCESSING("processing"),
		STEP4_DONE("done");

		private final String layoutName;

		Steps(String layoutName) {
			this.layoutName = layoutName;
		}

		@Override
		public String toString() {
			// Returning the layout name lets currentStep.toString() be passed straight to
			// cardLayout.show.
			return layoutName;
		}

	}

	/**
	 * Changed only on the event thread, by the button actions and by worker done() callbacks, so
	 * no synchronization is used.
	 */
	private Steps currentStep = Steps.STEP1_FORMAT;

	/**
	 * Keeps every card placed in the format grid, so the selection listener can mark exactly one
	 * of them as selected.
	 */
	private final List<ExportTypePanel> exportTypePanels = new LinkedList<>();

	/**
	 * Stays null until a format card is clicked. Next stays disabled until then, which is what
	 * lets the STEP1 branch of NextAction dereference it.
	 */
	private ExportTypePanel.ExportTypes exportType;

	private final ExampleSet dataToExport;

	private final String dataName;

	/**
	 * Set during initGUI and used in NextAction: when true, Next starts disabled on the location
	 * step, so the user must first make a selection there.
	 */
	private boolean readOnly;

	private WebButton prevButton;
	private WebButton nextButton;
	private WebButton closeButton;
	private CardLayout cardLayout;
	private JPanel mainPanel;

	private MultiStepProgressBar progressBar;

	private RepositoryLocationChooser repoChooser;

	private ExtendedJFileChooser fileChooser;

	/**
	 * Enables Next only for a writable target. The parent directory must be writable, and the file
	 * must either not exist yet or be an existing non-directory file that can be written.
	 * NextAction also calls this directly with a null event so the button matches the current
	 * selection as soon as the file step opens.
	 */
	private final transient ChangeListener fileChangeListener = e -> {
		if (nextButton != null) {
			File selectedFile = getSelectedFile();
			// getSelectedFile first pushes the chooser's pending input through, so a name typed
			// but not yet confirmed is checked too.
			if (selectedFile == null || !Files.isWritable(selectedFile.getParentFile().toPath())) {
				nextButton.setEnabled(false);
				// new file
			} else if (!selectedFile.exists()) {
				nextButton.setEnabled(true);
				// existing file: must be writable and not a directory
			} else {
				nextButton.setEnabled(!selectedFile.isDirectory() && selectedFile.canWrite());
			}
		}
	};

	/**
	 * Previous button action.
	 */
	private class PrevAction extends IconAction {

		private static final long serialVersionUID = -8826283696247447401L;

		PrevAction() {
			super(I18N.getGUILabel("model_explorer.export.action.back"), "back_icon_16.png", "back_highlight_icon_16.png",
					"back_disabled_icon_16.png", "back_white_icon_16.png");
			putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.export.action.back.tip"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Going back from either location step restores the format step. Next is re-enabled
			// because exportType keeps the earlier choice.
			switch (currentStep) {
				case STEP2_REPO_LOCATION:
				case STEP2_FILE_LOCATION:
					prevButton.setEnabled(false);
					nextButton.setEnabled(true);
					progressBar.setCurrentStep(0);
					setTitle(I18N.getGUIMessage("gui.dialog.model_explorer.export.title", dataName));
					currentStep = Steps.STEP1_FORMAT;
					break;
				case STEP1_FORMAT:
					// nothing
					break;
				// Any other step jumps back to the format card and progress index 0, leaving the
				// button states as they are.
				default:
					currentStep = Steps.STEP1_FORMAT;
					progressBar.setCurrentStep(0);
					break;
			}
			// Shows the card for whatever step the switch left in place, so the STEP1_FORMAT case
			// simply re-shows the format card.
			cardLayout.show(mainPanel, currentStep.toString());
		}
	}

	/**
	 * Next button action.
	 */
	private class NextAction extends IconAction {

		private static final long serialVersionUID = -8826283696247447401L;

		NextAction() {
			super(I18N.getGUILabel("model_explorer.export.action.next"), "next_icon_16.png", "next_highlight_icon_16.png",
					"next_disabled_icon_16.png", "next_white_icon_16.png");
			putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.export.action.next.tip"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// In each location or processing branch the buttons, progress index and card are set
			// together, so the wizard never shows a step with stale controls.
			switch (currentStep) {
				case STEP1_FORMAT:
					prevButton.setEnabled(true);
					// For a writable source Next is enabled at once, because the repository
					// chooser already has a preset entry. For read-only or missing sources it
					// waits for the chooser's change listener.
					nextButton.setEnabled(!readOnly);
					progressBar.setCurrentStep(1);
					setTitle(I18N.getGUIMessage("gui.dialog.model_explorer.export.to.title", dataName, exportType.getName()));
					UsageStatistics.logTurboPrepAction(UsageStatistics.SELECTED_EXPORT_TYPE, exportType.name());
					// Repository goes to the location chooser, Turbo Prep writes straight to a
					// temporary entry, and every other type goes to the file chooser.
					if (ExportTypePanel.ExportTypes.REPOSITORY.equals(exportType)) {
						currentStep = Steps.STEP2_REPO_LOCATION;
						cardLayout.show(mainPanel, Steps.STEP2_REPO_LOCATION.toString());
					} else if (ExportTypePanel.ExportTypes.TURBO_PREP.equals(exportType)) {
						// repo for tmp data
						Repository tempRepository = TemporaryRepositoryManager.getTempRepository();
						// Three things can fail quietly here: no temp repository, no unique name,
						// or a malformed location. Each one leaves currentStep at STEP1_FORMAT,
						// which the check after this block turns into an error dialog.
						if (tempRepository != null) {
							String entryName = TemporaryRepositoryManager.createUniqueName(dataName);
							if (entryName != null) {
								RepositoryLocation repositoryLocation = null;
								try {
									repositoryLocation = new RepositoryLocationBuilder().withExpectedDataEntryType(IOObjectEntry.class).buildFromParentLocation(tempRepository.getLocation(), entryName);
								} catch (MalformedRepositoryLocationException ignore) {
									LogService.getRoot().log(Level.SEVERE, "Cannot create location for temporary entry.");
								}
								if (repositoryLocation != null) {
									prevButton.setEnabled(false);
									nextButton.setEnabled(false);
									progressBar.setCurrentStep(2);
									currentStep = Steps.STEP3_PROCESSING;
									cardLayout.show(mainPanel, currentStep.toString());
									// Effectively final copy so the anonymous worker can capture
									// the location.
									RepositoryLocation saveLocation = repositoryLocation;
									// doInBackground runs the store off the event thread. done()
									// runs back on the event thread and reads the two fields it
									// set.
									MultiSwingWorker<Void, Void> prepTPWorker = new MultiSwingWorker<>() {
										private IOObject saveResult;

										private RepositoryException storeException;

										@Override
										protected Void doInBackground() {
											try {
												// A null result with no exception means the store
												// gave back nothing, and done() reports this with
												// the generic open error instead of the storing
												// error.
												saveResult = RepositoryManager.getInstance(null).store(dataToExport, saveLocation, null);
											} catch (RepositoryException ex) {
												LogService.getRoot().log(Level.SEVERE, "Cannot save data: ", ex);
												storeException = ex;
											}
											return null;
										}

										// On success it opens the turbo_prep perspective,
										// registers the new entry with the data preparation panel
										// under dataName, and shows the done card with only the
										// close button, made the default button so Enter closes
										// the dialog.
										public void done() {
											if (saveResult != null) {
												PerspectiveManager.showPerspective("turbo_prep");
												DataPreparationPanel dataPreparationPanel = PluginInitModelSimulator.getDataPreparationPanel();
												dataPreparationPanel.addRepositoryLocation(saveLocation, dataName);
												UsageStatistics.logTurboPrepAction(UsageStatistics.TP_EXPORT_ACTION);
												progressBar.setCurrentStep(3);
												currentStep = Steps.STEP4_DONE;
												cardLayout.show(mainPanel, currentStep.toString());
												prevButton.setVisible(false);
												nextButton.setVisible(false);
												closeButton.setVisible(true);
												closeButton.requestFocusInWindow();
												SwingUtilities.getRootPane(closeButton).setDefaultButton(closeButton);
											} else {
												LogService.getRoot().log(Level.SEVERE, "Cannot save data from Auto Model: " + dataName);
												if (storeException != null) {
													JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
															I18N.getGUIMessage("gui.dialog.model_explorer.export.error.storing.message", storeException.getMessage()),
															I18N.getGUIMessage("gui.dialog.model_explorer.export.error.storing.title"),
															JOptionPane.ERROR_MESSAGE);
												} else {
													JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
															I18N.getGUIMessage("gui.dialog.model_explorer.export.error.open.message"),
															EXPORT_ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
												}
												// A failure returns to the format card with both
												// buttons disabled. Clicking a format card again
												// re-enables Next through the selection listener.
												progressBar.setCurrentStep(0);
												currentStep = Steps.STEP1_FORMAT;
												cardLayout.show(mainPanel, currentStep.toString());
												prevButton.setVisible(true);
												nextButton.setVisible(true);
												prevButton.setEnabled(false);
												nextButton.setEnabled(false);
												closeButton.setVisible(false);
											}
										}

									};
									prepTPWorker.execute();
								}
							}
						}
						// This runs right after execute() returns, before done() can run on this
						// same thread, so STEP3_PROCESSING here means a worker was started. Any
						// other value means one of the checks above failed, and the title and
						// buttons are reset to step 1.
						if (currentStep != Steps.STEP3_PROCESSING) {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
									I18N.getGUIMessage("gui.dialog.model_explorer.export.error.open.message"),
									EXPORT_ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
							prevButton.setEnabled(false);
							nextButton.setEnabled(true);
							progressBar.setCurrentStep(0);
							setTitle(I18N.getGUIMessage("gui.dialog.model_explorer.export.title", dataName));
						}
					} else {
						// File export. A filter is installed only when the type has an extension.
						// It keeps directories so the user can still navigate, and it matches
						// names by a case-sensitive endsWith on that extension.
						currentStep = Steps.STEP2_FILE_LOCATION;
						if (exportType.getExtension() != null) {
							fileChooser.resetChoosableFileFilters();
							fileChooser.setFileFilter(new javax.swing.filechooser.FileFilter() {

								@Override
								public String getDescription() {
									return exportType.getName() + " (" + exportType.getExtension() + ")";
								}

								@Override
								public boolean accept(File f) {
									return f.isDirectory() || f.getName().endsWith(exportType.getExtension());
								}

							});
						}
						// Re-evaluates Next against the chooser's current selection, because Next
						// was left enabled by the format step.
						fileChangeListener.stateChanged(null);
						cardLayout.show(mainPanel, Steps.STEP2_FILE_LOCATION.toString());
					}
					break;
				case STEP2_REPO_LOCATION:
					// A malformed location is logged and treated like no location. Both cases keep
					// the user on this step with an error dialog.
					String repositoryLocation = null;
					try {
						repositoryLocation = repoChooser.getRepositoryLocation();
					} catch (MalformedRepositoryLocationException ex) {
						LogService.getRoot().log(Level.SEVERE, "Cannot write to repository location in TP export.", ex);
					}
					// Effectively final copy of the chosen path for the worker below.
					String finalRepoLoc = repositoryLocation;
					if (repositoryLocation != null) {
						prevButton.setEnabled(false);
						nextButton.setEnabled(false);
						progressBar.setCurrentStep(2);
						currentStep = Steps.STEP3_PROCESSING;
						cardLayout.show(mainPanel, currentStep.toString());
						new MultiSwingWorker<Void, Void>() {

							private Exception exception;

							@Override
							protected Void doInBackground() {
								try {
									// The location is built inside the worker, so a malformed path
									// also ends up in done() as a storing error.
									RepositoryLocation saveLocation = new RepositoryLocationBuilder().withExpectedDataEntryType(IOObjectEntry.class).buildFromAbsoluteLocation(finalRepoLoc);
									RepositoryManager.getInstance(null).store(dataToExport, saveLocation, null);
								} catch (MalformedRepositoryLocationException | RepositoryException ex) {
									exception = ex;
								}
								return null;
							}

							public void done() {
								if (exception == null) {
									progressBar.setCurrentStep(3);
									currentStep = Steps.STEP4_DONE;
									cardLayout.show(mainPanel, currentStep.toString());
									prevButton.setVisible(false);
									nextButton.setVisible(false);
									closeButton.setVisible(true);
									closeButton.requestFocusInWindow();
									SwingUtilities.getRootPane(closeButton).setDefaultButton(closeButton);
								} else {
									LogService.getRoot().log(Level.SEVERE, "Cannot save data: ", exception);
									JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
											I18N.getGUIMessage("gui.dialog.model_explorer.export.error.storing.message", exception.getMessage()),
											EXPORT_ERROR_TITLE,
											JOptionPane.ERROR_MESSAGE);
									// On failure it returns to the repository step with Back
									// usable and Next disabled until the chooser fires a change.
									progressBar.setCurrentStep(1);
									currentStep = Steps.STEP2_REPO_LOCATION;
									cardLayout.show(mainPanel, currentStep.toString());
									prevButton.setVisible(true);
									prevButton.setEnabled(true);
									nextButton.setVisible(true);
									nextButton.setEnabled(false);
									closeButton.setVisible(false);
								}
							}

						}.execute();
					} else {
						LogService.getRoot().log(Level.SEVERE, "Cannot save data: repository location is null");
						JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
								I18N.getGUIMessage("gui.dialog.model_explorer.export.error.invalid_location.message"), EXPORT_ERROR_TITLE,
								JOptionPane.ERROR_MESSAGE);
					}
					break;
				case STEP2_FILE_LOCATION:
					// Null when the chooser has no selection. Then an error is shown and the step
					// does not change.
					File selectedFile = getSelectedFile();
					if (selectedFile != null) {
						prevButton.setEnabled(false);
						nextButton.setEnabled(false);
						progressBar.setCurrentStep(2);
						currentStep = Steps.STEP3_PROCESSING;
						cardLayout.show(mainPanel, currentStep.toString());
						new MultiSwingWorker<Void, Void>() {

							private Exception exception;

							@Override
							protected Void doInBackground() {
								try {
									// Any exception from the writer is caught and kept, so done()
									// decides between the done card and returning to the file
									// step.
									ExportFileTools.export(dataToExport, dataName, selectedFile, exportType);
								} catch (Exception ex) {
									exception = ex;
								}
								return null;
							}

							public void done() {
								if (exception == null) {
									progressBar.setCurrentStep(3);
									currentStep = Steps.STEP4_DONE;
									cardLayout.show(mainPanel, currentStep.toString());
									prevButton.setVisible(false);
									nextButton.setVisible(false);
									closeButton.setVisible(true);
									closeButton.requestFocusInWindow();
									SwingUtilities.getRootPane(closeButton).setDefaultButton(closeButton);
								} else {
									LogService.getRoot().log(Level.SEVERE, "Cannot save data: ", exception);
									JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
											I18N.getGUIMessage("gui.dialog.model_explorer.export.error.write.message", exception.getMessage()),
											EXPORT_ERROR_TITLE, JOptionPane.ERROR_MESSAGE);
									// Same recovery as the repository case: back to the file
									// chooser with Next disabled until fileChangeListener sees a
									// valid file.
									progressBar.setCurrentStep(1);
									currentStep = Steps.STEP2_FILE_LOCATION;
									cardLayout.show(mainPanel, currentStep.toString());
									prevButton.setVisible(true);
									prevButton.setEnabled(true);
									nextButton.setVisible(true);
									nextButton.setEnabled(false);
									closeButton.setVisible(false);
								}
							}

						}.execute();
					} else {
						LogService.getRoot().log(Level.SEVERE, "Cannot save data: selected file is null");
						JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(),
								I18N.getGUIMessage("gui.dialog.model_explorer.export.error.invalid_file.message"),
								EXPORT_ERROR_TITLE,
								JOptionPane.ERROR_MESSAGE);
					}
					break;
				// Reached from the processing or done step, where Next is disabled or hidden. It
				// only sets the progress bar to its last index.
				default:
					progressBar.setCurrentStep(3);
					break;
			}
			// For the branches that already showed a card this repeats it. On error paths that did
			// not change the step, it keeps the current card.
			cardLayout.show(mainPanel, currentStep.toString());
		}
	}

	/**
	 * Delegates with turboPrepExport set to false, so the Turbo Prep card is left out of the
	 * format grid.
	 */
	public ExportDialog(JFrame owner, ExampleSet dataToExport, String dataName, RepositoryLocation sourceLocation) {
		this(owner, dataToExport, dataName, sourceLocation, false);
	}

	/**
	 * Dialog constructor.
	 *
	 */
	public ExportDialog(JFrame owner, ExampleSet dataToExport, String dataName, RepositoryLocation sourceLocation, boolean turboPrepExport) {
		// The final true makes the dialog modal, and the title is filled with dataName.
		super(owner, I18N.getGUIMessage("gui.dialog.model_explorer.export.title", dataName), true);

		this.dataToExport = dataToExport;
		this.dataName = dataName;

		initGUI(owner, sourceLocation, turboPrepExport);
	}

	/**
	 * Init the main GUI elements.
	 *
	 */
	private void initGUI(JFrame owner, RepositoryLocation sourceLocation, boolean turboPrepExport) {

		SwingTools.setDialogIcon(this);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		setLayout(new BorderLayout());

		progressBar = new MultiStepProgressBar(STEP_NAMES, ChartTools.HIGHLIGHTED_BACKGROUND_COLOR);
		JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		progressBarPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 20, 20));
		progressBarPanel.add(progressBar);
		add(progressBarPanel, BorderLayout.NORTH);

		// step 1: export type cards
		ExportTypeListener exportTypeListener = (callbackValue, e) -> {
			// Records the chosen type, marks only the matching card as selected and enables Next.
			// A double click also presses Next, which goes straight to the next step.
			exportType = callbackValue;
			for (ExportTypePanel panel : exportTypePanels) {
				panel.setSelected(panel.getType().equals(callbackValue));
			}
			nextButton.setEnabled(true);
			if (e.getClickCount() == 2) {
				nextButton.doClick();
			}
		};
		JPanel exportTypesGrid;
		// Turbo Prep mode uses a 2 by 3 grid to make room for its extra card. Otherwise the grid
		// is 2 by 2, with 40 pixel gaps either way.
		if (turboPrepExport) {
			exportTypesGrid = new JPanel(new GridLayout(2, 3, 40, 40));
		} else {
			exportTypesGrid = new JPanel(new GridLayout(2, 2, 40, 40));
		}
		exportTypesGrid.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
		for (ExportTypePanel.ExportTypes type : ExportTypePanel.ExportTypes.values()) {
			// The Turbo Prep type is offered only when the dialog was opened with turboPrepExport
			// set.
			if (turboPrepExport || !type.equals(ExportTypePanel.ExportTypes.TURBO_PREP)) {
				ExportTypePanel exportTypePanel = new ExportTypePanel(exportTypeListener, type);
				exportTypePanels.add(exportTypePanel);
				exportTypesGrid.add(exportTypePanel);
			}
		}

		// step 2: choose location
		readOnly = true;
		// readOnly stays true when there is no source location or when looking up its repository
		// throws, so the chooser then starts without a preset.
		try {
			if (sourceLocation != null) {
				readOnly = sourceLocation.getRepository().isReadOnly();
			}
		} catch (RepositoryException ignore) {
			//ignore
		}
		// For a writable source the chooser opens at the source's parent with a suggested name,
		// for example "sales" becomes "sales Transformed", and relative resolution is turned off.
		if (readOnly) {
			repoChooser = new RepositoryLocationChooser(this, null, null, true, false, true, true, Color.WHITE);
		} else {
			repoChooser = new RepositoryLocationChooser(this, sourceLocation.parent(), dataName + " Transformed", true, false, true, true, Color.WHITE);
			repoChooser.setResolveRelative(false);
		}
		// Next follows whether the chooser currently has a selection. This is the only way Next
		// turns on again after a failed repository store.
		repoChooser.addChangeListener(e -> nextButton.setEnabled(repoChooser.hasSelection(false)));
		// Shared Enter handler for text fields in both choosers: it presses Next only when Next is
		// enabled, so Enter cannot skip the validity checks.
		ActionListener enterListener = e -> {
			if (nextButton.isEnabled()) {
				nextButton.doClick();
			}
		};
		addEnterListener(repoChooser, enterListener);

		// The chooser's own buttons are hidden because the dialog's Next button takes their place.
		// It starts in the platform's default directory.
		fileChooser = new ExtendedJFileChooser("", FileSystemView.getFileSystemView().getDefaultDirectory());
		fileChooser.setControlButtonsAreShown(false);
		fileChooser.addChangeListener(fileChangeListener);
		addEnterListener(fileChooser, enterListener);

		// step 3: processing
		JPanel processingPanel = new JPanel(new GridBagLayout());
		// The glue rows weigh 0.45 above and 0.55 below, with 0 for the label and bar rows, which
		// places the writing label and bar just above the vertical centre.
		GridBagConstraints prepC = new GridBagConstraints();
		prepC.fill = GridBagConstraints.BOTH;
		prepC.weightx = 1.;
		prepC.weighty = 0.45;
		prepC.anchor = GridBagConstraints.NORTHWEST;
		prepC.gridwidth = GridBagConstraints.REMAINDER;
		prepC.insets = new Insets(0, 0, 1, 0);

		processingPanel.add(Box.createVerticalGlue(), prepC);
		prepC.weighty = 0.;
		JLabel dataLoadingLabel = new JLabel(I18N.getGUILabel("model_explorer.export.writing"));
		dataLoadingLabel.setFont(dataLoadingLabel.getFont().deriveFont(Font.ITALIC));
		JPanel labelCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelCenterPanel.add(dataLoadingLabel);
		processingPanel.add(labelCenterPanel, prepC);

		JProgressBar indeterminateProgressBar = new JProgressBar();
		indeterminateProgressBar.setIndeterminate(true);

		JPanel barCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		barCenterPanel.add(indeterminateProgressBar);
		processingPanel.add(barCenterPanel, prepC);

		prepC.weighty = 0.55;
		processingPanel.add(Box.createVerticalGlue(), prepC);

		// step 4: done
		JPanel donePanel = new JPanel();
		donePanel.setLayout(new BoxLayout(donePanel, BoxLayout.Y_AXIS));
		// Glue above and below the label keeps the done message vertically centred on its card.
		donePanel.add(Box.createVerticalGlue(), prepC);
		JLabel doneLabel = new JLabel(I18N.getGUILabel("model_explorer.export.finished"));
		doneLabel.setIcon(DONE_ICON);
		doneLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		doneLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		doneLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		// Starts from the dialog's font and derives a bold 24 point version, with the icon above
		// the text.
		doneLabel.setFont(getFont().deriveFont(Font.BOLD, 24));
		doneLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		donePanel.add(doneLabel);
		donePanel.add(Box.createVerticalGlue(), prepC);

		// Each panel is registered under its step's layout name, which is the key every
		// cardLayout.show call uses.
		cardLayout = new CardLayout();
		mainPanel = new JPanel(cardLayout);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
		mainPanel.add(exportTypesGrid, Steps.STEP1_FORMAT.toString());
		mainPanel.add(repoChooser, Steps.STEP2_REPO_LOCATION.toString());
		mainPanel.add(fileChooser, Steps.STEP2_FILE_LOCATION.toString());
		mainPanel.add(processingPanel, Steps.STEP3_PROCESSING.toString());
		mainPanel.add(donePanel, Steps.STEP4_DONE.toString());

		add(mainPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

		// Back has no use on the first step, and Next stays disabled until a format card is
		// chosen.
		prevButton = new WebButton(new PrevAction());
		prevButton.setEnabled(false);
		buttonPanel.add(prevButton);

		nextButton = new WebButton(new NextAction());
		nextButton.setHighlighted(true);
		nextButton.setEnabled(false);
		buttonPanel.add(nextButton);

		// Local class because it is needed only here. Hiding and then disposing releases the
		// dialog's resources.
		class CloseAction extends IconAction {

			private static final long serialVersionUID = 7574122263663708017L;

			private CloseAction() {
				super(I18N.getGUILabel("model_explorer.action.close"), "delete_icon_16.png", "delete_highlight_icon_16.png",
						"delete_disabled_icon_16.png", "delete_white_icon_16.png");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		}

		closeButton = new WebButton(new CloseAction());
		closeButton.setHighlighted(true);
		closeButton.setEnabled(true);
		// Hidden until a worker reaches the done step, which also hides Back and Next.
		closeButton.setVisible(false);
		buttonPanel.add(closeButton);

		add(buttonPanel, BorderLayout.SOUTH);

		// pack() lays out the components first, and the fixed size that follows replaces the
		// packed size, wider in Turbo Prep mode to fit the 3-column grid.
		pack();
		if (turboPrepExport) {
			setSize(new Dimension(900, 600));
		} else {
			setSize(new Dimension(800, 600));
		}
		setLocationRelativeTo(owner);

	}

	/**
	 * Adds an {@link ActionListener} to all {@link JTextField} components in the given component.
	 *
	 * @param component
	 * 		the component that will be checked recursively
	 * @param actionListener
	 * 		the {@link ActionListener}
	 */
	private void addEnterListener(Component component, ActionListener actionListener) {

		// Walks the whole component tree depth first, so text fields nested inside the chooser
		// panels get the listener too.
		if (component instanceof JTextField) {
			((JTextField) component).addActionListener(actionListener);
		}
		if (component instanceof Container) {
			for (Component c : ((Container) component).getComponents()) {
				addEnterListener(c, actionListener);
			}
		}
	}

	/**
	 * Fix for {@link javax.swing.JFileChooser#getSelectedFile()} not being updated immediately
	 *
	 * @return the {@link javax.swing.JFileChooser}'s selected file
	 */
	private File getSelectedFile() {
		// Fires every listener of the look-and-feel's approve button with a synthetic event from
		// this dialog. Whatever that button does on approve, such as taking over a typed file
		// name, then runs before getSelectedFile is read. This is used both for validation and
		// before writing.
		FileChooserUI ui = fileChooser.getUI();
		for (ActionListener actionListener : ui.getDefaultButton(fileChooser).getActionListeners()) {
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null) {

				private static final long serialVersionUID = 6574749068149175436L;

			});
		}
		return fileChooser.getSelectedFile();
	}
}
