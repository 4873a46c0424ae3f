// Stand-in for com.altair.ks_engine, which no registry serves: how many rows an edge's value or range holds (weighted and unweighted).
package com.altair.ks_engine.parser.tree;

public class Frequency {

	private final String weighted;
	private final String unweighted;

	public Frequency(String weighted, String unweighted) {
		this.weighted = weighted;
		this.unweighted = unweighted;
	}

	public String getWeighted() {
		return weighted;
	}

	public String getUnweighted() {
		return unweighted;
	}
}
