/*
 * Checks whether a Compose batch script is configured and tries to find one on the machine. It is
 * used as a single shared instance. isComposeInstalled only tests the executable name that a
 * ComposeProcessBuilder derives; scriptingSetupTest then starts that builder with a version query
 * and judges its output. autodetectPath tries the PATH first, then fixed Windows or Linux/Mac
 * folders, and falls back to a default string.
 */
package com.solrevex.extension.composescripting.operator.scripting.compose;

import com.solrevex.extension.composescripting.operator.scripting.AbstractSetupTester;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.I18N;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.Tools;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Tests the configuration and setup of Compose.
 *
 */
public final class ComposeSetupTester extends AbstractSetupTester {
    /** The name of the Compose batch script. */
    public static final String COMPOSESCRIPT_NAME = "Compose_batch";
    private static final String COMPOSESCRIPT_EXE = COMPOSESCRIPT_NAME + ".bat";
    /**
     * Matched against the whole executable name and case-sensitively. For example,
     * "dir/Compose_batch.bat" and "ComposeBatch" match, while "compose_batch" does not.
     */
    public static final String COMPOSESCRIPT_NAME_REGEX = ".*Compose(_b|B)atch(.bat)*";

    private static final String WINDOWS_DEFAULT_COMPOSESCRIPT_PATH = "C:/Program Files/Altair/2024";
    private static final String[] LINUX_MAC_FOLDERS = new String[]{"/usr/local/altair", "/usr/local/bin"};
    private static final String LINUX_MAC_COMPOSESCRIPT_GLOB = COMPOSESCRIPT_NAME + "*";
    private static final String[] WINDOWS_PATH_PREFIXES = new String[]{WINDOWS_DEFAULT_COMPOSESCRIPT_PATH, "C:/Altair/Program Files"};
    private static final String[] WINDOWS_FOLDER_GLOBS = new String[]{"Compose*"};
    /**
     * A relative file name that the Windows folder search combines with each prefix and folder
     * glob, such as a prefix joined with a "Compose*" folder and then this name.
     */
    private static final String WINDOWS_FILE_NAME = "bin" + File.separatorChar + COMPOSESCRIPT_EXE;
    /**
     * The constructor is private, so this is the only instance; the operator and the path
     * parameter type both use it.
     */
    public static final ComposeSetupTester INSTANCE = new ComposeSetupTester();

    /**
     * Cleared once a builder passes the name check in scriptingSetupTest.
     */
    private boolean showInstallationLink = true;

    private ComposeSetupTester(){};

    /**
     * Tests if the executable name of the given process builder refers to the Compose batch script.
     * @param process
     * @return
     */
    public boolean isComposeInstalled(ComposeProcessBuilder process) {
        String composePath = process.getExecutableName();
        return composePath.matches(COMPOSESCRIPT_NAME_REGEX);
    }

    @Override
    public ActionResult scriptingSetupTest(ComposeProcessBuilder processbuilder) {
        if (!isComposeInstalled(processbuilder)) {
            return new SimpleActionResult(I18N.getGUIMessage("setup.action.compose_scripting.Composescript.failure"),
                    ActionResult.Result.FAILURE);
        } else {
            showInstallationLink = false;
        }

        // Merges stderr into stdout, so the text read after the run holds both streams.
        processbuilder.redirectErrorStream(true);
        ActionResult.Result result = ActionResult.Result.FAILURE;
        String message;

        // This replaces any arguments the builder was given earlier; only the executable name from
        // its construction is kept.
        processbuilder.setArguments("-rmversioncommand", "-f", "rmversioncommand_dummy.oml");
        try {
            Process process = processbuilder.start();
            // Waits for the process to exit before reading its output, then reads the whole stream
            // as one string.
            process.waitFor();
            String version = Tools.parseInputStreamToString(process.getInputStream(), true);
          // Output that repeats the dummy file name is taken as a version that does not recognise
          // the version command. Any other output counts as success and is embedded in the success
          // message.
          if (!version.contains("rmversioncommand_dummy.oml")) {
                message = I18N.getGUIMessage("setup.action.compose_scripting.test_setup.success", version);
                     result = ActionResult.Result.SUCCESS;
            } else {
                 final String errorMessage = "invalid Altair Compose version; minimum compatible version is 2024.<br>" +
                                             "Please update your Altair Compose installation.";
                  message = I18N.getGUIMessage("setup.action.compose_scripting.test_setup.failure", errorMessage);
            }
        } catch (IOException | InterruptedException e) {
            // A start failure or an interrupted wait also yields FAILURE, with the exception's own
            // message.
            message = I18N.getGUIMessage("setup.action.compose_scripting.test_setup.failure", e.getLocalizedMessage());
        }
        return new SimpleActionResult(message, result);
    }

    @Override
    public ResourceAction showActionLink(ComposeProcessBuilder process) {
        return null;
    }

    /**
     * If the executable ("Compose_batch") cannot be found in the PATH, search WINDOWS_PATH_PREFIXES and LINUX_MAC_FOLDERS for the first match, finally returning the location of the Compose Script Executable. See {@link ComposeSetupTester#LINUX_MAC_FOLDERS}
     * and {@link ComposeSetupTester#WINDOWS_PATH_PREFIXES} for predefined directories.
     *
     * @return The absolute path of Compose Script, otherwise the default Windows installation path on Windows or Compose_batch on other systems.
     */
    @Override
    public String autodetectPath(){
        // The PATH is searched first, by the executable name and by the plain script name; only
        // when that finds nothing are the OS-specific folders tried.
        Path composePath = checkOnPath(COMPOSESCRIPT_EXE, COMPOSESCRIPT_NAME, null);
        if (composePath == null) {
            if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.
                                                            OperatingSystem.WINDOWS) {
                composePath = checkPossibleWindowsFolders(WINDOWS_PATH_PREFIXES, WINDOWS_FOLDER_GLOBS, WINDOWS_FILE_NAME);
            } else {
                composePath = checkPossibleLinuxMacFolders(LINUX_MAC_FOLDERS, LINUX_MAC_COMPOSESCRIPT_GLOB);
            }
        }
        String pathString;
        if (composePath != null) {
            // A found location is always made absolute before it is returned.
            pathString = composePath.toAbsolutePath().toString();
        } else {
            if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.
                    OperatingSystem.WINDOWS) {
                // Nothing was found, so Windows gets the default installation folder and other
                // systems get the bare script name.
                pathString = WINDOWS_DEFAULT_COMPOSESCRIPT_PATH;
            } else {
                pathString = COMPOSESCRIPT_NAME;
            }
        }
        return pathString;
    }

}
