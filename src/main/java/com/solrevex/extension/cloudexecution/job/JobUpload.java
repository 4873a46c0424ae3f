/*
 * Builds the job description once in the constructor and sends it in two requests.
 * uploadAndExecute POSTs the job as JSON to the execute URI and maps the status code to an
 * exception. It then reads the new job's id from the reply and POSTs to the execute URI followed
 * by /id/start. The listener, if given, is set to 75 only between the two requests.
 */
package com.solrevex.extension.cloudexecution.job;

import com.solrevex.extension.cloudexecution.PluginInitCloudExecution;
import com.solrevex.extension.cloudexecution.job.entity.Hardware;
import com.solrevex.extension.cloudexecution.job.exception.JobExecutionException;
import com.solrevex.extension.cloudexecution.job.exception.JobInvalidHardwareException;
import com.solrevex.extension.cloudexecution.job.exception.JobPaymentException;
import com.solrevex.extension.cloudexecution.job.exception.JobUploadException;
import com.solrevex.extension.cloudexecution.job.monitoring.exception.JobMonitoringException;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.extension.cloudexecution.tools.CloudUtilities;
import com.solrevex.extension.cloudexecution.tools.CredentialsInputCancelledException;
import com.solrevex.extension.cloudexecution.tools.CredentialsInvalidException;
import com.solrevex.extension.cloudexecution.tools.JacksonUtilities;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ProgressListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a process stored in the Cloud Repository to the cloud server as a new job (its XML, location,
 * hardware, time limit in hours and mail setting), then starts the job.
 */
public class JobUpload {

	/**
	 * Insertion order is kept, so the JSON fields appear in the order they are put below.
	 */
	private final Map<String, Object> job = new LinkedHashMap<>();

	/**
	 * @throws NoSuchAlgorithmException where the checksum of the process cannot be made
	 */
	public JobUpload(com.solrevex.Process process, Hardware hardware, int executionTimeLimit) throws NoSuchAlgorithmException {
		String xml = process.getXML();
		job.put("processLocation", process.getRepositoryLocation().getPath());
		job.put("hardware", hardware.getName());
		job.put("executionTimeLimit", executionTimeLimit);
		// The mail setting is sent as stored, a string or null.
		job.put("mailNotification", ParameterService.getParameterValue(PluginInitCloudExecution.PROPERTY_CLOUD_MAIL_SETTINGS));
		job.put("process", xml);
		// A SHA-256 digest of the same UTF-8 bytes as the XML, written as 64 lowercase hex
		// characters.
		job.put("checksum", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(xml.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Uploads the job and starts it.
	 */
	public void uploadAndExecute(ProgressListener listener) throws JobInvalidHardwareException, JobUploadException,
			JobExecutionException, JobPaymentException, JobMonitoringException, CredentialsInputCancelledException,
			CredentialsInvalidException, CloudClientException, IOException {
		// The third argument is true because a body follows, matching how the repository requests
		// pass body != null.
		HttpURLConnection upload = CloudClient.INSTANCE.openConnection(CloudClient.getExecuteURI(), "POST", true, true);
		upload.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = upload.getOutputStream()) {
			out.write(JacksonUtilities.toJson(job).getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode waits for the server's reply to the written body.
		int code = upload.getResponseCode();
		// Both 200 and 201 count as success. On 401, CloudClient is told to invalidate its auth
		// token before the session error is thrown.
		switch (code) {
			case 200, 201 -> {
			}
			case 400 -> throw new JobInvalidHardwareException();
			case 401 -> {
				CloudClient.INSTANCE.invalidateAuthToken(true);
				throw new CredentialsInvalidException("The session has expired");
			}
			case 402 -> throw new JobPaymentException();
			default -> throw new JobUploadException(code);
		}
		if (listener != null) {
			listener.setCompleted(75);
		}
		Map<?, ?> created = JacksonUtilities.parseJacksonString(CloudUtilities.readAllLinesFromInput(
				new InputStreamReader(upload.getInputStream(), StandardCharsets.UTF_8), false), Map.class);
		// A reply without an id cannot be started, so the run stops before the start request.
		Object id = created.get("id");
		if (id == null) {
			throw new JobMonitoringException("The server gave the job no id");
		}
		HttpURLConnection start = CloudClient.INSTANCE.openConnection(CloudClient.getExecuteURI() + "/" + id + "/start", "POST",
				false, true);
		// Only 200 counts here, unlike the upload, which also accepts 201.
		if (start.getResponseCode() != 200) {
			throw new JobExecutionException(start.getResponseCode());
		}
	}
}
