/*
 * Static helpers for the Compose scripting operator: OS detection, quoting paths for Windows
 * command lines, locating the scripts folder under an install root and deleting paths. They also
 * check or end processes by PID through OS commands, using tasklist and taskkill on Windows and
 * kill elsewhere.
 */
package com.solrevex.extension.composescripting.operator.scripting.compose;

import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.TempFileTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

public class ComposeUtils {	

	public static final boolean DEBUG = false;

	public static void deletePath(Path path) {
		// deleteQuietly returns false instead of throwing, and the path is then handed to
		// TempFileTools for later cleanup.
		if (!FileUtils.deleteQuietly(path.toFile())) {
			TempFileTools.registerCleanup(path);
		}		
	}

	public static final boolean isWindowsOS() {
		return SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;
	}
	public static void dbgPrintMsg(String msg) {
	}
	public static void dbgPrintPath(String msg, Path path) {
	}	
	public static void debugMsg(List<String> args) {
	}

	public static String quotePath(String inputPath) {
		// Wraps the path only on Windows, when it holds whitespace and has a quote at neither end,
		// so C:\My Dir\x.bat becomes "C:\My Dir\x.bat"; a path with a quote at only one end is
		// left unchanged.
		if (inputPath != null && isWindowsOS() && inputPath.matches(".*\\s+.*") &&
				!inputPath.startsWith("\"") && !inputPath.endsWith("\"")) {
			inputPath = "\"" + inputPath + "\"";
		}
		return inputPath;
	}

	public static Path getComposeScriptsDir(Path installationRoot) {
		boolean isWindows = isWindowsOS();
		// On Windows the root is scanned directly; elsewhere a fixed subfolder beneath it is
		// scanned.
		File rootdir = isWindows ? installationRoot.toFile() : 
				Paths.get(installationRoot.toString(), "altair").toFile();		

		if (rootdir.exists()) {
			var files = rootdir.listFiles();
			if (files != null) {
				// Returns for the first directory starting with "Compose" in listFiles order,
				// which is unsorted, and does not check that the hwx or scripts subfolder exists.
				for (var f: files) {
					if (f.isDirectory() && f.getName().startsWith("Compose")) {
						if (isWindows) {
							return Paths.get(f.getAbsolutePath(), "hwx");
						} else {
							return Paths.get(f.getAbsolutePath(), "scripts");

						}
					}
				}
			}
		}
		// Null when the root is missing, cannot be listed or holds no matching folder.
		return null;
	}

	public static void  killProcess(long pid) {
		ProcessBuilder processBuilder; 
		if (isWindowsOS()) {
			// /F forces termination, while plain kill sends the default TERM signal; either way
			// this waits for the command, and failures are only logged.
			processBuilder = new ProcessBuilder("taskkill", "/PID", String.valueOf(pid), "/F");
		} else {
			processBuilder = new ProcessBuilder("kill", String.valueOf(pid));
		}
		try {
			processBuilder.start().waitFor();
		} catch (IOException | InterruptedException e) {
			LogService.getRoot().log(Level.WARNING, "Could not kill process " + pid, e);
		}
	}
	public static boolean isProcessAlive(long pid) {
		try {
			if (isWindowsOS()) {
				// The PID filter limits the listing, and the process counts as alive as soon as
				// any output line contains the PID's digits.
				Process process = new ProcessBuilder("tasklist", "/FI", "PID eq " + pid).start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						if (line.contains(String.valueOf(pid))) {
							return true;
						}
					}
				} finally {
					reader.close();
				}
				return false;
			} else { // *nix
				// kill -0 sends no signal; exit code 0 means the process exists and can be
				// signalled.
				Process process = new ProcessBuilder("kill", "-0", String.valueOf(pid)).start();
				int exitCode = process.waitFor();
				return exitCode == 0;
			}
		} catch (IOException | InterruptedException e) {
			// When the command cannot run or the wait is interrupted, the process is reported as
			// not alive.
			LogService.getRoot().log(Level.INFO, "Could not check if process is alive " + pid, e);
			return false;
		}
	}    
	/*
	 * DEBUGGING UTILITIES
	 */
	public static void printLineNumber() { 
	}

	public static String formatString(String inputString) {
		// Pads the value with brackets and spaces, so "abc" becomes " [abc] ".
		return " [" + inputString + "] ";
	}

}
