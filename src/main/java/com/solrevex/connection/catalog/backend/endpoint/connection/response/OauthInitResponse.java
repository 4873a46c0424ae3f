/*
 * Holds one redirect URL and is created through the Lombok-generated builder.
 */
package com.solrevex.connection.catalog.backend.endpoint.connection.response;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class OauthInitResponse {
    private String redirectUrl;
}
