/*
 * Same as the detailed response plus project ids, with only a no-arg constructor; fields are set
 * through the Lombok setters.
 */
package com.solrevex.connection.catalog.backend.endpoint.connection.response;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ConnectionEntryDetailedResponseV2 extends ConnectionEntryResponse {

    private String callerPermission;
    private String etag;
    private long size;
    private List<String> projectIds;
}
