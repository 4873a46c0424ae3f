// Stand-in for the SolreVex Studio core: discretizes numerical attributes into number_of_bins ranges whose upper limits a subclass gives.
package com.solrevex.operator.preprocessing.discretization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Tupel;

public abstract class RangeDiscretization extends AbstractDiscretizationOperator {

	public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";
	public static final String PARAMETER_RANGE_NAME_TYPE = "range_name_type";

	protected RangeDiscretization(OperatorDescription description) {
		super(description);
	}

	@Override
	public PreprocessingModel createPreprocessingModel(ExampleSet exampleSet) throws OperatorException {
		int bins = getParameterAsInt(PARAMETER_NUMBER_OF_BINS);
		Map<String, SortedSet<Tupel<Double, String>>> ranges = new HashMap<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (!attribute.isNumerical()) {
				continue;
			}
			List<Double> values = new ArrayList<>();
			for (Example example : exampleSet) {
				double value = example.getValue(attribute);
				if (!Double.isNaN(value)) {
					values.add(value);
				}
			}
			Collections.sort(values);
			SortedSet<Tupel<Double, String>> limits = new TreeSet<>();
			for (int bin = 1; bin <= bins; bin++) {
				double upper = bin == bins || values.isEmpty() ? Double.POSITIVE_INFINITY : upperLimit(values, bin, bins);
				limits.add(new Tupel<>(upper, "range" + bin));
			}
			ranges.put(attribute.getName(), limits);
		}
		DiscretizationModel model = new DiscretizationModel(exampleSet);
		model.setRanges(ranges);
		return model;
	}

	/** The upper limit of the bin (1-based) of the sorted values. */
	protected abstract double upperLimit(List<Double> values, int bin, int bins);

	@Override
	protected Collection<AttributeMetaData> modifyAttributeMetaData(ExampleSetMetaData emd, AttributeMetaData amd) {
		return Collections.singletonList(new AttributeMetaData(amd.getName(), Ontology.NOMINAL));
	}

	@Override
	public Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return DiscretizationModel.class;
	}

	@Override
	protected int[] getFilterValueTypes() {
		return new int[] { Ontology.NUMERICAL };
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS, "The number of bins.", 2, Integer.MAX_VALUE, 2));
		types.add(new ParameterTypeCategory(PARAMETER_RANGE_NAME_TYPE, "How the ranges are named.",
				new String[] { "long", "short", "interval" }, 0));
		return types;
	}
}
