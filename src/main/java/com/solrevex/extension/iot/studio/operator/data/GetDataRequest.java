/*
 * Immutable bundle of query inputs: a category switch with its category name, a set of thing IDs
 * and a start and end time, read back through accessors.
 */
package com.solrevex.extension.iot.studio.operator.data;

import java.time.ZonedDateTime;
import java.util.Set;

/**
 * Request parameters to do a get request for IoT Cloud data
 */
public class GetDataRequest {

    private final boolean useCategory;
    private final String category;
    private final Set<String> thingIds;
    private final ZonedDateTime startTime;
    private final ZonedDateTime endTime;

    public GetDataRequest(boolean useCategory, String category, Set<String> thingIds, ZonedDateTime startTime, ZonedDateTime endTime) {
        this.useCategory = useCategory;
        this.category = category;
        // The set is stored as passed, not copied, so later changes the caller makes to it are
        // visible here.
        this.thingIds = thingIds;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public boolean useCategory() {
        return useCategory;
    }

    public String category() {
        return category;
    }

    public Set<String> thingIds() {
        return thingIds;
    }

    public ZonedDateTime startTime() {
        return startTime;
    }

    public ZonedDateTime endTime() {
        return endTime;
    }

}
