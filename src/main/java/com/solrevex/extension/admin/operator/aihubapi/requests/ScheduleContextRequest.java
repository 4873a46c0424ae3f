/*
 * Immutable holder for a scheduled job's context: lists of input and output locations and a map of
 * macro names to values. The collections are stored by reference with no copying or null checks,
 * so later changes by the caller show through the getters.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

import java.util.List;
import java.util.Map;

public class ScheduleContextRequest {

    private final List<String> inputLocations;
    private final List<String> outputLocations;
    private final Map<String, String> macros;

    public ScheduleContextRequest(List<String> inputLocations, List<String> outputLocations, Map<String, String> macros) {
        this.inputLocations = inputLocations;
        this.outputLocations = outputLocations;
        this.macros = macros;
    }

    public List<String> getInputLocations() {
        return inputLocations;
    }

    public List<String> getOutputLocations() {
        return outputLocations;
    }

    public Map<String, String> getMacros() {
        return macros;
    }

}
