package com.solrevex.extension.datasearch.fusion;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

/**
 * A fusion policy with its name and description. A ranking policy takes, for every value type, the value of the best
 * ranked duplicate (a tie between different values makes the result not obvious); a numerical policy computes its
 * result from the numbers (always obvious).
 */
public abstract class AbstractFusionPolicy implements FusionPolicy {

	private final String name;
	private final String description;
	private final Comparator<FusionValue<?>> rank;
	private final ToDoubleFunction<double[]> numbers;
	protected boolean obvious = true;

	public AbstractFusionPolicy(String name, String description) {
		this(name, description, null, null);
	}

	/** A ranking policy: the value of the greatest duplicate by the comparator. */
	protected AbstractFusionPolicy(String name, String description, Comparator<FusionValue<?>> rank) {
		this(name, description, rank, null);
	}

	/** A numerical policy: the result computed from the numbers. */
	protected AbstractFusionPolicy(String name, String description, ToDoubleFunction<double[]> numbers) {
		this(name, description, null, numbers);
	}

	private AbstractFusionPolicy(String name, String description, Comparator<FusionValue<?>> rank,
			ToDoubleFunction<double[]> numbers) {
		this.name = name;
		this.description = description;
		this.rank = rank;
		this.numbers = numbers;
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
		return rank != null;
	}

	@Override
	public boolean supportsNominalValues() {
		return rank != null;
	}

	@Override
	public boolean supportsNumericValues() {
		return rank != null || numbers != null;
	}

	@Override
	public double getFusionResultDouble(List<FusionValue<Double>> values) {
		if (rank != null) {
			return pickBest(values, rank::compare);
		}
		obvious = true;
		return numbers == null || values.isEmpty() ? Double.NaN
				: numbers.applyAsDouble(values.stream().mapToDouble(FusionValue::getValue).toArray());
	}

	@Override
	public String getFusionResultString(List<FusionValue<String>> values) {
		return rank == null ? null : pickBest(values, rank::compare);
	}

	@Override
	public Date getFusionResultDate(List<FusionValue<Date>> values) {
		return rank == null ? null : pickBest(values, rank::compare);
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
			} else if (comparison == 0 && !Objects.equals(value.getValue(), best.getValue())) {
				obvious = false;
			}
		}
		return best.getValue();
	}
}
