package com.solrevex.extension.jdbc.operator.io;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

/** Reads a JDBC result set into an example set: one attribute per column, typed by the column's SQL type. */
public final class DatabaseDataReader {

	private DatabaseDataReader() {}

	/** One attribute per column of the result set, named by the column's label. */
	public static List<Attribute> getAttributes(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		List<Attribute> attributes = new ArrayList<>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			attributes.add(AttributeFactory.createAttribute(metaData.getColumnLabel(i),
					DatabaseHandler.getSolreVexTypeIndex(metaData.getColumnType(i))));
		}
		return attributes;
	}

	/**
	 * A builder holding every remaining row of the result set; the i-th attribute takes the i-th column. SQL nulls
	 * become missing values; dates and times become milliseconds. The data management index picks a
	 * {@link ExampleSetBuilder.DataManagement}. The operator, where given, may stop the reading.
	 */
	public static ExampleSetBuilder createExampleTable(ResultSet resultSet, List<Attribute> attributes, int dataManagement,
			Logger logger, Operator op) throws SQLException, OperatorException {
		ExampleSetBuilder.DataManagement[] managements = ExampleSetBuilder.DataManagement.values();
		ExampleSetBuilder builder = ExampleSets.from(attributes)
				.withOptimizationHint(managements[Math.max(0, Math.min(dataManagement, managements.length - 1))]);
		int rows = 0;
		while (resultSet.next()) {
			double[] values = new double[attributes.size()];
			for (int i = 0; i < attributes.size(); i++) {
				values[i] = readValue(resultSet, i + 1, attributes.get(i));
			}
			builder.addRow(values);
			if (++rows % 100 == 0 && op != null) {
				op.checkForStop();
			}
		}
		if (logger != null) {
			int read = rows;
			logger.fine(() -> "Read " + read + " rows from the database.");
		}
		return builder;
	}

	private static double readValue(ResultSet resultSet, int column, Attribute attribute) throws SQLException {
		int type = attribute.getValueType();
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NUMERICAL)) {
			double value = resultSet.getDouble(column);
			return resultSet.wasNull() ? Double.NaN : value;
		}
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.DATE_TIME)) {
			java.util.Date date = type == Ontology.DATE ? resultSet.getDate(column)
					: type == Ontology.TIME ? resultSet.getTime(column) : resultSet.getTimestamp(column);
			return date == null ? Double.NaN : date.getTime();
		}
		String value;
		if (type == Ontology.BINOMINAL) {
			boolean b = resultSet.getBoolean(column);
			value = resultSet.wasNull() ? null : String.valueOf(b);
		} else {
			value = resultSet.getString(column);
		}
		return value == null ? Double.NaN : attribute.getMapping().mapString(value);
	}
}
