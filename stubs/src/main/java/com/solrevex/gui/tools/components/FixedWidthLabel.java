// Stand-in for the SolreVex Studio core: a label whose text wraps at a fixed width.
package com.solrevex.gui.tools.components;

import javax.swing.JLabel;

public class FixedWidthLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private final int width;

	public FixedWidthLabel(int width, String text) {
		this.width = width;
		setText(text);
	}

	@Override
	public void setText(String text) {
		super.setText(text == null || text.isEmpty() ? text : "<html><div style='width:" + width + "px'>" + text + "</div></html>");
	}

	/** The text as it was set, without the wrapping markup. */
	public String getPlaintext() {
		String text = getText();
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}
}
