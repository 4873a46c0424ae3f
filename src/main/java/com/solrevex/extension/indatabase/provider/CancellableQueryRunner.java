/*
 * Wraps each statement and query in a cancel listener. execute and executeQuery register one on
 * the operator's process, delegate to the subclass's doExecute or doExecuteQuery, and unregister
 * it when the call returns or throws.
 */
package com.solrevex.extension.indatabase.provider;

import com.solrevex.operator.Operator;

import java.sql.SQLException;

/**
 * A {@link QueryRunner QueryRunner} that registers a listener for the cancel button while a statement runs.
 */
public abstract class CancellableQueryRunner implements QueryRunner {

	private final Operator operator;

	protected CancellableQueryRunner(Operator operator) {
		this.operator = operator;
	}

	@Override
	public void execute(String statement) throws SQLException, InterruptedException {
		// addCancelListener returns null when there is no process; try-with-resources then skips
		// close, and the statement runs without cancel support.
		try(CancelListener cancelListener = CancelListener.addCancelListener(this, operator)) {
			doExecute(statement);
		}
	}

	public abstract void doExecute(String statement) throws SQLException, InterruptedException;

	@Override
	public IndbResultSet executeQuery(String query) throws SQLException, InterruptedException {
		try(CancelListener cancelListener = CancelListener.addCancelListener(this, operator)) {
			return doExecuteQuery(query);
		}
	}

	public abstract IndbResultSet doExecuteQuery(String query) throws SQLException, InterruptedException;
}
