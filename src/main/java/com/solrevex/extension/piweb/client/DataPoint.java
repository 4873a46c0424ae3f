package com.solrevex.extension.piweb.client;

/**
 * Class representing a data point in the PI servers.
 */
public class DataPoint {
    /**
     * Immutable. Parser uses the name as the label of a point's value column.
     */
    private final String webId;
    private final String name;
    private final DataType type;

    /**
     * Creates a new data point.
     * @param webId The WebId (ID) of the data point
     * @param name The point name (unique path in the PI servers)
     * @param type The data type of the data point
     */
    public DataPoint(final String webId, final String name, final DataType type) {
        // No null checks are made; values are stored as given.
        this.webId = webId;
        this.name = name;
        this.type = type;
    }

    /**
     * @return The point's WebId (unique ID).
     */
    public String getWebId() {
        return webId;
    }

    /**
     * @return The point's name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The point's data type.
     */
    public DataType getType() {
        return type;
    }
}
