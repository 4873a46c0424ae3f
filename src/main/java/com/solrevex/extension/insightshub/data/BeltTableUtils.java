package com.solrevex.extension.insightshub.data;

import com.solrevex.extension.insightshub.generated.api.assets.model.AspectVariable;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeResourceAllOfAspects;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

/**
 * Helpers of the table builders: the data types of an aspect's variables and the row functions that fill columns.
 */
final class BeltTableUtils {

	private BeltTableUtils() {
	}

	/** The data type of each variable of the aspect, in the aspect's order (empty without an aspect). */
	static Map<String, AspectVariable.DataTypeEnum> getDataTypeMap(AssetTypeResourceAllOfAspects aspect) {
		Map<String, AspectVariable.DataTypeEnum> types = new LinkedHashMap<>();
		if (aspect != null && aspect.getAspectType() != null && aspect.getAspectType().getVariables() != null) {
			for (AspectVariable variable : aspect.getAspectType().getVariables()) {
				types.put(variable.getName(), variable.getDataType());
			}
		}
		return types;
	}

	/** The row's value as a number: a number itself, a boolean as 1 or 0, a numeric text parsed; else missing. */
	static <T> IntToDoubleFunction doubleValueFunction(IntFunction<T> rows, Function<T, ?> value) {
		return i -> {
			T row = rows.apply(i);
			Object v = row == null ? null : value.apply(row);
			if (v instanceof Number) {
				return ((Number) v).doubleValue();
			} else if (v instanceof Boolean) {
				return (Boolean) v ? 1 : 0;
			} else if (v != null) {
				try {
					return Double.parseDouble(v.toString());
				} catch (NumberFormatException e) {
					return Double.NaN;
				}
			}
			return Double.NaN;
		};
	}

	/** The row's count (or other number) as a number; missing where there is none. */
	static <T> IntToDoubleFunction numberValueFunction(IntFunction<T> rows, Function<T, ? extends Number> value) {
		return doubleValueFunction(rows, value);
	}

	/** The row's time as an instant; missing where there is none. */
	static <T> IntFunction<Instant> instantValueFunction(IntFunction<T> rows, Function<T, OffsetDateTime> value) {
		return i -> {
			T row = rows.apply(i);
			OffsetDateTime time = row == null ? null : value.apply(row);
			return time == null ? null : time.toInstant();
		};
	}
}
