/*
 * Shows a fading warning banner over the process renderer stating the row limit the data was cut
 * to, with links to upgrade and to documentation. The constructor builds the panel. show() keeps
 * an existing popup by restarting its timer, and only when there is none, or the restart fails,
 * replaces it with a new popup for this panel. The popup lives in a static field shared by all
 * instances. killCurrentNotification disposes it on the event thread, and DataRowLimitCheck calls
 * it before showing its row limit bubble.
 */
package com.solrevex.extension.professional.operator.license;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.NotificationPopup;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Small notification window that is shown in the process panel if data was downsampled (cf.
 * {@link DataRowLimitCheck}).
 */
public class DownsampledNotification {

	private static final String DOCUMENTATION_LINK = I18N.getGUILabel("downsampled_notification.learn_more.url");
	private static final String LICENSE_LINK = I18N.getGUILabel("downsampled_notification.upgrade.url");

	/**
	 * Derived from a default JLabel's font, so the bold labels match the base font of the look and
	 * feel.
	 */
	private static final Font BOLD_LABEL_FONT = new JLabel().getFont().deriveFont(Font.BOLD);

	private static final ResourceAction DOCUMENTATION_ACTION = new ResourceAction("too_much_data.learn_more_limits") {

		@Override
		public void actionPerformed(ActionEvent e) {
			RMUrlHandler.openInBrowser(DOCUMENTATION_LINK);
		}
	};

	private static final ResourceAction UPGRADE_ACTION = new ResourceAction("too_much_data.upgrade_license") {

		@Override
		public void actionPerformed(ActionEvent e) {
			new ProgressThread("opening_license_page") {

				@Override
				public void run() {
					RMUrlHandler.openInBrowser(LICENSE_LINK);
				}
			}.start();
		}
	};

	/**
	 * we need to make sure only one popup is shown at the same time
	 */
	private static NotificationPopup notificationPopup = null;

	static {
		// Set once at class load on the shared static actions, so every button built from them in
		// any instance carries the property.
		DOCUMENTATION_ACTION.putValue("isLinkBold", true);
		UPGRADE_ACTION.putValue("isLinkBold", true);
	}

	private final JPanel notificationPanel;

	DownsampledNotification(int rowLimit) {

		GridBagConstraints gbc = new GridBagConstraints();

		JPanel notificationPanel = new JPanel(new GridBagLayout());

		notificationPanel.setBackground(Colors.WARNING_COLOR);
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(0, 5, 0, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		// The icon spans both rows in column 0; the headline row and the link row both start at
		// column 1.
		gbc.gridheight = 2;
		ResourceLabel iconLabel = new ResourceLabel("too_much_data.process_banner");
		iconLabel.setText(null);
		notificationPanel.add(iconLabel, gbc);

		gbc.insets = new Insets(5, 5, 0, 5);
		gbc.gridx++;
		// Width 4 lets the headline span the four cells of the row below: upgrade link, label,
		// filler and documentation link.
		gbc.gridwidth = 4;
		gbc.gridheight = 1;
		// Same resource key as the icon label; here rowLimit fills the text and the icon is
		// removed, while above the text was removed.
		ResourceLabel firstLabel = new ResourceLabel("too_much_data.process_banner", rowLimit);
		firstLabel.setIcon(null);
		firstLabel.setFont(BOLD_LABEL_FONT);
		notificationPanel.add(firstLabel, gbc);

		LinkRemoteButton upgradeButton = new LinkRemoteButton(UPGRADE_ACTION);
		gbc.insets = new Insets(0, 0, 5, 0);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		notificationPanel.add(upgradeButton, gbc);

		ResourceLabel secondLabel = new ResourceLabel("too_much_data.display_leverage");
		secondLabel.setFont(BOLD_LABEL_FONT);
		gbc.gridx++;
		gbc.insets = new Insets(0, 0, 5, 0);
		notificationPanel.add(secondLabel, gbc);

		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.NONE;
		// The empty label takes all extra width through weightx 1, pushing the documentation link
		// to the right edge.
		notificationPanel.add(new JLabel(), gbc);

		LinkRemoteButton moreButton = new LinkRemoteButton(DOCUMENTATION_ACTION);
		gbc.gridx++;
		gbc.weightx = 0.0;
		gbc.anchor = GridBagConstraints.EAST;
		notificationPanel.add(moreButton, gbc);

		this.notificationPanel = notificationPanel;
	}

	@SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
	void show() {
		// When restartTimer returns true the visible popup stays up with its fade postponed, and
		// this instance's panel is not shown.
		if (notificationPopup == null || !notificationPopup.restartTimer()) {
			killCurrentNotification();

			// Anchored at the upper centre of the process renderer with a one-pixel panel-border
			// line.
			notificationPopup = NotificationPopup.showFadingPopup(notificationPanel,
					SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer(),
					NotificationPopup.PopupLocation.UPPER_CENTER, 10_000, 45, 10,
					BorderFactory.createLineBorder(Colors.PANEL_BORDER, 1, false), null);
		}
	}

	/**
	 * Static, so it can be called without an instance; reading and clearing the static field
	 * inside the runnable keeps that access on the event thread.
	 */
	static void killCurrentNotification() {
		SwingTools.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (notificationPopup != null) {
					notificationPopup.dispose();
					notificationPopup = null;
				}
			}
		});
	}
}
