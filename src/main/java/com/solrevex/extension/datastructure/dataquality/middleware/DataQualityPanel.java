/*
 * Swing panel that embeds a JxBrowser view, loads a bundled HTML page into it and writes the
 * page's console output to the root logger. It gives page scripts a new DataQualityManager under
 * the name "caller", so each panel has its own check results and selected fixes. It implements
 * Dockable, so the docking framework reads its key and placement, and dispose closes the browser
 * component.
 */
package com.solrevex.extension.datastructure.dataquality.middleware;

import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.gui.BrowserComponent;
import com.solrevex.extension.browser.gui.HTML5ComponentFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.LogService;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.RelativeDockablePosition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This panel displays the data quality dashboard.
 */

public class DataQualityPanel extends JPanel implements Dockable {

    // logger
    private static final Logger LOGGER = LogService.getRoot();

    // properties
    static final String KEY_DATA_QUALITY_DASHBOARD = "data_quality_panel";
    /**
     * The key is static, so all panels share it, and each constructor call sets its properties
     * again.
     */
    private static final DockKey DOCK_KEY = new ResourceDockKey(KEY_DATA_QUALITY_DASHBOARD);

    // resource prefix
    private static final String RESOURCE_PREFIX = "resources://";
    private static final String INDEX_PATH = "com/solrevex/extension/resources/generated/data-quality/js/index.html";

    private BrowserComponent browserComponent;
    private Browser browser;

    /**
     * Creates a new Data Quality panel.
     */
    public DataQualityPanel() {
        // Asks the docking framework to place this panel beside the dockable keyed
        // "process_panel", on its right side.
        DOCK_KEY.putProperty("next_to_dockable", "process_panel");
        DOCK_KEY.putProperty("default_dockable_location", RelativeDockablePosition.RIGHT);

        setLayout(new BorderLayout());

        // create browser component
        browser = BrowserFactory.createBrowser();
        browserComponent = HTML5ComponentFactory.createBrowserComponent(browser);

        // Logs each console message from the page at INFO level with a prefix, so the web UI's
        // output appears in the application log.
        browser.on(ConsoleMessageReceived.class, e -> LOGGER.log(Level.INFO, "Data Quality UI: " + e.consoleMessage().message()));

        // add component
        add(browserComponent.getComponent(), BorderLayout.CENTER);

        // load default html content
        loadHTMLContent();

        // add the data quality manager
        DataQualityManager qualityManager = new DataQualityManager(LOGGER);
        // Page scripts can now call the manager's public methods through "caller"; without this
        // the web UI could not run checks or choose fixes.
        BrowserUtilities.registerJavaCallbackObject(browser,"caller",qualityManager);
    }

    /**
     * Closes the browser component.
     */
    public void dispose() {
        // The null check lets dispose run more than once, since a second call skips close.
        if (browserComponent != null) {
            browserComponent.close();
            browserComponent = null;
        }

        // removeAll is queued on the Swing event thread, so the child components leave the panel
        // there and not on the calling thread.
        SwingTools.invokeLater(this::removeAll);
        browser = null;
    }

    /**
     * Loads the index.html into the browser.
     */
    private void loadHTMLContent() {
        // check preconditions
        if (this.browser != null) {
            // load the web page
            SwingUtilities.invokeLater(() -> this.browser.mainFrame().ifPresent(f -> f.loadUrl(RESOURCE_PREFIX + INDEX_PATH)));
        }
    }

    // docking methods

    @Override
    public DockKey getDockKey() {
        // Returns the shared static key that the constructor configured.
        return DOCK_KEY;
    }

    @Override
    public Component getComponent() {
        // The panel itself is the dockable component, holding the browser view in its centre.
        return this;
    }
}
