// Stand-in for the SolreVex Studio core: the handler of a configurable connection type of the older kind. Its
// connections live in the repository as connections of the type "<namespace>:<type id>", all values in the group
// "basic"; operators select one by the parameters "connection_source" and "connection_entry".
package com.solrevex.connection.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;

public abstract class ConnectionAdapterHandler<T extends ConnectionAdapter> implements ConnectionHandler {

	public static final String PARAMETER_CONNECTION_SOURCE = "connection_source";

	public static final String PARAMETER_CONNECTION_ENTRY = "connection_entry";

	public static final String[] CONNECTION_SOURCES = { "predefined", "repository" };

	/** The group that holds all values of a connection of this kind. */
	public static final String GROUP = "basic";

	private static final Map<String, ConnectionAdapterHandler<?>> HANDLERS = new HashMap<>();

	private final String namespace;

	protected ConnectionAdapterHandler(String namespace) {
		this.namespace = namespace;
	}

	public abstract Class<T> getConfigurableClass();

	public abstract String getTypeId();

	public abstract String getI18NBaseKey();

	public abstract List<ParameterType> getParameterTypes(ParameterHandler parameterHandler);

	/** The connection type of this handler's connections. */
	@Override
	public String getType() {
		return namespace + ":" + getTypeId();
	}

	/** The configurable of this type made from the connection's values (the operator asks for none here). */
	public T getAdapter(ConnectionInformation information, Operator operator) throws ConfigurationException {
		if (!getType().equals(information.getConfiguration().getType())) {
			throw new ConfigurationException("The connection " + information.getConfiguration().getName() + " is no "
					+ getTypeId() + " connection.");
		}
		T adapter = create(getValues(information));
		adapter.setName(information.getConfiguration().getName());
		return adapter;
	}

	/** Makes a configurable of this type from the values. */
	public T create(Map<String, String> values) throws ConfigurationException {
		try {
			T adapter = getConfigurableClass().getDeclaredConstructor().newInstance();
			adapter.configure(values);
			return adapter;
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot create configurable " + getTypeId() + ": " + e.getMessage(), e);
		}
	}

	/** Registers the handler as the connection handler of its connections in the repository. */
	public static void registerHandler(ConnectionAdapterHandler<?> handler) {
		ConnectionHandlerRegistry.getInstance().registerHandler(handler);
	}

	/** Called when registered: makes the handler known under its type id. */
	@Override
	public void initialize() {
		HANDLERS.put(getTypeId(), this);
	}

	@Override
	public boolean isInitialized() {
		return HANDLERS.get(getTypeId()) == this;
	}

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		for (ParameterType type : getParameterTypes(null)) {
			parameters.add(new ConfigurationParameterImpl(type.getKey(), type.getDefaultValueAsString(), false, null, true));
		}
		return new ConnectionInformationBuilder(
				new ConnectionConfigurationBuilder(name, getType()).withKeys(GROUP, parameters).build()).build();
	}

	@Override
	public ValidationResult validate(ConnectionInformation object) {
		return ValidationResult.nullable();
	}

	/** Runs the test action of the configurable made from the connection's values; the action's message stands as the result's key. */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		ConnectionInformation information = testContext == null ? null : testContext.getSubject();
		if (information == null) {
			return TestResult.nullable();
		}
		try {
			T adapter = create(getValues(information));
			adapter.setName(information.getConfiguration().getName());
			TestConfigurableAction action = adapter.getTestAction();
			if (action == null) {
				return TestResult.nullable();
			}
			ActionResult result = action.doWork();
			return result.getResult() == ActionResult.Result.SUCCESS ? TestResult.success(result.getMessage())
					: TestResult.failure(result.getMessage());
		} catch (ConfigurationException e) {
			return TestResult.failure(e.getMessage());
		}
	}

	private static Map<String, String> getValues(ConnectionInformation information) {
		Map<String, String> values = new HashMap<>();
		List<ConfigurationParameter> parameters = information.getConfiguration().getGroupMap().get(GROUP);
		if (parameters != null) {
			for (ConfigurationParameter parameter : parameters) {
				if (parameter.getValue() != null) {
					values.put(parameter.getName(), parameter.getValue());
				}
			}
		}
		return values;
	}

	public static ConnectionAdapterHandler<?> getHandler(String typeId) {
		return HANDLERS.get(typeId);
	}

	/** The setup check of the connection selection; the stand-in checks nothing before the run. */
	public static MDTransformationRule createProcessSetupRule(Operator operator) {
		return () -> {};
	}

	/** The parameters selecting a connection: its source, the predefined configurable, or the repository entry. */
	public static List<ParameterType> getConnectionParameters(ParameterHandler handler, String typeId, ParameterTypeConfigurable configurable) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeCategory(PARAMETER_CONNECTION_SOURCE, "Where the connection is taken from.", CONNECTION_SOURCES, 1));
		configurable.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_CONNECTION_SOURCE, CONNECTION_SOURCES, true, 0));
		types.add(configurable);
		ParameterType entry = new ParameterTypeRepositoryLocation(PARAMETER_CONNECTION_ENTRY, "The connection entry in the repository.", true);
		entry.registerDependencyCondition(new EqualTypeCondition(handler, PARAMETER_CONNECTION_SOURCE, CONNECTION_SOURCES, true, 1));
		types.add(entry);
		return types;
	}

	/** The configurable of the type that the operator's connection parameters select. */
	@SuppressWarnings("unchecked")
	public static <C extends ConnectionAdapter> C getAdapter(Operator operator, String parameterKey, String typeId)
			throws ConfigurationException, UndefinedParameterError {
		return (C) getAdapter(operator, parameterKey, typeId, null);
	}

	/**
	 * The configurable the operator's connection parameters select: the connection entry in the repository; predefined
	 * configurables are not kept by the stand-in.
	 */
	@SuppressWarnings("unchecked")
	public static <C extends ConnectionAdapter> C getAdapter(Operator operator, String parameterKey, String typeId, RepositoryAccessor accessor)
			throws ConfigurationException, UndefinedParameterError {
		ConnectionAdapterHandler<?> handler = HANDLERS.get(typeId);
		if (handler == null) {
			throw new ConfigurationException("Unknown configurable type: " + typeId);
		}
		if (operator.getParameterAsInt(PARAMETER_CONNECTION_SOURCE) != 1) {
			throw new ConfigurationException("No predefined connection named '" + operator.getParameter(parameterKey) + "'.");
		}
		String location = operator.getParameterAsString(PARAMETER_CONNECTION_ENTRY);
		if (location == null) {
			throw new UndefinedParameterError(PARAMETER_CONNECTION_ENTRY, operator);
		}
		try {
			Entry entry = new RepositoryLocation(location).locateEntry();
			if (!(entry instanceof ConnectionEntry)) {
				throw new ConfigurationException("No connection entry at " + location);
			}
			ConnectionInformation information = ((ConnectionEntry) entry).getConnectionInformation();
			if (!handler.getType().equals(information.getConfiguration().getType())) {
				throw new ConfigurationException("The connection at " + location + " is no " + typeId + " connection.");
			}
			ConnectionAdapter adapter = handler.create(getValues(information));
			adapter.setName(entry.getName());
			return (C) adapter;
		} catch (RepositoryException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}
}
