package com.solrevex.extension.datastructure.operator.data_module.schemacreation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaBuilder;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaBuilderIOObject;
import com.solrevex.extension.datastructure.ioobjects.DataSchemaBuilderMetaData;
import com.solrevex.extension.datastructure.operator.data_module.ReferenceSetNotConnectedException;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Operator that adds information to a {@link DataSchemaBuilder}. The default value is added for those
 * {@link com.solrevex.example.Attribute}s that have been selected via the {@link AttributeSubsetSelector}.
 * Further values are taken from the parameter list or from the reference set and added to the {@link DataSchemaBuilder}.
 *
 * @param <T> The type of the values that should get assigned to certain attributes in the SolreVex schema
 */
public abstract class AbstractSchemaBuilderOperator<T> extends Operator {

	/**
	 * Defines where an operator should get information from
	 */
	public enum SchemaInformationSelection {
		/**
		 * The display texts, not the constant names, are stored as the parameter value, and they
		 * are what get(String) matches against.
		 */
		PARAMETER_LIST("from parameter list"),
		REFERENCE_SET("from reference set");

		private final String text;

		SchemaInformationSelection(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * Generates a SchemaInformationSelection from a Text.
		 *
		 * @param text
		 * 		The text which should be converted to a SchemaInformationSelection.
		 * @return the corresponding SchemaInformationSelection
		 */
		public static SchemaInformationSelection get(String text) {
			// Exact, case-sensitive match on the display text. A null or unknown text reaches the
			// exception, whose message lists the allowed texts.
			for (SchemaInformationSelection method : SchemaInformationSelection.values()){
				if(method.text.equals(text)){
					return method;
				}
			}
			throw new IllegalArgumentException("Provided text (" + text + ") does not match with a SchemaInformationSelection. Allowed texts are: " + Arrays.toString(SchemaInformationSelection.values()));
		}
	}

	/** input port of this operator which receives the data */
	protected final InputPort dataInputPort = getInputPorts().createPort("example set", ExampleSet.class);
	/** input port of this operator which receives the schema builder */
	protected final InputPort builderInputPort = getInputPorts().createPort("schema builder", DataSchemaBuilderIOObject.class);
	/** input port of this operator for the reference set */
	protected final InputPort referenceSetInputPort = getInputPorts().createPort("reference set");
	/** output port of this operator which delivers the data */
	protected final OutputPort dataOutputPort = getOutputPorts().createPort("example set");
	/** output port of this operator which delivers the schema builder */
	protected final OutputPort builderOutputPort = getOutputPorts().createPort("schema builder");
	/** output port of this operator which delivers the reference set */
	protected final OutputPort referenceSetOutputPort = getOutputPorts().createPort("reference set");
	/** used to select attributes to which the default value should be added */
	protected final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, dataInputPort);

	/* parameters */
	/** Parameter key for the default value parameter */
	public static final String PARAMETER_DEFAULT_VALUE = "default_value";
	/** Parameter key for selecting where the operator should take the information from */
	public static final String PARAMETER_SELECTION = "additional_values";
	/** Parameter key for the list with attributes and their additional values */
	public static final String PARAMETER_LIST = "additional_values_list";
	/**
	 * Key of the link button that runs updateAction to refill the additional values list from the
	 * input meta data.
	 */
	public static final String PARAMETER_BUTTON_UPDATE_LIST = "update_additional_values_list";
	/** Parameter key for name of the column in the reference set where the attribute names of the schema are stored */
	public static final String PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_ATTRIBUTES = "attribute_name_for_schema_attributes";
	/** Parameter key for name of the column in the reference set where the schema values are stored */
	public static final String PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_VALUES = "attribute_name_for_schema_values";
	public static final String I18N_KEY_UPDATE_PARAMETER_LIST = "data_structure.update_parameter_list";
	/**
	 * Backs the update button. It runs updateListParameter, which rewrites the list only when
	 * example set meta data is present.
	 */
	protected final ResourceAction updateAction
			= new ResourceAction(I18N_KEY_UPDATE_PARAMETER_LIST) {
		@Override
		public void actionPerformed(ActionEvent e) {
			updateListParameter();
		}
	};

	/**
	 * Creates an operator with input ports for a {@link ExampleSet} ({@code "example set"}) and a {@link DataSchemaBuilderIOObject}
	 * ({@code "schema builder"}) and output ports for a {@link ExampleSet} (named {@code "example set"}) and a
	 * {@link DataSchemaBuilderIOObject} (named {@code "schema builder"}).
	 *
	 * @param description
	 * 		The operator description associated with this Operator
	 */
	public AbstractSchemaBuilderOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(dataInputPort, dataOutputPort);
		getTransformer().addPassThroughRule(referenceSetInputPort, referenceSetOutputPort);
		// Builder meta data goes through the same transformBuilder as doWork, so the schema shown
		// at design time matches what execution produces.
		getTransformer().addRule(new PassThroughRule(builderInputPort,builderOutputPort, true){

			/**
			 * We modify the MetaData of the input port and then return it.
			 */
			@Override
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				// Any other meta data, a missing example set meta data or a builder without schema
				// builder passes through unchanged.
				if (unmodifiedMetaData instanceof DataSchemaBuilderMetaData) {
					DataSchemaBuilderMetaData builderMD = (DataSchemaBuilderMetaData) unmodifiedMetaData;
					try {
						// else we do not know data meta data
						ExampleSetMetaData emd = dataInputPort.getMetaData(ExampleSetMetaData.class);
						if (emd != null && builderMD.getSchemaBuilder() != null) {
							// if there is a reference set we assume complete meta data, or null if not connected
							ExampleSetMetaData reference = referenceSetInputPort.getMetaData(ExampleSetMetaData.class);
							// reference is null when the port is not connected. With the reference
							// set selected, this leads to ReferenceSetNotConnectedException below.
							return new DataSchemaBuilderMetaData(transformBuilder(builderMD.getSchemaBuilder(), emd, reference));
						}
					} catch (IncompatibleMDClassException | UserError e) {
						// Data problems during meta data transformation are only logged, when a
						// logger exists, and the unmodified meta data is returned.
						if (getLogger() != null) {
							getLogger().info(e.getMessage());
						}
					} catch (ReferenceSetNotConnectedException e){
						// A missing reference set is reported on its port instead of failing, and
						// the meta data then passes through unchanged.
						referenceSetInputPort.addError(e.getMetaDataError(referenceSetInputPort));
					}
				}
				return unmodifiedMetaData;
			}
		});
	}

	/**
	 * Adds additional information to the {@link DataSchemaBuilder}. The attributes selected via the
	 * {@link AttributeSubsetSelector} get the default value, further values come from the configured source.
	 */
	public void doWork() throws OperatorException {
		ExampleSet input = dataInputPort.getData(ExampleSet.class);
		DataSchemaBuilder<ExampleSet, AttributeRole> builder = builderInputPort.getData(DataSchemaBuilderIOObject.class).getSchemaBuilder();
		ExampleSet reference = null;
		// The reference set is optional. It is read and passed on only when connected; otherwise
		// it stays null and nothing is delivered on its output.
		if(referenceSetInputPort.isConnected()){
			reference = referenceSetInputPort.getData(ExampleSet.class);
			referenceSetOutputPort.deliver(reference);
		}
		dataOutputPort.deliver(input);
		try {
			builderOutputPort.deliver(new DataSchemaBuilderIOObject(transformBuilder(builder, input, reference)));
		} catch (ReferenceSetNotConnectedException e){
			// Converted into a user error, so the process stops with a message naming the
			// selection parameter and the reference port.
			throw e.getUserError(this);
		}
	}

	/**
	 * A method used by subclasses to generate their {@link DataSchemaBuilder} for MetaData and the actual data process
	 * step. This is done here to make sure updates here do not lead to inconsistencies between MetaData and real process.
	 *
	 * @param builder
	 * 		The builder to modify
	 * @param input
	 * 		The input data which the schema should fit
	 * @param reference
	 * 		optional reference set to retrieve the values from
	 * @return The builder with modified values and descriptions. Always the same instance as given in builder.
	 * @param <D>
	 * 		The type of data the schema should fit
	 * @param <A>
	 * 		The type of the attributes the schema holds
	 * @throws UserError thrown if any data problems occur (e.g. a column does not exist in the reference
	 * 	set, or a value is not parseable as defined type)
	 * @throws ReferenceSetNotConnectedException
	 * 		Thrown if a reference set as source is configured, but not provided
	 * @see #getNewValueMap(Object, Object)
	 * @see #setValueMap(DataSchemaBuilder, Map)
	 */
	protected <D, A> DataSchemaBuilder<D, A> transformBuilder(DataSchemaBuilder<D, A> builder, D input,
																D reference) throws UserError, ReferenceSetNotConnectedException {
		// Values are collected first and applied afterwards, so setValueMap sees only the final
		// value per attribute.
		return setValueMap(builder, getNewValueMap(input, reference));
	}

	/**
	 * Retrieves the key value pairs which are used to modify the typical values in the {@link DataSchemaBuilder}.
	 *
	 * @param input
	 * 		The input data which the schema should fit
	 * @param reference
	 * 		optional reference set to retrieve the values from
	 * @return
	 * 		A mapping from attribute name to value
	 * @param <D>
	 * 		The type of data the schema should fit
	 * @throws UserError thrown if any data problems occur (e.g. a column does not exist in the reference set)
	 * @throws ReferenceSetNotConnectedException
	 * 		Thrown if a reference set as source is configured, but not provided
	 * @see #transformBuilder(DataSchemaBuilder, Object, Object)
	 */
	protected <D> Map<String, T> getNewValueMap(D input, D reference) throws UserError, ReferenceSetNotConnectedException {
		// Insertion order is kept and later puts overwrite earlier ones. The default is entered
		// first, so list or reference values win for the same attribute, and among duplicates the
		// last one wins. Example: default true for a and b plus list entry b=false gives {a=true,
		// b=false}.
		Map<String, T> map = new LinkedHashMap<>();
		// A null from stringToType disables the default, and no attribute gets one.
		T defaultValue = stringToType(getParameterAsString(PARAMETER_DEFAULT_VALUE));
		if(defaultValue != null){
			getAttributeNames(input).forEach(name -> map.put(name, defaultValue));
		}
		// A stored text that matches no selection makes get throw IllegalArgumentException.
		SchemaInformationSelection selection = SchemaInformationSelection.get(getParameterAsString(PARAMETER_SELECTION));
		switch (selection){
			case PARAMETER_LIST:
				List<String[]> list = getParameterList(PARAMETER_LIST);
				for (String[] pair: list){
					// pair[0] is the attribute name and pair[1] the value text. Entries whose
					// value converts to null are dropped, so the attribute keeps its default if it
					// had one.
					T value = stringToType(pair[1]);
					if(value != null){
						map.put(pair[0], value);
					}
				}
				break;
			case REFERENCE_SET:
				// Thrown both at run time and during meta data transformation, where the caller
				// reports it on the reference port instead.
				if(reference == null){
					throw new ReferenceSetNotConnectedException(PARAMETER_SELECTION,
							SchemaInformationSelection.REFERENCE_SET.toString(),
							referenceSetInputPort.getName());
				}
				// At run time D is an ExampleSet. Each row maps the name column's text to the
				// converted text of the value column, and rows repeating a name overwrite earlier
				// ones.
				if(reference instanceof ExampleSet){
					ExampleSet referenceExampleSet = (ExampleSet) reference;
					Attribute attributeNameAtt = referenceExampleSet.getAttributes().get(getParameterAsString(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_ATTRIBUTES));
					Attribute valueAtt = referenceExampleSet.getAttributes().get(getParameterAsString(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_VALUES));
					if(attributeNameAtt == null){
						throw new AttributeNotFoundError(this, PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_ATTRIBUTES, getParameterAsString(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_ATTRIBUTES));
					}
					if(valueAtt == null){
						throw new AttributeNotFoundError(this, PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_VALUES, getParameterAsString(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_VALUES));
					}
					for (Example example : referenceExampleSet) {
						T value = stringToType(example.getValueAsString(valueAtt));
						if(value != null){
							map.put(example.getValueAsString(attributeNameAtt), value);
						}
					}
				}
				// During meta data transformation D is ExampleSetMetaData, which holds no row
				// values. Only missing columns are flagged and a warning is always added, so the
				// map then holds only the defaults.
				if(reference instanceof ExampleSetMetaData){
					ExampleSetMetaData referenceEmd = (ExampleSetMetaData) reference;
					AttributeMetaData attributeNameAtt = referenceEmd.getAttributeByName(getParameterAsString(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_ATTRIBUTES));
					if(attributeNameAtt == null){
						referenceSetInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR,
								referenceSetInputPort, "missing_attribute", getParameterAsString(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_ATTRIBUTES)));
					}
					AttributeMetaData valueAtt = referenceEmd.getAttributeByName(getParameterAsString(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_VALUES));
					if(valueAtt == null){
						referenceSetInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR,
								referenceSetInputPort, "missing_attribute", getParameterAsString(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_VALUES)));
					}
					referenceSetInputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, referenceSetInputPort,
							"data_structure_extension.data_module.can_not_retrieve_schema_from_reference_set", PARAMETER_SELECTION,
							SchemaInformationSelection.REFERENCE_SET.toString()));
				}
				break;
		}
		return map;
	}

	/**
	 * Rebuilds the additional values list from the input meta data. Existing entries keep their
	 * values and order, and every further attribute is appended with the value parameter's
	 * default. An empty default is replaced by a single space.
	 */
	protected void updateListParameter() {
		Map<String, String> attributeValueMap = new LinkedHashMap<>();
		try {
			getParameterList(PARAMETER_LIST).forEach(pair -> attributeValueMap.put(pair[0], pair[1]));
			// The key "internally" is never registered; the type is built only to read its default
			// value.
			String defaultValue = createValueParameter("internally").getDefaultValueAsString();
			if(defaultValue.isEmpty()){
				defaultValue = " ";
			}
			MetaData md = dataInputPort.getMetaData();
			// Without example set meta data the list is left untouched.
			if(md instanceof ExampleSetMetaData){
				ExampleSetMetaData emd = (ExampleSetMetaData) md;
				for (AttributeMetaData amd : emd.getAllAttributes()){
					if(!attributeValueMap.containsKey(amd.getName())){
						attributeValueMap.put(amd.getName(), defaultValue);
					}
				}
				List<String[]> newListParamValue = new ArrayList<>();
				attributeValueMap.forEach((key,value) -> newListParamValue.add(new String[]{key, value}));
				setListParameter(PARAMETER_LIST, newListParamValue);
			}
		} catch (UndefinedParameterError e) {
			// An undefined list parameter is only logged, and the list is not changed.
			getLogger().warning("Exception! Message: " + e.getLocalizedMessage());
		}
	}

	/**
	 * This method retrieves a list of all attributes from the input which fulfill the conditions defined by the
	 * {@link AttributeSubsetSelector}.
	 *
	 * @param input
	 * 		The input data
	 * @param <D>
	 * 		The type of the input data
	 * @return The list of attribute names for the input before modification
	 * @throws UserError
	 * 		Thrown if the selected subset of attributes can not be retrieved from the meta data
	 */
	private <D> List<String> getAttributeNames(D input) throws UserError {
		// Names come from the attribute subset selector for data and meta data alike. For any
		// other input type the list is empty, so no default is applied.
		List<String> attNames = new ArrayList<>();
		if(input instanceof ExampleSet){
			Iterator<Attribute> iterator = attributeSelector.getSubset((ExampleSet)input,
					false,true).getAttributes().allAttributes();
			while (iterator.hasNext()){
				attNames.add(iterator.next().getName());
			}
		} else if (input instanceof ExampleSetMetaData){
			ExampleSetMetaData selected = attributeSelector.getMetaDataSubset((ExampleSetMetaData)input,
					false, true);
			for (AttributeMetaData amd : selected.getAllAttributes()){
				attNames.add(amd.getName());
			}
		}
		return attNames;
	}

	/**
	 * Modifies the builder and returns it again. In practice the same instance as the given {@code builder} should be
	 * returned.
	 *
	 * @param builder
	 * 		the builder which should be modified
	 * @param valueMap
	 * 		A mapping of attribute names to values
	 * @return the given input builder
	 * @param <D>
	 * 		The type of data the schema should fit
	 * @param <A>
	 * 		The type of the attributes the schema holds
	 */
	protected abstract <D, A> DataSchemaBuilder<D, A> setValueMap(DataSchemaBuilder<D, A> builder, Map<String, T> valueMap);

	/**
	 * Creates the {@link ParameterType} based on the {@link #getTypeOptions()} and the {@link #getDefaultType()}. The
	 * {@code parameterKey} defines the key of the parameter.
	 *
	 * @param parameterKey
	 * 		The key which should be used for the parameter
	 * @return The ParameterType
	 * @see #getTypeOptions()
	 * @see #getDefaultType()
	 */
	protected ParameterType createValueParameter(String parameterKey){
		// Category parameter whose options and default index come from the subclass. A subclass
		// returning no options must override this method.
		return new ParameterTypeCategory(parameterKey,"", getTypeOptions(), getDefaultType(), false);
	}

	/**
	 * Generates the type represented by the given input string.
	 *
	 * @param value
	 * 		The string representation of the value
	 * @return The generated type
	 */
	protected abstract T stringToType(String value);

	/**
	 * Provides an index for the selected type (e.g. with {@link ParameterTypeCategory}).
	 *
	 * @return The default index
	 * @see #getTypeOptions()
	 * @see #createValueParameter(String)
	 */
	protected abstract int getDefaultType();

	/**
	 * Provides the options for the type (e.g. with {@link ParameterTypeCategory}).
	 *
	 * @return The options for the type
	 * @see #getDefaultType()
	 * @see #createValueParameter(String)
	 */
	protected abstract String[] getTypeOptions();

	@Override
	public List<ParameterType> getParameterTypes() {
		// The attribute subset selector's parameters come first; they decide which attributes
		// receive the default value.
		List<ParameterType> types = new ArrayList<>(attributeSelector.getParameterTypes());
		types.add(createValueParameter(PARAMETER_DEFAULT_VALUE));
		// Default index 0 selects "from parameter list".
		types.add(new ParameterTypeCategory(PARAMETER_SELECTION, "Select ",
				Arrays.stream(SchemaInformationSelection.values()).map(Enum::toString).toArray(String[]::new), 0,
				false));
		// Keys are attributes of the data input, and values use the same parameter type as the
		// default value.
		ParameterType type = new ParameterTypeList(PARAMETER_LIST, "",
				new ParameterTypeAttribute("attribute", "", dataInputPort),
				createValueParameter("value"));
		type.setExpert(false);
		// The list and its update button are shown only while the selection is "from parameter
		// list".
		EqualStringCondition condition = new EqualStringCondition(
				this,
				PARAMETER_SELECTION,
				false,
				SchemaInformationSelection.PARAMETER_LIST.toString());
		type.registerDependencyCondition(condition);
		types.add(type);
		ParameterType updateListButton = new ParameterTypeLinkButton(PARAMETER_BUTTON_UPDATE_LIST,
				"update additional values list from meta data", updateAction);
		types.add(updateListButton);
		updateListButton.registerDependencyCondition(condition);
		// The two reference column parameters are shown only while the selection is "from
		// reference set". Their attributes are offered from the reference set port.
		condition = new EqualStringCondition(
				this,
				PARAMETER_SELECTION,
				true,
				SchemaInformationSelection.REFERENCE_SET.toString());
		type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_ATTRIBUTES, "", referenceSetInputPort);
		type.registerDependencyCondition(condition);
		types.add(type);
		type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME_FOR_SCHEMA_VALUES, "", referenceSetInputPort);
		type.registerDependencyCondition(condition);
		types.add(type);
		return types;
	}
}
