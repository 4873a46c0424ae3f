// Stand-in for com.teamdev.jxbrowser, which no registry serves: the Swing component showing a browser; it draws nothing, its size is the browser's.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import java.awt.Dimension;

import javax.swing.JComponent;

public final class BrowserView extends JComponent {

	private final transient Browser browser;
	private final DragAndDrop dragAndDrop = new DragAndDrop();

	private BrowserView(Browser browser) {
		this.browser = browser;
		setPreferredSize(new Dimension(400, 300));
	}

	public static BrowserView newInstance(Browser browser) {
		return new BrowserView(browser);
	}

	public Browser getBrowser() {
		return browser;
	}

	public DragAndDrop dragAndDrop() {
		return dragAndDrop;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		browser.resize(width, height);
	}
}
