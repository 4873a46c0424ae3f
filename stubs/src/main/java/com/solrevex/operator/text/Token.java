// Stand-in for the SolreVex Studio core: one token of a text document, with its weight.
package com.solrevex.operator.text;

import java.io.Serializable;

public class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String token;

	private final double weight;

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return token;
	}

	public Token(String token, double weight) {
		this.token = token;
		this.weight = weight;
	}

	public double getWeight() {
		return weight;
	}
}
