package com.solrevex.extension.altair.monarch;

import com.solrevex.MacroHandler;
import com.solrevex.gui.MainFrame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Initialises the Monarch Plugin. Copies the sample files (PDF files and a workspace) into a
 * temporary directory, if successful.
 *
 */
public final class PluginInitMonarch {

	private static final String SAMPLES_BASE_URI = "com/solrevex/extension/resources/samples/";
	/**
	 * Resolved once when the class loads, from the "tempdir" macro of a MacroHandler that has no
	 * process.
	 */
	private static final String TMP_DIR_PATH = new MacroHandler(null).getMacro("tempdir");

	private PluginInitMonarch() {}


	/**
	 * Calls methods to handle simple setup at plugin init time here.
	 */
	public static void initPlugin() {
		copySampleToTmpDir("data/ClassFeb.pdf");
		copySampleToTmpDir("data/ClassJan.pdf");
		copySampleToTmpDir("workspaces/CurrentMonth.dpwx");
	}

	/**
	 * Called after the GUI is initialized.
	 *
	 * @param mainframe
	 *            The MainFrame
	 */
	public static void initGui(MainFrame mainframe) {}

	/**
	 * Called after all other init methods were called.
	 */
	public static void initFinalChecks() {}

	/**
	 * Called after the plugin manager is initialized.
	 */
	public static void initPluginManager() {}

	private static void copySampleToTmpDir(String resource) {
		InputStream resourceAsStream = PluginInitMonarch.class.getClassLoader()
				.getResourceAsStream(SAMPLES_BASE_URI + resource);
		// A sample missing from the classpath is skipped without any message.
		if (resourceAsStream != null) {
			// The resource's relative path is kept under rmx_monarch, so "data/ClassJan.pdf" lands
			// at <tempdir>/rmx_monarch/data/ClassJan.pdf.
			Path tmpFile = new File(TMP_DIR_PATH).toPath().resolve("rmx_monarch").resolve(resource);
			Path tmpDir = tmpFile.getParent();
			try (InputStream sampleStream = resourceAsStream) {
				if (Files.notExists(tmpDir)) {
					Files.createDirectories(tmpDir);
				}
				// make sure it does not exist yet
				Files.deleteIfExists(tmpFile);
				Files.copy(sampleStream, tmpFile, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// A failed copy only prints the trace, and initPlugin goes on with the next
				// sample.
				e.printStackTrace();
			}
		}
	}



}
