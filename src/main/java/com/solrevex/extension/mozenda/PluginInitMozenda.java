/*
 * Entry hooks for a plugin: loading the class runs an installation check, initPlugin registers one
 * shared Mozenda connection configurator, and initGui registers a table cell editor for
 * updatable-combo parameters and a connection GUI factory under the configurator's type. The same
 * CONFIGURATOR instance feeds both registrations, so the handler and the GUI use the same type
 * key.
 */
package com.solrevex.extension.mozenda;

import com.solrevex.SolreVex;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.mozenda.gui.connection.MozendaGUI;
import com.solrevex.extension.mozenda.gui.properties.celleditors.value.UpdatableComboCellEditor;
import com.solrevex.extension.mozenda.operator.mozenda.MozendaConnectionConfigurator;
import com.solrevex.extension.mozenda.parameter.ParameterTypeUpdatableCombo;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;

import java.security.GeneralSecurityException;

public final class PluginInitMozenda {

    static {
        // Runs before any static member is used, and before CONFIGURATOR is built because it comes
        // first in the text. An exception here fails class initialization, so none of the other
        // hooks can run.
        verifyInstallation();
    }

    private PluginInitMozenda() {
    }

    private static final MozendaConnectionConfigurator CONFIGURATOR = new MozendaConnectionConfigurator();

    public static void initPlugin() {
        ConnectionAdapterHandler.registerHandler(CONFIGURATOR);
    }

    public static void initGui(final MainFrame mainframe) {

        // register custom property editor for parameter type updatable combo
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeUpdatableCombo.class, UpdatableComboCellEditor.class);
        ConnectionGUIRegistry.INSTANCE.registerGUIProvider(MozendaGUI::new, CONFIGURATOR.getType());
    }

    public static void initFinalChecks() {

    }

    public static void initPluginManager() {
    }

    public static void verifyInstallation() {
        try {
            JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitMozenda.class,
                    PluginInitProfessional.class);
        } catch (GeneralSecurityException e) {
            // Wrapping as unchecked lets the check run from the static initializer, which cannot
            // throw checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public static Boolean useExtensionTreeRoot() {
        return false;
    }
}
