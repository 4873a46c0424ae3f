package com.solrevex.extension.datasearch.substrings;

import java.util.HashMap;
import java.util.Map;

/**
 * Substring search by a finite automaton built from the pattern.
 */
public class AutomatonMatcher {

	/**
	 * @return the offset of the first occurrence of the pattern in the text at or after from, or -1 if there is none
	 */
	public int match(String pattern, String text, int from) {
		int m = pattern.length();
		if (m == 0) {
			return from <= text.length() ? from : -1;
		}
		// transitions.get(state).get(c): the next state after reading c in state
		@SuppressWarnings("unchecked")
		Map<Character, Integer>[] transitions = new Map[m];
		for (int state = 0; state < m; state++) {
			transitions[state] = new HashMap<>();
			for (int j = 0; j < m; j++) {
				char c = pattern.charAt(j);
				if (!transitions[state].containsKey(c)) {
					transitions[state].put(c, nextState(pattern, state, c));
				}
			}
		}
		int state = 0;
		for (int i = Math.max(from, 0); i < text.length(); i++) {
			state = transitions[state].getOrDefault(text.charAt(i), 0);
			if (state == m) {
				return i - m + 1;
			}
		}
		return -1;
	}

	/** The length of the longest prefix of the pattern that ends the first state characters followed by c. */
	private static int nextState(String pattern, int state, char c) {
		String read = pattern.substring(0, state) + c;
		for (int length = Math.min(state + 1, pattern.length()); length > 0; length--) {
			if (read.endsWith(pattern.substring(0, length))) {
				return length;
			}
		}
		return 0;
	}
}
