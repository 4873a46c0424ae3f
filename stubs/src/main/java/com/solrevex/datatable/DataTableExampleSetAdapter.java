// Stand-in for the SolreVex Studio core: the rows of an example set as a data table (all attributes, regular first; the weights are kept, not shown).
package com.solrevex.datatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;

public class DataTableExampleSetAdapter implements DataTable {

	private final ExampleSet exampleSet;
	private final AttributeWeights weights;
	private final List<Attribute> attributes = new ArrayList<>();

	public DataTableExampleSetAdapter(ExampleSet exampleSet, AttributeWeights weights) {
		this.exampleSet = exampleSet;
		this.weights = weights;
		exampleSet.getAttributes().allAttributes().forEachRemaining(attributes::add);
	}

	public AttributeWeights getWeights() {
		return weights;
	}

	@Override
	public String getName() {
		return exampleSet.getName();
	}

	@Override
	public int getNumberOfColumns() {
		return attributes.size();
	}

	@Override
	public String getColumnName(int column) {
		return attributes.get(column).getName();
	}

	@Override
	public int getNumberOfRows() {
		return exampleSet.size();
	}

	@Override
	public DataTableRow getRow(int index) {
		return new DataTableRow() {

			@Override
			public String getId() {
				return String.valueOf(index);
			}

			@Override
			public double getValue(int column) {
				return exampleSet.getExample(index).getValue(attributes.get(column));
			}

			@Override
			public int getNumberOfValues() {
				return attributes.size();
			}
		};
	}

	@Override
	public void add(DataTableRow row) {
		throw new UnsupportedOperationException("The rows of an example set are not added through its data table.");
	}

	@Override
	public boolean isNominal(int column) {
		return attributes.get(column).isNominal();
	}

	@Override
	public int mapString(int column, String value) {
		return attributes.get(column).getMapping().mapString(value);
	}

	@Override
	public String mapIndex(int column, int index) {
		return attributes.get(column).getMapping().mapIndex(index);
	}

	@Override
	public Iterator<DataTableRow> iterator() {
		List<DataTableRow> rows = new ArrayList<>();
		for (int i = 0; i < getNumberOfRows(); i++) {
			rows.add(getRow(i));
		}
		return rows.iterator();
	}
}
