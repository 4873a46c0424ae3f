// Stand-in for the SolreVex Studio core: a pair of values ordered by its first, then its second value.
package com.solrevex.tools.container;

import java.io.Serializable;
import java.util.Objects;

public class Tupel<T0 extends Comparable<T0>, T1 extends Comparable<T1>> implements Comparable<Tupel<T0, T1>>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T0 first;
	private final T1 second;

	public Tupel(T0 first, T1 second) {
		this.first = first;
		this.second = second;
	}

	public T0 getFirst() {
		return first;
	}

	public T1 getSecond() {
		return second;
	}

	@Override
	public int compareTo(Tupel<T0, T1> other) {
		int result = first.compareTo(other.first);
		return result != 0 ? result : second.compareTo(other.second);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tupel<?, ?> t && Objects.equals(first, t.first) && Objects.equals(second, t.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + "," + second + ")";
	}
}
