/*
 * Checked exception carrying a map from each throwable to the port number it occurred on.
 */
package com.solrevex.extension.test.tools.testing;

import java.util.Map;
import java.util.stream.Collectors;

public class ProcessTestFailedMultiException extends Exception{

    private Map<Throwable, Integer> exceptions;

    public ProcessTestFailedMultiException(Map<Throwable, Integer> exceptions) {
        this.exceptions = exceptions;
    }

    public Map<Throwable, Integer> getExceptionMap() {
        return exceptions;
    }

    /**
     * Joins one "Port <n>: <message>" entry per map entry with spaces, in the map's iteration
     * order.
     */
    @Override
    public String getMessage() {
        return exceptions.entrySet().stream()
                .map(k -> "Port " + k.getValue() + ": " + k.getKey().getMessage()).collect(Collectors.joining(" "));
    }

}
