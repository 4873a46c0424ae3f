// Stand-in for the SolreVex Studio core: encrypts with the keyset registered under a context.
package com.solrevex.tools.encryption;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.KeysetHandle;

public class EncryptionProvider {

	private final String context;
	private final EncryptionType type;

	public EncryptionProvider(String context, EncryptionType type) {
		this.context = context;
		this.type = type;
	}

	protected KeysetHandle getKeysetHandle() throws GeneralSecurityException {
		return EncryptionProviderRegistry.INSTANCE.getKeysetHandle(context, type);
	}
}
