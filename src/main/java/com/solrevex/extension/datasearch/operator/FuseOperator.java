/*
 * Fuses a collection of translated example sets into one table, cell by cell. The constructor
 * builds an ordered list of fusion policies and fills static arrays with the policy names that fit
 * each value type. doWork maps the extended attribute to a policy chosen in the parameter list, or
 * to Trust by default, and copies the first set into memory. For each row and extension attribute,
 * it gathers the non-missing values from every set, each with that set's last-modified date, trust
 * and table score, and lets the policies decide the cell. It then drops three metric attributes
 * and delivers the table.
 */
package com.solrevex.extension.datasearch.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datasearch.collection.TranslateOperatorCollection;
import com.solrevex.extension.datasearch.exampleset.TranslateExampleSet;
import com.solrevex.extension.datasearch.fusion.FusionPolicy;
import com.solrevex.extension.datasearch.fusion.FusionPolicyAverage;
import com.solrevex.extension.datasearch.fusion.FusionPolicyLongest;
import com.solrevex.extension.datasearch.fusion.FusionPolicyMax;
import com.solrevex.extension.datasearch.fusion.FusionPolicyMedian;
import com.solrevex.extension.datasearch.fusion.FusionPolicyMin;
import com.solrevex.extension.datasearch.fusion.FusionPolicyRecency;
import com.solrevex.extension.datasearch.fusion.FusionPolicyShortest;
import com.solrevex.extension.datasearch.fusion.FusionPolicyTrust;
import com.solrevex.extension.datasearch.fusion.FusionPolicyVoting;
import com.solrevex.extension.datasearch.fusion.FusionValue;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * This operator takes a collection of translated example sets as input. It
 * merges the values of the extension attributes following a collection of
 * fusion policies into one consolidated table.
 *
 */
public class FuseOperator extends Operator {

	// parameter strings
	private static final String PARAMETER_RESOLVE_POLICY = "fusion policy";
	/**
	 * Public parameter key; only the policy list key is read in doWork.
	 */
	public static final String PARAMETER_RESOLVE_STRING_DUPLICATES = "Conflict resolution (String)";
	public static final String PARAMETER_RESOLVE_NUMERIC_DUPLICATES = "Conflict resolution (Numeric)";

	/**
	 * Message passed to UndefinedParameterError when the policy list parameter has no value at
	 * all.
	 */
	private static final String PARAMETER_RESOLVE_POLICY_ERRROR = "Fusion policy not recognized";

	/**
	 * Shared by all instances, null until the first constructor call, and rewritten by each call
	 * with the same names, since every instance builds the same policy list. getParameterTypes
	 * reads the numeric array.
	 */
	public static String[] CONFLICT_STRING_VECTOR = null;
	public static String[] CONFLICT_NUMERIC_VECTOR = null;
	public static String[] CONFLICT_DATE_VECTOR = null;

	/**
	 * After the policy chosen for the attribute, doWork tries the policies in this list order and
	 * stops at the first one that decides. The order here is therefore the priority order.
	 */
	List<FusionPolicy> policies;

	private static final Logger LOGGER = LogService.getRoot();

	// input
	private InputPort exampleSetCollection = getInputPorts().createPort("collection of translated example sets",
			TranslateOperatorCollection.class);
	private InputPort exampleSetInstancesCorrespondences = getInputPorts().createPort(
			"instance level correspondences", ExampleSet.class);
	/**
	 * Read only through the attribute chooser in getParameterTypes, which offers names from this
	 * port's metadata.
	 */
	private InputPort exampleSetTargetSchema = getInputPorts().createPort("target schema", ExampleSet.class);

	// output
	private OutputPort exampleSet = getOutputPorts().createPort("example set");

	// members
	private ExampleSet exampleSetInput = null;

	/**
	 * Standard constructor.
	 */
	public FuseOperator(OperatorDescription description) {
		// The super call must come first; the port fields above are created from getInputPorts and
		// getOutputPorts during construction.
		super(description);

		// Tells the metadata transformer that the output port yields an ExampleSet, so later
		// operators see a table type before execution.
		getTransformer().addGenerationRule(exampleSet, ExampleSet.class);

		// create policies
		this.policies = new LinkedList<>();
		// Insertion order is the fallback order in doWork: after the chosen policy, Voting is
		// tried first and Median last.
		policies.add(new FusionPolicyVoting());
		policies.add(new FusionPolicyTrust());
		policies.add(new FusionPolicyLongest());
		policies.add(new FusionPolicyRecency());
		policies.add(new FusionPolicyShortest());
		policies.add(new FusionPolicyAverage());
		policies.add(new FusionPolicyMax());
		policies.add(new FusionPolicyMin());
		policies.add(new FusionPolicyMedian());

		// A policy lands in every list whose type it supports, so one name can appear in two or
		// three arrays.
		List<String> nominalPolicyNames = new ArrayList<>();
		List<String> numericPolicyNames = new ArrayList<>();
		List<String> datePolicyNames = new ArrayList<>();
		for (FusionPolicy p : policies) {
			if (p.supportsDateValues())
				datePolicyNames.add(p.getName());
			if (p.supportsNominalValues())
				nominalPolicyNames.add(p.getName());
			if (p.supportsNumericValues())
				numericPolicyNames.add(p.getName());
		}

		// Each array is sized to its list, so no slot stays null.
		CONFLICT_STRING_VECTOR = new String[nominalPolicyNames.size()];
		CONFLICT_DATE_VECTOR = new String[datePolicyNames.size()];
		CONFLICT_NUMERIC_VECTOR = new String[numericPolicyNames.size()];

		for (int i = 0; i < nominalPolicyNames.size(); i++) {
			CONFLICT_STRING_VECTOR[i] = nominalPolicyNames.get(i);
		}
		for (int i = 0; i < datePolicyNames.size(); i++) {
			CONFLICT_DATE_VECTOR[i] = datePolicyNames.get(i);
		}
		for (int i = 0; i < numericPolicyNames.size(); i++) {
			CONFLICT_NUMERIC_VECTOR[i] = numericPolicyNames.get(i);
		}

	}


	/**
	 * Runs in two stages: it resolves a policy per attribute name, then fuses row by row into a
	 * table seeded from the first set. It throws a UserError when no collection arrives and an
	 * UndefinedParameterError when the policy list is unset.
	 */
	@Override
	public void doWork() throws OperatorException {

		// first step: fill the map with a FusionPolicy for each extended attribute that is to be fused
		Map<String, FusionPolicy> attributePolicyMap = new HashMap<>();

		// Returns null instead of throwing when no TranslateOperatorCollection is present; the
		// check below turns that into a UserError.
		TranslateOperatorCollection translatedCollection = exampleSetCollection
				.getDataOrNull(TranslateOperatorCollection.class);

		if (translatedCollection == null) {
			LOGGER.log(Level.WARNING, "No translated collection received by Fuse. Nothing to output.");
			throw new UserError(this, "fusion.1001");
		}

		// Only the first extended attribute is used, and every policy entry ends up keyed on it.
		String extendedAttribute = translatedCollection.getListOfExtendedAttributes().get(0);

		String rawParameterString = getParameters().getParameterAsSpecified(PARAMETER_RESOLVE_POLICY);

		if (rawParameterString == null)
			throw new UndefinedParameterError(PARAMETER_RESOLVE_POLICY_ERRROR, this);

		// Each entry is a pair: index 0 is the attribute name and index 1 is the policy name.
		List<String[]> attributePolicyList = ParameterTypeList.transformString2List(rawParameterString);

		// if no fusion policy is provided by the user,
		// the Trust policy is applied to the extended attribute from Data Search by default.
		if (attributePolicyList == null || attributePolicyList.size() == 0) {

			// The default needs a policy whose name is exactly "Trust"; if none matched, the map
			// would stay empty.
			for (FusionPolicy policy : policies) {
				if (policy.getName().equals("Trust")) {
					LOGGER.log(Level.WARNING, "You did not provide additional attribute in Fuse operator. Reusing the one from Data Search.");
					attributePolicyMap.put(extendedAttribute, policy);
				}
			}
		} else {

			//if user provided fusion policy, finding what user asked for from supported policies.
			for (String[] attributePolicy : attributePolicyList) {
				for (FusionPolicy policy : policies) {
					// Entries naming an unknown policy are skipped. Because a mismatched name is
					// replaced by the extended attribute, later entries overwrite earlier ones.
					// For example, with extendedAttribute "price", the entries (price, Max) then
					// (year, Min) leave price mapped to Min.
					if (policy.getName().equals(attributePolicy[1])) {
						//if extended attribute name from Data Search is not same as the one from Fuse.
						if (!extendedAttribute.equals(attributePolicy[0])) {
							LOGGER.log(Level.WARNING, "The additional attribute provided in Fuse operator does not match the one you provided in Data Search operator. Reusing the one from Data Search.");
							attributePolicyMap.put(extendedAttribute, policy); //using the extended attribute name from Data Search input
						} else {
							attributePolicyMap.put(attributePolicy[0], policy);
						}
					}
				}
			}
		}
		// second step: iterate through the collection, analyze the types and participating fusion policies,
		// and add the "fused" values to the datatable.

		if (translatedCollection == null || translatedCollection.size() <= 0) {
			LOGGER.log(Level.WARNING, "No translated collection received by Fuse. Nothing to output.");
			throw new UserError(this, "fusion.1001");
		}

		// Past the size check the collection has at least one set. The first set is the template
		// for rows, attributes and the extension attribute names.
		ExampleSet firstOne = (ExampleSet) translatedCollection.getObjects().get(0);
		// Every cell starts with the first set's value; a cell that no policy decides keeps it.
		ExampleSet newTable = MaterializeDataInMemory.materializeExampleSet(firstOne, 0);

		// The extension attribute names come from user data stored on the first set, not from the
		// map built above.
		@SuppressWarnings("unchecked")
		List<String> extensionAttributes = (List<String>) firstOne.getUserData("extension-attributes");

		// merge examples
		int noOfExamples = firstOne.getExampleTable().size();

		// Rows are matched by position: row i of every set is treated as the same entity, so each
		// set needs at least as many examples as the first.
		for (int i = 0; i < noOfExamples; i++) {

			// iterate all extension attributes and use fusion policies
			for (String attributeName : extensionAttributes) {
				// get the arrays of values
				Attribute att = newTable.getAttributes().get(attributeName);

				// Only one of these lists is filled per cell, picked by the attribute's type in
				// newTable rather than in each source set.
				List<FusionValue<Double>> doubleValues = new LinkedList<>();
				List<FusionValue<Date>> dateValues = new LinkedList<>();
				List<FusionValue<String>> nominalValues = new LinkedList<>();

				// fill lists with the correct datatype
				for (Object setObject : translatedCollection.getObjects()) {
					// Every object in the collection must be a TranslateExampleSet; the cast gives
					// access to its trust, score and modification metadata.
					TranslateExampleSet exampleSetObject = (TranslateExampleSet) setObject;
					Attribute currentAtt = exampleSetObject.getAttributes().get(attributeName);
					switch (att.getValueType()) {
						case Ontology.INTEGER:
						case Ontology.REAL:
						case Ontology.NUMERICAL: {
							// NaN marks a missing numeric value, so a set with a blank cell
							// contributes nothing.
							double value = exampleSetObject.getExample(i).getNumericalValue(currentAtt);
							if (!Double.isNaN(value)) {
								Date date = null;
								try {
									// The last-modified value becomes a Date when present; an
									// IllegalArgumentException leaves the date null, and the value
									// is still kept.
									date = exampleSetObject.getMetaData().getLastModified() == null ? null : new Date(exampleSetObject.getMetaData().getLastModified());
								} catch (IllegalArgumentException e) {}
								// Trust and table score travel with each value, so policies can
								// weigh values by their source set.
								doubleValues.add(new FusionValue<>(value, date, exampleSetObject.getMetaData().getTrust(), exampleSetObject.getMetaData().getTableScore()));
							}
							break;
						}
						case Ontology.DATE:
						case Ontology.DATE_TIME:
						case Ontology.TIME: {
							Date valueDate = exampleSetObject.getExample(i).getDateValue(currentAtt);
							if (valueDate != null) {
								Date date = null;
								try {
									date = exampleSetObject.getMetaData().getLastModified() == null ? null : new Date(exampleSetObject.getMetaData().getLastModified());
								} catch (IllegalArgumentException e) {}
								dateValues.add(new FusionValue<>(valueDate, date, exampleSetObject.getMetaData().getTrust(), exampleSetObject.getMetaData().getTableScore()));
							}
							break;
						}
						default: {
							// Nominal cells use "?" for a missing value, so those are skipped like
							// NaN above.
							String valueString = exampleSetObject.getExample(i).getNominalValue(currentAtt);
							//if value is not missing
							if (!valueString.equals("?")) {
								Date date = null;
								try {
									date = exampleSetObject.getMetaData().getLastModified() == null ? null : new Date(exampleSetObject.getMetaData().getLastModified());
								} catch (IllegalArgumentException e) {}
								nominalValues.add(new FusionValue<>(valueString, date, exampleSetObject.getMetaData().getTrust(), exampleSetObject.getMetaData().getTableScore()));
							}
							break;
						}
					}
				}

				// the policy chosen for the attribute is tried first, then the other policies in list order;
				// stop as soon one returns a result
				boolean goAhead = true;
				// This is null when the attribute has no mapped policy; Stream.ofNullable then
				// drops it and the list order alone applies. The filter removes the chosen policy
				// by reference so it is not tried twice. For example, if Max is chosen, the order
				// is Max, Voting, Trust, Longest, Recency, Shortest, Average, Min, Median.
				FusionPolicy chosenPolicy = attributePolicyMap.get(attributeName);
				// A policy that supports the type fixes the cell in two cases: when it reports an
				// obvious result, or when no values were collected at all. If no policy decides, the
				// cell keeps the value copied from the first set.
				for (FusionPolicy policy : Stream.concat(Stream.ofNullable(chosenPolicy),
						policies.stream().filter(policy -> policy != chosenPolicy)).toList()) {
					switch (att.getValueType()) {
						case Ontology.INTEGER:
						case Ontology.REAL:
						case Ontology.NUMERICAL:
							// When no values were collected, the first policy that supports the
							// type decides at once with a missing value, whatever the others could
							// do.
							if (policy.supportsNumericValues()) {
								if (!doubleValues.isEmpty()) {
									double value = policy.getFusionResultDouble(doubleValues);
									// A result that is not obvious is thrown away and the next
									// policy is tried; the cell is written only on an obvious
									// result.
									if (policy.isResultObvious()) {
										goAhead = false;
										newTable.getExample(i).setValue(att, value);
									}
								} else {
									goAhead = false;
									newTable.getExample(i).setValue(att, Double.NaN);
								}
							} else {
								// Unsupported policies are only logged and passed over, once per
								// row and attribute.
								LOGGER.log(Level.WARNING, "Numeric not supported by policy " + policy.getName());
							}
							break;
						case Ontology.DATE:
						case Ontology.DATE_TIME:
						case Ontology.TIME:
							if (policy.supportsDateValues()) {
								if (!dateValues.isEmpty()) {
									Date valueDate = policy.getFusionResultDate(dateValues);
									if (policy.isResultObvious()) {
										goAhead = false;
										// Dates are stored as epoch milliseconds, the numeric form
										// the table keeps for date attributes.
										newTable.getExample(i).setValue(att, valueDate.getTime());
									}
								} else {
									goAhead = false;
									newTable.getExample(i).setValue(att, Double.NaN);
								}
							}else {
								LOGGER.log(Level.WARNING, "Date not supported by policy " + policy.getName());
							}
							break;
						default:
							if (policy.supportsNominalValues()) {
								if (!nominalValues.isEmpty()) {
									String valueString =  policy.getFusionResultString(nominalValues);
									if (policy.isResultObvious()) {
										goAhead = false;
										newTable.getExample(i).setValue(att, valueString);
									}
								} else {
									goAhead = false;
									// With no nominal values from any set, the cell gets a null
									// value rather than the first set's value.
									newTable.getExample(i).setValue(att, null);
								}
							} else {
								LOGGER.log(Level.WARNING, "Nominal not supported by policy " + policy.getName());
							}
							break;
					}
					// goAhead starts true for each attribute, so one decision stops only this
					// cell's policy loop.
					if (!goAhead) {
						// policy could resolve, maybe has "rendered" null
						LOGGER.log(Level.INFO, "Policy " + policy.getName() + " decided.");
						break;
					}
				}
			}
		}

		// removing the temporary metric attributes that were added to dataset objects.
		newTable = removeTemporaryMetricsAttributes(newTable);

		exampleSet.deliver(newTable);
	}


	// removing the temporary metric attributes that were added to dataset objects.
	private ExampleSet removeTemporaryMetricsAttributes(ExampleSet fusedTable) {
		// The given set is changed in place and returned; the three metric attributes are removed
		// from its attribute view.
		ExampleSet newTable = fusedTable;
		Attribute levensteinCrossDistanceAttribute = newTable.getAttributes().get("levenshteinCrossDistanceMean");
		Attribute jaroWinklerCrossDistanceAttribute = newTable.getAttributes().get("jaroWinklerCrossDistanceMean");
		Attribute fuzzyCrossDistanceAttribute = newTable.getAttributes().get("fuzzyCrossDistanceMean");
		newTable.getAttributes().remove(levensteinCrossDistanceAttribute);
		newTable.getAttributes().remove(jaroWinklerCrossDistanceAttribute);
		newTable.getAttributes().remove(fuzzyCrossDistanceAttribute);

		return newTable;
	}


	/**
	 * Only delegates to the superclass; doWork reads the raw policy list string through it.
	 */
	@Override
	public Parameters getParameters() {
		return super.getParameters();
	}


	/**
	 * Builds the user-facing parameters. The list of (attribute, policy) pairs is what doWork
	 * parses with transformString2List.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		List<String> nominalPolicyNames = new ArrayList<>();
		ParameterTypeList type = null;
		// The value column is a category over CONFLICT_NUMERIC_VECTOR with default index 0, so
		// only numeric-capable policy names are offered. The constructor has already filled the
		// array before this instance method runs.
		type = new ParameterTypeList(PARAMETER_RESOLVE_POLICY, "List of functions to generate.",
				new ParameterTypeAttribute("Attribute", "The attribute that defines the subject of the search",
						exampleSetTargetSchema, true, false) {
					private static final long serialVersionUID = 1L;

					@Override
					public Vector<String> getAttributeNames() {
						// Only special attributes whose role is exactly "Extension_Attribute" are
						// offered. Without ExampleSetMetaData on the target schema port, the list
						// is empty.
						Vector<String> names = new Vector<String>();
						MetaData metaData = getMetaData();
						if (metaData != null) {
							if (metaData instanceof ExampleSetMetaData) {
								ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
								for (AttributeMetaData amd : emd.getAllAttributes()) {
									if (amd.isSpecial() && amd.getRole().equals("Extension_Attribute"))
										names.add(amd.getName());
								}
							}
						}
						return names;
					}
				}, new ParameterTypeCategory(PARAMETER_RESOLVE_NUMERIC_DUPLICATES,
				"Select String Resolution Strategy", CONFLICT_NUMERIC_VECTOR, 0, false));
		// The policy list is required, yet doWork still falls back to Trust when the list parses
		// to no entries.
		type.setOptional(false);
		types.add(type);

		return types;
	}

}
