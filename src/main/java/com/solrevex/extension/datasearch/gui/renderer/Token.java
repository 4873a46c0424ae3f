package com.solrevex.extension.datasearch.gui.renderer;

import java.io.Serializable;

/**
 * Used to differentiate token that belong to different entities.
 * 
 *
 */
public final class Token implements Serializable {

    private static final long serialVersionUID = 1L;
    /** token string. */
    private String token;
    /** weight. */
    private float weight;

    /**
     * Constructor.
     * 
     * @param token
     *            strings
     * @param parent
     *            a token parent, whose weight must be copied.
     */
    public Token(final String token, final Token parent) {
        // parent must not be null. Only its weight is taken over; the parent itself is not kept.
        this.token = token;
        weight = parent.getWeight();
    }

    /**
     * Constructor.
     * 
     * @param token
     *            string
     * @param weight
     *            weight
     */
    public Token(final String token, final float weight) {
        this.token = token;
        this.weight = weight;
    }

    /**
     * Get the token string.
     * 
     * @return the token string
     */
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Yields only the token string, without the weight.
        return token;
    }

    /**
     * Returns the weight of this token.
     * 
     * @return token weight.
     */
    public float getWeight() {
        return weight;
    }

}
