package com.solrevex.extension.operator;

import com.solrevex.operator.ResultObjectAdapter;

/**
 * The answer of an optimization operator as text (the solver's reply or the computed path), shown as it is in the
 * result area.
 */
public class NewModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private String model = "";

	public void setmodel(String model) {
		this.model = model;
	}

	@Override
	public String toString() {
		return model;
	}
}
