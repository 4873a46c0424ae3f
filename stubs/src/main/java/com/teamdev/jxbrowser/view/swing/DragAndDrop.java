// Stand-in for com.teamdev.jxbrowser, which no registry serves: whether a view takes dragged content.
package com.teamdev.jxbrowser.view.swing;

public final class DragAndDrop {

	private boolean enabled = true;

	DragAndDrop() {
	}

	public void disable() {
		enabled = false;
	}
}
