// Stand-in for the SolreVex Studio core: a data table row holding its values.
package com.solrevex.datatable;

public class SimpleDataTableRow implements DataTableRow {

	private final double[] values;
	private final String id;

	public SimpleDataTableRow(double[] values, String id) {
		this.values = values;
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public double getValue(int index) {
		return values[index];
	}

	@Override
	public int getNumberOfValues() {
		return values.length;
	}
}
