/*
 * Wires the process-defined operators plugin into the host application through static hooks. A
 * static initializer runs JarVerifier over the license manager class, the core class, the
 * professional plugin init class and this class, and class loading fails if verification throws.
 * initGui adds menu entries for saving and creating custom operators, an action that opens the
 * inner process of a single selected process-defined operator, and a cell editor for one parameter
 * type. initPluginManager links the optional "rmx_ide2rm" extension when a sufficient version is
 * installed and records the outcome in a static flag that isIDE2RMPresent reports.
 */
package com.solrevex.extension;

import com.solrevex.SolreVex;
import com.solrevex.extension.processdefined.actions.OpenInnerProcessAction;
import com.solrevex.extension.processdefined.actions.SaveAsCustomOperator;
import com.solrevex.extension.processdefined.extension.CreateCustomExtension;
import com.solrevex.extension.processdefined.operator.ProcessDefinedOperator;
import com.solrevex.extension.processdefined.parameter.EnumerationAndRefreshValueCellEditor;
import com.solrevex.extension.processdefined.parameter.ParameterTypeEnumerationAndRefresh;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.actions.OperatorActionContext;
import com.solrevex.gui.actions.OperatorActionFactory;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.Operator;
import com.solrevex.tools.plugin.Plugin;

import ide2rm.rmx.util.Compatibility;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

/**
 * The plugin integration for the Process Defined Operators plugin.
 */
public final class PluginInitProcessDefinedOperators {

    // Minimum IDE2RM version needed
    private static final VersionNumber MINIMUM_IDE2RM_VERSION = new VersionNumber(1, 1, 999);
    /**
     * Stays false unless initPluginManager finds the extension at version 1.1.999 or later and
     * also finds this plugin's own Plugin object.
     */
    private static boolean ide2rmPresent = false;

    static {
        // verify that the JARs have not been tampered with
        try {
            JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
                    PluginInitProfessional.class, PluginInitProcessDefinedOperators.class);
        } catch (GeneralSecurityException e) {
            // A checked exception cannot leave a static initializer, so it is wrapped; class
            // initialization then fails and every later use of this class fails too.
            throw new RuntimeException(e);
        }
    }

    /**
     * Private constructor to prevent instantiation
     */
    private PluginInitProcessDefinedOperators() {

    }

    /**
     * Plugin initialization, nothing to do here
     */
    public static void initPlugin() {

    }

    /**
     * initialization of gui elements
     *
     * @param mainframe the main frame
     */
    public static void initGui(MainFrame mainframe) {
        mainframe.getFileMenu().add(new SaveAsCustomOperator(mainframe));
        mainframe.getExtensionsMenu().add(new CreateCustomExtension());

        Actions actions = mainframe.getActions();

        // A single action instance is built here and reused in every context menu the factory
        // below contributes to.
        ResourceAction openInnerProcessAction = new OpenInnerProcessAction(actions);
        actions.register(new OperatorActionFactory() {

            // Wraps the shared action once, so each call to create returns the same entry instead
            // of building a new one.
            private final OperatorActionFactory.ResourceEntry openProcess = new OperatorActionFactory.ResourceEntry(openInnerProcessAction);

            @Override
            public List<OperatorActionFactory.ResourceEntry> create(OperatorActionContext context) {
                List<Operator> selectedOperators = context.getOperators();
                // An empty selection or a multi-operator selection gets no entry; only exactly one
                // selected operator can qualify.
                if (selectedOperators.size() != 1) {
                    return Collections.emptyList();
                } else {
                    // For example, one selected ordinary operator fails this check and yields an
                    // empty list, so the open action is not offered.
                    if (selectedOperators.get(0) instanceof ProcessDefinedOperator) {
                        return Collections.singletonList(openProcess);
                    } else {
                        return Collections.emptyList();
                    }
                }
            }
        });

        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeEnumerationAndRefresh.class, EnumerationAndRefreshValueCellEditor.class);
    }

    /**
     * Final checks, nothing to do here
     */
    public static void initFinalChecks() {

    }


    /**
     * check if IDE 2RM is available and has the correct version
     */
    public static void initPluginManager() {
        Plugin ide2rmPlugin = Plugin.getPluginByExtensionId("rmx_ide2rm");
        // The null check runs first and short-circuits, so getVersion is never called on a missing
        // plugin; a version of 1.2.0 passes, 1.1.5 returns early.
        if (ide2rmPlugin == null || !new VersionNumber(ide2rmPlugin.getVersion()).isAtLeast(MINIMUM_IDE2RM_VERSION)) {
            return; // extension not installed or wrong version
        }
        Plugin processDefined = Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class);
        if (processDefined != null) {
            // Adds the extension as a dependency of this plugin's class loader, so its classes can
            // be resolved from here.
            processDefined.getClassLoader().addDependency(ide2rmPlugin);
            Compatibility.getDefault().setMainFrame(SolreVexGUI.getMainFrame());
            // Set only after the dependency and main frame are both in place, so a true flag means
            // both steps completed.
            ide2rmPresent = true;
        }
    }

    /**
     * @return whether IDE 2RM is present
     */
    public static boolean isIDE2RMPresent() {
        return ide2rmPresent;
    }

}
