/*
 * Shows the HTML help page for a wizard step in a read-only, scrollable editor pane. The editor
 * kit is built around the same AtomicReference that setStep fills with the current base URL, so
 * each step's base and page URLs arrive together. A click on a link passes the link's text to
 * RMUrlHandler. The public constants are the help file names that callers pass to setStep.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.tools.ResourceTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.LogService;
import com.solrevex.tools.RMUrlHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

public class HelpViewPanel extends JPanel {

	private static final long serialVersionUID = -5751991547600815297L;
	public static final String SELECT_DATA_RESOURCE = "select_data.html";
	public static final String SELECT_TASK_RESOURCE = "select_task.html";
	public static final String PREPARE_TARGET_REGRESSION_RESOURCE = "prep_target_regression.html";
	public static final String PREPARE_TARGET_CLASSIFICATION_RESOURCE = "prep_target_classification.html";
	public static final String SELECT_INPUTS_RESOURCE = "select_inputs.html";
	public static final String MODEL_TYPES_REGRESSION_RESOURCE = "model_types_regression.html";
	public static final String MODEL_TYPES_CLASSIFICATION_RESOURCE = "model_types_classification.html";
	public static final String MODEL_TYPES_CLUSTERING_RESOURCE = "model_types_clustering.html";
	public static final String MODEL_TYPES_OUTLIERS_RESOURCE = "model_types_outliers.html";
	public static final String RESULTS_REGRESSION_RESOURCE = "results_regression.html";
	public static final String RESULTS_CLASSIFICATION_RESOURCE = "results_classification.html";
	public static final String RESULTS_CLUSTERING_RESOURCE = "results_clustering.html";
	public static final String RESULTS_OUTLIERS_RESOURCE = "results_outliers.html";

	private final JEditorPane editor;
	/**
	 * Holds the base URL of the help page currently shown. The editor kit receives this same
	 * reference, and each setStep call replaces the value.
	 */
	private final AtomicReference<URL> baseURLRef;

	public HelpViewPanel() {
		// The placeholder page "-" stays visible until the first successful setStep.
		editor = new JEditorPane("text/html", "<html>-</html>");
		baseURLRef = new AtomicReference<>();

		setLayout(new BorderLayout());

		// editor
		editor.setEditable(false);

		ExtendedHTMLEditorKit editorKit = ResourceTools.createEditorKitWithBaseUrl(baseURLRef);
		// Replaces the kit's default stylesheet with the one StylesheetProvider derives from it.
		editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));

		editor.setEditorKit(editorKit);
		editor.setBackground(getBackground());
		editor.setContentType("text/html");
		editor.putClientProperty("charset", "UTF-8");
		editor.addHyperlinkListener(e -> {
			// Only ACTIVATED events, which are clicks, are forwarded; hover ENTERED and EXITED
			// events are ignored. The description is the raw link text, so a relative link is
			// still passed on even when Swing can't resolve it to a URL.
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
				RMUrlHandler.handleUrl(e.getDescription());
			}
		});

		// scrollPane
		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
		// The minimum and preferred sizes are both 300x100, so the layout can't shrink the help
		// area below that.
		scrollPane.setMinimumSize(new Dimension(300, 100));
		scrollPane.setPreferredSize(new Dimension(300, 100));
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Resolves textResource, one of the file name constants, under the wizard help folder into a
	 * base URL and a page URL. The base URL is stored before setPage so that the kit sees the base
	 * that matches the new page. If the page can't be read, the IOException is logged and the
	 * previous page stays on screen.
	 */
	void setStep(String textResource) {
		ResourceTools.ResourceUrl resourceURLs = ResourceTools.getBaseAndResourceUrls("modelsimulator/help/wizard/",
				textResource, true);
		try {
			baseURLRef.set(resourceURLs.getBaseUrl());
			editor.setPage(resourceURLs.getSpecificUrl());
		} catch (IOException e) {
			LogService.getRoot().log(Level.SEVERE, e, () -> "Cannot read the help text for " + textResource);
		}
	}

}
