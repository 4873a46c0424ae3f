package com.solrevex.extension.datastructure.operator.data_module;

import com.solrevex.SolreVex;
import com.solrevex.SolreVex.ExecutionMode;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.data_requirement.SchemaOntology.DataType;
import com.solrevex.extension.datastructure.data_requirement.SchemaOntology.MissingsPolicy;
import com.solrevex.extension.datastructure.data_requirement.SchemaOntology.ReplaceMethod;
import com.solrevex.extension.datastructure.data_requirement.schema.AttributeProperties;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchema;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetMetaDataSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.schema.rmschema.ExampleSetSchemaBuilder;
import com.solrevex.extension.datastructure.data_requirement.statistics.Statistics;
import com.solrevex.extension.datastructure.dataassistant.StartDataAssistantBrowserAction;
import com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks.WrongTypeCheck;
import com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks.WrongTypeCheck.DatePattern;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaIOObject;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaMetaData;
import com.solrevex.extension.datastructure.ioobjects.ProblemContextIOObject;
import com.solrevex.extension.datastructure.ioobjects.ProblemContextMetaData;
import com.solrevex.extension.datastructure.problemcontext.ProblemContext;
import com.solrevex.extension.datastructure.problemcontext.SchemaAdjustmentContainer;
import com.solrevex.extension.timeseries.operator.transformation.ReplaceMissingValuesOperator;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.ProcessPanel;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererController;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;
import com.solrevex.gui.tools.ProcessGUITools;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.AbstractExampleSetProcessing;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.operator.preprocessing.filter.AbstractDateDataProcessing;
import com.solrevex.operator.preprocessing.filter.AbstractFilteredDataProcessing;
import com.solrevex.operator.preprocessing.filter.ChangeAttributeName;
import com.solrevex.operator.preprocessing.filter.ChangeAttributeRole;
import com.solrevex.operator.preprocessing.filter.Date2Nominal;
import com.solrevex.operator.preprocessing.filter.Date2Numerical;
import com.solrevex.operator.preprocessing.filter.MissingValueReplenishment;
import com.solrevex.operator.preprocessing.filter.Nominal2Date;
import com.solrevex.operator.preprocessing.filter.NominalNumbers2Numerical;
import com.solrevex.operator.preprocessing.filter.NumericToPolynominal;
import com.solrevex.operator.preprocessing.filter.Numerical2Date;
import com.solrevex.operator.preprocessing.filter.Numerical2Real;
import com.solrevex.operator.preprocessing.filter.Real2Integer;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.OperatorService;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.math3.util.Pair;

/**
 * Adjusts the provided {@link ExampleSet} to match the schema. This implies changing roles,
 * adjusting types, replacing missings (if the missing policy is set to REPLACE) and potentially
 * renaming the attributes.
 *
 */
public class AdjustDataToSchemaOperator extends OperatorChain {

	// container holding schema adjustment metadata
	private final SchemaAdjustmentContainer adjustmentContainer = new SchemaAdjustmentContainer();

	// button parameters
	public static final String PARAMETER_BUTTON_OPEN_DATA_ASSISTANT = "open_data_assistant";
	public static final String I18N_KEY_OPEN_DATA_ASSISTANT = "data_structure.open_data_assistant";
	public static final String PARAMETER_BUTTON_UPDATE_PROCESS = "update_subprocess";
	public static final String I18N_KEY_UPDATE_PROCESS = "data_structure.update_subprocess";

	// mapping parameter
	public static final String PARAMETER_MAPPING = "mapping";
	public static final String PARAMETER_AUTO_UPDATE = "update_subprocess_on_run";

	// port names
	public static final String USER_DATA_PORT_NAME = "example set";
	public static final String SCHEMA_DATA_PORT_NAME = "schema";
	public static final String CONTEXT_DATA_PORT_NAME = "context";

	// roles
	public static final String ATTRIBUTE_ROLE_REGULAR_NAME = "regular";

	// other constants
	public static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd hh:mm:ss aaa z";

	// port definitions
	private final InputPort userDataInputPort = getInputPorts().createPort(USER_DATA_PORT_NAME, ExampleSet.class);
	private final InputPort schemaInputPort = getInputPorts().createPort(SCHEMA_DATA_PORT_NAME, DataSchemaIOObject.class);
	/**
	 * No type restriction applies; only a ProblemContextIOObject or its meta data is read from
	 * this port.
	 */
	private final InputPort contextInputPort = getInputPorts().createPort(CONTEXT_DATA_PORT_NAME);

	private final OutputPort innerUserDataOutputPort = getSubprocess(0).getInnerSources().createPort(USER_DATA_PORT_NAME);
	private final InputPort innerAdjustedInputPort = getSubprocess(0).getInnerSinks().createPort(USER_DATA_PORT_NAME, ExampleSet.class);

	private final OutputPort adjustedOutputPort = getOutputPorts().createPort(USER_DATA_PORT_NAME);
	private final OutputPort schemaOutputPort = getOutputPorts().createPort(SCHEMA_DATA_PORT_NAME);
	private final OutputPort contextOutputPort = getOutputPorts().createPort(CONTEXT_DATA_PORT_NAME);

	// mapping parameter and operator definition
	private Pair<Operator, String> mainMappingParameter = new Pair<>(this, PARAMETER_MAPPING);

	// operator classes for type conversions, keyed by (user data type, schema type);
	// null means no conversion is needed
	private static final Map<Pair<DataType, DataType>, Class<? extends AbstractDataProcessing>> typeConversionOperatorMap = new LinkedHashMap<>();

	static {

		// The existing comment covers null values; a type pair missing from this map also comes
		// back as null from get and likewise skips conversion.
		typeConversionOperatorMap.put(new Pair<>(DataType.INTEGER, DataType.INTEGER), null);
		typeConversionOperatorMap.put(new Pair<>(DataType.INTEGER, DataType.REAL), Numerical2Real.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.INTEGER, DataType.NOMINAL), NumericToPolynominal.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.INTEGER, DataType.DATE_TIME), Numerical2Date.class);

		typeConversionOperatorMap.put(new Pair<>(DataType.REAL, DataType.INTEGER), Real2Integer.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.REAL, DataType.REAL), null);
		typeConversionOperatorMap.put(new Pair<>(DataType.REAL, DataType.NOMINAL), NumericToPolynominal.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.REAL, DataType.DATE_TIME), Numerical2Date.class);

		typeConversionOperatorMap.put(new Pair<>(DataType.NOMINAL, DataType.INTEGER), NominalNumbers2Numerical.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.NOMINAL, DataType.REAL), NominalNumbers2Numerical.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.NOMINAL, DataType.NOMINAL), null);
		typeConversionOperatorMap.put(new Pair<>(DataType.NOMINAL, DataType.DATE_TIME), Nominal2Date.class);

		typeConversionOperatorMap.put(new Pair<>(DataType.DATE_TIME, DataType.INTEGER), Date2Numerical.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.DATE_TIME, DataType.REAL), Date2Numerical.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.DATE_TIME, DataType.NOMINAL), Date2Nominal.class);
		typeConversionOperatorMap.put(new Pair<>(DataType.DATE_TIME, DataType.DATE_TIME), null);
	}

	private final ResourceAction action = new ResourceAction(I18N_KEY_UPDATE_PROCESS) {

		private static final long serialVersionUID = -1243790237342363966L;

		@Override
		public void actionPerformed(final ActionEvent event) {
			AdjustDataToSchemaOperator operator = AdjustDataToSchemaOperator.this;
			try {
				operator.updateProcessAction();
			} catch (UserSetupError e) {
				// The setup error is recorded on the operator and also shown to the user, because
				// a button action has no caller to pass it up to.
				operator.addError(e.getSetupError());
				ProcessGUITools.displayProcessSetupError(e.getSetupError());
			}
		}
	};

	/**
	 * Creates the operator.
	 *
	 * @param description
	 * 		operator description
	 */
	public AdjustDataToSchemaOperator(final OperatorDescription description) {
		super(description, "Adjustment");

		// registers input transformation rules
		getTransformer().addPassThroughRule(schemaInputPort, schemaOutputPort);

		// Running this on meta data lets the context output show the current mapping before the
		// process runs.
		getTransformer().addRule(() -> {
			ProblemContext context = updateContextAndContainer(true, getDataSchemaFromPort(userDataInputPort),
					getDataSchemaFromPort(schemaInputPort));

			contextOutputPort.deliverMD(new ProblemContextMetaData(context));
		});

		// The inner source needs the user data meta data before the subprocess rule runs, which is
		// why these rules are added in this order.
		getTransformer().addPassThroughRule(userDataInputPort, innerUserDataOutputPort);
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));

		getTransformer().addPassThroughRule(innerAdjustedInputPort, adjustedOutputPort);
	}

	/**
	 * Reads or creates the problem context and updates the container with the given user data
	 * schema and schema.
	 */
	private ProblemContext updateContextAndContainer(boolean isMetaData, DataSchema userData, DataSchema schema) {
		// read problem context from meta data or ioobject
		ProblemContext context = new ProblemContext();
		// On the meta data path, a context port that is not connected gives no
		// ProblemContextMetaData, and a fresh empty context is used.
		if(isMetaData){
			MetaData mdContext = contextInputPort.getMetaData();
			if(mdContext instanceof ProblemContextMetaData){
				context = ((ProblemContextMetaData) mdContext).getProblemContext();
			}
		} else if (contextInputPort.isConnected()) {
			// Anything other than a ProblemContextIOObject on the untyped context port is ignored,
			// and an empty context is used instead.
			IOObject object = contextInputPort.getRawData();
			if (object instanceof ProblemContextIOObject) {
				context = ((ProblemContextIOObject) object).getProblemContext();
			}
		}

		updateMappingFromParameter();
		// A null schema, for example from an unconnected port, keeps the container's previous
		// value.
		if (userData != null) {
			adjustmentContainer.updateUserDataSchema(userData);
		}

		if (schema != null) {
			adjustmentContainer.updateUseCaseSchema(schema);
		}

		// The container is stored under this operator's current name, so renaming the operator
		// stores it under a new key.
		context.addOrUpdate(getName(), adjustmentContainer);
		return context;
	}

	/**
	 * Reads the mapping from the main mapping parameter into the container.
	 */
	private void updateMappingFromParameter() {
		// This starts out empty rather than null, so an undefined parameter is still parsed below.
		// Only a null returned by the getter leaves the container's mapping untouched.
		String parameterMappingString = "";
		try {
			parameterMappingString = getMainMappingParameterValues();
		} catch (UndefinedParameterError undefinedParameterError) {
			if (getLogger() != null) {
				getLogger().info("Could not retrieve mapping from parameter: " + undefinedParameterError.getLocalizedMessage());
			}
		}


		if (parameterMappingString != null) {
			Map<String, List<String>> parameterMapping = new LinkedHashMap<>();
			// Every value is split on "|", the same separator setDataSchemaMapping joins with.
			// StringUtils.split drops empty tokens, so an empty value becomes an empty list, and a
			// user attribute name that contains "|" would be split apart.
			ParameterTypeList.transformString2List(parameterMappingString).forEach(entry -> parameterMapping.put(
					entry[0],
					Arrays.asList(StringUtils.split(entry[1], "|"))));
			adjustmentContainer.setDataSchemaMapping(parameterMapping);
		}
	}

	public static DataSchema getDataSchemaFromPort(InputPort inputPort) {
		MetaData metaData = inputPort.getMetaData();
		if (metaData instanceof ExampleSetMetaData) {
			ExampleSetMetaData userDataEMD = (ExampleSetMetaData) metaData;
			return new ExampleSetMetaDataSchemaBuilder(userDataEMD).build();
		} else if (metaData instanceof DataSchemaMetaData) {
			DataSchemaMetaData schemaMD = (DataSchemaMetaData) metaData;
			return schemaMD.getSchema();
		}
		// Any other meta data, including none at all, yields null.
		return null;
	}

	@Override
	public void doWork() throws OperatorException {
        // read inputs
        ExampleSet inputData = userDataInputPort.getData(ExampleSet.class);
        DataSchemaIOObject schemaIOObject = schemaInputPort.getData(DataSchemaIOObject.class);

        // In doWork the user schema is built from the actual data, while the button and the meta
        // data rule build it from port meta data.
        ProblemContext context =
                updateContextAndContainer(false, new ExampleSetSchemaBuilder(inputData).build(), schemaIOObject.getSchema());

        // if selected by user, update subprocess
        if (this.getParameterAsBoolean(PARAMETER_AUTO_UPDATE)) {

            try {
                updateMappingFromParameter();

                // do the actual modifications
                updateSubprocess(
                        getSubprocess(0),
                        adjustmentContainer.getDataSchemaMapping(),
                        new ExampleSetSchemaBuilder(inputData).build(),
                        schemaIOObject.getSchema());
            } catch (OperatorCreationException e) {
                // The creation failure is wrapped so that it fails the run.
                throw new OperatorException("Could not create operator: " + e.getLocalizedMessage());
            }
        }

        // The inner source has to be delivered before super.doWork runs the subprocess, otherwise
        // the inner operators receive no data.
        contextOutputPort.deliver(new ProblemContextIOObject(context));
        schemaOutputPort.deliver(schemaIOObject);
        innerUserDataOutputPort.deliver(inputData);

        super.doWork();

        // deliver user data set after transformation
        adjustedOutputPort.deliver(innerAdjustedInputPort.getRawData());
    }

	/**
	 * Retrieves user data and schema, updates the mapping function. Throws a
	 * {@link UserSetupError} if no valid mapping can be determined.
	 */
    public void updateProcessAction() throws UserSetupError {
        try {
            // the event uses only meta data, no data!
            DataSchema userDataSchema = getDataSchemaFromPort(userDataInputPort);
            DataSchema schema = getDataSchemaFromPort(schemaInputPort);

            updateContextAndContainer(true, userDataSchema, schema);
            updateSubprocess(getSubprocess(0), adjustmentContainer.getDataSchemaMapping(), userDataSchema, schema);
        } catch (OperatorCreationException e) {
            // A failure to create an operator is only logged here; the subprocess may then be left
            // partly built.
            getRoot().getLogger().info(e.getMessage());
        }
    }

	/**
	 * Based on the user data and the schema, the required steps in the subprocess are created.
	 * Here, rename, set role, type adjustment and (if necessary) replace missings operators are
	 * applied.
	 *
	 * @param subprocess
	 * 		the subprocess to insert operators to
	 * @param mapping
	 * 		the mapping schema attribute name to user data names
	 * @param userDataSchema
	 * 		the schema of the user data
	 * @param schema
	 * 		the actual schema
	 * @throws OperatorCreationException
	 * 		if operators can not be created
	 * @throws UserSetupError
	 * 		if the mapping indicates required columns are missing
	 */
	public void updateSubprocess(ExecutionUnit subprocess, Map<String, List<String>> mapping, DataSchema userDataSchema, DataSchema schema) throws OperatorCreationException, UserSetupError {
		// remove existing inner operators
		for (Operator operator : this.getAllInnerOperators()) {
			// Every inner operator is dropped, including ones the user added by hand, so the
			// subprocess always ends up holding only the generated chain.
			operator.remove();
		}

		// maps the attribute properties from user data to the corresponding
		// attribute name used in the schema
		Map<AttributeProperties, Pair<String, AttributeProperties>> targetMapping = prepareTargetMapping(mapping, userDataSchema, schema);

		// Renaming runs first because the role, type and missing steps all address attributes by
		// their mapped schema name. Type conversion runs before missing replacement so the
		// replacement sees the target types.
		OutputPort previousOutputPort;

		// rename
		previousOutputPort = addRenameOperator(subprocess, innerUserDataOutputPort, targetMapping);

		// set role
		previousOutputPort = addSetRoleOperator(subprocess, previousOutputPort, targetMapping);

		// complete the subprocess by adding type conversion operator(s)
		previousOutputPort = addTypeConversionOperators(subprocess, previousOutputPort, targetMapping);

		// complete the subprocess by adding missing replacements
		previousOutputPort = addReplaceMissingsOperators(subprocess, previousOutputPort, targetMapping);

		// close the subprocess
		previousOutputPort.connectTo(innerAdjustedInputPort);

		fireUpdate();

		// if in UI, arrange operators in the process layout
		if (SolreVex.getExecutionMode() == ExecutionMode.UI && SolreVexGUI.getMainFrame() != null) {
			arrangeProcessLayout();
		}
	}

	/**
	 * @return the current SchemaAdjustmentContainer
	 */
	public SchemaAdjustmentContainer getAdjustmentContainer() {
		return adjustmentContainer;
	}

	/**
	 * Sets map of schema attribute name to list of user data attribute names.
	 *
	 * @param dataSchemaMapping
	 * 		the mapping written to the main mapping parameter
	 */
	public void setDataSchemaMapping(Map<String, List<String>> dataSchemaMapping) {
		// deliver to parameters
		List<String[]> parameterMappingList = new ArrayList<>();
		dataSchemaMapping.forEach((key, value) -> parameterMappingList.add(new String[]{key, String.join("|", value)}));

		// The mapping is written to whichever operator and key were registered as the main mapping
		// parameter, which need not be this operator.
		mainMappingParameter.getFirst().setParameter(
				mainMappingParameter.getSecond(),
				ParameterTypeList.transformList2String(parameterMappingList));
		// Only the operator that owns the parameter is notified.
		fireUpdate(mainMappingParameter.getFirst());
	}

	/**
	 * Current mapping schema attribute name to list of the names of user data attributes
	 *
	 * @return current mapping (schema attribute name to list of the names of user data attributes)
	 */
	public Map<String, List<String>> getCurrentMapping() {
		return adjustmentContainer.getDataSchemaMapping();
	}

	/**
	 * Used to inform the operator of which parameter links to the main mapping.
	 *
	 * @param operator
	 * 		the operator holding the main mapping parameter
	 * @param parameterKey
	 * 		the key of the main mapping parameter
	 */
	public void registerMainMappingParameter(Operator operator, String parameterKey) {
		// From now on, reads and writes of the mapping go through this operator and key instead of
		// this operator's own parameter.
		mainMappingParameter = new Pair<>(operator, parameterKey);
	}

	/**
	 * Returns the mapping parameter values
	 */
	public String getMainMappingParameterValues() throws UndefinedParameterError {
		return mainMappingParameter.getFirst().getParameterAsString(mainMappingParameter.getSecond());
	}

	/**
	 * Attempts to nicely layout the process. Should only be called from the UI
	 */
	private void arrangeProcessLayout() {
		ProcessPanel processPanel = SolreVexGUI.getMainFrame().getProcessPanel();
		ProcessRendererView view = processPanel.getProcessRenderer();

		// Nothing is arranged unless this operator is shown in the current process view.
		if (view.getProcessIndexOfOperator(this) < 0) {
			return;
		}

		ProcessRendererController controller = new ProcessRendererController(view, view.getModel());
		controller.autoFit();
		List<ExecutionUnit> allSubprocesses = new ArrayList<>();
		// Nested chains are collected recursively so that every level of the subprocess gets
		// arranged.
		addSubprocesses(allSubprocesses, this);

		controller.autoArrange(allSubprocesses);
	}

	/**
	 * maps the attribute properties from user data to the corresponding attribute name used in the
	 * schema
	 */
	private Map<AttributeProperties, Pair<String, AttributeProperties>> prepareTargetMapping(
			final Map<String, List<String>> mapping,
			final DataSchema userDataSchema,
			final DataSchema schema) throws UserSetupError {
		Map<AttributeProperties, Pair<String, AttributeProperties>> result = new LinkedHashMap<>();

		// for each schema attribute name (or prefix) the schema attribute properties are used to create attribute instances
		for (AttributeProperties schemaAttribute : schema.getAttributes()) {
			String schemaAttributeName = schemaAttribute.getName();
			List<String> userAttributeNames = mapping.get(schemaAttributeName);
			// A schema name that is absent from the mapping and one mapped to an empty list are
			// treated the same way: optional attributes are skipped, required ones fail.
			if (userAttributeNames == null || userAttributeNames.isEmpty()) {

				// if name (or prefix) of the schema attribute is not contained in the mapping
				// then throw user setup error, except if it is optional: then there might
				// be no user column
				if (!schemaAttribute.isOptional()) {
					ProcessSetupError error = new SimpleProcessSetupError(
							ProcessSetupError.Severity.ERROR,
							getPortOwner(),
							"data_structure_extension.data_module.adjustment_attribute_missing",
							schemaAttributeName);
					throw new UserSetupError(this, error);
				}
			} else {

				// if the schema attribute is part of a group then the user data attribute instances need to be created in each case
				if (schemaAttribute.isAttributeGroup()) {
					for (int i = 0; i < userAttributeNames.size(); i++) {
						// Group members get the schema name plus a 1-based index. For example,
						// group "sensor" mapped to ["a", "b"] yields "sensor1" and "sensor2". An
						// optional member that is skipped still uses up its index, so with the
						// second of three missing you get "sensor1" and "sensor3".
						String mappedName = schemaAttributeName + (i + 1);
						AttributeProperties userAttribute = userDataSchema.getAttribute(userAttributeNames.get(i));

						if (userAttribute == null) {

							// if the user data does not contain the attribute, throw a user
							// setup error unless it is optional
							if (!schemaAttribute.isOptional()) {
								ProcessSetupError error = new SimpleProcessSetupError(
										ProcessSetupError.Severity.ERROR,
										getPortOwner(),
										"data_structure_extension.data_module.adjustment_attribute_missing",
										userAttributeNames.get(i), schemaAttributeName);
								throw new UserSetupError(this, error);
							}
						} else {
							// The result is keyed by user attribute properties, so if one user
							// attribute is mapped under two schema names, only the later entry is
							// kept.
							result.put(userAttribute, new Pair<>(mappedName, schemaAttribute));
						}
					}
				} else {
					// This throws an unchecked exception rather than a UserSetupError, so the
					// update button's handler does not catch it.
					if (userAttributeNames.size() > 1) {
						throw new IllegalArgumentException("Provided mapping contains more than one"
								+ " user data attribute names for a schema attribute name which is not an attribute group.");
					}
					AttributeProperties userAttribute = userDataSchema.getAttribute(userAttributeNames.get(0));
					if (userAttribute == null) {
						if (schemaAttribute.isOptional()) {
							continue;
						}
						ProcessSetupError error = new SimpleProcessSetupError(
								ProcessSetupError.Severity.ERROR,
								getPortOwner(),
								"data_structure_extension.data_module.adjustment_attribute_missing",
								userAttributeNames.get(0), schemaAttributeName);
						throw new UserSetupError(this, error);
					}
					result.put(userAttribute, new Pair<>(schemaAttributeName, schemaAttribute));
				}
			}
		}

		return result;
	}

	private void addSubprocesses(List<ExecutionUnit> allSubprocesses, Operator operator) {
		if (operator instanceof OperatorChain) {
			OperatorChain operatorChain = (OperatorChain) operator;
			for (int i = 0; i < operatorChain.getNumberOfSubprocesses(); i++) {
				if (!allSubprocesses.contains(operatorChain.getSubprocess(i))) {
					allSubprocesses.add(operatorChain.getSubprocess(i));
				}
			}
			for (Operator innerOperator : operatorChain.getAllInnerOperators()) {
				addSubprocesses(allSubprocesses, innerOperator);
			}
		}
	}

	private OutputPort addRenameOperator(ExecutionUnit subprocess, OutputPort previousOutputPort, Map<AttributeProperties,
			Pair<String, AttributeProperties>> targetMapping) throws OperatorCreationException {
		// rename all the user data attributes to fit the corresponding schema labels
		Map<String, String> attributeNameMapping = new LinkedHashMap<>();
		// Keyed by the user name with the schema-side name as value, so the first entry becomes
		// old_name = key and new_name = value. For example, user "cust_no" mapped to schema "id"
		// sets old_name "cust_no" and new_name "id".
		targetMapping.forEach((userAttributeProp, pair) ->
				attributeNameMapping.put(userAttributeProp.getName(), pair.getFirst()));

		return addOperatorFromMapping(
				subprocess,
				previousOutputPort,
				ChangeAttributeName.class,
				attributeNameMapping,
				"old_name",
				"new_name",
				"rename_additional_attributes");
	}

	private OutputPort addSetRoleOperator(ExecutionUnit subprocess, OutputPort previousOutputPort, Map<AttributeProperties,
			Pair<String, AttributeProperties>> targetMapping) throws OperatorCreationException {
		// changing roles
		Map<String, String> mapping = new LinkedHashMap<>();

		for (Map.Entry<AttributeProperties, Pair<String, AttributeProperties>> entry : targetMapping.entrySet()) {
			AttributeProperties userDataAtt = entry.getKey();
			String mappedName = entry.getValue().getFirst();
			AttributeProperties schemaAtt = entry.getValue().getValue();

			// A missing role counts as regular on both sides, so two null roles need no change.
			String userDataRole = userDataAtt.getRole() != null ? userDataAtt.getRole() : ATTRIBUTE_ROLE_REGULAR_NAME;
			String schemaAttRole = schemaAtt.getRole() != null ? schemaAtt.getRole() : ATTRIBUTE_ROLE_REGULAR_NAME;

			// Only attributes whose role actually differs get an entry, which keeps the role
			// operator out when nothing changes.
			if (!userDataRole.equals(schemaAttRole)) {
				mapping.put(mappedName, schemaAttRole);
			}
		}

		return addOperatorFromMapping(
				subprocess,
				previousOutputPort,
				ChangeAttributeRole.class,
				mapping,
				"attribute_name",
				"target_role",
				"set_additional_roles");
	}

	private OutputPort addTypeConversionOperators(ExecutionUnit subprocess, OutputPort currentOutput, Map<AttributeProperties,
			Pair<String, AttributeProperties>> targetMapping) throws OperatorCreationException {
		// map attributes for type conversion to the conversion operator class, if distinct and not null
		Map<Class<? extends AbstractDataProcessing>, List<String>> operatorAttributesMap = new LinkedHashMap<>();

		for (Map.Entry<AttributeProperties, Pair<String, AttributeProperties>> entry : targetMapping.entrySet()) {
			AttributeProperties userDataAtt = entry.getKey();
			String mappedName = entry.getValue().getFirst();
			AttributeProperties schemaAtt = entry.getValue().getValue();

			// apply the conversion
			Class<? extends AbstractDataProcessing> operatorClass = typeConversionOperatorMap.get(new Pair<>(userDataAtt.getType(),
					schemaAtt.getType()));
			if (operatorClass != null) {

				// initiate target key for the mapping if not present yet
				if (!operatorAttributesMap.containsKey(operatorClass)) {
					operatorAttributesMap.put(operatorClass, new ArrayList<>());
				}
				operatorAttributesMap.get(operatorClass).add(mappedName);
			}
		}

		// now add conversion operators, depending on the type conversion rule
		List<AbstractDataProcessing> newOperators = new ArrayList<>();
		for (Map.Entry<Class<? extends AbstractDataProcessing>, List<String>> entry : operatorAttributesMap.entrySet()) {
			Class<? extends AbstractDataProcessing> operatorClass = entry.getKey();
			List<String> attNames = entry.getValue();

			// Only filtered and date processing classes produce operators; a mapped class of any
			// other kind is passed over silently.
			if (AbstractFilteredDataProcessing.class.isAssignableFrom(operatorClass)) {
				newOperators.add(createSubsetOperator(operatorClass, attNames));
			} else if (AbstractDateDataProcessing.class.isAssignableFrom(operatorClass)) {
				// one operator per attribute
				for (String attName : attNames) {

					// Date operators take a single attribute_name, so each attribute gets its own
					// operator instead of one subset operator.
					newOperators.add(createDateProcessingOperator((Class<? extends AbstractDateDataProcessing>) operatorClass, attName,
							targetMapping));
				}
			}
		}

		for (AbstractDataProcessing operator : newOperators) {
			subprocess.addOperator(operator);
			currentOutput.connectTo(operator.getInputPorts().getPortByName("example set input"));
			currentOutput = operator.getOutputPorts().getPortByName("example set output");
		}

		return currentOutput;
	}

	private OutputPort addReplaceMissingsOperators(ExecutionUnit subprocess, OutputPort previousOutputPort, Map<AttributeProperties,
			Pair<String, AttributeProperties>> targetMapping) throws OperatorCreationException {
		Map<String, String> nonSeriesReplacements = new LinkedHashMap<>();
		Map<ReplaceMethod, List<String>> seriesReplacements = new LinkedHashMap<>();

		for (Map.Entry<AttributeProperties, Pair<String, AttributeProperties>> entry : targetMapping.entrySet()) {
			String mappedName = entry.getValue().getFirst();
			AttributeProperties schemaAtt = entry.getValue().getValue();

			// Attributes whose policy is anything other than REPLACE keep their missing values.
			if (schemaAtt.getMissingsPolicy().equals(MissingsPolicy.REPLACE)) {
				ReplaceMethod method = schemaAtt.getReplaceMethod();

				// Methods not listed here add no replacement for the attribute.
				switch (method) {
					case AVERAGE:
					case ZERO:
					case VALUE:
					case MAXIMUM:
					case MINIMUM:
						// Keyed by the mapped name with the method's parameter value as value.
						// setParameterList writes each entry as attribute then method into
						// "columns".
						nonSeriesReplacements.put(mappedName, method.getParameterValue());
						break;
					case SERIES_LINEAR_INTERPOLATION:
					case SERIES_NEXT:
					case SERIES_PREVIOUS:
						if (!seriesReplacements.containsKey(method)) {
							seriesReplacements.put(method, new ArrayList<>());
						}
						seriesReplacements.get(method).add(mappedName);
						break;
				}
			}
		}

		// Insertion order is kept, so the non-series operator comes first in the chain, followed
		// by the series operators in the order their methods were first seen.
		Map<Operator, Pair<InputPort, OutputPort>> newOperators = new LinkedHashMap<>();

		// prepare operators for non-series replacement
		if (!nonSeriesReplacements.isEmpty()) {
			// A single replenishment operator covers every non-series replacement, with each
			// attribute's method given through the "columns" list.
			Operator operator = createSubsetOperator(MissingValueReplenishment.class, nonSeriesReplacements.keySet());
			setParameterList(
					operator,
					nonSeriesReplacements,
					null, null,
					"columns");
			newOperators.put(operator,
					new Pair<>(operator.getInputPorts().getPortByName("example set input"),
							operator.getOutputPorts().getPortByName("example set output")));
		}

		// prepare for series operator for each replacement method
		for (Map.Entry<ReplaceMethod, List<String>> entry : seriesReplacements.entrySet()) {
			// There is one series operator per method, and that method is applied whether the
			// attribute is numerical, nominal or date-time.
			Operator operator = createSubsetOperator(ReplaceMissingValuesOperator.class, entry.getValue());
			operator.setParameter("replace_type_numerical", entry.getKey().getParameterValue());
			operator.setParameter("replace_type_nominal", entry.getKey().getParameterValue());
			operator.setParameter("replace_type_date_time", entry.getKey().getParameterValue());
			operator.setParameter("ensure_finite_values", Boolean.TRUE.toString());
			newOperators.put(operator,
					new Pair<>(operator.getInputPorts().getPortByName("example set"),
							operator.getOutputPorts().getPortByName("example set")));
		}

		// chain operators
		for (Map.Entry<Operator, Pair<InputPort, OutputPort>> entry : newOperators.entrySet()) {
			subprocess.addOperator(entry.getKey());
			previousOutputPort.connectTo(entry.getValue().getFirst());
			previousOutputPort = entry.getValue().getSecond();
		}

		return previousOutputPort;
	}

	private OutputPort addOperatorFromMapping(ExecutionUnit subprocess, OutputPort previousOutputPort, Class<? extends AbstractExampleSetProcessing> operatorClass,
											  Map<String, String> mapping, final String firstParam, final String secondParam, final String listParam) throws OperatorCreationException {
		// With nothing to map, no operator is added and the incoming port is returned, so the
		// chain continues unchanged.
		if (mapping.isEmpty()) {
			return previousOutputPort;
		}
		AbstractExampleSetProcessing operator = OperatorService.createOperator(operatorClass);
		setParameterList(
				operator,
				mapping,
				firstParam, secondParam,
				listParam);

		subprocess.addOperator(operator);
		previousOutputPort.connectTo(operator.getInputPorts().getPortByName("example set input"));
		return operator.getOutputPorts().getPortByName("example set output");
	}

	private static void setParameterList(Operator operator, Map<String, String> mapping, final String firstParam, final String secondParam, final String listParam) {
		List<String> listParameterValuePairs = new ArrayList<>();

		// When both single parameters are given, the first map entry fills them and only the rest
		// go to the list. Passing null for either (as missing replacement does) sends every entry
		// to the list.
		boolean first = (firstParam != null && secondParam != null);
		for (Map.Entry<String, String> entry : mapping.entrySet()) {
			if (first) {
				operator.setParameter(firstParam, entry.getKey());
				operator.setParameter(secondParam, entry.getValue());
				first = false;
			} else {
				// Every entry after the first goes into the list parameter with the map's key
				// before its value. For the rename map (old name to new name) this gives "old",
				// separator, "new"; for the role map it gives attribute name, separator, role; for
				// missing replacement it gives attribute name, separator, replacement method.
				listParameterValuePairs.add(entry.getKey() + '\u241D' + entry.getValue());
			}
		}

		if (!listParameterValuePairs.isEmpty()) {
			operator.setParameter(listParam, StringUtils.join(listParameterValuePairs, '\u241E'));
		}
	}

	/**
	 * Creates a date processing operator according to the schema properties mapped to attName.
	 */
	private AbstractDateDataProcessing createDateProcessingOperator(Class<? extends AbstractDateDataProcessing> operatorClass,
																	 String attName,
																	 Map<AttributeProperties, Pair<String, AttributeProperties>> targetMapping) throws OperatorCreationException {

		AbstractDateDataProcessing operator = OperatorService.createOperator(operatorClass);
		String parameterKey = "attribute_name";

		if (Date2Numerical.class.equals(operatorClass)) {
			// Date2Numerical has its first relative-to option set before its attribute is
			// assigned.
			operator.setParameter(AbstractDateDataProcessing.PARAMETERS_RELATIVE_TO[0], String.valueOf(1));
		} else if (Numerical2Date.class.equals(operatorClass)) {
			// nothing to set
		} else {

			// This looks up the mapping entry for the converted attribute by its mapped name,
			// because the date format is guessed from that entry's statistics.
			Map.Entry<AttributeProperties, Pair<String, AttributeProperties>> resultEntry = targetMapping.entrySet().stream()
					.filter(entry -> attName.equals(entry.getValue().getKey()))
					.findAny()
					.orElse(null);

			String format = DEFAULT_DATE_FORMAT_PATTERN;
			AttributeProperties attProp = null;

			// When formatting dates as text the schema attribute's values decide the pattern, and
			// when parsing text the user attribute's values decide it. If no entry is found, the
			// default pattern applies.
			if (Date2Nominal.class.equals(operatorClass)) {
				// date to nominal uses the properties of the schema attribute
				if (resultEntry != null) {
					attProp = resultEntry.getValue().getValue();
				}
			} else if (Nominal2Date.class.equals(operatorClass)) {
				// nominal to date uses the properties of the user data attribute
				if (resultEntry != null) {
					attProp = resultEntry.getKey();
				}
			}

			if (attProp != null) {
				// The FREQUENCIES statistic feeds the format guess. If no format can be guessed,
				// the default pattern is kept.
				@SuppressWarnings("unchecked") LinkedHashMap<String, Double> frequencies = (LinkedHashMap<String, Double>) attProp.getStatistics().getStatistic(Statistics.StatisticType.FREQUENCIES);
				DatePattern guessedFormat = WrongTypeCheck.guessDateFormat(frequencies);
				format = guessedFormat != null ? guessedFormat.pattern : DEFAULT_DATE_FORMAT_PATTERN;

				// set date format type to estimated format if a nominal column is to be parsed
				if (guessedFormat != null && Nominal2Date.class.equals(operatorClass)) {
					// date_type is set only when parsing a nominal column and only when a guess
					// succeeded.
					operator.setParameter("date_type", String.valueOf(guessedFormat.type));
				}
			}

			operator.setParameter("date_format", format);
		}

		operator.setParameter(parameterKey, attName);
		return operator;
	}

	/**
	 * Creates a subset operator of class O and sets the parameters to restrict the example set to the given attribute names.
	 */
	@SuppressWarnings("unchecked")
	private <O extends Operator> O createSubsetOperator(final Class<? extends O> operatorClass, final Collection<String> attNames) throws OperatorCreationException {

		O operator = OperatorService.createOperator(operatorClass);
		operator.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[2]);
		// Attribute names are joined with "|" to form the selection list.
		operator.setParameter("attributes", StringUtils.join(attNames, "|"));
		// Roles have already been changed by the time this filter runs, so special attributes must
		// be included or attributes that just became special would be skipped.
		operator.setParameter("include_special_attributes", Boolean.TRUE.toString());
		return operator;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.solrevex.operator.Operator#getParameterTypes()
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> params = new ArrayList<>();

		// add button to start data assistant
		StartDataAssistantBrowserAction startBrowser =
				new StartDataAssistantBrowserAction(I18N_KEY_OPEN_DATA_ASSISTANT, this);
		ParameterTypeLinkButton button = new ParameterTypeLinkButton(
				PARAMETER_BUTTON_OPEN_DATA_ASSISTANT, "Starts a browser with the data assistant.", startBrowser);
		params.add(button);

		// mapping
		ParameterTypeList mappingParam = new ParameterTypeList(
				PARAMETER_MAPPING, "Defines the mapping between schema and input data",
				new ParameterTypeString("schema_attribute_name", "", true, false),
				new ParameterTypeString("user_data_attribute_names", "", true, false), false);
		params.add(mappingParam);

		// button to start process updater
		params.add(new ParameterTypeLinkButton(
				PARAMETER_BUTTON_UPDATE_PROCESS,
				"Update the subprocess by adding operators according to the context and data schema.",
				action));

		// parameter to decide on updating the subprocess
		params.add(new ParameterTypeBoolean(
				PARAMETER_AUTO_UPDATE,
				"If selected, the subprocess will be updated before the operator is executed. "
						+ "This will overwrite a configured subprocess.",
				false, true));

		return params;
	}

}
