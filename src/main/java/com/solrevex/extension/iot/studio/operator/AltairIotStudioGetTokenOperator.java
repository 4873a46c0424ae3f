/*
 * Fetches an authorization token for the IoT service and outputs it as a one-row table. doWork
 * gets the connection adapter named by the "connection" parameter, fills it from the selector
 * stored through setConnectionSelector, and delivers the result of
 * Connection.getAuthorizationToken to the "output" port. Setup of the connection parameters is
 * left to the rule registered in the constructor.
 */
package com.solrevex.extension.iot.studio.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.iot.studio.PluginInitIotStudio;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;
import java.util.logging.Level;

/**
 * This Operator fetches the authorization Token for API authentication
 * against Altair IoT.
 */
public class AltairIotStudioGetTokenOperator extends Operator implements ConnectionSelectionProvider {
	static {
		PluginInitIotStudio.verifyInstallation();
	}

	private final OutputPort outputPort = getOutputPorts().createPort("output");
	private ConnectionInformationSelector selector;


	public AltairIotStudioGetTokenOperator(final OperatorDescription description) {
		super(description);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> parameterTypes = super.getParameterTypes();
		final ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection", "Altair IoT Connection", ConnectionConfigurator.TYPE_ID);
		// Only connection parameters are added here; unlike the data operator, this operator has
		// no query or time parameters.
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, ConnectionConfigurator.TYPE_ID, configurable));
		return parameterTypes;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return this.selector;
	}

	@Override
	public void setConnectionSelector(final ConnectionInformationSelector selector) {
		this.selector = selector;
	}

	@Override
	public void doWork() throws OperatorException {

		final Connection connection;
		try {
			LogService.getRoot().log(Level.INFO, "[cloud-extension][IoT-Get Token] Executing IoT Get Token");

			// The adapter must receive the selector's connection information before the token
			// call, because that call uses the values set here. A configuration failure becomes a
			// user error.
			connection = ConnectionAdapterHandler.getAdapter(this, "connection", ConnectionConfigurator.TYPE_ID, getProcess().getRepositoryAccessor());
			final ConnectionInformation connectionInformation = this.selector.getConnection();
			connection.setConnection(connectionInformation);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "iot.configuration_read");
		}

		try {
			// Any exception from the token request, checked or not, is wrapped into a user error
			// with its message.
			this.outputPort.deliver(new IOTable(connection.getAuthorizationToken()));
		} catch(Exception ace) {
			throw new UserError(this, ace, "iot.connection_failed", ace.getMessage());
		}
	}

}
