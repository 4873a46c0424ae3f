// Stand-in for the SolreVex Studio core: ranges (ascending upper limits, each with a name) per numerical attribute; replaces values by the name of their range.
package com.solrevex.operator.preprocessing.discretization;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Tupel;

public class DiscretizationModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	private Map<String, SortedSet<Tupel<Double, String>>> rangesMap = new HashMap<>();

	protected DiscretizationModel() {
	}

	public DiscretizationModel(ExampleSet exampleSet) {
		super(exampleSet);
	}

	public void setRanges(Map<String, SortedSet<Tupel<Double, String>>> ranges) {
		this.rangesMap = ranges;
	}

	public Map<String, SortedSet<Tupel<Double, String>>> getRanges() {
		return rangesMap;
	}

	public Set<String> getAttributeNames() {
		return rangesMap.keySet();
	}

	@Override
	public ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException {
		for (String name : new LinkedHashSet<>(getAttributeNames())) {
			Attribute attribute = exampleSet.getAttributes().get(name);
			if (attribute == null || !attribute.isNumerical()) {
				continue;
			}
			Attribute nominal = AttributeFactory.createAttribute(name, Ontology.NOMINAL);
			exampleSet.getExampleTable().addAttribute(nominal);
			for (Example example : exampleSet) {
				double value = example.getValue(attribute);
				String range = null;
				if (!Double.isNaN(value)) {
					for (Tupel<Double, String> upper : rangesMap.get(name)) {
						if (value <= upper.getFirst()) {
							range = upper.getSecond();
							break;
						}
					}
				}
				example.setValue(nominal, range == null ? Double.NaN : nominal.getMapping().mapString(range));
			}
			exampleSet.getAttributes().remove(attribute);
			exampleSet.getAttributes().addRegular(nominal);
		}
		return exampleSet;
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet viewParent) {
		Attributes attributes = new SimpleAttributes();
		for (String name : getAttributeNames()) {
			Attribute attribute = viewParent.getAttributes().get(name);
			if (attribute != null) {
				attributes.addRegular(attribute);
			}
		}
		return attributes;
	}
}
