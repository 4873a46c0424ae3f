/*
 * Builds a read-only HTML error page for a failed analytics process and shows it in a white scroll
 * pane with a rounded warning-colored border. The constructor first sets up an HTML editor whose
 * stylesheet has been passed through StylesheetProvider. It then assembles the page in a
 * StringBuilder: an Error heading and the process key, followed by either a fixed low-memory hint
 * or the throwable's message and its stack trace with one frame per line. The finished text
 * replaces the editor's placeholder content in a single call.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.RoundedCornerBorder;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Error panel for when a process fails.
 *
 */
class ProcessErrorPanel extends JPanel {

	private static final long serialVersionUID = -6762700651995025412L;


	/**
	 * Creates error message for the analytics process and exception encountered.
	 *
	 */
	ProcessErrorPanel(final AnalyticsProcess analyticsProcess, final Throwable e) {
		super();

		this.setBackground(Color.WHITE);
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		// The "-" content is only a placeholder; the full page is set with setText at the end of
		// the constructor.
		final JEditorPane editor = new JEditorPane("text/html", "<html>-</html>");
		editor.setEditable(false);

		ExtendedHTMLEditorKit hed  = new  ExtendedHTMLEditorKit();
		// The stylesheet is updated before the kit is installed, so the styled HTML set later is
		// rendered with it.
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed.getStyleSheet()));
		editor.setEditorKit(hed);
		editor.setBackground(Color.WHITE);
		editor.setContentType("text/html");
		editor.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 8));

		final ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
		scrollPane.setBorder(new RoundedCornerBorder(ChartTools.WARNING_COLOR, Color.WHITE));
		this.add(scrollPane, BorderLayout.CENTER);

		final StringBuilder builder = new StringBuilder();
		builder.append("<html>");
		builder.append("<h1>Error</h1>");

		builder.append("<h2>Process: ").append(analyticsProcess.getKey()).append("</h2>");

		// An OutOfMemoryError gets fixed advice and no stack trace; any other throwable shows its
		// own message and its frames.
		if (e instanceof OutOfMemoryError) {
			builder.append("<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">")
			.append("You do not have enough memory to run this process on the selected data set.  Create a smaller sample of the data and try again.").append("</div>");
			builder.append("<br />");
		} else {
			builder.append("<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">")
					.append(e.getMessage()).append("</div>");
			builder.append("<br />");

			builder.append("<h4>Details</h4>");
			builder.append("<p>");
			// Each StackTraceElement's toString becomes one line, separated by HTML line breaks.
			for (final StackTraceElement ste : e.getStackTrace()) {
				builder.append(ste.toString()).append("<br />");
			}
			builder.append("</p>");
		}

		builder.append("</html>");
		editor.setText(builder.toString());
		// Putting the caret at offset 0 makes the view open at the top of the report rather than
		// at the end of the inserted text.
		editor.setCaretPosition(0);
	}
}
