package com.solrevex.extension.html5charts.charts.util;

import java.util.Objects;

/**
 *  A class for encapsulating additional JavaScript code blocks.
 *
 */
public class HTML5AdditionalScripts {

    /**
     * The possible script positions.
     */
    public enum Position{
    	/**
         * The script is placed before the chart.
         */
        BEFORE,

        /**
         * The script is placed after the chart.
         */
        AFTER
    }

    private String javaScript;
    private Position scriptPosition;

    /**
     * Creates a new instance and sets the script position to {@link Position#BEFORE}
     *
     * @param javaScript The JavaScript code. Must not be {@code null}.
     */
    public HTML5AdditionalScripts(final String javaScript) {
        // Scripts created with this constructor are placed before the chart.
        this(javaScript, Position.BEFORE);
    }

    /**
     * Creates a new instance.
     *
     * @param javaScript The JavaScript code. Must not be {@code null}.
     * @param scriptPosition The script position. Must not be {@code null}.
     */
    public HTML5AdditionalScripts(final String javaScript, final Position scriptPosition) {
        // Both values are checked here, so the getters, equals and hashCode never see null.
        if (javaScript == null) {
            throw new IllegalArgumentException("javaScript must not be null!");
        }
        if (scriptPosition == null) {
            throw new IllegalArgumentException("scriptPosition must not be null!");
        }
        this.javaScript = javaScript;
        this.scriptPosition = scriptPosition;
    }

    /**
     * Returns the JavaScript code.
     *
     * @return The JavaScript code.
     */
    public String getJavaScript() {
        return javaScript;
    }

    /**
     * Returns the position of the JavaScript code.
     *
     * @return The position.
     */
    public Position getScriptPosition() {
        return scriptPosition;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HTML5AdditionalScripts that = (HTML5AdditionalScripts) o;
        // Two instances are equal when they have the same script text and position. The enum is
        // compared by identity.
        return Objects.equals(javaScript, that.javaScript) &&
                scriptPosition == that.scriptPosition;
    }

    @Override
    public int hashCode() {
        return Objects.hash(javaScript, scriptPosition);
    }
}
