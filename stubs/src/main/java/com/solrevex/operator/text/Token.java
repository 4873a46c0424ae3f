// Stand-in for the SolreVex Studio core: one token (word) of a text document, with its weight.
package com.solrevex.operator.text;

import java.io.Serializable;

public class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String token;
	private final double weight;

	public Token(String token, double weight) {
		this.token = token;
		this.weight = weight;
	}

	public String getToken() {
		return token;
	}

	public double getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		return token;
	}
}
