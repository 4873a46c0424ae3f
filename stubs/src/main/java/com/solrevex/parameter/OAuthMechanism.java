// Stand-in for the SolreVex Studio core: an OAuth sign-in: the address the user opens, then the code given back.
package com.solrevex.parameter;

public interface OAuthMechanism {

	/** The authorization address the user opens in a browser. */
	String startOAuth();

	/** Trades the code the user was given for a token; null on success, else the error message. */
	String endOAuth(String code);

	/** The token won by the last successful endOAuth. */
	String getToken();

	boolean isOAuth2();
}
