// Stand-in for the SolreVex Studio core: the studio's signature check of the jars that hold the given classes. No build here carries the studio's signature, so every check is refused.
package com.solrevex.license.verification;

import java.security.GeneralSecurityException;

public final class JarVerifier {

	private JarVerifier() {}

	public static void verify(Class<?>... classes) throws GeneralSecurityException {
		StringBuilder names = new StringBuilder();
		for (Class<?> clazz : classes) {
			names.append(names.length() == 0 ? "" : ", ").append(clazz == null ? "null" : clazz.getName());
		}
		throw new GeneralSecurityException("No studio signature on the code of: " + names);
	}
}
