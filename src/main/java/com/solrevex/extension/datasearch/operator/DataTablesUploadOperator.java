/*
 * Uploads a collection of example sets to a configured data search service as one JSON request,
 * then delivers the service's final status text as a web service response. Every table becomes an
 * entry of a single JSON payload. That payload is hashed with SHA-1 and handed, with the hash, to
 * a bulk uploader. The uploader runs on a one-thread pool up to three times in order: the upload,
 * a status enquiry after acceptance, and one more enquiry while processing. Between checks of each
 * future the calling thread sleeps for poll periods taken from two parameters.
 */
package com.solrevex.extension.datasearch.operator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitDataSearch;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionClient;
import com.solrevex.extension.datasearch.tableupload.DataSearchConnectionConfigurable;
import com.solrevex.extension.datasearch.tableupload.JSONTableUploadRequest;
import com.solrevex.extension.datasearch.tableupload.JSONTablesUploadRequest;
import com.solrevex.extension.datasearch.tableupload.ReliableBulkUploader;
import com.solrevex.extension.datasearch.tableupload.RepositoryCollectionProvider;
import com.solrevex.extension.datasearch.tableupload.UploadStatus;
import com.solrevex.extension.datasearch.tableupload.WebServiceResponse;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

public class DataTablesUploadOperator extends Operator {

	/**
	 * Takes only input whose metadata is an IOObjectCollection, as required by the precondition
	 * added in the constructor.
	 */
	private final InputPort inputPort = getInputPorts().createPort("collection");

	private final OutputPort outputPort = getOutputPorts().createPort("output");

	public static final String PARAMETER_CONFIG = "data search connection";
	public static final String PARAMETER_REPOS = "repository";

	private static final Logger LOGGER;
	private ExecutorService uploadExecutorService;
	/**
	 * Starts as the uploader's status name, is replaced by each future's result, and finally
	 * carries the elapsed time into the delivered response.
	 */
	private volatile String result = null;

	public static final String PARAMETER_UPLOAD_WAIT_TIME = "upload poll time in milliseconds";
	public static final String PARAMETER_STATUS_ENQUIRY_WAIT_TIME = "enquiry poll time in milliseconds";

	/**
	 * These are defaults only: doWork overwrites both periods from the parameters before any
	 * polling starts.
	 */
	private int uploadWaitingPeriod = 500;
	private int statusEnquiryWaitingPeriod = 200;

	private final int EXECUTOR_TERMINATION_PERIOD = 1000;

	static {
		// Runs once at class load, before any instance exists and before the logger is assigned.
		PluginInitDataSearch.verifyInstallation();
		LOGGER = LogService.getRoot();
	}

	public DataTablesUploadOperator(OperatorDescription desc) {
		super(desc);
		inputPort.addPrecondition(new SimplePrecondition(inputPort, new MetaData(IOObjectCollection.class)));
		// Declares the output type so that downstream metadata checks see a WebServiceResponse.
		getTransformer().addGenerationRule(outputPort, WebServiceResponse.class);
	}

	@Override
	public void doWork() throws OperatorException {
		double timeNowInMilliseconds = System.currentTimeMillis();

		uploadWaitingPeriod = getParameterAsInt(PARAMETER_UPLOAD_WAIT_TIME);
		statusEnquiryWaitingPeriod = getParameterAsInt(PARAMETER_STATUS_ENQUIRY_WAIT_TIME);
		// Create a new instance of the client
		DataSearchConnectionClient connectionClient = getConnectionClient();

		// Get collection of table input
		IOObjectCollection<ExampleSet> inputExampleSetCollection = inputPort
				.getDataOrNull(IOObjectCollection.class);

		// Create thread-pool for upload
		uploadExecutorService = Executors.newFixedThreadPool(1);


		try {
			String jsonRequest = convertExampleSetsToJsonInUploadFormat(inputExampleSetCollection);
			// The hash is taken from the same string that is set on the uploader at the next line,
			// so both describe identical text.
			String sha1 = DigestUtils.sha1Hex(jsonRequest);
			ReliableBulkUploader uploader = new ReliableBulkUploader(sha1, connectionClient);
			uploader.setJsonRequest(jsonRequest);
			uploader.setParameterRepositoryName(getParameterAsString(PARAMETER_REPOS));
			// If the uploader does not start as PENDING, nothing is submitted, and this status
			// name plus the elapsed time becomes the delivered result.
			result = String.valueOf(uploader.getStatus());
			Future<String> futureOfBulkUpload = null;
			Future<String> futureOfStatusEnquiry = null;
			if (uploader.getStatus() == UploadStatus.PENDING) {
				// The pool has one worker, and each future is awaited before the next submit, so
				// the upload and the enquiries never overlap.
				futureOfBulkUpload = uploadExecutorService.submit(uploader);
				try {
					// With the 500 ms default and an upload taking 1.2 s, the loop sleeps three
					// times, so get runs about 1.5 s after submission.
					while (!futureOfBulkUpload.isDone()) {
						LOGGER.log(Level.INFO,
								"Uploading in progress. Polling for " + uploadWaitingPeriod + " milliseconds");
						Thread.currentThread();
						Thread.sleep(uploadWaitingPeriod);
					}
					// An exception thrown inside the uploader surfaces here as an
					// ExecutionException, and the outer handler catches it.
					result = futureOfBulkUpload.get();
					LOGGER.info("Result of uploading: " + result);

					// Only an ACCEPTED result, compared case-insensitively with the enum's text,
					// leads to status enquiries; any other text is logged below and kept as the
					// result.
					if (result.equalsIgnoreCase(UploadStatus.ACCEPTED.toString())) {
						// Check the status of uploading
						futureOfStatusEnquiry = uploadExecutorService.submit(uploader);
						// Poll while the job is pending
						while (!futureOfStatusEnquiry.isDone()) {
							LOGGER.log(Level.INFO, "Status enquiry in progress. Polling for "
									+ statusEnquiryWaitingPeriod + " milliseconds");
							Thread.currentThread();
							Thread.sleep(statusEnquiryWaitingPeriod);
						}
						// The enquiry reuses the same uploader instance, so its call runs with
						// whatever state the upload call left behind.
						result = futureOfStatusEnquiry.get();
						// A PROCESSING answer gets exactly one more enquiry; if that enquiry still
						// reports PROCESSING, that text is delivered as it stands.
						if (result.equalsIgnoreCase(UploadStatus.PROCESSING.toString())) {
							// Check the status again while the job is processing
							futureOfStatusEnquiry = uploadExecutorService.submit(uploader);
							// Poll while the job is processing
							while (!futureOfStatusEnquiry.isDone()) {
								Thread.currentThread();
								Thread.sleep(statusEnquiryWaitingPeriod);
							}
							result = futureOfStatusEnquiry.get();
						}

					} else {
						LOGGER.log(Level.SEVERE,
								"Client & Server side SHA1 did not match. Last status = " + uploader.getStatus());
					}
				} catch (InterruptedException e) {
					LOGGER.log(Level.WARNING, "Problem deserializing response or getting result of bulk data upload");
					e.printStackTrace();
					Thread.currentThread().interrupt();
					// The interrupt flag is restored before rethrowing, and the outer catch then
					// wraps the exception in a UserError.
					throw e;
				}
			}
			// The pool is shut down here only for the three final statuses; any other status
			// leaves it to the finally block.
			LOGGER.log(Level.INFO, "Uploader status = " + uploader.getStatus());
			// Shut down the executor once the upload job has reached a final status
			if (uploader.getStatus() == UploadStatus.UPLOAD_SUCCESSFUL
					|| uploader.getStatus() == UploadStatus.UPLOAD_UNSUCCESSFUL
					|| uploader.getStatus() == UploadStatus.ERROR) {
				// With no enquiry running, the pool is stopped at once. Otherwise queued work may
				// finish, bounded by a 1000 ms wait. This graceful path is taken only for the three
				// final statuses.
				if (futureOfStatusEnquiry == null || futureOfStatusEnquiry.isDone()) {
					uploadExecutorService.shutdownNow();
				} else {
					uploadExecutorService.shutdown();
					if (!uploadExecutorService.isTerminated()) {
						uploadExecutorService.awaitTermination(EXECUTOR_TERMINATION_PERIOD, TimeUnit.MILLISECONDS);
					}
				}
			}
			double totalTime = (System.currentTimeMillis() - timeNowInMilliseconds) / 1000d;
			// For example, a start at 10000 ms and an end at 12345 ms appends "Upload Time: 2.345"
			// on a new line.
			result += "\nUpload Time: " + totalTime;
			WebServiceResponse document = new WebServiceResponse(result);
			document.setSource(result);
			outputPort.deliver(document);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from the try, including the conversion's UserErrors and the rethrown
			// interrupt, is replaced by a UserError with this key that keeps the cause.
			throw new UserError(this, e, "data_table_upload.301");
		} finally {
			// Stops the pool on every exit from the try, which covers failures and non-final
			// statuses that skipped the shutdown above.
			if (!uploadExecutorService.isShutdown()) {
				uploadExecutorService.shutdownNow();
			}
		}

	}

	/**
	 * Builds one request with a table entry per example set and serializes it with Jackson. Null
	 * or empty input raises a UserError. A serialization failure is only logged, and the method
	 * then returns null.
	 */
	private String convertExampleSetsToJsonInUploadFormat(IOObjectCollection<ExampleSet> collection) throws UserError {
		if (collection == null) {
			throw new UserError(this, "The provided collection is invalid");
		}
		if (collection != null && collection.size() == 0) {
			throw new UserError(this, "The provided collection is empty");
		}
		ObjectMapper mapper = new ObjectMapper();
		// With this feature disabled, Jackson does not force access to non-public members, so only
		// normally reachable members are serialized.
		mapper.disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS);
		JSONTablesUploadRequest listOfTablesRequest = new JSONTablesUploadRequest();
		for (ExampleSet exampleSet : collection.getObjects()) {
			JSONTableUploadRequest singleTable = new JSONTableUploadRequest();
			singleTable.setRelation(exampleSet);
			// A set with a null source is titled by its name; for example, source null and name
			// "sales" gives the title "sales".
			singleTable.setTitle(exampleSet.getSource() != null ? exampleSet.getSource() : exampleSet.getName());
			listOfTablesRequest.getListofTables().add(singleTable);
		}
		String jsonRequestString = null;
		try {
			jsonRequestString = mapper.writeValueAsString(listOfTablesRequest);
			// The whole payload, every table included, is written to the log at INFO level.
			LOGGER.log(Level.INFO, "Request payload in Json= \n" + jsonRequestString);
		} catch (JsonProcessingException e) {
			LOGGER.log(Level.WARNING, "Error serializing Java to JSON: " + e.getMessage());
			e.printStackTrace();
		}
		return jsonRequestString;

	}

	/**
	 * Looks up the configurable of type datasearch_instance named by the connection parameter,
	 * using the process's repository accessor, and returns its client. A ConfigurationException
	 * becomes a UserError with the same key that doWork uses.
	 */
	public DataSearchConnectionClient getConnectionClient() throws UserError {
		try {
			String dataSearchServiceName = getParameterAsString(PARAMETER_CONFIG);
			DataSearchConnectionConfigurable configurable = (DataSearchConnectionConfigurable) ConfigurationManager
					.getInstance().lookup("datasearch_instance", dataSearchServiceName,
							getProcess().getRepositoryAccessor());

			return configurable.getDataSearchConnectionClient();
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "data_table_upload.301");
		}
	}

	/**
	 * Adds four parameters to the inherited ones. The connection and the repository are required,
	 * and the repository choices come from RepositoryCollectionProvider. Both poll periods are
	 * optional integers of at least 100 ms, with defaults of 500 and 200.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {

		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONFIG,
				I18N.getGUIMessage("operator.parameter.datasearch_connection.description"), "datasearch_instance");
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeSuggestion(PARAMETER_REPOS,
				I18N.getGUIMessage("operator.parameter.datasearch_upload_repositories.description"),
				new RepositoryCollectionProvider());
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_UPLOAD_WAIT_TIME,
				"polling time in milliseconds for uploading bulk data", 100, Integer.MAX_VALUE, 500);
		type.setOptional(true);
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_STATUS_ENQUIRY_WAIT_TIME,
				"polling time in milliseconds for enquiring status of uploaded data", 100, Integer.MAX_VALUE, 200);
		type.setOptional(true);
		types.add(type);

		return types;
	}

}
