/*
 * A borderless, transparent window of fixed size 420x65 that shows one centered bold heading in
 * the chart highlight color, inside a bubble-bordered panel. DefineTaskStep opens it near the data
 * viewer when the predict task is chosen. It is disposed when a label is picked, another task is
 * chosen, or the step is hidden. The static createColumnSelectionPanel builds that panel from any
 * HTML string.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.BubbleBorder;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedHTMLJEditorPane;
import com.solrevex.tools.FontTools;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class LabelSelectionWindow extends JWindow {

	private static final long serialVersionUID = 6337434576164624383L;
	/**
	 * Alpha 0 keeps the window itself invisible, so only the bordered panel shows.
	 */
	private static final Color TRANSPARENT_BG_COLOR = new Color(0, 0, 0, 0);
	private static final int WIDTH = 420;
	private static final int HEIGHT = 65;


	LabelSelectionWindow() {
		// don't show background
		setBackground(TRANSPARENT_BG_COLOR);

		// create the selection panel
		final String highlightColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);
		// The heading takes the hex form of HIGHLIGHT_COLOR, so it matches the color of the bubble
		// border.
		final String helpText = "<html><center><h3 style=\"" +
						"margin-top:0px; " +
						"padding-bottom:4px; " +
						"font-weight: bold; " +
						"font-size: 12px; " +
						"color:" + highlightColorHex + "\">"
						+ I18N.getGUILabel("model_explorer.label_selection.help.label") + "</h3>" +
						"</center></html>";
		JPanel mainPanel = createColumnSelectionPanel(helpText);
		add(mainPanel);
		// set window size
		setSize(new Dimension(WIDTH, HEIGHT));
	}

	/**
	 * The text is loaded into a text/html pane, so it must be an HTML document. The panel is
	 * transparent and the text pane is white, so the BubbleBorder frames a white area.
	 */
	public static JPanel createColumnSelectionPanel(String text) {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(TRANSPARENT_BG_COLOR);

		// info text
		JEditorPane mainTextPane = new ExtendedHTMLJEditorPane("text/html", "<html></html>");
		mainTextPane.setFont(FontTools.getFont("SansSerif", Font.PLAIN, 12));

		ExtendedHTMLEditorKit editorKit = new ExtendedHTMLEditorKit();
		editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));
		mainTextPane.setEditorKit(editorKit);
		mainTextPane.setBackground(Color.WHITE);
		mainTextPane.setEditable(false);
		mainTextPane.setContentType("text/html");
		mainTextPane.setText(text);

		mainPanel.add(mainTextPane, BorderLayout.CENTER);

		mainPanel.setBorder(new BubbleBorder(ChartTools.HIGHLIGHT_COLOR, true));
		return mainPanel;
	}

}
