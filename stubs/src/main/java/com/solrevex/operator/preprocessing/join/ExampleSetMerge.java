// Stand-in for the SolreVex Studio core: appends the examples of its inputs ("example set 1", "example set 2", ...) under the attributes of the first (matched by name).
package com.solrevex.operator.preprocessing.join;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;

public class ExampleSetMerge extends Operator {

	private final InputPortExtender inputExtender = new InputPortExtender("example set", getInputPorts());
	private final OutputPort output = getOutputPorts().createPort("merged set");

	public ExampleSetMerge(OperatorDescription description) {
		super(description);
		inputExtender.start();
	}

	@Override
	public void doWork() throws OperatorException {
		List<ExampleSet> sets = inputExtender.getData(ExampleSet.class, false);
		if (sets.isEmpty()) {
			throw new UserError(this, "missing_input", "example set 1");
		}
		List<Attribute> first = new ArrayList<>();
		sets.get(0).getAttributes().allAttributes().forEachRemaining(first::add);
		List<Attribute> created = new ArrayList<>();
		for (Attribute attribute : first) {
			created.add(AttributeFactory.createAttribute(attribute.getName(), attribute.getValueType()));
		}
		ExampleSetBuilder builder = ExampleSets.from(created);
		for (ExampleSet set : sets) {
			for (Example example : set) {
				double[] row = new double[created.size()];
				for (int i = 0; i < created.size(); i++) {
					Attribute source = set.getAttributes().get(created.get(i).getName());
					double value = source == null ? Double.NaN : example.getValue(source);
					row[i] = source != null && source.isNominal() && !Double.isNaN(value)
							? created.get(i).getMapping().mapString(example.getValueAsString(source)) : value;
				}
				builder.addRow(row);
			}
		}
		output.deliver(builder.build());
	}
}
