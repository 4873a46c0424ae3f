// Stand-in for the SolreVex Studio core: the user's stored server credentials, by id and address (kept in memory only).
package com.solrevex.gui.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Wallet {

	private static final Wallet INSTANCE = new Wallet();

	private final Map<String, UserCredential> entries = new ConcurrentHashMap<>();

	private Wallet() {}

	public static Wallet getInstance() {
		return INSTANCE;
	}

	public void registerCredentials(String id, UserCredential credential) {
		entries.put(id + "\n" + credential.getURL(), credential);
	}

	/** The credentials stored under the id for the address, or null. */
	public UserCredential getEntry(String id, String url) {
		return entries.get(id + "\n" + url);
	}

	public void removeEntry(String id, String url) {
		entries.remove(id + "\n" + url);
	}
}
