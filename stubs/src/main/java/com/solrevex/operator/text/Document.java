// Stand-in for the SolreVex Studio core: a text document passed between operators.
package com.solrevex.operator.text;

import com.solrevex.operator.ResultObjectAdapter;

public class Document extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final String text;

	public Document(String text) {
		this.text = text;
	}

	public String getTokenText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
