/*
 * Runs SQL text on BigQuery as query jobs, with the query cache switched on or off per runner, and
 * wraps each result in GoogleBigQueryResultSet. Each run creates a fresh JobId and stores it in a
 * volatile field, so a cancel from another thread, made while the query call blocks, targets the
 * latest job.
 */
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

public class GoogleBigQueryRunner extends CancellableQueryRunner {

	private final BigQuery bigQuery;
	/**
	 * Set before each query and never cleared, so it is null only until the first run.
	 */
	private volatile JobId jobId = null;
	private final boolean useQueryCache;

	public GoogleBigQueryRunner(CachedDatabaseHandler cachedDatabaseHandler) {
		this(cachedDatabaseHandler, true);
	}

	public GoogleBigQueryRunner(CachedDatabaseHandler cachedDatabaseHandler, boolean useQueryCache) {
		super(cachedDatabaseHandler.getOperator());
		this.bigQuery = cachedDatabaseHandler.getBigQuery();
		this.useQueryCache = useQueryCache;
	}

	@Override
	public IndbResultSet doExecuteQuery(String query) throws SQLException, InterruptedException {
		logStatement(query, true);
		QueryJobConfiguration queryConfig = buildQueryConfiguration(query);
		return new GoogleBigQueryResultSet(run(queryConfig));
	}

	@Override
	public void doExecute(String statement) throws SQLException, InterruptedException {
		logStatement(statement, false);
		QueryJobConfiguration queryConfig = buildQueryConfiguration(statement);
		GoogleBigQueryResultSet rs = new GoogleBigQueryResultSet(run(queryConfig));
		// no result set needed
		rs.close();
	}

	@Override
	public void cancel() throws SQLException {
		// Read once into a local, so a concurrent run cannot swap the id between the null check
		// and the cancel call.
		JobId currentJobId = jobId;
		if (currentJobId != null) {
			bigQuery.cancel(currentJobId);
		}
	}

	@Override
	public void close() throws SQLException {
		// jobId keeps the last job after it finishes, so close sends a cancel whenever any query
		// has run on this runner.
		if (jobId != null) {
			cancel();
		}
	}

	private TableResult run(QueryJobConfiguration queryConfig) throws SQLException, InterruptedException {
		try {
			jobId = JobId.of();
			// query blocks until the job completes; JobException and BigQueryException are
			// rethrown as SQLException, while InterruptedException passes through.
			return bigQuery.query(queryConfig, jobId);
		} catch (JobException | BigQueryException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	private QueryJobConfiguration buildQueryConfiguration(String statement) {
		return QueryJobConfiguration.newBuilder(statement)
				.setUseQueryCache(useQueryCache)
				.build();
	}
}
