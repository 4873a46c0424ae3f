/*
 * Runs a Splunk search through a configured connection and turns the XML results into an example
 * set. getSplunkService resolves the connection parameter and logs in. getGeneratedMetaData runs a
 * one-row "search *" only to learn the field names. createExampleSet runs the user's query, fixes
 * the attributes from the first batch and adds one row per event. Without pagination it walks
 * through the results in batches of the server's maxresultrows until a batch comes back short;
 * with pagination it fetches a single batch at the given offset and limit. Every response passes
 * through SplunkWrapperInputStream before the XML reader sees it.
 */
package com.solrevex.extension.splunk.operator.splunk;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.splunk.PluginInitSplunk;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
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
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.splunk.CollectionArgs;
import com.splunk.Entity;
import com.splunk.Event;
import com.splunk.HttpException;
import com.splunk.ResultsReader;
import com.splunk.ResultsReaderXml;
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

import org.apache.commons.lang.StringUtils;

/**
 * Generates an {@link ExampleSet} from Splunk search results.
 *
 */
public class SplunkExampleSource extends AbstractExampleSource {

	/**
	 * Re-emits the wrapped text line by line as UTF-8 bytes, each line followed by '\n'. In INIT,
	 * lines pass through until one starts with "<?xml". SKIPPING then trims each line and drops
	 * the ones that end up blank, until a line starts with "<results". From there CONTENT passes
	 * everything through unchanged.
	 */
	static class SplunkWrapperInputStream extends InputStream {

		private static final String RESULTS_TAG_START = "<results";
		private static final String XML_TAG_START = "<?xml";

		private enum ReadState {
			INIT,
			SKIPPING,
			CONTENT;
		}

		private BufferedReader lineReader;

		/**
		 * line is the current line, or null when the next one must be read. bytes is its UTF-8
		 * encoding and index the next byte to return.
		 */
		private String line = null;
		private byte[] bytes;
		private int index;
		private ReadState readState = ReadState.INIT;

		/**
		 * Construct an {@link InputStream} which reads the output of
		 * {@link Service#oneshotSearch(String, CollectionArgs)} line by line, dropping blank lines between the XML
		 * declaration and the <code>&lt;results&gt;</code> element.
		 *
		 * @param in
		 * 		the XML stream with the Splunk results to read
		 */
		SplunkWrapperInputStream(final InputStream in) {
			this.lineReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		}

		/**
		 * Read a new byte (UTF-8) from the result set, streaming per line in the underlying stream.
		 *
		 * @see java.io.InputStream#read()
		 */
		@Override
		public synchronized int read() throws IOException {
			// Loops because a dropped blank line leaves line null, which forces another readLine.
			while (line == null) {
				line = lineReader.readLine();
				if (line == null) {
					return -1;
				}
				index = 0;
				// CONTENT has no case, so lines in that state keep their original text, including
				// whitespace.
				switch (readState) {
					case INIT: {
						if (line.startsWith(XML_TAG_START)) {
							// after the XML declaration, skip blank lines until the results element
							readState = ReadState.SKIPPING;
						}
						break;
					}
					case SKIPPING: {
						// start again when we find the results element
						if (line.startsWith(RESULTS_TAG_START)) {
							readState = ReadState.CONTENT;
						} else {
							// trim white space so empty lines will be skipped.
							line = StringUtils.trimToNull(line);
						}
						break;
					}
				}
				if (line != null) {
					bytes = line.getBytes(StandardCharsets.UTF_8);
				}
			}
			// After the last byte of a line, one '\n' is returned and the line reset. For example,
			// "ab" yields 'a', 'b' and '\n' over three calls.
			if (index >= bytes.length) {
				line = null;
				// end of line, emit a new line character
				return '\n';
			}
			// The mask keeps the bytes of multi-byte UTF-8 characters in 0 to 255; a negative
			// value would be taken as end of stream.
			return bytes[index++] & 0xFF;
		}

		@Override
		public void close() throws IOException {
			lineReader.close();
		}
	}

	private static final String SPLUNK_LATEST_TIME = "latest_time";
	private static final String SPLUNK_EARLIEST_TIME = "earliest_time";
	private static final String SPLUNK_TIME_FIELD = "_time";
	private static final String SPLUNK_SERIAL_FIELD = "_serial";

	public static final String PARAMETER_CONNECTION = "connection";

	public static final String PARAMETER_QUERY = "query";

	public static final String PARAMETER_PAGINATION = "pagination";

	public static final String PARAMETER_OFFSET = "offset";

	public static final String PARAMETER_COUNT = "limit";

	public static final String PARAMETER_TIME_START = SPLUNK_EARLIEST_TIME;

	public static final String PARAMETER_TIME_END = SPLUNK_LATEST_TIME;

	/**
	 * Formats the time bounds sent to Splunk and parses each event's _time value, so both sides
	 * use the same ISO-style pattern with milliseconds and zone offset.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);

	static {
		// Also runs the jar signature check when this operator class is loaded.
		PluginInitSplunk.verifyInstallation();
	}

	/**
	 * Constructor used by SolreVex framework.
	 *
	 * @param description
	 * 		the operator description
	 */
	public SplunkExampleSource(final OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSetMetaData getGeneratedMetaData() throws OperatorException {
		ExampleSetMetaData emd = new ExampleSetMetaData();

		// Without a connection, an empty ExampleSetMetaData is returned. With one, a login and a
		// search are performed.
		if (getParameterAsString(PARAMETER_CONNECTION) != null) {
			Service service = getSplunkService();
			CollectionArgs args = new CollectionArgs();
			// One result is enough, because only the field list is read.
			args.setCount(1);
			try {
				// The probe searches everything rather than the configured query, so the
				// advertised attributes come from that search.
				try (InputStream in = service.oneshotSearch("search *", args);
					 InputStream wrapper = new SplunkWrapperInputStream(in)) {
					ResultsReader reader = null;
					try {
						reader = new ResultsReaderXml(wrapper);
						for (String field : reader.getFields()) {
							int type;
							// The type choice mirrors extractAttributes: _serial is an integer,
							// _time a date-time, and any other field is nominal.
							switch (field) {
								case SPLUNK_SERIAL_FIELD:
									type = Ontology.INTEGER;
									break;
								case SPLUNK_TIME_FIELD:
									type = Ontology.DATE_TIME;
									break;
								default:
									type = Ontology.POLYNOMINAL;
							}
							AttributeMetaData amd = new AttributeMetaData(field, type);
							emd.addAttribute(amd);
						}
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								// failures on closing the reader are ignored
							}
						}
					}
				}
			} catch (IOException e) {
				throw new UserError(this, e, "splunk.splunk_io_exception", e.getMessage());
			} catch (SplunkException e) {
				throw toUserError(e);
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
		final Service service = getSplunkService();

		boolean pagination = getParameterAsBoolean(PARAMETER_PAGINATION);

		int offset;
		int maxResults;
		// With pagination, the user's offset and limit describe exactly one request.
		if (pagination) {
			offset = getParameterAsInt(PARAMETER_OFFSET);
			maxResults = getParameterAsInt(PARAMETER_COUNT);
		} else {
			offset = 0;
			// use the server's maximum number of result rows per request as batch size
			Entity restApi = service.getConfs().get("limits").get("restapi");
			// maxresultrows is read as a String from the "restapi" stanza of the server's "limits"
			// configuration. It becomes the batch size and drives the stop test below.
			maxResults = Integer.parseInt((String) restApi.get("maxresultrows"));
		}

		// An undefined start or end time is swallowed and stays null, so getArguments then sends
		// no bound for it.
		Date startTime = null;
		try {
			startTime = ParameterTypeDate.getParameterAsDate(PARAMETER_TIME_START, this);
		} catch (UndefinedParameterError e) {
			// nothing to do
		}

		Date endTime = null;
		try {
			endTime = ParameterTypeDate.getParameterAsDate(PARAMETER_TIME_END, this);
		} catch (UndefinedParameterError e) {
			// nothing to do
		}

		List<Attribute> attributes = new ArrayList<>();
		Map<String, Integer> nameToIndex = new HashMap<>();

		// Replaced once the first batch has fixed the attributes.
		ExampleSetBuilder builder = ExampleSets.from(attributes);

		boolean firstBatch = true;

		while (true) {
			checkForStop();

			getLogger().fine("Querying with offset=" + offset);
			CollectionArgs args = getArguments(maxResults, offset, startTime, endTime);
			// The user's text is prefixed with "search ", so it becomes the body of a search
			// command.
			try (InputStream in = service.oneshotSearch("search " + getParameterAsString(PARAMETER_QUERY), args);
				 InputStream wrapper = new SplunkWrapperInputStream(in)) {
				ResultsReader reader = null;
				int numHits = 0;
				try {
					reader = new ResultsReaderXml(wrapper);
					// Attributes are fixed from the first batch. Fields of later batches that it
					// lacks are skipped.
					if (firstBatch) {
						firstBatch = false;
						// Attributes and nameToIndex are filled once; later batches reuse them.
						extractAttributes(attributes, nameToIndex, reader);
						builder = ExampleSets.from(attributes);
					}
					for (Event event : reader) {
						numHits++;
						// Each event becomes one row aligned with the attribute list.
						double[] dataRow = extractDataRow(attributes, nameToIndex, reader, event);
						builder.addRow(dataRow);
						checkForStop();
					}
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							// failures on closing the reader are ignored
						}
					}
				}
				// The loop stops after one request with pagination, or when a batch is short. For
				// example, with maxResults 50000, a full batch of 50000 moves the offset to 50000
				// and queries again, while a batch of 12 ends the loop. When the total is an exact
				// multiple, one extra empty request ends it.
				if (pagination || numHits < maxResults) {
					break;
				}
				offset += maxResults;
			} catch (IOException e) {
				throw new UserError(this, e, "splunk.splunk_io_exception", e.getMessage());
			} catch (SplunkException e) {
				throw toUserError(e);
			}
		}

		return builder.build();
	}

	/**
	 * Construct the arguments for the Splunk call.
	 *
	 * @return the constructed arguments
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
	 * Parse a single row and extract the attribute values.
	 *
	 * @return extracted values
	 */
	private double[] extractDataRow(List<Attribute> attributes, Map<String, Integer> nameToIndex, ResultsReader reader, Event event)
			throws UserError {
		// Fields the event lacks keep NaN, which marks them as missing.
		double[] dataRow = new double[attributes.size()];
		Arrays.fill(dataRow, Double.NaN);
		// Fields are taken from the reader's field list; any field not seen in the first batch has
		// no index and is skipped.
		for (String field : reader.getFields()) {
			Integer index = nameToIndex.get(field);
			if (index == null) {
				continue;
			}
			Attribute att = attributes.get(index);
			String value = event.get(field);
			switch (field) {
				case SPLUNK_TIME_FIELD: {
					try {
						// The timestamp is stored as milliseconds since the epoch. A value that
						// does not match dateFormat stops the run with a malformed-date error.
						dataRow[index] = dateFormat.parse(value).getTime();
					} catch (ParseException e) {
						throw new UserError(this, e, "splunk.malformed_date", value);
					}
					break;
				}
				case SPLUNK_SERIAL_FIELD:
					dataRow[index] = Integer.parseInt(value);
					break;
				default:
					// Stores the nominal index that the attribute's mapping gives for the string.
					dataRow[index] = att.getMapping().mapString(value);
					break;
			}
		}
		return dataRow;
	}

	/**
	 * Create one attribute per result field and remember its index by field name.
	 */
	private void extractAttributes(List<Attribute> attributes, Map<String, Integer> nameToIndex, ResultsReader reader) {
		for (String field : reader.getFields()) {
			// The index is the list size before the add, so indices follow field order. For
			// example, fields _serial, _time, host get 0, 1, 2.
			nameToIndex.put(field, attributes.size());
			switch (field) {
				case SPLUNK_SERIAL_FIELD: {
					attributes.add(AttributeFactory.createAttribute(field, Ontology.INTEGER));
					break;
				}
				case SPLUNK_TIME_FIELD: {
					attributes.add(AttributeFactory.createAttribute(field, Ontology.DATE_TIME));
					break;
				}
				default:
					attributes.add(AttributeFactory.createAttribute(field, Ontology.POLYNOMINAL));
					break;
			}
		}
	}

	/**
	 * Each failure becomes a UserError with its own key. A failed lookup names the connection, an
	 * I/O failure gives its message, 401 is a login failure, and other HTTP errors give their
	 * detail and status.
	 */
	private Service getSplunkService() throws UndefinedParameterError, UserError {
		String conName = getParameterAsString(PARAMETER_CONNECTION);
		SplunkConnection splunkCon;
		try {
			splunkCon = (SplunkConnection) ConfigurationManager.getInstance().lookup(PluginInitSplunk.SPLUNK, conName
					, getProcess().getRepositoryAccessor());
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "splunk.splunk_connection_error", conName, e.getMessage());
		}
		try {
			return splunkCon.login();
		} catch (IOException e) {
			throw new UserError(this, e, "splunk.splunk_connection_failure", e.getMessage());
		} catch (HttpException e) {
			if (e.getStatus() == 401) {
				throw new UserError(this, "splunk.splunk_login_failure");
			} else {
				throw new UserError(this, "splunk.splunk_exception", e.getDetail(), e.getStatus());
			}
		}
	}

	/**
	 * Maps Splunk errors raised while searching or reading to a UserError carrying Splunk's text
	 * and code.
	 */
	private UserError toUserError(SplunkException se) {
		return new UserError(this, se, "splunk.splunk_exception", se.getText(), se.getCode());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeConfigurable connection =
				new ParameterTypeConfigurable(PARAMETER_CONNECTION,
						"The Splunk\u00ae connection to use.",
						PluginInitSplunk.SPLUNK);
		connection.setOptional(false);
		types.add(connection);

		ParameterType query = new ParameterTypeText(PARAMETER_QUERY, "The Splunk\u00ae"
				+ " query in Splunk Process Language (SPL).", TextType.SQL, false);
		query.setExpert(false);
		query.setPrimary(true);
		// The default text is a backtick comment line followed by "*", which becomes "search *"
		// when run.
		query.setDefaultValue("`comment(\"You can use Splunk SPL (Search Processing Language) syntax in this script.\")`\n\n*");
		types.add(query);

		types.add(new ParameterTypeDate(PARAMETER_TIME_START, "If set, specifies the earliest time in the time range to"
				+ " search.", true, false));
		types.add(new ParameterTypeDate(PARAMETER_TIME_END, "If set, specifies the latest time in the time range to"
				+ " search.", true, false));

		ParameterTypeBoolean paginationParameter = new ParameterTypeBoolean(PARAMETER_PAGINATION, "If set, only a "
				+ "limited number of results will be returned, starting from a given offset.", true, false);

		ParameterType offset = new ParameterTypeInt(PARAMETER_OFFSET, "Offset from which the result set should start.",
				0, Integer.MAX_VALUE, 0, false);
		// Offset and limit depend on the pagination flag. The offset starts at 0 and the limit
		// must be at least 1, defaulting to 100.
		offset.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PAGINATION, true, true));

		ParameterType count = new ParameterTypeInt(PARAMETER_COUNT, "Maximum number of results to return.", 1, Integer
				.MAX_VALUE, 100, false);
		count.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PAGINATION, true, true));
		types.add(paginationParameter);
		types.add(offset);
		types.add(count);

		return types;
	}
}
