/*
 * Pairs a JDBC ResultSet with the warning messages collected when it was produced. It turns the
 * rows into an example table through DatabaseDataReader, building the attributes from the result
 * set's own column metadata.
 */
package com.solrevex.extension.indatabase.provider.jdbc;

import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.extension.indatabase.provider.IndbResultSet;
import com.solrevex.extension.jdbc.operator.io.DatabaseDataReader;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

/**
 * Encapsulates a ResultSet and errors inferred from a sql statement execution.
 *
 */
public class JdbcResultSet implements IndbResultSet {

	private final ResultSet resultSet;
	private final List<String> errors;

	public JdbcResultSet(ResultSet resultSet, List<String> errors) {
		this.resultSet = resultSet;
		this.errors = errors;
	}

	@Override
	public void close() throws SQLException {
		// Only the ResultSet is closed here; the Statement that produced it is closed by the query
		// runner's close.
		resultSet.close();
	}

	@Override
	public ExampleSetBuilder createExampleTable(Operator op) throws SQLException, OperatorException {
		return DatabaseDataReader.createExampleTable(resultSet,
				DatabaseDataReader.getAttributes(resultSet),
				0,
				Logger.getGlobal(),
				op);
	}

	@Override
	public List<String> getErrors() {
		return errors;
	}
}
