package com.solrevex.extension.indatabase.provider.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.JobException;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.TableResult;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.provider.CancellableQueryRunner;
import com.solrevex.extension.indatabase.provider.IndbResultSet;

import java.sql.SQLException;

/**
 * Executes SQL statements over the BigQuery API.
 *
 * @see CachedDatabaseHandler#getBigQuery()
 */
public class GoogleBigQueryRunner extends CancellableQueryRunner {

	// the connection to execute against
	private final BigQuery bigQuery;

	// id of the last started job, used to cancel the query
	private volatile JobId jobId = null;


	/**
	 * Constructor.
	 *
	 * @param handler
	 * 		the database handler
	 */
	public GoogleBigQueryRunner(CachedDatabaseHandler handler) {
		super(handler.getOperator());
		bigQuery = handler.getBigQuery();
	}

	@Override
	public IndbResultSet doExecuteQuery(String query) throws SQLException, InterruptedException {

		logStatement(query, true);

		// config the queries
		QueryJobConfiguration queryConfig = QueryJobConfiguration.newBuilder(query).build();

		return new GoogleBigQueryResultSet(run(queryConfig));
	}

	@Override
	public void doExecute(String statement) throws SQLException, InterruptedException {
		logStatement(statement, false);

		// config the queries
		QueryJobConfiguration queryConfig = QueryJobConfiguration.newBuilder(statement).build();

		// BigQueryResultSet.close does nothing. The result is discarded, and the block only waits
		// for the job to finish.
		try (GoogleBigQueryResultSet rs = new GoogleBigQueryResultSet(run(queryConfig))) {
			// do nothing with it, just close it again
		}
	}

	@Override
	public void cancel() throws SQLException {
		// Targets the most recently started job. jobId is never reset, so a finished job may be
		// cancelled again.
		JobId currentJobId = jobId;
		if (currentJobId != null) {
			bigQuery.cancel(currentJobId);
		}

	}

	@Override
	public void close() throws SQLException {
		// Guards against cancelling before any job has started, when jobId is still null.
		if (jobId != null) {
			cancel();
		}
	}

	/**
	 * Runs a job on BigQuery.
	 *
	 * @param queryConfig
	 * 		the job configuration to execute
	 * @return the result of the job
	 * @throws SQLException
	 * 		if the job fails
	 * @throws InterruptedException
	 * 		if the calling thread is interrupted while waiting for the job to finalise
	 */
	private TableResult run(QueryJobConfiguration queryConfig) throws SQLException, InterruptedException {
		try {
			// A fresh id is stored before the blocking query call, so cancel() from another thread
			// can reach the running job.
			jobId = JobId.of();
			TableResult tableResult = bigQuery.query(queryConfig, jobId);
			return tableResult;

		} catch (JobException | BigQueryException e) {
			// Both job failures and API errors surface as SQLException with the original message
			// and cause.
			throw new SQLException(e.getMessage(), e);
		}
	}
}
