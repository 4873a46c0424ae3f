/*
 * Holds one trace id and is created through the Lombok-generated builder.
 */
package com.solrevex.connection.catalog.backend.endpoint.connection.response;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TraceableResponse {
    private String traceId;
}
