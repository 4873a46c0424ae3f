package com.solrevex.extension.interactivity.gui.wizard;

import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.extension.interactivity.gui.wizard.action.CloseAllAnalysesAction;
import com.solrevex.extension.interactivity.gui.wizard.action.CloseAllAnalysesExceptCurrentAction;
import com.solrevex.extension.interactivity.gui.wizard.action.RenameAnalysisAction;
import com.solrevex.extension.interactivity.gui.wizard.step.InteractiveWizardFrontendStep;
import com.solrevex.extension.interactivity.gui.wizard.step.WizardConfiguration;
import com.solrevex.gui.DockableMenu;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.Perspective;
import com.solrevex.gui.PerspectiveController;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.processeditor.results.SpecialTab;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.vlsolutions.swing.docking.DockGroup;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableActionCustomizer;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;
import com.vlsolutions.swing.docking.ws.WSDesktop;
import com.vlsolutions.swing.docking.ws.WSDockKey;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A {@link Dockable} which serves as the container for an Interactive Wizard.
 *
 */
public class InteractiveWizardDockable extends JPanel implements Dockable {
	
	/**
	 * Shared by all wizard tabs and the plus tab so they dock in the same group.
	 */
	private static final DockGroup INTERACTIVITY_ANALYSES_GROUP = new DockGroup("analyses");

	private static final String DOCK_KEY_INTERACTIVITY_ANALYSIS_PREFIX = "interactive_analysis";
	
	private static List<Supplier<InteractiveWizardFrontendStep>> steps;
	
	private static int currentId = 1;

	private static final SpecialTab PLUS_TAB = new SpecialTab("new_interactive_analysis_tab",
			"interactive_analysis.add_new_tab", INTERACTIVITY_ANALYSES_GROUP, null);

	private static final String USAGE_STATISTICS_PLUS_TAB_SOURCE = "PLUS_TAB";

	// Only transitions into the closed state matter; a closed wizard releases its panel and
	// leaves every perspective.
	private static final DockableStateChangeListener CLOSE_LISTENER = e -> {
		DockableState newState = e.getNewState();
		if (!newState.isClosed()) {
			return;
		}
		Dockable dockable = newState.getDockable();
		if (dockable instanceof InteractiveWizardDockable) {
			((InteractiveWizardDockable)dockable).freeResources();
			// Dockable closed, remove from all perspectives.
			SolreVexGUI.getMainFrame().getPerspectiveController().removeFromAllPerspectives(dockable);
		}
	};

	private final transient DockKey dockKey;
	
	private InteractiveWizardPanel component;
	
	@Override
	public DockKey getDockKey() {
		return this.dockKey;
	}

	/**
	 * 
	 * @return the component being docked to the {@link Component} of the {@link MainFrame}
	 */
	@Override
	public Component getComponent() {
		return this;
	}
	
	private InteractiveWizardDockable(List<Supplier<InteractiveWizardFrontendStep>> steps, Supplier<WizardConfiguration> configSupplier) {
		super();
		DockKey key = new ResourceDockKey(DOCK_KEY_INTERACTIVITY_ANALYSIS_PREFIX);
		// Ids come from one static counter starting at 1 and are never reused, so each dockable
		// gets a distinct key and title, e.g. the third one gets key "interactive_analysis_3" and
		// name suffix " 3".
		int id = currentId++;
		key.setKey(key.getKey() + "_" + id);
		key.setName(key.getName() + " " + id);
		this.dockKey = key;
		
		// The panel is built later on the Swing thread, so the component can still be null right
		// after construction; freeResources checks for that.
		SwingTools.invokeLater(() -> {
			this.component = new InteractiveWizardPanel(steps, configSupplier, dockKey);
			setLayout(new BorderLayout());
			add(this.component, BorderLayout.CENTER);
		});
		dockKey.setDockGroup(INTERACTIVITY_ANALYSES_GROUP);
		DockableActionCustomizer customizer = new DockableActionCustomizer() {
			@Override
			public void visitTabSelectorPopUp(JPopupMenu popUpMenu, Dockable dockable) {
				// Add actions to close other or all existing analyses
				popUpMenu.add(new JMenuItem(new CloseAllAnalysesExceptCurrentAction(dockKey.getKey())));
				popUpMenu.add(new JMenuItem(new CloseAllAnalysesAction()));

				popUpMenu.addSeparator();

				popUpMenu.add(new JMenuItem(new RenameAnalysisAction(dockKey)));

			}
		};

		// Without this flag the tab popup items added above are not shown.
		customizer.setTabSelectorPopUpCustomizer(true);
		dockKey.setActionCustomizer(customizer);

	}
	
	private void freeResources() {
		if (this.component != null) {
			this.component.freeResources();

			// Removing and nulling the panel makes a second call do nothing.
			remove(this.component);
			this.component = null;
		}
	}
	
	/**
	 * Add a new Interactive Wizard tab to the given main frame. Will close any other Interactivity Analysis tabs for the current perspective.
	 * 
	 * @param mainframe
	 *            the main frame of SolreVex Studio
	 * @param steps
	 *            the wizard steps
	 * @param configSupplier
	 *            the wizard configuration supplier
	 * @param analysisView
	 *            the perspective to add the new wizard tab
	 */
	public static void addAnalysisTabs(MainFrame mainframe, List<Supplier<InteractiveWizardFrontendStep>> steps,
			Supplier<WizardConfiguration> configSupplier, Perspective analysisView) {
		// Kept statically because addNewInteractiveWizardTab reuses these steps instead of taking
		// its own.
		InteractiveWizardDockable.steps = steps;
		// Make sure only one tab (the wizard) for the current perspective
		PerspectiveController controller = mainframe.getPerspectiveController();
		InteractiveWizardDockable wizardPanel = new InteractiveWizardDockable(steps, configSupplier);
		mainframe.registerDockable(wizardPanel);
		DockableMenu.registerHideInDockableMenuPrefix(DOCK_KEY_INTERACTIVITY_ANALYSIS_PREFIX);

		// Reset the interactive analysis desktop to contain only the wizard
		WSDesktop interactiveAnalysisDesktop = analysisView.getWorkspace().getDesktop(0);
		// Clearing first leaves the wizard as the only dockable on this desktop.
		interactiveAnalysisDesktop.clear();
		interactiveAnalysisDesktop.addDockable(new WSDockKey(wizardPanel.getDockKey().getKey()));

		// Each call replaces the plus tab action, so new tabs always use the steps and
		// configuration of the latest call.
		PLUS_TAB.setRunnable(() -> {
			InteractiveWizardDockable wizardDockable = new InteractiveWizardDockable(steps, configSupplier);
			SolreVexGUI.getMainFrame().registerDockable(wizardDockable);
			SolreVexGUI.getMainFrame().getPerspectiveController()
					.appendTabInAllPerspectives(wizardDockable, PLUS_TAB);
			UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_NEW_TAB,
					USAGE_STATISTICS_PLUS_TAB_SOURCE);

		});

		// The plus tab is placed after the wizard tab in every perspective.
		controller.appendTabInAllPerspectives(PLUS_TAB, wizardPanel);
		// The shared close listener is registered only once per desktop.
		mainframe.getDockingDesktop().removeDockableStateChangeListener(CLOSE_LISTENER);
		mainframe.getDockingDesktop().addDockableStateChangeListener(CLOSE_LISTENER);
	}
	
	/**
	 * Add a new Interactive Wizard tab to the current main frame and perspective.
	 * 
	 * @param configSupplier
	 *            the wizard configuration supplier
	 */
	public static void addNewInteractiveWizardTab(Supplier<WizardConfiguration> configSupplier) {
		InteractiveWizardDockable wizardDockable = new InteractiveWizardDockable(steps, configSupplier);
		// A null name keeps the numbered default from the constructor.
		String name = configSupplier.get().getName();
		if (name != null) {
			wizardDockable.getDockKey().setName(name);
		}
		SolreVexGUI.getMainFrame().registerDockable(wizardDockable);
		SolreVexGUI.getMainFrame().getPerspectiveController().appendTabInAllPerspectives(wizardDockable, PLUS_TAB);
	}
	
	/**
	 * Close all interactive wizard tabs currently open.
	 */
	public static void closeAll() {
		closeAllExcept();
	}
	
	/**
	 * Close all interactive wizard tabs currently open except the ones with the specified dock keys.
	 * Does nothing if the dock keys are null or there is no main frame.
	 * @param key
	 * 			the dock keys to be exempted from the closing
	 */
	public static void closeAllExcept(String... key) {
		// A null array returns at once; closeAll passes an empty array, which exempts nothing and
		// so closes every analysis tab.
		if (key == null || SolreVexGUI.getMainFrame() == null) {
			return;
		}
		for (DockableState state : SolreVexGUI.getMainFrame().getDockingDesktop().getContext().getDockables()) {
			List<String> exemptionKeys = Arrays.asList(key);
			String dockKeyKey = state.getDockable().getDockKey().getKey();
			// The prefix matches every numbered analysis key, while the plus tab's key
			// "new_interactive_analysis_tab" does not start with it, so the plus tab is never
			// removed here.
			if (dockKeyKey.startsWith(DOCK_KEY_INTERACTIVITY_ANALYSIS_PREFIX) && !exemptionKeys.contains(dockKeyKey)) {
				SolreVexGUI.getMainFrame().getPerspectiveController().removeFromAllPerspectives(state.getDockable());
			}
		}
	}
}
