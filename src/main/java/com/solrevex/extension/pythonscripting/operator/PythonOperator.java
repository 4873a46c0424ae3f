package com.solrevex.extension.pythonscripting.operator;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.adaption.belt.TableViewingTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.extension.pythonscripting.definition.ConfigurationTools;
import com.solrevex.extension.pythonscripting.definition.DynamicParameter;
import com.solrevex.extension.pythonscripting.definition.DynamicPort;
import com.solrevex.extension.pythonscripting.definition.InvalidDeclarationException;
import com.solrevex.extension.pythonscripting.definition.OperatorDeclaration;
import com.solrevex.extension.pythonscripting.model.EnvironmentReference;
import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.pythonscripting.parameter.ParameterTypeOperator;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.extension.pythonscripting.parameter.SimpleCondition;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Observable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Abstract source and transformation operator for ad-hoc Python code.
 */
public abstract class PythonOperator extends Operator {

	public static final String PARAMETER_OPERATOR = "operator";
	public static final String PARAMETER_EDITABLE = "editable";

	/**
	 * These keys are never treated as declared parameters: they survive the key reset in
	 * reloadDeclaration and are left out of the JSON passed to Python.
	 */
	private static final Set<String> STATIC_PARAMETERS = new HashSet<>();
	/**
	 * Declaration strings in this set are not parsed at all. Null is a member, so a missing
	 * declaration is skipped the same way as an empty one.
	 */
	private static final Set<String> INVALID_DEFINITIONS = new HashSet<>();
	/**
	 * Maps declared port type names to the data class a port requires; any other name falls back
	 * to IOObject wherever this map is read.
	 */
	private static final Map<String, Class<? extends IOObject>> PORT_TYPES;
	private static final JsonFactory JSON;

	static {
		// initialize static set of parameter keys excluded from declared parameters
		STATIC_PARAMETERS.add(PARAMETER_OPERATOR);
		STATIC_PARAMETERS.add(PARAMETER_EDITABLE);
		STATIC_PARAMETERS.addAll(EnvironmentTools.ENV_MGMT_PARAMETERS);

		// initialize set of values indicating an operator is damaged/broken
		INVALID_DEFINITIONS.add(null);
		INVALID_DEFINITIONS.add("");
		INVALID_DEFINITIONS.add("_REMOVED_");

		// map of type names to Java types
		PORT_TYPES = new HashMap<>(3);
		PORT_TYPES.put("variable", IOObject.class);
		PORT_TYPES.put("table", ExampleSet.class);
		PORT_TYPES.put("file", FileObject.class);

		// JSON factory for serializing the operator parameters
		JSON = new JsonFactory();
	}

	// immutable operator instances can't change declaration and definition
	private boolean immutable = false;
	private String immutableDeclaration = null;
	private String immutableDefinition = null;
	private List<ParameterType> dynamicParameterTypes = Collections.emptyList();
	private OperatorDeclaration declaration = null;

	private boolean managePorts;
	private boolean parametersInitialized;
	/** The leading ports that the subclass makes itself; managed ports follow them. */
	private int nStaticInputs;
	private int nStaticOutputs;

	public PythonOperator(final OperatorDescription description, boolean managePorts) {
		this(description, managePorts, 0, 0);
	}

	public PythonOperator(final OperatorDescription description, boolean managePorts, int nStaticInputs, int nStaticOutputs) {
		super(description);
		this.managePorts = managePorts;
		this.nStaticInputs = nStaticInputs;
		this.nStaticOutputs = nStaticOutputs;
		parametersInitialized = false;
	}

	/**
	 * A key and value that compileParametersAsJson writes besides the operator's parameters.
	 */
	public static class ParameterKeyValue {

		private final String key;
		private final String value;

		public ParameterKeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * @return the keys that are never declared parameters
	 */
	public static Set<String> getStaticParameters() {
		return Collections.unmodifiableSet(STATIC_PARAMETERS);
	}

	/**
	 * The declaration and dynamic parameter types are not copied; the clone rebuilds its own from
	 * the copied immutable strings or from its own parameters.
	 */
	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		PythonOperator clone = (PythonOperator) super.cloneOperator(name, forParallelExecution);
		clone.managePorts = managePorts;
		clone.nStaticInputs = nStaticInputs;
		clone.nStaticOutputs = nStaticOutputs;
		clone.immutable = immutable;
		clone.immutableDeclaration = immutableDeclaration;
		clone.immutableDefinition = immutableDefinition;
		clone.tryReloadDeclaration();
		return clone;
	}

	/**
	 * This may be called once per instance; a second call throws. After it, the declaration and
	 * script come from these strings, and the editing parameters no longer appear in
	 * getParameterTypes.
	 */
	protected void setImmutable(final String declaration, final String definition) {
		if (this.immutable) {
			throw new IllegalStateException("This operator's declaration and definition cannot be changed.");
		}
		this.immutable = true;
		this.immutableDeclaration = declaration;
		this.immutableDefinition = definition;
		this.tryReloadDeclaration();
	}

	/**
	 * Get the default declaration for this operator subtype.
	 *
	 * @return the serialized declaration JSON
	 */
	public abstract String getDefaultDeclaration();

	/**
	 * Get the default script for this operator subtype.
	 *
	 * @return the operator script
	 */
	public abstract String getDefaultScript();

	/**
	 * Get the type name for this operator subtype.
	 *
	 * @return the operator subtype name
	 */
	public abstract String getType();

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		if (!this.immutable) {
			// This is hidden and true by default; the operator parameter below is shown only while
			// it stays true.
			ParameterType editable = new ParameterTypeBoolean(PARAMETER_EDITABLE, "Enables the operator toolbar.", true);
			editable.setHidden(true);
			types.add(editable);

			ParameterType config;
			config = new ParameterTypeOperator(PARAMETER_OPERATOR, "Tools for editing the operator definition and declaration.", this.getType());
			// The default is a two-element array, declaration first and script second, matching
			// the order that decode returns through getFirst and getSecond.
			config.setDefaultValue(new Object[]{this.getDefaultDeclaration(), this.getDefaultScript()});
			config.registerDependencyCondition(new SimpleCondition(this, PARAMETER_EDITABLE, Boolean.toString(true), false));
			types.add(config);
		}
		// Declared parameters come last, after the fixed and environment parameters.
		types.addAll(EnvironmentTools.getParameterTypes(this));
		types.addAll(dynamicParameterTypes);

		return types;
	}

	@Override
	public Parameters getParameters() {
		Parameters parameters = super.getParameters();

		// register the observer only once per parameters instance
		if (!parametersInitialized) {
			// parametersInitialized prevents repeated calls from adding the same observer again.
			parameters.addObserver(this::onSetParameter, false);
			parametersInitialized = true;
		}

		return parameters;
	}

	@Override
	public void setParameters(final Parameters parameters) {
		// The old instance is fetched before the swap so it can be compared with the new one; this
		// call may itself register the observer on the old instance.
		Parameters old = getParameters();
		super.setParameters(parameters);

		// register the observer on a newly assigned parameters instance
		if (parameters != old) {
			parameters.addObserver(this::onSetParameter, false);
			parametersInitialized = true;
		}
	}

	/**
	 * Only edits to the operator configuration trigger a reload. Immutable operators ignore them,
	 * since their declaration cannot change.
	 */
	private void onSetParameter(Observable<String> ignored, String key) {
		if (!this.immutable && PARAMETER_OPERATOR.equals(key)) {
			tryReloadDeclaration();
		}
	}

	/**
	 * Extract the script defined in this operators definition parameter.
	 *
	 * @return the operator script
	 * @throws UndefinedParameterError note immutable operators should never throw the exception, unless by implementation error
	 */
	protected String getScript() throws UndefinedParameterError {
		if (this.immutable) {
			return this.immutableDefinition;
		}
		String configuration = getParameter(PARAMETER_OPERATOR);
		return ParameterTypeOperator.decode(configuration).getSecond();
	}

	/**
	 * Parse the declaration from this operators declaration parameter.
	 *
	 * @throws InvalidDeclarationException
	 * 	when parsing the declaration fails
	 */
	synchronized protected void reloadDeclaration() throws IOException, UndefinedParameterError {
		// These are cleared first, so a declaration that fails to parse leaves the operator with
		// no declaration and no declared parameters, rather than keeping the previous ones.
		this.declaration = null;
		dynamicParameterTypes = Collections.emptyList();

		try {
			String json;
			if (this.immutable) {
				json = this.immutableDeclaration;
			} else {
				String config = getParameters().getParameter(PARAMETER_OPERATOR);
				json = ParameterTypeOperator.decode(config).getFirst();
			}
			if (!INVALID_DEFINITIONS.contains(json)) {
				OperatorDeclaration operator = ConfigurationTools.readOperatorDeclaration(json);
				this.declaration = operator;
				List<DynamicParameter> parameters = operator.getParameters();
				if (parameters != null) {
					this.dynamicParameterTypes = parameters.stream()
							.map(this::createParameterType)
							.collect(Collectors.toList());
				}
			}
		} finally {
			// refresh parameter types
			Set<String> keys = getParameters().getKeys();
			// This runs even when parsing throws. Every key outside STATIC_PARAMETERS is removed
			// from the key set, then the current types are registered again, so parameters of an
			// earlier declaration do not persist.
			Set<String> dynamicKeys = new HashSet<>(keys);
			dynamicKeys.removeAll(STATIC_PARAMETERS);
			keys.removeAll(dynamicKeys);
			List<ParameterType> types = this.getParameterTypes();
			types.forEach(getParameters()::addParameterType);

			if (this.managePorts) {
				// refresh inputs
				List<DynamicPort> inputDeclaration = getInputDeclaration();
				InputPorts inputs = getInputPorts();
				List<String> inputNames = inputs.getAllPorts().stream().skip(nStaticInputs).map(Port::getName).collect(Collectors.toList());
				// Ports are rebuilt only when a name, the order or a type differs; otherwise the
				// existing ports are kept as they are. Without a declaration the expected list is
				// empty, so every managed port is removed.
				if (portsDiffer(inputDeclaration, inputNames, getInputTypes())) {
					inputs.getAllPorts().stream().skip(nStaticInputs).forEach(inputs::removePort);
					inputDeclaration.forEach(port -> {
						InputPort input = inputs.createPort(port.getName());
						// Unknown or missing type names require only an IOObject.
						MetaData meta = new MetaData(PORT_TYPES.getOrDefault(port.getType(), IOObject.class));
						input.addPrecondition(new SimplePrecondition(input, meta, true));
					});
				}

				// refresh outputs
				List<DynamicPort> outputDeclaration = getOutputDeclaration();
				OutputPorts outputs = getOutputPorts();
				List<String> outputNames = outputs.getAllPorts().stream().skip(nStaticOutputs).map(Port::getName).collect(Collectors.toList());
				if (portsDiffer(outputDeclaration, outputNames, getOutputTypes())) {
					outputs.getAllPorts().stream().skip(nStaticOutputs).forEach(outputs::removePort);
					outputDeclaration.forEach(port -> {
						OutputPort output = outputs.createPort(port.getName());
						this.getTransformer().addGenerationRule(output, PORT_TYPES.getOrDefault(port.getType(), IOObject.class));
					});
				}
			}
		}
	}

	/**
	 * Ports are compared position by position, so the same names in another order count as
	 * different. A port with no recorded type gets null from types and therefore differs.
	 */
	private boolean portsDiffer(List<DynamicPort> declarations, List<String> names, Map<String, Class<? extends IOObject>> types) {
		if (declarations.size() != names.size()) {
			return true;
		}

		for (int i = 0; i < declarations.size(); i++) {
			DynamicPort portDeclaration = declarations.get(i);
			String name = names.get(i);
			if (!portDeclaration.getName().equals(name)) {
				return true;
			}
			// This uses the same fallback as port creation, so an unknown type name does not
			// trigger a rebuild on every reload.
			Class<? extends IOObject> type = PORT_TYPES.getOrDefault(portDeclaration.getType(), IOObject.class);
			if (type != types.get(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * If a port has several preconditions with metadata, the last one wins.
	 */
	private Map<String, Class<? extends IOObject>> getInputTypes() {
		Map<String, Class<? extends IOObject>> types = new HashMap<>();
		for (InputPort port : getInputPorts().getAllPorts()) {
			for (Precondition condition : port.getAllPreconditions()) {
				MetaData meta = condition.getExpectedMetaData();
				if (meta != null) {
					types.put(port.getName(), meta.getObjectClass());
				}
			}
		}
		return types;
	}

	/**
	 * Only GenerateNewMDRule rules are read, which is the kind of rule reloadDeclaration adds for
	 * output ports.
	 */
	private Map<String, Class<? extends IOObject>> getOutputTypes() {
		Map<String, Class<? extends IOObject>> types = new HashMap<>();
		for (MDTransformationRule rule : this.getTransformer().getRules()) {
			if (rule instanceof GenerateNewMDRule) {
				GenerateNewMDRule generationRule = (GenerateNewMDRule) rule;
				String name = generationRule.getOutputPort().getName();
				MetaData meta = generationRule.getUnmodifiedMetaData();
				types.put(name, meta.getObjectClass());
			}
		}
		return types;
	}

	private List<DynamicPort> getInputDeclaration() {
		if (this.declaration == null) {
			return Collections.emptyList();
		}
		List<DynamicPort> names = this.declaration.getInputs();
		return names == null ? Collections.emptyList() : names;
	}

	private List<DynamicPort> getOutputDeclaration() {
		if (this.declaration == null) {
			return Collections.emptyList();
		}
		List<DynamicPort> names = this.declaration.getOutputs();
		return names == null ? Collections.emptyList() : names;
	}

	/**
	 * Attempt to reload the declarations, logging any issues and the nature of any validation errors.
	 */
	protected void tryReloadDeclaration() {
		// Errors are only logged here, and the operator is left without a declaration.
		try {
			reloadDeclaration();
		} catch (InvalidDeclarationException e) {
			LogService.getRoot().log(Level.SEVERE, "Failed to parse declaration: {0}", e.getMessage());
		} catch (JsonProcessingException e) {
			JsonLocation location = e.getLocation();
			if (location == null) {
				LogService.getRoot().log(Level.SEVERE, "Failed to parse declaration: Invalid JSON.", e);
			} else {
				LogService.getRoot().log(Level.SEVERE, "Failed to parse declaration: Unexpected symbol at line {0} column {1}.", new Object[]{location.getLineNr(), location.getColumnNr()});
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.SEVERE, "Failed to parse declaration: Invalid JSON.", e);
		} catch (UndefinedParameterError e) {
			LogService.getRoot().log(Level.SEVERE, "Failed to look up operator configuration.", e);
		}
	}

	private ParameterType createParameterType(DynamicParameter parameter) {
		String name = parameter.getName();
		Object value = parameter.getValue();
		String description = parameter.getDescription() == null ? "" : parameter.getDescription();
		// A missing type, and any unrecognised type name, produces a string parameter.
		String parameterType = parameter.getType() == null ? "string" : parameter.getType();
		ParameterType type;
		switch (parameterType) {
			case "boolean":
				type = new ParameterTypeBoolean(name, description, value instanceof Boolean ? (boolean) value : false);
				break;
			case "integer":
				// This allows the full int range. A fractional default is truncated by intValue,
				// e.g. 2.7 becomes 2.
				type = new ParameterTypeInt(name, description, Integer.MIN_VALUE, Integer.MAX_VALUE);
				if (value instanceof Number) {
					type.setDefaultValue(((Number) value).intValue());
				}
				break;
			case "real":
				type = new ParameterTypeDouble(name, description, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
				if (value instanceof Number) {
					type.setDefaultValue(((Number) value).doubleValue());
				}
				break;
			case "category":
				String[] categories = parameter.getCategories().toArray(new String[0]);
				// Without a value the first category is the default. A value is matched by its
				// string form, e.g. 3 matches the category "3".
				int defaultValue = 0;
				if (value != null) {
					defaultValue = parameter.getCategories().indexOf(value.toString());
				}
				type = new ParameterTypeCategory(name, description, categories, defaultValue);
				break;
			case "string":
			default:
				type = new ParameterTypeString(name, description);
				if (value != null) {
					type.setDefaultValue(value.toString());
				}
				break;
		}
		type.setOptional(parameter.isOptional());
		type.setExpert(parameter.isAdvanced());
		return type;
	}

	/**
	 * Compile the current parameter values into JSON to pass to the Python process.
	 *
	 * @return the serialized parameters
	 * @throws OperatorException
	 * 	when serialization goes wrong
	 */
	protected byte[] compileParametersAsJson(ParameterKeyValue... additional) throws OperatorException {
		// Every key except STATIC_PARAMETERS is sent. Each value is read as a string and converted
		// by its parameter type, e.g. {"n": 3, "ratio": 0.5, "flag": true, "mode": "fast"};
		// category and string values stay strings.
		List<String> keys = new ArrayList<>(getParameters().getKeys());
		keys.removeAll(STATIC_PARAMETERS);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (JsonGenerator generator = JSON.createGenerator(out)) {
			generator.writeStartObject();
			for (String key : keys) {
				String value = this.getParameterAsString(key);
				// Unset values are written as JSON null rather than being dropped.
				if (value == null) {
					generator.writeNullField(key);
					continue;
				}
				ParameterType type = getParameterType(key);
				if (type instanceof ParameterTypeBoolean) {
					generator.writeBooleanField(key, Boolean.parseBoolean(value));
				} else if (type instanceof ParameterTypeInt) {
					generator.writeNumberField(key, Integer.parseInt(value));
				} else if (type instanceof ParameterTypeDouble) {
					generator.writeNumberField(key, Double.parseDouble(value));
				} else {
					generator.writeStringField(key, value);
				}
			}
			for (ParameterKeyValue pair : additional) {
				generator.writeStringField(pair.key, pair.value);
			}
			generator.writeEndObject();
		} catch (IOException | NumberFormatException e) {
			throw new OperatorException("Failed to compile parameters as JSON.", e);
		}
		// This is read after the try block, because closing the generator flushes its buffer into
		// out.
		return out.toByteArray();
	}

	/**
	 * Loads the input data, converts IOTables into an ExampleSet view and validates that every other input type is accepted by the runner.
	 *
	 * @param scriptRunner
	 * 		script runner as reference to check which types are allowed
	 * @return list of loaded and checked Data
	 * @throws UserError
	 * 		when loading an input failed or the type is not accepted
	 */
	protected List<IOObject> checkInputTypes(ScriptRunner scriptRunner) throws UserError {
		List<Class<? extends IOObject>> supportedTypes = scriptRunner.getSupportedTypes();
		InputPorts inputs = getInputPorts();
		int nInputs = inputs.getNumberOfPorts();
		List<IOObject> objects = new ArrayList<>(nInputs);
		for (int i = 0; i < nInputs; i++) {
			InputPort port = inputs.getPortByIndex(i);
			objects.add(port.getData(IOObject.class));
		}

		// objects follows port order, so the index also identifies the offending port in the error
		// message.
		for (int index = 0; index < objects.size(); index++) {
			IOObject input = objects.get(index);

			// IOTables are turned into example set views without being checked against the
			// supported types.
			if (input instanceof IOTable) {
				// convert IOTables to view example set here
				objects.set(index, TableViewingTools.getView((IOTable) input));
			} else {
				// verify Data is okay with runner, if not, "complain" about it
				boolean contained = false;
				for (Class<? extends IOObject> type : supportedTypes) {
					if (type.isInstance(input)) {
						contained = true;
						break;
					}
				}
				if (!contained) {
					throw new UserError(this, "python_scripting.wrong_input",
							RendererService.getName(input.getClass()), this.getInputPorts().getPortNames()[index]);
				}
			}
		}

		return objects;
	}

	/**
	 * Checks that every example set among the objects holds examples.
	 *
	 * @throws UserError
	 * 		for an empty example set
	 */
	protected void checkExampleSet(List<IOObject> objects) throws UserError {
		for (IOObject object : objects) {
			if (object instanceof ExampleSet) {
				Tools.isNonEmpty((ExampleSet) object);
			}
		}
	}

	/**
	 * Copies this operator's Python environment into the model, so that applying it runs in the same environment.
	 */
	protected void setWrapper(EnvironmentReference wrapper) throws UndefinedParameterError {
		boolean defaultPython = getParameterAsBoolean(EnvironmentTools.PARAMETER_USE_DEFAULT_PYTHON);
		wrapper.setDefaultPython(defaultPython);
		if (!defaultPython) {
			String manager = getParameterAsString(EnvironmentTools.PARAMETER_PACKAGE_MANAGER);
			wrapper.setPackageManager(manager);
			wrapper.setEnvironment(getParameterAsString(EnvironmentTools.environmentKey(manager)));
		}
	}

	/**
	 * Get the current declaration.
	 *
	 * @return the current declaration, or {@code null} if declaration is initial or failed to load
	 */
	public OperatorDeclaration getDeclaration() {
		return this.declaration;
	}
}
