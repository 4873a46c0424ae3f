// Stand-in for the SolreVex Studio core: a parameter holding an OAuth token, won through its mechanism.
package com.solrevex.parameter;

public class ParameterTypeOAuth extends ParameterTypeString {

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
