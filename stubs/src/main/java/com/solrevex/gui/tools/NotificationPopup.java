// Stand-in for the SolreVex Studio core: a small window shown over a component that closes by itself after a delay.
package com.solrevex.gui.tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

public class NotificationPopup extends JWindow {

	private static final long serialVersionUID = 1L;

	public enum PopupLocation {
		UPPER_CENTER, LOWER_RIGHT
	}

	private final Timer timer;

	private NotificationPopup(Window owner, JComponent content, int delay, Runnable onClose) {
		super(owner);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		timer = new Timer(delay, e -> {
			dispose();
			if (onClose != null) {
				onClose.run();
			}
		});
		timer.setRepeats(false);
	}

	/**
	 * Shows the content over the owner component at the location (moved by the offsets) and closes it after the delay
	 * (ms); onClose (may be null) runs then.
	 */
	public static NotificationPopup showFadingPopup(JComponent content, Component owner, PopupLocation location,
			int delay, int xOffset, int yOffset, Border border, Runnable onClose) {
		if (border != null) {
			content.setBorder(border);
		}
		NotificationPopup popup = new NotificationPopup(owner == null ? null : SwingUtilities.getWindowAncestor(owner),
				content, delay, onClose);
		popup.pack();
		Point origin = owner != null && owner.isShowing() ? owner.getLocationOnScreen() : new Point(0, 0);
		int width = owner != null && owner.isShowing() ? owner.getWidth() : popup.getWidth();
		popup.setLocation(origin.x + (width - popup.getWidth()) / 2 + xOffset, origin.y + yOffset);
		popup.setVisible(true);
		popup.timer.start();
		return popup;
	}

	/** Starts the delay anew while the popup is still shown; false if it has closed already. */
	public boolean restartTimer() {
		if (!isDisplayable()) {
			return false;
		}
		timer.restart();
		return true;
	}

	@Override
	public void dispose() {
		timer.stop();
		super.dispose();
	}

	/** Shows the content at the location of the owner (moved by the offsets from that corner) and closes it after the delay (ms). */
	public static NotificationPopup showFadingPopup(JComponent content, Component owner, PopupLocation location, int delay,
			int xOffset, int yOffset) {
		NotificationPopup popup = showFadingPopup(content, owner, location, delay, xOffset, yOffset, null, null);
		if (location == PopupLocation.LOWER_RIGHT && owner != null && owner.isShowing()) {
			Point origin = owner.getLocationOnScreen();
			popup.setLocation(origin.x + owner.getWidth() - popup.getWidth() - xOffset,
					origin.y + owner.getHeight() - popup.getHeight() - yOffset);
		}
		return popup;
	}
}
