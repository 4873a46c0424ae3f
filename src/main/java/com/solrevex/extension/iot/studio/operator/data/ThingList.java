/*
 * Jackson-mapped page of Thing records, which reuses HistoryData.Paging for its page cursors.
 */
package com.solrevex.extension.iot.studio.operator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The response containing a page of things
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThingList {
    private List<Thing> data;
    private HistoryData.Paging paging;

    public List<Thing> data() {
        return data;
    }

    /**
     * Setters return this so calls can be chained, e.g. new
     * ThingList().setData(list).setPaging(p).
     */
    public ThingList setData(List<Thing> data) {
        this.data = data;
        return this;
    }

    public HistoryData.Paging paging() {
        return paging;
    }

    public ThingList setPaging(HistoryData.Paging paging) {
        this.paging = paging;
        return this;
    }
}
