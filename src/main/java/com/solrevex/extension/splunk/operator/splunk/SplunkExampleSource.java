/*
 * Reads the results of a Splunk search into an example set. A process setup rule and the
 * connection selector tie the operator to a configured Splunk connection, and getSplunkService
 * turns that connection into a logged-in Service. Metadata comes from a one-row "search *" whose
 * field names decide the attribute types. createExampleSet runs the user's query through oneshot
 * searches. Each response passes through SplunkWrapperInputStream before the XML results reader,
 * the attributes are fixed from the first batch, and each event becomes a row. Without pagination
 * it repeats the request, moving the offset by the server's maxresultrows, until a batch comes
 * back short.
 */
package com.solrevex.extension.splunk.operator.splunk;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.splunk.PluginInitSplunk;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.splunk.CollectionArgs;
import com.splunk.Entity;
import com.splunk.Event;
import com.splunk.HttpException;
import com.splunk.Service;
import com.splunk.SplunkException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SplunkExampleSource extends AbstractExampleSource implements ConnectionSelectionProvider {

	static {
		// Runs once, when the class is first loaded and before any operator instance exists.
		PluginInitSplunk.verifyInstallation();
	}

	/**
	 * Re-emits a response line by line as UTF-8 bytes, ending each line with a single newline
	 * byte, so original CR/LF endings become plain LF. Before a line starting with "<?xml", lines
	 * pass unchanged. After it, blank lines are dropped and other lines are trimmed until one
	 * starts with "<results". From then on, every line passes unchanged.
	 */
	static class SplunkWrapperInputStream extends InputStream {
		private BufferedReader lineReader;
		private String line = null;
		private byte[] bytes;
		private int index;
		/**
		 * The state only moves forward, from INIT to SKIPPING to CONTENT. If no line starts with
		 * "<?xml", it stays INIT and nothing is dropped.
		 */
		private ReadState readState = ReadState.INIT;

		private static final String RESULTS_TAG_START = "<results";
		private static final String XML_TAG_START = "<?xml";

		private enum ReadState {INIT, SKIPPING, CONTENT}

		SplunkWrapperInputStream(InputStream in) {
			lineReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		}

		@Override
		public synchronized int read() throws IOException {
			// A blank line seen while SKIPPING becomes null here, so the loop reads the next line
			// instead of emitting it. End of input returns -1.
			while (line == null) {
				line = lineReader.readLine();
				if (line == null) {
					return -1;
				}
				index = 0;
				// after the XML declaration, skip irrelevant lines until the <results> header
				if (readState == ReadState.SKIPPING) {
					if (line.startsWith(RESULTS_TAG_START)) {
						readState = ReadState.CONTENT;
					} else {
						line = StringUtils.trimToNull(line);
					}
				} else if (readState == ReadState.INIT && line.startsWith(XML_TAG_START)) {
					readState = ReadState.SKIPPING;
				}
				if (line != null) {
					bytes = line.getBytes(StandardCharsets.UTF_8);
				}
			}

			// Once a line's bytes are used up, a newline is emitted and the line is cleared so the
			// next call reads a new one. An empty line in INIT or CONTENT yields only this
			// newline.
			if (index >= bytes.length) {
				line = null;
				return 10; // (Newline)
			} else {
				// Java bytes are signed, so the mask maps them to 0..255 as read() must. For
				// example, -61 becomes 195.
				return bytes[index++] & 0xFF;
			}
		}

		/**
		 * Closing the BufferedReader also closes the InputStreamReader and the stream passed to
		 * the constructor.
		 */
		public void close() throws IOException {
			lineReader.close();
		}
	}

	/**
	 * Used both to format the earliest/latest arguments and to parse _time values. It has one
	 * instance per operator because SimpleDateFormat keeps mutable state. XXX gives zones like
	 * +01:00 or Z.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);
	/**
	 * Set by the framework through setConnectionSelector and handed back to the connection
	 * handling through getConnectionSelector.
	 */
	private ConnectionInformationSelector connectionInformationSelector;

	private static final String SPLUNK_LATEST_TIME = "latest_time";
	private static final String SPLUNK_EARLIEST_TIME = "earliest_time";
	/**
	 * These two Splunk fields get DATE_TIME and INTEGER types. Every other field is POLYNOMINAL.
	 */
	private static final String SPLUNK_TIME_FIELD = "_time";
	private static final String SPLUNK_SERIAL_FIELD = "_serial";

	/**
	 * the parameter name for the connection to Splunk
	 */
	public static final String PARAMETER_CONNECTION = "connection";

	/**
	 * the parameter name for the query to be executed
	 */
	public static final String PARAMETER_QUERY = "query";

	/**
	 * the parameter name for using batching mode
	 */
	public static final String PARAMETER_PAGINATION = "pagination";

	/**
	 * the parameter name for the offset
	 */
	public static final String PARAMETER_OFFSET = "offset";

	/**
	 * the parameter name for the count
	 */
	public static final String PARAMETER_COUNT = "limit";

	/**
	 * the parameter name for a starting date
	 */
	public static final String PARAMETER_TIME_START = "earliest_time";

	/**
	 * the parameter name for an end date
	 */
	public static final String PARAMETER_TIME_END = "latest_time";

	public SplunkExampleSource(OperatorDescription description) {
		super(description);

		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return connectionInformationSelector;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// ArrayUtils.add returns a new array of the parent's element type, so the cast back to
		// OperatorVersion[] holds.
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

	@Override
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.connectionInformationSelector = selector;
	}

	@Override
	public ExampleSetMetaData getGeneratedMetaData() throws OperatorException {
		// this is only filled after connecting
		ExampleSetMetaData emd = new ExampleSetMetaData();

		// Without a connection the metadata stays empty. With one, every call logs in and runs a
		// search.
		if (getParameterAsString(PARAMETER_CONNECTION) != null) {
			Service service = getSplunkService();
			// now that we have a connection, query one row to get the field names
			CollectionArgs args = new CollectionArgs();
			// Only field names are read, so one row is enough. The user's query and time range are
			// not applied here, so the listed fields can differ from those createExampleSet finds.
			args.setCount(1);
			try (InputStream in = service.oneshotSearch("search *", args);
				 InputStream wrapper = new SplunkWrapperInputStream(in);
				 CloseableResultsReaderXml reader = new CloseableResultsReaderXml(wrapper)) {
				// iterate through fields
				for (String field : reader.getFields()) {
					// The same field-to-type mapping is used in extractAttributes. Keep them in
					// step.
					switch (field) {
						case SPLUNK_TIME_FIELD:
							emd.addAttribute(new AttributeMetaData(field, Ontology.DATE_TIME));
							break;
						case SPLUNK_SERIAL_FIELD:
							emd.addAttribute(new AttributeMetaData(field, Ontology.INTEGER));
							break;
						default:
							emd.addAttribute(new AttributeMetaData(field, Ontology.POLYNOMINAL));
					}
				}
			} catch (IOException e) {
				throw new UserError(this, e, "splunk.splunk_io_exception", e.getMessage());
			} catch (SplunkException se) {
				throw toUserError(se);
			}
		}
		return emd;
	}

	@Override
	protected boolean isMetaDataCacheable() {
		return true;
	}

	@Override
	public ExampleSet createExampleSet() throws OperatorException {
		Service service = getSplunkService();

		// initialize parameters
		boolean pagination = getParameterAsBoolean(PARAMETER_PAGINATION);
		int offset, maxResults;
		// With pagination, exactly one request is made, using the user's offset and limit.
		// Otherwise paging starts at 0 with the page size read from the server's limits
		// configuration, restapi stanza.
		if (pagination) {
			offset = getParameterAsInt(PARAMETER_OFFSET);
			maxResults = getParameterAsInt(PARAMETER_COUNT);
		} else {
			offset = 0;
			Entity restApi = service.getConfs().get("limits").get("restapi");
			// page size is the server's maximum number of result rows
			maxResults = Integer.parseInt((String) restApi.get("maxresultrows"));
		}
		// An unset date parameter leaves null, so that side of the time range stays unbounded.
		Date startTime = null;
		try {
			startTime = ParameterTypeDate.getParameterAsDate(PARAMETER_TIME_START, this);
		} catch (UndefinedParameterError ignored) {
		}

		Date endTime = null;
		try {
			endTime = ParameterTypeDate.getParameterAsDate(PARAMETER_TIME_END, this);
		} catch (UndefinedParameterError ignored) {
		}

		List<Attribute> attributes = new ArrayList<>();
		Map<String, Integer> nameToIndex = new HashMap<>();
		// This empty builder is replaced once the first batch's fields are known.
		ExampleSetBuilder builder = ExampleSets.from();

		boolean firstBatch = true;
		// Example without pagination, maxresultrows 50000 and 120000 results: requests at offsets
		// 0, 50000 and 100000. The last returns 20000 rows, which is fewer than 50000, so the loop
		// stops. With exactly 100000 results, a third request returns 0 rows and stops.
		while (true) {
			checkForStop();
			// paging
			getLogger().fine("Querying with offset=" + offset);
			CollectionArgs args = getArguments(maxResults, offset, startTime, endTime);

			int numHits = 0;
			// "search " is prefixed to the query, so the parameter must be valid SPL after that
			// command.
			try (InputStream in = service.oneshotSearch("search " + getParameterAsString(PARAMETER_QUERY), args);
				 InputStream wrapper = new SplunkWrapperInputStream(in);
				 CloseableResultsReaderXml reader = new CloseableResultsReaderXml(wrapper)) {

				// Attributes come only from the first batch. Fields that appear first in later
				// batches are skipped in extractDataRow because nameToIndex has no entry for them.
				if (firstBatch) {
					firstBatch = false;
					extractAttributes(attributes, nameToIndex, reader);
					builder = ExampleSets.from(attributes);
				}

				for (Event event : reader) {
					numHits++;
					double[] dataRow = extractDataRow(attributes, nameToIndex, reader, event);
					builder.addRow(dataRow);
					// Checking per row lets a long batch be stopped partway through.
					checkForStop();
				}
				if (pagination || numHits < maxResults) {
					break;
				} else {
					offset += maxResults;
				}
			} catch (IOException e) {
				throw new UserError(this, e, "splunk.splunk_io_exception", e.getMessage());
			} catch (SplunkException se) {
				throw toUserError(se);
			}
		}

		return builder.build();
	}

	/**
	 * Offset and count drive Splunk's paging. The times are sent as formatted strings only when
	 * set.
	 */
	private CollectionArgs getArguments(int maxResults, int offset, Date startTime, Date endTime) {
		CollectionArgs args = new CollectionArgs();
		args.setOffset(offset);
		args.setCount(maxResults);
		if (startTime != null) {
			args.put(SPLUNK_EARLIEST_TIME, "" + dateFormat.format(startTime));
		}
		if (endTime != null) {
			args.put(SPLUNK_LATEST_TIME, "" + dateFormat.format(endTime));
		}
		return args;
	}

	/**
	 * Fills one row from the current reader's field list. _time becomes epoch milliseconds, and
	 * _serial becomes an integer. Any other field is mapped to its nominal index, and mapString
	 * adds unseen values to the attribute's mapping.
	 */
	private double[] extractDataRow(List<Attribute> attributes, Map<String, Integer> nameToIndex, CloseableResultsReaderXml reader, Event event) throws UserError {
		// Slots for fields that the reader does not list stay missing (NaN).
		double[] dataRow = new double[attributes.size()];
		Arrays.fill(dataRow, Double.NaN);
		for (String field : reader.getFields()) {
			Integer index = nameToIndex.get(field);
			if (index == null) {
				continue;
			}
			Attribute att = attributes.get(index);
			String value = event.get(field);
			switch (field) {
				case SPLUNK_TIME_FIELD:
					try {
						dataRow[index] = dateFormat.parse(value).getTime();
					} catch (ParseException e) {
						throw new UserError(this, e, "splunk.malformed_date", value);
					}
					break;
				case SPLUNK_SERIAL_FIELD:
					dataRow[index] = Integer.parseInt(value);
					break;
				default:
					dataRow[index] = att.getMapping().mapString(value);
					break;
			}
		}
		return dataRow;
	}

	/**
	 * Each field's index in nameToIndex equals its position in attributes, which is what lets
	 * extractDataRow write into the matching slot. If a name repeats, the later position
	 * overwrites the earlier one.
	 */
	private void extractAttributes(List<Attribute> attributes, Map<String, Integer> nameToIndex, CloseableResultsReaderXml reader) {
		// iterate through fields
		for (String field : reader.getFields()) {
			nameToIndex.put(field, attributes.size());
			switch (field) {
				case SPLUNK_TIME_FIELD: {
					attributes.add(AttributeFactory.createAttribute(field, Ontology.DATE_TIME));
					break;
				}
				case SPLUNK_SERIAL_FIELD: {
					attributes.add(AttributeFactory.createAttribute(field, Ontology.INTEGER));
					break;
				}
				default: {
					attributes.add(AttributeFactory.createAttribute(field, Ontology.POLYNOMINAL));
					break;
				}
			}
		}
	}

	/**
	 * Looks up the adapter named by the connection parameter for the "splunk" type, then logs in.
	 * Configuration, I/O and HTTP failures become UserErrors, with HTTP 401 reported as a login
	 * failure and other statuses reported with their detail and code.
	 */
	private Service getSplunkService() throws UndefinedParameterError, UserError {
		SplunkConnection splunkCon;
		try {
			splunkCon = ConnectionAdapterHandler.getAdapter(this, PARAMETER_CONNECTION, "splunk");
		} catch (ConfigurationException e1) {
			throw new UserError(this, e1, "splunk.splunk_connection_error", e1.getMessage());
		}
		try {
			return splunkCon.login();
		} catch (IOException e) {
			throw new UserError(this, e, "splunk.splunk_connection_failure", e.getMessage());
		} catch (HttpException e) {
			if (e.getStatus() == 401) {
				throw new UserError(this, "splunk.splunk_login_failure");
			}
			throw new UserError(this, "splunk.splunk_exception", e.getDetail(), e.getStatus());
		}
	}

	/**
	 * Carries the Splunk error text and code into the message and keeps the original as cause.
	 */
	private UserError toUserError(SplunkException se) {
		return new UserError(this, se, "splunk.splunk_exception", se.getText(), se.getCode());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Connection parameters come from the connection handler, wrapped around a "splunk"
		// configurable parameter.
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeConfigurable connection = new ParameterTypeConfigurable(PARAMETER_CONNECTION, "The Splunk\u00AE connection to use.", "splunk");
		types.addAll(ConnectionAdapterHandler.getConnectionParameters(this, "splunk", connection));

		ParameterType query = new ParameterTypeText(PARAMETER_QUERY, "The Splunk\u00AE query in Splunk Process Language (SPL).", TextType.SQL, false);
		query.setExpert(false);
		query.setPrimary(true);
		// The default query is an SPL comment macro followed by "*", which matches all events.
		query.setDefaultValue("`comment(\"You can use Splunk SPL (Search Processing Language) syntax in this script.\")`\n\n*");
		types.add(query);

		ParameterTypeDate startTime = new ParameterTypeDate(PARAMETER_TIME_START, String.format("If set, specifies the earliest time in the time range to search."), true, false);
		types.add(startTime);

		ParameterTypeDate endTime = new ParameterTypeDate(PARAMETER_TIME_END, String.format("If set, specifies the latest time in the time range to search."), true, false);
		types.add(endTime);

		ParameterTypeBoolean ptb = new ParameterTypeBoolean(PARAMETER_PAGINATION, "If set, only a limited number of results will be returned, starting from a given offset.", true, false);
		// Offset (0 and up, default 0) and limit (1 and up, default 100) are shown only while
		// pagination is true. The limit's minimum of 1 keeps maxResults above zero in paged mode.
		ParameterType offset = new ParameterTypeInt(PARAMETER_OFFSET, "Offset from which the result set should start.", 0, Integer.MAX_VALUE, 0, false);
		offset.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PAGINATION, true, true));

		ParameterType count = new ParameterTypeInt(PARAMETER_COUNT, "Maximum number of results to return.", 1, Integer.MAX_VALUE, 100, false);
		count.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PAGINATION, true, true));
		types.add(ptb);
		types.add(offset);
		types.add(count);

		return types;
	}
}
