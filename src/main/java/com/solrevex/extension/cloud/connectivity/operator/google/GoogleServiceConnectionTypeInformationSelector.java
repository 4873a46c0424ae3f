package com.solrevex.extension.cloud.connectivity.operator.google;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Selects a Google connection (type google-cloud-storage, or one of the extra types) that gives access to one of the
 * accepted services.
 */
public class GoogleServiceConnectionTypeInformationSelector extends ConnectionInformationSelector {

	private final Collection<GoogleService> acceptedServices;
	private final List<String> extraTypes;

	public GoogleServiceConnectionTypeInformationSelector(Operator operator, Collection<GoogleService> acceptedServices) {
		this(operator, acceptedServices, new String[0]);
	}

	public GoogleServiceConnectionTypeInformationSelector(Operator operator, Collection<GoogleService> acceptedServices,
			String[] extraTypes) {
		// with extra types the selection takes a connection of any of them, so no single type is required
		super(operator, extraTypes.length == 0 ? "cloud_connectivity:" + GoogleServiceConnectionConfigurator.TYPE_ID : null);
		this.acceptedServices = acceptedServices;
		this.extraTypes = Arrays.asList(extraTypes);
	}

	public Collection<GoogleService> getAcceptedServices() {
		return acceptedServices;
	}

	/** An error where the selected Google connection gives access to none of the accepted services, else null. */
	public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
		try {
			GoogleServiceConnection connection = ConnectionAdapterHandler.getAdapter(operator, "connection",
					GoogleServiceConnectionConfigurator.TYPE_ID);
			if (connection.getSupportedServices().stream().noneMatch(acceptedServices::contains)) {
				return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
						"google.selector.no_accepted_service", connection.getName());
			}
			return null;
		} catch (ConfigurationException | UserError | ClassCastException e) {
			return extraTypes.isEmpty() ? new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
					"google.selector.no_connection", e.getMessage()) : null;
		}
	}

	/** The operator's parameters selecting the connection. */
	public List<ParameterType> getConnectionParameterTypes(Operator operator, String typeId, ParameterTypeConfigurable configurable) {
		return new ArrayList<>(ConnectionAdapterHandler.getConnectionParameters(operator, typeId, configurable));
	}
}
