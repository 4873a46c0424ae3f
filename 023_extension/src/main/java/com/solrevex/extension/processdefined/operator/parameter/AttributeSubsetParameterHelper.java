/*
 * Defines a macro whose value is an attribute subset, and lets a process-defined operator offer
 * that subset either over the first input port's metadata or over a fixed list of names. The
 * subset value is stored with NEW_SEPARATOR between entries. Both the reported macro_value and
 * doWork rewrite it to the chosen separator character when that character differs.
 * createCustomParameter swaps the helper's own subset parameter for one whose choices are fixed,
 * built by fromEnumeration from values_to_choose_from, but only when use_fixed_values is on.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.operator.ValueString;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.MetaDataProvider;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttributeSubset;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.List;

public class AttributeSubsetParameterHelper extends SingleMacroDefinitionOperator {

	public static final String PARAMETER_SEPARATOR_CHARACTER = "separator_character";
	/**
	 * Separator that the value parameter stores between entries; any other selected separator
	 * replaces it when the value is read out.
	 */
	public static final String NEW_SEPARATOR = "\u241E";

	/**
	 * Alternative separator offered in the separator_character dropdown next to NEW_SEPARATOR.
	 */
	public static final String OLD_SEPARATOR = "|";

	public static final String PARAMETER_USE_FIXED_VALUES = "use_fixed_values";

	public static final String PARAMETERS_VALUES_TO_CHOOSE_FROM = "values_to_choose_from";

	/**
	 * Constructor.
	 *
	 * @param description the description
	 */
	public AttributeSubsetParameterHelper(OperatorDescription description) {
		super(description);
		// Computes the macro value on each read instead of caching it, so it follows later
		// parameter edits; for example a stored value of age, NEW_SEPARATOR, name with separator |
		// reads as age|name.
		addValue(new ValueString("macro_value", "The value of the macro.") {

			@Override
			public String getStringValue() {
				try {
					String selectedChar = getParameterAsString(PARAMETER_SEPARATOR_CHARACTER);

					if (!AttributeSubsetParameterHelper.NEW_SEPARATOR.equals(selectedChar)) {
						String withNewSeparator = getParameterAsString("value");
						return withNewSeparator.replace(AttributeSubsetParameterHelper.NEW_SEPARATOR, selectedChar);
					}
					return getParameterAsString("value");
				} catch (UndefinedParameterError e) {
					return null;
				}
			}
		});
	}

	@Override
	public void doWork() throws OperatorException {
		// The superclass step runs first, and the rewritten value is passed to addMacro under the
		// macro name afterwards. When NEW_SEPARATOR itself is selected nothing extra is registered
		// here, because the stored value already uses it.
		super.doWork();

		String selectedChar = getParameterAsString(PARAMETER_SEPARATOR_CHARACTER);

		if (!AttributeSubsetParameterHelper.NEW_SEPARATOR.equals(selectedChar)) {
			String withNewSeparator = getParameterAsString("value");
			String desiredValue = withNewSeparator.replace(AttributeSubsetParameterHelper.NEW_SEPARATOR, selectedChar);

			getProcess().getMacroHandler().addMacro(getParameterAsString("macro"), desiredValue);
		}

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// The subset dialog's metadata is resolved on each getMetaData call. With use_fixed_values
		// on it is built from the fixed names; otherwise it comes from input port 0.
		types.add(new ParameterTypeAttributeSubset("value", "The attribute subset macro value defined by the user.", new MetaDataProvider() {
			@Override
			public MetaData getMetaData() {
				if (getParameterAsBoolean(PARAMETER_USE_FIXED_VALUES)) {
					String parameterValue;
					try {
						parameterValue = getParameterAsString(PARAMETERS_VALUES_TO_CHOOSE_FROM);
					} catch (UndefinedParameterError e) {
						// An unset list falls back to an empty string instead of failing the
						// dialog.
						parameterValue = "";
					}
					return fromEnumeration(parameterValue);
				}
				return getInputPorts().getPortByIndex(0).getMetaData();
			}

			@Override
			public void addMetaDataChangeListener(MetaDataChangeListener metaDataChangeListener) {
				// listeners are not notified
			}

			@Override
			public void removeMetaDataChangeListener(MetaDataChangeListener metaDataChangeListener) {

			}
		}, true, 0));

		types.add(new ParameterTypeStringCategory(PARAMETER_SEPARATOR_CHARACTER, "The character to separate the values",
				new String[]{NEW_SEPARATOR, OLD_SEPARATOR}, NEW_SEPARATOR, true));

		types.add(new ParameterTypeBoolean(PARAMETER_USE_FIXED_VALUES, "Whether to use fixed values to choose from in the custom operator", false, true));
		ParameterTypeEnumeration parameterType = new ParameterTypeEnumeration(PARAMETERS_VALUES_TO_CHOOSE_FROM, "The values to display on the left side of the Select Attributes dialog", new ParameterTypeString("value", "one possible value"));
		// Makes values_to_choose_from depend on use_fixed_values being true.
		parameterType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_FIXED_VALUES, true, true));
		types.add(parameterType);
		return types;
	}

	/**
	 * Creates an attribute subset parameter based on the fixed values if these are used, otherwise returns the given
	 * default parameter.
	 *
	 * @param originalType the parameter type provided by this operator
	 * @param defaultParameter the attribute subset parameter
	 * @return the parameter type to use
	 */
	public ParameterType createCustomParameter(ParameterType originalType, ParameterTypeAttributeSubset defaultParameter) {
		// When fixed values are off, the caller's attribute subset parameter is returned
		// unchanged.
		if (getParameterAsBoolean(PARAMETER_USE_FIXED_VALUES)) {
			String enumValue;
			try {
				enumValue = getParameterAsString(PARAMETERS_VALUES_TO_CHOOSE_FROM);
			} catch (UndefinedParameterError e) {
				enumValue = "";
			}
			// The metadata is built once here and captured by the provider below. Later edits to
			// values_to_choose_from therefore do not reach the returned parameter unless this
			// method is called again.
			final MetaData fromEnumeration = fromEnumeration(enumValue);
			return new ParameterTypeAttributeSubset(
					originalType.getKey(),
					originalType.getDescription(),
					new MetaDataProvider() {
				@Override
				public MetaData getMetaData() {
					return fromEnumeration;
				}

				@Override
				public void addMetaDataChangeListener(MetaDataChangeListener metaDataChangeListener) {
					// metadata is fixed
				}

				@Override
				public void removeMetaDataChangeListener(MetaDataChangeListener metaDataChangeListener) {
					// metadata is fixed
				}
			},
					false,
					0);
		}
		return defaultParameter;
	}

	/**
	 * Creates metadata directly from the ParameterTypeEnumeration.
	 * Result contains just attribute names but no type info.
	 *
	 * @param enumerationParameterValue the enumeration parameter value
	 * @return meta data
	 */
	private static MetaData fromEnumeration(String enumerationParameterValue) {
		// The row count is left unknown because only names are available. Each enumeration entry
		// becomes one column with a null type, in list order.
		TableMetaDataBuilder builder = new TableMetaDataBuilder(MDInteger.newUnknown());
		 for(String entry : ParameterTypeEnumeration.transformString2List(enumerationParameterValue)) {
			 builder.add(entry, null, MDInteger.newUnknown());
		 }
		 return builder.build();
	}
}
