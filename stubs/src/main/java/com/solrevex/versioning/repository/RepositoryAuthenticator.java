// Stand-in for the SolreVex Studio core: hands the current token for the git remote (null where there is none).
package com.solrevex.versioning.repository;

import java.util.function.Supplier;

public class RepositoryAuthenticator {

	private final Supplier<String> tokenSupplier;

	public RepositoryAuthenticator(Supplier<String> tokenSupplier) {
		this.tokenSupplier = tokenSupplier;
	}

	public String getToken() {
		return tokenSupplier.get();
	}
}
