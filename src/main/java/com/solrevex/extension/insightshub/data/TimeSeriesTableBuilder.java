package com.solrevex.extension.insightshub.data;

import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.Belt;
import com.solrevex.extension.insightshub.generated.api.assets.model.AspectVariable;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeResourceAllOfAspects;
import com.solrevex.extension.insightshub.generated.api.timeseries.model.TimeSeriesDataItem;

import java.time.OffsetDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * A table of time series points: the column _time, then a column per variable read (the aspect's variables in its
 * order, then other fields such as quality codes), typed by the aspect's data types: INT and LONG as integers,
 * DOUBLE as reals, TIMESTAMP as date-times, the others as nominal; a field the aspect does not name is real where its
 * values are numbers, else nominal.
 */
public final class TimeSeriesTableBuilder {

	public static final String TIME = "_time";

	private TimeSeriesTableBuilder() {
	}

	public static Table buildTimeseriesTable(List<TimeSeriesDataItem> data, AssetTypeResourceAllOfAspects aspect) {
		Map<String, AspectVariable.DataTypeEnum> types = BeltTableUtils.getDataTypeMap(aspect);
		Set<String> present = new LinkedHashSet<>();
		data.forEach(item -> present.addAll(item.getAdditionalProperties().keySet()));
		Set<String> names = new LinkedHashSet<>(types.keySet());
		names.retainAll(present);
		names.addAll(present);

		IntFunction<TimeSeriesDataItem> rows = data::get;
		TableBuilder builder = Builders.newTableBuilder(data.size());
		builder.addDateTime(TIME, BeltTableUtils.instantValueFunction(rows, TimeSeriesDataItem::getTime));
		for (String name : names) {
			AspectVariable.DataTypeEnum type = types.get(name);
			if (type == null) {
				boolean numbers = data.stream().map(item -> item.getAdditionalProperty(name))
						.allMatch(v -> v == null || v instanceof Number);
				type = numbers ? AspectVariable.DataTypeEnum.DOUBLE : AspectVariable.DataTypeEnum.STRING;
			}
			switch (type) {
				case INT:
				case LONG:
					builder.addInt53Bit(name, BeltTableUtils.doubleValueFunction(rows, item -> item.getAdditionalProperty(name)));
					break;
				case DOUBLE:
					builder.addReal(name, BeltTableUtils.doubleValueFunction(rows, item -> item.getAdditionalProperty(name)));
					break;
				case TIMESTAMP:
					builder.addDateTime(name, BeltTableUtils.instantValueFunction(rows, item -> {
						Object v = item.getAdditionalProperty(name);
						return v == null ? null : OffsetDateTime.parse(v.toString());
					}));
					break;
				default:
					builder.addNominal(name, i -> {
						Object v = data.get(i).getAdditionalProperty(name);
						return v == null ? null : String.valueOf(v);
					});
			}
		}
		return builder.build(Belt.defaultContext());
	}
}
