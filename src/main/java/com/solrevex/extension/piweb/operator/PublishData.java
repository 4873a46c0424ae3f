/*
 * Publishes columns of an example set as point values to the Web API server and passes the input
 * through unchanged. doWork resolves the root path from the parameter or the connection, turns
 * each selected numeric or nominal column into a Series addressed by a path-only Web ID, and sends
 * all series in one pushPoints call. Missing values are dropped, and timestamps come from an
 * optional attribute or stay null. The update and buffer choices are looked up by their display
 * labels and sent as query values.
 */
package com.solrevex.extension.piweb.operator;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.extension.piweb.client.DataType;
import com.solrevex.extension.piweb.client.Series;
import com.solrevex.extension.piweb.client.WebApiClient;
import com.solrevex.extension.piweb.client.WebApiUtils;
import com.solrevex.extension.piweb.client.WebIdBuilder;
import com.solrevex.extension.piweb.connection.ConnectionUtils;
import com.solrevex.extension.piweb.connection.WebApiConnectionHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ProcessTools;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operator for writing data to the Web API server.
 */
public class PublishData extends Operator {

	private static final String PARAMETER_USE_TIMESTAMPS = "use_timestamps";
	private static final String PARAMETER_TIMESTAMP_ATTRIBUTE = "timestamp_attribute";
	private static final String PARAMETER_UPDATE_OPTION = "update_option";
	private static final String PARAMETER_BUFFER_OPTION = "buffer_option";

	/**
	 * Insertion order fixes the category order in getParameterTypes, so index 0 ("replace") is the
	 * default; each value is sent as the updateOption query parameter.
	 */
	private static final LinkedHashMap<String, String> UPDATE_OPTIONS = new LinkedHashMap<>();
	static {
		UPDATE_OPTIONS.put("replace", "Replace");
		UPDATE_OPTIONS.put("no replace", "NoReplace");
		UPDATE_OPTIONS.put("replace only", "ReplaceOnly");
		UPDATE_OPTIONS.put("insert", "Insert");
		UPDATE_OPTIONS.put("insert (no compression)", "InsertNoCompression");
		UPDATE_OPTIONS.put("remove", "Remove");
	}

	/**
	 * Same pattern as UPDATE_OPTIONS: index 0 is the default, and the value is sent as
	 * bufferOption.
	 */
	private static final LinkedHashMap<String, String> BUFFER_OPTIONS = new LinkedHashMap<>();
	static {
		BUFFER_OPTIONS.put("buffer (if possible)", "BufferIfPossible");
		BUFFER_OPTIONS.put("buffer", "Buffer");
		BUFFER_OPTIONS.put("do not buffer", "DoNotBuffer");
	}

	private final ConnectionInformationSelector selector;
	/**
	 * Only numerical and nominal columns can be chosen; doWork sends numerical ones as numbers and
	 * all others as digital strings.
	 */
	private final AttributeSubsetSelector attributeSelector;
	private final InputPort in = getInputPorts().createPort("in", ExampleSet.class);
	private final OutputPort through = getOutputPorts().createPort("thr");

	/**
	 * Constructor.
	 *
	 * @param description the operator description
	 */
	public PublishData(OperatorDescription description) {
		super(description);
		selector = new ConnectionInformationSelector(this, "piweb:apiconnection");
		attributeSelector = new AttributeSubsetSelector(this, in, Ontology.NUMERICAL, Ontology.NOMINAL);
		selector.makeDefaultPortTransformation();
		// The pass-through rule gives the output the same metadata as the input, matching the
		// unchanged set delivered at the end of doWork.
		getTransformer().addPassThroughRule(in, through);
	}

	@Override
	public void doWork() throws OperatorException {
		Map<String, String> connection = ValueProviderHandlerRegistry.getInstance().injectValues(selector.getConnection(), this, false);

		// The operator parameter wins over the connection's root_path, and the result is
		// lower-cased to match the lower-cased item names used for Web IDs.
		String rootPath = getParameterAsString(ParameterUtils.PARAMETER_ROOT_PATH);
		if (rootPath == null) {
			rootPath = connection.get(WebApiConnectionHandler.fullKey("root_path"));
		}
		if (rootPath == null) {
			throw new UserError(this, "pi_web_connector.missing_root_path");
		}
		rootPath = rootPath.toLowerCase();

		Map<String, String> parameters = new HashMap<>();
		parameters.put("updateOption", UPDATE_OPTIONS.get(getParameterAsString(PARAMETER_UPDATE_OPTION)));
		parameters.put("bufferOption", BUFFER_OPTIONS.get(getParameterAsString(PARAMETER_BUFFER_OPTION)));

		ExampleSet set = in.getData(ExampleSet.class);
		Set<Attribute> selected = attributeSelector.getAttributeSubset(set, false);

		boolean useTimestamps = getParameterAsBoolean(PARAMETER_USE_TIMESTAMPS);
		Attribute timestampAttribute = null;
		if (useTimestamps) {
			timestampAttribute = set.getAttributes().get(getParameterAsString(PARAMETER_TIMESTAMP_ATTRIBUTE));
		}
		List<Series> updates = new ArrayList<>(selected.size());
		for (Attribute valueAttribute : selected) {
			// This is a reference check, so the timestamp column is never published as values.
			// With timestamps off, timestampAttribute is null and nothing is skipped.
			if (valueAttribute == timestampAttribute) continue;
			// Lower-casing means columns "Temp" and "TEMP" resolve to the same PI point path.
			String name = valueAttribute.getName().toLowerCase();
			String webId = new WebIdBuilder(WebIdBuilder.IdType.PATH_ONLY)
								   .marker(WebIdBuilder.Marker.PI_POINT)
								   .namePayload(WebApiUtils.getPath(rootPath, name))
								   .build();
			if (valueAttribute.isNumerical()) {
				List<Series.Point> points = getNumericPoints(set, timestampAttribute, valueAttribute);
				// Only the INTEGER value type maps to DataType.INTEGER; any other numerical type
				// is sent as FLOAT.
				DataType type = valueAttribute.getValueType() == Ontology.INTEGER ? DataType.INTEGER : DataType.FLOAT;
				// A column whose values are all missing yields no points and is left out of the
				// request.
				if (!points.isEmpty()) {
					updates.add(new Series(webId, type, points));
				}
			} else {
				List<Series.Point> points = getDigitalPoints(set, timestampAttribute, valueAttribute);
				if (!points.isEmpty()) {
					updates.add(new Series(webId, DataType.DIGITAL, points));
				}
			}
		}
		// The client is closed when the block ends. If the process was stopped, handleIOException
		// only logs the error, so the data is still delivered below.
		try (WebApiClient client = ConnectionUtils.getClient(connection, OperatorUtils.checkForStop(this))) {
			client.pushPoints(updates, parameters);
		} catch (IOException e) {
			OperatorUtils.handleIOException(this, e);
		}
		through.deliver(set);
		selector.passDataThrough();
	}

	/**
	 * NaN marks a missing value and is skipped, so a point list can be shorter than the example
	 * set.
	 */
	private List<Series.Point> getNumericPoints(ExampleSet set, Attribute timestampAttribute, Attribute valueAttribute) {
		List<Series.Point> points = new ArrayList<>(set.size());
		for (Example example : set) {
			double value = example.getValue(valueAttribute);
			if (!Double.isNaN(value)) {
				points.add(new Series.Point(getTimestamp(example, timestampAttribute), value));
			}
		}
		return points;
	}

	/**
	 * Nominal values are stored as mapping indices. Each index is turned back into its label, for
	 * example index 2 becomes the third registered value, and the label is sent as the digital
	 * state.
	 */
	private List<Series.Point> getDigitalPoints(ExampleSet set, Attribute timestampAttribute, Attribute valueAttribute) {
		List<Series.Point> points = new ArrayList<>(set.size());
		NominalMapping mapping = valueAttribute.getMapping();
		for (Example example : set) {
			double value = example.getValue(valueAttribute);
			if (!Double.isNaN(value)) {
				points.add(new Series.Point(getTimestamp(example, timestampAttribute), mapping.mapIndex((int) value)));
			}
		}
		return points;
	}

	/**
	 * Returns null when timestamps are off or the value is missing. A nominal timestamp is passed
	 * through as its label text.
	 */
	private String getTimestamp(Example example, Attribute attribute) {
		if (attribute == null) {
			return null;
		}
		double value = example.getValue(attribute);
		if (!Double.isNaN(value)) {
			if (attribute.isNominal()) {
				return attribute.getMapping().mapIndex((int) value);
			} else {
				// Date-time values hold epoch milliseconds. The long cast drops any fraction, and
				// 0 formats as 1970-01-01T00:00:00Z.
				Instant instant = Instant.ofEpochMilli((long) value);
				return DateTimeFormatter.ISO_INSTANT.format(instant);
			}
		}
		return null;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The parameter order here is the order the user sees: connection, root path, attribute
		// subset, timestamps, then the update and buffer options.
		List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));

		types.add(ParameterUtils.rootPath());
		types.addAll(ProcessTools.setSubsetSelectorPrimaryParameter(attributeSelector.getParameterTypes(), true));
		// set default filter type to a single attribute
		for (ParameterType type : types) {
			// The loop stops at the first key match, and only the subset selector's parameters can
			// supply this key.
			if ("attribute_filter_type".equals(type.getKey())) {
				type.setDefaultValue(1);
				break;
			}
		}
		types.add(new ParameterTypeBoolean(PARAMETER_USE_TIMESTAMPS, "Use custom timestamps.", false, false));
		ParameterType timestampAttribute = new ParameterTypeAttribute(PARAMETER_TIMESTAMP_ATTRIBUTE, "The timestamp attribute.", in, Ontology.NOMINAL, Ontology.DATE_TIME);
		// The timestamp attribute parameter is shown only while use_timestamps is true.
		timestampAttribute.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_TIMESTAMPS, true, true));
		types.add(timestampAttribute);
		types.add(new ParameterTypeCategory(PARAMETER_UPDATE_OPTION, "The update method.", UPDATE_OPTIONS.keySet().toArray(new String[0]), 0, false));
		types.add(new ParameterTypeCategory(PARAMETER_BUFFER_OPTION, "Controls the buffering.", BUFFER_OPTIONS.keySet().toArray(new String[0]), 0, true));
		return types;
	}
}
