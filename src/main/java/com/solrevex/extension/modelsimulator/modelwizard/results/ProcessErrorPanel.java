/*
 * Shows a failed analytics process as a read-only HTML page inside a scroll pane with a rounded,
 * warning-coloured border. The page is built once in the constructor: an error heading, the
 * process key, then a red box. For an OutOfMemoryError or a few UserError codes the box holds a
 * localized hint. For any other throwable it holds the throwable's message, followed by its full
 * stack trace.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.interactivity.gui.wizard.components.RoundedCornerBorder;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.UserError;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Panel which shows an error of a process, either as a hint for a known cause or as the error message with its
 * stack trace.
 *
 */
class ProcessErrorPanel extends JPanel {

	private static final long serialVersionUID = -6762700651995025412L;

	ProcessErrorPanel(AnalyticsProcess analyticsProcess, Throwable e) {
		setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

		// Starts with a placeholder page; the built HTML replaces it at the end of the
		// constructor.
		JEditorPane editor = new JEditorPane("text/html", "<html>-</html>");
		editor.setEditable(false);
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		// The adjusted stylesheet is put on the kit before the kit is installed, so its styles
		// apply to the page set later.
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed.getStyleSheet()));
		editor.setEditorKit(hed);
		editor.setBackground(Color.WHITE);
		editor.setContentType("text/html");
		editor.setBorder(BorderFactory.createEmptyBorder(4, 4, 8, 8));

		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
		scrollPane.setBorder(new RoundedCornerBorder(ChartTools.WARNING_COLOR,Color.WHITE));
		add(scrollPane, BorderLayout.CENTER);

		StringBuilder builder = new StringBuilder();
		builder.append("<html><h1>").append(I18N.getGUILabel("model_explorer.process_error.error.label")).append("</h1>");
		builder.append("<h2>").append(I18N.getGUILabel("model_explorer.process_error.process.label")).append(": ").append(analyticsProcess.getKey()).append("</h2>");

		// Known causes get a localized hint with no stack trace. UserError codes 106, 502 and 503
		// each map to a label, and any other UserError code falls through to the generic branch.
		if (e instanceof OutOfMemoryError) {
			builder.append(
					"<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">").append(I18N.getGUILabel("model_explorer.process_error.oom.label")).append("</div>");
			builder.append(HTMLStringUtils.brTag());
		} else if (e instanceof UserError && ((UserError) e).getCode() == 106) {
			builder.append(
					"<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">").append(I18N.getGUILabel("model_explorer.process_error.no_attributes.label")).append("</div>");
			builder.append(HTMLStringUtils.brTag());
		} else if (e instanceof UserError && (((UserError) e).getCode() == 502 || ((UserError) e).getCode() == 503)) {
			builder.append(
					"<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">").append(I18N.getGUILabel("model_explorer.process_error.one_class.label")).append("</div>");
			builder.append(HTMLStringUtils.brTag());
		} else {
			// Generic branch: the throwable's own message in the same red box, then each stack
			// frame on its own line, starting with the most recent call.
			builder.append(
					"<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">").append(e.getMessage()).append("</div>");
			builder.append(HTMLStringUtils.brTag());
			builder.append("<h4>").append(I18N.getGUILabel("model_explorer.process_error.details.label")).append("</h4>");
			builder.append("<p>");
			for (StackTraceElement ste : e.getStackTrace()) {
				builder.append(ste.toString()).append(HTMLStringUtils.brTag());
			}
			builder.append("</p>");
		}
		builder.append("</html>");
		editor.setText(builder.toString());
		// Moving the caret to the start makes the scroll pane open at the top of the page.
		editor.setCaretPosition(0);
	}
}
