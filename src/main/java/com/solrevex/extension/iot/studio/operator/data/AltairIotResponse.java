/*
 * Plain mutable holder for one IoT service response: a status code, an error flag, extra values, a
 * more-results flag and a list of ThingProperties, each field with a getter and a setter.
 */
package com.solrevex.extension.iot.studio.operator.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AltairIotResponse {
    private int code;
    private boolean error;
    /**
     * Starts as an empty map, so extra() is never null until setExtra is called.
     */
    private Map<String, Object> extra = new HashMap<>();
    private boolean hasMore;
    private List<ThingProperties> result;

    public AltairIotResponse() {
        // Starts as an empty list, so result() can be added to without a null check.
        this.result = new ArrayList<>();
    }

    public AltairIotResponse(List<ThingProperties> result) {
        // Keeps the caller's list itself, so passing null leaves result null.
        this.result = result;
    }

    public int code() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean error() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public Map<String, Object> extra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<ThingProperties> result() {
        return result;
    }

    public void setResult(List<ThingProperties> result) {
        this.result = result;
    }

}
