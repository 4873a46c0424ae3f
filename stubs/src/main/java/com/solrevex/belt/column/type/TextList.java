// Stand-in for the SolreVex Studio core: an immutable list of texts, the value of a text-list column.
package com.solrevex.belt.column.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

public final class TextList implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String> texts;

	public TextList(Collection<String> texts) {
		this.texts = Collections.unmodifiableList(new ArrayList<>(texts));
	}

	/** The texts of the other list, each mapped by the operator. */
	public TextList(TextList other, UnaryOperator<String> operator) {
		List<String> mapped = new ArrayList<>();
		for (String text : other.texts) {
			mapped.add(operator.apply(text));
		}
		this.texts = Collections.unmodifiableList(mapped);
	}

	public List<String> asList() {
		return texts;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextList && texts.equals(((TextList) o).texts);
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
