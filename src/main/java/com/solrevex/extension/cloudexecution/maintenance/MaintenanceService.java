package com.solrevex.extension.cloudexecution.maintenance;

import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.extension.cloudexecution.tools.CloudUtilities;
import com.solrevex.extension.cloudexecution.tools.JacksonUtilities;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.tools.AbstractObservable;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Observer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Enum singleton that caches the server's active maintenance intervals. It refreshes them in the
 * background once the data is older than a day, or after forceUpdate().
 */
public enum MaintenanceService {
	INSTANCE;

	/**
	 * To prevent multiple update calls in parallel.
	 */
	private static final Object UPDATE_LOCK = new Object();

	/**
	 * /rmc/rest/
	 */
	private static final String URI_BASE = "/rmc/rest/";

	/**
	 * The URI to read the active maintenance intervals.
	 */
	private static final String URI_ACTIVE_MAINTENANCE_INTERVALS = "maintenance/active";

	/**
	 * The maximum age of the maintenance plan that should not trigger a data reload.
	 */
	private static final long DEPRECATION_TIME = 1000 * 60 * 60 * 24; // One day

	/**
	 * Default time gap for {@link #isMaintenanceScheduledSoon()}.
	 */
	public static final long DEFAULT_WARNING_TIME_GAP = 1000 * 60 * 60 * 24; // One day

	/**
	 * Sort the maintenance intervals by their start date. {@code null} values come first, two {@code null} values are treated equal.
	 */
	public static final Comparator<MaintenanceInterval> MAINTENANCE_INTERVAL_COMPARATOR = new Comparator<MaintenanceInterval>() {

		@Override
		public int compare(MaintenanceInterval m1, MaintenanceInterval m2) {
			if (m1 != null && m2 != null) {
				return Long.compare(m1.getStartTime(), m2.getStartTime());
			} else if (m2 != null) {
				return -1;
			} else if (m1 != null) {
				return 1;
			}
			return 0;
		}
	};

	private static final String PROGRESS_THREAD_QUERY_MAINTENANCE = "cloud_query_maintenance";

	private volatile long lastUpdate;

	private volatile boolean forceUpdate;

	private PrivateMaintenanceObservable maintenanceObservable = new PrivateMaintenanceObservable();

	private volatile List<MaintenanceInterval> activeMaintenanceIntervals;

	@SuppressFBWarnings("SE_BAD_FIELD_STORE")
	private ProgressThread maintenanceQuery = new ProgressThread(PROGRESS_THREAD_QUERY_MAINTENANCE, false) {

		@Override
		public void run() {
			getProgressListener().setTotal(100);
			// The lock and the second isUpdateNecessary() check make a run that follows a
			// successful refresh do nothing, so two queued runs cause only one query.
			synchronized (UPDATE_LOCK) {
				if (isUpdateNecessary()) {
					// Query intervals
					List<MaintenanceInterval> queryResult = queryActiveMaintenanceIntevals();

					// Replace intervals (if they were received)
					if (queryResult != null) {
						// Sorting by start time puts the earliest interval at index 0, which
						// getNextMaintenanceInterval() relies on.
						Collections.sort(queryResult, MAINTENANCE_INTERVAL_COMPARATOR);
						activeMaintenanceIntervals = queryResult;
						// lastUpdate and forceUpdate are reset only when intervals were received.
						// After a failure or an empty response the old cache stays and the next
						// call tries again.
						lastUpdate = System.currentTimeMillis();
						forceUpdate = false;
						// Observers receive the cached list itself, not a copy.
						maintenanceObservable.fireUpdate();
					}
				}
			}
			getProgressListener().complete();
		}
	};



	/**
	 * Private constructor - obtain using {@link #INSTANCE}.
	 */
	private MaintenanceService() {
	}

	/**
	 * Queries the active maintenance intervals from the server.
	 *
	 * @return the active maintenance intervals or {@code null} if none could be read
	 */
	private List<MaintenanceInterval> queryActiveMaintenanceIntevals() {
		HttpURLConnection connection = null;
		try {
			// Retrieve maintenance
			connection = CloudClient.INSTANCE.openConnection(buildURI(URI_ACTIVE_MAINTENANCE_INTERVALS), "GET", false, true);
			// The body is always decoded as UTF-8.
			InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
			String output = CloudUtilities.readAllLinesFromInput(inputStreamReader, false);

			// Quietly fail if there was none
			if (output.trim().isEmpty()) {
				// A blank body is treated like a failure, so the cached intervals are not
				// replaced.
				return null;
			}

			// Convert maintenance data
			return Arrays.asList(JacksonUtilities.parseJacksonString(output, MaintenanceInterval[].class));
		} catch (IOException | CloudClientException e) {
			// Log exception
			LogService.getRoot().log(Level.WARNING, "Failed to read scheduled maintenance intervals from server!", e);
		} finally {
			if (connection != null) {
				// Runs on every path, including the early return and the logged failure.
				connection.disconnect();
			}
		}
		// Reached only after a logged IOException or CloudClientException.
		return null;
	}

	/**
	 * Queries the cached active maintenance intervals. But before it runs an update asynchronously so the data is most likely up to date.
	 *
	 * @return the list of active maintenance intervals or an empty list if not yet received
	 */
	public List<MaintenanceInterval> getActiveMaintenanceIntervals() {
		// Update if necessary
		if (activeMaintenanceIntervals == null || isUpdateNecessary()) {
			// The query runs asynchronously, so this call still returns the old data, or an empty
			// list before the first successful update.
			maintenanceQuery.start();
		}

		// return defensive copy
		if (activeMaintenanceIntervals != null) {
			// The copy keeps callers from changing the cached list. The interval objects
			// themselves are shared.
			return new LinkedList<>(activeMaintenanceIntervals);
		}
		return Collections.emptyList();
	}

	private boolean isUpdateNecessary() {
		// A lastUpdate of 0 means no update has succeeded yet.
		if ((lastUpdate <= 0) || forceUpdate) {
			return true;
		} else {
			// For example, a refresh 25 hours ago gives 90,000,000 ms, which is more than
			// 86,400,000, so an update is needed.
			long diff = System.currentTimeMillis() - lastUpdate;
			if (diff > DEPRECATION_TIME) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether or not the maintenance for the remote machines is scheduled.
	 *
	 * @return {@code true} if any maintenance is scheduled
	 */
	public boolean isMaintenanceScheduled() {
		return !getActiveMaintenanceIntervals().isEmpty();
	}

	/**
	 * @return the next scheduled maintenance interval
	 */
	public MaintenanceInterval getNextMaintenanceInterval() {
		List<MaintenanceInterval> intervals = getActiveMaintenanceIntervals();
		if (intervals != null && intervals.size() != 0) {
			// The list is sorted by start time, so this is the earliest interval, or one with a
			// null start first.
			return intervals.get(0);
		} else {
			return null;
		}
	}

	/**
	 * If returns {@code true} then {@link #isMaintenanceScheduled()} is obviously {@code true} as well and some maintenance
	 * is coming soon. If {@code false} then nothing is happening in the near future. Uses {@link #DEFAULT_WARNING_TIME_GAP}
	 * as the gap between the maintenance and the current time.
	 *
	 * @return {@code true} if maintenance is coming soon
	 */
	public boolean isMaintenanceScheduledSoon() {
		return isMaintenanceScheduledSoon(DEFAULT_WARNING_TIME_GAP);
	}

	/**
	 * If returns {@code true} then {@link #isMaintenanceScheduled()} is obviously {@code true} as well and some maintenance
	 * is coming soon. If {@code false} then nothing is happening in the near future. The gap between the maintenance and the
	 * current time can be specified. Set the amount of time in milliseconds.
	 *
	 * @param timeGap
	 *            time gap to be included into the calculation, i.e. if set to {@link #DEFAULT_WARNING_TIME_GAP}, then a true
	 *            will be returned for the next 24h
	 * @return {@code true} if maintenance is coming soon
	 */
	public boolean isMaintenanceScheduledSoon(long timeGap) {
		MaintenanceInterval interval = getNextMaintenanceInterval();
		if (interval == null) {
			return false;
		}
		// An interval with no usable start time always counts as soon.
		if (interval.getStartTime() <= 0) { // no valid start time
			return true;
		}

		long currentTime = System.currentTimeMillis();
		if (currentTime > interval.getStartTime()) {
			return true; // currently active
		}
		// With a one-day gap, a start 23 hours from now returns true and one 25 hours away returns
		// false.
		if (System.currentTimeMillis() + timeGap > interval.getStartTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Forces a maintenance service update next time {@link #getActiveMaintenanceIntervals()} is called.
	 */
	public void forceUpdate() {
		// Only sets a flag. The query starts on the next getActiveMaintenanceIntervals() call.
		forceUpdate = true;
	}
	/**
	 * REST-URI construction based on the given uri.
	 *
	 * @param uri
	 *            the URI
	 * @return the final REST URI in the form {@value #URI_BASE}uri
	 */
	private static String buildURI(String uri) {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null!");
		}
		return URI_BASE + uri;
	}

	/**
	 * Private class around the actual observable
	 */
	private class PrivateMaintenanceObservable extends AbstractObservable<List<MaintenanceInterval>>  {

		@Override
		public void fireUpdate() {
			// Publishes the current cache field, which the query has just replaced.
			super.fireUpdate(activeMaintenanceIntervals);
		}
	}

	/**
	 * Registers an observer with this service.
	 * @param observer
	 * 		the observer to be registered
	 */
	public void addMaintenanceObserver (Observer<List<MaintenanceInterval>> observer) {
		maintenanceObservable.addObserver(observer, false);
	}

	/**
	 * Delete an observer from the set of observers of this object. Passing
	 * <CODE>null</CODE> to this method will have no effect.
	 *
	 * @param observer
	 *            the observer to be deleted
	 */
	public void removeMaintenanceObserver (Observer<List<MaintenanceInterval>> observer) {
		maintenanceObservable.removeObserver(observer);
	}
}
