// Stand-in for the SolreVex Studio core: an example set over all rows of an example table.
package com.solrevex.example.set;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.ExampleTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleTable exampleTable;

	private Attributes attributes = new SimpleAttributes();

	public SimpleExampleSet(ExampleTable exampleTable) {
		this(exampleTable, null, null);
	}

	/**
	 * The given regular attributes (all table columns that are not special if null) and the special ones with
	 * their role names.
	 */
	public SimpleExampleSet(ExampleTable exampleTable, List<Attribute> regularAttributes,
			Map<Attribute, String> specialAttributes) {
		this.exampleTable = exampleTable;
		Map<String, String> specialByName = new HashMap<>();
		if (specialAttributes != null) {
			specialAttributes.forEach((attribute, role) -> specialByName.put(attribute.getName(), role));
		}
		List<Attribute> regular = regularAttributes != null ? regularAttributes
				: Arrays.asList(exampleTable.getAttributes());
		for (Attribute attribute : regular) {
			if (!specialByName.containsKey(attribute.getName())) {
				attributes.addRegular(attribute);
			}
		}
		if (specialAttributes != null) {
			for (Map.Entry<Attribute, String> entry : specialAttributes.entrySet()) {
				AttributeRole role = new AttributeRole(entry.getKey());
				role.setSpecial(entry.getValue());
				attributes.add(role);
			}
		}
	}

	/** A view on the same table with cloned attributes. */
	public SimpleExampleSet(SimpleExampleSet exampleSet) {
		this.exampleTable = exampleSet.exampleTable;
		this.attributes = exampleSet.attributes.clone();
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public int size() {
		return exampleTable.size();
	}

	@Override
	public ExampleTable getExampleTable() {
		return exampleTable;
	}

	@Override
	public SimpleExampleSet clone() {
		SimpleExampleSet copy = (SimpleExampleSet) super.clone();
		copy.attributes = attributes.clone();
		return copy;
	}
}
