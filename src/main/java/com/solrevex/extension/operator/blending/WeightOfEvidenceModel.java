package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.tools.container.Tupel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * The model returned by executing the Weight of Evidence job. The {@link #applyOnData(ExampleSet)} does the actual
 * transformation to WoE numbers.
 * 
 * 
 */
public class WeightOfEvidenceModel extends DiscretizationModel {

	private static final long serialVersionUID = 236646333153340251L;

	/**
	 * Maps a name of numerical attribute to an array of woe values, one per range of that attribute, followed by the
	 * value for the missing class if it is used
	 */
	private Map<String, double[]> woeValueMap;
	
	/**
	 * When true, the last entry of each woe array holds the value for missing (NaN) inputs.
	 */
	private boolean missingClassUsed;

	private String binaryTargetAttributeName;

	protected WeightOfEvidenceModel() {

	}

	/**
	 * 
	 * @param exampleSet
	 * @param ranges
	 *            {@link DiscretizationModel}
	 * @param binaryTargetAttributeName
	 * @param missingClassUsed
	 * @param woeValueMap
	 */
	public WeightOfEvidenceModel(final ExampleSet exampleSet,
			final Map<String, SortedSet<Tupel<Double, String>>> ranges, final String binaryTargetAttributeName,
			final boolean missingClassUsed, final Map<String, double[]> woeValueMap) {
		super(exampleSet);
		setRanges(ranges);
		this.binaryTargetAttributeName = binaryTargetAttributeName;
		this.missingClassUsed = missingClassUsed;
		this.woeValueMap = woeValueMap;
	}

	/**
	 * Apply this model on the given {@link ExampleSet}
	 */
	@Override
	public ExampleSet applyOnData(final ExampleSet exampleSet) throws OperatorException {

		OperatorProgress progress = null;
		// Progress is shown only when the operator provides one. It steps once per numerical
		// attribute listed in getAttributeNames.
		if (getShowProgress() && getOperator() != null && getOperator().getProgress() != null) {
			progress = getOperator().getProgress();
			progress.setTotal(getAttributeNames().size());
		}

		// loop through all numerical attributes
		Attributes attributes = exampleSet.getAttributes();
		// allAttributes also visits special attributes, so those are transformed too if numerical
		// and listed.
		Iterator<Attribute> iterator = attributes.allAttributes();
		while (iterator.hasNext()) {
			Attribute attribute = iterator.next();
			if (attribute.isNumerical() && getAttributeNames().contains(attribute.getName())) {

				// get woe valueList
				double[] woeValues = woeValueMap.get(attribute.getName());
				int sizeOfRanges = woeValues.length;

				// loop through all examples and replace class label according to assigned range
				Set<Tupel<Double, String>> ranges = getRanges().get(attribute.getName());
				// Attributes without ranges are left unchanged but still count as a progress step.
				if (ranges != null) {
					for (Example example : exampleSet) {
						double value = example.getValue(attribute);
						// Without a missing class, NaN stays NaN.
						if (Double.isNaN(value)) {
							if (missingClassUsed) {
								// last weight value is for missing class
								example.setValue(attribute, woeValues[sizeOfRanges - 1]);
							}
						} else {
							// here we look for the first range that the value is lower/equal than the max range value
							int b = 0;
							// b follows the set's sorted order and indexes woeValues in step. With
							// upper bounds 10 and 20, value 10 gets woeValues[0] and 15 gets
							// woeValues[1]. A value above every bound is left unchanged.
							for (Tupel<Double, String> rangePair : ranges) {
								if (value <= rangePair.getFirst()) {
									example.setValue(attribute, woeValues[b]);
									break;
								}
								b++;
							}
						}
					}
				}

				if (progress != null) {
					progress.step();
				}
			}
		}

		// Values are written into the given set, which is itself returned.
		return exampleSet;
	}

	// //////////////////
	// getters/setters//
	// ////////////////
	
	public boolean isMissingClassUsed() {
		return missingClassUsed;
	}

	public void setMissingClassUsed(final boolean missingClass) {
		this.missingClassUsed = missingClass;
	}

	public String getBinaryTargetAttributeName() {
		return binaryTargetAttributeName;
	}

	public void setBinaryTargetAttributeName(final String binaryTargetAttributeName) {
		this.binaryTargetAttributeName = binaryTargetAttributeName;
	}

	public Map<String, double[]> getWoeValueMap() {
		return woeValueMap;
	}

	public void setWoeValueMap(final Map<String, double[]> woeValueMap) {
		this.woeValueMap = woeValueMap;
	}

}
