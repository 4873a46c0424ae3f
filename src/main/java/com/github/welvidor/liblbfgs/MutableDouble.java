package com.github.welvidor.liblbfgs;

/**
 * Mutable double object for use in creating an evaluation function.
 */
public class MutableDouble {

    /**
     * Public and mutable so an evaluation callback can store its result in place.
     */
    public double val;

    public MutableDouble() {
        this(0.0);
    }

    public MutableDouble(double val) {
        this.val = val;
    }
}
