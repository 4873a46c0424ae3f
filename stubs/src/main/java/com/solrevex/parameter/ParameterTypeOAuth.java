// Stand-in for the SolreVex Studio core: a secret parameter whose value is a token obtained through an OAuth sign-in.
package com.solrevex.parameter;

public class ParameterTypeOAuth extends ParameterTypePassword {

	private static final long serialVersionUID = 1L;

	private final transient OAuthMechanism oAuthMechanism;

	public ParameterTypeOAuth(String key, String description, OAuthMechanism oAuthMechanism) {
		super(key, description);
		this.oAuthMechanism = oAuthMechanism;
	}

	public OAuthMechanism getOAuthMechanism() {
		return oAuthMechanism;
	}
}
