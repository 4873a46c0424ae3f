/*
 * Submits the process currently shown in the main window for background execution and shows a
 * fading success or failure popup once submission finishes. The action is enabled only while the
 * license allows more than zero parallel processes, with a matching tooltip. This is checked again
 * whenever the active license changes or expires. The static submit method is also called by
 * RunProcessInBackgroundRepositoryAction, so both actions share the worker, the popups and the
 * opening of the dock.
 */
package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.Process;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.professional.tools.ThreadParameterProvider;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.DockingTools;
import com.solrevex.gui.tools.NotificationPopup;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * This action runs the current process from the Process Tab in the background.
 *
 */
public class RunProcessInBackgroundAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public RunProcessInBackgroundAction() {
		super(true, "run_process_in_background");
		setCondition(EDIT_IN_PROGRESS, DONT_CARE);
		// The first check runs before the listener is registered, so the state is set before any
		// license event. verifyLicense is private and final, so no subclass override can run
		// during construction.
		verifyLicense();
		ProductConstraintManager.INSTANCE.registerLicenseManagerListener(new LicenseManagerListener() {

			@Override
			public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
				// Other license event types leave the state unchanged.
				if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED
						|| event.getType() == LicenseEvent.LicenseEventType.LICENSE_EXPIRED) {
					verifyLicense();
				}
			}
		});
	}

	private final void verifyLicense() {
		// Example: a count of 0 disables the action and shows the not_allowed tooltip; a count of
		// 1 or more enables it and shows the normal tooltip.
		boolean allowed = ThreadParameterProvider.getNumberOfAllowedParallelProcesses() > 0;
		String toolTip = allowed ? "gui.action.run_process_in_background.tip" : "gui.action.run_process_in_background.not_allowed.tip";
		setEnabled(allowed);
		putValue(SHORT_DESCRIPTION, I18N.getGUIMessage(toolTip));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SolreVexGUI.getMainFrame().getProcessPanel().requestFocus();
		executeProcessInBackground(SolreVexGUI.getMainFrame().getProcess());
	}

	/**
	 * Schedules the {@code process} for background execution and displays a confirmation popup
	 * once the process execution was submitted.
	 *
	 * @param process the process to execute
	 */
	public synchronized static void executeProcessInBackground(final Process process) {
		// synchronized only serializes creating and starting the worker. The submission itself
		// runs later on the worker thread, so several calls can overlap there. A null process
		// submits nothing and shows no popup.
		if (process == null) {
			return;
		}
		// doInBackground runs off the event dispatch thread, while done() runs on it, so popups
		// and the dock are created there.
		new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeProcess(process);
				return null;
			}

			@Override
			protected void done() {
				// get() rethrows any exception from doInBackground wrapped in an
				// ExecutionException, which sends control to the failure branch. Only the success
				// branch opens the background executions dock.
				try {
					get();
					NotificationPopup.showFadingPopup(
							createNotificationPanel("gui.dialog.message.run_process_in_background.success.icon",
									"gui.dialog.message.run_process_in_background.success.message"),
							MainFrame.getApplicationFrame(), NotificationPopup.PopupLocation.LOWER_RIGHT, 3000, 30, 40);
					// make background executions dock visible
					DockingTools.openDockable("background_executions");

				} catch (InterruptedException | ExecutionException e) {
					// On failure the user gets the failure popup, and the cause is also logged.
					NotificationPopup
							.showFadingPopup(
									createNotificationPanel("gui.dialog.message.run_process_in_background.failure.icon",
											"gui.dialog.message.run_process_in_background.failure.message"),
									MainFrame.getApplicationFrame(), NotificationPopup.PopupLocation.LOWER_RIGHT, 3000, 30,
									40);
					LogService.getRoot().log(Level.WARNING, "Failed to submit process for background execution.", e);
				}
			}
		}.execute();
	}

	/**
	 * Builds a horizontal panel with an icon on the left and a message on the right. Both are
	 * looked up through I18N keys, and the message is wrapped in HTML to set its font size.
	 */
	private static JPanel createNotificationPanel(String iconKey, String messageKey) {
		JPanel notificationPanel = new JPanel() {

			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g;

				// Create a vertical gradient from a brighter background shade to the background
				Color bg = getBackground();
				// Vertical gradient from a brighter shade at the top (y = 0) to the plain
				// background at the bottom. It is painted over the whole area after
				// super.paintComponent, so it covers the default background fill.
				GradientPaint gp = new GradientPaint(0, 0, bg.brighter(), 0, getHeight(), bg);
				// Paint the gradient
				g2.setPaint(gp);
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		notificationPanel.setLayout(new BoxLayout(notificationPanel, BoxLayout.X_AXIS));
		JLabel icon = new JLabel();
		icon.setIcon(SwingTools.createIcon("48/" + I18N.getGUIMessage(iconKey)));
		icon.setBorder(new EmptyBorder(20, 20, 20, 10));
		JLabel label = new JLabel("<html><div style='font-size:12px;'>" + I18N.getGUIMessage(messageKey) + "</div></html>");
		label.setBorder(new EmptyBorder(20, 10, 20, 20));
		notificationPanel.add(icon);
		notificationPanel.add(label);
		return notificationPanel;
	}

}
