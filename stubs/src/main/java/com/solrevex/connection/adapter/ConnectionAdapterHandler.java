// Stand-in for the SolreVex Studio core: the handler of a configurable connection type of the older kind. Its
// connections live in the repository as connections of the type "<namespace>:<type id>", all values in the group
// "parameters"; operators select one by the parameters "connection_source" and "connection_entry".
package com.solrevex.connection.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public abstract class ConnectionAdapterHandler<T extends ConnectionAdapter> implements com.solrevex.connection.util.GenericHandler<T> {

	public static final String PARAMETER_CONNECTION_SOURCE = "connection_source";

	public static final String PARAMETER_CONNECTION_ENTRY = "connection_entry";

	public static final String[] CONNECTION_SOURCES = { "predefined", "repository" };

	/** The group that holds all values of a connection of this kind. */
	public static final String GROUP = "parameters";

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
	public String getType() {
		return namespace + ":" + getTypeId();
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

	/** Registers the handler, which is also the connection handler of its connections in the repository. */
	public static void registerHandler(ConnectionAdapterHandler<?> handler) {
		ConnectionHandlerRegistry.getInstance().registerHandler(handler);
	}

	/** Known to {@link #getAdapter} once the connection handler registry initializes it. */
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
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder(name, getType()).withKeys(GROUP, parameters).build())
				.build();
	}

	@Override
	public ValidationResult validate(ConnectionInformation object) {
		return ValidationResult.nullable();
	}

	/** Runs the test action of a configurable made from the connection's values; none where it has no test action. */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		Map<String, String> values = new HashMap<>();
		List<ConfigurationParameter> parameters = testContext.getSubject().getConfiguration().getKeyMap().get(GROUP);
		if (parameters != null) {
			parameters.stream().filter(p -> p.getValue() != null).forEach(p -> values.put(p.getName(), p.getValue()));
		}
		try {
			com.solrevex.tools.config.TestConfigurableAction action = create(values).getTestAction();
			if (action == null) {
				return TestResult.nullable();
			}
			com.solrevex.tools.config.actions.ActionResult result = action.doWork();
			return result.getResult() == com.solrevex.tools.config.actions.ActionResult.Result.SUCCESS
					? new TestResult(TestResult.ResultType.SUCCESS, "test.success", java.util.Collections.emptyMap(), result.getMessage())
					: TestResult.failure("test.failure", result.getMessage());
		} catch (ConfigurationException | RuntimeException e) {
			return TestResult.failure("test.failure", e.getMessage());
		}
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

	/** The configurable the operator's connection parameters select (see below), without a repository accessor. */
	public static <A extends ConnectionAdapter> A getAdapter(Operator operator, String parameterKey, String typeId)
			throws ConfigurationException, UndefinedParameterError {
		return getAdapter(operator, parameterKey, typeId, null);
	}

	/**
	 * The configurable the operator's connection parameters select: the connection entry in the repository; predefined
	 * configurables are not kept by the stand-in.
	 */
	@SuppressWarnings("unchecked")
	public static <A extends ConnectionAdapter> A getAdapter(Operator operator, String parameterKey, String typeId, RepositoryAccessor accessor)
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
			Map<String, String> values = new HashMap<>();
			List<ConfigurationParameter> parameters = information.getConfiguration().getKeyMap().get(GROUP);
			if (parameters != null) {
				for (ConfigurationParameter parameter : parameters) {
					if (parameter.getValue() != null) {
						values.put(parameter.getName(), parameter.getValue());
					}
				}
			}
			ConnectionAdapter adapter = handler.create(values);
			adapter.setName(entry.getName());
			return (A) adapter;
		} catch (RepositoryException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}
}
