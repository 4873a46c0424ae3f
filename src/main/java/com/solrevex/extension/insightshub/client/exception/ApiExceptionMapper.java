package com.solrevex.extension.insightshub.client.exception;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solrevex.extension.insightshub.generated.api.timeseries.invoker.ApiException;

import java.util.List;
import java.util.Map;

/**
 * Maps API exceptions to appropriate InsightsClientException types.
 */
public final class ApiExceptionMapper {
  private static final Gson gson = new Gson();

  private ApiExceptionMapper() {}

  /**
   * Maps an API exception to the appropriate InsightsClientException type based on the HTTP status
   * code. Parses the response body to extract detailed error messages.
   *
   * @param e The API exception to map (can be ApiException from any generated API package)
   * @return An InsightsClientException with a detailed message
   */
  public static InsightsClientException map(Exception e) {
    // An exception from outside the generated packages makes this throw IllegalArgumentException.
    // Unlike getStatusCode, map does not catch it.
    var adapter = ApiExceptionAdapter.of(e);

    // Parse error message from the response body if available
    var message =
        extractErrorMessage(adapter.getResponseBody(), adapter.getApiException().getMessage());
    int statusCode = adapter.getCode();

    // Map to specific exception types based on status code
    return switch (statusCode) {
      // 400 and 406 both become validation errors, and 401 and 403 both become authentication
      // errors.
      case 400 -> new InsightsValidationException(message, e);
      case 401 -> new InsightsAuthenticationException(message, e);
      case 403 -> new InsightsAuthenticationException(message, e);
      case 404 -> new InsightsNotFoundException(message, e);
      case 406 -> new InsightsValidationException(message, e);
      case 409 -> new InsightsConflictException(message, e);
      case 412 -> new InsightsPreconditionFailedException(message, e);
      case 429 -> new InsightsRateLimitException(message, e);
      case 500 -> new InsightsServiceException(message, e);
      case 501 -> new InsightsServiceException(message, e);
      case 503 -> new InsightsServiceException(message, e);
      // Every other code, including codes below 400, becomes a service error, so the 500, 501 and
      // 503 cases give the same result as the default.
      default -> new InsightsServiceException(message, e);
    };
  }

  /**
   * Gets the HTTP status code from an API exception.
   *
   * @param e The API exception (can be ApiException from any generated API package)
   * @return The HTTP status code, or -1 if unavailable
   */
  public static int getStatusCode(Exception e) {
    try {
      var adapter = ApiExceptionAdapter.of(e);
      return adapter.getCode();
    } catch (IllegalArgumentException ex) {
      // -1 marks an exception type the adapter does not recognise.
      return -1;
    }
  }

  /**
   * Extracts a detailed error message from API response body. Attempts to parse an errors list
   * with message field if available.
   *
   * @param responseBody The raw response body JSON
   * @param fallbackMessage The fallback message if parsing fails
   * @return Detailed error message or fallback
   */
  @SuppressWarnings("unchecked")
  private static String extractErrorMessage(String responseBody, String fallbackMessage) {
    // A blank body yields the exception's own message.
    if (responseBody == null || responseBody.trim().isEmpty()) {
      return fallbackMessage;
    }

    // A body that is not a JSON object, such as plain text or an array, fails to parse and yields
    // the fallback message.
    try {
      // Parse as generic JSON Map
      var body = gson.fromJson(responseBody, Map.class);

      // Try "message" field first
      if (body.containsKey("message")) {
        var message = body.get("message");
        // A "message" that is not a string is skipped, and the errors list is tried next.
        if (message instanceof String) {
          return (String) message;
        }
      }

      // Try errors list format: {"errors": [{"message": "..."}]}
      if (body.containsKey("errors")) {
        var errors = body.get("errors");
        // Only the first entry of the errors list is used; later entries are dropped.
        if (errors instanceof List<?> errorList && !errorList.isEmpty()) {
          var firstError = errorList.get(0);
          if (firstError instanceof Map<?, ?> errorMap) {
            var message = errorMap.get("message");
            if (message != null) {
              // Unlike the top-level "message", any non-null value is accepted here and turned
              // into text. Gson reads JSON numbers as Double, so a message of 42 comes back as
              // "42.0".
              return message.toString();
            }
          }
        }
      }

      // Fallback message if no message found
      return fallbackMessage;

    } catch (JsonSyntaxException e) {
      // If parsing fails, return fallback
      return fallbackMessage;
    }
  }

  /**
   * Adapter class to handle different ApiException types from different API packages. Each
   * generated API package has its own ApiException class.
   */
  private static class ApiExceptionAdapter extends RuntimeException {
    private final Exception apiException;
    private final int code;
    private final String responseBody;

    /**
     * Each generated API package has its own ApiException class with no shared supertype here, so
     * the checks run one after another and the first match wins. Any other exception type throws
     * IllegalArgumentException.
     */
    private static ApiExceptionAdapter of(Exception e) {
      // Use instanceof checks to handle different ApiException types

      // Timeseries API
      if (e instanceof ApiException ex) {
        // The unqualified ApiException is the timeseries one, by the import.
        return new ApiExceptionAdapter(ex, ex.getCode(), ex.getResponseBody());
      }

      // Datalake API
      if (e
          instanceof
          com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiException ex) {
        return new ApiExceptionAdapter(ex, ex.getCode(), ex.getResponseBody());
      }

      // Assets API
      if (e
          instanceof
          com.solrevex.extension.insightshub.generated.api.assets.invoker.ApiException ex) {
        return new ApiExceptionAdapter(ex, ex.getCode(), ex.getResponseBody());
      }

      // TSBulk API
      if (e
          instanceof
          com.solrevex.extension.insightshub.generated.api.tsbulk.invoker.ApiException ex) {
        return new ApiExceptionAdapter(ex, ex.getCode(), ex.getResponseBody());
      }

      // TSAggregates API
      if (e
          instanceof
          com.solrevex.extension.insightshub.generated.api.tsaggregates.invoker.ApiException ex) {
        return new ApiExceptionAdapter(ex, ex.getCode(), ex.getResponseBody());
      }

      // TSAggregates4 API
      if (e
          instanceof
          com.solrevex.extension.insightshub.generated.api.tsaggregates4.invoker.ApiException
              ex) {
        return new ApiExceptionAdapter(ex, ex.getCode(), ex.getResponseBody());
      }

      // OAuth API
      if (e
          instanceof
          com.solrevex.extension.insightshub.generated.api.oauth.invoker.ApiException ex) {
        return new ApiExceptionAdapter(ex, ex.getCode(), ex.getResponseBody());
      }

      // Tokens API
      if (e
          instanceof
          com.solrevex.extension.insightshub.generated.api.tokens.invoker.ApiException ex) {
        return new ApiExceptionAdapter(ex, ex.getCode(), ex.getResponseBody());
      }

      // If we can't determine the type, throw an exception
      throw new IllegalArgumentException("Unknown ApiException type: " + e.getClass().getName());
    }

    public ApiExceptionAdapter(Exception apiException, int code, String responseBody) {
      this.apiException = apiException;
      this.code = code;
      this.responseBody = responseBody;
    }

    public Exception getApiException() {
      return apiException;
    }

    public int getCode() {
      return code;
    }

    public String getResponseBody() {
      return responseBody;
    }
  }
}
