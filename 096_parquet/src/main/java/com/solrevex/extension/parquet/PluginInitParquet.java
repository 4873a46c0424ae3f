package com.solrevex.extension.parquet;

import com.solrevex.SolreVex;
import com.solrevex.extension.parquet.util.ParquetReader;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.LogService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

/**
 * Initializer class for the extension. It is also responsible for the initial license verification and the pre-loading
 * of needed resources.
 */
public final class PluginInitParquet {

    private static final String PRELOAD_FILE_NAME = "solrevex_preload";
    private static final String PRELOAD_FILE_EXT = ".parquet";
    private static final String PRELOAD_FILE_PATH = PRELOAD_FILE_NAME + PRELOAD_FILE_EXT;
    private static final Logger LOGGER = LogService.getRoot();

    static {
        // Runs on first class load, so a failed jar check stops this class from initializing
        // before any init method can run.
        verifyInstallation();
    }

    private PluginInitParquet() {
        // utility class
    }

    public static void initPlugin() {
        // pre-load the classes needed for Parquet operations by reading a bundled sample file
        // A missing resource yields null here; Files.copy then throws, and the catch below only
        // logs it.
        try (ParquetReader reader = DependencyManager.getParquetIoFactory().createReader();
                InputStream preloadUri = PluginInitParquet.class.getClassLoader().getResourceAsStream(PRELOAD_FILE_PATH)) {
            final Path tempFile = File.createTempFile(PRELOAD_FILE_NAME, PRELOAD_FILE_EXT).toPath();
            tempFile.toFile().deleteOnExit();
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // file; without it the copy fails.
            Files.copy(preloadUri, tempFile, StandardCopyOption.REPLACE_EXISTING);
            // The reader only accepts a URI, which is why the bundled resource is first copied to
            // a real file.
            reader.init(tempFile.toUri());
            LOGGER.info("Successfully pre-loaded classes necessary for Parquet operations");
        } catch (final Exception e) {
            // This is a best-effort service, do not propagate further
            LOGGER.warning("For some reason it could not pre-load classes for Parquet operations: " + e.getMessage());
        }
    }

    public static void initGui(final MainFrame mainframe) {
        // Nothing to do
    }

    public static void initFinalChecks() {
        // Nothing to do
    }

    public static void initPluginManager() {
        // Nothing to do
    }

    /**
     * Verifies the jars of the installation; fails with a {@link RuntimeException} if the verification fails.
     */
    public static void verifyInstallation() {
        try {
            JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
                    PluginInitParquet.class);
        } catch (GeneralSecurityException e) {
            // Wrapped because the static initializer cannot throw the checked
            // GeneralSecurityException.
            throw new RuntimeException(e);
        }
    }
}
