/*
 * Reads things data from an IoT service and outputs it as a table. At run time doWork gets the
 * connection adapter named by the "connection" parameter and fills it with the information from
 * the selector that setConnectionSelector stored. It then turns the operator parameters into a
 * GetDataRequest and delivers the table returned by Connection.retrieveThingsData to the single
 * "output" port. The time parameters are checked twice: at design time in performAdditionalChecks,
 * which adds setup errors, and at run time through a validator that stops the run.
 */
package com.solrevex.extension.iot.studio.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.iot.studio.PluginInitIotStudio;
import com.solrevex.extension.iot.studio.operator.data.GetDataRequest;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * This operator pulls data from the Altair IoT Cloud application.
 */

public class AltairIotStudioGetDataOperator extends Operator implements ConnectionSelectionProvider {
	static {
		// Runs once when the class is loaded, before any instance of this operator is built.
		PluginInitIotStudio.verifyInstallation();
	}
	private final OutputPort outputPort = getOutputPorts().createPort("output");

	private ConnectionInformationSelector selector;

	/**
	 * Operator c'tor.
	 * @param description operator description
	 */
	public AltairIotStudioGetDataOperator(final OperatorDescription description) {
		super(description);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection", "Altair IoT Connection", ConnectionConfigurator.TYPE_ID);
		final ParameterType thingIds = ParameterUtils.thingIds();
		// The thing id and category parameters are bound to the same use-category condition with
		// opposite flags, false and true, so each one is tied to a different value of that
		// setting.
		thingIds.registerDependencyCondition(ParameterUtils.useCategoryCondition(this, false));
		final ParameterType category = ParameterUtils.category();
		category.registerDependencyCondition(ParameterUtils.useCategoryCondition(this, true));
		final List<ParameterType> parameterTypes = super.getParameterTypes();

		// Connection parameters follow the inherited ones, and the query and time parameters come
		// after them in the order added here.
		parameterTypes.addAll(ConnectionAdapterHandler.getConnectionParameters(this, ConnectionConfigurator.TYPE_ID, configurable));
		parameterTypes.add(ParameterUtils.useCategory());
		parameterTypes.add(thingIds);
		parameterTypes.add(category);
		parameterTypes.add(ParameterUtils.startTime());
		parameterTypes.add(ParameterUtils.endTime());
		parameterTypes.add(ParameterUtils.timeZone());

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
		LogService.getRoot().log(Level.INFO, "[cloud-extension][IoT-Get Data] Executin IoT Get Data. Getting the connection.");

		final Connection connection;
		try {
			// The adapter is looked up first and only then given the selector's connection
			// information. Both steps finish before any query parameter is read, and a
			// configuration failure is reported as a user error.
			connection = ConnectionAdapterHandler.getAdapter(this, "connection", ConnectionConfigurator.TYPE_ID, getProcess().getRepositoryAccessor());
			final ConnectionInformation connectionInformation = this.selector.getConnection();
			connection.setConnection(connectionInformation);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "iot.configuration_read");
		}

		final boolean useCategory = getParameterAsBoolean("use_category");
		final String category = getParameterAsString("category");
		// Thing ids are read even when a category is used; the request carries both, and
		// Connection chooses between them by useCategory.
		final Set<String> thingIds = ParameterUtils.getThingIds(this);
		LogService.getRoot().log(Level.INFO, "[cloud-extension][IoT-Get Data] Executing IoT Get Data." +
				(useCategory ? String.format(" Category='%s'", category) : String.format(" ThingIds='%s'", thingIds)));

		// ZoneId.of throws a DateTimeException for an unknown or malformed zone id, so a bad
		// time_zone stops the run before any time is parsed.
		final ZoneId zone = ZoneId.of(getParameterAsString("time_zone"));
		final OperatorRuntimeValidator validator = new OperatorRuntimeValidator(this);
		// Both times are parsed in the chosen zone with the pattern yyyy-MM-dd HH:mm:ss, so they
		// have the same offset when they are compared below.
		final ZonedDateTime start = validator.validateZonedDateTime(zone, "start_time", "yyyy-MM-dd HH:mm:ss");
		final ZonedDateTime end = validator.validateZonedDateTime(zone, "end_time", "yyyy-MM-dd HH:mm:ss");
		validator.validateDateRange(start, end, "end_time", "start_time");

		final GetDataRequest getDataRequest = new GetDataRequest(useCategory, category, thingIds, start, end);
		try {
			// Any exception from the remote call, checked or unchecked, becomes a user error that
			// carries its message.
			this.outputPort.deliver(new IOTable(connection.retrieveThingsData(getDataRequest)));
		} catch(Exception ace) {
			throw new UserError(this, ace, "iot.connection_failed", ace.getMessage());
		}
	}

	@Override
	protected void performAdditionalChecks() {
		// Inherited checks run first, and the date checks below add their errors to any errors
		// already found.
		super.performAdditionalChecks();
		try {
			final OperatorSetupValidator validator = new OperatorSetupValidator(this);
			// Each time is checked against the shared formatter first, then the dependency between
			// the two parameters, and last their order.
			validator.checkDate("start_time", ParameterUtils.DATETIME_FORMATTER);
			validator.checkDate("end_time", ParameterUtils.DATETIME_FORMATTER);
			validator.checkMissingDependantParameter("end_time", "start_time");
			validator.checkDatesAreInOrder("start_time", "end_time", ParameterUtils.DATETIME_FORMATTER);
		} catch (UndefinedParameterError e) {
			// An undefined parameter skips the remaining checks in this block and is reported as
			// one setup error that names its key.
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "The parameter {0} is undefined", e.getKey()));
		}
	}

}
