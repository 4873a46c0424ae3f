package com.solrevex.extension.cloud.connectivity.connection.util;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.cloud.connectivity.PluginInitCloudConnectivity;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.ConnectionInformationMetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Accepts a connection of any of several types. An empty set of types accepts every type and skips
 * the handler registry check.
 */
public class MultipleConnectionTypeInformationSelector extends ConnectionInformationSelector {

	private final Set<String> acceptedConnectionTypes;

	/**
	 * Creates a selector with pass through connection ports on the given operator.
	 *
	 * @param operator
	 * 		the Operator that owns this selector; cannot be {@code null}
	 * @param acceptedConnectionTypes
	 * 		zero, one or more accepted connection types
	 */
	public MultipleConnectionTypeInformationSelector(Operator operator, String... acceptedConnectionTypes) {
		// Both pass-through ports use the parameter name as port name; the casts rely on the port
		// factories returning input and output ports.
		this((InputPort) operator.getInputPorts().createPassThroughPort(PluginInitCloudConnectivity.OPERATOR_PARAMETER_CONNECTION),
				(OutputPort) operator.getOutputPorts().createPassThroughPort(PluginInitCloudConnectivity.OPERATOR_PARAMETER_CONNECTION),
				operator, acceptedConnectionTypes);
	}

	/**
	 * Creates a selector for the given ports and parameter handler.
	 *
	 * @param input
	 *            the input port for Connection objects; can be {@code null}
	 * @param output
	 *            the pass through output for Connection objects; can be {@code null}
	 * @param handler
	 *            the handler that will ask for connection parameters; can not be {@code null}
	 * @param acceptedConnectionTypes
	 *            the accepted connection types; no {@code null} values allowed
	 */
	public MultipleConnectionTypeInformationSelector(InputPort input, OutputPort output, ParameterHandler handler, String... acceptedConnectionTypes) {
		// No single type goes to the superclass; type checks are done against
		// acceptedConnectionTypes in checkConnectionTypeMatch.
		super(input, output, handler, null);
		// Copied into a set, so duplicate types collapse and later changes to the caller's array
		// have no effect.
		this.acceptedConnectionTypes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(acceptedConnectionTypes)));
	}

	@Override
	public String getConnectionType() {
		// Reports the type found in the metadata, not one of the accepted types; null while no
		// metadata is available.
		ConnectionInformationMetaData md = getMetaData();
		if (md == null) {
			return null;
		}
		return md.getConnectionType();
	}

	/**
	 * Returns an unmodifiable collection of the accepted types. Might be empty but never {@code null}.
	 *
	 * @return the accepted types
	 */
	public Collection<String> getAcceptedConnectionTypes() {
		return acceptedConnectionTypes;
	}

	@Override
	protected ProcessSetupError createProcessSetupError(final Operator operator, final String errorKey, final Object... i18nArgs) {
		List<ParameterSettingQuickFix> parameterSetting = Collections.singletonList(
				new ParameterSettingQuickFix(operator, PluginInitCloudConnectivity.OPERATOR_PARAMETER_CONNECTION + "_entry"));

		Port conInput = getInput();
		// A connection arriving through a connected port gets the error on that port with no quick
		// fix. Otherwise the error goes on the operator with a quick fix for the
		// "connection_entry" parameter.
		boolean connectionFromPort = conInput != null && conInput.isConnected();
		if (connectionFromPort) {
			return new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, conInput, Collections.emptyList(), errorKey, i18nArgs);
		} else {
			return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), parameterSetting, errorKey, i18nArgs);
		}
	}

	@Override
	protected ProcessSetupError performAdditionalConnectionChecks(Operator operator, String connectionTypeUsed) {
		//no additional checks, only the connection type is checked
		return null;
	}

	@Override
	public ProcessSetupError checkConnectionTypeMatch(final Operator operator) {
		List<ParameterSettingQuickFix> parameterSetting = Collections
				.singletonList(new ParameterSettingQuickFix(operator, getParameterKey()));

		final ConnectionInformationMetaData metaData;
		try {
			metaData = getMetaDataOrThrow();
			if (metaData == null) {
				return null;
			}
		} catch (final RepositoryException e) {
			String errorKey = e.getMessage();
			// A non-null message is passed on with the absolute flag set; a message-less exception
			// falls back to the generic repository error key.
			boolean isAbsolute = errorKey != null;
			if (!isAbsolute) {
				errorKey = "connection.repository_error";
			}
			return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), parameterSetting, isAbsolute,
					errorKey);
		}

		if (acceptedConnectionTypes.isEmpty()) {
			return null;
		}

		// Only the first accepted type with no registered handler is reported. Set order decides
		// which one when several are unknown.
		Optional<SimpleProcessSetupError> error = acceptedConnectionTypes.stream().map(wantedType -> {
			if (!ConnectionHandlerRegistry.getInstance().isTypeKnown(wantedType)) {
				return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), "connection.no_handler_registered", wantedType);
			}
			return null;
		}).filter(Objects::nonNull).findFirst();

		if (error.isPresent()) {
			return error.get();
		}

		String foundType = metaData.getConnectionType();

		// without a known type there is nothing to compare
		if (foundType == null) {
			return null;
		}

		// optional checks before comparing the type
		ProcessSetupError additionalChecks = performAdditionalConnectionChecks(operator, foundType);

		if (additionalChecks != null) {
			return additionalChecks;
		}

		// A null found type has already returned, so this check only runs with a non-null type.
		if (acceptedConnectionTypes.stream().anyMatch(wantedType -> wantedType.equals(foundType))) {
			return null;
		}

		// Type names are joined pairwise. Names A and B give "A" or "B". Adding C gives ""A" or
		// "B"" or "C". A single type gives its bare name, and the order follows the set.
		return createProcessSetupError(operator, "connection.mismatched_type",
				acceptedConnectionTypes.stream().map(ConnectionI18N::getTypeName).reduce((s1, s2) -> "\"" + s1 + "\" or \"" + s2 + "\"").orElse(""),
				ConnectionI18N.getTypeName(foundType));
	}

	@Override
	public List<ParameterType> getConnectionParameterTypes(final Operator operator, final String typeId, final ParameterTypeConfigurable oldParameter) {
		List<ParameterType> res = ConnectionAdapterHandler.getConnectionParameters(operator, typeId, oldParameter);

		res = res.stream().map(pType -> {
			// Location parameters are rebuilt under this selector's key and restricted to all
			// accepted types. The old dependency conditions are carried over. All other parameter
			// types pass through unchanged.
			if (pType instanceof ParameterTypeConnectionLocation) {
				Collection<ParameterCondition> depConditions = pType.getDependencyConditions();

				ParameterTypeConnectionLocation newType = new ParameterTypeConnectionLocation(getParameterKey(),
						"Select a connection from a repository", acceptedConnectionTypes.toArray(new String[0]));

				depConditions.forEach(newType::registerDependencyCondition);

				return newType;
			}
			return pType;
		}).collect(Collectors.toList());

		return res;
	}
}
