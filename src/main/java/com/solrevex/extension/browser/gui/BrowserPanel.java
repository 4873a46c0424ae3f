package com.solrevex.extension.browser.gui;

import com.solrevex.SolreVex;
import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.LogService;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;

import java.awt.BorderLayout;
import java.util.Optional;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Components that want to display HTML in a Browser can use this Panel as
 * an abstract base class for most of the functionality of loading and accessing it.
 * <p>
 * Otherwise, this panel can also be used for displaying other HTML based GUI components.
 */
public abstract class BrowserPanel extends JPanel {

    /**
     * Null until updateBrowser runs and again after dispose.
     */
    private Browser browser;
    /**
     * Might have to be recreated in case engine crashes occur
     */
    private BrowserComponent browserComponent;

    private Subscription engineCrashSubscription;

    /**
     * No browser is created here; subclasses call updateBrowser to create and show one.
     */
    protected BrowserPanel() {
        // Init content panel first, so children can add components to it
        setLayout(new BorderLayout());
    }

    /**
     * @return relative index path
     */
    protected abstract String getIndexPath();

    /**
     * @return the lookup path for development mode contents
     */
    protected abstract String getDevelopmentLiveReloadLookupPath();

    /**
     * @return the log prefix to use, should contain information about the type of Component
     */
    protected abstract String getLogPrefix();

    /**
     * Returns the browser component instance
     *
     * @return the browser component
     */
    public BrowserComponent getBrowserComponent() {
        return browserComponent;
    }

    /**
     * Closes the browser component and releases the browser
     */
    public void dispose() {
        // Unsubscribing first keeps an engine crash during closing from triggering updateBrowser
        // and recreating the browser.
        if (engineCrashSubscription != null) {
            engineCrashSubscription.unsubscribe();
            engineCrashSubscription = null;
        }
        if (browserComponent != null) {
            browserComponent.close();
            browserComponent = null;
        }
        // Makes reloadHTMLPage a no-op until updateBrowser is called again.
        browser = null;
    }

    /**
     * Creates a new hardware accelerated Browser instance using the
     * {@link #createBrowser(boolean)} method.
     *
     * @return a new Browser instance
     */
    protected Browser createBrowser() {
        return createBrowser(true);
    }

    /**
     * Creates a new Browser instance using the
     * {@link BrowserFactory#createBrowser(RenderingMode)} method.
     *
     * @param hardwareAccelerated
     *         whether or not to use hardware acceleration
     * @return a new Browser instance
     */
    protected Browser createBrowser(boolean hardwareAccelerated) {
        Browser newBrowser = BrowserFactory.createBrowser(hardwareAccelerated ? RenderingMode.HARDWARE_ACCELERATED : RenderingMode.OFF_SCREEN);
        // Development builds log page console output at INFO; others at FINE.
        Level logLevel = SolreVex.getDisplayVersion().isDevelopmentBuild() ? Level.INFO : Level.FINE;
        newBrowser.on(ConsoleMessageReceived.class,
                e -> LogService.getRoot().log(logLevel, getLogPrefix() + ": " + e.consoleMessage().message()));
        // Log load failures, except for the initial about:blank page
        newBrowser.navigation().on(FrameLoadFailed.class, event -> {
            // Failures for about:blank are not logged.
            if (!"about:blank".equals(event.url())) {
                LogService.getRoot()
                        .log(Level.WARNING, getLogPrefix() + " load error: " + event.url() + " : " + event.error());
            }
        });

        // unsubscribe previous subscription
        if (engineCrashSubscription != null) {
            // Only one crash subscription is kept, always on the engine of the newest browser.
            engineCrashSubscription.unsubscribe();
        }
        // Passes restore=true so the crashed browser's component is removed from the panel.
        engineCrashSubscription = newBrowser.engine().on(EngineCrashed.class, event -> updateBrowser(true));
        return newBrowser;
    }

    /**
     * Can be called to re-create the browser and replace it - in case of engine crashes
     *
     * @param restore whether to remove the previous browser component (in case an engine crash happened)
     */
    protected void updateBrowser(boolean restore) {
        // Remember old view
        JComponent oldBrowserComp = Optional.ofNullable(browserComponent)
                .map(BrowserComponent::getComponent).orElse(null);

        // Create the new Browser instance
        browser = createBrowser();

        // Create new component
        browserComponent = HTML5ComponentFactory.createBrowserComponent(browser);
        JComponent newBrowserComp = browserComponent.getComponent();

        // Swing changes run on the event dispatch thread; the old and new components were captured
        // when the field was replaced.
        SwingTools.invokeLater(() -> {
            // With restore false, or on first creation, the old component is left in place.
            if (restore && oldBrowserComp != null) {
                this.remove(oldBrowserComp);
            }
            this.add(newBrowserComp, BorderLayout.CENTER);
            // and update UI
            this.revalidate();
            this.repaint();
        });
        // Reload HTML page
        reloadHTMLPage();
    }

    /**
     * Returns the Browser instance
     *
     * @return Browser instance
     */
    protected Browser getBrowser() {
        return browser;
    }

    /**
     * Reloads the HTML file again fully
     */
    protected void reloadHTMLPage() {
        reloadHTMLPage(false);
    }

    /**
     * Reloads the HTML file again fully
     *
     * @param waitForReload
     *         if the load process should wait for the page to be loaded
     */
    protected void reloadHTMLPage(boolean waitForReload) {
        // Returns without loading before updateBrowser has run or after dispose.
        if (getBrowser() == null) {
            return;
        }
        if (BrowserUtilities.WEBAPP_DEVELOPMENT_ACTIVATED) {
            LogService.getRoot()
                    .log(Level.INFO, "System property 'webappDevMode' is ENABLED! Changing " + getLogPrefix()
                            + " resource lookup path to '" + getDevelopmentLiveReloadLookupPath() + getIndexPath() + "'");
            // Load from the development lookup path
            if (waitForReload) {
                // The wait variants block the calling thread until loading finishes.
                getBrowser().navigation().loadUrlAndWait(getDevelopmentLiveReloadLookupPath() + getIndexPath());
            } else {
                getBrowser().navigation().loadUrl(getDevelopmentLiveReloadLookupPath() + getIndexPath());
            }
        } else if (waitForReload) {
            getBrowser().navigation().loadUrlAndWait("resources://" + getIndexPath());
        } else {
            getBrowser().navigation().loadUrl("resources://" + getIndexPath());
        }
    }
}
