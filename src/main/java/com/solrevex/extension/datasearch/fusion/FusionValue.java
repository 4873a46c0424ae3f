package com.solrevex.extension.datasearch.fusion;

import java.util.Date;

/**
 * Encapsulates a value from a duplicate with additional information to give the policy the opportunity to choose an
 * appropriates value.
 * 
 * @param <T>
 *            The type of the value.
 * 
 */
public class FusionValue<T> {
    /**
     * All fields are set only in the constructor; the class offers no setters.
     */
    private T value;
    private Date recency;
    private double trustValue;
    private double rankingServer;

    /**
     * Constructor
     * 
     * @param value
     *            The value as string.
     * @param recency
     *            The recency value as date.
     * @param trustValue
     *            The trust value for this value.
     * @param rankingValue
     *            The ranking value of the server.
     */
    public FusionValue(T value, Date recency, double trustValue, double rankingValue) {
        // No argument is checked here, so value and recency may be null.
        this.value = value;
        this.recency = recency;
        this.trustValue = trustValue;
        this.rankingServer = rankingValue;
    }

    /**
     * @return the value
     */
    public T getValue() {
        return value;
    }

    /**
     * @return the recency
     */
    public Date getRecency() {
        return recency;
    }

    /**
     * @return the trustValue
     */
    public double getTrustValue() {
        return trustValue;
    }

    /**
     * @return The ranking value of the server.
     */
    public double getRankingValue() {
        return rankingServer;
    }

    /**
     * Returns a debug representation.
     */
    @Override
    public String toString() {
        // A null value or recency prints as "null" instead of throwing.
        return "Value:" + (value == null ? "null" : value.toString()) + " Recency:" + (recency == null ? "null" : recency.toString()) + " Trust:"
                + trustValue + " Ranking:" + rankingServer;
    }

}
