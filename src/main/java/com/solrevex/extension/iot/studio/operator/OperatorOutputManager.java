/*
 * Turns an IoT history response into a Belt table with one row per thing and change instant.
 * getAllColumnsForMultipleElements groups each thing's changes by timestamp, in time order, and
 * fills one list per column: "id", "modified" and one per property. buildResponseTable then picks
 * each column's Belt type from the thing's declared property type, or from the class of the
 * column's first value. It wraps each list in a row-index mapper. All column lists grow together,
 * one entry per row, so the first list's size is the row count.
 */
package com.solrevex.extension.iot.studio.operator;

import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.Belt;
import com.solrevex.extension.iot.studio.operator.data.AltairIotResponse;
import com.solrevex.extension.iot.studio.operator.data.HistoryData;
import com.solrevex.extension.iot.studio.operator.data.Thing;
import com.solrevex.extension.iot.studio.operator.data.ThingProperties;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OperatorOutputManager {

	/**
	 * Only static members; no instances are created.
	 */
	private OperatorOutputManager() {

	}

	@Nonnull
	public static Table buildResponseTable(@Nonnull final AltairIotResponse response) {

		// Counts distinct property maps across all things; a response with no things gives zero.
		long distinctProperties = response.result()
				.stream()
				.map(it -> it.getThing().properties())
				.distinct()
				.count();

		// Zero means there is nothing to tabulate, so a table with no rows and no columns is
		// returned.
		if (distinctProperties == 0) {
			return Builders.newTableBuilder(0).build(Belt.defaultContext());
		}
		// This check runs only when assertions are enabled; otherwise differing property maps go
		// unnoticed and the first thing's map decides the types.
		assert distinctProperties == 1 : "All things must have the same properties";

		final Map<String, List<Object>> columns = getAllColumnsForMultipleElements(response);
		final TableBuilder tableBuilder = Builders.newTableBuilder(getNumberOfRows(columns));

		// Types are looked up in the first thing's property map, which holds only if every thing
		// declares the same properties.
		Map<String, Thing.Property> properties = response.result().get(0).getThing().properties();
		for (var column : columns.entrySet()) {
			final List<Object> columnValues = column.getValue();
			final String columnName = column.getKey();
			// "id" and "modified" are not declared properties, so their type comes from the first
			// value's class; an Instant in "modified" gives "java.time.Instant".
			final String columnType = Optional.ofNullable(properties.get(columnName))
					.map(Thing.Property::type)
					.orElseGet(() -> columnValues.get(0).getClass().getName());

			// Type names not listed here fall back to nominal, with values stored as strings.
			switch (columnType) {
				case "java.lang.String":
				case "string":
					tableBuilder.addNominal(columnName, getStringMapper(columnValues));
					break;
				case "number":
					tableBuilder.addReal(columnName, getDoubleMapper(columnName, columnValues));
					break;
				case "integer":
					tableBuilder.addInt53Bit(columnName, getIntegerMapper(columnValues));
					break;
				case "java.time.Instant":
					tableBuilder.addDateTime(columnName, getInstantMapper(columnName, columnValues));
					break;
				default:
					tableBuilder.addNominal(columnName, getStringMapper(columnValues));
			}
		}

		return tableBuilder.build(Belt.defaultContext());
	}

	@Nonnull
	private static IntFunction<String> getStringMapper(@Nonnull List<Object> columnValues) {
		// A null cell stays null rather than becoming the text "null".
		return i -> Optional.ofNullable(columnValues.get(i))
				.map(Object::toString)
				.orElse(null);
	}

	@Nonnull
	private static IntToDoubleFunction getDoubleMapper(@Nonnull String columnName,
													   @Nonnull List<Object> columnValues) {
		// A null becomes NaN, an Integer is widened and a Double passes through; any other class,
		// such as Long, throws and names the column and row.
		return i -> {
			Object value = columnValues.get(i);
			if (value == null) {
				return Double.NaN;
			} else if (value instanceof Integer) {
				return ((Integer) value).doubleValue();
			} else if (value instanceof Double) {
				return (Double) value;
			}

			throw new IllegalStateException(String.format(
					"The column %s is of type number and it has a forbidden value of type %s in the row %s",
					columnName, value.getClass().getSimpleName(), i));
		};
	}

	@Nonnull
	private static IntToDoubleFunction getIntegerMapper(@Nonnull List<Object> columnValues) {
		// addInt53Bit takes a double supplier, so an Integer becomes a double and null becomes
		// NaN; any other class fails at the cast.
		return i -> Optional.ofNullable(columnValues.get(i))
				.map(Integer.class::cast)
				.map(Double::valueOf)
				.orElse(Double.NaN);
	}

	@Nonnull
	private static IntFunction<Instant> getInstantMapper(@Nonnull String columnName,
														 @Nonnull List<Object> columnValues) {
		// Unlike the other mappers, a null timestamp is refused and throws, naming the column and
		// row.
		return (i) -> Optional.ofNullable(columnValues.get(i))
				.map(Instant.class::cast)
				.orElseThrow(() -> new IllegalStateException(String.format(
						"The column %s is of type instant and it has a forbidden null value in the row %s", columnName,
						i)));
	}

	private static int getNumberOfRows(@Nonnull final Map<String, List<Object>> allRegisters) {
		// HashMap order is unspecified, but every list has the same length, so any first list
		// gives the row count; with no columns the count is zero.
		return allRegisters.values().stream().findFirst().map(List::size).orElse(0);
	}

	@Nonnull
	private static Map<String, List<Object>> getAllColumnsForMultipleElements(@Nonnull final AltairIotResponse response) {
		final Map<String, List<Object>> columns = new HashMap<>();
		for (ThingProperties thingProperties : response.result()) {
			List<HistoryData.Changes> thingChanges = thingProperties.getProperties();

			// A thing with no recorded changes adds no rows.
			if (!thingChanges.isEmpty()) {
				final SortedMap<Instant, List<Values>> propertiesHistory = getPropertiesHistory(thingChanges);

				Thing thing = thingProperties.getThing();

				for (Instant instant : propertiesHistory.keySet()) {
					// Each instant adds exactly one entry to "id", "modified" and every declared
					// property, which keeps all column lists the same length.
					columns.computeIfAbsent("id", key -> new ArrayList<>()).add(thing.uid());
					columns.computeIfAbsent("modified", key -> new ArrayList<>()).add(instant);

					final Map<String, Optional<Object>> instantValues = getInstantValues(instant, propertiesHistory);
					// A property that did not change at this instant gets null in this row.
					for (String property : thing.properties().keySet()) {
						Object val = getValueFromInstantValues(property, instantValues);

						columns.computeIfAbsent(property, key -> new ArrayList<>()).add(val);
					}
				}
			}
		}
		return columns;
	}

	@Nullable
	private static Object getValueFromInstantValues(@Nonnull String property,
													@Nonnull Map<String, Optional<Object>> instantValues) {
		// A property missing from the map and a property present with a null value both give null.
		return instantValues.containsKey(property) ?
				instantValues.get(property).orElse(null) :
				null;
	}

	@Nonnull
	private static Map<String, Optional<Object>> getInstantValues(@Nonnull Instant instant,
																  @Nonnull SortedMap<Instant, List<Values>> propertiesHistory) {
		// Collectors.toMap throws IllegalStateException if two changes share an instant and carry
		// the same field.
		return propertiesHistory.getOrDefault(instant, Collections.emptyList())
				.stream()
				.collect(Collectors.toMap(Values::field, value -> Optional.ofNullable(value.value)));
	}



	private static SortedMap<Instant, List<Values>> getPropertiesHistory(List<HistoryData.Changes> changes) {
		Map<Instant, List<Values>> propertiesHistory = changes.stream()
				.flatMap(OperatorOutputManager::changesToValues)
				.collect(Collectors.groupingBy(Values::at));

		// The TreeMap sorts instants in ascending order, so each thing's rows come out oldest
		// first.
		return new TreeMap<>(propertiesHistory);
	}

	private static Stream<Values> changesToValues(HistoryData.Changes changes) {
		// Each property entry of a change becomes one record stamped with that change's time.
		return changes.properties()
				.entrySet()
				.stream()
				.map(entry -> new Values(changes.at(), entry.getKey(), entry.getValue()));
	}

	/**
	 * One (time, field, value) record; changes are flattened into these records and then regrouped
	 * by time.
	 */
	private static class Values{
		Instant at;
		String field;
		Object value;

		public Values(@Nonnull Instant at, @Nonnull String field, @Nonnull Object value) {
			this.at = at;
			this.field = field;
			this.value = value;
		}

		public Instant at() {
			return at;
		}

		public String field() {
			return field;
		}

		public Object value() {
			return value;
		}

	}
}
