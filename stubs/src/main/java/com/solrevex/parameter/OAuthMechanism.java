// Stand-in for the SolreVex Studio core: the sign-in flow behind an OAuth parameter: the address to open, then the code given there exchanged for a token.
package com.solrevex.parameter;

public interface OAuthMechanism {

	/** The address where the user signs in and is given a code. */
	String startOAuth();

	/** The token for the code, or null where the exchange failed. */
	String endOAuth(String code);

	/** The last token obtained. */
	String getToken();

	boolean isOAuth2();
}
