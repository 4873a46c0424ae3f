// Stand-in for the SolreVex Studio core: the handler of a configurable connection type of the older kind. Its
// connections live in the repository as connections of the type "<namespace>:<type id>", new ones with their values in
// the groups of parametersByGroup (by default all in "basic"; values are read by name from every group); operators select one by their connection port,
// else by the parameters "connection_source" and "connection_entry".
package com.solrevex.connection.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterImpl;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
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
	public String getType() {
		return namespace + ":" + getTypeId();
	}

	/** The names of the parameters by their group in a connection; by default all in {@link #GROUP}. */
	public Map<String, List<String>> parametersByGroup() {
		Map<String, List<String>> groups = new LinkedHashMap<>();
		List<String> keys = new ArrayList<>();
		getParameterTypes(null).forEach(type -> keys.add(type.getKey()));
		groups.put(GROUP, keys);
		return groups;
	}

	/** The configurable of this type that the connection's values make. */
	public T getAdapter(ConnectionInformation connectionInformation, Operator operator) throws ConnectionAdapterException,
			ConfigurationException {
		if (!getType().equals(connectionInformation.getConfiguration().getType())) {
			throw new ConfigurationException("The connection " + connectionInformation.getConfiguration().getName() + " is no "
					+ getTypeId() + " connection.");
		}
		T adapter = create(valuesOf(connectionInformation));
		adapter.setName(connectionInformation.getConfiguration().getName());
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

	/** Registers the handler, which is also the connection handler of its connections in the repository. */
	public static void registerHandler(ConnectionAdapterHandler<?> handler) {
		ConnectionHandlerRegistry.getInstance().registerHandler(handler);
	}

	/** Called by the connection handler registry: makes the handler known by its type id. */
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
		Map<String, String> groupOf = new HashMap<>();
		parametersByGroup().forEach((group, keys) -> keys.forEach(key -> groupOf.put(key, group)));
		Map<String, List<ConfigurationParameter>> groups = new LinkedHashMap<>();
		parametersByGroup().keySet().forEach(group -> groups.put(group, new ArrayList<>()));
		for (ParameterType type : getParameterTypes(null)) {
			groups.computeIfAbsent(groupOf.getOrDefault(type.getKey(), GROUP), group -> new ArrayList<>())
					.add(new ConfigurationParameterImpl(type.getKey(), type.getDefaultValueAsString(), false, null, true));
		}
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, getType());
		groups.forEach(builder::withKeys);
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	@Override
	public ValidationResult validate(ConnectionInformation object) {
		return ValidationResult.nullable();
	}

	/** Runs the test action of the configurable made from the connection's values. */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		ConnectionInformation information = testContext == null ? null : testContext.getSubject();
		if (information == null) {
			return TestResult.nullable();
		}
		try {
			T adapter = create(valuesOf(information));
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

	/** Turns an old configurable of this type into a connection: its values in the group {@link #GROUP}. */
	public ConnectionInformation convert(T oldConnectionObject) {
		List<ConfigurationParameter> parameters = new ArrayList<>();
		oldConnectionObject.getParameters()
				.forEach((key, value) -> parameters.add(new ConfigurationParameterImpl(key, value, false, null, true)));
		return new ConnectionInformationBuilder(new ConnectionConfigurationBuilder(oldConnectionObject.getName(), getType())
				.withKeys(GROUP, parameters).build()).build();
	}

	/** The values of every group of the connection by their names (without the group). */
	private static Map<String, String> valuesOf(ConnectionInformation information) {
		Map<String, String> values = new HashMap<>();
		for (List<ConfigurationParameter> parameters : information.getConfiguration().getGroupMap().values()) {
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

	/**
	 * The setup check of the connection selection; the stand-in checks nothing before the run. An operator that selects
	 * a connection and has no selector yet gets one here.
	 */
	public static MDTransformationRule createProcessSetupRule(Operator operator) {
		if (operator instanceof ConnectionSelectionProvider && ((ConnectionSelectionProvider) operator).getConnectionSelector() == null) {
			((ConnectionSelectionProvider) operator).setConnectionSelector(new ConnectionInformationSelector(operator, null));
		}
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

	/** The configurable the operator's connection parameters select, with no repository accessor. */
	public static <A extends ConnectionAdapter> A getAdapter(Operator operator, String parameterKey, String typeId)
			throws ConfigurationException, UndefinedParameterError {
		return getAdapter(operator, parameterKey, typeId, null);
	}

	@SuppressWarnings("unchecked")
	public static <A extends ConnectionAdapter> A getAdapter(Operator operator, String parameterKey, String typeId, RepositoryAccessor accessor)
			throws ConfigurationException, UndefinedParameterError {
		ConnectionAdapterHandler<?> handler = HANDLERS.get(typeId);
		if (handler == null) {
			throw new ConfigurationException("Unknown configurable type: " + typeId);
		}
		ConnectionInformation information = null;
		String name = null;
		if (operator instanceof ConnectionSelectionProvider && ((ConnectionSelectionProvider) operator).getConnectionSelector() != null) {
			information = ((ConnectionSelectionProvider) operator).getConnectionSelector().getConnectionFromPort();
			if (information == null && !(operator.getParameterType(PARAMETER_CONNECTION_SOURCE) instanceof ParameterTypeCategory)) {
				// an operator with its own connection source: its selector reads the entry
				try {
					information = ((ConnectionSelectionProvider) operator).getConnectionSelector().getConnection();
				} catch (com.solrevex.operator.UserError e) {
					throw new ConfigurationException(e.getMessage(), e);
				}
			}
		}
		try {
			if (information == null) {
				if (operator.getParameterAsInt(PARAMETER_CONNECTION_SOURCE) != 1) {
					throw new ConfigurationException("No predefined connection named '" + operator.getParameter(parameterKey) + "'.");
				}
				String location = operator.getParameterAsString(PARAMETER_CONNECTION_ENTRY);
				if (location == null) {
					throw new UndefinedParameterError(PARAMETER_CONNECTION_ENTRY, operator);
				}
				Entry entry = new RepositoryLocation(location).locateEntry();
				if (!(entry instanceof ConnectionEntry)) {
					throw new ConfigurationException("No connection entry at " + location);
				}
				information = ((ConnectionEntry) entry).getConnectionInformation();
				name = entry.getName();
			} else {
				name = information.getConfiguration().getName();
			}
			if (!handler.getType().equals(information.getConfiguration().getType())) {
				throw new ConfigurationException("The connection " + name + " is no " + typeId + " connection.");
			}
			ConnectionAdapter adapter = handler.getAdapter(information, operator);
			adapter.setName(name);
			return (A) adapter;
		} catch (RepositoryException | ConnectionAdapterException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}
}
