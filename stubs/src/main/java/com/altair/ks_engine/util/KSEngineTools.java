// Stand-in for com.altair.ks_engine, which no registry serves: name checks (characters the engine's storage and
// queries refuse), a free port search by binding, and the preinstalled engine runner (none is installed here).
package com.altair.ks_engine.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.Supplier;

import com.altair.ks_engine.bridge.KSEngineInstallationHandler;
import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceInvalidNameException;

public final class KSEngineTools {

	/** Characters that no workspace or data name may hold (they are file names in the workspace). */
	private static final String STORAGE_BLACKLIST = "/\\:*?\"<>|";

	/** Characters that no column name may hold (quoting, and the separator of the stored table's text). */
	private static final String COLUMN_BLACKLIST = "\"'`,\n\r";

	private KSEngineTools() {}

	public static String checkStorageNameValidity(String name) throws KSEngineWorkspaceInvalidNameException {
		return check(name, STORAGE_BLACKLIST);
	}

	public static String checkColumnNameValidity(String name) throws KSEngineWorkspaceInvalidNameException {
		return check(name, COLUMN_BLACKLIST);
	}

	/** The name without the characters that storage names may not hold; the fallback's name where none is left. */
	public static String stripBlacklistedStorageCharacters(String name, Supplier<String> fallback) {
		StringBuilder result = new StringBuilder();
		for (char c : String.valueOf(name).toCharArray()) {
			if (STORAGE_BLACKLIST.indexOf(c) < 0) {
				result.append(c);
			}
		}
		return result.toString().isBlank() ? fallback.get() : result.toString().trim();
	}

	/**
	 * The first port of start..start+length-1 that can be bound on the host, trying from start+startIndex on and
	 * wrapping around; -1 where none is free.
	 */
	public static int findFreePort(String host, int start, int length, int startIndex) {
		for (int i = 0; i < length; i++) {
			int port = start + (startIndex + i) % length;
			try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName(host))) {
				return port;
			} catch (IOException e) {
				// taken, try the next one
			}
		}
		return -1;
	}

	public static KSEngineInstallationHandler.Runner createPreinstalledSystemSpecificRunner() throws IOException {
		throw new IOException("No preinstalled KS engine on this machine");
	}

	private static String check(String name, String blacklist) throws KSEngineWorkspaceInvalidNameException {
		for (char c : String.valueOf(name).toCharArray()) {
			if (blacklist.indexOf(c) >= 0) {
				throw new KSEngineWorkspaceInvalidNameException(name, String.valueOf(c));
			}
		}
		return name;
	}
}
