/*
 * Keeps one lazily created panel that switches, through a card layout, between a loading message,
 * an overview list and the view of one deployment. The overview list mixes location entries with
 * the deployments that follow each, and its buttons act on the selected entry: create a deployment
 * in the selected location (or the selected deployment's location), copy a deployment, or open it.
 * Opening builds a fresh DeploymentPanel with a Back button that returns to a rebuilt overview
 * with that deployment selected. The panel registers with the location manager and rebuilds the
 * overview on the event thread when a location is added, removed or made default.
 */
package com.solrevex.extension.mdm.gui;

import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.DeploymentLocationListener;
import com.solrevex.extension.mdm.DeploymentLocationManager;
import com.solrevex.extension.mdm.gui.actions.ConnectDeploymentLocationAction;
import com.solrevex.extension.mdm.gui.actions.CopyDeploymentAction;
import com.solrevex.extension.mdm.gui.actions.NewDeploymentLocationAction;
import com.solrevex.extension.mdm.gui.deployment.DeploymentPanel;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.ui.GeneralLoadingPanel;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * The deployments view's content: the overview of the known deployment locations with their deployments (and the
 * actions on them), a deployment's own view, or a loading message while work runs in the background.
 */
public final class MainPanel extends JPanel implements DeploymentLocationListener {

	private static final long serialVersionUID = 1L;

	private static final String VIEW_LOADING = "loading";
	private static final String VIEW_OVERVIEW = "overview";
	private static final String VIEW_DEPLOYMENT = "deployment";

	private static MainPanel singleton;

	private final CardLayout layout = new CardLayout();
	private final GeneralLoadingPanel loadingPanel = new GeneralLoadingPanel();
	/**
	 * Holds DeploymentLocation and Deployment objects in display order; the buttons tell them
	 * apart with instanceof.
	 */
	private final DefaultListModel<Object> entries = new DefaultListModel<>();
	private final JList<Object> overview = new JList<>(entries);
	private final JPanel deploymentView = new JPanel(new BorderLayout());

	private MainPanel() {
		setLayout(layout);
		add(loadingPanel, VIEW_LOADING);

		JPanel overviewPanel = new JPanel(new BorderLayout());
		overviewPanel.add(new JScrollPane(overview), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(new JButton(new NewDeploymentLocationAction()));
		buttons.add(new JButton(new ConnectDeploymentLocationAction()));
		buttons.add(new JButton(new AbstractAction("New Deployment") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				Object selected = overview.getSelectedValue();
				// A selected deployment stands for its own location, and a selected location is
				// used directly; with nothing selected the cast yields null and the action does
				// nothing.
				DeploymentLocation location = selected instanceof Deployment ? ((Deployment) selected).getDeploymentLocation()
						: (DeploymentLocation) selected;
				if (location != null) {
					NewDeploymentWizard wizard = new NewDeploymentWizard(PluginInitModelSimulator.getMainApplicationFrame(), location);
					wizard.setVisible(true);
					// The wizard is modal, so this runs after it closes; only a created deployment
					// rebuilds the list, with the new one selected.
					if (wizard.isFinished()) {
						showOverview(wizard.getDeployment());
					}
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Copy") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (overview.getSelectedValue() instanceof Deployment) {
					// Only deployments can be copied or opened; when a location is selected, this
					// button and Open do nothing.
					new CopyDeploymentAction((Deployment) overview.getSelectedValue()).actionPerformed(e);
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Open") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (overview.getSelectedValue() instanceof Deployment) {
					showDeployment((Deployment) overview.getSelectedValue(), DeploymentPanel.Views.MODELS);
				}
			}
		}));
		overviewPanel.add(buttons, BorderLayout.NORTH);
		add(overviewPanel, VIEW_OVERVIEW);
		add(deploymentView, VIEW_DEPLOYMENT);

		// Registering here ties the listener to the single instance. Showing the overview next
		// keeps the first card, the loading panel, from being what the user sees at start.
		DeploymentLocationManager.getInstance().addListener(this);
		showOverview();
	}

	/**
	 * Synchronized so that concurrent first calls still share one instance.
	 */
	public static synchronized MainPanel getSingleton() {
		if (singleton == null) {
			singleton = new MainPanel();
		}
		return singleton;
	}

	public void showLoading(String message) {
		loadingPanel.setTitle(message);
		layout.show(this, VIEW_LOADING);
	}

	public void showOverview() {
		showOverview(null);
	}

	/** Shows the locations with their deployments, the given deployment (if any) selected. */
	public void showOverview(Deployment selected) {
		// Rebuilds the list from scratch on each call, so it reflects the locations and
		// deployments as they are at the time of the call.
		entries.clear();
		for (DeploymentLocation location : DeploymentLocationManager.getInstance().getAllLocations()) {
			entries.addElement(location);
			try {
				for (Deployment deployment : location.getDeployments()) {
					entries.addElement(deployment);
					// Matches by ID, so a Deployment object other than the listed one still
					// selects its row. For example, after Back from deployment X, the row of X is
					// selected again.
					if (selected != null && deployment.getID().equals(selected.getID())) {
						overview.setSelectedIndex(entries.size() - 1);
					}
				}
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Cannot read the deployments of " + location + ": " + e.getMessage(), e);
			}
		}
		layout.show(this, VIEW_OVERVIEW);
	}

	public void showDeployment(Deployment deployment, DeploymentPanel.Views view) {
		// Drops the previous deployment's panel and Back button, so only one DeploymentPanel sits
		// in the card at a time.
		deploymentView.removeAll();
		deploymentView.add(new JButton(new AbstractAction("Back") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Back rebuilds the overview rather than reusing the old list, and selects the
				// deployment that was viewed.
				showOverview(deployment);
			}
		}), BorderLayout.NORTH);
		deploymentView.add(new DeploymentPanel(deployment, view), BorderLayout.CENTER);
		layout.show(this, VIEW_DEPLOYMENT);
		// Revalidation is needed because components were added to a container that may already be
		// displayed.
		deploymentView.revalidate();
	}

	@Override
	public void deploymentLocationAdded(DeploymentLocationManager manager, DeploymentLocation location) {
		// invokeLater runs the rebuild on the Swing event thread, whatever thread fires the event;
		// the other two events are handled the same way.
		SwingUtilities.invokeLater(this::showOverview);
	}

	@Override
	public void deploymentLocationRemoved(DeploymentLocationManager manager, DeploymentLocation location) {
		SwingUtilities.invokeLater(this::showOverview);
	}

	@Override
	public void deploymentLocationNewDefault(DeploymentLocationManager manager, DeploymentLocation location) {
		SwingUtilities.invokeLater(this::showOverview);
	}
}
