package com.solrevex.extension.html5charts.charts.util;

/**
 * Two values; the second can be replaced.
 *
 * @param <A>
 *         the type of the first value
 * @param <B>
 *         the type of the second value
 */
public class Pair<A, B> {

	private A first;
	private B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public void setFirst(A first) {
		this.first = first;
	}

	public B getSecond() {
		return second;
	}

	public void setSecond(B second) {
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
