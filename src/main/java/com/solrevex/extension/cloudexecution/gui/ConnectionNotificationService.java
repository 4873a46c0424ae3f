/*
 * Shows a short fading popup in the lower right of the application frame each time the cloud
 * client reports a login or logout. The single enum instance registers its observer with the cloud
 * client on the first init call; later calls find the field already set and add nothing. Each
 * status update picks one of two prebuilt runnables and queues it on the Swing event thread. Each
 * run builds a fresh panel with an icon and a message, both taken from the GUI bundle.
 */
package com.solrevex.extension.cloudexecution.gui;

import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.NotificationPopup;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public enum ConnectionNotificationService {
	INSTANCE;

	/**
	 * Milliseconds the popup waits before it fades; the distances below are its offsets from the
	 * frame's right and bottom edges.
	 */
	private static final int DELAY_BEFORE_FADE = 3000;
	private static final int BORDER_SIZE = 20;
	private static final int DISTANCE_TO_THE_BOTTOM = 40;
	private static final int DISTANCE_TO_THE_RIGHT = 30;
	private static final int DISTANCE_BETWEEN_ICON_AND_LABEL = 10;
	private static final NotificationPopup.PopupLocation POPUP_LOCATION = NotificationPopup.PopupLocation.LOWER_RIGHT;

	public void init() {
		// This guard keeps a second observer from being registered, which would show every
		// notification twice.
		if (observer == null) {
			observer = new ConnectionObserver();
			CloudClient.INSTANCE.addConnectionObserver(observer);
		}
	}

	private ConnectionObserver observer;

	private class ConnectionObserver implements Observer<Boolean> {

		@Override
		public void update(Observable<Boolean> observable, Boolean isLoggedIn) {
			// notifications without a status are ignored
			if (isLoggedIn == null) {
				return;
			}
			showNotification(isLoggedIn);
		}
	}

	/**
	 * Popup creation is queued on the event thread because the observer may be called from any
	 * thread.
	 */
	private void showNotification(boolean isLoggedIn) {
		if (isLoggedIn) {
			SwingUtilities.invokeLater(onlineNotification);
		} else {
			SwingUtilities.invokeLater(offlineNotification);
		}
	}

	/**
	 * Each runnable is created once per enum instance and reused for every notification; only the
	 * panel inside is built anew on each run.
	 */
	private final Runnable onlineNotification = new Runnable() {

		@Override
		public void run() {
			NotificationPopup.showFadingPopup(createNotificationPanel("gui.dialog.message.cloud_login.icon", "gui.dialog.message.cloud_login.message"),
					MainFrame.getApplicationFrame(), POPUP_LOCATION, DELAY_BEFORE_FADE, DISTANCE_TO_THE_RIGHT,
					DISTANCE_TO_THE_BOTTOM);
		}
	};

	private final Runnable offlineNotification = new Runnable() {

		@Override
		public void run() {
			NotificationPopup.showFadingPopup(createNotificationPanel("gui.dialog.message.cloud_logout.icon", "gui.dialog.message.cloud_logout.message"),
					MainFrame.getApplicationFrame(), POPUP_LOCATION, DELAY_BEFORE_FADE, DISTANCE_TO_THE_RIGHT,
					DISTANCE_TO_THE_BOTTOM);
		}
	};

	private JPanel createNotificationPanel(String iconKey, String messageKey) {
		JPanel notificationPanel = new JPanel() {

			private static final long serialVersionUID = -5995006010456449949L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g;

				// Fills the whole panel with a vertical gradient that runs from a brighter shade
				// of the background at the top to the plain background at the bottom, painting
				// over what super drew.
				Color bg = this.getBackground();
				GradientPaint gp = new GradientPaint(0, 0, bg.brighter(), 0, getHeight(), bg);
				g2.setPaint(gp);

				g2.fillRect(0, 0, getWidth(), getHeight());
			}

		};

		notificationPanel.setLayout(new BoxLayout(notificationPanel, BoxLayout.X_AXIS));

		JLabel icon = new JLabel();
		// The icon file name comes from the bundle and is loaded from the 48 pixel icon folder.
		icon.setIcon(SwingTools.createIcon("48/" + I18N.getGUIMessage(iconKey)));
		// The icon has the full border on three sides and only the small gap on its right; the
		// label mirrors this, so the gap sits once on each side between icon and text.
		icon.setBorder(new EmptyBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, DISTANCE_BETWEEN_ICON_AND_LABEL));

		String message = I18N.getGUIMessage(messageKey);
		// The HTML wrapper lets the label set its font size with inline CSS.
		JLabel label = new JLabel("<html><div style='font-size:12px;'>" + message + "</div></html>");
		label.setBorder(new EmptyBorder(BORDER_SIZE, DISTANCE_BETWEEN_ICON_AND_LABEL, BORDER_SIZE, BORDER_SIZE));

		notificationPanel.add(icon);
		notificationPanel.add(label);
		return notificationPanel;
	}
}
