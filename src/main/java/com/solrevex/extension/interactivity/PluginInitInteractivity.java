/*
 * Hooks the interactive analysis feature into the host application. A static check runs when the
 * class loads. initGui then registers a perspective, a five-step decision tree wizard and three
 * entry points into the StartIA actions: repository tree entries, output ports holding IODataTable
 * data, and a button on result tables. The other init methods are empty and the two flag methods
 * always return false, so they only answer the host's lifecycle calls. initGui needs a main frame
 * whose perspective controller already exists, and the wizard tabs are added later on the Swing
 * event thread.
 */
package com.solrevex.extension.interactivity;

import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.altair.license.StudioConstraintsManager;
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
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.Perspective;
import com.solrevex.gui.PerspectiveModel;
import com.solrevex.gui.processeditor.OperatorPortActionProducer;
import com.solrevex.gui.processeditor.OperatorPortActionRegistry;
import com.solrevex.gui.processeditor.results.ResultTabActionRegistry;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.repository.RepositoryActionConditionImplExampleSetsOnly;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.RenameRepositoryEntryAction;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class PluginInitInteractivity {

	private PluginInitInteractivity() {}

	/**
	 * Shared key: StartIAAction uses it both to show this perspective and to recognize it in
	 * perspective change events.
	 */
	public static final String PERSPECTIVE_KEY_INTERACTIVITY_ANALYSIS = "interactive_analysis";

	static {
		// Runs once when the class loads. A GeneralSecurityException is rethrown unchecked, so
		// class initialization fails and any later use of the class fails as well.
		try {
			// check that core classes have not been modified
			JarVerifier.verify(StudioConstraintsManager.getInstance().getClass(), LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitInteractivity.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static void initPlugin() {}

	/**
	 * Registers the interactive analysis perspective, its wizard steps and the actions that open data in it.
	 *
	 * @param mainframe
	 * 		the main frame of the GUI
	 */
	public static void initGui(MainFrame mainframe) {
		PerspectiveModel model = mainframe.getPerspectiveController().getModel();
		Perspective analysisView = model.addPerspective(PERSPECTIVE_KEY_INTERACTIVITY_ANALYSIS, false);

		// Suppliers rather than ready-made steps, so each wizard tab can build fresh step and
		// controller objects. They are listed from loading data to results, and StartIAAction
		// starts new configurations at step 0.
		List<Supplier<InteractiveWizardFrontendStep>> steps = new ArrayList<>();
		steps.add(() -> new LoadDataStep(new LoadDataStepController()));
		steps.add(() -> new SelectModelAndTargetStep(new SelectModelAndTargetStepController()));
		steps.add(() -> new ModelSettingsStep(new ModelSettingsStepController()));
		steps.add(() -> new GrowSettingsStep(new GrowSettingsStepController()));
		steps.add(() -> new ResultsStep(new ResultsStepController()));
		// Deferred with invokeLater so the tabs are created on the Swing event thread after
		// initGui returns; DecisionTreeConfiguration::new supplies a fresh configuration where one
		// is needed.
		SwingUtilities.invokeLater(() -> {
			InteractiveWizardDockable.addAnalysisTabs(mainframe, steps, DecisionTreeConfiguration::new, analysisView);
		});

		// Puts the start action into the repository tree's entry actions, limited by the condition
		// object to entries holding example sets.
		RepositoryTree.addRepositoryAction(StartIARepositoryEntryAction.class,
				new RepositoryActionConditionImplExampleSetsOnly(),
				RenameRepositoryEntryAction.class, false, false);
		// Offered only on output ports whose data class is IODataTable or a subclass of it;
		// accepts returns false for any other IOObject class.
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

		// Each result table gets a button; the table supplier is read only when the button is
		// clicked, inside StartIAAction.
		ResultTabActionRegistry.INSTANCE
				.addTableAction(tableSupplier -> new JButton(new StartIAAction(tableSupplier)));

	}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}

	/**
	 * @return whether the about box should be shown
	 */
	public static Boolean showAboutBox() {
		return false;
	}

	/**
	 * @return whether the extension tree root should be shown
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}

}
