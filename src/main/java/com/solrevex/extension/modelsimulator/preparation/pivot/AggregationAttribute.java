package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.transformation.aggregation.AggregationFunction;
import com.solrevex.tools.LogService;

import java.util.logging.Level;

/**
 * Describes an attribute resulting of an aggregation by its name, the value type of the original attribute and the
 * aggregation function.
 *
 */
public class AggregationAttribute {

	private String name;
	private int originalValueType;
	private String function;
	private String rmCoreFunctionName;

	/**
	 * Sets the function through setFunction, so the RM core name is derived at construction.
	 */
	AggregationAttribute(String name, int originalValueType, String aggregationFunctionName, Attribute attribute) {
		this.name = name;
		this.originalValueType = originalValueType;
		setFunction(aggregationFunctionName, attribute);
	}

	public String getName() {
		return name;
	}

	int getOriginalValueType() {
		return originalValueType;
	}

	public void setFunction(String function, Attribute attribute) {
		this.function = function;
		try {
			AggregationFunction aggregationFunction = AggregationFunction.createAggregationFunction(function,
																										 attribute, false,
																										 false);
			// The RM core name is the target attribute name cut before the first "(", e.g. a
			// target "average(age)" gives "average". A name without "(" is kept whole.
			String target = aggregationFunction.getTargetAttribute().getName();
			rmCoreFunctionName = target;
			int sepIndex = target.indexOf("(");
			if(sepIndex >= 0){
				rmCoreFunctionName = target.substring(0, sepIndex);
			}
		} catch (OperatorException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot derive aggregation function from RM core for " + function + " and " + attribute.getName(), e);
			// If the function cannot be created, the given name is used, so the RM core name is
			// still set.
			rmCoreFunctionName = function;
		}
	}

	/**
	 * Returns the name of the aggregation function of this aggregation attribute.
	 */
	public String getFunction() {
		return function;
	}
	/** Returns the function name as reported by RM core, or the function name itself if it cannot be derived. */
	public String getRMCoreFunctionName(){
		return rmCoreFunctionName;
	}

	@Override
	public String toString() {
		return name + " (" + function + ")";
	}

	/**
	 * Two objects of this class are equal if their name, original value type and function are equal.
	 *
	 * @param other an object to compare with
	 * @return {@code true} if this object is the same as the other
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AggregationAttribute)) {
			return false;
		}
		AggregationAttribute o = (AggregationAttribute) other;
		// The derived RM core name takes no part in equality.
		return name.equals(o.name) && originalValueType == o.originalValueType && function.equals(o.function);
	}

	@Override
	public int hashCode() {
		return (name.hashCode() * 31 + originalValueType) * 31 + function.hashCode();
	}
}
