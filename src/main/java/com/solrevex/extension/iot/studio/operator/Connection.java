/*
 * Adapter that holds the credentials and address of one IoT connection and makes the calls behind
 * both operators. setConnection must run first: it reads four values under the "basic." group
 * prefix, fails on any value that is missing or empty, and stores them as ConnectionValues.
 * retrieveThingsData and getAuthorizationToken then pass those stored values to the client. The
 * test action does not use that state and builds its own values from the adapter's parameter names
 * without the prefix.
 */
package com.solrevex.extension.iot.studio.operator;

import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.Belt;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.extension.iot.studio.client.IotStudioClient;
import com.solrevex.extension.iot.studio.operator.data.AltairIotResponse;
import com.solrevex.extension.iot.studio.operator.data.GetDataRequest;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Connection to the AltairIot server.
 */
public class Connection extends ConnectionAdapter {

	private static final String BASIC_GROUP_PREFIX = "basic.";
	private final Calendar calendar = new Calendar();

	/**
	 * Every outcome other than success is returned as a failure result instead of thrown,
	 * including missing parameters and errors from the client.
	 */
	private final TestConfigurableAction testConnectionAction = new TestConfigurableAction() {
		@Override
		public ActionResult doWork() {
			try {
				final ConnectionValues testConnectionValues = new ConnectionValues(
						Connection.this.getParameter("client_id"),
						Connection.this.getParameter("secret"),
						Connection.this.getParameter("base_url"),
						Connection.this.getParameter("space_name")
				);
				if (IotStudioClient.testGetThings(testConnectionValues)) {
					return new SimpleActionResult(I18N.getGUIMessage("configurable.action.altair.test_connection.success.label"),
							ActionResult.Result.SUCCESS);
				} else {
					return new SimpleActionResult(I18N.getGUIMessage("configurable.action.altair.test_connection.failure.label",
							"Could not connect to Altair IoT Studio"), ActionResult.Result.FAILURE);
				}
			} catch (Exception e) {
				return new SimpleActionResult(I18N.getGUIMessage("configurable.action.altair.test_connection.failure.label", e.getMessage()), ActionResult.Result.FAILURE);
			}
		}
	};

	/**
	 * Stays null until setConnection is called, and both request methods pass it on as it is.
	 */
	private ConnectionValues connectionValues;

	/**
	 * Configure the connection on startup
	 *
	 * @param connectionInformation information from the operator
	 */
	public void setConnection(@Nonnull ConnectionInformation connectionInformation) {
		// Names are prefixed, so "client_id" is read as "basic.client_id". The first missing or
		// empty value throws IllegalStateException and leaves the earlier values in place.
		this.connectionValues = new ConnectionValues(
				getParameterValueIfExists(connectionInformation, decorateParameterName("client_id")),
				getParameterValueIfExists(connectionInformation, decorateParameterName("secret")),
				getParameterValueIfExists(connectionInformation, decorateParameterName("base_url")),
				getParameterValueIfExists(connectionInformation, decorateParameterName("space_name"))
		);
	}

	/**
	 * Gets the parameter with the given name or throws an exception if it is missing or empty.
	 *
	 * @param connectionInformation the connection information
	 * @param parameterName         the parameter name
	 * @return the parameter or throws
	 */
	@Nonnull
	private static String getParameterValueIfExists(@Nonnull ConnectionInformation connectionInformation, @Nonnull String parameterName) {
		return getOrThrow(connectionInformation.getConfiguration().getParameter(parameterName));
	}

	/**
	 * Retrieve the data from the storage.
	 *
	 * @param request contains the query information and the start/ time and end time.
	 * @return the data as  a Table
	 */
	@Nonnull
	public Table retrieveThingsData(@Nonnull GetDataRequest request) throws IOException, IotStudioClient.RestException, IotStudioClient.InvalidParameterException {

		// An open end is closed at the current time: with a start time and no end time, the end
		// becomes now. If the start is null, the request's end is passed on unchanged, even when
		// it is null.
		ZonedDateTime endTime = request.startTime() != null && request.endTime() == null ? calendar.getCurrentZonedDateTime() : request.endTime();
		// Thing ids are resolved first, and for a category this means one extra call to the
		// service before the data query.
		AltairIotResponse thingsData = IotStudioClient.getThingsData(
				retrieveListOfApplicableThingIds(request), this.connectionValues,
				request.startTime(),
				endTime
		);

		return OperatorOutputManager.buildResponseTable(thingsData);
	}

	/**
	 * Retrieve the Authorization Token
	 *
	 * @return a Table containing the retrieved Authorization Token
	 */
	@Nonnull
	public Table getAuthorizationToken() throws IOException, IotStudioClient.RestException {
		// The builder is sized for one row, and the nominal column fills that row with the token.
		TableBuilder tableBuilder = Builders.newTableBuilder(1);

		final String authorizationToken = IotStudioClient.getAuthorizationToken(this.connectionValues);
		tableBuilder.addNominal("token", (i) -> authorizationToken);
		return tableBuilder.build(Belt.defaultContext());
	}

	@Nonnull
	private static String decorateParameterName(String paramName) {
		return BASIC_GROUP_PREFIX + paramName;
	}

	@Nonnull
	private static String getOrThrow(ConfigurationParameter property) {
		// A null parameter, a null value and an empty string are all treated as missing; a value
		// of only whitespace passes.
		if (property == null || property.getValue() == null || "".equals(property.getValue())) {
			throw new IllegalStateException(I18N.getGUIMessage("configurable.action.altair.test_connection.failure_missing_parameter.label"));
		}
		return property.getValue();
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testConnectionAction;
	}

	@Override
	public String getTypeId() {
		return ConnectionConfigurator.TYPE_ID;
	}

	/**
	 * With useCategory set, the thing ids come from the service by category and the request's own
	 * ids are ignored. Otherwise the given set is used as it is.
	 */
	private Set<String> retrieveListOfApplicableThingIds(@Nonnull GetDataRequest request) throws IOException, IotStudioClient.RestException {
		if (request.useCategory()) {
			return IotStudioClient.getThingsByCategory(request.category(), this.connectionValues);
		} else {
			return request.thingIds();
		}
	}

}
