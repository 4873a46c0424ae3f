// Stand-in for com.altair.ks_engine, which no registry serves: a range of an edge: its bounds as (kind, value) pairs (kinds open, closed, infinity), or one pair
// (single, missing).
package com.altair.ks_engine.parser.tree;

import java.util.List;

import com.solrevex.tools.container.Pair;

public class Range {

	private final List<Pair<String, String>> ranges;

	public Range(List<Pair<String, String>> ranges) {
		this.ranges = ranges;
	}

	public List<Pair<String, String>> getRanges() {
		return ranges;
	}
}
