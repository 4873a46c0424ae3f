/*
 * Jackson-mapped shape of a history reply: a list of Changes, each a timestamp with a map of
 * property names to values, plus a Paging block holding cursors for the next and previous pages.
 * Unknown JSON fields are ignored at each level, so extra fields in the reply do not fail parsing.
 */
package com.solrevex.extension.iot.studio.operator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryData {
    private List<Changes> data;
    private Paging paging;

    public List<Changes> getData() {
        return data;
    }

    public void setData(List<Changes> data) {
        this.data = data;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Changes {
        private Instant at;
        /**
         * Values stay untyped Objects, so callers must cast each property value themselves.
         */
        private Map<String, Object> properties;

        /**
         * Jackson needs this no-argument constructor to create an instance before filling it
         * through setAt and setProperties.
         */
        public Changes() {
        }

        public Changes(Instant at, Map<String, Object> properties) {
            this.at = at;
            this.properties = properties;
        }

        public Instant at() {
            return at;
        }

        public void setAt(Instant at) {
            this.at = at;
        }

        public Map<String, Object> properties() {
            return properties;
        }

        public void setProperties(Map<String, Object> properties) {
            this.properties = properties;
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Paging {
        /**
         * Maps the snake_case JSON key onto this field; without it Jackson would look for
         * nextCursor.
         */
        @JsonProperty("next_cursor")
        private String nextCursor;
        @JsonProperty("previous_cursor")
        private String previousCursor;

        public String nextCursor() {
            return nextCursor;
        }

        public void setNextCursor(String nextCursor) {
            this.nextCursor = nextCursor;
        }

        public String previousCursor() {
            return previousCursor;
        }

        public void setPreviousCursor(String previousCursor) {
            this.previousCursor = previousCursor;
        }
    }
}
