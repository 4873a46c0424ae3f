/*
 * Alert holds one alert definition and, through static methods, keeps all alerts of a deployment
 * as a single eight-column example set entry named Alerts under the deployment's repository
 * location. addAlert and deleteAlert load the stored set, copy its rows into a freshly built set
 * while appending or skipping rows, and then store the result. updateAllAlerts writes only the
 * given list, and loadAlerts turns stored rows back into Alert objects by matching the stored day
 * count and cron string to enum constants. Storing replaces the entry by deleting it and creating
 * a new one, and each single load or store holds the shared LOCK.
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

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class Alert implements Comparable<Alert> {

	/**
	 * Only loadAlertsData and storeAlertsData take this lock. addAlert and deleteAlert hold the
	 * class monitor instead, which is a different monitor, so the load and the store inside one
	 * call are two separate sections under this lock.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Entry name used both to locate the stored set relative to the deployment's location and to
	 * create it in the folder at that location.
	 */
	public static final String ALERT_DEFINITIONS_NAME = "Alerts";

	/**
	 * Stored sets are read back by looking up these eight column names, so renaming one means rows
	 * of entries that already exist are no longer found under the new name.
	 */
	private static final String ATTRIBUTE_ALERT_DEFINITIONS_ID = "id";

	private static final String ATTRIBUTE_ALERT_DEFINITIONS_TRIGGER = "trigger";

	private static final String ATTRIBUTE_ALERT_DEFINITIONS_THRESHOLD = "threshold";

	private static final String ATTRIBUTE_ALERT_DEFINITIONS_NUMBER_OF_DAYS = "number of days";

	private static final String ATTRIBUTE_ALERT_DEFINITIONS_CRON = "cron";

	private static final String ATTRIBUTE_ALERT_DEFINITIONS_QUEUE = "queue";

	private static final String ATTRIBUTE_ALERT_DEFINITIONS_EMAIL = "email";

	private static final String ATTRIBUTE_ALERT_DEFINITIONS_SCHEDULER_ID = "scheduler_id";

	/**
	 * Lookback window of an alert. It is persisted only as its day count and matched back by that
	 * count in loadAlerts, so the day values must stay distinct.
	 */
	public enum AlertTime {

		LAST_DAY(1, "Last Day"), LAST_WEEK(7, "Last Week"), LAST_MONTH(30, "Last Month");

		private int days;
		private String description;

		private AlertTime(int days, String description) {
			this.days = days;
			this.description = description;
		}

		public int getNumberOfDays() {
			return days;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	public enum AlertFrequency {

		/**
		 * The cron strings have six fields that start with seconds, so EVERY_DAY fires at 00:00:00
		 * and EVERY_MONTH at midnight on day 1. They are persisted verbatim and matched back by
		 * exact string equality.
		 */
		EVERY_HOUR("0 0 * * * ?", "Every Hour"), EVERY_DAY("0 0 0 * * ?", "Every Day"), EVERY_WEEK("0 0 0 ? * MON", "Every Week"), EVERY_MONTH("0 0 0 1 * ?", "Every Month");

		private String cron;
		private String description;

		private AlertFrequency(String cron, String description) {
			this.cron = cron;
			this.description = description;
		}

		public String getCron() {
			return cron;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Key of the alert: deleteAlert removes rows by it and compareTo orders by it.
	 */
	private String id;

	/**
	 * Written into an INTEGER column as a double and read back with an int cast, so whole values
	 * round-trip unchanged.
	 */
	private int trigger;

	private double threshold;

	private AlertTime alertTime;

	private AlertFrequency alertFrequency;

	private String email;

	private String queueName;

	/**
	 * Not set by the constructor; it stays null until setSchedulerID is called.
	 */
	private String schedulerID;

	public Alert(String id, int trigger, double threshold, AlertTime alertTime, AlertFrequency alertFrequency, String email, String queueName) {
		this.id = id;
		this.trigger = trigger;
		this.threshold = threshold;
		this.alertTime = alertTime;
		this.alertFrequency = alertFrequency;
		this.email = email;
		this.queueName = queueName;
	}

	public String getId() {
		return id;
	}

	public int getTrigger() {
		return trigger;
	}

	public double getThreshold() {
		return threshold;
	}

	public AlertTime getAlertTime() {
		return alertTime;
	}

	public AlertFrequency getAlertFrequency() {
		return alertFrequency;
	}

	public String getEmail() {
		return email;
	}

	public String getQueueName() {
		return queueName;
	}

	public String getSchedulerID() {
		return schedulerID;
	}

	public void setSchedulerID(String schedulerID) {
		this.schedulerID = schedulerID;
	}

	/**
	 * Nominal cells hold indices into each attribute's own value mapping, so stored rows cannot be
	 * copied as raw doubles: each nominal cell is read as a string and mapped again into the new
	 * attributes. The id is not checked, so adding an alert whose id is already stored produces
	 * two rows with that id.
	 */
	static synchronized void addAlert(Deployment deployment, Alert alert) throws RepositoryException {
		List<Attribute> alertAtts = new LinkedList<>();

		Attribute idAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_ID, Ontology.NOMINAL);
		alertAtts.add(idAtt);

		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_TRIGGER, Ontology.INTEGER));
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_THRESHOLD, Ontology.REAL));
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_NUMBER_OF_DAYS, Ontology.INTEGER));

		Attribute cronAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_CRON, Ontology.NOMINAL);
		alertAtts.add(cronAtt);

		Attribute queueAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_QUEUE, Ontology.NOMINAL);
		alertAtts.add(queueAtt);

		Attribute emailAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_EMAIL, Ontology.NOMINAL);
		alertAtts.add(emailAtt);

		Attribute schedulerIDAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_SCHEDULER_ID, Ontology.NOMINAL);
		alertAtts.add(schedulerIDAtt);

		ExampleSetBuilder builder = ExampleSets.from(alertAtts);

		ExampleSet alertsData = loadAlertsData(deployment);

		// Null means that no entry exists yet, so the stored set is rebuilt from the new alert
		// alone.
		if (alertsData != null) {
			// Trigger, threshold and day count are numeric and are copied as plain doubles; the
			// five nominal columns go through mapString.
			for (Example example : alertsData) {
				builder.addRow(
						new double[] { idAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_ID))),
								example.getValue(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_TRIGGER)),
								example.getValue(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_THRESHOLD)),
								example.getValue(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_NUMBER_OF_DAYS)),
								cronAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_CRON))),
								queueAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_QUEUE))),
								emailAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_EMAIL))),
								schedulerIDAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_SCHEDULER_ID))) });
			}
		}

		// Derived cells come from the enums: LAST_WEEK is stored as 7 and EVERY_WEEK as "0 0 0 ? *
		// MON". alertTime and alertFrequency must be non-null, or the getter calls throw a
		// NullPointerException.
		builder.addRow(new double[] { idAtt.getMapping().mapString(alert.getId()), alert.getTrigger(), alert.getThreshold(), alert.getAlertTime().getNumberOfDays(),
				cronAtt.getMapping().mapString(alert.getAlertFrequency().getCron()), queueAtt.getMapping().mapString(alert.getQueueName()),
				emailAtt.getMapping().mapString(alert.getEmail()), schedulerIDAtt.getMapping().mapString(alert.getSchedulerID()) });

		storeAlertsData(deployment, builder.build());
	}

	/**
	 * Rebuilds the set without every row whose id equals the alert's id, duplicates included. If
	 * nothing matches, the same rows are stored again. If no entry exists yet, an empty set is
	 * stored, which creates an empty Alerts entry.
	 */
	static synchronized void deleteAlert(Deployment deployment, Alert alert) throws RepositoryException {
		List<Attribute> alertAtts = new LinkedList<>();

		Attribute idAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_ID, Ontology.NOMINAL);
		alertAtts.add(idAtt);

		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_TRIGGER, Ontology.INTEGER));
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_THRESHOLD, Ontology.REAL));
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_NUMBER_OF_DAYS, Ontology.INTEGER));

		Attribute cronAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_CRON, Ontology.NOMINAL);
		alertAtts.add(cronAtt);

		Attribute queueAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_QUEUE, Ontology.NOMINAL);
		alertAtts.add(queueAtt);

		Attribute emailAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_EMAIL, Ontology.NOMINAL);
		alertAtts.add(emailAtt);

		Attribute schedulerIDAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_SCHEDULER_ID, Ontology.NOMINAL);
		alertAtts.add(schedulerIDAtt);

		ExampleSetBuilder builder = ExampleSets.from(alertAtts);

		ExampleSet alertsData = loadAlertsData(deployment);

		if (alertsData != null) {
			for (Example example : alertsData) {
				String candidateID = example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_ID));
				// Only the id is compared; the other fields of the passed alert play no part in
				// which rows are removed.
				if (!candidateID.equals(alert.getId())) {
					builder.addRow(
							new double[] { idAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_ID))),
									example.getValue(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_TRIGGER)),
									example.getValue(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_THRESHOLD)),
									example.getValue(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_NUMBER_OF_DAYS)),
									cronAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_CRON))),
									queueAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_QUEUE))),
									emailAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_EMAIL))),
									schedulerIDAtt.getMapping().mapString(example.getValueAsString(alertsData.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_SCHEDULER_ID))) });
				}
			}
		}

		storeAlertsData(deployment, builder.build());
	}

	/**
	 * Replaces the stored alerts with exactly the given list without reading the old entry, so an
	 * empty list stores an empty set. This method is not synchronized on the class, so only its
	 * final store holds LOCK.
	 */
	static void updateAllAlerts(Deployment deployment, List<Alert> alerts) throws RepositoryException {
		List<Attribute> alertAtts = new LinkedList<>();

		Attribute idAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_ID, Ontology.NOMINAL);
		alertAtts.add(idAtt);

		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_TRIGGER, Ontology.INTEGER));
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_THRESHOLD, Ontology.REAL));
		alertAtts.add(AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_NUMBER_OF_DAYS, Ontology.INTEGER));

		Attribute cronAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_CRON, Ontology.NOMINAL);
		alertAtts.add(cronAtt);

		Attribute queueAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_QUEUE, Ontology.NOMINAL);
		alertAtts.add(queueAtt);

		Attribute emailAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_EMAIL, Ontology.NOMINAL);
		alertAtts.add(emailAtt);

		Attribute schedulerIDAtt = AttributeFactory.createAttribute(ATTRIBUTE_ALERT_DEFINITIONS_SCHEDULER_ID, Ontology.NOMINAL);
		alertAtts.add(schedulerIDAtt);

		ExampleSetBuilder builder = ExampleSets.from(alertAtts);

		for (Alert alert : alerts) {
			builder.addRow(new double[] { idAtt.getMapping().mapString(alert.getId()), alert.getTrigger(), alert.getThreshold(), alert.getAlertTime().getNumberOfDays(),
					cronAtt.getMapping().mapString(alert.getAlertFrequency().getCron()), queueAtt.getMapping().mapString(alert.getQueueName()),
					emailAtt.getMapping().mapString(alert.getEmail()), schedulerIDAtt.getMapping().mapString(alert.getSchedulerID()) });
		}

		storeAlertsData(deployment, builder.build());
	}

	/**
	 * Returns an empty list when no entry exists.
	 */
	static List<Alert> loadAlerts(Deployment deployment) throws RepositoryException {
		// Stays empty when loadAlertsData returns null, which covers both a missing entry and a
		// malformed location.
		List<Alert> result = new LinkedList<>();

		ExampleSet exampleSet = loadAlertsData(deployment);

		if (exampleSet != null) {
			for (Example example : exampleSet) {
				String id = example.getValueAsString(exampleSet.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_ID));
				int triggerIndex = (int) example.getValue(exampleSet.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_TRIGGER));
				double threshold = example.getValue(exampleSet.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_THRESHOLD));
				// The day count was written from an int, so the cast gives back the exact value,
				// for example 30.0 becomes 30.
				int noDays = (int) example.getValue(exampleSet.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_NUMBER_OF_DAYS));
				// A stored count that matches no constant, such as 14, leaves alertTime null, and
				// the alert is still created with it.
				AlertTime alertTime = null;
				for (AlertTime time : AlertTime.values()) {
					if (time.getNumberOfDays() == noDays) {
						alertTime = time;
						break;
					}
				}
				String cron = example.getValueAsString(exampleSet.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_CRON));
				// As with alertTime, a cron string equal to none of the four constants gives a
				// null frequency.
				AlertFrequency alertFrequency = null;
				for (AlertFrequency frequency : AlertFrequency.values()) {
					if (frequency.getCron().equals(cron)) {
						alertFrequency = frequency;
						break;
					}
				}
				String queue = example.getValueAsString(exampleSet.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_QUEUE));
				String email = example.getValueAsString(exampleSet.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_EMAIL));
				String schedulerID = example.getValueAsString(exampleSet.getAttributes().get(ATTRIBUTE_ALERT_DEFINITIONS_SCHEDULER_ID));

				// The constructor takes email before queue, the reverse of the column order, so
				// the arguments are passed in that order on purpose.
				Alert alert = new Alert(id, triggerIndex, threshold, alertTime, alertFrequency, email, queue);
				alert.setSchedulerID(schedulerID);

				result.add(alert);
			}
		}

		return result;
	}

	/**
	 * Returns null for a missing entry or a malformed location. A repository read failure and an
	 * unreachable remote repository are reported to the caller as exceptions.
	 */
	private static ExampleSet loadAlertsData(Deployment deployment) throws RepositoryException {
		// Returns the set stored at the Alerts child of the deployment's location, retrieved
		// without a progress listener.
		synchronized (LOCK) {

			RepositoryLocation repositoryLocation = deployment.getRepositoryLocation();
			Repository repository = repositoryLocation.getRepository();

			// An unreachable remote repository raises an exception instead of returning null, so
			// callers can tell "no alerts stored" apart from "repository unavailable".
			if (repository instanceof RemoteRepository && !((RemoteRepository) repository).isReachable()) {
				throw new RepositoryException(
						"Remote repository is not reachable at this time, please make sure SolreVex Server is running or check with your server administrator.");
			}

			try {
				RepositoryLocation alertsLocation = new RepositoryLocation(repositoryLocation, ALERT_DEFINITIONS_NAME);
				IOObjectEntry alertsEntry = (IOObjectEntry) alertsLocation.locateEntry();
				// No entry at that location is the normal first-use case and is the one null
				// return that is not logged.
				if (alertsEntry == null) {
					return null;
				}
				return (ExampleSet) alertsEntry.retrieveData(null);
			} catch (MalformedRepositoryLocationException | RepositoryException e) {
				LogService.getRoot().log(Level.WARNING, "Problem when reading alerts from " + repositoryLocation + ": " + e.getMessage(), e);
				// A malformed location is only logged and falls through to return null; a
				// RepositoryException is logged and then rethrown.
				if (e instanceof RepositoryException) {
					throw (RepositoryException) e;
				}
			}
			return null;
		}
	}

	/**
	 * A failure to create the new entry is logged and thrown to the caller.
	 */
	private static void storeAlertsData(Deployment deployment, ExampleSet alertsData) throws RepositoryException {
		// The entry is replaced in two steps under the same lock: any existing entry is deleted,
		// then a new one is created in the folder at the deployment's location.
		synchronized (LOCK) {
			RepositoryLocation repositoryLocation = deployment.getRepositoryLocation();

			try {
				RepositoryLocation alertsLocation = new RepositoryLocation(repositoryLocation, ALERT_DEFINITIONS_NAME);
				IOObjectEntry alertsEntry = (IOObjectEntry) alertsLocation.locateEntry();
				if (alertsEntry != null) {
					alertsEntry.delete();
				}
			} catch (RepositoryException | MalformedRepositoryLocationException e) {
				LogService.getRoot().log(Level.WARNING,
						"Problems when creating repository location for alerts entry in " + repositoryLocation + ": " + e.getMessage(), e);
			}

			// Between the delete and the create, no Alerts entry exists, and a failed create does
			// not restore the deleted one.
			try {
				try {
					Folder folder = (Folder) repositoryLocation.locateEntry();
					folder.createIOObjectEntry(ALERT_DEFINITIONS_NAME, alertsData, null, null);
				} catch (RepositoryException e) {
					LogService.getRoot().log(Level.WARNING, "Problems when storing settings in " + repositoryLocation + ": " + e.getMessage(), e);
					throw e;
				}
			} catch (Throwable e) {
				if (e instanceof RepositoryException) {
					throw (RepositoryException) e;
				}
				LogService.getRoot().log(Level.WARNING, "Repository tree hung: " + e.getMessage());
			}
		}
	}

	@Override
	public int compareTo(Alert o) {
		return id.compareTo(o.id);
	}

}
