// Stand-in for com.teamdev.jxbrowser, which no registry serves: a page's bitmap as a Java image.
package com.teamdev.jxbrowser.view.swing.graphics;

import com.teamdev.jxbrowser.ui.Bitmap;

import java.awt.image.BufferedImage;

public final class BitmapUtil {

	private BitmapUtil() {
	}

	public static BufferedImage toBufferedImage(Bitmap bitmap) {
		return new BufferedImage(bitmap.width(), bitmap.height(), BufferedImage.TYPE_INT_ARGB);
	}
}
