package com.solrevex.extension.datasearch.substrings;

import java.util.HashMap;
import java.util.Map;

/**
 * N-gram distance of two strings: one minus the Dice coefficient of their n-gram multisets (strings shorter than n
 * are their own single gram).
 */
public class NGram {

	private final int n;

	public NGram(int n) {
		this.n = Math.max(1, n);
	}

	/**
	 * @return 0 for equal strings, up to 1 for strings without a common n-gram
	 */
	public double distance(String s1, String s2) {
		if (s1.equals(s2)) {
			return 0;
		}
		Map<String, Integer> grams1 = grams(s1);
		Map<String, Integer> grams2 = grams(s2);
		int total = 0;
		int common = 0;
		for (Map.Entry<String, Integer> gram : grams1.entrySet()) {
			common += Math.min(gram.getValue(), grams2.getOrDefault(gram.getKey(), 0));
			total += gram.getValue();
		}
		for (int count : grams2.values()) {
			total += count;
		}
		return total == 0 ? 0 : 1.0 - 2.0 * common / total;
	}

	private Map<String, Integer> grams(String s) {
		Map<String, Integer> grams = new HashMap<>();
		if (s.length() < n) {
			if (!s.isEmpty()) {
				grams.put(s, 1);
			}
			return grams;
		}
		for (int i = 0; i + n <= s.length(); i++) {
			grams.merge(s.substring(i, i + n), 1, Integer::sum);
		}
		return grams;
	}
}
