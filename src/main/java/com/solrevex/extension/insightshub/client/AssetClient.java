package com.solrevex.extension.insightshub.client;

import com.solrevex.extension.insightshub.client.exception.ApiExceptionMapper;
import com.solrevex.extension.insightshub.client.exception.EntityType;
import com.solrevex.extension.insightshub.client.exception.InsightsClientException;
import com.solrevex.extension.insightshub.client.exception.InsightsNotFoundException;
import com.solrevex.extension.insightshub.connection.InsightsCredentials;
import com.solrevex.extension.insightshub.generated.api.assets.AspecttypeApi;
import com.solrevex.extension.insightshub.generated.api.assets.AssetsApi;
import com.solrevex.extension.insightshub.generated.api.assets.AssettypeApi;
import com.solrevex.extension.insightshub.generated.api.assets.StructureApi;
import com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.assets.model.AspectListResource;
import com.solrevex.extension.insightshub.generated.api.assets.model.AspectTypeResource;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetListResource;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetResource;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetResourceWithHierarchyPath;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeListResource;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeResource;
import com.solrevex.extension.insightshub.generated.api.assets.model.AssetTypeResourceAllOfAspects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * Client to access Insights Hub assets.
 * <p>
 * All methods throw {@link InsightsClientException} for API errors;
 * {@link InsightsNotFoundException} is thrown when a requested resource was not found.
 */
public class AssetClient extends BaseInsightsClient {

    private static final Logger log = Logger.getLogger(AssetClient.class.getName());
    /**
     * Insights-generated IDs are exactly 32 lowercase hex characters. Uppercase letters or any
     * other length make the ID count as external.
     */
    private static final Pattern INSIGHTS_ID_PATTERN = Pattern.compile("^[a-f0-9]{32}$");

    private final AssetsApi assetsApi;
    private final AssettypeApi assettypeApi;
    private final AspecttypeApi aspecttypeApi;
    private final StructureApi structureApi;

    /**
     * Constructs a AssetClient with the given OAuth2 access token.
     *
     * @param accessToken the OAuth2 access token for authenticating API requests
     */
    public AssetClient(String accessToken) {
        super(accessToken);

        // Create HTTP client with logging
        OkHttpClient httpClient = createHttpClientWithLogging();

        // Create and configure one ApiClient shared by all API instances
        ApiClient apiClient = configureApiClient(new ApiClient(httpClient));
        // All four API wrappers share one ApiClient, so the gateway base path and Authorization
        // header set once apply to every request.
        assetsApi = new AssetsApi(apiClient);
        assettypeApi = new AssettypeApi(apiClient);
        aspecttypeApi = new AspecttypeApi(apiClient);
        structureApi = new StructureApi(apiClient);
    }

    /**
     * Constructs a AssetClient using username/password credentials.
     * Acquires an access token using the OAuth2 resource password flow.
     *
     * @param credentials the user credentials
     * @throws InsightsClientException if token acquisition fails
     */
    public AssetClient(InsightsCredentials credentials) throws InsightsClientException {
        // The token is fetched before the client exists, so a failed acquisition means no client
        // is constructed. Null credentials raise IllegalArgumentException, not
        // InsightsClientException.
        this(acquireToken(credentials));
    }

    /**
     * Checks if the given ID is an Insights internal ID or an external ID.
     *
     * @param id the ID to check (nullable)
     * @return true if the ID is in Insights format, false otherwise
     */
    public static boolean isInsightsId(String id) {
        // Null returns false instead of throwing.
        return id != null && INSIGHTS_ID_PATTERN.matcher(id).matches();
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * handleApiException(...)" and the compiler knows the branch ends. A 404 becomes
     * InsightsNotFoundException naming the given entity; every other failure goes through the
     * generic mapping.
     */
    private static InsightsClientException handleApiException(Exception e, EntityType entityType, String entityId) {
        // Check for 404 first to throw more specific exception
        if (ApiExceptionMapper.getStatusCode(e) == 404) {
            return new InsightsNotFoundException(entityType, entityId, e);
        }
        return ApiExceptionMapper.map(e);
    }

    /**
     * Escapes a value for use inside a JSON string literal of a filter expression.
     */
    private static String escapeFilterValue(String value) {
        // Backslashes must be doubled before quotes are escaped; the other order would double the
        // backslash just added in front of each quote. Example: a"b\c becomes a\"b\\c. A null
        // value stays null, and both string concatenation and %s then render it as the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Gets the Aspect with the given name of an Asset instance.
     * All Asset instances references an Asset Type, and all Asset Type instances have Aspect Type children.
     *
     * @param assetId Insights-generated or external ID.
     * @param aspectName Name of the Aspect to search for.
     * @return Aspect representation, never null
     * @throws InsightsNotFoundException if no matching Aspect was found.
     * @throws InsightsClientException on other errors
     */
    public AssetTypeResourceAllOfAspects getAssetTypeResourceAspect(String assetId, String aspectName) throws InsightsClientException {
        log.fine(() -> String.format("Asset type aspect: assetId='%s', aspect='%s'", assetId, aspectName));

        List<AssetTypeResourceAllOfAspects> allAspects = getAllAssetTypeResourceAspects(assetId);

        for (AssetTypeResourceAllOfAspects aspect : allAspects) {
            // equals is called on the argument, so a null aspectName throws NullPointerException.
            // Aspects with a null name never match. The comparison is case-sensitive, and the
            // first match in list order wins.
            if (aspectName.equals(aspect.getName())) {
                return aspect;
            }
        }

        // Also reached when the asset type has no aspects at all.
        throw new InsightsNotFoundException(EntityType.ASPECT, aspectName + " in asset " + assetId);
    }

    /**
     * Gets Asset instance and the Aspect Type children of the corresponding Asset Type.
     *
     * @param assetId Insights-generated or external ID.
     * @return List of Aspect Type representations, never null
     * @throws InsightsNotFoundException if the Asset or its Asset Type could not be found, or the Asset has no type.
     * @throws InsightsClientException on other errors
     */
    public List<AssetTypeResourceAllOfAspects> getAllAssetTypeResourceAspects(String assetId) throws InsightsClientException {
        log.fine(() -> String.format("Asset type aspects: assetId='%s'", assetId));

        // Get asset
        AssetResourceWithHierarchyPath asset;
        try {
            // startTime is a fresh local in each block because the logging lambda can only capture
            // effectively final variables.
            long startTime = System.currentTimeMillis();
            asset = assetsApi.getAsset(assetId, null, false);
            log.fine(() -> String.format("AssetsApi.getAsset took %dms", System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            throw handleApiException(e, EntityType.ASSET, assetId);
        }
        // A null body without an exception is treated like a 404.
        if (asset == null) {
            throw new InsightsNotFoundException(EntityType.ASSET, assetId);
        }
        log.fine(() -> String.format("AssetsApi.getAsset entity: id='%s', name='%s', typeId='%s'",
            asset.getAssetId(), asset.getName(), asset.getTypeId()));

        // Get asset type from asset
        String assetTypeId = asset.getTypeId();
        // A missing or empty type ID ends the lookup here instead of being sent as a path
        // parameter.
        if (assetTypeId == null || assetTypeId.isEmpty()) {
            throw new InsightsNotFoundException("Asset has no type ID: " + assetId);
        }

        AssetTypeResource assetTypeResource;
        try {
            long startTime = System.currentTimeMillis();
            assetTypeResource = assettypeApi.getAssetType(assetTypeId, null, true, false);
            log.fine(() -> String.format("AssettypeApi.getAssetType took %dms", System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            throw handleApiException(e, EntityType.ASSET_TYPE, assetTypeId);
        }
        if (assetTypeResource == null) {
            throw new InsightsNotFoundException(EntityType.ASSET_TYPE, assetTypeId);
        }
        log.fine(() -> String.format("AssettypeApi.getAssetType entity: id='%s', name='%s'",
            assetTypeResource.getId(), assetTypeResource.getName()));

        // A type without aspects yields an empty list rather than null, so callers can iterate
        // without a null check.
        List<AssetTypeResourceAllOfAspects> aspects = Optional.ofNullable(assetTypeResource.getAspects()).orElse(new ArrayList<>());
        log.fine(() -> String.format("AssettypeApi.getAssetType aspects: %d", aspects.size()));

        return aspects;
    }

    /**
     * Gets the Assets being used in this tenant.
     *
     * @return List of Asset representations, never null
     * @throws InsightsClientException on errors
     */
    public List<AssetResource> getAllAssets() throws InsightsClientException {
        log.fine(() -> "Assets: list all");

        try {
            List<AssetResource> allAssets = new ArrayList<>();
            // Assets are fetched 64 per request until the reported page count is reached.
            int pageSize = 64;
            int currentPage = 0;
            boolean hasMorePages = true;

            while (hasMorePages) {
                long startTime = System.currentTimeMillis();
                AssetListResource response = assetsApi.listAssets(currentPage, pageSize, null, null, null, false, false);
                log.fine(() -> String.format("AssetsApi.listAssets took %dms", System.currentTimeMillis() - startTime));

                // A page without embedded assets adds nothing, but paging still continues.
                if (response.getEmbedded() != null && response.getEmbedded().getAssets() != null) {
                    allAssets.addAll(response.getEmbedded().getAssets());
                }

                // Check if there are more pages
                if (response.getPage() != null) {
                    // Pages are zero-based. Example: totalPages 3 fetches pages 0, 1 and 2; after
                    // page 2 the test 3 < 3 fails. A totalPages of 0 still costs one request. A
                    // response without a page block ends paging after its items are kept.
                    hasMorePages = (currentPage + 1) < response.getPage().getTotalPages();
                    currentPage++;
                } else {
                    hasMorePages = false;
                }
            }

            log.fine(() -> String.format("AssetsApi.listAssets size: %d", allAssets.size()));

            return allAssets;
        } catch (Exception e) {
            // A failure on any page discards the assets already collected, so no partial list is
            // ever returned. A 404 here is not turned into InsightsNotFoundException.
            throw ApiExceptionMapper.map(e);
        }
    }

    /**
     * Gets the Asset Types being used in this tenant, across all result pages.
     *
     * @return List of Asset Type resources, never null
     * @throws InsightsClientException on errors
     */
    public List<AssetTypeResource> getAllAssetTypes() throws InsightsClientException {
        String tenantId = getTenant();

        log.fine(() -> String.format("Asset types: tenant='%s'", tenantId));

        String filter = null;
        // Without a tenant in the token, asset types are listed unfiltered.
        if (tenantId != null && !tenantId.isEmpty()) {
            // Example: tenant t1 gives {"tenantId":{"eq":"t1"}}.
            filter = String.format("{\"tenantId\":{\"eq\":\"%s\"}}", tenantId);
        }
        String finalFilter = filter;

        try {
            List<AssetTypeResource> allAssetTypes = new ArrayList<>();
            int pageSize = 64;
            int currentPage = 0;
            boolean hasMorePages = true;

            while (hasMorePages) {
                long startTime = System.currentTimeMillis();
                AssetTypeListResource response = assettypeApi.listAssetTypes(currentPage, pageSize, null, finalFilter, null, true, false);
                log.fine(() -> String.format("AssettypeApi.listAssetTypes took %dms", System.currentTimeMillis() - startTime));

                if (response.getEmbedded() != null && response.getEmbedded().getAssetTypes() != null) {
                    allAssetTypes.addAll(response.getEmbedded().getAssetTypes());
                }

                // Check if there are more pages
                if (response.getPage() != null) {
                    hasMorePages = (currentPage + 1) < response.getPage().getTotalPages();
                    currentPage++;
                } else {
                    hasMorePages = false;
                }
            }

            log.fine(() -> String.format("AssettypeApi.listAssetTypes size: %d", allAssetTypes.size()));

            return allAssetTypes;
        } catch (Exception e) {
            throw ApiExceptionMapper.map(e);
        }
    }

    /**
     * Gets the Assets being used in this tenant filtered by Asset Type Id.
     * Use {@link #getAssetId(String)} to determine if an external/internal Asset ID is being used.
     *
     * @param typeId Insights-generated Asset Type ID
     * @return List of Asset representations, never null
     * @throws InsightsClientException on errors
     */
    public List<AssetResource> getAssetsByType(String typeId) throws InsightsClientException {
        log.fine(() -> String.format("Assets by type: typeId='%s'", typeId));

        // Example: typeId abc gives {"typeId":{"eq":"abc"}}.
        String filter = "{\"typeId\":{\"eq\":\"" + escapeFilterValue(typeId) + "\"}}";

        try {
            List<AssetResource> matchingAssets = new ArrayList<>();
            int pageSize = 64;
            int currentPage = 0;
            boolean hasMorePages = true;

            while (hasMorePages) {
                long startTime = System.currentTimeMillis();
                AssetListResource response = assetsApi.listAssets(currentPage, pageSize, null, filter, null, false, false);
                log.fine(() -> String.format("AssetsApi.listAssets took %dms", System.currentTimeMillis() - startTime));

                if (response.getEmbedded() != null && response.getEmbedded().getAssets() != null) {
                    matchingAssets.addAll(response.getEmbedded().getAssets());
                }

                // Check if there are more pages
                if (response.getPage() != null) {
                    hasMorePages = (currentPage + 1) < response.getPage().getTotalPages();
                    currentPage++;
                } else {
                    hasMorePages = false;
                }
            }

            log.fine(() -> String.format("AssetsApi.listAssets size: %d", matchingAssets.size()));

            return matchingAssets;
        } catch (Exception e) {
            // A 404 on any page reports the type ID as the missing ASSET_TYPE, and results already
            // collected are dropped.
            throw handleApiException(e, EntityType.ASSET_TYPE, typeId);
        }
    }

    /**
     * Gets the Asset Id for the corresponding Asset name.
     * Use this api to determine if an external/internal Asset ID is being used.
     *
     * @param assetName the Asset name
     * @return Insights-generated Asset ID of the matching Asset, or null if not found
     * @throws InsightsClientException on errors
     */
    public String getAssetId(String assetName) throws InsightsClientException {
        log.fine(() -> String.format("Asset id for name: %s", assetName));

        String filter = String.format("{\"name\":{\"eq\":\"%s\"}}", escapeFilterValue(assetName));

        try {
            // Only one result is requested, so when several assets share the name, the first one
            // the server returns is used. No match gives null, not an exception.
            AssetListResource response = assetsApi.listAssets(0, 1, null, filter, null, false, false);

            if (response.getEmbedded() != null
                    && response.getEmbedded().getAssets() != null
                    && !response.getEmbedded().getAssets().isEmpty()) {
                // The Insights-generated ID is returned even when the name itself looks like one.
                return response.getEmbedded().getAssets().get(0).getAssetId();
            }

            return null;
        } catch (Exception e) {
            throw handleApiException(e, EntityType.ASSET, assetName);
        }
    }

    /**
     * Gets the Aspect name associated with the corresponding aspectId.
     *
     * @param assetId Insights-generated or external asset ID.
     * @param aspectId Insights-generated or external aspect ID.
     * @return name of the matching Aspect, or null if not found
     * @throws InsightsClientException on errors
     */
    public String getAspectName(String assetId, String aspectId) throws InsightsClientException {
        log.fine(() -> String.format("Aspect name: assetId='%s', aspectId='%s'", assetId, aspectId));

        List<AssetTypeResourceAllOfAspects> aspects = getAllAssetTypeResourceAspects(assetId);

        for (AssetTypeResourceAllOfAspects aspect : aspects) {
            // A null aspectId throws NullPointerException.
            if (aspectId.equals(aspect.getAspectId())) {
                return aspect.getName();
            }
        }

        // Also null when the asset type has no aspects. A missing asset or asset type still
        // throws.
        return null;
    }

    /**
     * Gets the Aspects from an Asset Id.
     *
     * @param assetId Insights-generated Asset id
     * @return Aspect list representation, never null
     * @throws InsightsClientException on errors
     */
    public AspectListResource getAssetAspects(String assetId) throws InsightsClientException {
        return getAssetAspects(assetId, null);
    }

    /**
     * Gets the Aspects from an Asset Id.
     *
     * @param assetId Insights-generated Asset id
     * @param filter Filter to apply to the Aspect being requested.
     * @return Aspect list representation, never null
     * @throws InsightsClientException on errors
     */
    public AspectListResource getAssetAspects(String assetId, String filter) throws InsightsClientException {
        log.fine(() -> String.format("Aspects for asset: %s, filter: %s", assetId, filter));

        try {
            long startTime = System.currentTimeMillis();
            AspectListResource response = structureApi.listAssetAspects(assetId, null, null, null, filter, null, false);
            log.fine(() -> String.format("StructureApi.listAssetAspects took %dms", System.currentTimeMillis() - startTime));

            // A null body is reported as missing ASPECTS for this asset.
            if (response == null) {
                throw new InsightsNotFoundException(EntityType.ASPECTS, assetId);
            }

            // Logs zero when the embedded block or its aspect list is absent. The response is
            // returned unchanged either way.
            log.fine(() -> String.format("Aspects for asset %s: found %d", assetId,
                    response.getEmbedded() != null && response.getEmbedded().getAspects() != null
                        ? response.getEmbedded().getAspects().size() : 0));

            return response;
        } catch (InsightsClientException e) {
            throw e;
        } catch (Exception e) {
            // Call failures are mapped with ASSET as the entity, so a 404 names the asset rather
            // than the aspects.
            throw handleApiException(e, EntityType.ASSET, assetId);
        }
    }

    /**
     * Gets the AspectType object and corresponding properties.
     *
     * @param aspectId Insights-generated AspectType ID
     * @return Aspect Type representation, never null
     * @throws InsightsNotFoundException if no matching AspectType was found.
     * @throws InsightsClientException on other errors
     */
    public AspectTypeResource getAspectType(String aspectId) throws InsightsClientException {
        log.fine(() -> String.format("Aspect type: aspectId='%s'", aspectId));

        try {
            long startTime = System.currentTimeMillis();
            AspectTypeResource response = aspecttypeApi.getAspectType(aspectId, null, false);
            log.fine(() -> String.format("AspecttypeApi.getAspectType took %dms", System.currentTimeMillis() - startTime));

            if (response == null) {
                throw new InsightsNotFoundException(EntityType.ASPECT_TYPE, aspectId);
            }

            log.fine(() -> String.format("AspecttypeApi.getAspectType entity: id='%s', name='%s'",
                    response.getId(), response.getName()));

            return response;
        } catch (InsightsClientException e) {
            throw e;
        } catch (Exception e) {
            throw handleApiException(e, EntityType.ASPECT_TYPE, aspectId);
        }
    }
}
