/*
 * Fits a Gaussian mixture on the training header's columns and applies it as a clustering. fit
 * must run before apply: it fills the shared per-column scaling, the parallel prior and component
 * lists and the BIC, and apply reads all of them without checking. apply converts each row with
 * the same column order and scaling and weighs every component's density by its prior. It appends
 * new attributes to the set it is given and returns that same set.
 */
package com.solrevex.extension.operator.clustering;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.extension.exceptions.MissingValueException;
import com.solrevex.extension.utility.SmileHelper;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

import smile.stat.distribution.MultivariateDistribution;
import smile.stat.distribution.MultivariateGaussianMixture;
import smile.stat.distribution.MultivariateMixture;

/**
 * Clusters with a multivariate Gaussian mixture fitted on the regular attributes. Applying it adds
 * the most probable component as cluster, the posterior of every component as
 * confidence(cluster_i) and, if asked, the outlier score of the mixture and of each component.
 * These are the attributes that {@link GaussianMixtureModelMetaData} announces.
 */
public class MultivariateGaussianMixtureModel extends AbstractModel {

	private static final long serialVersionUID = -3129374015863402571L;

	private final int k;
	private final boolean useDiagonal;
	private final boolean useBic;
	private final boolean addScore;
	private final boolean addIndividualScores;
	private final String scoreCalculation;
	private final boolean normalize;

	/**
	 * Names are taken in training-header order, and toData looks each one up by name. A set with
	 * extra or reordered columns still converts in this order, while a set lacking one of them
	 * fails.
	 */
	private final List<String> attributeNames = new ArrayList<>();
	/**
	 * Set by fit and read by scale. Without normalization they are 0 and 1 for every column, so
	 * scaling leaves values unchanged.
	 */
	private double[] minimum;
	private double[] range;
	/**
	 * Parallel lists: index i holds the prior and the distribution of cluster_i.
	 */
	private final List<Double> priors = new ArrayList<>();
	private final List<MultivariateDistribution> components = new ArrayList<>();
	/**
	 * NaN until fit runs.
	 */
	private double bic = Double.NaN;

	public MultivariateGaussianMixtureModel(ExampleSet trainingSet, int k, boolean useDiagonal, boolean useBic,
			boolean addScore, boolean addIndividualScores, String scoreCalculation, boolean normalize) {
		super(trainingSet);
		this.k = k;
		this.useDiagonal = useDiagonal;
		this.useBic = useBic;
		this.addScore = addScore;
		this.addIndividualScores = addIndividualScores;
		this.scoreCalculation = scoreCalculation;
		this.normalize = normalize;
		for (Attribute attribute : getTrainingHeader().getAttributes()) {
			attributeNames.add(attribute.getName());
		}
	}

	/** Fits the mixture: k components, or as many as the BIC chooses. A missing value fails (error 139). */
	public void fit(ExampleSet exampleSet) throws OperatorException {
		double[][] data = toData(exampleSet);
		int columns = attributeNames.size();
		minimum = new double[columns];
		range = new double[columns];
		for (int j = 0; j < columns; j++) {
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (double[] row : data) {
				min = Math.min(min, row[j]);
				max = Math.max(max, row[j]);
			}
			minimum[j] = normalize ? min : 0;
			// A constant column gets range 1 to avoid dividing by zero, so it scales to 0. For
			// example, a column from 2 to 10 gives minimum 2 and range 8, and a value of 6 becomes
			// 0.5.
			range[j] = normalize && max > min ? max - min : 1;
		}
		double[][] scaled = scale(data);
		// With BIC the component count comes from Smile, and k and useDiagonal are not used.
		MultivariateGaussianMixture mixture = useBic ? new MultivariateGaussianMixture(scaled)
				: new MultivariateGaussianMixture(scaled, k, useDiagonal);
		// Cleared so that a second fit replaces the components instead of adding to them.
		priors.clear();
		components.clear();
		for (MultivariateMixture.Component component : mixture.getComponents()) {
			priors.add(component.priori);
			components.add(component.distribution);
		}
		// Taken on the scaled data, so its value depends on the normalize setting.
		bic = mixture.bic(scaled);
	}

	public double getBIC() {
		return bic;
	}

	public int getNumberOfClusters() {
		return components.size();
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		double[][] data = scale(toData(exampleSet));
		int n = components.size();
		Attribute cluster = add(exampleSet, "cluster", Ontology.NOMINAL, "cluster");
		Attribute[] confidences = new Attribute[n];
		for (int i = 0; i < n; i++) {
			confidences[i] = add(exampleSet, "confidence(cluster_" + i + ")", Ontology.REAL, "confidence_cluster_" + i);
		}
		Attribute score = addScore ? add(exampleSet, "score", Ontology.REAL, "score") : null;
		// Length 0 unless both score flags are set, in which case the loops over it do nothing.
		Attribute[] componentScores = new Attribute[addScore && addIndividualScores ? n : 0];
		for (int i = 0; i < componentScores.length; i++) {
			componentScores[i] = add(exampleSet, "score(component_" + i + ")", Ontology.REAL, "scorecomponent_" + i);
		}
		// row keeps the data index in step with the example loop.
		int row = 0;
		for (Example example : exampleSet) {
			double[] densities = new double[n];
			double total = 0;
			int best = 0;
			for (int i = 0; i < n; i++) {
				densities[i] = components.get(i).p(data[row]);
				total += priors.get(i) * densities[i];
				// Only a strictly larger weighted density moves best, so ties go to the lower
				// index. For example, equal priors and densities for all components give
				// cluster_0.
				if (priors.get(i) * densities[i] > priors.get(best) * densities[best]) {
					best = i;
				}
			}
			example.setValue(cluster, "cluster_" + best);
			for (int i = 0; i < n; i++) {
				// Posterior of each component. When every weighted density is 0, the components
				// share equally, for example 0.25 each with four components.
				example.setValue(confidences[i], total > 0 ? priors.get(i) * densities[i] / total : 1d / n);
			}
			if (score != null) {
				example.setValue(score, score(total));
			}
			for (int i = 0; i < componentScores.length; i++) {
				// Per-component scores use the raw density, not weighted by the prior, while the
				// overall score uses the mixture total.
				example.setValue(componentScores[i], score(densities[i]));
			}
			row++;
		}
		return exampleSet;
	}

	/** The outlier score of a density: inverted_likelihood 1/p, likelihood p, negative_log_likelihood -log p. */
	private double score(double density) {
		// Any other name falls to the negative log branch. A density of 0 gives Infinity for both
		// the inverted and the negative log scores. For example, a density of 0.01 gives 100, 0.01
		// and about 4.61.
		switch (scoreCalculation) {
			case "inverted_likelihood":
				return 1d / density;
			case "likelihood":
				return density;
			default:
				return -Math.log(density);
		}
	}

	private double[][] toData(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> attributes = new ArrayList<>();
		for (String name : attributeNames) {
			Attribute attribute = exampleSet.getAttributes().get(name);
			if (attribute == null) {
				throw new UserError(null, "missing_attribute", name);
			}
			attributes.add(attribute);
		}
		try {
			return SmileHelper.exampleSetToDoubleArray(exampleSet, attributes, true);
		} catch (MissingValueException e) {
			// A missing value becomes user error 139 naming its attribute.
			throw new UserError(null, 139, e.getAttribute());
		}
	}

	private double[][] scale(double[][] data) {
		double[][] scaled = new double[data.length][];
		for (int r = 0; r < data.length; r++) {
			scaled[r] = new double[data[r].length];
			for (int j = 0; j < data[r].length; j++) {
				scaled[r][j] = (data[r][j] - minimum[j]) / range[j];
			}
		}
		return scaled;
	}

	private static Attribute add(ExampleSet exampleSet, String name, int valueType, String role) {
		Attribute attribute = AttributeFactory.createAttribute(name, valueType);
		// Appended to the underlying table and then given its role as a special attribute.
		exampleSet.getExampleTable().addAttribute(attribute);
		exampleSet.getAttributes().setSpecialAttribute(attribute, role);
		return attribute;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("Multivariate Gaussian Mixture Model: ").append(components.size())
				.append(" components, BIC ").append(bic);
		for (int i = 0; i < components.size(); i++) {
			text.append("\ncluster_").append(i).append(" (prior ").append(priors.get(i)).append("): ")
					.append(components.get(i));
		}
		return text.toString();
	}
}
