// Stand-in for com.altair.ks_engine, which no registry serves: a column of a model's schema: its name and how its splits show (ranges or value lists).
package com.altair.ks_engine.parser.schema;

public class KSAttribute {

	public enum Display {
		RANGE, LIST
	}

	private final String name;
	private final Display display;

	public KSAttribute(String name, Display display) {
		this.name = name;
		this.display = display;
	}

	public String getName() {
		return name;
	}

	public Display getDisplay() {
		return display;
	}
}
