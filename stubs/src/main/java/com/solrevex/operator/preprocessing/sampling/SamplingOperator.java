// Stand-in for the SolreVex Studio core: keeps a random sample of the examples, of an absolute size or a ratio, in their order.
package com.solrevex.operator.preprocessing.sampling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;

public class SamplingOperator extends AbstractDataProcessing {

	public static final String[] SAMPLE_MODES = { "absolute", "relative" };

	public SamplingOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		int size = exampleSet.size();
		int wanted = getParameterAsInt("sample") == 0 ? getParameterAsInt("sample_size")
				: (int) Math.round(size * getParameterAsDouble("sample_ratio"));
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			rows.add(i);
		}
		Random random = getParameterAsBoolean("use_local_random_seed") ? new Random(getParameterAsInt("local_random_seed"))
				: new Random();
		Collections.shuffle(rows, random);
		List<Integer> kept = new ArrayList<>(rows.subList(0, Math.min(Math.max(wanted, 0), size)));
		Collections.sort(kept);
		return copyRows(exampleSet, kept);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory("sample", "Absolute or relative size.", SAMPLE_MODES, 0));
		types.add(new ParameterTypeInt("sample_size", "The number of examples.", 1, Integer.MAX_VALUE, 100));
		types.add(new ParameterTypeDouble("sample_ratio", "The share of examples.", 0, 1, 0.1));
		types.add(new ParameterTypeBoolean("use_local_random_seed", "Use the local seed.", false));
		types.add(new ParameterTypeInt("local_random_seed", "The seed.", 1, Integer.MAX_VALUE, 1992));
		return types;
	}
}
