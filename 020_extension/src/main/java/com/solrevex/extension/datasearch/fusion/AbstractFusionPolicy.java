package com.solrevex.extension.datasearch.fusion;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A fusion policy with its name and description. Policies that pick the value of the best ranked duplicate use
 * {@link #pickBest}; a tie between different values makes the result not obvious.
 */
public abstract class AbstractFusionPolicy implements FusionPolicy {

	private final String name;
	private final String description;
	protected boolean obvious = true;

	public AbstractFusionPolicy(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean supportsDateValues() {
		return false;
	}

	@Override
	public boolean supportsNominalValues() {
		return false;
	}

	@Override
	public boolean supportsNumericValues() {
		return false;
	}

	@Override
	public double getFusionResultDouble(List<FusionValue<Double>> values) {
		return Double.NaN;
	}

	@Override
	public String getFusionResultString(List<FusionValue<String>> values) {
		return null;
	}

	@Override
	public Date getFusionResultDate(List<FusionValue<Date>> values) {
		return null;
	}

	@Override
	public boolean isResultObvious() {
		return obvious;
	}

	/**
	 * The value of the greatest duplicate by the comparator; the result is obvious unless another duplicate as great
	 * holds another value.
	 */
	protected <T> T pickBest(List<FusionValue<T>> values, Comparator<FusionValue<T>> order) {
		if (values == null || values.isEmpty()) {
			throw new IllegalArgumentException();
		}
		FusionValue<T> best = values.get(0);
		obvious = true;
		for (FusionValue<T> value : values.subList(1, values.size())) {
			int comparison = order.compare(value, best);
			if (comparison > 0) {
				best = value;
				obvious = true;
			} else if (comparison == 0 && !java.util.Objects.equals(value.getValue(), best.getValue())) {
				obvious = false;
			}
		}
		return best.getValue();
	}
}
