/*
 * Shows a fixed-size, undecorated window with one line of HTML text asking the user to click the
 * data of the column to predict. The text is coloured with the chart highlight colour, and a
 * bubble border in the same colour frames it.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.BubbleBorder;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedHTMLJEditorPane;
import com.solrevex.tools.FontTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JWindow;

class LabelSelectionWindow extends JWindow {

	private static final long serialVersionUID = 6337434576164624383L;

	/**
	 * Alpha 0 makes both the window and the panel fully see-through, so only the white text pane
	 * and the bubble border are drawn.
	 */
	private static final Color TRANSPARENT_BG_COLOR = new Color(0, 0, 0, 0);

	private static final int WIDTH = 420;
	private static final int HEIGHT = 65;

	LabelSelectionWindow() {
		setBackground(TRANSPARENT_BG_COLOR);

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(TRANSPARENT_BG_COLOR);

		String highlightColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);

		// The hex string from ChartTools.toHex goes into the inline CSS colour, so the heading
		// text and the border share one colour.
		String labelText = "<html><center><h3 style=\"margin-top:0px; padding-bottom:4px; font-weight: bold; font-size: 12px; color:"
				+ highlightColorHex + "\">Click on the data of the column you want to predict.</h3></center></html>";
		JEditorPane mainTextPane = new ExtendedHTMLJEditorPane("text/html", "<html></html>");
		mainTextPane.setFont(FontTools.getFont("SansSerif", Font.PLAIN, 12));
		ExtendedHTMLEditorKit editorKit = new ExtendedHTMLEditorKit();
		editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));
		// setEditorKit installs a new document, so the text must be set after it (as done below)
		// or it would be discarded.
		mainTextPane.setEditorKit(editorKit);
		mainTextPane.setBackground(Color.WHITE);
		mainTextPane.setContentType("text/html");
		mainTextPane.setText(labelText);
		mainPanel.add(mainTextPane, BorderLayout.CENTER);

		add(mainPanel);

		// The size is set directly to 420 by 65 pixels instead of being computed with pack().
		setSize(new Dimension(WIDTH, HEIGHT));

		mainPanel.setBorder(new BubbleBorder(ChartTools.HIGHLIGHT_COLOR, true));

	}
}
