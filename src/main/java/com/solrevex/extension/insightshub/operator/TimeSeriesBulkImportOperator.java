/*
 * Runs a time series bulk import job on the insights service and outputs the data lake files it
 * wrote. doWork reads the parameters and checks the date range. It creates the job through
 * TimeSeriesClient and polls its status up to the timeout. On success it uses DataLakeClient to
 * find the files under the destination for the asset, aspect and date range, and delivers them as
 * one collection on the output port. The connection selector is created in the constructor, before
 * getParameterTypes and doWork read it.
 */
package com.solrevex.extension.insightshub.operator;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.insightshub.client.DataLakeClient;
import com.solrevex.extension.insightshub.client.TimeSeriesClient;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ImportJobResponse;
import com.solrevex.extension.insightshub.ioobject.DataLakeStreamFileObject;
import com.solrevex.extension.insightshub.operator.parameter.ParameterUtils;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDateTimeString;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeSeriesBulkImportOperator extends InsightsOperator {

	private static final Logger log = Logger.getLogger(TimeSeriesBulkImportOperator.class.getName());



	// Parameter keys
	public static final String PARAMETER_JOB_NAME = "job_name";
	public static final String PARAMETER_DESTINATION = "destination";
	public static final String PARAMETER_ASPECT_NAMES = "aspect_names";
	public static final String PARAMETER_ASSET_IDS = "asset_ids";
	public static final String PARAMETER_FROM = "from";
	public static final String PARAMETER_TO = "to";
	public static final String PARAMETER_TIMEOUT = "timeout";

	private final OutputPort outputPort = getOutputPorts().createPort("output");

	/**
	 * Creates a TimeSeriesBulkImportOperator instance
	 *
	 * @param description the operator description
	 */
	public TimeSeriesBulkImportOperator(final OperatorDescription description) {
		super(description);
		// The selector must exist before getParameterTypes calls getConnectionSelector() to build
		// the connection parameters. It must also exist before super.doWork() passes the
		// connection through.
		initConnectionSelector();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(ConnectionInformationSelector.createParameterTypes(getConnectionSelector()));

		types.add(new ParameterTypeString(PARAMETER_JOB_NAME,
				"Name of the time series bulk import job (optional - auto-generated if empty)", true));

		types.add(new ParameterTypeString(PARAMETER_DESTINATION,
				"User specified destination folder in the data lake", false));

		types.add(new ParameterTypeString(PARAMETER_ASPECT_NAMES,
				"Aspect ID to import", false));

		types.add(new ParameterTypeString(PARAMETER_ASSET_IDS,
				"Asset ID to import", false));

		types.add(new ParameterTypeDateTimeString(PARAMETER_FROM,
				"Beginning of the time range to read (format: YYYY-MM-DD HH:mm:ss or YYYY-MM-DD HH:mm:ss.SSS)",
				false, false, ParameterUtils.DATETIME_FORMATTER));

		types.add(new ParameterTypeDateTimeString(PARAMETER_TO,
				"End of the time range to read (format: YYYY-MM-DD HH:mm:ss or YYYY-MM-DD HH:mm:ss.SSS)",
				false, false, ParameterUtils.DATETIME_FORMATTER));

		// The value is in seconds, from 1 up to Integer.MAX_VALUE, with a default of 300. It goes
		// to pollJobStatus and into the timeout error message.
		ParameterTypeInt timeoutParam = new ParameterTypeInt(
				PARAMETER_TIMEOUT,
				"Timeout in seconds for import job completion polling",
				1, Integer.MAX_VALUE, 300
		);
		types.add(timeoutParam);

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		super.doWork();

		String name = this.getParameterAsString(PARAMETER_JOB_NAME);
		if (name == null || name.trim().isEmpty()) {
			// An empty or whitespace-only name becomes "iot-import-" plus a random UUID, so each
			// unnamed run gets a distinct job name.
			name = String.format("iot-import-%s", UUID.randomUUID().toString());
		}

		String destination = this.getParameterAsString(PARAMETER_DESTINATION);
		String aspectId = this.getParameterAsString(PARAMETER_ASPECT_NAMES);
		String assetId = this.getParameterAsString(PARAMETER_ASSET_IDS);
		int timeout = this.getParameterAsInt(PARAMETER_TIMEOUT);

		// Get parsed date/time
		ZonedDateTime fromDateTime = getZonedDateTimeParameter(PARAMETER_FROM);
		// Both bounds are parsed as local date-times placed in UTC. Each is null when its
		// parameter is unset or blank.
		ZonedDateTime toDateTime = getZonedDateTimeParameter(PARAMETER_TO);

		// Get ISO strings
		String fromIso = ParameterUtils.toIsoString(fromDateTime);
		String toIso = ParameterUtils.toIsoString(toDateTime);
		// The date-only values feed both the range check and the later file discovery, which takes
		// dates rather than instants.
		LocalDate fromLocalDate = fromDateTime != null ? fromDateTime.toLocalDate() : null;
		LocalDate toLocalDate = toDateTime != null ? toDateTime.toLocalDate() : null;

		// The range is checked only when both bounds are set, and only by calendar date. For
		// example, from 2024-01-01 10:00 and to 2024-01-01 23:00 fall on the same date and are
		// rejected. A valid range must end on a later date than it starts.
		if (fromLocalDate != null && toLocalDate != null) {
			if (fromLocalDate.isAfter(toLocalDate) || fromLocalDate.isEqual(toLocalDate)) {
				throw new UserError(this, "insights.invalid_date_range",
						fromLocalDate.toString(), toLocalDate.toString());
			}
		}

		// UserErrors raised inside this block are rethrown unchanged by the first catch, including
		// the no-files, failed and timeout errors. Only other exceptions are logged and mapped.
		try {
			TimeSeriesClient client = this.createTimeSeriesClient();

			// Convert single string to list (API expects lists)
			List<String> assetIds = Arrays.asList(assetId);
			// Each single id from the parameters is wrapped as a one-element list.
			List<String> aspectIds = Arrays.asList(aspectId);

			ImportJobResponse jobResponse = client.createImportJob(
					name, destination, null, aspectIds, assetIds, fromIso, toIso);

			String jobId = jobResponse.getId();
			log.info(() -> "Created import job with ID: " + jobId);

			// Any returned status other than SUCCESS or FAILED is reported through the timeout
			// branch.
			ImportJobResponse.StatusEnum finalStatus = client.pollJobStatus(jobId, timeout);

			if (finalStatus == ImportJobResponse.StatusEnum.SUCCESS) {
				// the import job completed successfully, collect the written files

				DataLakeClient dataLakeClient = this.createDataLakeRestClient();

				// discover files for the specified destination
				List<DataLakeStreamFileObject> files = dataLakeClient.discoverImportJobFiles(destination, assetId, aspectId, fromLocalDate, toLocalDate);
				// A job that succeeded but left no matching files is still treated as an error.
				if (files.isEmpty()) {
					throw new UserError(this, "insights.no_files_found", jobId);
				}

				// create collection of files for this job
				IOObjectCollection<DataLakeStreamFileObject> fileCollection = new IOObjectCollection<>(files);
				this.outputPort.deliver(fileCollection);
				log.info(() -> String.format("Import job completed successfully. Found %d daily parquet files for job %s", files.size(), jobId));
			} else if (finalStatus == ImportJobResponse.StatusEnum.FAILED) {
				throw new UserError(this, "insights.import_job_failed", jobId);
			} else {
				// timeout or other non-success status
				throw new UserError(this, "insights.import_job_timeout", jobId, timeout);
			}

		} catch (UserError ue) {
			// user-friendly errors should be propagated as-is
			throw ue;
		} catch (Exception e) {
			log.log(Level.WARNING, e, () -> "Failed to create import job: " + e.getMessage());
			// mapException throws in every branch. Client exceptions become a UserError or an
			// OperatorException according to their subtype, and any other exception becomes an
			// unexpected-error OperatorException.
			throw mapException(e);
		}
	}
}
