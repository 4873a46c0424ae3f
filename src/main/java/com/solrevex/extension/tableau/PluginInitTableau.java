package com.solrevex.extension.tableau;

import com.solrevex.MacroHandler;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.tableau.api.LibraryLoader;
import com.solrevex.extension.tableau.connection.TableauConnectionGuiProvider;
import com.solrevex.extension.tableau.connection.TableauConnectionHandler;
import com.solrevex.extension.tableau.operator.io.TableauUploader;
import com.solrevex.extension.tableau.operator.io.WriteHyperFile;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.UserError;
import com.solrevex.tools.ClassLoaderSwapper;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.SystemInfoUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.logging.Level;

/**
 * Startup hooks for the Tableau extension. Loading this class runs verifyInstallation first, so a
 * failed check stops the class from initialising at all.
 */
public final class PluginInitTableau {

	private static final String SAMPLE_HYPER_PROCESS_BASE_URI = "com/solrevex/resources/hyper/";
	private static final String SAMPLE_HYPER_FILE_BASE_URI = "com/solrevex/extension/tableau/tableau_samples/";
	/**
	 * Read once, when the class is initialised, from the "tempdir" macro of a handler with no
	 * process. The sample file is placed under this path.
	 */
	private static final String TMP_DIR_PATH = new MacroHandler(null).getMacro("tempdir");

	static {

		// Runs before any hook below can be called; a RuntimeException here surfaces as a class
		// initialisation failure.
		verifyInstallation();

	}

	private PluginInitTableau() {
		// utility classes should not have a public or default constructor.
	}

	/**
	 * Only OSX, Windows and UNIX get executables; any other system gets nothing and startup
	 * continues. Windows also needs crashdumper.exe next to hyperd.exe.
	 */
	private static void extractHyperExecutables() {

		if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.OSX) {
			copyExecutablesToTmpDir("osx/hyperd", "hyperd");
		}  else if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
			copyExecutablesToTmpDir("windows/crashdumper.exe", "crashdumper.exe");
			copyExecutablesToTmpDir("windows/hyperd.exe", "hyperd.exe");
		} else if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.UNIX) {
			copyExecutablesToTmpDir("linux/hyperd", "hyperd");
		}
	}

	/**
	 * A missing resource is skipped silently. I/O failures are only printed, so startup goes on
	 * without the executable.
	 */
	private static void copyExecutablesToTmpDir(String resource, String filename) {
		InputStream resourceAsStream = PluginInitTableau.class.getClassLoader().getResourceAsStream(SAMPLE_HYPER_PROCESS_BASE_URI + resource);
		if (resourceAsStream != null) {
			// Executables go to the extension workspace dir, not to TMP_DIR_PATH like the sample
			// file.
			Path tmpFile = DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").resolve(filename);
			Path tmpDir = tmpFile.getParent();

			try (InputStream stream = resourceAsStream) {
				if (Files.notExists(tmpDir)) {
					Files.createDirectories(tmpDir);
				}
				// Any old file is removed before copying, so each start writes a fresh copy.
				Files.deleteIfExists(tmpFile);

				Files.copy(resourceAsStream, tmpFile, StandardCopyOption.REPLACE_EXISTING);

				// Check if the operating system is OSX or UNIX
				if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.OSX ||
						SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.UNIX) {
					// Set executable permissions
					setExecutablePermissions(new File(DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer") + File.separator + filename));
				}

			} catch (IOException e) {
				// Not rethrown, so a failed copy is not reported to the caller.
				e.printStackTrace();
			}
		}
	}

	/**
	 * POSIX only; on Windows Files.setPosixFilePermissions throws UnsupportedOperationException,
	 * which is why the caller checks the system first.
	 */
	private static void setExecutablePermissions(File file) throws IOException {
		// Owner rwx, group rw-, others r-x; the owner and others can execute.
		Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxrw-r-x");
		Files.setPosixFilePermissions(file.toPath(), perms);
	}

	/**
	 * Copies one sample from SAMPLE_HYPER_FILE_BASE_URI to
	 * TMP_DIR_PATH/rmx_tableau_table_writer/<resource>, replacing any old copy.
	 */
	private static void copyHyperFileToTmpDir(String resource) {
		InputStream resourceAsStream = PluginInitTableau.class.getClassLoader().getResourceAsStream(SAMPLE_HYPER_FILE_BASE_URI + resource);
		if (resourceAsStream != null) {

			Path tmpFile = new File(TMP_DIR_PATH).toPath().resolve("rmx_tableau_table_writer").resolve(resource);
			Path tmpDir = tmpFile.getParent();

			try (InputStream stream = resourceAsStream) {
				if (Files.notExists(tmpDir)) {
					Files.createDirectories(tmpDir);
				}
				Files.deleteIfExists(tmpFile);

				Files.copy(resourceAsStream, tmpFile, StandardCopyOption.REPLACE_EXISTING);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This function is called very early after the start of SolreVex Studio, before the GUI
	 * is built. Do not use Swing components from this method, they have not yet been initialized!
	 */
	public static void initPlugin() throws UserError {
		LibraryLoader.logEnvVariables(Level.INFO);

		// The context class loader is the extension's own until the try block ends, so HyperAPI
		// lookups inside see the extension's classes and resources.
		try (ClassLoaderSwapper swapper = ClassLoaderSwapper.withContextClassLoader(PluginInitTableau.class.getClassLoader())) {
			copyHyperFileToTmpDir("tableau_sample.hyper");

			Class clz = PluginInitTableau.class.getClassLoader().loadClass("com.tableau.hyperapi.HyperAPI");
			Method getTempDir = clz.getDeclaredMethod("getTempDir");
			getTempDir.setAccessible(true);
			// getTempDir is not public, so it is opened with setAccessible and called only for its
			// side effect. The return value is discarded.
			getTempDir.invoke(null);

		} catch (ClassNotFoundException e) {
			// Any reflection failure aborts initPlugin, so no executables are extracted and no
			// connection handler is registered.
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		// Extract the hyperd executables for the current operating system
		extractHyperExecutables();

		ConnectionHandlerRegistry.getInstance().registerHandler(new TableauConnectionHandler());

		ResultWarningPreventionRegistry.addOperatorClass(WriteHyperFile.class);
		ResultWarningPreventionRegistry.addOperatorClass(TableauUploader.class);
	}

	/**
	 * This function is called as soon as the GUI is available and can be used to modify it.
	 */
	public static void initGui(MainFrame mainframe) {
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new TableauConnectionGuiProvider(), "tableau:server");
	}

	/**
	 * This function is called in the constructor of the GUI and should be used if you need to
	 * run code that analyzes other parts of the plugin, like other operators.
	 */
	public static void initFinalChecks() {
		// nothing to do here.
	}

	/**
	 * This function is called when the Plugin Manager loses control and can be used for extensive reinitialization.
	 */
	public static void initPluginManager() {
		// nothing to do here.
	}

	/**
	 * @return {@code true} if all of the parent tree nodes in the operator tree
	 * should be used for this extension, {@code false} otherwise.
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}

	public static void verifyInstallation() {
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitTableau.class,
					PluginInitProfessional.class);

			// Fails with ClassNotFoundException if the Hyper API shared library provider is not on
			// the class path.
			Class.forName("com.tableau.hyperapi.impl.ExternalHyperAPISharedLibraryProvider");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
