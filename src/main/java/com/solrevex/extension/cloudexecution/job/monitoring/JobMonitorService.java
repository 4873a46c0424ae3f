package com.solrevex.extension.cloudexecution.job.monitoring;

import com.solrevex.extension.cloudexecution.job.monitoring.entity.ExecuteEntry;
import com.solrevex.extension.cloudexecution.job.monitoring.exception.JobMonitoringException;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.extension.cloudexecution.tools.CloudUtilities;
import com.solrevex.extension.cloudexecution.tools.CredentialsInputCancelledException;
import com.solrevex.extension.cloudexecution.tools.JacksonUtilities;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enum singleton; getInstance simply returns INSTANCE.
 */
public enum JobMonitorService {

	INSTANCE;


	private static final Logger LOGGER =  LogService.getRoot();

	/**
	 * Held for all of retrieveAllExecuteEntries, so each fetch writes and then reads
	 * lastUpdateServerTime without another fetch in between.
	 */
	private Object updateLock = new Object();

	/**
	 * Epoch milliseconds from the Date header of the last response read by getContentFromServer,
	 * or 0 if the header was missing.
	 */
	private long lastUpdateServerTime;

	public static JobMonitorService getInstance(){
		return INSTANCE;
	}

	/**
	 * Retrieve all execute entries from the server
	 *
	 * @return the execution entries together with the server time of the request
	 * @throws JobMonitoringException
	 * @throws CloudClientException user credentials cannot be retrieved or at wrong input
	 */
	public JobMonitorResponse retrieveAllExecuteEntries(long from, long to) throws JobMonitoringException, CloudClientException {
		synchronized(updateLock) {
			LOGGER.log(Level.FINEST, "Fetching job updates from: " + from + " to:" + to);
			String uri = CloudClient.getExecuteURI();
			// Each thread gets its own formatter from DATE_FORMAT.
			DateFormat dateFormat = DATE_FORMAT.get();
			String fromTime = null;
			// A bound of 0 or below means unbounded and is left out of the query.
			if (from > 0) {
				fromTime = dateFormat.format(new Date(from));
			}
			String toTime = null;
			if (to > 0) {
				toTime = dateFormat.format(new Date(to));
			}
			boolean fromDefined = fromTime != null;
			boolean toDefined = toTime != null;
			try {
				// The query comes out as ?from=X&to=Y, ?from=X or ?to=Y; with neither bound the
				// bare URI is sent.
				if (fromDefined || toDefined) {
					uri += "?";
					if (fromDefined) {
						// Encoding is required: the formatted date has spaces and colons, and the
						// + of an offset such as +0100 would otherwise be read as a space.
						uri += "from=" + URLEncoder.encode(fromTime, StandardCharsets.UTF_8.name());
					}
					if (fromDefined && toDefined) {
						uri += "&to=" + URLEncoder.encode(toTime, StandardCharsets.UTF_8.name());
					} else if (toDefined){
						uri += "to=" + URLEncoder.encode(toTime, StandardCharsets.UTF_8.name());
					}
				}
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every JVM must support, so this branch is not expected to
				// run.
				throw new RuntimeException("UTF-8 encoding is unsupported");
			}
			try {
				String content = getContentFromServer(uri, false);
				// lastUpdateServerTime is read while the lock is still held, so it belongs to this
				// request's entries.
				return new JobMonitorResponse(JacksonUtilities.parseJacksonString(content, ExecuteEntry[].class), lastUpdateServerTime);

			} catch (IOException e) {
				throw new JobMonitoringException(I18N.getMessage(I18N.getErrorBundle(),
						"cloud.error.invalid_content"), e);
			}

		}
	}

	/**
	 * Get the log file content for the given execution
	 *
	 * @param executeId ID of the execution
	 * @return The log content as String
	 * @throws JobMonitoringException
	 * @throws CloudClientException Authorized User is not set
	 */
	public String getLogContent(String executeId) throws JobMonitoringException, CloudClientException {
		String uri = CloudClient.getLogURI(executeId);
		synchronized(updateLock) {
			return getContentFromServer(uri, true);
		}
	}

	/**
	 * Get the content returned by the server for the given URI
	 *
	 * @param uri URI to connect to
	 * @return The content as String
	 * @throws JobMonitoringException
	 * @throws CloudClientException Authorized User is not set
	 */
	private String getContentFromServer(String uri, boolean addLineBreaks) throws CloudClientException, JobMonitoringException {
		HttpURLConnection connection = null;
		try {
			connection = CloudClient.INSTANCE.openConnection(uri, "GET", false, true);
			// On 401 the cached token is dropped and the request is retried once; a second 401
			// makes getInputStream throw an IOException.
			if (connection.getResponseCode() == 401) {
				connection.disconnect();
				CloudClient.INSTANCE.invalidateAuthToken(true);
				connection = CloudClient.INSTANCE.openConnection(uri, "GET",false, true);
			}
			InputStreamReader inputStreamReader = null;

			try {
				inputStreamReader = new InputStreamReader(connection.getInputStream(), CloudClient.getEncoding());
			} catch (UnsupportedEncodingException e) {
				// should never occur
				throw new RuntimeException(CloudClient.getEncoding() + " encoding is unsupported");
			}
			//store the server time when fetching data for future requests to respect server times
			lastUpdateServerTime = connection.getDate();
			return CloudUtilities.readAllLinesFromInput(inputStreamReader, addLineBreaks);
		} catch (IOException e) {
			// HttpURLConnection throws FileNotFoundException for a 404 or 410 response, so that is
			// reported as a connection error too.
			if(e instanceof UnknownHostException) {
				throw new JobMonitoringException(I18N.getMessage(I18N.getErrorBundle(), "cloud.error.unknown_host",
						e.getLocalizedMessage()), e);
			} else if(e instanceof ConnectException || e instanceof FileNotFoundException) {
				throw new JobMonitoringException(I18N.getMessage(I18N.getErrorBundle(), "cloud.error.connect_error"), e);
			}else {
				throw new JobMonitoringException(e.getMessage(), e);
			}
		}
	}
	/**
	 * Sends a stop signal to the server for the given process
	 *
	 * @param executeId ID of the execution
	 * @throws JobMonitoringException
	 * @throws CloudClientException
	 */
	public void stopExecute(String executeId) throws JobMonitoringException, CloudClientException {
		String uri = CloudClient.getExecuteStopURI(executeId);
		try {
			// If the user cancels the credentials prompt, this method returns without an
			// exception.
			HttpURLConnection connection = CloudClient.INSTANCE.openConnection(uri, "POST", false, true);

			// Same single retry after a 401 as in getContentFromServer.
			if (connection.getResponseCode() == 401) {
				connection.disconnect();
				CloudClient.INSTANCE.invalidateAuthToken(true);
				connection = CloudClient.INSTANCE.openConnection(uri, "POST", false, true);
			}
			// Any status other than 200, including a second 401, fails the stop request.
			if (connection.getResponseCode() != 200) {
				throw new JobMonitoringException(
						I18N.getMessage(I18N.getErrorBundle(), "cloud_monitor.error.stop_execute"));
			}

		} catch (CredentialsInputCancelledException e){
			// ignore
		} catch (IOException e) {
			if(e instanceof UnknownHostException) {
				throw new JobMonitoringException(I18N.getMessage(I18N.getErrorBundle(), "cloud.error.unknown_host",
						e.getLocalizedMessage()), e);
			} else if(e instanceof ConnectException) {
				// Unlike getContentFromServer, a FileNotFoundException here falls through to the
				// generic branch.
				throw new JobMonitoringException(I18N.getMessage(I18N.getErrorBundle(), "cloud.error.connect_error"), e);
			}else {
				throw new JobMonitoringException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Updates user information
	 * @throws CloudClientException If credential input gets cancelled
	 */
	public void updateUserInfo() throws CloudClientException {
		CloudClient.INSTANCE.updateUserInfo();
	}


	/**
	 * One formatter per thread, because SimpleDateFormat keeps mutable state while formatting.
	 */
	protected static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			// hh with aa gives a 12-hour clock with an AM/PM marker, and Z appends an offset such
			// as +0100. The English locale is given, so the marker text is AM or PM on every JVM.
			return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa Z", Locale.ENGLISH);
		}
	};

}
