package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A population of individuals for evolutionary generation of the best input to reach the optimization goal.
 *
 */
class Population {

	/**
	 * Fixed seed, so two populations built from the same inputs draw the same random sequence.
	 */
	private RandomGenerator rng = RandomGenerator.getRandomGenerator(true, 1977);
	/**
	 * Example: 300 individuals give 10 competitors per tournament; below 60 individuals the
	 * minimum of 2 applies.
	 */
	private static final int TOURNAMENT_SIZE_FACTOR = 30;  // tournament: number of competitors participating in the tournament (population size divided by this factor)

	private List<Individual> individuals;
	private PreparationStatistics statistics;

	/**
	 * Creates a new Population with a fixed size and initializes it by choosing random values for the attributes. For
	 * this, an example set containing a single initial example is used.
	 *
	 * @param statistics             the training statistics which give e.g. the deviations of attributes
	 *                               which are needed by the evolutionary algorithm for generating new examples
	 * @param initialPredictionSet   initial example set used for prediction because it already contains columns for the
	 *                               prediction
	 * @param size                   number of individuals in the population
	 * @param optimizer              the Optimizer which is used to obtain the constant constraints of this optimization
	 *                               run
	 */
	Population(PreparationStatistics statistics, ExampleSet initialPredictionSet, int size, Optimizer optimizer) {
		// Presized beyond the initial size because addAll can grow the list before
		// performSelection shrinks it again.
		this.individuals = new ArrayList<>(size * 3);
		this.statistics = statistics;
		fill(initialPredictionSet, size, optimizer);
	}

	private void fill(ExampleSet initialPredictionSet, int size, Optimizer optimizer) {
		for (int i = 0; i < size; i++) {
			// Each individual gets its own copy of the single-example template, so setting values
			// never touches the template or other individuals. Only example 0 is ever written.
			ExampleSet clonedData = MaterializeDataInMemory.materializeExampleSet(initialPredictionSet);
			for (Attribute attribute : clonedData.getAttributes()) {
				if (attribute.isNominal()) {  // add any of the possible classes
					String constant = optimizer.getNominalConstantConstraint(attribute.getName());
					double value;
					if (constant != null) {  // use constant from constraints
						value = attribute.getMapping().mapString(constant);
					} else {  // pick random value from mapping
						// The value is drawn from the training attribute with the same name, then
						// mapped into the clone's own mapping, because index numbers may differ
						// between the two mappings. An empty mapping makes nextInt(0) throw.
						List<String> values = classValues(attribute);
						String randomValue = values.get(rng.nextInt(values.size()));
						value = attribute.getMapping().mapString(randomValue);
					}
					clonedData.getExample(0).setValue(attribute, value);
				} else if (attribute.isNumerical()) {  // pick random number according to deviations
					// NaN means no constant constraint for this attribute.
					double constant = optimizer.getNumericalConstantConstraint(attribute.getName());
					double value;
					if (!Double.isNaN(constant)) {  // use constant from constraints
						// Integer attributes are rounded, e.g. 3.6 becomes 4.
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
							value = (int) Math.round(constant);
						} else {
							value = constant;
						}
					} else {  // pick random number within one standard deviation around the average
						// Uniform draw in [avg - sd, avg + sd]. Example: average 10 and variance 4
						// give sd 2, so values fall in 8 to 12.
						double sd = statistic(attribute, NumericalStatisticsHandler.Type.STD_DEV);
						double avg = statistic(attribute, NumericalStatisticsHandler.Type.AVG);
						value = rng.nextDoubleInRange(avg - sd, avg + sd);
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
							value = (int) Math.round(value);
						}
					}
					clonedData.getExample(0).setValue(attribute, value);
				}
			}
			individuals.add(new Individual(clonedData));
		}
	}

	/** The values of the nominal attribute in the training statistics. */
	private List<String> classValues(Attribute attribute) {
		return new ArrayList<>(statistics.getNominalValueCountHandler().getValueCounts(attribute.getName()).keySet());
	}

	private double statistic(Attribute attribute, NumericalStatisticsHandler.Type type) {
		return statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(type);
	}

	/**
	 * @return the best individual of this population
	 */
	Individual getBest() {
		// Relies on Individual's natural ordering; throws if the population is empty.
		return Collections.max(individuals);
	}

	/**
	 * Returns the individual with the given index.
	 *
	 * @param index  index of the individual
	 * @return the individual at the given index
	 */
	Individual getIndividual(int index) {
		return individuals.get(index);
	}

	/**
	 * @return the size of the population
	 */
	int size() {
		return individuals.size();
	}

	/**
	 * Adds individuals to the population
	 *
	 * @param newIndividuals  A list of individuals that should be added to the population.
	 */
	void addAll(List<Individual> newIndividuals) {
		individuals.addAll(newIndividuals);
	}

	/**
	 * The population is totally unfit when no individual has a valid fitness value (if all these values are infinite).
	 *
	 * @return a boolean value which indicates that the population is totally unfit because no fitness value is valid
	 */
	boolean isUnfit() {
		// Also returns true for an empty population.
		for (Individual ind : individuals) {
			if (!Double.isInfinite(ind.getFitness())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This method selects a new population based on the current population using tournament selection. The number of
	 * participants in a tournament is the current population size divided by {@value Population#TOURNAMENT_SIZE_FACTOR},
	 * but at least 2.
	 *
	 * @param desiredSize  The desired number of the next generation created 
	 * @param elitist      Whether the best individual should directly move on to the next iteration
	 */
	void performSelection(int desiredSize, boolean elitist) {
		List<Individual> nextGeneration = new LinkedList<>();  // this will contain the completely new population
		if (elitist) {  // the best individual automatically moves on to next generation
			double bestFitness = Double.NEGATIVE_INFINITY;
			Individual bestIndividual = null;
			for (Individual ind : individuals) {  // find best
				// Strict comparison: among equally fit individuals the first one found wins.
				if (ind.getFitness() > bestFitness) {
					bestFitness = ind.getFitness();
					bestIndividual = ind;
				}
			}
			if (bestIndividual != null) {
				nextGeneration.add(new Individual(bestIndividual));
			}
		}
		// Participants are drawn with replacement from the current list, offspring included, so
		// one individual can take part twice.
		int tournamentSize = Math.max(2, individuals.size()/TOURNAMENT_SIZE_FACTOR);  // number of competitors participating in the tournament
		while (nextGeneration.size() < desiredSize) {  // fill population (already contains best)
			// tournament selection:
			// choose randomly a few (tournamentSize) participants
			List<Individual> tournament = new ArrayList<>(tournamentSize);
			for (int t = 0; t < tournamentSize; t++) {
				tournament.add(getIndividual(rng.nextInt(size())));
			}
			// take the best participant of the tournament to be the tournament winner
			double bestFitness = Double.NEGATIVE_INFINITY;
			Individual bestIndividual = null;
			for (Individual ind : tournament) {
				if (ind.getFitness() > bestFitness) {
					bestFitness = ind.getFitness();
					bestIndividual = ind;
				}
			}
			// a clone of the best individual is added to the next generation
			if (bestIndividual != null) {
				// The same winner can enter the next generation several times, each time as a
				// separate Individual.
				nextGeneration.add(new Individual(bestIndividual));
			}
		}
		// apply changes
		individuals.clear();
		addAll(nextGeneration);
	}

	/**
	 * Creates and returns a new example set by mutating the individual at the given index.
	 *
	 * @param index       index of the individual to be mutated
	 * @param optimizer   the Optimizer which is used to obtain constraint definitions for this optimization run; this
	 *                    is necessary, because no attribute may be modified if a constant constraint was defined by the
	 *                    user
	 * @return an ExampleSet with a single example containing the mutated individual's data
	 */
	ExampleSet mutate(int index, Optimizer optimizer) {
		ExampleSet clonedData = MaterializeDataInMemory.materializeExampleSet(individuals.get(index).getExampleSet());
		// Example: with 5 attributes each one mutates with probability 0.2, so on average one
		// attribute changes per call.
		double mutationProb = 1 / (double) clonedData.getAttributes().size();  // a chromosome gets mutated with a probability of 1/n
		for (Attribute attribute : clonedData.getAttributes()) {
			if (rng.nextDouble() < mutationProb) {  // mutate attribute
				if (attribute.isNominal()) {  // swap with random class
					if (optimizer.getNominalConstantConstraint(attribute.getName()) == null) {  // only if there is NO constant constraint
						List<String> values = classValues(attribute);
						String randomValue = values.get(rng.nextInt(values.size()));
						clonedData.getExample(0).setValue(attribute, attribute.getMapping().mapString(randomValue));
					}
				} else if (attribute.isNumerical()) {  // add uniform noise within one standard deviation
					if (Double.isNaN(optimizer.getNumericalConstantConstraint(attribute.getName()))) {  // only if there is NO constant constraint
						double sd = statistic(attribute, NumericalStatisticsHandler.Type.STD_DEV);
						// Uniform noise in [-sd, sd] is added to the current value. The result is
						// not bounded to the training range.
						double newValue = clonedData.getExample(0).getValue(attribute) + rng.nextDoubleInRange(-sd, sd);
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)) {
							newValue = (int) Math.round(newValue);
						}
						clonedData.getExample(0).setValue(attribute, newValue);
					}
				}
			}
		}
		return clonedData;
	}

	/**
	 * Creates and returns a new example set containing the crossover of two individuals. Both parents are given by
	 * their indices in this population.
	 * @param parentIndex1  index of the first parent
	 * @param parentIndex2  index of the second parent
	 * @return an ExampleSet with a single example containing the data of the new individual
	 */
	ExampleSet crossover(int parentIndex1, int parentIndex2) {
		// The child starts as a copy of parent 1. Attributes are looked up by name in each parent,
		// because attribute objects belong to their own example set.
		ExampleSet child = MaterializeDataInMemory.materializeExampleSet(individuals.get(parentIndex1).getExampleSet());
		ExampleSet parent1 = individuals.get(parentIndex1).getExampleSet();
		ExampleSet parent2 = individuals.get(parentIndex2).getExampleSet();
		// Each attribute picks its parent independently, so any mix of the two parents can result.
		double crossoverProb = 0.5;  // attribute crossover probability: with 50% chance an attribute is taken from parent 1 or parent 2
		for (Attribute attribute : child.getAttributes()) {
			String newValue;
			if (attribute.isNominal()) {  // nominal attribute
				if (rng.nextDouble() < crossoverProb) {
					// Nominal values are moved as strings and remapped in the child's mapping,
					// since index numbers may differ between sets.
					newValue = parent1.getExample(0).getValueAsString(parent1.getAttributes().get(attribute.getName()));
				} else {
					newValue = parent2.getExample(0).getValueAsString(parent2.getAttributes().get(attribute.getName()));
				}
				child.getExample(0).setValue(attribute, attribute.getMapping().mapString(newValue));
			} else if (attribute.isNumerical()) {  // numerical attribute
				double newNumericalValue;
				if (rng.nextDouble() < crossoverProb) {
					newNumericalValue = parent1.getExample(0).getValue(parent1.getAttributes().get(attribute.getName()));
				} else {
					newNumericalValue = parent2.getExample(0).getValue(parent2.getAttributes().get(attribute.getName()));
				}
				child.getExample(0).setValue(attribute, newNumericalValue);
			}
		}
		return child;
	}

}
