/*
 * Shows a modal warning bubble on a port whose example set exceeds the licensed row count,
 * offering to downsample the data, to upgrade the license or to read documentation. The button
 * handlers record their outcome in the isFixedByUpgrade and isDownsampled fields. show() makes the
 * application-modal bubble visible, which blocks until the bubble is closed, and then returns
 * those two flags. Upgrading opens the license page and dialog and then checks the constraint
 * again. Downsampling replaces the port's data on a progress thread and closes the bubble; it
 * casts the port to InputPort.
 */
package com.solrevex.extension.professional.operator.license;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.license.LicenseDialog;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.bubble.BubbleWindow;
import com.solrevex.gui.tools.bubble.PortInfoBubble;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.violation.LicenseConstraintViolation;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.RMUrlHandler;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Special bubble to inform about the data row constraint (cf. {@link DataRowLimitCheck}).
 */
final class DataRowLimitBubble {

	/**
	 * Value returned by show; isFixed is true when either flag is set, so (false, true) after a
	 * downsample counts as fixed.
	 */
	static final class DataRowResult {

		private boolean isFixedByUpgrade;
		private boolean isDownsampled;

		public DataRowResult(boolean isFixedByUpgrade, boolean isDownsampled) {
			this.isFixedByUpgrade = isFixedByUpgrade;
			this.isDownsampled = isDownsampled;
		}

		public boolean isFixed() {
			return isFixedByUpgrade || isDownsampled;
		}

		public boolean isFixedByUpgrade() {
			return isFixedByUpgrade;
		}

		public boolean isDownsampled() {
			return isDownsampled;
		}
	}

	private static final String DOCUMENTATION_LINK = I18N.getGUILabel("too_much_data.learn_more.url");
	
	private static final String LICENSE_LINK = I18N.getGUILabel("too_much_data.upgrade.url");

	private static final Action DOCUMENTATION_ACTION = new ResourceAction("too_much_data.learn_more") {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			RMUrlHandler.openInBrowser(DOCUMENTATION_LINK);
		}
	};

	private final PortInfoBubble bubble;
	private final Port port;
	private final ExampleSet exampleSet;
	/**
	 * Not final because upgrade() raises it when a larger but still insufficient license becomes
	 * active; a later downsample then keeps that many rows.
	 */
	private int licenseLimit;

	/**
	 * Written by the button handlers while the modal bubble is open, and read by show once it
	 * closes.
	 */
	private boolean isFixedByUpgrade;
	private boolean isDownsampled;

	DataRowLimitBubble(Port port, ExampleSet exampleSet, int licenseLimit) {
		this.port = port;
		this.licenseLimit = licenseLimit;
		this.exampleSet = exampleSet;
		this.bubble = new PortInfoBubble.PortBubbleBuilder(SolreVexGUI.getMainFrame(), port, "too_much_data",
				exampleSet.size(), licenseLimit).setStyle(BubbleWindow.BubbleStyle.WARNING)
						.setAdditionalComponents(new JComponent[] { createButtonPanel() })
						.setEnsureVisible(true).setAlignment(BubbleWindow.AlignedSide.LEFT).build();
		bubble.setFocusableWindowState(true);
		// Application modality makes setVisible in show block until killBubble closes the bubble,
		// which is what lets show return the final flags.
		bubble.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	}

	private JPanel createButtonPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 10, 20);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;

		LinkRemoteButton documentationLink = new LinkRemoteButton(DOCUMENTATION_ACTION);

		Action upgradeAction = new ResourceAction("too_much_data.upgrade") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				upgrade();
			}
		};
		JButton upgradeButton = new JButton(upgradeAction);
		upgradeButton.setOpaque(false);

		JButton downsampleButton = new JButton();
		Action downsampleAction = new ResourceAction("too_much_data.downsample") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// All three controls are disabled first, so neither an upgrade nor a second
				// downsample can start while the background thread replaces the data.
				upgradeButton.setEnabled(false);
				downsampleButton.setEnabled(false);
				documentationLink.setEnabled(false);
				downsample();
			}

		};
		downsampleButton.setAction(downsampleAction);
		downsampleButton.setOpaque(false);

		panel.add(downsampleButton, gbc);
		gbc.gridx = 1;
		panel.add(upgradeButton, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		panel.add(documentationLink, gbc);

		return panel;
	}

	private void upgrade() {
		new ProgressThread("opening_license_page") {

			@Override
			public void run() {
				RMUrlHandler.openInBrowser(LICENSE_LINK);
			}
		}.start();

		new LicenseDialog().setVisible(true);
		// Brings the bubble back in front once the license dialog's setVisible call has returned.
		// The recheck below then uses whatever license is active at that point.
		bubble.toFront();
		LicenseConstraintViolation<Integer, Integer> violation = LicenseManagerRegistry.INSTANCE.get()
				.checkConstraintViolation(ProductConstraintManager.INSTANCE.getProduct(),
						LicenseConstants.DATA_ROW_CONSTRAINT, exampleSet.size(), false);
		// A null violation means the current row count fits the active license; the bubble closes
		// and show reports the problem as fixed by upgrade.
		if (violation == null) {
			isFixedByUpgrade = true;
			bubble.killBubble(true);
			ActionStatisticsCollector.INSTANCE.log("row-limit", "upgrade_fix",
					LicenseManagerRegistry.INSTANCE.get().getActiveLicense(ProductConstraintManager.INSTANCE.getProduct())
							.getProductEdition());
		} else {
			Integer newLicenseLimit = violation.getConstraintValue();
			// Example: limit 10,000, data 50,000, new license allows 20,000: the text is updated,
			// the limit becomes 20,000 and the bubble stays open. If the new limit is not larger,
			// only the statistic is logged.
			if (newLicenseLimit > licenseLimit) {
				bubble.setMainText(I18N.getGUIMessage("gui.bubble.too_much_data_new.body", exampleSet.size(),
						newLicenseLimit));
				licenseLimit = newLicenseLimit;
				ActionStatisticsCollector.INSTANCE.log("row-limit", "upgrade_not_enough",
						LicenseManagerRegistry.INSTANCE.get()
								.getActiveLicense(ProductConstraintManager.INSTANCE.getProduct()).getProductEdition());
			} else {
				ActionStatisticsCollector.INSTANCE.log("row-limit", "upgrade_selected", "no_upgrade");
			}
		}
	}

	private void downsample() {
		new ProgressThread("downsampling_data") {

			@Override
			public void run() {
				try {
					DataRowLimitCheck.downsample((InputPort) port, licenseLimit);
					// Set only when downsample returns without a UserError. After a failure the
					// bubble still closes, isFixed is false and DataRowLimitCheck aborts with its
					// port error.
					isDownsampled = true;
				} catch (UserError e) {
					LogService.getRoot().log(Level.SEVERE, "Failed to downsample data: " + e.getMessage(), e);
				}
				bubble.killBubble(true);
				ActionStatisticsCollector.INSTANCE.log("row-limit", "exceeded", "downsampled");
			}
		}.start();
	}

	/**
	 * DataRowLimitCheck calls this through SwingTools.invokeAndWaitWithResult, so it runs on the
	 * event thread and blocks until the bubble is gone.
	 */
	DataRowResult show() {
		bubble.setVisible(true);
		return new DataRowResult(isFixedByUpgrade, isDownsampled);
	}

}
