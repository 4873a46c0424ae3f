/*
 * Opens a data table in the interactive analysis perspective, saving it to the repository first
 * when it has no usable repository location. openInIA(RepositoryLocation) does not open a tab
 * itself. It queues a DecisionTreeConfiguration and switches perspective. The static perspective
 * listener then takes one queued configuration each time the analysis perspective is entered and
 * adds a wizard tab for it. The queue is shared by every caller in the package, including the port
 * and repository entry actions.
 */
package com.solrevex.extension.interactivity.gui.action;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.extension.interactivity.PluginInitInteractivity;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardDockable;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryLocationChooser;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.awt.event.ActionEvent;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;

public class StartIAAction extends ResourceAction {

	/**
	 * Concurrent queue because it is filled from GUI actions and from the progress thread in
	 * askForSaving, and drained by the perspective listener.
	 */
	private static final Queue<DecisionTreeConfiguration> DEC_TREE_CONFIGS = new ConcurrentLinkedQueue<>();
	private final Supplier<IOTable> tableSupplier;

	/**
	 * Creates a new action for an {@link IOTable}
	 *
	 * @param tableSupplier
	 * 		the supplier of a table that can be added to the Interactive Analysis
	 */
	public StartIAAction(final Supplier<IOTable> tableSupplier) {
		super("interactive_analysis_ioobject");
		this.tableSupplier = tableSupplier;
	}

	@Override
	protected void loggedActionPerformed(ActionEvent e) {
		UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_RESULT_ACTION);
		openInIA(tableSupplier.get());
	}

	static void openInIA(IOTable ioTable) {
		// The table's source string is treated as an absolute repository location. It is kept only
		// if it parses and its repository resolves; a parse failure leaves repoLoc null.
		String source = ValidationUtilV2.requireNonNull(ioTable, "ioTable").getSource();
		RepositoryLocation repoLoc = null;
		if (source != null) {
			try {
				repoLoc = new RepositoryLocationBuilder().buildFromAbsoluteLocation(source);
				repoLoc = repoLoc.getRepository() != null ? repoLoc : null;
			} catch (MalformedRepositoryLocationException e) {
				LogService.getRoot().log(Level.WARNING,
						() -> String.format("Could not restore RepositoryLocation from source %s", source));
			} catch (RepositoryException e) {
				LogService.getRoot().log(Level.INFO, "Data not attached to a repository, need to store it first");
				repoLoc = null;
			}
		}
		// A null source, an unparsable one or one without a reachable repository all lead to the
		// save dialog.
		if (repoLoc == null) {
			askForSaving(ioTable);
		} else {
			openInIA(repoLoc);
		}

	}

	static void openInIA(RepositoryLocation repoLoc) {
		ValidationUtilV2.requireNonNull(repoLoc, "repoLoc");
		MainFrame mainFrame = SolreVexGUI.getMainFrame();

		// A new configuration starts at step 0, the load-data step, and points at the stored data
		// by its absolute location.
		DecisionTreeConfiguration decTreeConfig = new DecisionTreeConfiguration();
		decTreeConfig.setCurrentStep(0);
		decTreeConfig.setDataOrigin(repoLoc.getAbsoluteLocation());
		decTreeConfig.setName(WizardTools.createGUILabel("name.title", repoLoc.getName()));
		// Queued before the perspective switch so the listener finds it when the switch event
		// arrives.
		DEC_TREE_CONFIGS.offer(decTreeConfig);

		mainFrame.getPerspectiveController().showPerspective(PluginInitInteractivity.PERSPECTIVE_KEY_INTERACTIVITY_ANALYSIS);
	}

	private static void askForSaving(final IOTable ioTable) {
		String loc = RepositoryLocationChooser.selectLocation(null, "", SolreVexGUI.getMainFrame().getExtensionsMenu(), true,
				false, true, true, true, RepositoryLocationChooser.NO_CONNECTIONS);
		// A null result means the user cancelled the chooser, so nothing is stored or opened.
		if (loc == null) {
			return;
		}
		RepositoryLocation location;
		try {
			location = new RepositoryLocationBuilder().withExpectedDataEntryType(IOObjectEntry.class)
					.buildFromAbsoluteLocation(loc);
		} catch (Exception e) {
			SwingTools.showSimpleErrorMessage("malformed_rep_location", e, loc);
			return;
		}

		try {
			// check if already exists, then ask for overwrite
			if (location.locateData() != null && SwingTools.showConfirmDialog("overwrite", ConfirmDialog.YES_NO_OPTION,
					location) != ConfirmDialog.YES_OPTION) {
				return;
			}

			// Shared between the two progress threads; it stays false if storing fails, so the
			// second thread then opens nothing.
			final AtomicBoolean stored = new AtomicBoolean(false);
			ProgressThread storePT = new ProgressThread("store_ioobject", false, "data") {

				@Override
				public void run() {
					try {
						RepositoryManager.getInstance(null).store(ioTable, location, null);
						stored.set(true);
					} catch (RepositoryException e) {
						SwingTools.showSimpleErrorMessage("cannot_store_obj_at_location", e, loc);
					}
				}
			};
			storePT.setIndeterminate(true);
			String storeID = storePT.getID();
			storePT.start();

			ProgressThread openInAnalysisPT = new ProgressThread("interactive_wizard.open_in_ia", false) {
				@Override
				public void run() {
					if (stored.get()) {
						openInIA(location);
					}
				}
			};
			// The open thread is registered as depending on the store thread's ID, and the stored
			// flag covers the case where storing failed.
			openInAnalysisPT.addDependency(storeID);
			openInAnalysisPT.start();

		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("cannot_store_obj_at_location", e, loc);
		}
	}

	static {
		// whenever you are in IA, show the tab if one was requested
		SolreVexGUI.getMainFrame().getPerspectiveController().getModel().addPerspectiveChangeListener(p -> {
			// Runs when the class loads, so a main frame must already exist. Each entry into the
			// analysis perspective polls at most one configuration. If two openInIA calls queue
			// two configurations before a single switch, one tab opens and the other waits for the
			// next switch.
			if (PluginInitInteractivity.PERSPECTIVE_KEY_INTERACTIVITY_ANALYSIS.equals(p.getName())) {

				DecisionTreeConfiguration decTreeConfig = DEC_TREE_CONFIGS.poll();
				if (decTreeConfig != null) {
					InteractiveWizardDockable.addNewInteractiveWizardTab(() -> decTreeConfig);
				}
			}
		});
	}
}
