package com.solrevex.extension.datasearch.substrings;

/**
 * Rabin-Karp search of one pattern in texts by rolling hashes (checked character by character on a hash hit).
 */
public class RabinKarp {

	private static final long PRIME = 1_000_000_007L;
	private static final long RADIX = 256;

	private final String pattern;
	private final long patternHash;
	private long highestPower = 1;

	public RabinKarp(String pattern) {
		this.pattern = pattern;
		for (int i = 1; i < pattern.length(); i++) {
			highestPower = (highestPower * RADIX) % PRIME;
		}
		patternHash = hash(pattern, pattern.length());
	}

	private static long hash(String text, int length) {
		long h = 0;
		for (int i = 0; i < length; i++) {
			h = (h * RADIX + text.charAt(i)) % PRIME;
		}
		return h;
	}

	/**
	 * @return the offset of the first occurrence of the pattern in the text, or the text's length if there is none
	 */
	public int search(String text) {
		int m = pattern.length();
		if (m > text.length()) {
			return text.length();
		}
		long textHash = hash(text, m);
		for (int i = 0; ; i++) {
			if (textHash == patternHash && text.regionMatches(i, pattern, 0, m)) {
				return i;
			}
			if (i + m >= text.length()) {
				return text.length();
			}
			textHash = (textHash + PRIME - highestPower * text.charAt(i) % PRIME) % PRIME;
			textHash = (textHash * RADIX + text.charAt(i + m)) % PRIME;
		}
	}
}
