package com.solrevex.extension.modelsimulator.optimizer;

import com.solrevex.example.ExampleSet;


/**
 * One candidate of the optimizer: a single-example data set of input values and the fitness the model gave it. The
 * natural order is by fitness, so the largest is the best.
 */
public class Individual implements Comparable<Individual> {

	private final ExampleSet exampleSet;
	private double fitness = Double.NaN;

	public Individual(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
	}

	/** A copy with the same values and fitness. */
	public Individual(Individual other) {
		this.exampleSet = other.exampleSet;
		this.fitness = other.fitness;
	}

	public ExampleSet getExampleSet() {
		return exampleSet;
	}

	public double getFitness() {
		return fitness;
	}

	public void setFitness(double fitness) {
		this.fitness = fitness;
	}

	@Override
	public int compareTo(Individual other) {
		return Double.compare(fitness, other.fitness);
	}
}
