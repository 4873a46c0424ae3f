// Stand-in for the SolreVex Studio core: one row per combination of the group-by attributes' values (in the order they first occur), the group-by attributes followed by each aggregation "function(attribute)" over the group.
package com.solrevex.operator.preprocessing.transformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.operator.preprocessing.transformation.aggregation.AggregationFunction;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

public class AggregationOperator extends AbstractDataProcessing {

	public static final String PARAMETER_GROUP_BY_ATTRIBUTES = "group_by_attributes";
	public static final String PARAMETER_AGGREGATION_ATTRIBUTES = "aggregation_attributes";
	public static final String PARAMETER_IGNORE_MISSINGS = "ignore_missings";

	public AggregationOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> groupBy = new ArrayList<>();
		String names = isParameterSet(PARAMETER_GROUP_BY_ATTRIBUTES) ? getParameterAsString(PARAMETER_GROUP_BY_ATTRIBUTES) : "";
		for (String name : names.split("\\|")) {
			if (!name.isEmpty()) {
				Attribute attribute = exampleSet.getAttributes().get(name);
				if (attribute == null) {
					throw new UserError(this, "missing_attribute", name);
				}
				groupBy.add(attribute);
			}
		}
		List<AggregationFunction> functions = new ArrayList<>();
		for (String[] pair : getParameterList(PARAMETER_AGGREGATION_ATTRIBUTES)) {
			Attribute attribute = exampleSet.getAttributes().get(pair[0]);
			if (attribute == null) {
				throw new UserError(this, "missing_attribute", pair[0]);
			}
			functions.add(AggregationFunction.createAggregationFunction(pair[1], attribute,
					getParameterAsBoolean(PARAMETER_IGNORE_MISSINGS), false));
		}
		Map<List<String>, List<Example>> groups = new LinkedHashMap<>();
		for (Example example : exampleSet) {
			List<String> key = new ArrayList<>();
			for (Attribute attribute : groupBy) {
				key.add(Double.isNaN(example.getValue(attribute)) ? null : example.getValueAsString(attribute));
			}
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(example);
		}
		List<Attribute> created = new ArrayList<>();
		for (Attribute attribute : groupBy) {
			created.add(AttributeFactory.createAttribute(attribute.getName(), attribute.getValueType()));
		}
		for (AggregationFunction function : functions) {
			created.add(function.getTargetAttribute());
		}
		ExampleSetBuilder builder = ExampleSets.from(created);
		for (List<Example> group : groups.values()) {
			double[] row = new double[created.size()];
			Example first = group.get(0);
			for (int i = 0; i < groupBy.size(); i++) {
				row[i] = cell(created.get(i), first.getValue(groupBy.get(i)), groupBy.get(i).isNominal()
						? first.getValueAsString(groupBy.get(i)) : null);
			}
			for (int f = 0; f < functions.size(); f++) {
				Attribute source = functions.get(f).getSourceAttribute();
				List<Double> values = new ArrayList<>();
				List<String> texts = new ArrayList<>();
				for (Example example : group) {
					values.add(example.getValue(source));
					texts.add(example.getValueAsString(source));
				}
				Object result = functions.get(f).aggregate(values, texts);
				Attribute target = created.get(groupBy.size() + f);
				row[groupBy.size() + f] = result == null ? Double.NaN
						: result instanceof String ? target.getMapping().mapString((String) result) : (Double) result;
			}
			builder.addRow(row);
		}
		return builder.build();
	}

	private static double cell(Attribute target, double value, String text) {
		if (Double.isNaN(value) || text == null) {
			return value;
		}
		return target.getMapping().mapString(text);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_GROUP_BY_ATTRIBUTES, "The attributes to group by, separated by |.", true));
		types.add(new ParameterTypeList(PARAMETER_AGGREGATION_ATTRIBUTES, "The aggregations (attribute, function).",
				new ParameterTypeString("aggregation_attribute", "The attribute."),
				new ParameterTypeString("aggregation_function", "The function.")));
		types.add(new ParameterTypeBoolean(PARAMETER_IGNORE_MISSINGS, "Leave out missing values.", true));
		return types;
	}
}
