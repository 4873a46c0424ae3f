package com.solrevex.extension.browser;

import com.solrevex.SolreVex;
import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.extension.browser.gui.BrowserComponent;
import com.solrevex.extension.browser.gui.DeveloperToolsDialog;
import com.solrevex.extension.browser.gui.HTML5ComponentFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.renderer.html.HTMLRenderer;
import com.solrevex.gui.renderer.html.HTMLRendererRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.DeveloperTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;
import com.solrevex.tools.usagestats.UsageStatistics;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import javax.swing.JComponent;

/**
 * Plugin entry point for JxBrowser extension
 */
public final class PluginInitBrowser {

    /**
     * Released in the test thread's finally block, so it always counts down once that thread runs,
     * even when initialization failed.
     */
    private static final CountDownLatch BASIC_TEST_LATCH = new CountDownLatch(1);
    /**
     * Counted down only after BrowserFactory.init() returns normally; on failure it stays closed
     * and initGui waits out its full 5 second timeout.
     */
    private static final CountDownLatch INIT_LATCH = new CountDownLatch(1);
    private static final String MAINFRAME_MISSING = "Mainframe did not exist in Browser!";

    private PluginInitBrowser() {
        // This static utility class should not be instantiated.
    }

    static {
        try {
            // If verification fails, the RuntimeException aborts static initialization, so every
            // later use of this class fails.
            JarVerifier.verify(
                    StudioConstraintsManager.getInstance().getClass(),
                    LicenseManagerRegistry.INSTANCE.get().getClass(),
                    SolreVex.class,
                    PluginInitProfessional.class,
                    PluginInitBrowser.class
            );
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initiates the extension
     */
    public static void initPlugin() {
        // add safe mode parameter type
        SolreVex.registerParameter(new ParameterTypeBoolean("solrevex.gui.html5.safemode", "", false),
                "gui");

        // NO-OP for headless mode
        if (SolreVex.getExecutionMode().isHeadless()) {
            // Headless runs still get the safe mode parameter registered above, but no browser is
            // created.
            return;
        }

        // Basic test of Browser setup so that a simple Browser window has to load without errors - this is OFF_SCREEN only
        Thread barebonesBrowserTestThread = new Thread(() -> {

            // -- Barebones browser instance and basic test of working state
            try {
                LogService.getRoot().log(Level.INFO, "Async: Init browser setup.");
                BrowserFactory.init();
                INIT_LATCH.countDown();
            } catch (Throwable t) {
                // A failed init is only logged; the basic test below still runs and still releases
                // BASIC_TEST_LATCH.
                LogService.getRoot().log(Level.SEVERE, "Async: Failed to initialize browser, HTML5 components will not be available!", t);
            }

            // Stays null if browser creation throws; the finally block passes it to closeAsync
            // either way.
            Browser barebonesTestBrowser = null;
            AtomicBoolean browserTestSuccess = new AtomicBoolean(false);
            try {
                // 1) Setup + basic functionality test

                LogService.getRoot().log(Level.INFO, "Async: Basic browser setup test starting.");

                // Usage statistics call
                ActionStatisticsCollector.getInstance().logHTML5VisualizationBrowserSetupTestStarted("basic");
                // Save directly
                UsageStatistics.getInstance().save();

                // Just create a basic off-screen Browser with nothing else
                barebonesTestBrowser = BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN);

                LogService.getRoot().log(Level.INFO, "Async: Created basic browser instance.");

                // Very very basic HTML window
                barebonesTestBrowser.navigation().loadHtml("<html>" +
                        "<header>" +
                        "<title>Test Window</title>" +
                        "</header>" +
                        "<body>Test</body>" +
                        "</html>");

                LogService.getRoot().log(Level.INFO, "Async: Loaded basic browser test content. Executing functionality check.");

                // Now see if JavaScript can be executed in the main frame
                browserTestSuccess.set(barebonesTestBrowser.mainFrame().orElseThrow(() -> new IllegalStateException(MAINFRAME_MISSING))
                        .executeJavaScript("window") != null);

                if (!browserTestSuccess.get()) {
                    LogService.getRoot().log(Level.WARNING, "Async: Basic browser setup test did not complete in time, HTML5 components may not be available!");
                } else {
                    LogService.getRoot().log(Level.INFO, "Async: Basic browser setup test successful.");
                }
            } catch (Throwable t) {
                LogService.getRoot().log(Level.WARNING, "Async: Basic browser setup test failed, HTML5 components may not be available!", t);
            } finally {
                // Released before closing and statistics, so the extended test does not wait on
                // them.
                BASIC_TEST_LATCH.countDown();
                BrowserFactory.closeAsync(barebonesTestBrowser);
                // Statistics call
                ActionStatisticsCollector.getInstance().logHTML5VisualizationBrowserSetupTestFinished("basic", browserTestSuccess.get());
            }

        }, "Browser basic test");
        // Returns at once; startup is not blocked by the browser tests.
        barebonesBrowserTestThread.start();
    }

    /**
     * Performs a simple browser setup test in hardware accelerated mode asynchronously, so the GUI is not blocked.
     * Furthermore, this also registers the HTML renderer and, if enabled, the developer tools dialog.
     *
     * @param mainframe the MainFrame of SolreVex Studio
     */
    public static void initGui(MainFrame mainframe) {
        // NO-OP for headless mode
        if (SolreVex.getExecutionMode().isHeadless()) {
            return;
        }

        // Check if initialization finished in time so next test can be performed.
        try {
            // Blocks the calling thread for up to 5 seconds.
            if (!INIT_LATCH.await(5, TimeUnit.SECONDS)) {
                LogService.getRoot().log(Level.WARNING, "Async: Hardware accelerated browser setup test SKIPPED due to browser initialization not finishing in time, HTML5 components may not be available!");
                return;
            }
        } catch (InterruptedException e) {
            // After an interrupt the method does not return here; the initialization check below
            // decides whether to continue.
            Thread.currentThread().interrupt();
        }
        // Early returns here and above also leave the HTML renderer and developer tools
        // unregistered.
        if (!BrowserFactory.isInitialized()) {
            LogService.getRoot().log(Level.INFO, "Browser was not initialized correctly. " +
                    "Skipping hardware accelerated browser setup test.");
            return;
        }

        // Check if safe mode is enabled
        if (Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.gui.html5.safemode"))) {
            LogService.getRoot().log(Level.INFO, "HTML5 safe mode enabled. " +
                    "Skipping hardware accelerated browser setup test.");
        } else {
            // Declared outside the thread so the lambda can capture it while still updating it.
            AtomicBoolean browserTestSuccess = new AtomicBoolean(false);
            // Start extended test asynchronously for use of the GUI
            // Extended browser test with hardware acceleration after basic test (timeout of 10 seconds)
            Thread extendedBrowserTestThread = new Thread(() -> {

                Browser extendedTestBrowser = null;
                // Single test of browser setup for hardware acceleration
                try {
                    // The hardware accelerated test starts only after the off-screen test has
                    // finished, waiting at most 10 seconds.
                    boolean concluded = BASIC_TEST_LATCH.await(10, TimeUnit.SECONDS);
                    if (!concluded) {
                        LogService.getRoot().log(Level.WARNING, "Async: Hardware accelerated browser setup test SKIPPED due to basic test not finishing in time, HTML5 components may not be available!");
                        // The finally block still runs, so a skipped test is recorded as
                        // unsuccessful in the statistics.
                        return;
                    }

                    // 2) Extended browser test with hardware acceleration turned on

                    LogService.getRoot().log(Level.INFO, "Async: Hardware accelerated browser setup test starting.");

                    // Usage statistics call
                    ActionStatisticsCollector.getInstance().logHTML5VisualizationBrowserSetupTestStarted("extended");
                    // Save directly
                    UsageStatistics.getInstance().save();

                    // Just create a basic Browser with nothing else
                    // Do not use off-screen for the extended browser test - tests that HARDWARE_ACCELERATION is working
                    extendedTestBrowser = BrowserFactory.createBrowser(RenderingMode.HARDWARE_ACCELERATED);

                    LogService.getRoot().log(Level.INFO, "Async: Created hardware accelerated browser instance.");

                    // Very very basic HTML window
                    extendedTestBrowser.navigation().loadHtml("<html>" +
                            "<header>" +
                            "<title>Test Window</title>" +
                            "</header>" +
                            "<body>Test</body>" +
                            "</html>");

                    LogService.getRoot().log(Level.INFO, "Async: Loaded hardware accelerated browser test content. Executing functionality check.");

                    // Now see if JavaScript can be executed in the main frame
                    browserTestSuccess.set(extendedTestBrowser.mainFrame().orElseThrow(() -> new IllegalStateException(MAINFRAME_MISSING))
                            .executeJavaScript("window") != null);

                    if (!browserTestSuccess.get()) {
                        LogService.getRoot().log(Level.WARNING, "Async: Hardware accelerated browser setup test did not complete in time, HTML5 components may not be available!");
                    } else {
                        LogService.getRoot().log(Level.INFO, "Async: Hardware accelerated browser setup test successful.");
                    }
                } catch (Throwable t) {
                    LogService.getRoot().log(Level.WARNING, "Async: Hardware accelerated browser setup test failed, HTML5 components may not be available!", t);
                } finally {
                    BrowserFactory.closeAsync(extendedTestBrowser);
                    // Statistics call
                    ActionStatisticsCollector.getInstance().logHTML5VisualizationBrowserSetupTestFinished("extended", browserTestSuccess.get());
                }
            }, "Extended browser test");
            extendedBrowserTestThread.start();
        }

        // Register the JxBrowser HTML renderer, also when the setup tests were skipped
        HTMLRendererRegistry.HTML.registerRenderer(html -> new HTMLRenderer() {
            // Each call of the registered factory builds its own off-screen browser and component.
            private final Browser browser;
            private final BrowserComponent component;

            {
                // EngineOptions for OFF SCREEN
                EngineOptions.Builder engineOptionsBuilder = EngineOptions.newBuilder(RenderingMode.OFF_SCREEN);
                // Add URL handlers for resource loading
                BrowserUtilities.prepareResourceURLLoading(engineOptionsBuilder, true, true, Collections.emptyMap());
                // OFF SCREEN, for performance
                this.browser = BrowserFactory.createEngine(engineOptionsBuilder, "cta_off_screen").newBrowser();
                // Register the browser with the factory
                BrowserFactory.registerBrowser(browser);

                this.component = HTML5ComponentFactory.createBrowserComponent(browser);

                // SolreVex specific URL handler
                BrowserUtilities.addRmUrlHandler(browser);

                // Print console messages of the Browser to the log
                browser.on(ConsoleMessageReceived.class,
                        e -> LogService.getRoot().log(Level.INFO,
                                e.consoleMessage().source() + ":" + e.consoleMessage().lineNumber() + " - " + e.consoleMessage().message()));

                // Loading in the initializer means an empty or null html makes renderer
                // construction throw IllegalArgumentException.
                loadHTML(html);
            }

            @Override
            public JComponent getComponent() {
                return component.getComponent();
            }

            @Override
            public void registerJavascriptCallback(String objectName, Object callbackObject) {
                try {
                    // Runs before the browser is touched; only UnsupportedOperationException is
                    // caught, so anything else it throws reaches the caller.
                    SecurityTools.requireInternalPermission();
                    BrowserUtilities.registerJavaCallbackObject(browser, objectName, callbackObject);
                } catch (UnsupportedOperationException e) {
                    LogService.getRoot().log(Level.WARNING, "Cannot register JavaScript callback, not supported.");
                }

            }

            @Override
            public boolean executeJavascript(String javascript) {
                try {
                    SecurityTools.requireInternalPermission();
                    // Atomic so the lambda can set it; true means the script was submitted to an
                    // existing main frame, not that it succeeded.
                    AtomicBoolean scriptSubmitted = new AtomicBoolean(false);
                    // Uses the top level frame of the content
                    browser.mainFrame().ifPresent(frame -> {
                        frame.executeJavaScript(javascript);
                        scriptSubmitted.set(true);
                    });
                    // The script's return value is discarded; false only when there is no main
                    // frame.
                    return scriptSubmitted.get();
                } catch (UnsupportedOperationException e) {
                    LogService.getRoot().log(Level.WARNING, "Cannot execute JavaScript, not supported.");
                }
                return false;
            }

            @Override
            public void loadHTML(String html) {
                if (html != null && !html.isEmpty()) {
                    BrowserUtilities.loadHTML(browser, html);
                } else {
                    // Null and empty input are rejected the same way.
                    throw new IllegalArgumentException("html must not be null or empty!");
                }
            }

            @Override
            public void loadHTMLAndWait(String html) {
                if (html == null || html.isEmpty()) {
                    throw new IllegalArgumentException("html must not be null or empty!");
                }
                this.loadHTML(html);
            }

            @Override
            public void close() {
                this.component.close();
            }
        });

        // Register dev-tools dialog if necessary
        if (DeveloperTools.shouldDeveloperToolsBeShown()) {
            DeveloperToolsDialog.registerInHelpMenu(mainframe);
        }
    }

    /**
     * Does nothing.
     */
    public static void initFinalChecks() {
    }

    /**
     * Does nothing.
     */
    public static void initPluginManager() {
    }

    /**
     * @return whether or not the about box should be shown
     */
    public static Boolean showAboutBox() {
        return false;
    }
}
