/*
 * Displays a centered warning label showing the KS engine bridge's current status, refreshed on
 * each lifecycle event. The constructor registers a listener on the shared bridge instance. Every
 * callback of that listener calls updateEngineStatus, which reads the status afresh instead of
 * using the kind of event. The label starts with only the warning icon, and its text appears once
 * the first event arrives. A debug-action button is added below the label only when developer
 * tools are enabled.
 */
package com.solrevex.extension.interactivity.gui.wizard.step;

import com.altair.ks_engine.bridge.KSEngineBridge;
import com.altair.ks_engine.bridge.listener.KSEngineLifecycleListener;
import com.solrevex.extension.ksprovider.gui.KSQueryDebugDialog;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.DeveloperTools;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A wizard step that shows the current status of the KS engine whenever that status changes.
 *
 */
public class KSBridgeDownStep extends JPanel {

	private static final ImageIcon WARNING_ICON = SwingTools.createIcon("24/sign_warning.png");

	private final JLabel infoText;

	/**
	 * Creates the KS Bridge down step.
	 */
	public KSBridgeDownStep() {
		// All eleven callbacks share one handler, so it does not matter which transition fired;
		// the displayed text always comes from getEngineStatus at update time.
		KSEngineBridge.INSTANCE.registerEngineListener(new KSEngineLifecycleListener() {
			@Override
			public void engineStarting() {
				updateEngineStatus();
			}

			@Override
			public void engineRunning() {
				updateEngineStatus();
			}

			@Override
			public void engineStopping() {
				updateEngineStatus();
			}

			@Override
			public void engineOffline() {
				updateEngineStatus();
			}

			@Override
			public void engineConnected() {
				updateEngineStatus();
			}

			@Override
			public void engineDisconnected() {
				updateEngineStatus();
			}

			@Override
			public void engineReady() {
				updateEngineStatus();
			}

			@Override
			public void engineBusy() {
				updateEngineStatus();
			}

			@Override
			public void engineErrorRetryable() {
				updateEngineStatus();
			}

			@Override
			public void engineErrorSevere() {
				updateEngineStatus();
			}

			@Override
			public void engineErrorFatal() {
				updateEngineStatus();
			}
		});
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		// The 45-pixel bottom inset lifts the label above the center and leaves a gap before the
		// optional button row.
		gbc.insets = new Insets(5, 5, 45, 5);
		infoText = new JLabel(WARNING_ICON, JLabel.CENTER);
		infoText.setIconTextGap(10);
		add(infoText, gbc);
		if (DeveloperTools.shouldDeveloperToolsBeShown()) {
			// Moves the button to row 1, directly under the label in the same column.
			gbc.gridy++;
			add(new JButton(KSQueryDebugDialog.createDebugAction()), gbc);
		}
	}

	private void updateEngineStatus() {
		// The label change is queued with invokeLater so it runs on the Swing event thread, and
		// getEngineStatus is read when that queued task runs, not when the event fired.
		SwingUtilities.invokeLater(() -> infoText
				.setText(I18N.getGUIMessage("gui.label.interactive_wizard.ks_bridge_down.message",
						KSEngineBridge.INSTANCE.getEngineStatus())));
	}

}
