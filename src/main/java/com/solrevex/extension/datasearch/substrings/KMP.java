package com.solrevex.extension.datasearch.substrings;

/**
 * Knuth-Morris-Pratt search of one pattern in texts.
 */
public class KMP {

	private final String pattern;
	private final int[] failure;

	public KMP(String pattern) {
		this.pattern = pattern;
		failure = new int[pattern.length()];
		for (int i = 1, k = 0; i < pattern.length(); i++) {
			while (k > 0 && pattern.charAt(i) != pattern.charAt(k)) {
				k = failure[k - 1];
			}
			if (pattern.charAt(i) == pattern.charAt(k)) {
				k++;
			}
			failure[i] = k;
		}
	}

	/**
	 * @return the offset of the first occurrence of the pattern in the text, or the text's length if there is none
	 */
	public int search(String text) {
		if (pattern.isEmpty()) {
			return 0;
		}
		for (int i = 0, k = 0; i < text.length(); i++) {
			while (k > 0 && text.charAt(i) != pattern.charAt(k)) {
				k = failure[k - 1];
			}
			if (text.charAt(i) == pattern.charAt(k)) {
				k++;
			}
			if (k == pattern.length()) {
				return i - k + 1;
			}
		}
		return text.length();
	}
}
