package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.OperatorException;

import java.io.Serializable;

/**
 * Stored JSON carries one of these names in the "type" property. Renaming a name, or moving it to
 * another class, makes previously stored mappings unreadable.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = TargetEncodingMappingBinominal.class, name = "Binominal"),
		@JsonSubTypes.Type(value = TargetEncodingMappingPolynominal.class, name = "Polynominal"),
		@JsonSubTypes.Type(value = TargetEncodingMappingRegression.class, name = "Regression")
})
public interface TargetEncodingMapping extends Serializable {

	/**
	 * Trains a mapping on the given data set, using the given statistics.
	 *
	 * @param exampleSet the data set to train on
	 * @param statistics the statistics for the data set
	 * @throws OperatorException
	 */
	void train(ExampleSet exampleSet, PreparationStatistics statistics) throws OperatorException;

	/**
	 * Adds a new attribute to the example set that is not based on the respective nominal attribute but using the target
	 * encoding.
	 *
	 * @param exampleSet the example set to process
	 * @throws OperatorException
	 */
	void apply(ExampleSet exampleSet) throws OperatorException;
}
