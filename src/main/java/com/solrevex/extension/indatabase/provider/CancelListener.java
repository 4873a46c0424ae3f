/*
 * Lets the process's stop event cancel a running statement. addCancelListener registers a listener
 * on the operator's process. When the process stops while the operator is still running, the
 * listener asks the QueryRunner to cancel and then unregisters itself. Callers hold it in
 * try-with-resources, so close removes the listener once the statement ends.
 */
package com.solrevex.extension.indatabase.provider;

import com.solrevex.ProcessStoppedListener;
import com.solrevex.operator.Operator;
import com.solrevex.tools.LogService;

import java.sql.SQLException;
import java.util.logging.Level;

public class CancelListener implements ProcessStoppedListener, AutoCloseable {

	private QueryRunner queryRunner;
	private Operator operator;
	/**
	 * Set before cancel is called, so a repeated stop event does not cancel twice; reset if cancel
	 * throws, so a later stop can try again.
	 */
	private volatile boolean cancelled = false;

	private CancelListener(QueryRunner queryRunner, Operator operator) {
		this.queryRunner = queryRunner;
		this.operator = operator;
	}

	@Override
	public void stopped(com.solrevex.Process process) {
		try {
			if (operator.isRunning() && !cancelled) {
				this.cancelled = true;
				queryRunner.cancel();
			}
		} catch (SQLException sqle) {
			// Log
			this.cancelled = false;
			LogService.getRoot().log(Level.WARNING, "com.solrevex.tools.jdbc.DatabaseHandler.cancel_request_error");
		} finally {
			close();
		}
	}

	public static CancelListener addCancelListener(QueryRunner queryRunner, Operator operator) {
		// a legacy connection's handler has no operator, and so no process to listen to
		com.solrevex.Process process = operator == null ? null : operator.getProcess();
		if (process != null) {
			CancelListener listener = new CancelListener(queryRunner, operator);
			process.addProcessStateListener(listener);
			return listener;
		} else {
			return null;
		}
	}

	@Override
	public void close() {
		operator.getProcess().removeProcessStateListener(this);
	}
}
