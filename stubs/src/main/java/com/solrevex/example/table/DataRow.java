// Stand-in for the SolreVex Studio core: one row of an example table, values by column index.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

import java.io.Serializable;

public abstract class DataRow implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The value in the column, or defaultValue if the row holds none there. */
	public abstract double get(int index, double defaultValue);

	public abstract void set(int index, double value);

	/** The number of columns this row has room for. */
	public abstract int size();

	public double get(Attribute attribute) {
		return attribute.getValue(this);
	}

	public void set(Attribute attribute, double value) {
		attribute.setValue(this, value);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < size(); i++) {
			text.append(i == 0 ? "" : ",").append(get(i, Double.NaN));
		}
		return text.toString();
	}
}
