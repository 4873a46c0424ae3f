package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.RandomGenerator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Genetic search for attribute values of the prediction example that give the best model output. A
 * violated constraint gives the lowest possible fitness.
 */
public class Optimizer {

	private static final int MAX_POPULATION_SIZE = 80;
	private static final int MAX_GENERATIONS = 500;
	private static final int MAX_GENERATIONS_WITHOUT_IMPROVEMENT = 50;
	private static final boolean ELITIST = true;

	public enum Direction {
		MAXIMIZE("Maximize"), 
		MINIMIZE("Minimize"), 
		SPECIFIC_VALUE("Specific Value");
		
		private final String display;
		
		Direction(String displayName) {
			this.display = displayName;
		}
		
		@Override
		public String toString() {
			return display;
		}
	}

	public enum Limit {
		NO_LIMIT, 
		TIME_LIMIT,
		GENERATIONS_LIMIT
	}

	private Limit limit = Limit.NO_LIMIT;

	/**
	 * A value of -1 means run() derives the setting from the number of attributes.
	 */
	private int maxSeconds = -1;

	private int maxGenerations = -1;

	private int populationSize = -1;

	private boolean classification;

	private Direction direction;

	private String className;

	private double specificValue;

	/**
	 * Zero or a negative value turns off the standard deviation check.
	 */
	private double maxStandardDeviations = -1;

	private boolean stayAboveAttributeMin = false;

	private boolean stayBelowAttributeMax = false;

	/**
	 * NaN means no absolute bound is set.
	 */
	private double minValue = Double.NaN;

	private double maxValue = Double.NaN;

	private boolean shouldStop = false;

	private Individual currentBestIndividual = null;

	private List<OptimizationListener> optimizationListeners = new LinkedList<OptimizationListener>();
	/** The listeners that read the best individual from {@link #getCurrentBestIndividual()} (the optimizer dialog). */
	private List<com.solrevex.extension.modelsimulator.tools.OptimizationListener> progressListeners = new LinkedList<>();

	private Map<String, Double> numericalConstantConstraints = new HashMap<String, Double>();

	private Map<String, String> nominalConstantConstraints = new HashMap<String, String>();

	/**
	 * @param classification
	 *            If {@code true} the optimization is run on the confidence
	 *            attribute else on the predicted label
	 * @param direction
	 *            Whether to maximize, minimize or approach a specific value
	 * @param className
	 *            The value of interest
	 * @param specificValue
	 *            The target value used with {@link Direction#SPECIFIC_VALUE}
	 */
	public Optimizer(boolean classification, Direction direction, String className, double specificValue) {
		this.classification = classification;
		this.direction = direction;
		this.className = className;
		this.specificValue = specificValue;
	}

	public void setNoLimit() {
		this.limit = Limit.NO_LIMIT;
	}
	
	public void setTimeLimit(int maxSeconds) {
		this.limit = Limit.TIME_LIMIT;
		this.maxSeconds = maxSeconds;
	}
	
	public void setGenerationsLimit(int maxGenerations, int populationSize) {
		this.limit = Limit.GENERATIONS_LIMIT;
		this.maxGenerations = maxGenerations;
		this.populationSize = populationSize;
	}

	public void addOptimizationListener(OptimizationListener listener) {
		this.optimizationListeners.add(listener);
	}

	public void addOptimizationListener(com.solrevex.extension.modelsimulator.tools.OptimizationListener listener) {
		this.progressListeners.add(listener);
	}

	/** The best individual of the last finished generation, or null before the first. */
	public Individual getCurrentBestIndividual() {
		return currentBestIndividual;
	}

	public void shouldStop() {
		this.shouldStop = true;
	}

	/**
	 * For each constant attribute value constraints are added.
	 * 
	 * @param attributeName
	 * 			The name of the attribute that should be set to a constant value
	 * @param constant
	 * 			The value of the attribute
	 */
	public void addNumericalConstantConstraint(String attributeName, double constant) {
		numericalConstantConstraints.put(attributeName, constant);		
	}

	public void addNominalConstantConstraint(String attributeName, String constant) {
		nominalConstantConstraints.put(attributeName, constant);
	}

	double getNumericalConstantConstraint(String attributeName) {
		Double constant = numericalConstantConstraints.get(attributeName);
		// NaN marks an attribute with no numerical constant.
		return constant != null ? constant : Double.NaN;
	}

	String getNominalConstantConstraint(String attributeName) {
		return nominalConstantConstraints.get(attributeName);
	}

	/**
	 * Add a global constraint that each attribute needs to stay within a given
	 * standard deviation.
	 * 
	 * @param maxStandardDeviations
	 * 			The maximum distance from the training average in standard deviations
	 */
	public void setStandardDeviationGlobalConstraint(double maxStandardDeviations) {
		this.maxStandardDeviations = maxStandardDeviations;
	}

	/**
	 * Add a global constraint that each attribute needs to stay within a given
	 * absolute minimum.
	 *
	 * @param minValue
	 * 			The absolute minimum each attribute can assume
	 */
	public void setMinimumValueGlobalConstraint(double minValue) {
		this.minValue = minValue;
	}

	/**
	 * Add a global constraint that each attribute needs to stay within a given
	 * absolute maximum.
	 *
	 * @param maxValue
	 * 			The absolute maximum each attribute can assume
	 */
	public void setMaximumValueGlobalConstraint(double maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Add a global constraint that each attribute needs to stay below the max
	 * value of the corresponding attribute in the training data
	 * 
	 * @param stayBelowAttributeMax
	 * 			Whether the constraint is active
	 */
	public void setStayBelowAttributeMaxGlobalConstraint(boolean stayBelowAttributeMax) {
		this.stayBelowAttributeMax = stayBelowAttributeMax;
	}

	/**
	 * Add a global constraint that each attribute needs to stay above the min
	 * value of the corresponding attribute in the training data
	 * 
	 * @param stayAboveAttributeMin
	 * 			Whether the constraint is active
	 */
	public void setStayAboveAttributeMinGlobalConstraint(boolean stayAboveAttributeMin) {
		this.stayAboveAttributeMin = stayAboveAttributeMin;
	}

	public Individual run(Model model, PreparationStatistics statistics, ExampleSet predictionSet,
			RandomGenerator randomGenerator) throws OperatorException {
		RandomGenerator rng = randomGenerator;
		if (rng == null) {
			// A fixed seed makes runs without a supplied generator give the same result every
			// time.
			rng = RandomGenerator.getRandomGenerator(true, 1976);
		}

		int popSize = populationSize;
		if (popSize < 0) {
			// With 9 attributes this gives ceil(4 * 3) + 1 = 13. With 400 attributes it gives 81,
			// which is capped at 80.
			popSize = (int) Math.ceil(4 * Math.sqrt(predictionSet.getAttributes().size())) + 1;
			if (popSize > MAX_POPULATION_SIZE) {
				popSize = MAX_POPULATION_SIZE;
			}
		}

		int maxGen = maxGenerations;
		if (maxGen < 0) {
			// With 9 attributes this gives 50 * (3 + 1) = 200 generations. With 100 attributes it
			// gives 550, which is capped at 500. The cap also applies under the time limit and
			// with no limit.
			maxGen = MAX_GENERATIONS_WITHOUT_IMPROVEMENT * ((int) Math.ceil(Math.sqrt(predictionSet.getAttributes().size())) + 1);
			if (maxGen > MAX_GENERATIONS) {
				maxGen = MAX_GENERATIONS;
			}
		}

		Population population = new Population(statistics, predictionSet, popSize, this);
		for (com.solrevex.extension.modelsimulator.tools.OptimizationListener listener : progressListeners) {
			listener.optimizationStarted(maxGen);
		}
		int lastGenerationWithImprovement = 0;
		double lastBestFitness = Double.NEGATIVE_INFINITY;
		long startTime = System.currentTimeMillis();
		for (int g = 0; g < maxGen; g++) {
			// perform crossovers
			List<Individual> newChildren = new LinkedList<Individual>();
			// Each generation makes popSize / 2 children from randomly chosen parent indices, and
			// both indices may be the same.
			for (int c = 0; c < popSize / 2; c++) {
				newChildren.add(new Individual(population.crossover(
						rng.nextInt(popSize),
						rng.nextInt(popSize))));
			}
			population.addAll(newChildren);
			// mutate
			List<Individual> mutations = new LinkedList<Individual>();
			// Every parent and every child is mutated. With popSize 13 this gives 13 + 6 = 19,
			// then 38 individuals before selection cuts back to 13.
			int newPopSize = population.size(); // this includes the children
			for (int m = 0; m < newPopSize; m++) {
				mutations.add(new Individual(population.mutate(m, this)));
			}
			population.addAll(mutations);
			// evaluate
			evaluate(population, model, statistics);
			// This stop comes before selection and before the listeners are called for this
			// generation.
			if (population.isUnfit()) {
				// abort immediately if the population is unfit
				break;
			}
			// selection
			population.performSelection(popSize, ELITIST);

			// fire callback
			currentBestIndividual = population.getBest();
			for (OptimizationListener listener : optimizationListeners) {
				listener.nextGeneration(currentBestIndividual, g);
			}
			for (com.solrevex.extension.modelsimulator.tools.OptimizationListener listener : progressListeners) {
				listener.nextGeneration(g);
			}
			
			// Stop if no improvement for the last 50 generations
			double currentBestFitness = currentBestIndividual.getFitness();
			// Only a strictly higher fitness counts as an improvement, so a tie does not reset the
			// counter.
			if (currentBestFitness > lastBestFitness) {
				lastGenerationWithImprovement = g;
				lastBestFitness = currentBestFitness;
			}

			// The loop stops at the 51st generation in a row without improvement.
			if ((g - lastGenerationWithImprovement) > MAX_GENERATIONS_WITHOUT_IMPROVEMENT) {
				break;
			}
			
			if (this.limit == Limit.TIME_LIMIT) {
				long currentTime = System.currentTimeMillis();
				// Integer seconds with truncation: with maxSeconds 10 the loop stops once 11000 ms
				// have passed. The check runs only after a whole generation.
				if ((currentTime - startTime) / 1000 > maxSeconds) {
					break;
				}
			}

			// check if the user wants to stop
			if (shouldStop) {
				break;
			}
		}
		
		currentBestIndividual = population.getBest();
		for (OptimizationListener listener : optimizationListeners) {
			listener.optimizationFinished(population.getBest());
		}
		for (com.solrevex.extension.modelsimulator.tools.OptimizationListener listener : progressListeners) {
			listener.optimizationFinished();
		}

		return population.getBest();
	}

	/**
	 * This sends currentBestIndividual, which stays null until the first generation has finished.
	 */
	public void fireOptimizationFinished() {
		for (OptimizationListener listener : optimizationListeners) {
			listener.optimizationFinished(currentBestIndividual);
		}
		for (com.solrevex.extension.modelsimulator.tools.OptimizationListener listener : progressListeners) {
			listener.optimizationFinished();
		}		
	}

	private void evaluate(Population population, Model model, PreparationStatistics statistics) throws OperatorException {
		int size = population.size();
		for (int i = 0; i < size; i++) {
			Individual individual = population.getIndividual(i);
			// A violated constraint gives negative infinity, and the model is then not applied.
			double fitness = Double.NEGATIVE_INFINITY;
			boolean constraintsFulfilled = constraintsFulfilled(individual.getExampleSet(), statistics);
			if (constraintsFulfilled) {
				fitness = getFitness(model, individual.getExampleSet());
			}
			individual.setFitness(fitness);
		}
	}

	/**
	 * Only the first example is checked. An attribute with a constant skips all global checks, and
	 * nominal attributes are never checked.
	 */
	private boolean constraintsFulfilled(ExampleSet predictionSet, PreparationStatistics statistics) {
		for (Attribute attribute : predictionSet.getAttributes()) {
			// if there is a local constraint
			// no need to test for global constraints 
			boolean localConstraintsExist = false;
			if (getNominalConstantConstraint(attribute.getName()) != null || 
					!Double.isNaN(getNumericalConstantConstraint(attribute.getName()))) {
				localConstraintsExist = true;
			}			
			if (!localConstraintsExist) {
				// global absolute minimum
				if (!Double.isNaN(this.minValue)) {
					if (attribute.isNumerical()) {
						double value = predictionSet.getExample(0).getValue(attribute);
						if (value < minValue) {
							return false;
						}
					}
				}
				// global absolute maximum
				if (!Double.isNaN(this.maxValue)) {
					if (attribute.isNumerical()) {
						double value = predictionSet.getExample(0).getValue(attribute);
						if (value > maxValue) {
							return false;
						}
					}
				}
				// global checks
				if (stayAboveAttributeMin) {
					if (attribute.isNumerical()) {
						double min = statistic(statistics, attribute, NumericalStatisticsHandler.Type.MIN);
						double value = predictionSet.getExample(0).getValue(attribute);
						if (value < min)  {
							return false;
						}
					}
				}
				if (stayBelowAttributeMax) {
					if (attribute.isNumerical()) {
						double max = statistic(statistics, attribute, NumericalStatisticsHandler.Type.MAX);
						double value = predictionSet.getExample(0).getValue(attribute);
						if (value > max)  {
							return false;
						}
					}
				}
				if (maxStandardDeviations > 0) {
					if (attribute.isNumerical()) {
						double sd = statistic(statistics, attribute, NumericalStatisticsHandler.Type.STD_DEV);
						double avg = statistic(statistics, attribute, NumericalStatisticsHandler.Type.AVG);
						double value = predictionSet.getExample(0).getValue(attribute);
						// For example, an average of 10, sd 2 and a limit of 1.5 allow values from
						// 7 to 13.
						if (Math.abs(value - avg) > maxStandardDeviations * sd) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	private static double statistic(PreparationStatistics statistics, Attribute attribute, NumericalStatisticsHandler.Type type) {
		return statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(type);
	}

	/**
	 * Higher fitness is always better, so minimizing negates the value. A specific value scores
	 * the negative distance: a target of 5 and a value of 3.5 give -1.5.
	 */
	private double getFitness(Model model, ExampleSet predictionSet) throws OperatorException {
		ExampleSet predictionResultData = model.apply(predictionSet);
		double value;
		if (classification) {
			value = predictionResultData.getExample(0).getValue(predictionResultData.getAttributes().getConfidence(className));
		} else {
			value = predictionResultData.getExample(0).getValue(predictionResultData.getAttributes().getPredictedLabel());
		}
		switch (direction) {
		case MAXIMIZE:
			return value;
		case MINIMIZE:
			return -value;
		case SPECIFIC_VALUE:
			double distance = Math.abs(value - specificValue);
			return -distance;
		}
		// All three directions return above, so this line is reached only for a direction not
		// listed there.
		return Double.NaN;
	}

}
