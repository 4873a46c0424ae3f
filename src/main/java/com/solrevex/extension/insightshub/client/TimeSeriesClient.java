package com.solrevex.extension.insightshub.client;

import com.google.gson.Gson;
import com.solrevex.extension.insightshub.client.exception.ApiExceptionMapper;
import com.solrevex.extension.insightshub.client.exception.InsightsClientException;
import com.solrevex.extension.insightshub.client.exception.InsightsNotFoundException;
import com.solrevex.extension.insightshub.client.model.AggregatesV4Response;
import com.solrevex.extension.insightshub.connection.InsightsCredentials;
import com.solrevex.extension.insightshub.generated.api.assets.model.AspectListResource;
import com.solrevex.extension.insightshub.generated.api.datalake.TimeSeriesBulkImportApi;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ImportJobRequest;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ImportJobResponse;
import com.solrevex.extension.insightshub.generated.api.timeseries.TimeSeriesOperationsApi;
import com.solrevex.extension.insightshub.generated.api.timeseries.model.TimeSeriesDataItem;
import com.solrevex.extension.insightshub.generated.api.tsaggregates4.AggregatesApi;
import com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker.ApiException;
import com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker.JSON;
import com.solrevex.extension.insightshub.generated.api.tsaggregates4.model.Variable;
import com.solrevex.extension.insightshub.generated.api.tsbulk.ReadOperationsApi;
import com.solrevex.extension.insightshub.generated.api.tsbulk.model.TimeSeries;
import com.solrevex.extension.insightshub.operator.parameter.ParameterUtils;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

/**
 * Client for retrieving time series data from Insights Hub APIs.
 * <p>
 * This client provides access to time series data through both the standard TimeSeries API
 * and the Bulk TimeSeries API. It uses the asset ID and aspect name combination
 * to identify time series (propertySetName corresponds to aspect name).
 * </p>
 * <p>
 * Aspect existence checks are performed through {@link AssetClient}.
 * </p>
 *
 */
public class TimeSeriesClient extends BaseInsightsClient {

    /**
     * FINE messages are built inside lambdas, so formatting and timing arithmetic only run when
     * FINE logging is enabled.
     */
    private static final Logger log = Logger.getLogger(TimeSeriesClient.class.getName());

    /**
     * Default page size for TimeSeries API pagination when retrieving large result sets.
     */
    private static final int PAGE_SIZE_DATA = 2000;
    
    /**
     * Milliseconds between job status polls
     */
    private static final int JOB_STATUS_POLL_INTERVAL_MS = 1000;
    
    /**
     * Nanoseconds offset for timestamp pagination (1 millisecond in nanos).
     * This offset is added to avoid including the last item twice in consecutive pages.
     * The value 1,000,000 nanos = 1 millisecond.
     */
    private static final long PAGINATION_TIME_OFFSET_NANOS = 1_000_000L;

    private final TimeSeriesOperationsApi timeSeriesApi;
    private final ReadOperationsApi bulkReadApi;
    private final AggregatesApi aggregatesV4Api;
    private final TimeSeriesBulkImportApi bulkImportApi;
    private final AssetClient assetClient;
    
    /**
     * Creates a configured Gson instance for deserializing {@link AggregatesV4Response} model
     * to contain the required custom deserializers.
     * This Gson is just for the response model of the aggregates V4 endpoint which only the TimeSeriesClient uses.
     */
    private final Gson aggregatesV4ResponseReader = JSON.createGson()
            .registerTypeAdapter(java.util.Date.class, new JSON.DateTypeAdapter())
            .registerTypeAdapter(java.sql.Date.class, new JSON.SqlDateTypeAdapter())
            .registerTypeAdapter(OffsetDateTime.class, new JSON.OffsetDateTimeTypeAdapter())
            .registerTypeAdapter(java.time.LocalDate.class, new JSON.LocalDateTypeAdapter())
            .registerTypeAdapterFactory(new Variable.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new AggregatesV4Response.AggregateIntervalTypeAdapterFactory())
            .registerTypeAdapterFactory(new AggregatesV4Response.CustomTypeAdapterFactory())
            .create();

    /**
     * Creates a new TimeSeriesClient with the provided JWT bearer token.
     * <p>
     * This constructor can be used when the application handles token acquisition separately
     * or when the token is provided directly.
     * </p>
     *
     * @param accessToken JWT bearer token for authenticating with Insights Hub
     */
    public TimeSeriesClient(String accessToken) {
        super(accessToken);
        // One HTTP client is built and shared by all four generated API clients, so they share its
        // settings and connection pool.
        OkHttpClient httpClient = createHttpClient();

        // Initialize AssetClient for aspect validation
        this.assetClient = new AssetClient(accessToken);

        // Initialize TimeSeriesOperationsApi
        com.solrevex.extension.insightshub.generated.api.timeseries.invoker.ApiClient timeSeriesApiClient =
            new com.solrevex.extension.insightshub.generated.api.timeseries.invoker.ApiClient(httpClient);
        // Each generated ApiClient is a separate type and must be configured on its own; a client
        // skipped here would not receive what configureApiClient applies.
        configureApiClient(timeSeriesApiClient);
        this.timeSeriesApi = new TimeSeriesOperationsApi(timeSeriesApiClient);

        // Initialize ReadOperationsApi (bulk API)
        com.solrevex.extension.insightshub.generated.api.tsbulk.invoker.ApiClient bulkApiClient =
            new com.solrevex.extension.insightshub.generated.api.tsbulk.invoker.ApiClient(httpClient);
        configureApiClient(bulkApiClient);
        this.bulkReadApi = new ReadOperationsApi(bulkApiClient);

        // Initialize AggregatesApi (TS Aggregates 4)
        com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker.ApiClient aggregatesV4ApiClient =
            new com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker.ApiClient(httpClient);
        configureApiClient(aggregatesV4ApiClient);
        this.aggregatesV4Api = new AggregatesApi(aggregatesV4ApiClient);

        // Initialize TimeSeriesBulkImportApi
        com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiClient bulkImportApiClient =
            new com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiClient(httpClient);
        configureApiClient(bulkImportApiClient);
        this.bulkImportApi = new TimeSeriesBulkImportApi(bulkImportApiClient);
    }

    /**
     * Creates a new TimeSeriesClient with automatic OAuth authentication.
     * <p>
     * This constructor will automatically acquire a JWT token using the provided credentials.
     * </p>
     *
     * @param credentials authentication credentials for Insights Hub
     * @throws InsightsClientException if authentication fails
     */
    public TimeSeriesClient(InsightsCredentials credentials) throws InsightsClientException {
        // The token is acquired before the other constructor runs, so failed authentication throws
        // before any HTTP client is created.
        this(acquireToken(credentials));
    }

    /**
     * Retrieves time series data for a specific asset and aspect.
     * 
     * <p>Handles pagination automatically when no limit is given or the requested limit exceeds the page size.
     * For large requests, multiple API calls will be made transparently.
     *
     * @param entityId The Insights asset ID
     * @param propertySetName The aspect name (e.g., "PI166.data", "ISYS_1000_data")
     * @param fromIsoInstant Start of time range in OpenAPI instant format: {@code "2018-06-07T10:00:00.00Z"} or {@code "2018-06-07T10:00:00.00+02:00"}
     * @param toIsoInstant End of time range in OpenAPI instant format
     * @param limit Maximum number of items to retrieve
     * @param variables Comma-separated list of variables to include; leave clear to retrieve all variables of the aspect.
     * @param sort Sort order ("asc" or "desc")
     * @param isLatestValue true returns only latest values; may be {@code null}
     * @return List of time series data items
     * @throws InsightsNotFoundException if asset or aspect not found
     * @throws InsightsClientException for other errors
     */
    public List<TimeSeriesDataItem> retrieveTimeSeriesData(String entityId, String propertySetName,
                                                          String fromIsoInstant, String toIsoInstant,
                                                          Integer limit, String variables, String sort, Boolean isLatestValue) throws InsightsClientException {
        
        // The limit is formatted with %d, which prints "null" for a null Integer instead of
        // failing.
        log.fine(() -> String.format("Retrieving time series data: entityId='%s', propertySet='%s', from='%s', to='%s', limit=%d",
            entityId, propertySetName, fromIsoInstant, toIsoInstant, limit));
        
        // For small requests, use single page retrieval
        if (limit != null && limit <= PAGE_SIZE_DATA && (isLatestValue == null || !isLatestValue)) {
            // One request is made only when a limit of at most 2000 is given and latest values are
            // not requested. For example, limit 500 uses one call, while limit 5000 or a null
            // limit goes to pagination.
            return retrieveSinglePage(entityId, propertySetName, fromIsoInstant, toIsoInstant, limit, variables, sort, isLatestValue);
        }
        
        // For large or unlimited requests, use paginated retrieval
        return retrieveAllPages(entityId, propertySetName, fromIsoInstant, toIsoInstant, limit, variables, sort, isLatestValue);
    }
    
    /**
     * Retrieves a single page of time series data.
     */
    private List<TimeSeriesDataItem> retrieveSinglePage(String entityId, String propertySetName,
                                                       String fromIsoInstant, String toIsoInstant,
                                                       Integer limit, String variables, String sort, Boolean isLatestValue) throws InsightsClientException {
        
        // Parsing happens outside the try, so an invalid instant is not routed through
        // handleTimeSeriesException and causes no aspect lookup.
        OffsetDateTime from = parseIsoInstant(fromIsoInstant);
        OffsetDateTime to = parseIsoInstant(toIsoInstant);

        long startTime = System.currentTimeMillis();
        
        try {
            // The latest-value flag is forwarded as given; it may be true when this is reached
            // from retrieveAllPages.
            List<TimeSeriesDataItem> result = timeSeriesApi.retrieveTimeseries(
                entityId, propertySetName, from, to, limit, variables, sort, isLatestValue
            );
            log.fine(() -> String.format("Insights TimeSeriesOperationsApi.retrieveTimeseries took %dms",
                System.currentTimeMillis() - startTime));
            if (result != null) {
                log.fine(() -> String.format("Insights TimeSeriesOperationsApi.retrieveTimeseries response size: %d", result.size()));
            }
            // A null response becomes an empty mutable list, so callers never receive null.
            return result != null ? result : new ArrayList<>();
        } catch (Exception e) {
            // Every failure, 404 included, goes through handleTimeSeriesException, which may make
            // an extra aspect lookup.
            throw handleTimeSeriesException(e, entityId, propertySetName);
        }
    }
    
    /**
     * Retrieves all pages of time series data and combines them.
     */
    private List<TimeSeriesDataItem> retrieveAllPages(String entityId, String propertySetName,
                                                     String fromIsoInstant, String toIsoInstant,
                                                     Integer limit, String variables, String sort, Boolean isLatestValue) throws InsightsClientException {
        
        log.fine(() -> String.format("Retrieving all time series data using pagination: entityId='%s', propertySet='%s', from='%s', to='%s', limit=%d",
            entityId, propertySetName, fromIsoInstant, toIsoInstant, limit));
        
        // Latest-value requests are never paginated. They use one request with the caller's limit
        // as given, which may be null or above 2000.
        if (isLatestValue != null && isLatestValue) {
            // Single page for latest values
            return retrieveSinglePage(entityId, propertySetName, fromIsoInstant, toIsoInstant, limit, variables, sort, isLatestValue);
        }
        
        final long totalStartTime = System.currentTimeMillis();
        final OffsetDateTime from = parseIsoInstant(fromIsoInstant);
        final OffsetDateTime to = parseIsoInstant(toIsoInstant);
        List<TimeSeriesDataItem> result = new ArrayList<>();
        int totalItems = 0;
        OffsetDateTime currentFrom = from;
        OffsetDateTime currentTo = to;

        // Paginate until the limit is reached or no more data is returned
        boolean hasMoreData = true;
        // Here the limit is null or above 2000, since smaller limits and latest-value requests are
        // handled elsewhere. The loop ends when the limit is met, a page comes back short or
        // empty, or the last item has no time.
        while (hasMoreData && (limit == null || totalItems < limit)) {
            // Each page asks for the smaller of 2000 and what remains. For example, limit 4500
            // requests pages of 2000, 2000 and 500, so the result never exceeds the limit through
            // over-asking.
            int pageLimit = (limit == null || limit - totalItems >= PAGE_SIZE_DATA) ?
                           PAGE_SIZE_DATA : (limit - totalItems);

            OffsetDateTime pageFrom = currentFrom; // Effectively final copy for lambda

            // Log the page retrieval time
            long pageStartTime = System.currentTimeMillis();

            // Retrieve page
            List<TimeSeriesDataItem> pageData;
            try {
                // The latest-value flag is null here, because the true case returned earlier.
                pageData = timeSeriesApi.retrieveTimeseries(
                    entityId, propertySetName, pageFrom, currentTo, pageLimit, variables, sort, null // Latest value flag not set for pagination
                );
            } catch (Exception e) {
                throw handleTimeSeriesException(e, entityId, propertySetName);
            }
            log.fine(() -> String.format("Page retrieval took %dms", System.currentTimeMillis() - pageStartTime));

            // A null or empty page stops the loop; items gathered from earlier pages are kept and
            // returned.
            if (pageData != null && !pageData.isEmpty()) {
                result.addAll(pageData);
                totalItems += pageData.size();

                int totalItemsFinal = totalItems; // Effectively final copy for lambda
                log.fine(() -> String.format("Retrieved page with %d items, total so far: %d", pageData.size(), totalItemsFinal));

                // Check if we need to continue pagination
                if (pageData.size() < pageLimit) {
                    // Got less than requested, no more data
                    hasMoreData = false;
                } else {
                    // Continue from the last timestamp + offset to avoid duplicates
                    TimeSeriesDataItem lastItem = pageData.get(pageData.size() - 1);
                    // Full pages continue from the last item's time plus 1 ms. For example, a last
                    // item at 10:00:00.123 gives a next "from" of 10:00:00.124, while "to" stays
                    // fixed; for descending order "to" moves to the last item's time minus 1 ms
                    // instead. A full page does not prove more data exists: if the data ends exactly
                    // on a page boundary, one extra request returns an empty page and stops the
                    // loop.
                    if (lastItem.getTime() != null) {
                        // Shift by 1ms worth of nanoseconds to avoid including the last item again
                        if ("desc".equalsIgnoreCase(sort)) {
                            currentTo = lastItem.getTime().minusNanos(PAGINATION_TIME_OFFSET_NANOS);
                        } else {
                            currentFrom = lastItem.getTime().plusNanos(PAGINATION_TIME_OFFSET_NANOS);
                        }
                    } else {
                        // Without a timestamp pagination cannot continue
                        log.warning("Last item in page has null time, cannot continue pagination");
                        // Pages gathered so far are returned instead of raising an error.
                        hasMoreData = false;
                    }
                }
            } else {
                hasMoreData = false;
            }
        }

        log.fine(() -> String.format("Insights TimeSeriesOperationsApi total retrieval took %dms, %d total items",
            System.currentTimeMillis() - totalStartTime, result.size()));
        // The result may hold fewer items than the limit, but never more than were requested in
        // total across pages.
        return result;
    }

    /**
     * Retrieves time series data using the bulk TimeSeries API.
     * <p>
     * This method uses the {@link ReadOperationsApi bulk API}.
     * </p>
     *
     * @param entityId The asset ID to query
     * @param propertySetName The aspect name containing the time series data
     * @param fromIsoInstant Start time in ISO format
     * @param toIsoInstant End time in ISO format
     * @param limit Maximum number of items to retrieve
     * @param variables Comma-separated list of variables to include; leave clear to retrieve all variables of the aspect.
     * @return List of time series data items
     * @throws InsightsClientException if the retrieval fails
     */
    public List<TimeSeriesDataItem> retrieveBulkTimeSeriesData(String entityId, String propertySetName,
                                                              String fromIsoInstant, String toIsoInstant,
                                                              Integer limit,
                                                              String variables) throws InsightsClientException {
        
        log.fine(() -> String.format("Retrieving bulk time series data: entityId='%s', propertySet='%s', from='%s', to='%s', limit=%d", 
            entityId, propertySetName, fromIsoInstant, toIsoInstant, limit));
        
        OffsetDateTime from = parseIsoInstant(fromIsoInstant);
        OffsetDateTime to = parseIsoInstant(toIsoInstant);
        
        long startTime = System.currentTimeMillis();
        
        try {
            // The bulk read is a single request with no pagination, so the result size is whatever
            // this one call returns.
            TimeSeries result = bulkReadApi.retrieveTimeseries(entityId, propertySetName, from, to, limit, variables);
            
            log.fine(() -> String.format("Insights ReadOperationsApi.retrieveTimeseries took %dms",
                System.currentTimeMillis() - startTime));
            
            // Handle null or empty results
            if (result == null || result.getRecords() == null || result.getRecords().isEmpty()) {
                log.fine(() -> "Insights ReadOperationsApi.retrieveTimeseries returned no results");
                // A null result, null records or empty records all give an empty list rather than
                // null.
                return new ArrayList<>();
            }
            
            // Convert bulk response to TimeSeriesDataItem list
            List<TimeSeriesDataItem> timeSeriesData = convertBulkResponseToTimeseries(result);
            log.fine(() -> String.format("Insights ReadOperationsApi.retrieveTimeseries response size: %d", timeSeriesData.size()));
            
            return timeSeriesData;
        } catch (Exception e) {
            // This catch also covers the conversion, so a runtime error there is mapped like an
            // API failure.
            throw handleTimeSeriesException(e, entityId, propertySetName);
        }
    }

    /**
     * Retrieves aggregated data (v4) from Insights Hub for a specific aspect.
     *
     * @param assetId The asset ID
     * @param aspectName The aspect name (e.g., "PI166.data")
     * @param from Start of time range in OpenAPI implicit instant format: {@code "2018-06-07T10:00:00.00Z"} or {@code "2018-06-07T10:00:00.00+02:00"}
     * @param to End of time range in OpenAPI implicit instant format
     * @param intervalValue Aggregation interval value (e.g., 1, 5, 15), may be {@code null}
     * @param intervalUnit Aggregation interval unit ("seconds", "minutes", "hours", "days"), may be {@code null}
     * @param variables Comma-separated list of variable names to include
     * @param limit Maximum number of aggregated items to return, {@code null} for no maximum
     * @return The aggregation response containing items and stats
     * @throws InsightsClientException if retrieval fails
     */
    public AggregatesV4Response retrieveAggregatesV4(String assetId, String aspectName,
                                                      String from, String to,
                                                      Integer intervalValue, String intervalUnit,
                                                      String variables, Integer limit) throws InsightsClientException {
        try {
            // Everything thrown by the manual call, including wrapped IO failures and runtime Gson
            // parse errors, goes through the same 404 handling as the other reads.
            return retrieveAggregatesV4WithHttpInfo(assetId, aspectName, from, to,
                                                    intervalValue, intervalUnit, variables, limit);
        } catch (Exception e) {
            throw handleTimeSeriesException(e, assetId, aspectName);
        }
    }

    /**
     * The call is built by the generated API but executed and parsed here, so that
     * aggregatesV4ResponseReader and its custom adapters read the body instead of the generated
     * client's default JSON handling. A null body returns null rather than an empty response.
     */
    private AggregatesV4Response retrieveAggregatesV4WithHttpInfo(String assetId, String aspectName,
                                                                  String from, String to,
                                                                  Integer intervalValue, String intervalUnit,
                                                                  String variables, Integer limit) throws ApiException {
        // Convert Integer to BigDecimal for the generated API
        BigDecimal intervalValueBigDecimal = intervalValue != null ? BigDecimal.valueOf(intervalValue) : null;

        // Convert Integer limit to String for the generated API
        String countString = limit != null ? String.valueOf(limit) : null;
        
        // Build the API call
        okhttp3.Call call = aggregatesV4Api.retrieveAggregatesCall(
                assetId, aspectName, from, to, 
                intervalValueBigDecimal, intervalUnit, variables, countString,
                null // _callback - not needed
        );

        // Execute the request manually to handle the response with custom deserializers
        try (okhttp3.Response response = call.execute()) {
            // Handle errors (mimic the generated API behavior)
            if (!response.isSuccessful()) {
                // On HTTP failure, the body text (if any), status code and headers are carried
                // into ApiException, so later mapping can read the status code.
                String errorBody = null;
                okhttp3.ResponseBody body = response.body();
                if (body != null) {
                    errorBody = body.string();
                }
                throw new ApiException(response.message(), response.code(), response.headers().toMultimap(), errorBody);
            }
            
            // Deserialize the response using our pre-configured Gson. This is the actual object reading, from the bytes.
            // AggregatesV4Response has custom deserializers for the partial field
            okhttp3.ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return null;
            }
            // The whole body is read into a String before parsing, and try-with-resources closes
            // the response only after parsing has finished.
            return aggregatesV4ResponseReader.fromJson(new java.io.StringReader(responseBody.string()), AggregatesV4Response.class);
            
        } catch (java.io.IOException e) {
            // IO failures while executing or reading become ApiException, so they are handled by
            // the same mapping as HTTP errors.
            throw new ApiException(e);
        }
    }

    /**
     * Converts bulk TimeSeries response to a list of TimeSeriesDataItem objects.
     *
     * @param bulkResult The bulk TimeSeries API response
     * @return List of time series data items
     */
    private List<TimeSeriesDataItem> convertBulkResponseToTimeseries(TimeSeries bulkResult) {
        List<TimeSeriesDataItem> timeSeriesData = new ArrayList<>();
        
        if (bulkResult.getRecords() != null) {
            for (Map<String, Object> record : bulkResult.getRecords()) {
                TimeSeriesDataItem item = new TimeSeriesDataItem();
                
                // Extract time
                Object timeValue = record.get("_time");
                if (timeValue != null) {
                    try {
                        // Use ParameterUtils for consistent time parsing
                        OffsetDateTime time = ParameterUtils.toOffsetDateTime(timeValue.toString());
                        item.setTime(time);
                    } catch (Exception e) {
                        // A time that fails to parse is logged and left null, but the record is
                        // still added, so a bad timestamp never drops the record's values.
                        log.log(Level.WARNING, e, () -> String.format("Failed to parse time value: %s", timeValue));
                    }
                }
                
                // Set all other fields as additional properties
                for (Map.Entry<String, Object> entry : record.entrySet()) {
                    // Only "_time" is lifted into the time field; every other key, including other
                    // underscore keys, is copied with its raw value as an additional property.
                    if (!"_time".equals(entry.getKey())) {
                        item.putAdditionalProperty(entry.getKey(), entry.getValue());
                    }
                }
                
                // One item is produced per record, in the same order as the records.
                timeSeriesData.add(item);
            }
        }
        
        return timeSeriesData;
    }
    
    /**
     * Request instants and bulk "_time" values both parse through ParameterUtils, so they follow
     * one rule.
     */
    private OffsetDateTime parseIsoInstant(String isoInstant) {
        return ParameterUtils.toOffsetDateTime(isoInstant);
    }
    
    /**
     * Validates that an aspect exists for a given asset.
     *
     * @param assetId The asset ID to check
     * @param propertySetName The aspect name to check for
     * @throws InsightsNotFoundException if the aspect doesn't exist
     * @throws InsightsClientException for other errors
     */
    private void validateAspectExists(String assetId, String propertySetName) throws InsightsClientException {
        // Request only aspects matching the given name
        String filter = String.format("{\"name\":{\"eq\":\"%s\"}}", propertySetName);
        long startTime = System.currentTimeMillis();
        // The filter asks the server only for the named aspect, so any non-empty list below counts
        // as a match without comparing names here.
        AspectListResource aspectListResource = assetClient.getAssetAspects(assetId, filter);
        log.fine(() -> String.format("AssetClient.getAssetAspects (filtered) took %dms",
            System.currentTimeMillis() - startTime));
        
        // Check if the requested aspect was found in the response
        if (aspectListResource != null && 
            aspectListResource.getEmbedded() != null && 
            aspectListResource.getEmbedded().getAspects() != null &&
            !aspectListResource.getEmbedded().getAspects().isEmpty()) {
            // The filter already ensures we only got the requested aspect
            log.fine(() -> String.format("Aspect '%s' found for asset '%s'", propertySetName, assetId));
            // A null resource, null embedded part, null aspect list or empty list all fall through
            // to the aspect not-found exception below.
            return; // Aspect found, validation passed
        }
        
        // Aspect not found
        throw new InsightsNotFoundException(
            com.solrevex.extension.insightshub.client.exception.EntityType.ASPECT,
            propertySetName + " (for asset: " + assetId + ")"
        );
    }
    
    /**
     * Handles exceptions from time series operations, providing better error messages for aspect not found.
     *
     * @param e The original exception
     * @param entityId The asset ID
     * @param propertySetName The aspect name
     * @return The mapped exception with improved error messaging
     */
    private InsightsClientException handleTimeSeriesException(Exception e, String entityId, String propertySetName) {
        // Only 404s get this extra diagnosis; every other status goes straight to the standard
        // mapping.
        if (ApiExceptionMapper.getStatusCode(e) == 404) {
            // Try to determine if it's the aspect or asset that's missing
            try {
                // A 404 leads to one extra aspect lookup so the error can name what is missing. If
                // the aspect is found, the result is a time-series not-found error. If the aspect
                // is missing, the aspect's own not-found error is returned. If the lookup fails
                // for any other reason, the result is again time-series not-found. Both
                // time-series cases keep the original 404 as the cause. The
                // InsightsNotFoundException catch must stay before the InsightsClientException
                // catch, because it is a subtype of it.
                validateAspectExists(entityId, propertySetName);
                // If aspect validation passes, it must be a time series data issue
                return new InsightsNotFoundException(
                    com.solrevex.extension.insightshub.client.exception.EntityType.TIME_SERIES, 
                    entityId + "/" + propertySetName, 
                    e
                );
            } catch (InsightsNotFoundException aspectNotFound) {
                // Aspect doesn't exist, provide better error message
                return aspectNotFound;
            } catch (InsightsClientException validationError) {
                // Some other error during validation
                return new InsightsNotFoundException(
                    com.solrevex.extension.insightshub.client.exception.EntityType.TIME_SERIES, 
                    entityId + "/" + propertySetName, 
                    e
                );
            }
        }
        // For other errors, use the standard mapping
        return ApiExceptionMapper.map(e);
    }
    
    /**
     * Creates a new time series bulk import job.
     *
     * @param name The name of the import job
     * @param destination The destination for the imported data
     * @param subtenantId The subtenant ID for multitenant environments (optional)
     * @param aspectNames List of aspect names to include in the import
     * @param assetIds List of asset IDs to include in the import
     * @param from Start time in OpenAPI implicit instant format (e.g., "2021-04-13T10:04:02Z")
     * @param to End time in OpenAPI implicit instant format (e.g., "2021-04-13T12:04:02Z")
     * @return The job response containing the job details
     * @throws InsightsClientException if the operation fails
     */
    public ImportJobResponse createImportJob(String name, String destination, String subtenantId,
                                            List<String> aspectNames, List<String> assetIds,
                                            String from, String to) throws InsightsClientException {
        
        log.fine(() -> String.format("Creating import job '%s': aspects=%s, assets=%s, from='%s', to='%s'",
            name, aspectNames, assetIds, from, to));
        
        ImportJobRequest importRequest = new ImportJobRequest();
        importRequest.setName(name);
        importRequest.setDestination(destination);
        importRequest.setAspectNames(aspectNames);
        importRequest.setAssetIds(assetIds);
        importRequest.setFrom(from);
        importRequest.setTo(to);
        
        // A null, empty or whitespace-only subtenant is left unset. A non-blank value is sent
        // untrimmed.
        if (subtenantId != null && !subtenantId.trim().isEmpty()) {
            importRequest.setSubtenantId(subtenantId);
        }
        
        try {
            ImportJobResponse result = bulkImportApi.createTimeSeriesImportJob(importRequest);
            log.fine(() -> String.format("Import job created with ID: %s", result.getId()));
            return result;
        } catch (Exception e) {
            // Creation errors go straight to the standard mapping, without the 404 aspect lookup
            // used for reads.
            throw ApiExceptionMapper.map(e);
        }
    }
    
    /**
     * Retrieves the status of an import job.
     *
     * @param jobId The ID of the import job
     * @return The job status response
     * @throws InsightsClientException if the operation fails
     */
    public ImportJobResponse getJobStatus(String jobId) throws InsightsClientException {
        try {
            return bulkImportApi.retrieveTimeSeriesImportJob(jobId);
        } catch (Exception e) {
            // A 404 is reported as a missing import job carrying the given ID; other failures use
            // the standard mapping.
            if (ApiExceptionMapper.getStatusCode(e) == 404) {
                throw new com.solrevex.extension.insightshub.client.exception.InsightsNotFoundException(
                    com.solrevex.extension.insightshub.client.exception.EntityType.IMPORT_JOB, jobId, e);
            }
            throw ApiExceptionMapper.map(e);
        }
    }
    
    /**
     * Polls the status of an import job until it completes or times out.
     *
     * @param jobId The ID of the import job
     * @param timeoutSeconds Maximum time to wait in seconds
     * @return The final job status (SUCCESS or FAILED), or the last known status if the timeout was reached
     * @throws InsightsClientException if the operation fails or polling is interrupted
     */
    public ImportJobResponse.StatusEnum pollJobStatus(String jobId, int timeoutSeconds) throws InsightsClientException {
        // A zero or negative timeout is rejected with an unchecked exception, not
        // InsightsClientException.
        if (timeoutSeconds <= 0) {
            throw new IllegalArgumentException("Timeout must be positive");
        }
        
        log.fine(() -> String.format("Polling job status for ID: %s, timeout: %d seconds", jobId, timeoutSeconds));
        
        final long startTime = System.currentTimeMillis();
        // Multiplying by 1000L widens to long before the product is formed. For example, 3,000,000
        // seconds gives 3,000,000,000 ms, which would overflow int but fits long.
        final long timeoutMillis = timeoutSeconds * 1000L;
        
        // Each round makes one status call and then sleeps one second, so the total wait can
        // exceed the timeout by up to one call plus one interval. A 5 s timeout makes about five
        // polls plus the final call.
        while (System.currentTimeMillis() - startTime < timeoutMillis) {
            ImportJobResponse response = getJobStatus(jobId);
            ImportJobResponse.StatusEnum status = response.getStatus();
            
            log.fine(() -> String.format("Job %s status: %s", jobId, status));
            
            // Check if job is complete
            if (status == ImportJobResponse.StatusEnum.SUCCESS ||
                status == ImportJobResponse.StatusEnum.FAILED) {
                // Only SUCCESS and FAILED end polling early; any other status, including null,
                // keeps the loop going.
                return status;
            }
            
            // Wait before polling again
            try {
                Thread.sleep(JOB_STATUS_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping, so code further up the stack
                // still sees that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new InsightsClientException("Job polling interrupted", e);
            }
        }
        
        // Job has timed out, but is still running. Return the last status.
        final ImportJobResponse finalResponse = getJobStatus(jobId);
        log.fine(() -> String.format("Job %s polling timeout reached, final status: %s", jobId, finalResponse.getStatus()));
        
        // After the timeout, one more status call is made, so its errors can still propagate. The
        // returned status may still be non-final, so callers must check it rather than assume
        // completion.
        return finalResponse.getStatus();
    }
}
