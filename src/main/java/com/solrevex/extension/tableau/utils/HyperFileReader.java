/*
 * Loads one table of a Hyper file into an ExampleSet. readHyperFile starts a local Hyper process
 * that sends no usage data, opens the file and runs SELECT * on the quoted schema and table.
 * buildExampleSet turns the result schema into attributes and each row into a double array.
 * createAttribute and readValue switch on the same column type tags, so a column's attribute type
 * and the way its cells are read must change together.
 */
package com.solrevex.extension.tableau.utils;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.Ontology;
import com.tableau.hyperapi.Connection;
import com.tableau.hyperapi.HyperProcess;
import com.tableau.hyperapi.Result;
import com.tableau.hyperapi.ResultSchema;
import com.tableau.hyperapi.ResultSchema.Column;
import com.tableau.hyperapi.Telemetry;

import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HyperFileReader {
	public static ExampleSet readHyperFile(final Path outputPath, final String schemaName, final String tableName)
			throws Exception {

		final Map<String, String> processParameters = new HashMap<>();
		// The Hyper process writes its logs to the same extension workspace directory that is
		// passed as the process's first constructor argument.
		processParameters.put("log_dir", DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer").toString());

		try (
				// Starts the Hyper Process without sending usage data to Tableau.
				final HyperProcess process = new HyperProcess(DirectoryService.getExtensionWorkspaceDir("rmx_tableau_table_writer"), Telemetry.DO_NOT_SEND_USAGE_DATA_TO_TABLEAU, "", processParameters);
				// Opens a connection to the Hyper file database.
				final Connection connection = new Connection(process.getEndpoint(), outputPath.toString())) {

			// Now query the data from the table
			final String query = String.format("SELECT * FROM \"%s\".\"%s\"", schemaName, tableName);

			// The quoted identifiers keep the schema and table names' case and spaces as given.
			// Resources close in reverse order: result, then connection, then process. Every row
			// is read before returning, so the ExampleSet does not depend on the closed result.
			try (final Result result = connection.executeQuery(query)) {
				return buildExampleSet(result);
			}
		}
	}

	/**
	 * Columns and attributes share one order, so readRow pairs column i with attribute i. A table
	 * with no rows still yields an ExampleSet with all its attributes.
	 */
	private static ExampleSet buildExampleSet(final Result result) throws Exception {
		final ResultSchema resultSchema = result.getSchema();
		final List<Attribute> attributes = createAttributes(resultSchema.getColumns());
		final ExampleSetBuilder builder = ExampleSets.from(attributes);

		while (result.nextRow()) {
			final double[] values = readRow(result, resultSchema.getColumns(), attributes);
			builder.addRow(values);
		}

		return builder.build();
	}

	private static List<Attribute> createAttributes(final List<Column> columns) {
		final List<Attribute> attributes = new ArrayList<>();
		for (final Column column : columns) {
			final Attribute attribute = createAttribute(column);
			attributes.add(attribute);
		}
		return attributes;
	}

	private static Attribute createAttribute(final Column column) {
		// Hyper prints the column name with surrounding double quotes; the regex removes one at
		// each end, so "Sales" becomes Sales while inner quotes stay.
		final String columnName = column.getName().toString().replaceAll("^\"|\"$", ""); // Gotta trim the escaped quotes

		// INT, SMALL_INT and BIG_INT all become integer attributes. Any tag not listed becomes
		// polynominal and is filled by readValue's default branch through the nominal mapping.
		switch (column.getType().getTag()) {
			case INT:
			case SMALL_INT:
			case BIG_INT:
				return AttributeFactory.createAttribute(columnName, Ontology.INTEGER);
			case DOUBLE:
				return AttributeFactory.createAttribute(columnName, Ontology.REAL);
			case TEXT:
				return AttributeFactory.createAttribute(columnName, Ontology.NOMINAL);
			case TIMESTAMP:
				return AttributeFactory.createAttribute(columnName, Ontology.DATE_TIME);
			case DATE:
				return AttributeFactory.createAttribute(columnName, Ontology.DATE);
			case TIME:
				return AttributeFactory.createAttribute(columnName, Ontology.TIME);
			default:
				return AttributeFactory.createAttribute(columnName, Ontology.POLYNOMINAL);
		}
	}

	private static double[] readRow(final Result result, final List<Column> columns, final List<Attribute> attributes) throws Exception {
		final double[] values = new double[columns.size()];

		for (int i = 0; i < columns.size(); i++) {
			final Column column = columns.get(i);
			values[i] = readValue(result, i, column, attributes.get(i));
		}

		return values;
	}

	private static double readValue(final Result result, final int index, final Column column, final Attribute attribute) throws Exception {
		// NaN stands for a null cell in every branch. BIG_INT has no case here, so it takes the
		// default branch, where its integer attribute is not nominal and the object is read as a
		// Number.
		switch (column.getType().getTag()) {
			case INT:
				return result.isNull(index) ? Double.NaN : result.getLong(index);
			case SMALL_INT:
				return result.isNull(index) ? Double.NaN : result.getShort(index);
			case DOUBLE:
				return result.isNull(index) ? Double.NaN : result.getDouble(index);
			case TEXT:
				// Text is stored as the string's index in the attribute's nominal mapping, not as
				// the string itself.
				return result.isNull(index) ? Double.NaN : attribute.getMapping().mapString(result.getString(index));
			case TIMESTAMP:
			case DATE:
			case TIME:
				// LocalDate values are converted at midnight in the system default zone, e.g.
				// 2020-01-01 in UTC gives 1577836800000 ms; timestamps (written in UTC) give their
				// epoch milliseconds, times their milliseconds of the day; Number values are passed
				// through unchanged.
				if (result.isNull(index))
					return Double.NaN;

				// Get the object which could be of different types
				final Object obj = result.getObject(index);

				// We need to inspect the object's type and parse it accordingly
				if (obj instanceof String)
					return parseDateString((String) obj);
				else if (obj instanceof Number)
					return ((Number) obj).doubleValue();
				else if (obj instanceof LocalDate)
					return ((LocalDate) obj).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
				else if (obj instanceof LocalDateTime)
					return ((LocalDateTime) obj).toInstant(ZoneOffset.UTC).toEpochMilli();
				else if (obj instanceof LocalTime)
					return ((LocalTime) obj).toNanoOfDay() / 1_000_000d;
				else
					throw new Exception("Unexpected date type: " + obj.getClass().getName());
			default:
				if (result.isNull(index))
					return Double.NaN;
				final Object value = result.getObject(index);
				// Nominal attributes map the value's toString through their mapping. Other
				// attributes need getObject to return a Number, or the cast throws
				// ClassCastException.
				return attribute.isNominal() ? attribute.getMapping().mapString(value.toString()) : ((Number) value).doubleValue();
		}
	}

	/**
	 * Parses day, abbreviated month name and two-digit year using the default locale and time
	 * zone, and returns epoch milliseconds. A string that does not match throws ParseException,
	 * which ends the whole read.
	 */
	private static double parseDateString(final String dateString) throws ParseException {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yy");
		final Date date = dateFormat.parse(dateString);

		return date.getTime();
	}
}
