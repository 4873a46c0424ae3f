/*
 * Drives the deployments view and the new deployment wizard on a real screen, making and changing
 * every component on the event dispatch thread and polling with WindowDriver.waitFor for what
 * shows up later. The first test opens a deployment through the MainPanel singleton and reads the
 * view's list and models table. The second submits a bad name in the wizard while a root log
 * handler collects messages. ModelManagementTest.start runs once before both and supplies their
 * locations and deployments.
 */
package com.solrevex.extension.mdm.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.ModelManagementTest;
import com.solrevex.extension.mdm.gui.deployment.DeploymentPanel;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.LogService;

/** The deployments view and the new deployment dialog in a window (Xvfb in CI). */
class DeploymentsViewTest {

	@BeforeAll
	static void start() throws Exception {
		ModelManagementTest.start();
	}

	@Test
	void theViewListsTheLocationsAndShowsADeploymentsModels() throws Exception {
		DeploymentLocation location = ModelManagementTest.monitoredLocation("view");
		Deployment deployment = ModelManagementTest.deployment(location, "churn");
		JFrame frame = SwingTools.invokeAndWaitWithResult(() -> {
			JFrame f = new JFrame();
			f.add(new DeploymentsView().getComponent());
			f.pack();
			f.setVisible(true);
			return f;
		});
		try {
			// The request goes to the MainPanel singleton, not to the view made above, and the
			// selection shows in this frame's list only later, hence the wait.
			SwingUtilities.invokeAndWait(() -> MainPanel.getSingleton().showOverview(deployment));
			JList<?> overview = WindowDriver.find(frame.getContentPane(), JList.class);
			// String.valueOf keeps the comparison working while nothing is selected yet and the
			// selected value is null.
			WindowDriver.waitFor(() -> deployment.toString().equals(String.valueOf(overview.getSelectedValue())), "the deployment selected");
			// The entry just above the selected deployment must be its location, compared by ID
			// rather than by identity.
			assertEquals(location.getID(), ((DeploymentLocation) overview.getModel().getElementAt(overview.getSelectedIndex() - 1)).getID());

			SwingUtilities.invokeAndWait(() -> MainPanel.getSingleton().showDeployment(deployment, DeploymentPanel.Views.MODELS));
			JTable models = SwingTools.invokeAndWaitWithResult(() -> WindowDriver.find(WindowDriver.find(frame.getContentPane(), DeploymentPanel.class), JTable.class));
			assertEquals(List.of("first", "Active", 0), List.of(models.getValueAt(0, 0), models.getValueAt(0, 1), models.getValueAt(0, 3)));
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void aFailedNameLookupAddsNoDeployment() throws Exception {
		DeploymentLocation location = ModelManagementTest.monitoredLocation("names");
		// Copy-on-write because records may be published from other threads while the test thread
		// reads the list.
		List<String> warnings = new CopyOnWriteArrayList<>();
		Handler handler = new Handler() {

			@Override
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		};
		// On the root logger the handler sees records from every logger that passes them up; the
		// finally block removes it again so later tests are not watched.
		LogService.getRoot().addHandler(handler);
		try {
			NewDeploymentWizard wizard = SwingTools.invokeAndWaitWithResult(() -> new NewDeploymentWizard(null, location));
			SwingUtilities.invokeAndWait(() -> {
				WindowDriver.find(wizard.getContentPane(), JTextField.class).setText("bad/");
				// doClick on a disabled button does nothing, so the button is enabled first.
				WindowDriver.button(wizard.getContentPane(), "Ok").setEnabled(true);
				WindowDriver.button(wizard.getContentPane(), "Ok").doClick();
			});
			// the lookup fails on the name: the dialog says so
			JDialog[] message = new JDialog[1];
			// The message is a separate window, so all open windows are searched; the one-element
			// array lets the lambda hand the dialog out.
			WindowDriver.waitFor(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog d && d.isShowing() && "Check Failed".equals(d.getTitle()) && WindowDriver.find(d, JOptionPane.class) != null) {
						message[0] = d;
					}
				}
				return message[0] != null;
			}, "the failed check's message");
			SwingUtilities.invokeAndWait(() -> WindowDriver.button(message[0], "OK").doClick());
			// A failed lookup is reported only in the dialog, with no logged failure to create;
			// the collected messages are printed if this fails.
			assertFalse(warnings.stream().anyMatch(w -> w.startsWith("Cannot create a new deployment")), warnings.toString());
			assertNull(wizard.getDeployment());
			SwingUtilities.invokeAndWait(wizard::dispose);
		} finally {
			LogService.getRoot().removeHandler(handler);
		}
	}
}
