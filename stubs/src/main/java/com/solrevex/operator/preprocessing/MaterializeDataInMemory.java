// Stand-in for the SolreVex Studio core: copies the rows of an example set (a view too) into a new table in memory.
package com.solrevex.operator.preprocessing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;

public final class MaterializeDataInMemory {

	private MaterializeDataInMemory() {}

	/** The same copy; the data management (the kind of table) is not chosen here. */
	public static ExampleSet materializeExampleSet(ExampleSet exampleSet, int dataManagement) {
		return materializeExampleSet(exampleSet);
	}

	/** A new example set over cloned attributes (same names and roles, copies of the mappings) holding the set's rows. */
	public static ExampleSet materializeExampleSet(ExampleSet exampleSet) {
		List<Attribute> sources = new ArrayList<>();
		List<Attribute> copies = new ArrayList<>();
		Map<Attribute, String> roles = new LinkedHashMap<>();
		for (Iterator<AttributeRole> it = exampleSet.getAttributes().allAttributeRoles(); it.hasNext();) {
			AttributeRole role = it.next();
			Attribute copy = role.getAttribute().clone();
			if (copy.isNominal()) {
				copy.setMapping((NominalMapping) copy.getMapping().clone());
			}
			sources.add(role.getAttribute());
			copies.add(copy);
			if (role.isSpecial()) {
				roles.put(copy, role.getSpecialName());
			}
		}
		ExampleSetBuilder builder = ExampleSets.from(copies).withRoles(roles);
		for (Example example : exampleSet) {
			double[] row = new double[sources.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = example.getValue(sources.get(i));
			}
			builder.addRow(row);
		}
		return builder.build();
	}
}
