// Stand-in for com.teamdev.jxbrowser, which no registry serves: the picture of a page: blank (nothing is drawn), of the browser's size.
package com.teamdev.jxbrowser.ui;

public final class Bitmap {

	private final int width;
	private final int height;

	public Bitmap(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}
}
