/*
 * Adds caller permission, etag and size to the connection entry response; Lombok generates
 * accessors and constructors, and equality includes parent fields.
 */
package com.solrevex.connection.catalog.backend.endpoint.connection.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class ConnectionEntryDetailedResponse extends ConnectionEntryResponse{
    private String callerPermission;
    private String etag;
    private long size;
}
