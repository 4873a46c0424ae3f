/*
 * Entry point called by the plugin loader in stages. Class loading first runs a jar check, and
 * initPlugin then registers asserters, SaaS handlers and JSON-storable classes without touching
 * the GUI. initGui stores the main frame, creates the two panels and, only in FULL mode, adds two
 * perspectives, repository-tree actions, port actions and a result-tab action. initFinalChecks
 * registers metadata and IO object classes. The frame and both panels live in static fields that
 * the other classes of the extension read through the getters.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.modelwizard.CopyTemplatesToGitAction;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;
import com.solrevex.extension.modelsimulator.modelwizard.StartAutoModelRepositoryEntryAction;
import com.solrevex.extension.modelsimulator.operator.cleansing.KnownValuesModel;
import com.solrevex.extension.modelsimulator.operator.cleansing.MissingValuesPreprocessingModel;
import com.solrevex.extension.modelsimulator.operator.cleansing.OneHotEncodingModel;
import com.solrevex.extension.modelsimulator.operator.cleansing.StatisticsIOObject;
import com.solrevex.extension.modelsimulator.operator.cleansing.TargetEncodingModel;
import com.solrevex.extension.modelsimulator.operator.clustering.ClusterModelVisualizerIOObject;
import com.solrevex.extension.modelsimulator.operator.feature_engineering.FeatureSetIOObject;
import com.solrevex.extension.modelsimulator.operator.lift.LiftChartIOObject;
import com.solrevex.extension.modelsimulator.operator.lift.LiftChartIOObjectAsserter;
import com.solrevex.extension.modelsimulator.operator.meta.FeatureSetMetaData;
import com.solrevex.extension.modelsimulator.operator.scoring.CostMatrixIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.CostSensitiveModel;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObjectAsserter;
import com.solrevex.extension.modelsimulator.operator.scoring.ModelSimulatorIOObject;
import com.solrevex.extension.modelsimulator.operator.scoring.RescaleConfidences;
import com.solrevex.extension.modelsimulator.operator.text.TextVectorizationModel;
import com.solrevex.extension.modelsimulator.preparation.DataPreparationPanel;
import com.solrevex.extension.modelsimulator.preparation.statistics.StatisticsIOObjectAsserter;
import com.solrevex.extension.modelsimulator.repository.CostMatrixHandler;
import com.solrevex.extension.modelsimulator.repository.FeatureSetHandler;
import com.solrevex.extension.modelsimulator.tools.TemporaryRepositoryManager;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.DockableMenu;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.Perspective;
import com.solrevex.gui.PerspectiveController;
import com.solrevex.gui.PerspectiveModel;
import com.solrevex.gui.processeditor.OperatorPortActionProducer;
import com.solrevex.gui.processeditor.OperatorPortActionRegistry;
import com.solrevex.gui.processeditor.results.ResultTabActionRegistry;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceActionAdapter;
import com.solrevex.license.License;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Product;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.MetaDataFactory;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryActionConditionImplExampleSetsOnly;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.RenameRepositoryEntryAction;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;
import com.solrevex.test_utils.RapidAssert;
import com.solrevex.tools.OperatorService;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.event.DockingActionCloseEvent;
import com.vlsolutions.swing.docking.event.DockingActionDockableEvent;
import com.vlsolutions.swing.docking.event.DockingActionEvent;
import com.vlsolutions.swing.docking.event.DockingActionListener;
import com.vlsolutions.swing.docking.ws.WSDesktop;
import com.vlsolutions.swing.docking.ws.WSDockKey;

import java.awt.event.ActionEvent;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.swing.JFrame;

/**
 * This is the main class that is called by the {@link com.solrevex.tools.plugin.PluginLoader} at the start of
 * SolreVex. Each plugin such be such a class.
 */
@SuppressWarnings("unused")
public final class PluginInitModelSimulator {

	/**
	 * turbo prep perspective name
	 */
	public static final String PERSPECTIVE_NAME_TURBO_PREPARATION = "turbo_prep";
	/**
	 * model wizard perspective name
	 */
	public static final String PERSPECTIVE_NAME_AUTO_MODELER = "model_wizard";

	static {
		// Runs once, when the class is first initialised and before any static method such as
		// initPlugin. If verification fails, the RuntimeException escapes the static initialiser,
		// the JVM reports it as ExceptionInInitializerError, and the class cannot be used.
		verifyInstallation();
	}

	/**
	 * Null until initGui or setMainApplicationFrame sets it; AbstractResultsAction uses it as the
	 * owner and centring anchor of its waiting dialog.
	 */
	private static JFrame mainApplicationFrame;
	/**
	 * Created in initGui and null before that, so getModelWizardPanel returns null when initGui
	 * never ran, as in command line mode.
	 */
	private static ModelWizardPanel modelWizardPanel;

	/**
	 * Same lifecycle as modelWizardPanel: set only by initGui, read by the turbo prep port action
	 * through getDataPreparationPanel.
	 */
	private static DataPreparationPanel turboPreparationPanel;

	private PluginInitModelSimulator() {
		// Utility class
	}

	/**
	 * @return the main application frame
	 */
	public static JFrame getMainApplicationFrame() {
		return mainApplicationFrame;
	}

	/**
	 *
	 * @param newMainApplicationFrame
	 *            the main app frame
	 */
	public static void setMainApplicationFrame(JFrame newMainApplicationFrame) {
		mainApplicationFrame = newMainApplicationFrame;
	}


	/**
	 * Gives access to the model wizard panel.
	 *
	 * @return the model wizard panel
	 */
	public static ModelWizardPanel getModelWizardPanel() {
		return modelWizardPanel;
	}

	/**
	 * Gives access to the data preparation panel.
	 *
	 * @return the data preparation panel
	 */
	public static DataPreparationPanel getDataPreparationPanel() {
		return turboPreparationPanel;
	}

	/**
	 * This method is called by the {@link com.solrevex.tools.plugin.PluginLoader} at the beginning of the
	 * initialization of SolreVex (i.e. after processing the command line arguments). Plugins should not
	 * use this method to initialize GUI related things, so they are supported in the SolreVex Studio as well
	 * as the command line mode.
	 */
	public static void initPlugin() {
		// Adds the asserters for three of the extension's IO object types to the shared test
		// asserter registry.
		RapidAssert.ASSERTER_REGISTRY.registerAsserter(StatisticsIOObjectAsserter.INSTANCE);
		RapidAssert.ASSERTER_REGISTRY.registerAsserter(LiftChartIOObjectAsserter.INSTANCE);
		RapidAssert.ASSERTER_REGISTRY.registerAsserter(ExplainPredictionsIOObjectAsserter.INSTANCE);

		// Registers seven storage handlers for SaaS, including the five singletons of this package
		// and two from the repository package.
		StatisticsIOObjectHandler.INSTANCE.registerForSaaS();
		ModelSimulatorIOObjectHandler.INSTANCE.registerForSaaS();
		FeatureSetHandler.INSTANCE.registerForSaaS();
		CostMatrixHandler.INSTANCE.registerForSaaS();
		ClusterModelVisualizerIOObjectHandler.INSTANCE.registerForSaaS();
		ExplainPredictionsIOObjectHandler.INSTANCE.registerForSaaS();
		LiftChartIOObjectHandler.INSTANCE.registerForSaaS();

		// Fourteen classes are made resolvable as JSON-storable objects, more than the seven that
		// have handlers above.
		JsonStorableIOObjectResolver.INSTANCE.register(FeatureSetIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(OneHotEncodingModel.class);
		JsonStorableIOObjectResolver.INSTANCE.register(TargetEncodingModel.class);
		JsonStorableIOObjectResolver.INSTANCE.register(TextVectorizationModel.class);
		JsonStorableIOObjectResolver.INSTANCE.register(KnownValuesModel.class);
		JsonStorableIOObjectResolver.INSTANCE.register(MissingValuesPreprocessingModel.class);
		JsonStorableIOObjectResolver.INSTANCE.register(StatisticsIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(ModelSimulatorIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(CostMatrixIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(CostSensitiveModel.class);
		JsonStorableIOObjectResolver.INSTANCE.register(RescaleConfidences.class);
		JsonStorableIOObjectResolver.INSTANCE.register(ClusterModelVisualizerIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(ExplainPredictionsIOObject.class);
		JsonStorableIOObjectResolver.INSTANCE.register(LiftChartIOObject.class);
	}

	/**
	 * This method is called by the {@link com.solrevex.tools.plugin.PluginLoader} after all plugins have been
	 * initiated. GUI related things can be done here, for instance adding GUI elements. This makes sure that
	 * it also works without GUI (i.e. in command line mode).
	 *
	 * @param mainframe
	 *            the main app frame
	 */
	public static void initGui(final MainFrame mainframe) {
		// The frame is stored first so that waiting dialogs opened later have an owner.
		mainApplicationFrame = mainframe;
		TemporaryRepositoryManager.loadTempRepository();

		// Both panels are created in every mode, so the getters are non-null after initGui even
		// when the FULL-mode block below is skipped.
		modelWizardPanel = new ModelWizardPanel();
		turboPreparationPanel = new DataPreparationPanel();

		// Perspectives, repository and port actions are added only when the current mode equals
		// FULL; in any other mode initGui stops after creating the panels.
		if (SolreVexMode.FULL.equals(SolreVexMode.getCurrentMode())) {

			addTurboPreparationView(mainframe);
			addModelWizardView(mainframe);

			// The auto-model action below names the turbo prep action as its third argument, so
			// the turbo prep action is added first.
			RepositoryTree.addRepositoryAction(StartTurboPrepRepositoryEntryAction.class, new RepositoryActionConditionImplExampleSetsOnly(), RenameRepositoryEntryAction.class, true, false);
			RepositoryTree.addRepositoryAction(StartAutoModelRepositoryEntryAction.class, new RepositoryActionConditionImplExampleSetsOnly(), StartTurboPrepRepositoryEntryAction.class, false, false);

			Product product = ProductConstraintManager.INSTANCE.getProduct();
			// Only a license whose product edition is exactly "developer" also gets the
			// copy-templates action; any other edition skips it.
			License license = LicenseManagerRegistry.INSTANCE.get().getActiveLicense(product);

			if ("developer".equals(license.getProductEdition())) {
				// The action applies only when exactly one entry is selected and it is a
				// Repository; for example, two selected repositories give false, and so does one
				// selected data entry.
				RepositoryTree.addRepositoryAction(CopyTemplatesToGitAction.class, entryList -> {
					if (entryList.size() != 1) {
						return false;
					}
					Entry entry = entryList.get(0);
					return entry instanceof Repository;
				}, StartAutoModelRepositoryEntryAction.class, false, false);
			}

			// Offered on output ports whose IOObject class is IODataTable or a subclass of it.
			// When triggered, the action reads the port data as an ExampleSet and does nothing on
			// null; otherwise it switches to the turbo prep perspective, passes the set and its
			// port to the panel, and logs the usage.
			OperatorPortActionRegistry.INSTANCE.addPortAction(OutputPort.class, new OperatorPortActionProducer() {
				@Override
				public boolean accepts(Class<? extends IOObject> ioobject) {
					return IODataTable.class.isAssignableFrom(ioobject);
				}

				@Override
				public ResourceAction createAction(final Port port) {
					return new ResourceActionAdapter("port_turbo_prep") {
						private static final long serialVersionUID = -6372846475277528928L;

						@Override
						public void actionPerformed(ActionEvent e) {
							ExampleSet exampleSet = (ExampleSet) port.getDataAsOrNull(ExampleSet.class);
							if (exampleSet != null) {
								PerspectiveManager.showPerspective(PERSPECTIVE_NAME_TURBO_PREPARATION);
								DataPreparationPanel dataPreparationPanel = PluginInitModelSimulator.getDataPreparationPanel();
								dataPreparationPanel.addDataFromProcess(exampleSet, (OutputPort) port);
								UsageStatistics.logTurboPrepAction(UsageStatistics.TP_PORT_ACTION);
							}
						}
					};
				}
			});

			// Uses the same accepts test as the producer above, so every matching output port
			// offers both the turbo prep and the auto model action.
			OperatorPortActionRegistry.INSTANCE.addPortAction(OutputPort.class, new OperatorPortActionProducer() {
				@Override
				public boolean accepts(Class<? extends IOObject> ioobject) {
					return IODataTable.class.isAssignableFrom(ioobject);
				}

				@Override
				public ResourceAction createAction(Port port) {
					return new StartAutoModelPortAction(port);
				}
			});

			// The constructor reference acts as a factory, so a new DataRendererActionComponents
			// is built for each request the registry makes.
			ResultTabActionRegistry.INSTANCE.addAction(DataRendererActionComponents::new);
		}
	}

	/**
	 * Adds the auto model perspective only when the perspective model accepts the name. Its first
	 * desktop is cleared and given a single dockable keyed by the perspective name, and the panel
	 * is registered as a dockable beforehand.
	 */
	private static void addModelWizardView(final MainFrame mainframe) {
		PerspectiveController controller = mainframe.getPerspectiveController();
		PerspectiveModel model = controller.getModel();

		if (model.isValidName(PERSPECTIVE_NAME_AUTO_MODELER)) {
			Perspective autoModelerView = model.addPerspective(PERSPECTIVE_NAME_AUTO_MODELER, false);

			mainframe.registerDockable(modelWizardPanel);
			DockableMenu.registerHideInDockableMenuPrefix(PERSPECTIVE_NAME_AUTO_MODELER);

			WSDesktop autoModelerDesktop = autoModelerView.getWorkspace().getDesktop(0);
			autoModelerDesktop.clear();

			// view
			WSDockKey modelWizardKey = new WSDockKey(PERSPECTIVE_NAME_AUTO_MODELER);
			autoModelerDesktop.addDockable(modelWizardKey);

			DockingDesktop desktop = mainframe.getDockingDesktop();
			// Vetoes closing the wizard panel. A close event for this panel gives false, because
			// both the instanceof test and the identity test fail. A close event for another
			// dockable, or any non-close event, gives true.
			desktop.addDockingActionListener(new DockingActionListener() {

				@Override
				public void dockingActionPerformed(DockingActionEvent event) {

				}

				@Override
				public boolean acceptDockingAction(DockingActionEvent event) {
					// The cast is reached only for close events, because the left operand has
					// already returned true for all others.
					return !(event instanceof DockingActionCloseEvent) || ((DockingActionDockableEvent) event).getDockable() != modelWizardPanel;
				}
			});

		}
	}

	/**
	 * Same steps as addModelWizardView, applied to the turbo prep perspective and its panel.
	 */
	private static void addTurboPreparationView(final MainFrame mainframe) {
		PerspectiveController controller = mainframe.getPerspectiveController();
		PerspectiveModel model = controller.getModel();

		if (model.isValidName(PERSPECTIVE_NAME_TURBO_PREPARATION)) {
			Perspective turboPrepView = model.addPerspective(PERSPECTIVE_NAME_TURBO_PREPARATION, false);

			mainframe.registerDockable(turboPreparationPanel);
			DockableMenu.registerHideInDockableMenuPrefix(PERSPECTIVE_NAME_TURBO_PREPARATION);

			WSDesktop turboPreparationDesktop = turboPrepView.getWorkspace().getDesktop(0);
			turboPreparationDesktop.clear();

			WSDockKey turboPrepKey = new WSDockKey(PERSPECTIVE_NAME_TURBO_PREPARATION);
			turboPreparationDesktop.addDockable(turboPrepKey);

			DockingDesktop desktop = mainframe.getDockingDesktop();
			// Accepts every docking action except closing the turbo prep panel; the performed
			// callback does nothing.
			desktop.addDockingActionListener(new DockingActionListener() {

				@Override
				public void dockingActionPerformed(DockingActionEvent event) {

				}

				@Override
				public boolean acceptDockingAction(DockingActionEvent event) {

					return !(event instanceof DockingActionCloseEvent) || ((DockingActionDockableEvent) event).getDockable() != turboPreparationPanel;
				}
			});

		}
	}

	/**
	 * This method is called by the {@link com.solrevex.tools.plugin.PluginLoader} in the last step of the
	 * initialization of SolreVex.
	 */
	public static void initFinalChecks() {
		// Registers FeatureSetMetaData as the metadata type for FeatureSetIOObject.
		MetaDataFactory.registerIOObjectMetaData(FeatureSetIOObject.class, FeatureSetMetaData.class);

		// Registers eight IO object classes with the operator service in this last stage, after
		// the earlier stages have completed.
		OperatorService.registerIOObjects(Arrays.asList(FeatureSetIOObject.class,
				ClusterModelVisualizerIOObject.class,
				LiftChartIOObject.class,
				ExplainPredictionsIOObject.class,
				TextVectorizationModel.class,
				ModelSimulatorIOObject.class,
				StatisticsIOObject.class,
				CostMatrixIOObject.class));
	}

	/**
	 * This method is called by the {@link com.solrevex.tools.plugin.PluginLoader} when plugins are removed.
	 */
	public static void initPluginManager() {
		// please clean up all static data structures that might use class loaders!
	}

	/**
	 * Set this to return true only if your Plugin is dependent on the Extension Tree Root.
	 *
	 * @return true if Plugin is dependent on Extension Tree Root, otherwise false
	 */
	public static Boolean useExtensionTreeRoot() {
		// Always false: the plugin does not depend on the extension tree root.
		return false;
	}

	/**
	 * Verification that all components are installed properly.
	 */
	public static void verifyInstallation() {
		try {
			// Checks the jars of the active license manager, SolreVex core, this plugin and the
			// professional plugin. A GeneralSecurityException is rethrown unchecked.
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitModelSimulator.class,
					PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
