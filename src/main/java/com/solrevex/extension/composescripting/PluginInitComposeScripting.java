/*
 * Sets up the Compose scripting extension through four static hooks that share state only through
 * ParameterService values. initPlugin registers a hidden first-run flag and the Compose
 * installation path parameter, whose default depends on the operating system. initGui attaches the
 * path's cell editor and ties drop, open and icon behaviour to files with the "oml" suffix.
 * initPluginManager re-checks the open process whenever the path changes, and on first run fills
 * in an autodetected path. It reads the flag and path registered by initPlugin.
 */
package com.solrevex.extension.composescripting;

import com.solrevex.SolreVex;
import com.solrevex.extension.composescripting.gui.draganddrop.DropComposeEntryIntoProcessCallback;
import com.solrevex.extension.composescripting.gui.draganddrop.DropComposeFileIntoProcessCallback;
import com.solrevex.extension.composescripting.gui.draganddrop.OpenComposeEntryCallback;
import com.solrevex.extension.composescripting.gui.properties.celleditors.value.ScriptingPathValueCellEditor;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeSetupTester;
import com.solrevex.extension.composescripting.parameter.ParameterTypeScriptingPath;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.dnd.DropBinaryEntryIntoProcessActionRegistry;
import com.solrevex.gui.dnd.DropFileIntoProcessActionRegistry;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.LinkButtonValueCellEditor;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.solrevex.repository.gui.OpenBinaryEntryActionRegistry;
import com.solrevex.repository.gui.RepositoryEntryIconRegistry;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.parameter.ParameterChangeListener;

/**
 * Handles the initialization hooks into the SolreVex Studio process.
 *
 */
public final class PluginInitComposeScripting {

    /** Default Windows path of the Compose installation. */
    public static final String PROPERTY_DEFAULT_COMPOSE_INSTALLATION_WINDOWS = "\"C:/Program Files/Altair/2025\"";
    /** Default Linux path of the Compose installation. */
    public static final String PROPERTY_DEFAULT_COMPOSE_INSTALLATION_LINUX = "\"/usr/local/altair/2025\"";
    /** Path property for compose installation. */
    public static final String PROPERTY_COMPOSE_PATH = "solrevex.compose_scripting.path";

    /** Property marking the extension is initialized */
    public static final String PROPERTY_INITIALIZED = "solrevex.compose_scripting.initialized";

    /** File suffix of Compose files. */
    private static final String FILE_SUFFIX_COMPOSE = "oml";

    /**
     * Registers the parameters for the extension.
     */
    public static void initPlugin() {
        // The flag defaults to false, so a fresh setup counts as not yet initialized until
        // initPluginManager stores true.
        final ParameterTypeBoolean initialized = new ParameterTypeBoolean(PROPERTY_INITIALIZED, "Has the extension been initialized?", false);
        // Hidden so users cannot reset it from the settings; it is only written by
        // initPluginManager.
        initialized.setHidden(true);
        ParameterService.registerParameter(initialized);
        // Any operating system other than Windows, macOS included, gets the Linux default below.
        boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;

        // Both defaults include literal double quotes around the path inside the string value.
        ParameterService.registerParameter(new ParameterTypeScriptingPath(PROPERTY_COMPOSE_PATH,
                "Altair Compose installation path",
                (isWindows ? PROPERTY_DEFAULT_COMPOSE_INSTALLATION_WINDOWS
                        : PROPERTY_DEFAULT_COMPOSE_INSTALLATION_LINUX),
                ComposeSetupTester.INSTANCE, true));

        // registers all @ProcessDefinedOperator within this class
        ProcessDefinedOperators.registerAll(PluginInitComposeScripting.class);
    }

    /**
     * Initialize GUI-related components.
     *
     * @param mainframe the mainframe
     */
    public static void initGui(MainFrame mainframe) {

        // These map parameter classes to editor classes, so any ParameterTypeScriptingPath, such
        // as the one registered in initPlugin, is edited with the test button and file chooser.
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeScriptingPath.class, ScriptingPathValueCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeLinkButton.class, LinkButtonValueCellEditor.class);
        // Each registry is keyed by the bare suffix "oml" with no leading dot, for dropping files,
        // opening repository entries and dropping repository entries.
        DropFileIntoProcessActionRegistry.getInstance().registerCallback(FILE_SUFFIX_COMPOSE,
                new DropComposeFileIntoProcessCallback());
        OpenBinaryEntryActionRegistry.getInstance().registerCallback(FILE_SUFFIX_COMPOSE,
                new OpenComposeEntryCallback());
        DropBinaryEntryIntoProcessActionRegistry.getInstance().registerCallback(FILE_SUFFIX_COMPOSE,
                new DropComposeEntryIntoProcessCallback());
        // The supplier ignores the entry and returns the same icon resource name for every Compose
        // entry.
        RepositoryEntryIconRegistry.getInstance().registerCallback(FILE_SUFFIX_COMPOSE,
                () -> "Compose.png");
    }

    /**
     * Called lastly when during startup; initialization has already happened; UI can be assumed to be present.
     */
    public static void initFinalChecks() {
    }

    /**
     * Performs checks after plugins are initialized.
     */
    public static void initPluginManager() {
        // Registered on every call, so calling this hook twice would re-check the process twice
        // per change.
        ParameterService.registerParameterChangeListener(new ParameterChangeListener() {

            @Override
            public void informParameterSaved() {

            }

            @Override
            public void informParameterChanged(String key, String value) {
                // Other keys are ignored, so only a changed installation path triggers
                // re-validation.
                if (PROPERTY_COMPOSE_PATH.equals(key)) {
                    MainFrame mainFrame = SolreVexGUI.getMainFrame();
                    if (mainFrame != null) {
                        // Re-runs checks from the root operator so any operator error that depends
                        // on the installation path is refreshed.
                        mainFrame.getProcess().getRootOperator().checkAll();
                    }
                }
            }
        });
        // parseBoolean yields false for null or any text other than "true" in any case, so an
        // unset or garbled flag triggers the first-run block.
        if (!Boolean.parseBoolean(ParameterService.getParameterValue(PROPERTY_INITIALIZED))) {
            // In headless mode no path is detected, yet the flag is still set below, so later GUI
            // starts keep the default path.
            if (!SolreVex.getExecutionMode().isHeadless()) {
                ParameterService.setParameterValue(PROPERTY_COMPOSE_PATH, ComposeSetupTester.INSTANCE.autodetectPath());
            }
            ParameterService.setParameterValue(PROPERTY_INITIALIZED, String.valueOf(true));
            // Saving persists the flag, so the next start skips this block.
            ParameterService.saveParameters();
        }
    }
}
