// Stand-in for the SolreVex Studio core: converts between example sets and belt tables, keeping types, values and roles.
package com.solrevex.belt.table;

import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.util.ColumnAnnotation;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObject;
import com.solrevex.tools.Ontology;

public final class BeltConverter {

	private static final Map<String, ColumnRole> ROLES = new LinkedHashMap<>();

	static {
		ROLES.put("label", ColumnRole.LABEL);
		ROLES.put("id", ColumnRole.ID);
		ROLES.put("prediction", ColumnRole.PREDICTION);
		ROLES.put("cluster", ColumnRole.CLUSTER);
		ROLES.put("weight", ColumnRole.WEIGHT);
		ROLES.put("outlier", ColumnRole.OUTLIER);
		ROLES.put("batch", ColumnRole.BATCH);
		ROLES.put("source", ColumnRole.SOURCE);
	}

	private BeltConverter() {}

	/** Converts the object when the wanted class is the other side (example set or table); else null. */
	public static IOObject convertIfPossible(IOObject data, Class<?> desiredClass) {
		if (data instanceof ExampleSet && desiredClass.isAssignableFrom(IOTable.class)) {
			return convertSequentially((ExampleSet) data);
		}
		if (data instanceof IOTable && desiredClass.isAssignableFrom(ExampleSet.class)) {
			return convertSequentially((IOTable) data);
		}
		return null;
	}

	/** As convertSequentially; the context is not needed here. */
	public static IOTable convert(ExampleSet exampleSet, com.solrevex.belt.execution.Context context) {
		return convertSequentially(exampleSet);
	}

	/** As convertSequentially; the context is not needed here. */
	public static IOTable convert(ExampleSet exampleSet, com.solrevex.core.concurrency.ConcurrencyContext context) {
		return convertSequentially(exampleSet);
	}

	/**
	 * An example set as a table: nominal as nominal, integer as integer, time (milliseconds of the day) as time, date
	 * as date-time, others real.
	 */
	public static IOTable convertSequentially(ExampleSet exampleSet) {
		int height = exampleSet.size();
		TableBuilder builder = Builders.newTableBuilder(height);
		for (Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles(); roles.hasNext();) {
			AttributeRole role = roles.next();
			Attribute attribute = role.getAttribute();
			String name = attribute.getName();
			int type = attribute.getValueType();
			if (attribute.isNominal()) {
				builder.addNominal(name, row -> {
					double value = exampleSet.getExample(row).getValue(attribute);
					return Double.isNaN(value) ? null : attribute.getMapping().mapIndex((int) value);
				});
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.TIME)) {
				builder.addTime(name, row -> {
					double value = exampleSet.getExample(row).getValue(attribute);
					return Double.isNaN(value) ? null : LocalTime.ofNanoOfDay(Math.floorMod((long) value, 86_400_000L) * 1_000_000L);
				});
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.DATE_TIME)) {
				builder.addDateTime(name, row -> {
					double value = exampleSet.getExample(row).getValue(attribute);
					return Double.isNaN(value) ? null : Instant.ofEpochMilli((long) value);
				});
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.INTEGER)) {
				builder.addInt53Bit(name, row -> exampleSet.getExample(row).getValue(attribute));
			} else {
				builder.addReal(name, row -> exampleSet.getExample(row).getValue(attribute));
			}
			if (role.isSpecial()) {
				ColumnRole columnRole = ROLES.get(role.getSpecialName());
				if (columnRole == null) {
					columnRole = role.getSpecialName().startsWith("confidence") ? ColumnRole.SCORE : ColumnRole.METADATA;
				}
				builder.addMetaData(name, columnRole);
				if (!ROLES.containsKey(role.getSpecialName())) {
					builder.addMetaData(name, new ColumnAnnotation(role.getSpecialName()));
				}
			}
		}
		IOTable table = new IOTable(builder.build(new SequentialContext()));
		table.getAnnotations().putAll(exampleSet.getAnnotations());
		table.setSource(exampleSet.getSource());
		return table;
	}

	/** A table as an example set: columns become attributes of the matching type, roles become special roles. */
	public static ExampleSet convertSequentially(IOTable ioTable) {
		Table table = ioTable.getTable();
		List<Attribute> attributes = new ArrayList<>();
		Map<Attribute, String> specialRoles = new LinkedHashMap<>();
		for (String label : table.labels()) {
			Column column = table.column(label);
			int valueType;
			switch (column.type().id()) {
				case NOMINAL:
					valueType = column.getDictionary().isBoolean() ? Ontology.BINOMINAL : Ontology.POLYNOMINAL;
					break;
				case TEXT:
					valueType = Ontology.STRING;
					break;
				case INTEGER_53_BIT:
					valueType = Ontology.INTEGER;
					break;
				case DATE_TIME:
					valueType = Ontology.DATE_TIME;
					break;
				case TIME:
					valueType = Ontology.TIME;
					break;
				default:
					valueType = Ontology.REAL;
			}
			Attribute attribute = AttributeFactory.createAttribute(label, valueType);
			attributes.add(attribute);
			ColumnRole role = table.getFirstMetaData(label, ColumnRole.class);
			if (role != null) {
				ColumnAnnotation annotation = table.getFirstMetaData(label, ColumnAnnotation.class);
				String roleName = annotation != null ? annotation.annotation() : role.name().toLowerCase();
				if (specialRoles.containsValue(roleName)) {
					roleName = roleName + "_" + label;
				}
				specialRoles.put(attribute, roleName);
			}
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes).withRoles(specialRoles);
		for (int row = 0; row < table.height(); row++) {
			double[] values = new double[attributes.size()];
			for (int c = 0; c < values.length; c++) {
				values[c] = toValue(attributes.get(c), table.column(c), row);
			}
			builder.addRow(values);
		}
		ExampleSet exampleSet = builder.build();
		exampleSet.getAnnotations().putAll(ioTable.getAnnotations());
		exampleSet.setSource(ioTable.getSource());
		return exampleSet;
	}

	private static double toValue(Attribute attribute, Column column, int row) {
		switch (column.type().category()) {
			case NUMERIC:
				return column.getNumeric(row);
			case CATEGORICAL:
			default:
				Object object = column.getObject(row);
				if (object == null) {
					return Double.NaN;
				}
				if (object instanceof Instant) {
					return ((Instant) object).toEpochMilli();
				}
				if (object instanceof Date) {
					return ((Date) object).getTime();
				}
				if (object instanceof java.time.LocalTime) {
					return ((java.time.LocalTime) object).toNanoOfDay() / 1_000_000d;
				}
				return attribute.isNominal() ? attribute.getMapping().mapString(object.toString()) : Double.NaN;
		}
	}

	/** The header (attributes and roles, no rows) of the example set that the table converts to. */
	public static com.solrevex.example.set.HeaderExampleSet convertHeader(Table table) {
		return new com.solrevex.example.set.HeaderExampleSet(convertSequentially(new IOTable(table)));
	}
}
