// Stand-in for the SolreVex Studio core: finds the OAuth value provider of a type (the stand-in knows none).
package com.solrevex.connection.oauth.provider;

public final class OAuthProviderDiscovery {

	private OAuthProviderDiscovery() {}

	/** The provider of this type, or null where none is installed. */
	public static OauthValueProvider instantiateProvider(String providerType) {
		return null;
	}
}
