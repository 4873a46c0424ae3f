/*
 * Drives the running main window through what the interactivity extension adds to it, once the
 * launcher reports that extension refused. Setup stores a three-row weather table in a fresh local
 * repository folder and refreshes the repository tree so the entry can be found by path. The first
 * test makes the registrations by hand, then opens analyses three ways and uses the tab actions;
 * it reads the open analyses from the docking desktop, so each step waits for the count to rise by
 * one. The second test starts the engine bridge on a free port and works the debug dialog from the
 * help menu. Teardown shuts the bridge down and closes the window.
 */
package com.solrevex.extension.interactivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.altair.ks_engine.bridge.BridgeStatus;
import com.altair.ks_engine.bridge.KSEngineBridge;
import com.altair.ks_engine.util.KSEngineTools;
import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.interactivity.gui.action.StartIAAction;
import com.solrevex.extension.interactivity.gui.action.StartIAPortAction;
import com.solrevex.extension.interactivity.gui.action.StartIARepositoryEntryAction;
import com.solrevex.extension.interactivity.gui.decisiontree.DecisionTreeConfiguration;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.GrowSettingsStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.GrowSettingsStepController;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.LoadDataStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.LoadDataStepController;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.ModelSettingsStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.ModelSettingsStepController;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.SelectModelAndTargetStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.SelectModelAndTargetStepController;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.html5.ResultsStep;
import com.solrevex.extension.interactivity.gui.decisiontree.steps.html5.ResultsStepController;
import com.solrevex.extension.interactivity.gui.wizard.InteractiveWizardDockable;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.LicenseRestrictionStep;
import com.solrevex.extension.ksprovider.gui.KSQueryDebugDialog;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.Perspective;
import com.solrevex.gui.processeditor.OperatorPortActionProducer;
import com.solrevex.gui.processeditor.OperatorPortActionRegistry;
import com.solrevex.gui.processeditor.results.ResultTabActionRegistry;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.repository.RepositoryActionConditionImplExampleSetsOnly;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.RenameRepositoryEntryAction;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.settings.Settings;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.ParameterService;
import com.vlsolutions.swing.docking.DockableState;

/**
 * The perspective, its actions and the tree engine's debug dialog in the main window, behind the refused inits: the
 * test registers what their initGui hooks would, and starts the engine as the provider's initPlugin would.
 */
class InteractivityWindowTest {

	/**
	 * Shared by both tests; its name is also the repository name, which is why entry paths are
	 * built as "//" plus the folder name.
	 */
	private static File folder;
	private static MainFrame frame;

	@BeforeAll
	static void open() throws Exception {
		folder = WindowDriver.newRepositoryFolder("IAWindow");
		folder.mkdirs();
		frame = Launcher.openMainWindow();
		File csv = new File(folder, "weather.csv");
		// One header and three data rows; the first test later expects the start action in this
		// entry's context menu.
		Files.writeString(csv.toPath(), "outlook,play\nsunny,no\nrain,yes\novercast,yes\n");
		((LocalRepository) RepositoryManager.getInstance(null).getRepository(folder.getName()))
				.store(Launcher.readCsv(csv), "/data/weather");
		// Run on the event thread and waited for, so the stored /data/weather entry is in the tree
		// before a test asks for its context menu.
		SwingUtilities.invokeAndWait(frame.getRepositoryTree()::refresh);
	}

	@AfterAll
	static void close() throws Exception {
		// Stops the bridge the debug-dialog test started, then hands the window and folder to the
		// driver to close.
		KSEngineBridge.INSTANCE.shutdown();
		WindowDriver.close(frame, folder);
	}

	/** What PluginInitInteractivity.initGui registers. */
	private static void initGui() throws Exception {
		// The analysis perspective is added first because addAnalysisTabs takes it as an argument.
		Perspective analysisView = frame.getPerspectiveController().getModel()
				.addPerspective(PluginInitInteractivity.PERSPECTIVE_KEY_INTERACTIVITY_ANALYSIS, false);
		// Suppliers rather than step objects, so fresh steps, each with its own controller, can be
		// built whenever an analysis needs them.
		List<Supplier<InteractiveWizardFrontendStep>> steps = new ArrayList<>();
		steps.add(() -> new LoadDataStep(new LoadDataStepController()));
		steps.add(() -> new SelectModelAndTargetStep(new SelectModelAndTargetStepController()));
		steps.add(() -> new ModelSettingsStep(new ModelSettingsStepController()));
		steps.add(() -> new GrowSettingsStep(new GrowSettingsStepController()));
		steps.add(() -> new ResultsStep(new ResultsStepController()));
		// Waited for on the event thread; the test then expects exactly one analysis to appear
		// from this call.
		SwingUtilities.invokeAndWait(() -> InteractiveWizardDockable.addAnalysisTabs(frame, steps,
				DecisionTreeConfiguration::new, analysisView));
		// Puts the start action into repository context menus for entries meeting the shown
		// condition, placed by reference to the rename action.
		RepositoryTree.addRepositoryAction(StartIARepositoryEntryAction.class, new RepositoryActionConditionImplExampleSetsOnly(),
				RenameRepositoryEntryAction.class, false, false);
		// Accepts IODataTable and its subtypes only, so a lookup with IOTable yields a
		// StartIAPortAction and one with plain IOObject yields nothing, as the test asserts.
		OperatorPortActionRegistry.INSTANCE.addPortAction(OutputPort.class, new OperatorPortActionProducer() {

			@Override
			public boolean accepts(Class<? extends IOObject> ioObject) {
				return IODataTable.class.isAssignableFrom(ioObject);
			}

			@Override
			public ResourceAction createAction(Port port) {
				return new StartIAPortAction(port);
			}
		});
		// Each result tab showing a table gets a button whose action is built around that tab's
		// table supplier.
		ResultTabActionRegistry.INSTANCE.addTableAction(tableSupplier -> new JButton(new StartIAAction(tableSupplier)));
	}

	/**
	 * Read on the event thread: closed dockable states are dropped, then only
	 * InteractiveWizardDockable instances are kept, in the desktop's order. Polled repeatedly by
	 * waitFor, so it must stay cheap and side-effect free.
	 */
	private static List<InteractiveWizardDockable> analyses() {
		return SwingTools.invokeAndWaitWithResult(() -> Arrays.stream(frame.getDockingDesktop().getContext().getDockables())
				.filter(state -> !state.isClosed()).map(DockableState::getDockable)
				.filter(InteractiveWizardDockable.class::isInstance).map(InteractiveWizardDockable.class::cast).toList());
	}

	@Test
	void perspectiveActionsAndTabActionsInTheWindow() throws Exception {
		// The test only goes on if the extension's start was refused, since the registrations
		// below are made here by hand instead.
		assertTrue(Launcher.start(com.solrevex.SolreVex.ExecutionMode.UI, frame).stream()
				.filter(e -> e.getId().equals("interactivity")).findFirst().orElseThrow().isRefused());
		initGui();
		// Registering the tabs opens one analysis at once; waitFor also requires the licence
		// restriction step to be found inside it.
		WindowDriver.waitFor(() -> analyses().size() == 1 && WindowDriver.find(analyses().get(0), LicenseRestrictionStep.class) != null,
				"the first analysis, showing the restriction of the studio's licence");

		// the actions for example sets in the repository and for data table ports
		Action openEntry = WindowDriver.contextMenu(frame.getRepositoryTree(), "//" + folder.getName() + "/data/weather").stream()
				.filter(StartIARepositoryEntryAction.class::isInstance).findFirst().orElseThrow();
		// Called with a null event on the event thread; it must open a second analysis for the
		// stored table.
		SwingUtilities.invokeAndWait(() -> openEntry.actionPerformed(null));
		WindowDriver.waitFor(() -> analyses().size() == 2, "an analysis of the stored table");
		// An ownerless port, made only to query the registry by port class and data class.
		OutputPort port = new OutputPorts(null).createPort("out");
		assertTrue(OperatorPortActionRegistry.INSTANCE.getPortActions(port, IOTable.class).get(0) instanceof StartIAPortAction);
		assertTrue(OperatorPortActionRegistry.INSTANCE.getPortActions(port, IOObject.class).isEmpty());

		// a result tab's table that is stored nowhere is stored first, then opened in a new analysis
		IOTable unsaved = new IOTable(com.solrevex.belt.table.Builders.newTableBuilder(2)
				.addNominal("play", i -> i == 0 ? "yes" : "no").build(com.solrevex.tools.belt.BeltTools.getContext(null)));
		// A table held by no repository entry, so the click has to ask where to store it first.
		JButton open = ResultTabActionRegistry.INSTANCE.createTableButtons(() -> unsaved).get(0);
		// Queued with invokeLater because the click opens a location prompt; waiting here would
		// block until answer below replies.
		SwingUtilities.invokeLater(open::doClick);
		// The prompt gets a location in the test folder; the table is stored there and a third
		// analysis opens.
		WindowDriver.answer("//" + folder.getName() + "/data/unsaved");
		WindowDriver.waitFor(() -> analyses().size() == 3, "a third analysis");
		// Checked on disk: any file in data whose name starts with "unsaved." counts, whatever its
		// extension.
		WindowDriver.waitFor(() -> Arrays.stream(new File(folder, "data").list()).anyMatch(n -> n.startsWith("unsaved.")),
				"the stored table");

		// the tab actions: rename, close the others, then close all
		List<InteractiveWizardDockable> opened = analyses();
		// The third analysis in desktop order is the one whose tab menu is read.
		InteractiveWizardDockable last = opened.get(2);
		JPopupMenu popup = new JPopupMenu();
		// A new popup is filled by the dock key's customizer as the tab selector would, so the
		// actions can be read without a right-click.
		last.getDockKey().getActionCustomizer().visitTabSelectorPopUp(popup, last);
		// Only menu items carry actions; separators and other components are skipped.
		List<Action> actions = Arrays.stream(popup.getComponents()).filter(JMenuItem.class::isInstance)
				.map(c -> ((JMenuItem) c).getAction()).toList();
		// Three actions: index 0 closes the others, 1 closes all, 2 renames, as the steps below
		// use them.
		assertEquals(3, actions.size());
		// Rename opens a name prompt, so it is queued and the prompt answered on the next line.
		SwingUtilities.invokeLater(() -> actions.get(2).actionPerformed(null));
		WindowDriver.answer("Weather tree");
		WindowDriver.waitFor(() -> "Weather tree".equals(last.getDockKey().getName()), "the renamed analysis");
		assertEquals("Close other analyses", actions.get(0).getValue(Action.NAME));
		// Afterwards the open analyses must be exactly the renamed one.
		SwingUtilities.invokeAndWait(() -> actions.get(0).actionPerformed(null));
		WindowDriver.waitFor(() -> analyses().equals(List.of(last)), "the other analyses closed");
		// Set first so closing all needs no confirmation that nobody would answer.
		ParameterService.setParameterValue("solrevex.gui.close_all_results_without_confirmation", "true");
		SwingUtilities.invokeAndWait(() -> actions.get(1).actionPerformed(null));
		// Only this test's analyses must be gone; any opened elsewhere are not counted.
		WindowDriver.waitFor(() -> analyses().stream().noneMatch(opened::contains), "all analyses closed");
	}

	@Test
	void debugDialogSubmitsToTheStartedBridge() throws Exception {
		// The provider extension must be refused as well, so the engine is started by hand below.
		assertTrue(Launcher.start(com.solrevex.SolreVex.ExecutionMode.UI, frame).stream()
				.filter(e -> e.getId().equals("ks_provider")).findFirst().orElseThrow().isRefused());
		// what the provider's initPlugin does (its port search: the first free port of 5479-5498), then its initGui
		Settings.setSetting("altair-library", "ks-engine-workspace-location",
				DirectoryService.resolveInternalCacheDir("ks-workspace").toAbsolutePath().toString());
		Settings.setSetting("altair-library", "ks-engine-host", "localhost");
		// Twenty ports from 5479, the range 5479 to 5498 named in the comment above.
		int port = KSEngineTools.findFreePort("localhost", 5479, 20, 0);
		Settings.setSetting("altair-library", "ks-engine-port", String.valueOf(port));
		KSEngineBridge.INSTANCE.initialize();
		// Checked straight after initialize, so initialize must return with the bridge already
		// ready.
		assertEquals(BridgeStatus.READY, KSEngineBridge.INSTANCE.getBridgeStatus());
		// A one-port search starting at the engine's port must not return that port, showing the
		// engine holds it.
		assertFalse(port == KSEngineTools.findFreePort("localhost", port, 1, 0), "the engine holds its port");
		SwingUtilities.invokeAndWait(() -> KSQueryDebugDialog.registerInHelpMenu(frame));

		// The dialog's entry is taken as the help menu's last component, the one
		// registerInHelpMenu just added.
		JMenuItem item = (JMenuItem) frame.getHelpMenu().getMenuComponent(frame.getHelpMenu().getMenuComponentCount() - 1);
		// The click is queued rather than waited on; the dialog is then found by polling the open
		// windows.
		SwingUtilities.invokeLater(item::doClick);
		// One-element array so the lambda can hand the dialog out; if several are showing, the
		// last one seen wins.
		KSQueryDebugDialog[] dialog = new KSQueryDebugDialog[1];
		WindowDriver.waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof KSQueryDebugDialog d && d.isShowing()) {
					dialog[0] = d;
				}
			}
			return dialog[0] != null;
		}, "the debug dialog");
		// Submits the query the text area holds; the engine's answer is shown as a label starting
		// with the error prefix below.
		SwingUtilities.invokeAndWait(() -> WindowDriver.button(dialog[0], "Submit").doClick());
		WindowDriver.waitFor(() -> labels(dialog[0]).stream().anyMatch(l -> l.startsWith("KS engine error: query-")), "the engine's error result");
		// The query text stays in the text area after submitting.
		assertTrue(WindowDriver.find(dialog[0], JTextArea.class).getText().startsWith("SELECT sqrt(1764)"));

		// its tools: the debug mode goes on to queries, a restart brings the engine back, the settings take host and port
		SwingUtilities.invokeAndWait(() -> WindowDriver.button(dialog[0], "Debug mode: none").doClick());
		assertEquals("QUERY", Settings.getSetting("altair-library", "ks-engine-debug-mode"));
		assertTrue(WindowDriver.button(dialog[0], "Debug mode: queries") != null);
		SwingUtilities.invokeAndWait(() -> WindowDriver.button(dialog[0], "Restart engine").doClick());
		// Two waits: the status must first leave READY and then come back, so a restart that never
		// stopped fails the first.
		WindowDriver.waitFor(() -> KSEngineBridge.INSTANCE.getBridgeStatus() != BridgeStatus.READY, "the engine stopped");
		WindowDriver.waitFor(() -> KSEngineBridge.INSTANCE.getBridgeStatus() == BridgeStatus.READY, "the engine restarted");
		// Settings prompts for host then port, answered in that order; the port answer must end up
		// in the port setting.
		SwingUtilities.invokeLater(() -> WindowDriver.button(dialog[0], "Settings").doClick());
		WindowDriver.answer("localhost");
		WindowDriver.answer("5498");
		WindowDriver.waitFor(() -> "5498".equals(Settings.getSetting("altair-library", "ks-engine-port")), "the port set");
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
	}

	/**
	 * Collects the text of every JLabel below the container, depth-first; a JLabel is not searched
	 * further even though it is a Container too.
	 */
	private static List<String> labels(java.awt.Container container) {
		List<String> texts = new ArrayList<>();
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof JLabel label) {
				texts.add(label.getText());
			} else if (c instanceof java.awt.Container inner) {
				texts.addAll(labels(inner));
			}
		}
		return texts;
	}
}
