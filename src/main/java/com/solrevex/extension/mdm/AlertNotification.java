/*
 * Keeps per-alert trigger counts for a deployment in one repository entry, "Notifications", stored
 * beside the deployment as a table with id, count, last trigger time and last reason columns.
 * Adding a trigger or clearing one ID loads the table through loadNotificationsData, copies its
 * rows into a new builder with fresh attributes, and hands the result to storeNotificationsData,
 * which deletes the old entry and creates a new one. Clearing everything just deletes the entry. A
 * static lock guards loading, storing, adding and clearing all. Instances are read-only snapshots
 * built by loadNotifications and ordered by alert ID.
 */
package com.solrevex.extension.mdm;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.RemoteRepository;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class AlertNotification implements Comparable<AlertNotification> {

	/**
	 * Shared monitor for the entry. Java monitors are reentrant, so addAlertNotification can call
	 * load and store while it already holds it.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Rows are read back by looking up these names, so renaming one means stored entries no longer
	 * match.
	 */
	private static final String ALERT_NOTIFICATIONS_NAME = "Notifications";
	private static final String ATTRIBUTE_ALERT_NOTIFICATIONS_ID = "id";
	private static final String ATTRIBUTE_ALERT_NOTIFICATIONS_NUMBER_TRIGGERED = "number triggered";
	private static final String ATTRIBUTE_ALERT_NOTIFICATIONS_LAST = "last";
	private static final String ATTRIBUTE_ALERT_NOTIFICATIONS_LAST_REASON = "last reason";

	private String alertID;
	private int numberTriggered;
	/**
	 * Time of the most recent trigger; the entry stores it as epoch milliseconds in a double.
	 */
	private Date last;
	private String lastReason;

	public AlertNotification(String alertID, int numberTriggered, Date last, String lastReason) {
		this.alertID = alertID;
		this.numberTriggered = numberTriggered;
		this.last = last;
		this.lastReason = lastReason;
	}

	public String getAlertID() {
		return alertID;
	}

	public int getNumberTriggered() {
		return numberTriggered;
	}

	public Date getLast() {
		return last;
	}

	public String getLastReason() { return lastReason; }

	/**
	 * Sums the trigger counts over all alert IDs; rows with 3 and 2 give 5. Returns 0 when no
	 * entry exists or the count column is absent; a failed read throws.
	 */
	static int getNumberOfAlertNotifications(Deployment deployment) throws RepositoryException {
		int total = 0;
		final ExampleSet alertsData = loadNotificationsData(deployment);
		if (alertsData != null) {
			Attribute numberAtt = alertsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_NUMBER_TRIGGERED);
			if (numberAtt != null) {
				for (Example example: alertsData) {
					// The stored double is cast down, so a fraction would be dropped.
					int count = (int)example.getValue(numberAtt);
					total += count;
				}
			}
		}
		return total;
	}

	/**
	 * Returns the alert's new count. With a stored row of count 2 it writes 3 and returns 3; with
	 * no matching row it appends a row with count 1 and returns 1. The reason and date always
	 * replace the previous ones.
	 */
	static int addAlertNotification(Deployment deployment, String alertID, String reason, Date triggerDate) throws RepositoryException {
		int result = 1;

		// The attributes are new on each call, so their nominal mappings start empty and fill up
		// as strings are mapped while rows are added.
		final List<Attribute> alertAtts = new LinkedList<Attribute>();
		final Attribute idAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_NOTIFICATIONS_ID, Ontology.NOMINAL);
		alertAtts.add(idAtt);
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_NOTIFICATIONS_NUMBER_TRIGGERED, Ontology.INTEGER));
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST, Ontology.DATE_TIME));
		final Attribute lastReasonAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST_REASON, Ontology.NOMINAL);
		alertAtts.add(lastReasonAtt);
		final ExampleSetBuilder builder = ExampleSets.from(alertAtts);

		// The lock covers load through store, so two adds in this process cannot both read the
		// same count and overwrite each other.
		synchronized (LOCK) {
		final ExampleSet notificationsData = loadNotificationsData(deployment);
		if (notificationsData == null) {
			// Reached only when no entry exists; a failed read throws from loadNotificationsData.
			builder.addRow(new double[] { idAtt.getMapping().mapString(alertID), 1, triggerDate.getTime(), lastReasonAtt.getMapping().mapString(reason) });
		} else {
			boolean added = false;
			for (Example example: notificationsData) {
				String candidateID = example.getValueAsString(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_ID));
				// Every row with a matching ID gets its own count plus one, and result keeps the
				// value from the last such row.
				if (candidateID.equals(alertID)) {
					result = (int)example.getValue(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_NUMBER_TRIGGERED)) + 1;
					builder.addRow(new double[] { idAtt.getMapping().mapString(alertID), result, triggerDate.getTime(), lastReasonAtt.getMapping().mapString(reason) });
					added = true;
				} else {
					// Nominal cells hold indexes into the old table's mapping, so id and reason
					// are read as strings and mapped again. Count and last are numbers, so they
					// are copied directly.
					builder.addRow(new double[] { idAtt.getMapping().mapString(candidateID),
							example.getValue(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_NUMBER_TRIGGERED)),
							example.getValue(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST)),
							lastReasonAtt.getMapping().mapString(example.getValueAsString(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST_REASON)))});
				}
			}
			// A new ID goes after all the existing rows.
			if (!added) {
				builder.addRow(new double[] { idAtt.getMapping().mapString(alertID), 1, triggerDate.getTime(), lastReasonAtt.getMapping().mapString(reason) });
			}
		}
		// storeNotificationsData logs its failures instead of throwing, so the count is returned
		// even if nothing was written.
		storeNotificationsData(deployment, builder.build());
		}

		return result;
	}

	/**
	 * Deletes the whole entry. It reads the entry first only to report its row count to usage
	 * statistics. Only an unreachable remote repository is thrown; every other failure is logged.
	 */
	static void clearAlertNotifications(Deployment deployment) throws RepositoryException {
		synchronized (LOCK) {
			final RepositoryLocation repositoryLocation = deployment.getRepositoryLocation();

			Repository repository = repositoryLocation.getRepository();
			// Before sending the request, check again, whether the remote repository is accessible
			// If not, do not send it with providing information why
			if (repository instanceof RemoteRepository && !((RemoteRepository)repository).isReachable()) {
				throw new RepositoryException("Remote repository is not reachable at this time, please make sure SolreVex Server is running or check with your server administrator.");
			}
			try  {
				// Stays -1 when the entry is missing or cannot be read.
				int size = -1;
				try {
					ExampleSet notificationsData = loadNotificationsData(deployment);
					if (notificationsData != null) {
						size = notificationsData.size();
					}
				} catch (RepositoryException e) {
					// an unreadable entry is deleted all the same
				}

				RepositoryLocation notificationsLocation = new RepositoryLocation(repositoryLocation, ALERT_NOTIFICATIONS_NAME);
				final IOObjectEntry notificationsEntry = (IOObjectEntry) notificationsLocation.locateEntry();
				if (notificationsEntry != null) {
					notificationsEntry.delete();
				}

				// Runs only after a successful delete; a thrown delete skips it and goes to the
				// warning below.
				UsageStatistics.logModelOpsAction(UsageStatistics.ALERT_ACKNOWLEDGE, Integer.toString(size));
			} catch (MalformedRepositoryLocationException | RepositoryException e) {
				LogService.getRoot().log(Level.WARNING, "Problem when deleting alert notifications from " + repositoryLocation + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Rewrites the table without any row whose ID equals id. An empty table is still stored if no
	 * rows remain or no entry existed. Usage statistics always record 1, however many rows were
	 * removed.
	 */
	static void clearAlertNotificationsForID(Deployment deployment, String id) throws RepositoryException {
		final List<Attribute> alertAtts = new LinkedList<Attribute>();
		final Attribute idAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_NOTIFICATIONS_ID, Ontology.NOMINAL);
		alertAtts.add(idAtt);
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_NOTIFICATIONS_NUMBER_TRIGGERED, Ontology.INTEGER));
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST, Ontology.DATE_TIME));
		final Attribute lastReasonAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST_REASON, Ontology.NOMINAL);
		alertAtts.add(lastReasonAtt);
		final ExampleSetBuilder builder = ExampleSets.from(alertAtts);

		// Unlike addAlertNotification, this load and the later store take the lock separately.
		final ExampleSet notificationsData = loadNotificationsData(deployment);
		if (notificationsData != null) {
			for (Example example : notificationsData) {
				String candidateID = example.getValueAsString(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_ID));
				if (!candidateID.equals(id)) {
					builder.addRow(new double[]{idAtt.getMapping().mapString(candidateID),
							example.getValue(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_NUMBER_TRIGGERED)),
							example.getValue(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST)),
							lastReasonAtt.getMapping().mapString(example.getValueAsString(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST_REASON)))});
				}
			}
		}
		UsageStatistics.logModelOpsAction(UsageStatistics.ALERT_ACKNOWLEDGE, Integer.toString(1));
		storeNotificationsData(deployment, builder.build());
	}

	/**
	 * Builds one instance per stored row, in stored order. Returns an empty list when the entry
	 * does not exist.
	 */
	static List<AlertNotification> loadNotifications(Deployment deployment) throws RepositoryException {
		List<AlertNotification> result = new LinkedList<AlertNotification>();

		ExampleSet notificationsData = loadNotificationsData(deployment);
		if (notificationsData != null) {
			for (Example example: notificationsData) {
				String id = example.getValueAsString(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_ID));
				int triggerCount = (int)example.getValue(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_NUMBER_TRIGGERED));
				// The date column holds milliseconds as a double, cast back to long for Date.
				Date last = new Date((long)example.getValue(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST)));
				String lastReason = example.getValueAsString(notificationsData.getAttributes().get(ATTRIBUTE_ALERT_NOTIFICATIONS_LAST_REASON));
				result.add(new AlertNotification(id, triggerCount, last, lastReason));
			}
		}
		return result;
	}

	/**
	 * Returns null for a missing entry. A failed read is logged and thrown, as is an unreachable
	 * remote repository.
	 */
	private static ExampleSet loadNotificationsData(Deployment deployment) throws RepositoryException {
		synchronized (LOCK) {
			final RepositoryLocation repositoryLocation = deployment.getRepositoryLocation();
			Repository repository = repositoryLocation.getRepository();
			// Before sending the request, check again, whether the remote repository is accessible
			// If not, do not send it with providing information why
			if (repository instanceof RemoteRepository && !((RemoteRepository)repository).isReachable()) {
				throw new RepositoryException("Remote repository is not reachable at this time, please make sure SolreVex Server is running or check with your server administrator.");
			}
			try {
				// The entry is a child of the deployment's own location.
				RepositoryLocation notificationsLocation = new RepositoryLocation(repositoryLocation, ALERT_NOTIFICATIONS_NAME);
				final IOObjectEntry notificationsEntry = (IOObjectEntry) notificationsLocation.locateEntry();
				// A missing entry is a normal state, reported as null rather than an error.
				if (notificationsEntry == null) {
					return null;
				}
				return (ExampleSet)notificationsEntry.retrieveData(null);
			} catch (MalformedRepositoryLocationException | RepositoryException e) {
				LogService.getRoot().log(Level.WARNING, "Problem when reading alert notifications from " + repositoryLocation + ": " + e.getMessage(), e);
				// The new exception carries only the message; the warning above keeps the stack
				// trace.
				throw new RepositoryException("Problem when reading alert notifications from " + repositoryLocation + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Replaces the entry by deleting and then creating it, and never throws. A failed delete is
	 * logged, and creation is still attempted.
	 */
	private static void storeNotificationsData(Deployment deployment, ExampleSet notificationsData) {
		synchronized (LOCK) {
			final RepositoryLocation repositoryLocation = deployment.getRepositoryLocation();
			try {
				RepositoryLocation notificationsName = new RepositoryLocation(repositoryLocation, ALERT_NOTIFICATIONS_NAME);
				IOObjectEntry notificationsEntry = (IOObjectEntry) notificationsName.locateEntry();
				if (notificationsEntry != null) {
					notificationsEntry.delete();
				}
			} catch (RepositoryException | MalformedRepositoryLocationException e) {
				LogService.getRoot().log(Level.WARNING, "Problems when creating repository location for alerts entry in "
						+ repositoryLocation + ": " + e.getMessage(), e);
			}

			try {
				try {
					// The deployment location itself must be a folder to hold the entry.
					Folder folder = (Folder)repositoryLocation.locateEntry();
					folder.createIOObjectEntry(ALERT_NOTIFICATIONS_NAME, notificationsData, null, null);
				} catch (RepositoryException e) {
					LogService.getRoot().log(Level.WARNING, "Problems when storing settings in "
							+ repositoryLocation + ": " + e.getMessage(), e);
				}
			} catch(Throwable e) {
				LogService.getRoot().log(Level.WARNING, "Repository tree hung: " + e.getMessage());
			}
		}
	}

	@Override
	public int compareTo(AlertNotification o) {
		// Natural string order on alert IDs, so sorting groups notifications alphabetically by ID.
		return alertID.compareTo(o.alertID);
	}
}
