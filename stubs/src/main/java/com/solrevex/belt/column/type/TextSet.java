// Stand-in for the SolreVex Studio core: an immutable sorted set of texts, the value of a text-set column.
package com.solrevex.belt.column.type;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

public final class TextSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SortedSet<String> texts;

	public TextSet(Collection<String> texts) {
		this.texts = Collections.unmodifiableSortedSet(new TreeSet<>(texts));
	}

	/** The texts of the other set, each mapped by the operator (equal results merge). */
	public TextSet(TextSet other, UnaryOperator<String> operator) {
		SortedSet<String> mapped = new TreeSet<>();
		for (String text : other.texts) {
			mapped.add(operator.apply(text));
		}
		this.texts = Collections.unmodifiableSortedSet(mapped);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextSet && texts.equals(((TextSet) o).texts);
	}

	@Override
	public int hashCode() {
		return texts.hashCode();
	}

	@Override
	public String toString() {
		return texts.toString();
	}
}
