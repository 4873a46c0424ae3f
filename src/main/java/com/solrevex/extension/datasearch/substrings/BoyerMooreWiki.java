package com.solrevex.extension.datasearch.substrings;

import java.util.HashMap;
import java.util.Map;

/**
 * Boyer-Moore search with the bad character and good suffix rules.
 */
public class BoyerMooreWiki {

	/**
	 * @return the index of the first occurrence of needle in haystack, or -1 if there is none
	 */
	public int indexOf(char[] haystack, char[] needle) {
		int m = needle.length;
		if (m == 0) {
			return 0;
		}
		Map<Character, Integer> lastIndex = new HashMap<>();
		for (int i = 0; i < m - 1; i++) {
			lastIndex.put(needle[i], i);
		}
		int[] goodSuffix = goodSuffixShifts(needle);
		for (int i = m - 1; i < haystack.length;) {
			int j = m - 1;
			while (needle[j] == haystack[i]) {
				if (j == 0) {
					return i;
				}
				i--;
				j--;
			}
			int badCharacter = m - 1 - lastIndex.getOrDefault(haystack[i], -1);
			i += Math.max(goodSuffix[m - 1 - j], badCharacter);
		}
		return -1;
	}

	/** The shift after a mismatch when the last k characters matched, for each k. */
	private static int[] goodSuffixShifts(char[] needle) {
		int m = needle.length;
		int[] table = new int[m];
		int lastPrefix = m;
		for (int i = m; i > 0; i--) {
			if (isPrefix(needle, i)) {
				lastPrefix = i;
			}
			table[m - i] = lastPrefix - i + m;
		}
		for (int i = 0; i < m - 1; i++) {
			int length = suffixLength(needle, i);
			table[length] = m - 1 - i + length;
		}
		return table;
	}

	private static boolean isPrefix(char[] needle, int p) {
		for (int i = p, j = 0; i < needle.length; i++, j++) {
			if (needle[i] != needle[j]) {
				return false;
			}
		}
		return true;
	}

	private static int suffixLength(char[] needle, int p) {
		int length = 0;
		for (int i = p, j = needle.length - 1; i >= 0 && needle[i] == needle[j]; i--, j--) {
			length++;
		}
		return length;
	}
}
