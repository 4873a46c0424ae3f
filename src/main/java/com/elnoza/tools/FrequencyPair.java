package com.elnoza.tools;

/**
 * The counts of one value in two samples A and B.
 */
public class FrequencyPair {

    public long frequencyA;

    public long frequencyB;
}
