package com.solrevex.extension.insightshub.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Utility class for Insights Hub operations.
 * Provides helper methods for URL generation, tenant extraction, and asset type ID building.
 */
public final class InsightsTools {

   /**
    * The default value of the host environment.
    */
   public static final String DEFAULT_HOST_ENVIRONMENT = "eu1";

   /**
    * The default value of the host domain.
    */
   public static final String DEFAULT_HOST_BASEDOMAIN = "mindsphere.io";


   /**
    * The URL structure of the gateway.
    */
   public static final String GATEWAY_URL_FORMAT = "https://gateway.{0}.{1}";

   /**
    * The URL structure of the technical token endpoint.
    */
   public static final String TECHNICALTOKEN_URL_FORMAT = "https://tenant.piam.{0}.{1}/oauth/token";

   /**
    * Private constructor to prevent instantiation.
    */
   private InsightsTools() {
   }

   /**
    * Builds the Insights Hub Gateway URL from the default environment and base domain.
    *
    * @return the Gateway URL (without the trailing slash)
    */
   public static String getGatewayUrl() {
      return MessageFormat.format(GATEWAY_URL_FORMAT, DEFAULT_HOST_ENVIRONMENT, DEFAULT_HOST_BASEDOMAIN);
   }



    /**
     * Builds a full AssetType ID in the format "tenant.assetTypeName"
     * If the asset type name already contains a dot (not at its start), returns it unchanged.
     * If the asset type name or the tenant is null or empty, returns the asset type name unchanged.
     *
     * @param assetTypeName the asset type name without namespace
     * @param tenant        the tenant name
     * @return the full AssetType ID in the format "tenant.assetTypeName"
     */
    public static String buildAssetTypeId(String assetTypeName, String tenant) {
        // A null input returns null, and an empty input returns the empty string.
        if (assetTypeName == null || assetTypeName.isEmpty()) {
            return assetTypeName;
        }

        // Already has namespace (contains a dot)
        if (assetTypeName.contains(".") && !assetTypeName.startsWith(".")) {
            return assetTypeName;
        }

        // No tenant available, can't prefix
        if (tenant == null || tenant.isEmpty()) {
            return assetTypeName;
        }

        // For example, ("pump", "t1") gives "t1.pump".
        return tenant + "." + assetTypeName;
    }

    /**
     * Extracts the 'ten' (tenant) claim from a JWT access token.
     * The token is expected to be in either of these formats:
     * - Pure base64-encoded JWT (header.payload.signature)
     * - Bearer token (Bearer eyJ...)
     *
     * @param accessToken the JWT access token
     * @return the tenant name from the 'ten' claim
     * @throws IllegalArgumentException if the token is null or empty
     * @throws IllegalStateException    if the token cannot be decoded or doesn't contain 'ten' claim
     */
    public static String extractTenantFromJWT(String accessToken) {
        // Whitespace-only tokens are rejected here as well.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Access token cannot be null or empty");
        }

        // Remove "Bearer " prefix if present
        String token = accessToken.trim();
        // The prefix match ignores case and uses Locale.ROOT so that locale-specific case rules
        // cannot break it. The value 7 is the length of "bearer ", and the trailing trim drops any
        // extra spaces after the prefix.
        if (token.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
            token = token.substring(7).trim();
        }

        try {
            // Decode the JWT token without verification
            DecodedJWT jwt = JWT.decode(token);

            // Extract the 'ten' claim
            String tenant = jwt.getClaim("ten").asString();

            // asString() yields null when the claim is absent or is not a string.
            if (tenant == null || tenant.isEmpty()) {
                throw new IllegalStateException("JWT token does not contain a valid 'ten' claim");
            }

            return tenant;

        } catch (JWTDecodeException e) {
            // Only decode failures are wrapped here; the IllegalStateException for a missing claim
            // passes through unchanged.
            throw new IllegalStateException("Failed to decode JWT token: " + e.getMessage(), e);
        }
    }
}
