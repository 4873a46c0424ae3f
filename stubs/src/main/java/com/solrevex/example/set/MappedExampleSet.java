// Stand-in for the SolreVex Studio core: a view on some rows of an example set, in the order a mapping of row indices gives.
package com.solrevex.example.set;

import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;

public class MappedExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleSet parent;
	private final int[] mapping;
	private Attributes attributes;

	/** Row i of this set is row mapping[i] of the parent. */
	public MappedExampleSet(ExampleSet parent, int[] mapping) {
		this.parent = parent;
		this.mapping = mapping.clone();
		this.attributes = parent.getAttributes().clone();
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public int size() {
		return mapping.length;
	}

	@Override
	public Example getExample(int index) {
		return new Example(parent.getExample(mapping[index]).getDataRow(), this);
	}

	@Override
	public ExampleTable getExampleTable() {
		return parent.getExampleTable();
	}

	@Override
	public MappedExampleSet clone() {
		MappedExampleSet copy = (MappedExampleSet) super.clone();
		copy.attributes = attributes.clone();
		return copy;
	}
}
