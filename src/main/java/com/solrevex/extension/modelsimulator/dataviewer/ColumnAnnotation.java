package com.solrevex.extension.modelsimulator.dataviewer;

import java.io.Serializable;

/**
 * A short note shown with a column of a data table, in a style that tells how serious it is.
 */
public class ColumnAnnotation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How the note is shown. */
	public enum Style {
		ERROR
	}

	private final String text;
	private final Style style;

	public ColumnAnnotation(String text, Style style) {
		this.text = text;
		this.style = style;
	}

	public String getText() {
		return text;
	}

	public Style getStyle() {
		return style;
	}
}
