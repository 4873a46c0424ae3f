// Stand-in for the SolreVex Studio core: a pair of values.
package com.solrevex.tools.container;
import java.io.Serializable;

import java.util.Objects;

public class Pair<T, K> {

	private T first;
	private K second;

	public Pair(T first, K second) {
		this.first = first;
		this.second = second;
	}

	public T getFirst() {
		return first;
	}

	public K getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair<?, ?> p && Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	public void setFirst(T first) {
		this.first = first;
	}

	public void setSecond(K second) {
		this.second = second;
	}

	@Override
	public String toString() {
		return first + " : " + second;
	}

	public static <T, K> Pair<T, K> of(T first, K second) {
		return new Pair<>(first, second);
	}
}
