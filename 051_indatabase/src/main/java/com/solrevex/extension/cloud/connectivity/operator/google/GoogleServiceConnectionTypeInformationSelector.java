package com.solrevex.extension.cloud.connectivity.operator.google;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;

/**
 * The connection selection of an operator that takes a Google service connection granting the given services, or a
 * connection of one of the other types.
 */
public class GoogleServiceConnectionTypeInformationSelector extends ConnectionInformationSelector {

	public static final String GOOGLE_TYPE = "cloud_connectivity:" + GoogleServiceConnection.TYPE_ID;

	private final List<GoogleService> services;
	private final List<String> types = new ArrayList<>();

	public GoogleServiceConnectionTypeInformationSelector(Operator operator, List<GoogleService> services, String[] otherTypes) {
		super(operator, null);
		this.services = services;
		types.add(GOOGLE_TYPE);
		types.addAll(Arrays.asList(otherTypes));
	}

	public List<GoogleService> getServices() {
		return services;
	}

	/** A setup error when the connection in use is of none of the accepted types, else null (also with none). */
	@Override
	public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
		ConnectionInformation connection;
		try {
			connection = getConnection();
		} catch (UserError e) {
			return null;
		}
		String type = connection.getConfiguration().getType();
		if (types.contains(type)) {
			return null;
		}
		return new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
				"connection.mismatched_type", String.join(", ", types), type);
	}
}
