/*
 * Adds a free-form map of connection details to the connection entry response; Lombok equality
 * also compares parent fields.
 */
package com.solrevex.connection.catalog.backend.endpoint.connection.response;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class ConnectionEntryWithDetails extends ConnectionEntryResponse{

    private Map<String, Object> connectionDetails;
}
