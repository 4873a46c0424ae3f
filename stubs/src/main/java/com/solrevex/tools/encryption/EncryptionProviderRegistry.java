// Stand-in for the SolreVex Studio core: the encryption keysets (Tink) registered per context, e.g. a project's.
package com.solrevex.tools.encryption;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.JsonKeysetReader;
import com.google.crypto.tink.KeysetHandle;

public enum EncryptionProviderRegistry {

	INSTANCE;

	private final Map<String, KeysetHandle> keysets = new ConcurrentHashMap<>();

	private static String key(String context, EncryptionType type) {
		return type + ":" + context;
	}

	/** Registers the keyset given as JSON under the context; an existing one stays unless overwrite is set. */
	public void registerKeysetForContext(String keysetJSON, String context, EncryptionType type, boolean overwrite)
			throws GeneralSecurityException, IOException {
		KeysetHandle handle = CleartextKeysetHandle.read(JsonKeysetReader.withString(keysetJSON));
		if (overwrite) {
			keysets.put(key(context, type), handle);
		} else {
			keysets.putIfAbsent(key(context, type), handle);
		}
	}

	public void unregisterKeysetForContext(String context, EncryptionType type) throws IOException {
		keysets.remove(key(context, type));
	}

	public boolean isKeysetRegistered(String context, EncryptionType type) {
		return context != null && keysets.containsKey(key(context, type));
	}

	KeysetHandle getKeysetHandle(String context, EncryptionType type) throws GeneralSecurityException {
		KeysetHandle handle = context == null ? null : keysets.get(key(context, type));
		if (handle == null) {
			throw new GeneralSecurityException("No keyset registered for context " + context);
		}
		return handle;
	}
}
