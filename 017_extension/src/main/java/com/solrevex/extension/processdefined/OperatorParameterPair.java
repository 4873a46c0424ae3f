package com.solrevex.extension.processdefined;

import java.util.Objects;

/**
 * A pair of operator name and parameter key, together with the alias and documentation under
 * which the parameter is exposed by the template operator.
 */
public class OperatorParameterPair implements Comparable<OperatorParameterPair> {

    /**
     * Name of the operator that contains the parameter
     */
    private final String operator;

    /**
     * Key of the parameter to be replaced
     */
    private final String parameterKey;

    /**
     * The name of the new parameter in the template operator
     */
    private String alias;

    /**
     * The optional documentation for the parameter in the template operator
     */
    private String documentation;

    OperatorParameterPair(String operator, String parameterKey) {
        // The alias defaults to the parameter key and the documentation to null.
        this(operator, parameterKey, parameterKey, null);
    }

    OperatorParameterPair(String operator, String parameterKey, String alias, String documentation) {
        this.operator = operator;
        this.parameterKey = parameterKey;
        this.alias = alias;
        this.documentation = documentation;
    }

    @Override
    public String toString() {
        return operator + "." + parameterKey + ": " + alias;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OperatorParameterPair that = (OperatorParameterPair) o;
        // Identity is operator plus parameter key; alias and documentation are ignored. This
        // matches hashCode and compareTo.
        return Objects.equals(operator, that.operator) && Objects.equals(parameterKey, that.parameterKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, parameterKey);
    }

    @Override
    public int compareTo(final OperatorParameterPair o) {
        // Orders by operator, then by parameter key. Both must be non-null.
        int result = operator.compareTo(o.operator);
        if (result != 0) {
            return result;
        }
        return parameterKey.compareTo(o.parameterKey);
    }

    public String getParameter() {
        return parameterKey;
    }

    public String getOperator() {
        return operator;
    }

    public String getAlias() {
        // Inserts an underscore before each capital that follows another character, then
        // lower-cases. For example, "maxDepth" gives "max_depth" and "ABC" gives "a_bc". Needs a
        // non-null alias.
        return alias.replaceAll("(.)(\\p{Upper})", "$1_$2").toLowerCase();
    }

    public String getDocumentation() {
        return documentation;
    }

    /**
     * @param alias the new alias
     */
    void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * @param documentation the documentation for the parameter
     */
    void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

}
