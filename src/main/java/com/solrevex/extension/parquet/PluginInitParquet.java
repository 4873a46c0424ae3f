/*
 * Plugin entry class for the Parquet extension. Loading the class runs the installation check, and
 * a failed jar verification is rethrown unchecked, which stops class initialization. initPlugin
 * copies a bundled Parquet resource to a temp file and opens it with a reader to pre-load the
 * classes reading needs; any failure there is only logged. The GUI, final-check and plugin-manager
 * hooks do nothing.
 */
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
 * Interface class between the extension and SolreVex.
 *
 */
public final class PluginInitParquet {

	private static final String PRELOAD_FILE_NAME = "solrevex_preload";
	private static final String PRELOAD_FILE_EXT = ".parquet";
	private static final String PRELOAD_FILE_PATH = PRELOAD_FILE_NAME + PRELOAD_FILE_EXT;

	private static final Logger LOGGER = LogService.getRoot();

	/**
	 * Launch verification process.
	 */
	static {
		verifyInstallation();
	}

	/**
	 * This class is not for instantiation.
	 */
	private PluginInitParquet() {
	}

	/**
	 * Entry point of the plugin.
	 */
	public static void initPlugin() {
		try (ParquetReader reader = DependencyManager.getFactory().createReader();
				InputStream preloadUri = PluginInitParquet.class.getClassLoader().getResourceAsStream(PRELOAD_FILE_PATH)) {
			// The reader opens a URI, so the stream is first copied to a temp file, which
			// deleteOnExit removes when the JVM exits.
			Path tempFile = File.createTempFile(PRELOAD_FILE_NAME, PRELOAD_FILE_EXT).toPath();
			tempFile.toFile().deleteOnExit();
			Files.copy(preloadUri, tempFile, StandardCopyOption.REPLACE_EXISTING);
			reader.init(tempFile.toUri());
			LOGGER.info("Successfully pre-loaded classes necessary for Parquet operations");
		} catch (Exception e) {
			// Only a warning is logged; for example, a missing resource gives a null stream,
			// Files.copy then throws, and startup still goes on.
			LOGGER.warning("For some reason it could not pre-load classes for Parquet operations: " + e.getMessage());
		}
	}

	/**
	 * Initializes the GUI.
	 * 
	 * @param mainframe
	 */
	public static void initGui(MainFrame mainframe) {
	}

	public static void initFinalChecks() {
	}

	/**
	 * Initializes plugin manager
	 */
	public static void initPluginManager() {
	}

	public static void verifyInstallation() {
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitParquet.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

}
