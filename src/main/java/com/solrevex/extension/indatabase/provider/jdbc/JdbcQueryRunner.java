/*
 * Runs SQL through one JDBC Statement, created from the handler's connected database handler when
 * the runner is constructed. doExecute and doExecuteQuery log the text and then run it on that
 * shared statement, and each query result is wrapped together with the warnings the statement
 * reports. cancel and close act on the same statement, and close releases the database handler
 * even when closing the statement throws.
 */
package com.solrevex.extension.indatabase.provider.jdbc;

import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.provider.CancellableQueryRunner;
import com.solrevex.extension.indatabase.provider.IndbResultSet;
import com.solrevex.extension.jdbc.tools.jdbc.DatabaseHandler;
import com.solrevex.tools.LogService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class JdbcQueryRunner extends CancellableQueryRunner {

	private final DatabaseHandler dbHandler;
	private final Statement statement;

	public JdbcQueryRunner(CachedDatabaseHandler handler) throws SQLException {
		super(handler.getOperator());
		dbHandler = handler.getConnectedDatabaseHandler();
		statement = dbHandler.createStatement(false, false);
	}

	@Override
	public IndbResultSet doExecuteQuery(String query) throws SQLException {
		logStatement(query, true);
		// Executing again on the same Statement closes any ResultSet it returned earlier, as JDBC
		// requires, so each result must be read before the next call on this runner.
		ResultSet resultSet = statement.executeQuery(query);
		return new JdbcResultSet(resultSet, getDbErrors());
	}

	/**
	 * Walks the statement's warning chain into a list of messages. If reading the warnings fails,
	 * that is only logged, and the messages collected so far are returned.
	 */
	List<String> getDbErrors() {
		List<String> errors = new ArrayList<>();
		try {
			SQLWarning warn = statement.getWarnings();
			while (warn != null) {
				errors.add(warn.getMessage());
				warn = warn.getNextWarning();
			}
		} catch (SQLException e) {
			LogService.getRoot().log(Level.WARNING, "Could not retrieve SQL warnings from db", e);
		}
		return errors;
	}

	@Override
	public void doExecute(String sql) throws SQLException {
		logStatement(sql, false);
		statement.execute(sql);
	}

	@Override
	public void cancel() throws SQLException {
		statement.cancel();
	}

	@Override
	public void close() throws SQLException {
		try {
			statement.close();
		} finally {
			dbHandler.close();
		}
	}

	protected final DatabaseHandler getDatabaseHandler() {
		return dbHandler;
	}

}
