/*
 * Starts and checks time series import jobs in the data lake through one ApiClient.
 * createTimeSeriesImportJob POSTs an ImportJobRequest in invoke's body slot, and
 * retrieveTimeSeriesImportJob GETs one job by id. Both answer with an ImportJobResponse carrying
 * the job's id and a status of SUBMITTED, IN_PROGRESS, SUCCESS or FAILED.
 */
package com.solrevex.extension.insightshub.generated.api.datalake;

import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.escape;
import static com.solrevex.extension.insightshub.generated.api.BaseApiClient.query;

import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ImportJobRequest;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ImportJobResponse;

/**
 * Jobs importing time series into the data lake: created, then asked for their status.
 */
public class TimeSeriesBulkImportApi {

	private final ApiClient client;

	public TimeSeriesBulkImportApi(ApiClient client) {
		this.client = client;
	}

	public ImportJobResponse createTimeSeriesImportJob(ImportJobRequest request) throws ApiException {
		return client.invoke("POST", "/timeSeriesImportJobs", query(), null, request, null, ImportJobResponse.class);
	}

	public ImportJobResponse retrieveTimeSeriesImportJob(String id) throws ApiException {
		// The id is escaped before being appended to the path.
		return client.invoke("GET", "/timeSeriesImportJobs/" + escape(id), query(), null, null, null, ImportJobResponse.class);
	}
}
