/*
 * Base for learners that hand numeric data to the Smile library and wrap the fitted Smile object
 * in a model. learn first runs initSmile, then turns the example set into a feature matrix and a
 * label array. It then picks regression or classification from the label type and lets the
 * subclass build the Smile model. After each build, the Smile threads are cleared whether or not
 * the build succeeded. Subclasses supply only the two create methods; the reproducibility
 * parameters are added to the parameter list here.
 */
package com.solrevex.extension.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.extension.operator.learner.ClassificationModel;
import com.solrevex.extension.operator.learner.RegressionModel;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.parameter.ParameterType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import smile.classification.SoftClassifier;
import smile.regression.Regression;

public abstract class AbstractSmileLearner extends AbstractLearner {
	

	public AbstractSmileLearner(OperatorDescription description) {
		super(description);
	}
	
	/**
	 * The reproducibility settings are applied before the data checks. The checks for numerical
	 * attributes and non-missing values run before learn converts any data to arrays.
	 */
	public void initSmile(ExampleSet exampleSet) throws OperatorException{
        //apply the reproducibility settings for the Smile library
        SmileHelper.handleReproducible(this);
        //only numerical attributes are supported
        Tools.onlyNumericalAttributes(exampleSet, "this operator. The Smile libary only support numerical attributes");

        Tools.onlyNonMissingValues(exampleSet, this.getOperatorClassName(), this);
	}
	
	@Override
	public Model learn(ExampleSet exampleSet) throws OperatorException {
		initSmile(exampleSet);

		Attributes attributes = exampleSet.getAttributes();

		Attribute labelAttribute = attributes.getLabel();

		// data and label
		final Pair<double[][], double[]> data = SmileHelper.exampleSetToDataAndLabelArray(exampleSet, attributes,
				labelAttribute);
		final double[][] regularAttributeData = data.getFirst();
		final double[] labelData = data.getSecond();

		// A numerical label goes to the regression factory; a nominal one goes to the classifier
		// factory below.
		if (attributes.getLabel().isNumerical()) {
			Regression<double[]> regressionModel;
			try {
				regressionModel = createRegressionModel(regularAttributeData, labelData, attributes);
			} finally {
				// Clearing in finally also releases the Smile threads when the subclass throws a
				// UserError.
				this.clearSmile();
			}
			return new RegressionModel(exampleSet, regressionModel);
		} else if (attributes.getLabel().isNominal()) {
			// The classifier factory takes int labels, so each label value is cast, for example
			// 2.0 becomes 2.
			int[] labelClassesData = Arrays.stream(labelData).mapToInt(value -> (int) value).toArray();
			SoftClassifier<double[]> classificationModel;
			try {
				classificationModel = createClassificationModel(regularAttributeData,
						labelClassesData, attributes);
			} finally {
				this.clearSmile();
			}
			return new ClassificationModel(exampleSet, classificationModel);
		}
		// A label that is neither numerical nor nominal yields no model.
		return null;
	}
	
	/**
	 * Overwrite this method to create your regression model if learner supports regression
	 * @param attributeData
	 * @param labelData
	 * @param attributes 
	 */
	protected abstract Regression<double[]> createRegressionModel(double[][] attributeData, double[] labelData, Attributes attributes) throws UserError;

	/**
	 * Overwrite this method to create your classification model if learner supports classification
	 * @param attributeData
	 * @param labelClassesData
	 * @param attributes 
	 */
	protected abstract SoftClassifier<double[]> createClassificationModel(double[][] attributeData, int[] labelClassesData, Attributes attributes) throws UserError;
	
	/**
	 * learn calls this after each model creation.
	 */
	public void clearSmile(){
		SmileHelper.clearSmileThreads();
	}

	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// TODO support all capabilities
		return false;
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {

		List<ParameterType> types = super.getParameterTypes();
		// The reproducibility parameters are appended after the inherited ones.
		types.addAll(SmileHelper.getReproducibleParameter(this));
        
        return types;
	}
}
