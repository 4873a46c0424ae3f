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

/**
 * A {@link IndbResultSet} implementation that handles execution results from BigQuery.
 */
public class GoogleBigQueryResultSet implements IndbResultSet {

	private final TableResult tableResult;
	/**
	 * Insertion-ordered set: messages keep first-seen order, and the same warning from repeated
	 * calls or columns is reported once.
	 */
	private final Set<String> errors = new LinkedHashSet<>();

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. No time zone is
	 * set, so DATE values parse as local midnight in the JVM default zone.
	 */
	private static final ThreadLocal<DateFormat> FORMAT_BIGQUERY_DATE =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH));


	/**
	 * The replace leaves the pattern "HH:mm:ss", so a TIME value parses to that clock time on
	 * 1970-01-01 in the JVM default zone.
	 */
	private static final ThreadLocal<DateFormat> FORMAT_BIGQUERY_TIME =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss".replace("yyyy-MM-dd ", ""), Locale.ENGLISH));

	/**
	 * Fixed to GMT so "2018-03-31 14:04:15" gives the same epoch millis on every JVM, unlike the
	 * DATE and TIME formats.
	 */
	public static final ThreadLocal<DateFormat> FORMAT_BIGQUERY_DATE_TIME =
			ThreadLocal.withInitial(() -> {
				SimpleDateFormat res = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				res.setTimeZone(TimeZone.getTimeZone("GMT"));
				return res;
			});

	/**
	 * Constructor for the cloud result set
	 */
	public GoogleBigQueryResultSet(TableResult tR) {
		this.tableResult = tR;
	}

	@Override
	public void close() throws SQLException {
		// nothing to do
	}

	/**
	 * Tries to guess the corresponding type for a given {@link Field}.
	 *
	 * @param field
	 * 		the field to treat
	 * @param errs
	 * 		the error set to add errors to in case certain changes were made
	 * @return the guess
	 */
	private static JDBCType sqlTypeOf(Field field, Set<String> errs) {
		LegacySQLTypeName type = field.getType();
		StandardSQLTypeName standardType = type.getStandardType();
		if (standardType == null) {
			// BIGNUMERIC has no standard SQL equivalent; reading it into memory might lose precision,
			// which users are warned about.
			if ("BIGNUMERIC".equalsIgnoreCase(type.name())) {
				errs.add(String.format("Potential loss of precision in column '%s': BIGNUMERIC values cannot be fetched into a SolreVex in-memory example set without potential loss of precision. " +
						"If you want to keep precise values, cast the column as a text-like type in the database. In that case, however, a much larger memory footprint is to be expected.", field.getName()));
				// Treat as FLOAT
				return JDBCType.FLOAT;
			}

			errs.add(String.format("Unknown BigQuery standard SQL equivalent type for legacy type in column '%s': %s. Reading it as VARCHAR.", field.getName(), type.name()));
			return JDBCType.VARCHAR;

		}
		// Index 0 is the legacy type name and index 1 the standard SQL name. Both are tried below.
		String[] types = {type.toString().toLowerCase(),
				standardType.toString().toLowerCase()};
		// Try exact lowercase match
		if ("string".equals(types[0])) {
			return JDBCType.VARCHAR;
		}
		// This is needed before the loop. "datetime" would prefix-match DATE, and "timestamp"
		// would prefix-match TIME, which comes before TIMESTAMP in enum order. Either way the time
		// part would be lost.
		if ("datetime".equals(types[0]) || "timestamp".equals(types[0])) {
			return JDBCType.TIMESTAMP;
		}

		// Try to match with JDBCType values
		for (JDBCType sqlType : JDBCType.class.getEnumConstants()) {
			String sqlTypeLowerCase = sqlType.toString().toLowerCase();
			// try to match the namings exactly
			for (String typeStr : types) {
				if (typeStr.equals(sqlTypeLowerCase)) {
					return sqlType;
				}
			}
			// try prefix matching, for example INTEGER64 has to be associated with INTEGER
			for (String typeStr : types) {
				if (typeStr.startsWith(sqlTypeLowerCase)) {
					return sqlType;
				}
			}
		}
		// This escapes createExampleTable unchecked and aborts the whole conversion.
		throw new IllegalArgumentException("Type: " + type + " is not a valid Types value.");
	}

	@Override
	public ExampleSetBuilder createExampleTable(Operator op) throws SQLException, OperatorException {
		// get meta information
		Schema schema = tableResult.getSchema();

		// initialize attributes
		List<Attribute> attributes = schema.getFields().stream().map(f -> {
			int attributeType = DatabaseHandler.getSolreVexTypeIndex(sqlTypeOf(f, errors).getVendorTypeNumber());
			Attribute attribute = AttributeFactory.createAttribute(f.getName(), attributeType);
			StandardSQLTypeName type = f.getType().getStandardType();
			// Falls back to the legacy name when there is no standard type, e.g. BIGNUMERIC.
			attribute.getAnnotations().setAnnotation("sql_type", type != null ? type.toString() : f.getType().name());
			return attribute;
		}).collect(Collectors.toList());
		Attribute[] attributeArray = attributes.toArray(new Attribute[attributes.size()]);

		// initialize builder to add rows later on
		ExampleSetBuilder builder = ExampleSets.from(attributes);

		// set data management (might be null in case of creating from IOC)
		if (op != null) {
			try {
				builder.withOptimizationHint(DataManagementParameterHelper.getSelectedDataManagement(op));
			} catch (UndefinedParameterError e) {
				// ignore, here UndefinedParameterError is due to missing operator context
			}
		}

		// convert result set into a memory table
		DataRowFactory factory = new DataRowFactory(0, '.');
		// Set to null after the first unknown-type warning, so that warning is logged at most once
		// per call.
		Logger logger = Logger.getGlobal();
		int rowcounter = 0;
		for (FieldValueList row : tableResult.iterateAll()) {
			DataRow dataRow = factory.create(attributeArray.length);

			int i = 0;
			// Values are assumed to be in schema field order. A row with more values than fields
			// would overrun attributeArray.
			for (FieldValue val : row) {
				Attribute attribute = attributeArray[i];
				int valueType = attribute.getValueType();
				double value;

				// SQL NULL becomes NaN, SolreVex's missing value, whatever the column type.
				if (val.isNull()) {
					value = Double.NaN;
				} else {

					final String DATEFORMAT_ERROR_MESSAGE = "Datetime format error:";
					if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE)) {
						try {
							value = FORMAT_BIGQUERY_DATE.get().parse(val.getStringValue()).getTime();
						} catch (ParseException e) {
							throw new SQLException(DATEFORMAT_ERROR_MESSAGE, e);
						}
					}

					else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.TIME)) {
						try {
							value = FORMAT_BIGQUERY_TIME.get().parse(val.getStringValue()).getTime();
						} catch (ParseException e) {
							throw new SQLException(DATEFORMAT_ERROR_MESSAGE, e);
						}
					}

					else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
						try {
							String valStr = val.getStringValue();
							//first check for: 2018-03-31T14:04:15
							if (valStr.contains("T")) {
								// The 'T' is swapped for a space to fit the pattern. Trailing
								// fractional seconds are ignored by DateFormat.parse.
								value = FORMAT_BIGQUERY_DATE_TIME.get().parse(valStr.replace('T', ' ')).getTime();
							}

							//second check for seconds time: 1235558400
							else {
								// Epoch seconds are truncated before scaling: "1235558400.7" gives
								// 1235558400000 ms.
								value = new Date((long) Double.parseDouble(val.getStringValue()) * 1000).getTime();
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
							// Unseen strings are added to the attribute's nominal mapping and get
							// the next index.
							value = attribute.getMapping().mapString(valueString);
						}
					} else {
						if (logger != null) {
							logger.warning(() -> String.format("Unknown column type: %s", attribute));
							logger = null;
						}
						// Default to NaN if all else fails, return something that can be converted to double.
						value = Double.NaN;
					}
				}
				dataRow.set(attribute, value);
				i++;
			}

			builder.addDataRow(dataRow);
			if (op != null) {
				rowcounter++;
				// Only counts rows when an operator exists. Stop requests are checked every 100
				// rows.
				if (rowcounter % 100 == 0) {
					op.checkForStop();
				}
			}
		}
		return builder;
	}

	@Override
	public List<String> getErrors() {
		// A copy, so callers cannot alter the collected messages.
		return new ArrayList<>(errors);
	}
}
