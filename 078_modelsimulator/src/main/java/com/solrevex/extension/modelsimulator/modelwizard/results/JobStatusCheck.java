package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.operator.IOContainer;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.RemoteRepository;
import com.solrevex.tools.LogService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * This class checks the status of running remote analyses.
 */
class JobStatusCheck {

	/** String constant for HTTP job status endpoint */
	private final static String JOB_STATUS_URL = "/executions/jobs/";
	/** Waiting interval between two HTTP GET calls to check job status */
	private final static int WAITING_INTERVAL_BETWEEN_CHECKS = 20000; // 20 seconds

	/** Map of the analytics processes to the corresponding Job IDs */
	private Map<AnalyticsProcess, String> keys2jobID;
	/** The WizardResultsPanel which we must communicate with */
	private WizardResultsPanel wizardResultsPanel;
	/** The RemoteRepository that hosts the processes */
	private RemoteRepository remoteRepository;
	/** The folder where the remote repository results are stored. */
	private RepositoryLocation storageFolder;

	/** Since this class checks status in a separate thread, we need a boolean flag to control it */
	private volatile boolean collecting = false;

	/**
	 * Create a new JobStatusCheck for the jobs provided
	 * 
	 * @param keys2jobID
	 * @param remoteRepository
	 * @param storageFolder
	 * @param wizardResultsPanel
	 */
	JobStatusCheck(Map<AnalyticsProcess, String> keys2jobID, RemoteRepository remoteRepository,
			RepositoryLocation storageFolder, WizardResultsPanel wizardResultsPanel) {
		this.keys2jobID = keys2jobID;
		this.remoteRepository = remoteRepository;
		this.storageFolder = storageFolder;
		this.wizardResultsPanel = wizardResultsPanel;
	}

	/**
	 * @return the collecting
	 */
	boolean isRunning() {
		return collecting;
	}

	/**
	 * tells the checking thread to stop collecting and exits
	 */
	void stopCollecting() {
		collecting = false;
	}

	/**
	 * Starts the check for the active jobs
	 */
	void startCollecting() {
		collecting = true;
		// Polling runs on its own thread and loops until collecting is cleared by stopCollecting,
		// by an interrupt, or when no jobs remain; jobs still listed after the loop get a stop
		// request.
		new Thread(() -> {
			URL baseURL = null;
			try {
				baseURL = new URL(ProcessExecutionRemote.getBaseURL(remoteRepository));
			} catch (MalformedURLException e) {
				LogService.getRoot().log(Level.WARNING, "Cannot create base URL for checking job status", e);
			}
			// If the base URL is malformed, nothing is polled and no stop requests are sent.
			if (baseURL != null) {
				ResultsObjectsLoader resultsLoader = new ResultsObjectsLoader(storageFolder);
				while (collecting) {
					try {
						// The wait comes before each pass, so the first status request goes out
						// about 20 seconds after start.
						Thread.sleep(WAITING_INTERVAL_BETWEEN_CHECKS);
					} catch (InterruptedException e) {
						LogService.getRoot().log(Level.WARNING, "Job Status Check thread was interruped during sleeping.");
						// Restores the interrupt flag for the thread. The current pass still
						// checks every job once more before the loop ends.
						Thread.currentThread().interrupt();
						collecting = false;
					}
					// One token is fetched per pass and shared by every status request in that
					// pass.
					String token = ProcessExecutionRemote.getBearerToken(remoteRepository);
					// An explicit iterator lets settled jobs be removed during the scan. The map
					// is the one passed to the constructor, so the caller sees these removals.
					Iterator<Entry<AnalyticsProcess, String>> jobIter = keys2jobID.entrySet().iterator();
					while (jobIter.hasNext()) {
						Entry<AnalyticsProcess, String> jobEntry = jobIter.next();
						JSONObject jobStatusJSON = getJobStatus(jobEntry.getValue(), baseURL, token);
						// A null result means the request failed. The job stays listed and is
						// retried on the next pass.
						if (jobStatusJSON != null) {
							String status = jobStatusJSON.getString("state");
							switch (status) {
								case "TIMED_OUT":
									jobIter.remove();
									LogService.getRoot().log(Level.INFO,
											"Remote Auto Model job " + jobEntry.getKey().getKey() + " (" + jobEntry.getValue() + ") has timed out.");
									SwingUtilities.invokeLater(() -> wizardResultsPanel.nextStepInProgress());
									break;
								case "STOPPED":
									jobIter.remove();
									LogService.getRoot().log(Level.INFO,
											"Remote Auto Model job " + jobEntry.getKey().getKey() + " (" + jobEntry.getValue() + ") has been stopped.");
									SwingUtilities.invokeLater(() -> wizardResultsPanel.nextStepInProgress());
									break;
								case "FINISHED":
									AnalyticsProcess process = jobEntry.getKey();
									jobIter.remove();	// remove job from check list
									LogService.getRoot().log(Level.INFO,
											"Remote Auto Model job " + jobEntry.getKey().getKey() + " (" + jobEntry.getValue() + ") has successfully finished.");

									IOContainer results = null;
									try {
										results = resultsLoader.getResultsFromRepository(process);
									} catch (MalformedRepositoryLocationException | RepositoryException e) {	// if something goes wrong
										LogService.getRoot().log(Level.WARNING, "Could not load process results from repository", e);
									}
									// The wizard advances even when loading the results failed.
									// The result handler runs only when results were loaded.
									SwingUtilities.invokeLater(() -> wizardResultsPanel.nextStepInProgress());	// move wizard further
									if (results != null) {
										// The lambda needs an effectively final reference, and
										// results is reassigned above.
										IOContainer finalResults = results;
										SwingUtilities.invokeLater(() -> process.getResultHandler().handleProcessResults(process, finalResults, wizardResultsPanel));
									}
									break;
								case "ERROR":
									wizardResultsPanel.handleProcessError(jobEntry.getKey(), new Exception("Error during remote process execution, please check the errors logs on the server."));
									jobIter.remove();
									LogService.getRoot().log(Level.WARNING, "Remote Auto Model job " + jobEntry.getKey().getKey() + " ("
											+ jobEntry.getValue() + ") has stopped with an error!");
									SwingUtilities.invokeLater(() -> wizardResultsPanel.nextStepInProgress());
									break;
								case "PENDING":
								case "STARTING":
								case "RUNNING":
								// Unknown states are treated like running ones, so the job stays
								// listed.
								default:
									break;
							}
						}
					}
					// if all is over, stop. Also track if there is still any incomplete job for which we need to send a stop signal
					if (keys2jobID.size() <= 0) {
						collecting = false;
						wizardResultsPanel.finishProgress(true);
					}
				}
				LogService.getRoot().log(Level.INFO, "Remote result collection stopped.");
				// Jobs left here were still unsettled when collection was stopped, so each one
				// gets a DELETE request.
				if (keys2jobID.size() > 0) {
					for (String jobID : keys2jobID.values()) {
						String response = stopJob(jobID);
						LogService.getRoot().log(Level.INFO, "Stop for job with ID " + jobID + " has been requested... Response: " + response);
					}
				}
			}
		}).start();
	}

	/**
	 * Use an HTTP GET to retrieve information about the running job from the remote repository.
	 * 
	 * @param submittedJobId
	 * @param baseURL
	 * @param token
	 * @return a {@link JSONObject} with job status information.
	 */
	private JSONObject getJobStatus(String submittedJobId, URL baseURL, String token) {
		try {
			// get job status from the server
			URL url = new URL(baseURL.toString() + JOB_STATUS_URL + submittedJobId);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("GET");
			httpCon.setRequestProperty("Authorization", "Bearer " + token);
			httpCon.setRequestProperty("Content-Type", "application/json");
			httpCon.connect();

			try (BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream()))) {

				String line;
				StringBuilder response = new StringBuilder();
				while ((line = br.readLine()) != null) {
					response.append(line);
				}

				return new JSONObject(response.toString());
			}
		} catch (IOException e) {
			// HttpURLConnection throws IOException for error status codes as well as for network
			// failures, and both cases come back as null.
			return null;
		}
	}

	/**
	 * Sends DELETE to the same job endpoint used for status checks. Returns the response body, or
	 * an empty string if the call fails. Failures are only logged.
	 */
	private String stopJob(String jobID) {
		BufferedReader reader = null;
		// create the REST call to the server, see the HTTP DELETE method
		StringBuilder sb = new StringBuilder();
		try {
			String token = ProcessExecutionRemote.getBearerToken(remoteRepository);
			URL url = new URL(ProcessExecutionRemote.getBaseURL(remoteRepository) + "/executions/jobs" + "/" + jobID);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("DELETE");
			httpCon.setRequestProperty("Authorization", "Bearer " + token);
			httpCon.setRequestProperty("Content-Type", "application/json");
			httpCon.connect();
			reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Error when stopping job on server", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING, "Problem when closing reader: " + e.getMessage());
				}
			}
		}

		return sb.toString();
	}

}
