/*
 * Turns a BigQuery query result into a SolreVex example set builder, with one attribute per schema
 * field and one data row per result row. sqlTypeOf maps each field's BigQuery type names to a JDBC
 * type, and DatabaseHandler turns that into the attribute's value type. Each cell is then
 * converted to a double by that value type: date and time text is parsed, numbers are read
 * directly, and nominal text goes through the attribute's mapping. Type warnings collect in a
 * per-instance set that getErrors reads, so it has content only after createExampleTable has run.
 */
package com.solrevex.extension.indatabase.provider.bigquery;

import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldValue;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.TableResult;
import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.indatabase.provider.IndbResultSet;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.parameter.internal.DataManagementParameterHelper;

import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class GoogleBigQueryResultSet implements IndbResultSet {

	private final TableResult tableResult;
	/**
	 * Insertion-ordered and duplicate-free, so a repeated warning is reported once, in the order
	 * it was first seen.
	 */
	private final Set<String> errors = new LinkedHashSet<>();

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the date and time
	 * formats use the JVM default time zone, unlike the date-time one.
	 */
	private static final ThreadLocal<DateFormat> FORMAT_BIGQUERY_DATE = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH));
	/**
	 * The replace strips the date part, leaving the pattern HH:mm:ss.
	 */
	private static final ThreadLocal<DateFormat> FORMAT_BIGQUERY_TIME = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss".replace("yyyy-MM-dd ", ""), Locale.ENGLISH));
	/**
	 * DateFormat.parse(String) may stop before the end of the text, so fractional seconds after ss
	 * are ignored rather than rejected.
	 */
	public static final ThreadLocal<DateFormat> FORMAT_BIGQUERY_DATE_TIME = ThreadLocal.withInitial(() -> {
		// date time values are parsed as GMT
		SimpleDateFormat res = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		res.setTimeZone(TimeZone.getTimeZone("GMT"));
		return res;
	});


	public GoogleBigQueryResultSet(TableResult result) {
		this.tableResult = result;
	}

	@Override
	public void close() throws SQLException {
		// no need to close in case of BigQuery
	}

	/**
	 * Legacy names string, datetime, timestamp and bignumeric are handled directly. Any other type
	 * is tried against the JDBCType constants in declaration order, using both the lowercased
	 * legacy and standard names: exact match first, then prefix, for each constant before the next
	 * one. So an earlier constant matched by prefix beats a later exact match. Legacy INTEGER with
	 * standard INT64 yields INTEGER; a type matching nothing throws IllegalArgumentException.
	 */
	private static JDBCType sqlTypeOf(Field field, Set<String> errs) {
		LegacySQLTypeName type = field.getType();
		StandardSQLTypeName standardType = type.getStandardType();
		// A null standard type does not abort the read: the column is warned about and read as
		// text.
		if (standardType == null) {
			errs.add(String.format("Unknown BigQuery standard SQL equivalent type for legacy type in column '%s': %s. Reading it as VARCHAR.",
					field.getName(),
					type.name()));
			return JDBCType.VARCHAR;
		}
		String[] types = new String[]{type.toString().toLowerCase(), standardType.toString().toLowerCase()};
		if ("string".equals(types[0])) {
			return JDBCType.VARCHAR;
		}
		if ("datetime".equals(types[0]) || "timestamp".equals(types[0])) {
			return JDBCType.TIMESTAMP;
		}
		if ("bignumeric".equals(types[0])) {
			// no JDBC counterpart, read as FLOAT; reading it into memory might lose precision
			errs.add(String.format("Potential loss of precision in column '%s': BIGNUMERIC values cannot be fetched into a SolreVex in-memory example set without potential loss of precision. " +
					"If you want to keep precise values, cast the column as a text-like type in the database. In that case, however, a much larger memory footprint is to be expected.", field.getName()));
			return JDBCType.FLOAT;
		}
		for (JDBCType sqlType : JDBCType.class.getEnumConstants()) {
			String sqlTypeLowerCase = sqlType.toString().toLowerCase();
			// try equals first, if not found then starts with
			for (String typeStr : types) {
				if (typeStr.equals(sqlTypeLowerCase)) {
					return sqlType;
				}
			}

			for (String typeStr : types) {
				if (typeStr.startsWith(sqlTypeLowerCase)) {
					return sqlType;
				}
			}
		}
		throw new IllegalArgumentException("Type: " + type + " is not a valid Types value.");
	}

	/**
	 * iterateAll walks every page, so the whole result is held in memory; with a null op no data
	 * management hint is set and no stop checks happen.
	 */
	@Override
	public ExampleSetBuilder createExampleTable(Operator op) throws SQLException, OperatorException {

		Schema schema = tableResult.getSchema();

		List<Attribute> attributes = schema.getFields().stream().map(f -> {
			int attributeType = DatabaseHandler.getSolreVexTypeIndex(sqlTypeOf(f, errors).getVendorTypeNumber());
			Attribute attribute = AttributeFactory.createAttribute(f.getName(), attributeType);
			StandardSQLTypeName type = f.getType().getStandardType();
			// Keeps the BigQuery type name, standard if known and legacy otherwise, so the source
			// column type stays visible after mapping.
			attribute.getAnnotations().setAnnotation("sql_type", type != null ? type.toString() : f.getType().name());
			return attribute;
		}).collect(Collectors.toList());

		Attribute[] attributeArray = attributes.toArray(new Attribute[attributes.size()]);

		final ExampleSetBuilder builder = ExampleSets.from(attributes);
		if (op != null) {
			try {
				builder.withOptimizationHint(DataManagementParameterHelper.getSelectedDataManagement(op));
			} catch (UndefinedParameterError e) {
				// no worries
			}
		}
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		Logger logger = Logger.getGlobal();
		int rowcounter = 0;
		for (FieldValueList row : tableResult.iterateAll()) {
			DataRow dataRow = factory.create(attributeArray.length);
			int i = 0;
			// Cells are matched to attributes by position i, so each row must carry one value per
			// schema field, in schema order.
			for (FieldValue val : row) {
				Attribute attribute = attributeArray[i];
				int valueType = attribute.getValueType();
				double value;
				if (val.isNull()) {
					value = Double.NaN;
				} else {
					String DATEFORMAT_ERROR_MESSAGE = "Datetime format error:";
					// Dates parse to epoch milliseconds: 2021-03-04 becomes midnight of that day
					// in the JVM default time zone.
					if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE)) {
						try {
							value = FORMAT_BIGQUERY_DATE.get().parse(val.getStringValue()).getTime();
						} catch (ParseException e) {
							throw new SQLException(DATEFORMAT_ERROR_MESSAGE, e);
						}
					} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.TIME)) {
						try {
							value = FORMAT_BIGQUERY_TIME.get().parse(val.getStringValue()).getTime();
						} catch (ParseException e) {
							throw new SQLException(DATEFORMAT_ERROR_MESSAGE, e);
						}
					} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
						try {
							String valStr = val.getStringValue();
							// 2021-03-04T05:06:07 becomes 2021-03-04 05:06:07 and is read as GMT;
							// other text is epoch seconds, so 1.5E9 gives 1500000000000 ms, and
							// anything below a millisecond is cut off by the long cast.
							if (valStr.contains("T")) {
								// date time text with 'T' separator
								value = FORMAT_BIGQUERY_DATE_TIME.get().parse(valStr.replace('T', ' ')).getTime();
							} else {
								// UNIX epoch seconds
								value = new Date((long) (Double.parseDouble(val.getStringValue()) * 1000)).getTime();
							}
						} catch (ParseException e) {
							throw new SQLException(DATEFORMAT_ERROR_MESSAGE, e);
						}
					} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
						value = val.getDoubleValue();
					} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
						String valueString = val.getStringValue();
						if (valueString == null) {
							value = Double.NaN;
						} else {
							value = attribute.getMapping().mapString(valueString);
						}
					} else {
						// Logger is nulled after the first warning, so an unknown type is logged
						// once per call, not once per cell.
						if (logger != null) {
							logger.warning(() -> String.format("Unknown column type: %s", attribute));
							logger = null;
						}
						value = Double.NaN;
					}
				}
				dataRow.set(attribute, value);
				i++;
			}
			builder.addDataRow(dataRow);
			if (op != null) {
				rowcounter++;
				// With an operator, stopping is checked after rows 100, 200 and so on.
				if (rowcounter % 100 == 0) {
					op.checkForStop();
				}
			}
		}
		return builder;
	}

	@Override
	public List<String> getErrors() {
		// A copy, so callers cannot alter the collected warnings.
		return new ArrayList<>(errors);
	}
}
