/*
 * Finds and checks a local Compose scripting install, through one shared INSTANCE. Name regexes
 * decide whether a process builder's executable looks like the batch script or the bridge
 * launcher. scriptingSetupTest runs that executable and judges its combined output. autodetectPath
 * searches the PATH first, then OS-specific folders, and falls back to a fixed default when
 * nothing is found.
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

public final class ComposeSetupTester extends AbstractSetupTester {

	private ComposeSetupTester() {}

	private static final String COMPOSESCRIPT_NAME = "Compose_batch";
	/**
	 * String.matches must cover the whole string, so the leading ".*" lets a full path match. The
	 * pattern accepts "Compose_batch" (Windows), "Compose_Batch" (Linux) and "ComposeBatch".
	 */
	private static final String COMPOSESCRIPT_NAME_REGEX = ".*" + "Compose(_b|_B|B)atch" + "(.bat)*";
	/**
	 * Same full-path form as the regex above, but for the bridge launcher; isBridgeInstalled
	 * checks only this pattern.
	 */
	private static final String OMLBRIDGE_NAME_REGEX = ".*" + "omlrmbridge_launcher" + "(.bat)*";

	private static final String COMPOSESCRIPT_EXE = COMPOSESCRIPT_NAME + ".bat";

	private static final String WINDOWS_DEFAULT_COMPOSESCRIPT_PATH = "C:/Program Files/Altair/2025";

	private static final String[] LINUX_MAC_FOLDERS = { "/usr/local/altair", "/usr/local/bin" };
	/**
	 * Glob matched inside each of LINUX_MAC_FOLDERS, so names such as "Compose_batch" or any name
	 * with that prefix qualify.
	 */
	private static final String LINUX_MAC_COMPOSESCRIPT_GLOB = COMPOSESCRIPT_NAME + "*";

	private static final String[] WINDOWS_PATH_PREFIXES = { "C:/Program Files/Altair/2025", "C:/Program Files/Altair" };
	private static final String[] WINDOWS_FOLDER_GLOBS = { "Compose*" };

	/**
	 * Relative path joined under each folder that matches WINDOWS_FOLDER_GLOBS; on Windows it
	 * reads "bin\Compose_batch.bat".
	 */
	private static final String WINDOWS_FILE_NAME = "bin" + File.separatorChar + COMPOSESCRIPT_EXE;

	public static final ComposeSetupTester INSTANCE = new ComposeSetupTester();

	/**
	 * Cleared by scriptingSetupTest once the name check passes, and never set back to true in this
	 * class.
	 */
	private boolean showInstallationLink = true;

	/**
	 * @return true if Compose is installed
	 */
	public boolean isComposeInstalled(ComposeProcessBuilder process) {
		// matches needs the whole string to fit, so "/opt/x/Compose_Batch" passes through the
		// leading ".*", while a name ending in "compose_batch" fails because the capital C is
		// required.
		String composePath = process.getExecutableName();
		return composePath.matches(COMPOSESCRIPT_NAME_REGEX) || composePath.matches(OMLBRIDGE_NAME_REGEX);
	}

	/** @return true if the configured executable is the Compose bridge launcher */
	public boolean isBridgeInstalled(ComposeProcessBuilder process) {
		String composePath = process.getExecutableName();
		return composePath.matches(OMLBRIDGE_NAME_REGEX);
	}

	@Override
	public ActionResult scriptingSetupTest(ComposeProcessBuilder processbuilder) {
		// A name that fits neither pattern fails at once, and no process is started.
		if (!isComposeInstalled(processbuilder)) {
			return new SimpleActionResult(I18N.getGUIMessage("setup.action.compose_scripting.Composescript.failure"), ActionResult.Result.FAILURE);
		}
		showInstallationLink = false;
		// Merges stderr into stdout, so the single input stream read below captures both.
		processbuilder.redirectErrorStream(true);
		// Starts as FAILURE; only the success branch below changes it.
		ActionResult.Result result = ActionResult.Result.FAILURE;
		String message;
		try {
			Process process = processbuilder.start();
			// The exit code is ignored, and the verdict rests only on the output text read after
			// the process ends.
			process.waitFor();
			String version = Tools.parseInputStreamToString(process.getInputStream(), true);
			// If the output still names the dummy script, the version is treated as too old;
			// otherwise the whole output is shown as the version text.
			if (!version.contains("rmversioncommand_dummy.oml")) {
				// Install success
				message = I18N.getGUIMessage("setup.action.compose_scripting.test_setup.success", version);
				result = ActionResult.Result.SUCCESS;
			} else {
				String errorMessage = "invalid Altair Compose version; " +
						"minimum compatible version is 2024.<br>Please update your Altair Compose installation.";
				message = I18N.getGUIMessage("setup.action.compose_scripting.test_setup.failure", errorMessage);
			}
		} catch (IOException | InterruptedException e) {
			// A failure to start the process, or an interrupted wait, is reported as a setup
			// failure with the exception's message.
			message = I18N.getGUIMessage("setup.action.compose_scripting.test_setup.failure", e.getLocalizedMessage());
		}
		return new SimpleActionResult(message, result);
	}

	@Override
	public ResourceAction showActionLink(ComposeProcessBuilder process) {
		return null;
	}

	@Override
	public String autodetectPath() {
		// The inherited PATH lookup runs first, and the folder scans below run only when it finds
		// nothing.
		Path composePath = checkOnPath(COMPOSESCRIPT_EXE, COMPOSESCRIPT_NAME, null);
		if (composePath == null) {
			if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
				composePath = checkPossibleWindowsFolders(WINDOWS_PATH_PREFIXES, WINDOWS_FOLDER_GLOBS, WINDOWS_FILE_NAME);
			} else {
				composePath = checkPossibleLinuxMacFolders(LINUX_MAC_FOLDERS, LINUX_MAC_COMPOSESCRIPT_GLOB);
			}
		}
		String pathString;
		if (composePath != null) {
			pathString = composePath.toAbsolutePath().toString();
		} else {
			// With no match, Windows gets a default install folder rather than the .bat file, and
			// other systems get the bare script name.
			if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
				pathString = WINDOWS_DEFAULT_COMPOSESCRIPT_PATH;
			} else {
				pathString = COMPOSESCRIPT_NAME;
			}
		}
		return pathString;
	}
}
