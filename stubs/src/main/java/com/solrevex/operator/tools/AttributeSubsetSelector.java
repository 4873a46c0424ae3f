// Stand-in for the SolreVex Studio core: chooses a subset of attributes by a filter type (all, single, subset, regular expression, value type, no missing values), with its parameters.
package com.solrevex.operator.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.example.set.ConditionCreationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.preprocessing.filter.attributes.AttributeFilterCondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Ontology;

public class AttributeSubsetSelector {

	public static final String PARAMETER_FILTER_TYPE = "attribute_filter_type";
	public static final String PARAMETER_ATTRIBUTE = "attribute";
	public static final String PARAMETER_ATTRIBUTES = "attributes";
	public static final String PARAMETER_REGULAR_EXPRESSION = "regular_expression";
	public static final String PARAMETER_USE_EXCEPT_EXPRESSION = "use_except_expression";
	public static final String PARAMETER_EXCEPT_REGULAR_EXPRESSION = "except_regular_expression";
	public static final String PARAMETER_VALUE_TYPE = "value_type";
	public static final String PARAMETER_INVERT_SELECTION = "invert_selection";
	public static final String PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES = "include_special_attributes";

	public static final String[] CONDITION_NAMES = { "all", "single", "subset", "regular_expression", "value_type",
			"no_missing_values" };
	private static final int ALL = 0, SINGLE = 1, SUBSET = 2, REGEXP = 3, VALUE_TYPE = 4, NO_MISSING = 5;

	private final Operator operator;
	private final InputPort inPort;
	private final int[] valueTypes;

	public AttributeSubsetSelector(Operator operator, InputPort inPort) {
		this(operator, inPort, Ontology.ATTRIBUTE_VALUE);
	}

	/** The selector of a parameter handler that is an operator. */
	public AttributeSubsetSelector(com.solrevex.parameter.ParameterHandler handler, InputPort inPort) {
		this((Operator) handler, inPort);
	}

	public AttributeSubsetSelector(Operator operator, InputPort inPort, int... valueTypes) {
		this.operator = operator;
		this.inPort = inPort;
		this.valueTypes = valueTypes.length == 0 ? new int[] { Ontology.ATTRIBUTE_VALUE } : valueTypes;
	}

	/** A renderer's selector: it offers the parameter types; a renderer here holds no parameters, so nothing is filtered. */
	public AttributeSubsetSelector(com.solrevex.gui.renderer.Renderer renderer, InputPort inPort) {
		this((Operator) null, inPort);
	}

	public ExampleSet getSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded) throws UserError {
		return operator == null ? exampleSet : getSubset(exampleSet, keepSpecialIfNotIncluded, false);
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "The condition specifies which attributes are selected.",
				CONDITION_NAMES, ALL, false));
		ParameterType type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The attribute which should be chosen.", inPort, true, valueTypes);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, SINGLE));
		types.add(type);
		type = new ParameterTypeAttributes(PARAMETER_ATTRIBUTES, "The attributes which should be chosen.", inPort, true, valueTypes);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, SUBSET));
		types.add(type);
		type = new ParameterTypeRegexp(PARAMETER_REGULAR_EXPRESSION, "Attributes whose name matches this expression are selected.", true);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, REGEXP));
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_USE_EXCEPT_EXPRESSION, "If enabled, an exception to the first regular expression can be specified.", false, true);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, false, REGEXP));
		types.add(type);
		type = new ParameterTypeRegexp(PARAMETER_EXCEPT_REGULAR_EXPRESSION, "Matching attributes are removed again.", true, true);
		type.registerDependencyCondition(new BooleanParameterCondition(operator, PARAMETER_USE_EXCEPT_EXPRESSION, true, true));
		types.add(type);
		type = new ParameterTypeCategory(PARAMETER_VALUE_TYPE, "The value type of the attributes.", Ontology.VALUE_TYPE_NAMES,
				Ontology.ATTRIBUTE_VALUE, false);
		type.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, CONDITION_NAMES, true, VALUE_TYPE));
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_INVERT_SELECTION, "Inverts the selection.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES, "Also filters special attributes.", false, true));
		return types;
	}

	/** The attributes the filter selects, in the data's order; special ones too where kept. */
	public Set<Attribute> getAttributeSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded) throws UserError {
		return getAttributeSubset(exampleSet, keepSpecialIfNotIncluded, false);
	}

	public Set<Attribute> getAttributeSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded, boolean failOnMissing)
			throws UserError {
		List<AttributeRole> roles = new ArrayList<>();
		for (Iterator<AttributeRole> i = exampleSet.getAttributes().allAttributeRoles(); i.hasNext();) {
			roles.add(i.next());
		}
		List<String> names = new ArrayList<>();
		roles.forEach(r -> names.add(r.getAttribute().getName()));
		checkExistence(names, failOnMissing);
		Set<Attribute> result = new LinkedHashSet<>();
		for (AttributeRole role : roles) {
			Attribute attribute = role.getAttribute();
			boolean selected = select(role.isSpecial(), keepSpecialIfNotIncluded, attribute.getName(), attribute.getValueType(),
					() -> exampleSet.getStatistics(attribute, Statistics.UNKNOWN) == 0);
			if (selected) {
				result.add(attribute);
			}
		}
		return result;
	}

	/** A view of the example set with only the selected attributes. */
	public ExampleSet getSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded, boolean failOnMissing) throws UserError {
		Set<Attribute> keep = getAttributeSubset(exampleSet, keepSpecialIfNotIncluded, failOnMissing);
		Set<String> keepNames = new LinkedHashSet<>();
		keep.forEach(a -> keepNames.add(a.getName()));
		ExampleSet result = exampleSet.clone();
		for (Iterator<Attribute> i = result.getAttributes().allAttributes(); i.hasNext();) {
			Attribute attribute = i.next();
			if (!keepNames.contains(attribute.getName())) {
				result.getAttributes().remove(attribute);
			}
		}
		return result;
	}

	public ExampleSetMetaData getMetaDataSubset(ExampleSetMetaData metaData, boolean keepSpecialIfNotIncluded) {
		return getMetaDataSubset(metaData, keepSpecialIfNotIncluded, false);
	}

	/** The meta data of the selected attributes; a missing chosen attribute becomes a setup error where asked for. */
	public ExampleSetMetaData getMetaDataSubset(ExampleSetMetaData metaData, boolean keepSpecialIfNotIncluded,
			boolean failOnMissing) {
		ExampleSetMetaData result = metaData.clone();
		List<String> names = new ArrayList<>();
		metaData.getAllAttributes().forEach(a -> names.add(a.getName()));
		try {
			checkExistence(names, failOnMissing);
			for (AttributeMetaData amd : new ArrayList<>(result.getAllAttributes())) {
				if (!select(amd.isSpecial(), keepSpecialIfNotIncluded, amd.getName(), amd.getValueType(), () -> false)) {
					result.removeAttribute(amd);
				}
			}
		} catch (UserError e) {
			operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
					"attribute_selection", e.getMessage()));
		}
		return result;
	}

	private void checkExistence(List<String> names, boolean failOnMissing) throws UserError {
		if (failOnMissing) {
			checkExistence(operator, names);
		}
	}

	/** Fails where the single attribute or one of the subset that the operator's parameters name is not among the names. */
	static void checkExistence(Operator operator, List<String> names) throws UserError {
		int filter = operator.getParameterAsInt(PARAMETER_FILTER_TYPE);
		List<String> wanted = new ArrayList<>();
		if (filter == SINGLE) {
			wanted.add(operator.getParameterAsString(PARAMETER_ATTRIBUTE));
		} else if (filter == SUBSET) {
			wanted.addAll(subsetNames(operator));
		}
		for (String name : wanted) {
			if (name != null && !name.isEmpty() && !names.contains(name)) {
				throw new AttributeNotFoundError(operator, filter == SINGLE ? PARAMETER_ATTRIBUTE : PARAMETER_ATTRIBUTES, name);
			}
		}
	}

	/** The attribute names of the operator's subset parameter. */
	static List<String> subsetNames(Operator operator) throws UndefinedParameterError {
		String value = operator.getParameterAsString(PARAMETER_ATTRIBUTES);
		List<String> result = new ArrayList<>();
		if (value != null) {
			for (String name : value.split(ParameterTypeAttributes.ATTRIBUTE_SEPARATOR_REGEX)) {
				if (!name.isEmpty()) {
					result.add(name);
				}
			}
		}
		return result;
	}

	/** A precondition of the input: an example set. */
	public com.solrevex.operator.ports.metadata.Precondition makePrecondition() {
		return new com.solrevex.operator.ports.metadata.SimplePrecondition(inPort, new ExampleSetMetaData());
	}

	/** The condition of the named filter type on the operator's parameters; the no missing values check needs the data. */
	public static AttributeFilterCondition createCondition(String conditionName, Operator operator)
			throws ConditionCreationException {
		if (!Arrays.asList(CONDITION_NAMES).contains(conditionName)) {
			throw new ConditionCreationException("Unknown attribute filter type: " + conditionName);
		}
		AttributeSubsetSelector selector = new AttributeSubsetSelector(operator, null);
		return attribute -> CONDITION_NAMES[NO_MISSING].equals(conditionName) ? AttributeFilterCondition.ScanResult.UNCHECKED
				: selector.select(false, false, attribute.getName(), attribute.getValueType(), () -> true)
						? AttributeFilterCondition.ScanResult.KEEP : AttributeFilterCondition.ScanResult.REMOVE;
	}

	private interface NoMissings {
		boolean get();
	}

	private boolean select(boolean special, boolean keepSpecialIfNotIncluded, String name, int valueType, NoMissings noMissings)
			throws UndefinedParameterError {
		boolean includeSpecial = operator.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES);
		if (special && !includeSpecial) {
			return keepSpecialIfNotIncluded;
		}
		boolean allowedType = Arrays.stream(valueTypes).anyMatch(t -> Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, t));
		if (!allowedType) {
			return false;
		}
		boolean matches;
		switch (operator.getParameterAsInt(PARAMETER_FILTER_TYPE)) {
			case SINGLE:
				matches = name.equals(operator.getParameterAsString(PARAMETER_ATTRIBUTE));
				break;
			case SUBSET:
				matches = subsetNames(operator).contains(name);
				break;
			case REGEXP:
				String regexp = operator.getParameterAsString(PARAMETER_REGULAR_EXPRESSION);
				matches = regexp != null && name.matches(regexp);
				if (matches && operator.getParameterAsBoolean(PARAMETER_USE_EXCEPT_EXPRESSION)) {
					String except = operator.getParameterAsString(PARAMETER_EXCEPT_REGULAR_EXPRESSION);
					matches = except == null || !name.matches(except);
				}
				break;
			case VALUE_TYPE:
				matches = Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, operator.getParameterAsInt(PARAMETER_VALUE_TYPE));
				break;
			case NO_MISSING:
				matches = noMissings.get();
				break;
			default:
				matches = true;
		}
		return matches != operator.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
	}
}
