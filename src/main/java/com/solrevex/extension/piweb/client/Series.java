package com.solrevex.extension.piweb.client;

import java.util.List;

/**
 * Simple data class for series data.
 */
public class Series {
    /**
     * Plain holder. The point list is stored as passed without a copy, and no field is checked for
     * null.
     */
    private final DataType type;
    private final String id;
    private final List<Point> points;

    /**
     * Class for data points (rows) within series data.
     */
    public static class Point {
        /**
         * The timestamp is kept as the raw string. No parsing happens here.
         */
        private final String timestamp;
        private final double numericValue;
        private final String stringValue;

        /**
         * @param timestamp The date and time of the point.
         * @param value The numeric value.
         */
        public Point(final String timestamp, final double value) {
            this.timestamp = timestamp;
            this.numericValue = value;
            // A numeric point has no string value.
            this.stringValue = null;
        }

        /**
         * @param timestamp The date and time of the point.
         * @param value The string value.
         */
        public Point(final String timestamp, final String value) {
            this.timestamp = timestamp;
            // A text point has NaN as its numeric value, so each point carries exactly one
            // meaningful value.
            this.numericValue = Double.NaN;
            this.stringValue = value;
        }

        /**
         * @return Date and time as a string.
         */
        public String getTimestamp() {
            return timestamp;
        }

        /**
         * @return Numeric value of the point.
         */
        public double getNumericValue() {
            return numericValue;
        }

        /**
         * @return String value of the point. Can be null.
         */
        public String getStringValue() {
            return stringValue;
        }
    }

    /**
     * Class for series data.
     * @param id The data set ID.
     * @param type Data set type.
     * @param points The data points (rows) in the data set.
     */
    public Series(final String id, final DataType type, final List<Point> points) {
        this.id = id;
        this.type = type;
        this.points = points;
    }

    /**
     * @return The data set's ID.
     */
    public String getId() {
        return id;
    }

    /**
     * @return The data set's data type.
     */
    public DataType getType() {
        return type;
    }

    /**
     * @return The points in the data set.
     */
    public List<Point> getPoints() {
        return points;
    }
}
