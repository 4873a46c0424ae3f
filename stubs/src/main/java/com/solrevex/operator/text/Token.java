// Stand-in for the SolreVex Studio core: one token of a text document, with its weight.
package com.solrevex.operator.text;

import java.io.Serializable;

public class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String token;

	private final float weight;

	public Token(String token, float weight) {
		this.token = token;
		this.weight = weight;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return token;
	}
}
