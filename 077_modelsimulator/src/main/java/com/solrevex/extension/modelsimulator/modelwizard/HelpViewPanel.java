/*
 * Shows the wizard's help pages as read-only HTML inside a dockable panel. The constructor builds
 * one editor pane that uses an extended HTML kit styled by the extension's stylesheet, plus a
 * hyperlink listener that sends clicked links to the system browser. Callers pass one of the
 * page-name constants to setStep, which resolves it under the resource folder through the class
 * loader and loads it into that same editor. getDockKey and getComponent let the docking framework
 * place the panel; closing is switched off on its key.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

/**
 * A panel suitable for display as a {@link Dockable} that is used to display html resources.
 */
public class HelpViewPanel extends JPanel implements Dockable {

    private static final long serialVersionUID = -5751991547600815297L;

    /**
     * setStep resolves every page name relative to this class-path folder, so each constant below
     * must name a file inside it.
     */
    private static final String RESOURCE_PREFIX = "com/solrevex/extension/modelsimulator/resources/wizard_help/";

    /**
     * Help pages of the wizard steps.
     */
    final static String SELECT_DATA_RESOURCE = "select_data.html";
    final static String SELECT_TASK_RESOURCE = "select_task.html";
    final static String PREPARE_TARGET_REGRESSION_RESOURCE = "prep_target_regression.html";
    final static String PREPARE_TARGET_CLASSIFICATION_RESOURCE = "prep_target_classification.html";
    final static String SELECT_INPUTS_RESOURCE = "select_inputs.html";
    final static String MODEL_TYPES_REGRESSION_RESOURCE = "model_types_regression.html";
    final static String MODEL_TYPES_CLASSIFICATION_RESOURCE = "model_types_classification.html";
    final static String MODEL_TYPES_CLUSTERING_RESOURCE = "model_types_clustering.html";
    final static String MODEL_TYPES_OUTLIERS_RESOURCE = "model_types_outliers.html";
    final static String RESULTS_REGRESSION_RESOURCE = "results_regression.html";
    final static String RESULTS_CLASSIFICATION_RESOURCE = "results_classification.html";
    final static String RESULTS_CLUSTERING_RESOURCE = "results_clustering.html";
    final static String RESULTS_OUTLIERS_RESOURCE = "results_outliers.html";

    /**
     * Key used for docking this panel.
     */
    public static final String MODEL_WIZARD_HELP_DOCK_KEY = "model_wizard_help";

    private final DockKey dockKey = new ResourceDockKey(MODEL_WIZARD_HELP_DOCK_KEY);
    /**
     * Holds a placeholder document until the first setStep call loads a real page.
     */
    private final JEditorPane editor = new JEditorPane("text/html", "<html>-</html>");

    public HelpViewPanel() {
        // The user cannot close this dock, so the help view stays available for the whole wizard.
        dockKey.setCloseEnabled(false);
        setLayout(new BorderLayout());

        // setup the editor
        editor.setEditable(false);

        // Use extended kit with the extension's style sheet
        ExtendedHTMLEditorKit htmlEditorKit = new ExtendedHTMLEditorKit();
        // The kit's default stylesheet goes through the provider and the result is set back, so
        // help pages render with the extension's styles.
        htmlEditorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(htmlEditorKit.getStyleSheet()));
        editor.setEditorKit(htmlEditorKit);
        editor.setBackground(getBackground());
        editor.setContentType("text/html");
        editor.addHyperlinkListener(e -> {

            // URL link clicked...
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                // Only ACTIVATED events, which are clicks, get this far; hover enter and exit
                // events are ignored.
                Desktop desktop = Desktop.getDesktop();

                // Where the platform cannot browse, no link opens and only a warning is logged.
                if (desktop.isSupported(Desktop.Action.BROWSE)) {

                    try {
                        // The URI is parsed from the link's raw description text; an href that
                        // does not parse as a URI is only logged and nothing opens.
                        URI uri = new URI(e.getDescription());
                        desktop.browse(uri);
                    } catch (URISyntaxException e1) {
                        LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.desktop.browse.malformed_url", e1);

                    } catch (IOException e1) {
                        LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.desktop.browse.open_browser", e1);
                    }
                } else {
                    LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.desktop.browse.not_supported");

                }
            }
        });
        ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
        // A small minimum and preferred size lets the dock layout shrink this panel freely.
        scrollPane.setMinimumSize(new Dimension(100, 100));
        scrollPane.setPreferredSize(new Dimension(100, 100));
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
    }

    void setStep(String textResource) {

        // If reading the page fails, the error is logged and the editor keeps showing the page it
        // had before.
        URL resourceURL = Tools.getResource(getClass().getClassLoader(), RESOURCE_PREFIX, textResource);
        try {
            editor.setPage(resourceURL);

        } catch (IOException e) {
            LogService.getRoot().log(Level.SEVERE, "Cannot read the help text for " + textResource, e);
        }
    }

    @Override
    public DockKey getDockKey() {
        return dockKey;
    }

    @Override
    public Component getComponent() {
        return this;
    }
}
