package com.solrevex.extension.concurrency.gui.helper;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Mouse listener of a list: hands on popup triggers and double clicks, and keeps the row under the
 * mouse for the {@link HoverListRenderer}.
 */
public abstract class ListMouseAdapter extends MouseAdapter {

	public abstract void popupTrigger(MouseEvent e);

	public abstract void doubleClick(MouseEvent e);

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			popupTrigger(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			popupTrigger(e);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
			doubleClick(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		setHovered(e, getSelectedIndex(e));
	}

	@Override
	public void mouseExited(MouseEvent e) {
		setHovered(e, -1);
	}

	/** The row under the mouse, or -1 where there is none. */
	protected int getSelectedIndex(MouseEvent e) {
		if (!(e.getSource() instanceof JList)) {
			return -1;
		}
		JList<?> list = (JList<?>) e.getSource();
		int index = list.locationToIndex(e.getPoint());
		Rectangle bounds = index == -1 ? null : list.getCellBounds(index, index);
		return bounds != null && bounds.contains(e.getPoint()) ? index : -1;
	}

	private static void setHovered(MouseEvent e, int index) {
		if (e.getSource() instanceof JList) {
			JList<?> list = (JList<?>) e.getSource();
			list.putClientProperty(HoverListRenderer.HOVERED_INDEX, index);
			list.repaint();
		}
	}
}
