/*
 * Pairs a string key with a double value and carries its own sort mode, so sorting a collection
 * orders entries in descending order by key, by absolute value, or by signed value.
 */
package com.solrevex.extension.modelsimulator.tools;

import java.io.Serializable;

public class KeyAndValue implements Comparable<KeyAndValue>, Serializable {

    private static final long serialVersionUID = -8937063619537748896L;
    private String key;
    private double value;
    /**
     * Checked before sortByAbsoluteValue in compareTo, so it wins when both are true.
     */
    private boolean sortByKey;
    private boolean sortByAbsoluteValue;

    private KeyAndValue() {
        // empty constructor
    }

    public KeyAndValue(String key, double value, boolean sortByKey, boolean sortByAbsoluteValue) {
        this.key = key;
        this.value = value;
        this.sortByKey = sortByKey;
        this.sortByAbsoluteValue = sortByAbsoluteValue;
    }

    public String getKey() {
        return key;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + ": " + value + " (sort by key: " + sortByKey + "; sort by absolute value: " + sortByAbsoluteValue + ")";
    }

    @Override
    public int compareTo(KeyAndValue o) {
        // The receiver's flags choose the mode, and comparing o to this reverses natural order, so
        // with signed values 2, -5 and 3 the order is 3, 2, -5, while absolute sorting gives -5,
        // 3, 2.
        if (sortByKey) {
            // Keys sort in descending string order, for example "b" before "a".
            return o.key.compareTo(key);
        } else if (sortByAbsoluteValue) {
            return Double.compare(Math.abs(o.value), Math.abs(value));
        } else {
            return Double.compare(o.value, value);
        }
    }
}
