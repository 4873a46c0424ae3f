package com.solrevex.connection.catalog.backend.endpoint.connection.response;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A connection entry of the connection catalog, as the catalog answers lists, uploads, updates and deletions.
 */
@Data
@NoArgsConstructor
public class ConnectionEntryResponse {

    private String id;
    private String name;
    private String type;
    private String projectId;
}
