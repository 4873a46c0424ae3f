package com.solrevex.extension.modelsimulator.optimizer;

/**
 * The event listener to communicate the optimized individuals during the optimization progress.
 */
public interface OptimizationListener {

    /**
     * Transfers the achieved state of optimization
     * @param bestIndividual The best individual achieved until now
     * @param generationID Number of generation
     */
    void nextGeneration(Individual bestIndividual, int generationID);

    /**
     * Pass the best individual after finishing the optimization
     */
    void optimizationFinished(Individual allTimeBestIndividual);
}
