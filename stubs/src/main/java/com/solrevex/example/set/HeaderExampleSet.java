// Stand-in for the SolreVex Studio core: the attributes of an example set without its rows.
package com.solrevex.example.set;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.table.MemoryExampleTable;

public class HeaderExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private Attributes attributes;

	public HeaderExampleSet(ExampleSet exampleSet) {
		this.attributes = exampleSet.getAttributes().clone();
	}

	public HeaderExampleSet(Attributes attributes) {
		this.attributes = attributes == null ? new SimpleAttributes() : attributes.clone();
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public ExampleTable getExampleTable() {
		return new MemoryExampleTable();
	}

	@Override
	public HeaderExampleSet clone() {
		HeaderExampleSet copy = (HeaderExampleSet) super.clone();
		copy.attributes = attributes.clone();
		return copy;
	}
}
