/*
 * Exposes the names of other parameters that a parameter type observes.
 */
package com.solrevex.extension.hive.parameter;

import java.util.List;

public interface ObserverParameterType {
    public List<String> getObservedParameters();
}
