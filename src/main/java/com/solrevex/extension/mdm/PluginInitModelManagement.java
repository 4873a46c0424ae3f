/*
 * Wires the model deployment extension into the host application's startup hooks. When the class
 * first loads, a static check verifies the jar signatures of several classes. initGui builds the
 * shared deployments view. In full mode it registers that view as its own perspective; in any
 * other mode, with a developer-edition license, it swaps the main window for the light frame once
 * the main window opens. initFinalChecks installs a deploy action on the model wizard panel. That
 * action opens a settings wizard, adds the model in a background worker, shows the outcome on the
 * event thread, deletes a model left behind by a failed deployment and then notifies the wizard's
 * finished listener.
 */
package com.solrevex.extension.mdm;

import com.solrevex.SolreVex;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.mdm.gui.DeployModelWizard;
import com.solrevex.extension.mdm.gui.DeploymentsView;
import com.solrevex.extension.mdm.gui.MainPanel;
import com.solrevex.extension.mdm.gui.ModelDeploymentSettings;
import com.solrevex.extension.mdm.gui.deployment.DeploymentPanel;
import com.solrevex.extension.mdm.gui.light.LightMainFrame;
import com.solrevex.extension.mdm.logging.MDMLogging;
import com.solrevex.extension.mdm.services.WebServicesHandler;
import com.solrevex.extension.modelsimulator.PerspectiveManager;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.SolreVexMode;
import com.solrevex.extension.modelsimulator.modelwizard.DeploymentAction;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardPanel;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.DockableMenu;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.Perspective;
import com.solrevex.gui.PerspectiveController;
import com.solrevex.gui.PerspectiveModel;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.startup.GettingStartedDialog;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.license.License;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Product;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.event.DockingActionCloseEvent;
import com.vlsolutions.swing.docking.event.DockingActionDockableEvent;
import com.vlsolutions.swing.docking.event.DockingActionEvent;
import com.vlsolutions.swing.docking.event.DockingActionListener;
import com.vlsolutions.swing.docking.ws.WSDesktop;
import com.vlsolutions.swing.docking.ws.WSDockKey;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * Initializes the extension.
 */
public final class PluginInitModelManagement {

	/**
	 * Used as the perspective name, the dock key name and the hidden-menu prefix, and as the
	 * perspective shown once a wizard returns deployment settings.
	 */
	public static final String PERSPECTIVE_NAME_DEPLOYMENTS = "deployments";
	/**
	 * Set only by initGui; until then getDeploymentsView returns null and the close veto below has
	 * nothing to match.
	 */
	private static DeploymentsView deploymentsPanel;

	static {
		// Runs once on first class load; a failed signature check escapes as a RuntimeException,
		// so class initialization itself fails and the extension cannot be used.
		verifyInstallation();
	}

	private PluginInitModelManagement() {
	}

	public static DeploymentsView getDeploymentsView() {
		return deploymentsPanel;
	}

	/**
	 * Called upon plug-in initialization. Nothing to do here.
	 */
	public static void initPlugin() {

	}

	/**
	 * Called upon extension GUI initialization. Creates the deployments view and, depending on the
	 * mode, registers the deployments perspective or switches to the light frame.
	 */
	public static void initGui(final MainFrame mainframe) {
		// Created in every mode and before the mode check, so getDeploymentsView is non-null after
		// this call even when no deployments perspective gets registered.
		deploymentsPanel = new DeploymentsView();

		// Registered regardless of the current mode.
		PerspectiveManager.registerChanger(SolreVexMode.LIGHT, new PerspectiveChangerLight());

		if (SolreVexMode.FULL.equals(SolreVexMode.getCurrentMode())) {
			addDeploymentsView(mainframe);
		} else {
            // Reached only outside full mode; the edition of the active license for the current
            // product decides whether the light frame replaces the main frame.
            Product product = ProductConstraintManager.INSTANCE.getProduct();
            License license = LicenseManagerRegistry.INSTANCE.get().getActiveLicense(product);
            // With the literal on the left, a null edition counts as not developer and the swap is
            // skipped.
            if ("developer".equals(license.getProductEdition())) {
                // developer edition: replace the Studio main frame with the light frame
                SolreVexGUI.getMainFrame().addWindowListener(new WindowAdapter() {
                    // Deferred until the main frame first opens, so its final size and position
                    // are known and the light frame appears in exactly the same place.
                    @Override
                    public void windowOpened(WindowEvent e) {
                        MainFrame studioMainFrame = SolreVexGUI.getMainFrame();
                        Dimension currentSize = studioMainFrame.getSize();
                        Point currentLocation = studioMainFrame.getLocation();
                        studioMainFrame.setVisible(false);
                        LightMainFrame lightMainFrame = LightMainFrame.getInstance();
                        lightMainFrame.setSize(currentSize);
                        lightMainFrame.setLocation(currentLocation);
                        // Registered before the light frame is shown, so later lookups of the main
                        // application frame, such as the deploy wizard's parent, get the light
                        // frame.
                        PluginInitModelSimulator.setMainApplicationFrame(lightMainFrame);
                        lightMainFrame.setVisible(true);
                        // The getting started dialog may only appear after this point, so a
                        // background thread keeps looking for it instead of checking once.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 50 passes with a 500 ms sleep each poll for about 25 seconds;
                                // finding the dialog breaks only the inner loop, so polling runs
                                // the full period and also closes an instance that appears later.
                                for (int i = 0; i < 50; i++) {
                                    Window[] windows = Window.getWindows();
                                    for (Window window : windows) {
                                        if (window instanceof GettingStartedDialog) {
                                            window.setVisible(false);
                                            window.dispose();
                                            break;
                                        }
                                    }
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException ex) {
                                        LogService.getRoot().log(Level.WARNING, "Interrupted while waiting on window creation: " + ex.getMessage(), ex);
                                        // Restores the interrupt flag, so each remaining sleep
                                        // throws at once and the passes finish without waiting.
                                        Thread.currentThread().interrupt();
                                    }
                                }

                            }
                        }).start();

                    }
                });
            }
        }

	}

	/**
	 * Nothing is registered or docked unless isValidName accepts the perspective name.
	 */
	private static void addDeploymentsView(final MainFrame mainframe) {
		final PerspectiveController controller = mainframe.getPerspectiveController();
		PerspectiveModel model = controller.getModel();

		if (model.isValidName(PERSPECTIVE_NAME_DEPLOYMENTS)) {
			final Perspective deploymentsView = model.addPerspective(PERSPECTIVE_NAME_DEPLOYMENTS, false);

			mainframe.registerDockable(deploymentsPanel);

			// hide dockable in the dockable menu
			DockableMenu.registerHideInDockableMenuPrefix(PERSPECTIVE_NAME_DEPLOYMENTS);

			// create dockkeys for deployments perspective
			WSDesktop deploymentsDesktop = deploymentsView.getWorkspace().getDesktop(0);
			// Empties the first desktop of the new perspective's workspace so it holds only the
			// deployments dock key added next.
			deploymentsDesktop.clear();

			WSDockKey deploymentsKey = new WSDockKey(PERSPECTIVE_NAME_DEPLOYMENTS);
			deploymentsDesktop.addDockable(deploymentsKey);

			DockingDesktop desktop = mainframe.getDockingDesktop();
			desktop.addDockingActionListener(new DockingActionListener() {

				@Override
				public void dockingActionPerformed(DockingActionEvent arg0) {
				}

				@Override
				public boolean acceptDockingAction(DockingActionEvent e) {
					// Vetoes any close action aimed at the deployments panel so the user cannot
					// close it; every other docking action is accepted.
					if (e instanceof DockingActionCloseEvent && ((DockingActionDockableEvent) e).getDockable() == deploymentsPanel) {
						return false;
					} else {
						return true;
					}
				}
			});

		}
	}

	public static void initFinalChecks() {
		// Receives the wizard's deployment components and a listener that is told when the
		// deployment flow has ended.
		DeploymentAction deploymentAction = (deploymentComponents, deploymentFinishedListener) -> {

			String modelName = deploymentComponents.getAnalyticsProcess().getKey();
			AnalyticsProcess.ProcessType modelType = deploymentComponents.getAnalyticsProcess().getProcessType();
			DeployModelWizard deployModelWizard = new DeployModelWizard(PluginInitModelSimulator.getMainApplicationFrame(), modelName, modelType);
			// Settings are read right after setVisible; null settings skip the whole deployment,
			// and on that path this action does not call deploymentFinished.
			deployModelWizard.setVisible(true);
			ModelDeploymentSettings deploymentSettings = deployModelWizard.getDeploymentSettings();
			if (deploymentSettings != null) {
				PerspectiveManager.showPerspective(PluginInitModelManagement.PERSPECTIVE_NAME_DEPLOYMENTS);
				MainPanel.getSingleton().showLoading("Add model to deployment...");
				// Repository work runs on a worker thread; done() then updates the UI with the
				// result.
				MultiSwingWorker<DeploymentResult, Void> addModelWorker = new MultiSwingWorker<DeploymentResult, Void>() {

					@Override
					protected DeploymentResult doInBackground() {
						Deployment targetDeployment = deploymentSettings.getDeployment();
						DeploymentResult deploymentResult = targetDeployment.addModel(deploymentSettings.getName(), deploymentSettings.getDescription(), deploymentComponents);

						// Follow-up steps run only for a successful result, and each one logs its
						// own failure and carries on, so a failed scoring-process update does not
						// turn the deployment into a failure.
						if (deploymentResult != null && deploymentResult.wasSuccessful()) {
							try {
								WebServicesHandler.prepareScoringProcess(deploymentResult.getModel());
							} catch (MalformedRepositoryLocationException | RepositoryException | IOException | XMLException | OperatorCreationException e) {
								LogService.getRoot().log(Level.WARNING, "Preparation of single row scoring process failed: " + e.getMessage(), e);
							}

							try {
								WebServicesHandler.updateScoringControlProcess(deploymentResult.getModel().getDeployment());
							} catch (OperatorCreationException | MalformedRepositoryLocationException | RepositoryException ex) {
								LogService.getRoot().log(Level.WARNING, "Update of the scoring control process failed: " + ex.getMessage(), ex);
							}

							// Clears the cached deployment and performance statistics of the
							// deployment that received the model.
							MDMLogging.getInstance().getCache().removeDeploymentStatistics(deploymentResult.getModel().getDeployment());
							MDMLogging.getInstance().getCache().removePerformanceStatistics(deploymentResult.getModel().getDeployment());
							try {
								targetDeployment.checkForActiveModel();
							} catch (RepositoryException e) {
								LogService.getRoot().log(Level.WARNING, "Check for active model failed: " + e.getMessage(), e);
							}
						}

						return deploymentResult;
					}

					@Override
					public void done() {
						DeploymentResult deploymentResult = null;
						try {
							// An exception thrown in doInBackground arrives here as an
							// ExecutionException; deploymentResult then stays null and the generic
							// failure branch below runs.
							deploymentResult = get();
						} catch (InterruptedException | ExecutionException e) {
							LogService.getRoot().log(Level.WARNING, "Problem during deployment in background thread: " + e.getMessage(), e);
						}

						if (deploymentResult != null) {
							if (deploymentResult.wasSuccessful()) {
								MainPanel.getSingleton().showDeployment(deploymentResult.getModel().getDeployment(), DeploymentPanel.Views.MODELS);
								UsageStatistics.logModelOpsAction(UsageStatistics.MODEL_DEPLOYED, "deployment_type=" + modelType.name() + "|model_type=" + modelName);
							} else {
								String errorMessage = deploymentResult.getErrorMessage();
								if (errorMessage != null) {
									JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), "Deployment failed: " + errorMessage, "Deployment Failed", JOptionPane.ERROR_MESSAGE);
									LogService.getRoot().log(Level.WARNING, "Deployment failed with deployment result: " + deploymentResult);
								} else {
									JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), "Deployment failed, please see log files for details.", "Deployment Failed", JOptionPane.ERROR_MESSAGE);
									LogService.getRoot().log(Level.WARNING, "Deployment failed with deployment result: " + deploymentResult);
								}

								// A failed result can still carry a model; it is deleted in a
								// second worker, and the overview is shown only after that
								// deletion ends, or at once when there is no model.
								Model newModel = deploymentResult.getModel();
								if (newModel != null) {
									MainPanel.getSingleton().showLoading("Add model to deployment...");
									MultiSwingWorker<Void, Void> deleteWorker = new MultiSwingWorker<Void, Void>() {

										@Override
										protected Void doInBackground() throws Exception {
											newModel.delete();
											return null;
										}

										@Override
										public void done() {
											try {
												get();
											} catch (InterruptedException | ExecutionException e) {
												LogService.getRoot().log(Level.WARNING, "Deletion of model after failed deployment failed: " + e.getMessage(), e);
											}
											// Runs whether the deletion succeeded or failed.
											MainPanel.getSingleton().showOverview(null);
										}
									};
									deleteWorker.execute();
								} else {
									MainPanel.getSingleton().showOverview(null);
								}
							}
						} else {
							MainPanel.getSingleton().showOverview(null);
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), "Deployment failed, please see log files for details.", "Deployment Failed", JOptionPane.ERROR_MESSAGE);
							LogService.getRoot().log(Level.WARNING, "Deployment failed with deployment result: " + deploymentResult);
						}

						// unlock sim wizard
						deploymentFinishedListener.deploymentFinished();
					}
				};
				addModelWorker.execute();
			}
		};

		ModelWizardPanel modelWizardPanel = PluginInitModelSimulator.getModelWizardPanel();
		modelWizardPanel.setDeploymentAction(deploymentAction);
	}

	/**
	 * Called upon plug-in loading. Nothing to do here.
	 */
	public static void initPluginManager() {

	}

	public static Boolean useExtensionTreeRoot() {
		return true;
	}

	public static void verifyInstallation() {
		try {
			// Covers the license manager's class, the core application class, this class and the
			// professional plug-in class; any GeneralSecurityException is rethrown unchecked.
			JarVerifier.verify(new Class[]{LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitModelManagement.class, PluginInitProfessional.class});
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

}
