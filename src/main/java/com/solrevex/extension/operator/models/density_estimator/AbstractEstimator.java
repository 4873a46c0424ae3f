/*
 * Base for per-class univariate density models used as a preprocessing model. For every label
 * value and every chosen attribute, learn fits a distribution supplied by the subclass's
 * getEstimatedDistribution and scores the fit with a Kolmogorov–Smirnov p-value. When the p-value
 * reaches weightThreshold, it keeps the raw sample, its weight and a text line. applyOnData refits
 * each kept sample and adds one P(attribute|label=value) attribute holding each example's density
 * or mass. setWeightThreshold and setFailonError only affect learn calls made after them.
 */
package com.solrevex.extension.operator.models.density_estimator;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.AttributeValueFilter;
import com.solrevex.example.set.ConditionedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.tools.ExpressionEvaluationException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import smile.stat.distribution.AbstractDistribution;
import smile.stat.hypothesis.KSTest;

public abstract class AbstractEstimator extends PreprocessingModel {
	private static final long serialVersionUID = 779005965804024680L;
	protected Attribute label;
	protected AttributeWeights weights;
	protected double weightThreshold;
	
	/**
	 * Holds, per label value, the sample of one attribute used to fit its distribution; a null
	 * sample marks a distribution that could not be built.
	 */
	class UnivariateDistribution implements Serializable{
		
		private static final long serialVersionUID = -1113442091984969704L;
		String attributeName;
		HashMap<String, double[]> attributeValuesMap;
		
		public UnivariateDistribution(String name) {
			this.attributeName = name;
			this.attributeValuesMap = new HashMap<>();
		}
		
	}
	/**
	 * Stores one univariate distribution per attribute, keyed by attribute name.
	 */
	protected HashMap<String, UnivariateDistribution> listOfUnivariate = new HashMap<>();
	protected boolean isRealDistribution;

	/**
	 * Defaults to true, so the first fit that throws IllegalArgumentException aborts learn.
	 */
	protected boolean failonError;
	protected StringBuilder resultStringBuilder;
	
	protected AbstractEstimator(ExampleSet exa) {
		super(exa);
		label = getTrainingHeader().getAttributes().getLabel();
		this.failonError = true;
		this.resultStringBuilder = new StringBuilder();
		weights = new AttributeWeights();
		weightThreshold = 0.0;
	}

	public void learn(ExampleSet exa, Set<Attribute> attributes) throws ExpressionEvaluationException, DistributionNotBuildableException {
		for (Attribute attribute: attributes) {
			// Calling learn again replaces the entries for these attribute names, but the weights
			// and text already collected are kept.
			listOfUnivariate.put(attribute.getName(), new UnivariateDistribution(attribute.getName()));
		}
		
		for (String labelValue: label.getMapping().getValues()) {
			
			AttributeValueFilter filter = new AttributeValueFilter(exa, label.getName() + " = " + labelValue);
			// Each label value gets its own in-memory subset; for example, label values yes and no
			// give two subsets and, with attributes a and b, four fits.
			ExampleSet filteredSet = MaterializeDataInMemory.materializeExampleSet(new ConditionedExampleSet(exa, filter));
			filteredSet.recalculateAllAttributeStatistics();
			
			for (Attribute attribute: attributes) {
				UnivariateDistribution thisAttributesDists = listOfUnivariate.get(attribute.getName());
				String newAttributeName = "P("+attribute.getName()+"|label="+labelValue+")";
				try {
					double[] values = getValuesAsDoubleArray(attribute.getName(), filteredSet);
					AbstractDistribution dist = getEstimatedDistribution(values);
					double pValue = getPvalue(values, dist);
					// With the default threshold 0.0 every numeric p-value passes; a NaN p-value
					// fails the comparison and the pair is left out of the map, so applyOnData
					// creates no attribute for it.
					if (pValue >= weightThreshold) {
						thisAttributesDists.attributeValuesMap.put(labelValue, values);
						weights.setWeight(newAttributeName, pValue);
						this.resultStringBuilder.append("Distribution for "+attribute.getName()+" class: "+labelValue+ ": "+dist.toString()+"\n");						
					}
				} catch (IllegalArgumentException ex) {
					if (!failonError) {
						log(ex.getMessage() + " Causing attribute: "+ attribute.getName()+". Causing class: "+labelValue+"." + " Will create a dummy distribution with missings.", LogService.WARNING);
						// A null sample makes applyOnData use UnbuildableDistribution for this
						// pair, and the NaN weight marks it as unscored.
						thisAttributesDists.attributeValuesMap.put(labelValue, null);
						weights.setWeight(newAttributeName, Double.NaN);
						this.resultStringBuilder.append("Distribution for "+attribute.getName()+" class: "+labelValue+": Distribution not buildable. Using dummy distribution\n");						
					} else {				
						throw new DistributionNotBuildableException(ex.getMessage() + " Causing attribute: "+ attribute.getName()+". Causing class: "+labelValue+".");
					}
				}
			}
		}
		// The header is inserted in front only after the loop, because it needs the final number
		// of attributes.
		this.resultStringBuilder.insert(0, "Univariate Density Model for "+listOfUnivariate.size()+" Attributes\n");		
	}

	@Override
	public ExampleSet applyOnData(ExampleSet exa) {
		Attributes atts = exa.getAttributes();
		
		// create needed attributes
		Attribute[] pValueAttribute = new Attribute[label.getMapping().size()*listOfUnivariate.size()];
		int counter = 0;
		for (UnivariateDistribution univariate: this.listOfUnivariate.values()) {
			for (String labelValue: univariate.attributeValuesMap.keySet()) {
				String newAttributeName = "P("+univariate.attributeName+"|label="+labelValue+")";
				pValueAttribute[counter] = AttributeFactory.createAttribute(newAttributeName, Ontology.NUMERICAL);
				pValueAttribute[counter].setTableIndex(atts.size());
				exa.getExampleTable().addAttribute(pValueAttribute[counter]);
				atts.addRegular(pValueAttribute[counter]);
				++counter;
			}
		}

		// now do the calculation
		int i = 0;
		// Walks the same HashMap values and key sets in the same order as the creation loop, so i
		// addresses the attribute created for this pair; the map must not change between the two
		// loops.
		for (UnivariateDistribution univariate: this.listOfUnivariate.values()) {
			Attribute attribute = exa.getAttributes().get(univariate.attributeName);
			for (String labelValue: univariate.attributeValuesMap.keySet()) {
				AbstractDistribution dist;
				if (univariate.attributeValuesMap.get(labelValue) == null) {
					dist = new UnbuildableDistribution();
				} else {
					// The distribution is refitted from the stored sample rather than kept from
					// learn.
					dist = getEstimatedDistribution(univariate.attributeValuesMap.get(labelValue));
				}
				for (Example example: exa) {
					// Discrete estimators get the value truncated to int, so 1.9 is scored as 1.
					if (this.isRealDistribution)
						example.setValue(pValueAttribute[i], dist.p(example.getValue(attribute)));
					else
						example.setValue(pValueAttribute[i], dist.p((int)example.getValue(attribute)));
				}
				i = i+1;
			}
		}
		return(exa);
	}

	public double getPvalue(double[] values, AbstractDistribution dist) {
		// Runs a one-sample Kolmogorov–Smirnov test of the sample against a distribution fitted to
		// that same sample.
		return(KSTest.test(values, dist).pvalue);
	}
	
	public abstract AbstractDistribution getEstimatedDistribution(double[] values);

	public double getValue(Attribute targetAttribute, double value) {
		return(value);
	}

	protected double[] getValuesAsDoubleArray(String aName, ExampleSet exa) {
		double values[] = new double[exa.size()];
		Attribute attribute = exa.getAttributes().get(aName);
		int i = 0;
		for (Example example: exa) {
			values[i] = example.getValue(attribute);
			i = i+1;
		}
		return(values);
	}

	protected int[] getValuesAsIntegerArray(String aName, ExampleSet exa) {
		int values[] = new int[exa.size()];
		Attribute attribute = exa.getAttributes().get(aName);
		int i = 0;
		for (Example example: exa) {
			// The cast truncates toward zero: 2.7 becomes 2 and -2.7 becomes -2.
			values[i] = (int) example.getValue(attribute);
			i = i+1;
		}
		return(values);
	}

	
	public String toResultString() {
		return(this.resultStringBuilder.toString());
	}

	public AttributeWeights getWeights() {
		return(weights);
	}

	public void setWeightThreshold(double weightThreshold) {
		this.weightThreshold = weightThreshold;
	}

	public void setFailonError(boolean failonError) {
		this.failonError = failonError;
	}

	public boolean isFailonError() {
		return failonError;
	}

}
