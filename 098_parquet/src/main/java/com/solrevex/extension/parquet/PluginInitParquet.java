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
 * Takes care of initialization of Parquet plugin.
 */
public final class PluginInitParquet {

	private static final String PRELOAD_FILE_NAME = "solrevex_preload";
	private static final String PRELOAD_FILE_EXT = ".parquet";
	private static final String PRELOAD_FILE_PATH = PRELOAD_FILE_NAME + PRELOAD_FILE_EXT;
	private static final Logger LOGGER = LogService.getRoot();

	static {
		// Runs once, when the class is first loaded; a verification failure then surfaces as a
		// class initialization error, so no method of this class can be used.
		verifyInstallation();
	}

	private PluginInitParquet() {}

	/**
	 * Pre-loads a parquet file so that classes called by the framework are pre-loaded.
	 */
	public static void initPlugin() {
		try (ParquetReader reader = DependencyManager.getFactory().createReader();
			 InputStream preloadStream = PluginInitParquet.class.getClassLoader().getResourceAsStream(PRELOAD_FILE_PATH)) {
			// The reader takes a URI, so the bundled resource is first copied to a temporary file.
			// The copy must replace because createTempFile has already created that file.
			Path tempFile = File.createTempFile(PRELOAD_FILE_NAME, PRELOAD_FILE_EXT).toPath();
			tempFile.toFile().deleteOnExit();
			Files.copy(preloadStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
			reader.init(tempFile.toUri());
			LOGGER.info("Successfully pre-loaded classes necessary for Parquet operations");
		} catch (Exception e) {
			// A failed pre-load only logs a warning and does not stop the plugin from loading.
			LOGGER.warning("For some reason it could not pre-load classes for Parquet operations: " + e.getMessage());
		}
	}

	/**
	 * Perform initialization after the GUI has been initialized. Its empty at the moment
	 *
	 * @param mainFrame the SolreVex MainFrame
	 */
	public static void initGui(MainFrame mainFrame) {
	}

	/**
	 * Final checks after all plugins are loaded. Its empty at the moment
	 */
	public static void initFinalChecks() {
	}

	/**
	 * Performs last initialization, when the plugin manager is set up. Its empty for now.
	 */
	public static void initPluginManager() {
	}

	/**
	 * Do not allow manipulation of the final jar file, using the {@link JarVerifier} utility.
	 */
	public static void verifyInstallation() {
		try {
			// Checks the jars of the registered license manager's class, of SolreVex and of this
			// plugin.
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitParquet.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
}
