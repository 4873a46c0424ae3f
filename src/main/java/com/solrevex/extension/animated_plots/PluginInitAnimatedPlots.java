/*
 * Connects the animated-plot extension to the application. Loading the class first verifies the
 * installation. initPlugin registers the editor for suffix-restricted repository locations.
 * initGui makes opened gif and png binary entries appear in the image preview and gives them
 * icons.
 */
package com.solrevex.extension.animated_plots;

import com.solrevex.SolreVex;
import com.solrevex.extension.animated_plots.gui.ImagePreviewRenderer;
import com.solrevex.extension.animated_plots.gui.RepositoryLocationWithSuffixValueCellEditor;
import com.solrevex.extension.animated_plots.parameter.ParameterTypeRepositoryLocationWithSuffix;
import com.solrevex.extension.browser.PluginInitBrowser;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.repository.gui.IconProvider;
import com.solrevex.repository.gui.OpenBinaryEntryActionRegistry;
import com.solrevex.repository.gui.OpenBinaryEntryCallback;
import com.solrevex.repository.gui.RepositoryEntryIconRegistry;

import java.security.GeneralSecurityException;

public class PluginInitAnimatedPlots {
    static {
        verifyInstallation();
    }

    private PluginInitAnimatedPlots() {
    }

    public static void initPlugin() {
        // Parameters of the suffix type get RepositoryLocationWithSuffixValueCellEditor in
        // property panels, which is what limits the file chooser of CreateGifOperator.
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeRepositoryLocationWithSuffix.class,
                RepositoryLocationWithSuffixValueCellEditor.class);
    }

    public static void initGui(MainFrame mainframe) {
        // opened GIF and PNG entries are shown in a selected tab of the result area
        OpenBinaryEntryCallback showPreview = x -> mainframe.getResultDisplay().setSelectedComponent(
                mainframe.getResultDisplay().add(x.getName(), new ImagePreviewRenderer().getVisualizationComponent(x, null)));

        // register callback for opening a new result visualizer
        OpenBinaryEntryActionRegistry.getInstance()
            .registerCallback("gif", showPreview);

        // provide an icon
        RepositoryEntryIconRegistry.getInstance()
            .registerCallback("gif", (IconProvider) () -> "presentation_chart.png");

        // png entries reuse the same preview callback.
        OpenBinaryEntryActionRegistry.getInstance()
            .registerCallback("png", showPreview);

        // provide an icon
        RepositoryEntryIconRegistry.getInstance()
            .registerCallback("png", (IconProvider) () -> "chart_pie.png");
    }

    public static void initFinalChecks() {
    }

    public static void initPluginManager() {
    }

    /**
     * Checks the listed classes with JarVerifier, including the class of the active license
     * manager, and rethrows a GeneralSecurityException unchecked.
     */
    public static void verifyInstallation() {
        try {
            JarVerifier.verify(new Class<?>[]{
                    LicenseManagerRegistry.INSTANCE.get().getClass(),
                    SolreVex.class,
                    PluginInitAnimatedPlots.class,
                    PluginInitBrowser.class
            });
            // no exception -> verified
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

}
