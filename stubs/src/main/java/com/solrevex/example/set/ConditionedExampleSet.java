// Stand-in for the SolreVex Studio core: a view on the examples of a set that fulfil a condition.
package com.solrevex.example.set;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;

public class ConditionedExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleSet parent;
	private final List<Integer> rows = new ArrayList<>();
	private Attributes attributes;

	public ConditionedExampleSet(ExampleSet parent, Condition condition) {
		this.parent = parent;
		this.attributes = parent.getAttributes().clone();
		for (int i = 0; i < parent.size(); i++) {
			if (condition.conditionOk(parent.getExample(i))) {
				rows.add(i);
			}
		}
	}

	@Override
	public Example getExample(int index) {
		return new Example(parent.getExample(rows.get(index)).getDataRow(), this);
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public ExampleTable getExampleTable() {
		return parent.getExampleTable();
	}

	@Override
	public ConditionedExampleSet clone() {
		ConditionedExampleSet copy = (ConditionedExampleSet) super.clone();
		copy.attributes = attributes.clone();
		return copy;
	}
}
