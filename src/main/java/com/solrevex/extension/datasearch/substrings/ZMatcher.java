package com.solrevex.extension.datasearch.substrings;

/**
 * Substring search by the Z algorithm over pattern, separator and text.
 */
public class ZMatcher {

	/**
	 * @return the offset of the first occurrence of the pattern in the text at or after from, or -1 if there is none
	 */
	public int match(String pattern, String text, int from) {
		int m = pattern.length();
		String joined = pattern + '\0' + text;
		int[] z = new int[joined.length()];
		for (int i = 1, left = 0, right = 0; i < joined.length(); i++) {
			if (i < right) {
				z[i] = Math.min(right - i, z[i - left]);
			}
			while (i + z[i] < joined.length() && joined.charAt(z[i]) == joined.charAt(i + z[i])) {
				z[i]++;
			}
			if (i + z[i] > right) {
				left = i;
				right = i + z[i];
			}
		}
		for (int i = Math.max(from, 0); i + m <= text.length(); i++) {
			if (z[m + 1 + i] >= m) {
				return i;
			}
		}
		return -1;
	}
}
