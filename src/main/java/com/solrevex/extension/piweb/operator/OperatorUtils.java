package com.solrevex.extension.piweb.operator;

import com.fasterxml.jackson.core.JsonParseException;
import com.solrevex.belt.table.Table;
import com.solrevex.example.Attributes;
import com.solrevex.extension.piweb.client.ConversionException;
import com.solrevex.extension.piweb.client.WebApiException;
import com.solrevex.extension.piweb.client.WebApiUtils;
import com.solrevex.extension.piweb.client.WebIdBuilder;
import com.solrevex.extension.piweb.connection.WebApiConnectionHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

/**
 * Utility methods for the operators in the PI Web API extension.
 */
class OperatorUtils {

	/**
	 * Column name used both in the generated metadata and by the operators producing the timestamp
	 * column, so the two have to stay in step.
	 */
	static final String TIMESTAMP_NAME = "Timestamp";
	static final String VALUE_NAME = "Value";

	/**
	 * Throwing here also blocks creating an instance through reflection, not just from outside the
	 * class.
	 */
	private OperatorUtils() {
		throw new AssertionError("Initialization of static utility class.");
	}

	/**
	 * Generates a rule for the metadata that creates the timestamp attribute.
	 *
	 * @param outputPort
	 * 		the output port
	 * @return the transformation rule
	 */
	static MDTransformationRule createTimestampMetaData(OutputPort outputPort) {
		// The rule starts from a fresh example set metadata and adds a single date-time attribute
		// with the id role.
		return new GenerateNewExampleSetMDRule(outputPort) {
			@Override
			public MetaData modifyMetaData(ExampleSetMetaData emd) {
				AttributeMetaData amd = new AttributeMetaData(OperatorUtils.TIMESTAMP_NAME, Ontology.DATE_TIME);
				amd.setRole(Attributes.ID_NAME);
				emd.addAttribute(amd);
				return emd;
			}
		};
	}

	/**
	 * Generates a rule for the metadata that evaluates each item on the output port.
	 *
	 * @param operator
	 *        the operator for whose parameters to check
	 * @param outputPort
	 *            the output port
	 * @return the transformation rule
	 */
	static MDTransformationRule addGenericItemMetaData(Operator operator, OutputPort outputPort) {
		// The metadata already on the port is changed in place; this rule never delivers new
		// metadata.
		return () -> {
			try {
				ExampleSetMetaData meta = outputPort.getMetaData(ExampleSetMetaData.class);
				// One attribute per distinct item, named exactly as getItems returns it, so
				// lower-cased names at compatibility level 1.1.0 or below.
				for (String item : ParameterUtils.getItems(operator)) {
					meta.addAttribute(new AttributeMetaData(item, Ontology.ATTRIBUTE_VALUE));
				}
			} catch (IncompatibleMDClassException | UndefinedParameterError e) {
				// either not example set meta data or items not even set yet
			}
		};
	}

	/**
	 * Generates a rule for the metadata that evaluates either the expression or each item on the output port.
	 *
	 * @param operator
	 *        the operator for whose parameters to check
	 * @param outputPort
	 *            the output port
	 * @return the transformation rule
	 */
	static MDTransformationRule addGenericExpressionOrItemMetaData(Operator operator, OutputPort outputPort) {
		// Built once outside the lambda and reused on each transformation.
		MDTransformationRule itemRule = addGenericItemMetaData(operator, outputPort);
		return () -> {
			try {
				// An unset query type counts as not using an expression and falls through to the
				// item rule.
				boolean usesExpression = ParameterUtils.QUERY_TYPE_EXPRESSION.equals(operator.getParameter(ParameterUtils.PARAMETER_QUERY_TYPE));
				if (usesExpression) {
					ExampleSetMetaData meta = outputPort.getMetaData(ExampleSetMetaData.class);
					// An expression query yields a single column named Value, whatever the
					// expression.
					meta.addAttribute(new AttributeMetaData(OperatorUtils.VALUE_NAME, Ontology.ATTRIBUTE_VALUE));
				} else {
					itemRule.transformMD();
				}
			} catch (IncompatibleMDClassException | UndefinedParameterError e) {
				// either not example set meta data or items not even set yet
			}
		};
	}

	/**
	 * Returns the root path parameter which is either from the parameter or from the connection.
	 *
	 * @param operator the operator
	 * @param connection the connection information
	 * @return the root path
	 * @throws UserError if not given
	 */
	static String getRootPath(Operator operator, Map<String, String> connection) throws UserError {
		// The operator parameter takes precedence over the connection value.
		String rootPath = operator.getParameterAsString(ParameterUtils.PARAMETER_ROOT_PATH);
		if (rootPath == null) {
			rootPath = connection.get(WebApiConnectionHandler.fullKey("root_path"));
		}
		if (rootPath == null) {
			throw new UserError(operator, "pi_web_connector.missing_root_path");
		}
		// Always lower-cased, so all Web IDs built from it use lower case.
		return rootPath.toLowerCase();
	}

	/**
	 * Handles the given {@link IOException} by producing the corresponding {@link UserError}, which
	 * is only rethrown if the process was not stopped.
	 *
	 * @param operator the operator
	 * @param e the exception
	 * @throws UserError to generate an error message dialogue
	 */
	static void handleIOException(Operator operator, IOException e) throws UserError {
		IOException exception = e;
		UserError error;
		// Rethrowing the exception lets the catch clauses below pick the message key by exception
		// type.
		try {
			throw e;
		} catch (JsonParseException jpe) {
			error = new UserError(operator, jpe, "pi_web_connector.parseerror", e.getMessage());
		} catch (WebApiException wae) {
			error = new UserError(operator, wae, "pi_web_connector.apierror", e.getMessage());
		} catch (ConversionException ce) {
			error = new UserError(operator, ce, "pi_web_connector.conversionerror", e.getMessage());
		} catch (IOException ex) {
			error = new UserError(operator, exception, "pi_web_connector.genericerror", e.getMessage());
		}
		// The supplier returns true while the process is still running; the error is only thrown
		// then, and after a stop it is only logged.
		if (checkForStop(operator).getAsBoolean()) {
			throw error;
		} else {
			LogService.getRoot().log(Level.INFO, "Process was stopped, suppressing user error.", error);
		}
	}

	/**
	 * Turns the item names into Web ID for data points.
	 *
	 * @param rootPath the root path
	 * @param items the names of the items
	 * @return the Web IDs
	 */
	static List<String> toDataPointIds(String rootPath, List<String> items) {
		// The result has one ID per item, in the same order as the items.
		List<String> webIds = new ArrayList<>(items.size());
		for (String item : items) {
			webIds.add(new WebIdBuilder(WebIdBuilder.IdType.PATH_ONLY)
							   .marker(WebIdBuilder.Marker.PI_POINT)
							   .namePayload(WebApiUtils.getPath(rootPath, item))
							   .build());
		}
		return webIds;
	}

	/**
	 * Turns the root path into a Web ID for the data server.
	 *
	 * @param root the root path
	 * @return the Web ID
	 */
	static String toDataServerId(String root) {
		return new WebIdBuilder(WebIdBuilder.IdType.PATH_ONLY)
					   .marker(WebIdBuilder.Marker.PI_DATA_SERVER)
					   .namePayload(WebApiUtils.getPath(root))
					   .build();
	}

	/**
	 * Adds the trimmed values of all operator parameters registered as keys in the parameter map to the given map,
	 * under the corresponding query parameter names.
	 *
	 * @param operator the operator for which to get query parameters
	 * @param map the map to add the parameters to
	 * @param queryToParameterMap maps the operator parameter names to the names of the query parameters in the URL
	 * @return the input map
	 */
	static Map<String, String> addQueryParameters(Operator operator, Map<String, String> map,
	                                              Map<String, String> queryToParameterMap) throws UndefinedParameterError {
		// Keys are operator parameter names and values are URL query names; parameters whose value
		// is null are skipped, so they add no key.
		for (Map.Entry<String, String> entry : queryToParameterMap.entrySet()) {
			String value = operator.getParameterAsString(entry.getKey());
			if (value != null) {
				map.put(entry.getValue(), value.trim());
			}
		}
		// The same map instance is returned, so calls can be chained over several parameter maps.
		return map;
	}

	/**
	 * Encapsulates the logic for checking for API calls.
	 *
	 * @param operator the normal operator that can stop
	 * @return the true if not stopped yet
	 */
	static BooleanSupplier checkForStop(Operator operator) {
		// The sense is inverted against the operator call: true means keep going, false means
		// stopped.
		return () -> {
			try {
				operator.checkForStop();
				return true;
			} catch (ProcessStoppedException e) {
				return false;
			}
		};
	}

	/**
	 * Makes sure that the table column labels match the case of the item names.
	 *
	 * @param table the table with data
	 * @param names list of names in proper case
	 * @return the table with renamed labels
	 */
	static Table toOriginalCase(Table table, List<String> names) {
		// Two names that differ only in case share one key, and the later name in the list wins.
		Map<String, String> caseMapping = new HashMap<>(names.size());
		Map<String, String> mapping = new HashMap<>(names.size());
		for (String name : names) {
			caseMapping.put(name.toLowerCase(), name);
		}
		// Labels with no matching name, such as the timestamp column, keep their current name.
		for (String label : table.labels()) {
			String original = caseMapping.get(label.toLowerCase());
			if (original != null) {
				mapping.put(label, original);
			}
		}
		return table.rename(mapping);
	}

}
