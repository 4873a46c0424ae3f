// Stand-in for the SolreVex Studio core: a free-text annotation of a column; one per column.
package com.solrevex.belt.util;

import java.util.Objects;

public final class ColumnAnnotation implements ColumnMetaData {

	private static final long serialVersionUID = 1L;

	private final String annotation;

	public ColumnAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String annotation() {
		return annotation;
	}

	@Override
	public String type() {
		return "com.solrevex.belt.meta.column.annotation";
	}

	@Override
	public Uniqueness uniqueness() {
		return Uniqueness.COLUMN;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ColumnAnnotation && Objects.equals(annotation, ((ColumnAnnotation) o).annotation);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(annotation);
	}

	@Override
	public String toString() {
		return annotation;
	}
}
