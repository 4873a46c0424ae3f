package com.github.welvidor.liblbfgs;

/**
 * Represents an objective function for welvidor optimization
 * 
 */
public interface Function {

    int getDimension();

    /**
     * Objective value at the input point; gradientAt returns the gradient of this same function
     * there.
     */
    double valueAt(double[] input);

    /**
     * The returned gradient array must have the same length as the input array.
     * @param input point at which to evaluate the gradient of the objective function;
     *              argument should not be overwritten
     * @return gradient array at the input point
     */
    double[] gradientAt(double[] input);
}
