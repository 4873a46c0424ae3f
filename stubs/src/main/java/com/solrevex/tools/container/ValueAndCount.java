// Stand-in for the SolreVex Studio core: a nominal value and how often it occurs; sorted most frequent first.
package com.solrevex.tools.container;

public class ValueAndCount implements Comparable<ValueAndCount> {

	private final String value;
	private final int count;

	public ValueAndCount(String value, int count) {
		this.value = value;
		this.count = count;
	}

	public String getValue() {
		return value;
	}

	public int getCount() {
		return count;
	}

	@Override
	public int compareTo(ValueAndCount other) {
		return Integer.compare(other.count, count);
	}
}
