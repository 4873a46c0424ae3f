/*
 * Learns how often each nominal value of each training attribute occurs, and later rewrites rare
 * values to one replacement string. learn fills replacementHashmaps and the target name list, and
 * applyOnData and getTargetAttributes iterate that list, so learn (or readResolve on a stored
 * model) must run first. A value is rare when its count, or that count divided by
 * numberOfTrainingExamples in relative mode, falls below threshold. getValue does the same test
 * for a single value index.
 */
package com.solrevex.extension.operator.blending;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.repository.versioned.JsonStorableModel;
import com.solrevex.tools.Ontology;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The resulting model for the Replace Rare Values operator.
 *
 */
public class ReplaceRareValuesModel extends PreprocessingModel implements JsonStorableModel {

	private static final long serialVersionUID = 4664306722034112674L;

	/** The value counts per attribute name. */
    private LinkedHashMap<String, HashMap<String, Double>> replacementHashmaps;

    /**
     * Compared with a raw count, or with a fraction of the training size when relativeThreshold is
     * set; with the default of 5, a value counted 3 times is replaced.
     */
    private double threshold = 5;
    
    private String replacement = "OTHER";
    private boolean replaceIfUnknown = false;
    
    private boolean relativeThreshold = false;
    
    private int numberOfTrainingExamples = 0;
    /**
     * This is the set of target attribute names
     */
    private List<String> targetAttributeNames;

    /**
     * Left out of JSON storage, so a stored model depends on targetAttributeNames to find its
     * attributes again.
     */
    @JsonIgnore
    private Attributes targetAtts;

    /**
     * This method is only for serialization purposes
     */
    protected ReplaceRareValuesModel() {
    }

    /**
     * Constructors.
     */
    public ReplaceRareValuesModel(final ExampleSet exampleSet) {
        super(exampleSet);
        this.replacementHashmaps = new LinkedHashMap<>();
    }
    
    /**
     * Copies each attribute from the training set's attribute iterator into targetAtts and the
     * name list. Then, per attribute, it recalculates statistics and stores the count of every
     * mapping value, keyed by attribute name.
     */
    public void learn(ExampleSet exampleSet) {
		//save the target attribute names separately

    	targetAtts = new SimpleAttributes();

		targetAttributeNames = new ArrayList<>();
		for(Attribute a: exampleSet.getAttributes()) {
			targetAtts.addRegular(a);
			targetAttributeNames.add(a.getName());
		}
		numberOfTrainingExamples = exampleSet.size();
    	for(Attribute a: targetAtts) {
    		exampleSet.recalculateAttributeStatistics(a);
    		LinkedHashMap<String, Double> thisMap = new LinkedHashMap<>();
    		for(String value: a.getMapping().getValues()) {
    			double count = exampleSet.getStatistics(a, "count", value);
    			thisMap.put(value, count);
    		}
    		replacementHashmaps.put(a.getName(), thisMap);
    	}
	}

    /**
     * This operator works inline, therefore true is returned.
     */
    @Override
    protected boolean writesIntoExistingData() {
        return true;
    }

    /**
     * The applier method.
     * @throws OperatorException
     */
    @Override
    public ExampleSet applyOnData(final ExampleSet exampleSet) throws OperatorException {
    	// The clone receives the rebuilt attributes, while values are still read from the original
    	// set, whose attributes stay in place.
    	ExampleSet resultSet = exampleSet.clone();
    	Attributes attributes = exampleSet.getAttributes();
    	for (String attName: targetAttributeNames) {
    		Attribute currentAttribute = attributes.get(attName);
    		// Every learned name must exist in the input and be nominal; otherwise a UserError
    		// with code 962 or 963 stops the whole application.
    		if (currentAttribute == null) {
    			throw new UserError(getOperator(), 962, attName);
    		} else if (!currentAttribute.isNominal()) {
    			throw new UserError(getOperator(), 963, attName, Ontology.ATTRIBUTE_VALUE_TYPE.mapIndexToDisplayName(Ontology.NOMINAL),
    					Ontology.ATTRIBUTE_VALUE_TYPE.mapIndexToDisplayName(currentAttribute.getValueType()));
    		} 
    		Attributes resultAttributes = resultSet.getAttributes();
    		// The old attribute is dropped from the clone and a new one with the same name, value
    		// type and block type is added to the table, so the original column is never
    		// overwritten.
    		resultAttributes.remove(resultAttributes.get(currentAttribute.getName()));
    		Attribute newAttribute = AttributeFactory.createAttribute(currentAttribute.getName(), currentAttribute.getValueType(), currentAttribute.getBlockType());
    		resultSet.getExampleTable().addAttribute(newAttribute);
    		resultAttributes.addRegular(newAttribute);

    		AttributeRole role = attributes.getRole(currentAttribute);
    		// A special role such as label is copied onto the new attribute, since addRegular
    		// alone would leave it regular.
    		if (role.isSpecial()) {
    			resultAttributes.setSpecialAttribute(newAttribute, role.getSpecialName());
    		}
    		
    		HashMap<String, Double> thisMap = replacementHashmaps.get(currentAttribute.getName());
    		// Both sets are walked in step, one example each, so the clone must keep the same
    		// order and size as the input.
    		Iterator<Example> exampleIterator = exampleSet.iterator();
    		for (Example e: resultSet) {
    			String currentValue = exampleIterator.next().getValueAsString(currentAttribute);
    			String newValue = currentValue;
    			if (thisMap.containsKey(currentValue)) {
    				double valueToCheck = 0;
    				// In relative mode a value seen 3 times among 100 training examples gives
    				// 0.03, which is replaced under a threshold of 0.05; otherwise the raw count 3
    				// is compared.
    				if (this.relativeThreshold) {
    					double value =  thisMap.get(currentValue);
    					valueToCheck = value/numberOfTrainingExamples;
    				} else {
    					valueToCheck = thisMap.get(currentValue);
    				}
    				if (valueToCheck < this.threshold) {
    					newValue = this.replacement;
    				}
    			}
    			else {
    				// A value with no count from training is replaced only when replaceIfUnknown
    				// is set.
    				if (this.replaceIfUnknown) {
    					newValue = this.replacement;
    				}
    			}
    			e.setValue(newAttribute, newValue);
    		}
    	}
        return resultSet;
    }

    @Override
    public Attributes getTargetAttributes(final ExampleSet viewParent) {
    	// Collects the learned attributes that still exist in viewParent and silently skips
    	// missing ones, whereas applyOnData throws in that case.
    	Attributes targetAttributes = new SimpleAttributes();
    	for (String attName: targetAttributeNames) {
    		if (viewParent.getAttributes().get(attName) != null) {
    			targetAttributes.addRegular(viewParent.getAttributes().get(attName));
    		}
    	}
    	return targetAttributes;
    }

    /**
     * This method must be able to return transformed values also for Attributes which were unknown during the training
     * phase. Therefore they cannot be transformed and the original value is returned.
     */
    @Override
    public double getValue(final Attribute targetAttribute, final double value) {
        HashMap<String, Double> thisMap = replacementHashmaps.get(targetAttribute.getName());
        // The numeric value is treated as an index into the attribute's nominal mapping, which
        // recovers the string that was counted in training.
        String thisValue = targetAttribute.getMapping().mapIndex((int)value);
        // Unlearned attributes and uncounted values fall through and return the input unchanged,
        // regardless of replaceIfUnknown.
        if (thisMap != null && thisMap.containsKey(thisValue)) {
        	double valueToCheck = thisMap.get(thisValue);
        	if (this.relativeThreshold) {
        		valueToCheck = valueToCheck / numberOfTrainingExamples;
        	}
        	if (valueToCheck < this.threshold) {
        		return targetAttribute.getMapping().mapString(this.replacement);
        	}
        }
        return value;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

    public void setReplaceIfUnknown(boolean replaceIfUnknown) {
		this.replaceIfUnknown = replaceIfUnknown;
	}
    
    public void setRelativeThreshold(boolean relativeThreshold) {
		this.relativeThreshold = relativeThreshold;
	}

    /**
     * Restores the target attribute names for models that only stored the target attributes.
     */
    protected Object readResolve() throws ObjectStreamException {
        //save the target attribute names separately
		
		if(targetAttributeNames == null && targetAtts != null) {
			// Runs after Java deserialization: a model stored with only targetAtts gets its name
			// list rebuilt from them, and an existing list is left untouched.
			targetAttributeNames = new ArrayList<>();
			for(Attribute att : targetAtts) {
				targetAttributeNames.add(att.getName());
			}
		}
        return this;
    }
}
