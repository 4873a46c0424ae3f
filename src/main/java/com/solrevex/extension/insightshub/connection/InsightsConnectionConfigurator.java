/*
 * Defines a connection type whose three parameters (tenant, username, password) sit in one "basic"
 * group, checks them, and tests them by requesting an access token. New connection information
 * stores the parameters under keys of the form "basic.<name>", and validate and test read them
 * back through getParameterValue with the same composed key. test runs validate first and requests
 * a token only when validation passes, so tenant and username are known to be present there. Any
 * exception from token acquisition becomes a failed test result that carries its message.
 */
package com.solrevex.extension.insightshub.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.insightshub.client.TokenClient;
import com.solrevex.tools.LogService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Connection handler for SolreVex's Cloud Insights. Handles connection validation and testing for
 * Cloud Insights credentials.
 */
public class InsightsConnectionConfigurator implements ConnectionHandler {

  /**
   * Returned by getType, so new configurations are created with this type and validation messages
   * name it.
   */
  public static final String TYPE_ID = "cloud-insights";
  public static final String GROUP_BASIC = "basic";
  public static final String PARAMETER_TENANT = "tenant";
  public static final String PARAMETER_USERNAME = "username";
  public static final String PARAMETER_PASSWORD = "password";

  @Override
  public String getType() {
    return TYPE_ID;
  }

  @Override
  public ConnectionInformation createNewConnectionInformation(String name) {
    var confBuilder = new ConnectionConfigurationBuilder(name, getType());

    // Build parameter group with hierarchical key
    confBuilder.withKeys(
        GROUP_BASIC,
        Arrays.asList(
            ParameterUtility.getCPBuilder(PARAMETER_TENANT, false).build(),
            ParameterUtility.getCPBuilder(PARAMETER_USERNAME, false).build(),
            ParameterUtility.getCPBuilder(PARAMETER_PASSWORD, true).build()));

    var infoBuilder = new ConnectionInformationBuilder(confBuilder.build());
    return infoBuilder.build();
  }

  @Override
  public void initialize() {
    // No initialization needed
  }

  @Override
  public boolean isInitialized() {
    // Reports true at all times because initialize has nothing to set up.
    return true;
  }

  @Override
  public ValidationResult validate(ConnectionInformation connectionInformation) {
    if (connectionInformation == null) {
      return ValidationResult.nullable();
    }

    ConnectionConfiguration config = connectionInformation.getConfiguration();
    Map<String, String> parameterErrors = new HashMap<>();

    // Validate all three parameters using hierarchical keys
    String[] params = {PARAMETER_TENANT, PARAMETER_USERNAME, PARAMETER_PASSWORD};
    for (String param : params) {
      // The error key matches the key getParameterValue reads, for example "basic.tenant", so each
      // message attaches to its own parameter; a parameter gets at most one error, either empty or
      // invalid.
      String fullParamKey = GROUP_BASIC + "." + param;
      String value = getParameterValue(config, GROUP_BASIC, param);
      // A value of only spaces counts as empty, so "   " produces parameter_empty rather than
      // parameter_invalid.
      if (value == null || value.trim().isEmpty()) {
        parameterErrors.put(
            fullParamKey,
            ConnectionI18N.getValidationErrorMessage(
                "validation.parameter_empty", TYPE_ID, GROUP_BASIC, param));
      } else {
        // Allowed character check
        String trimmedValue = value.trim();
        // After trimming, tenant and username must consist only of letters, digits, '.', '_', '@'
        // and '-'. The password is not restricted, so a password such as "p!ss" is accepted.
        if (!PARAMETER_PASSWORD.equals(param) && !trimmedValue.matches("[a-zA-Z0-9._@-]+")) {
          // Example: a tenant "  acme  " passes because it is trimmed first, but "acme corp" fails
          // because the inner space is not in the allowed set.
          parameterErrors.put(
              fullParamKey,
              ConnectionI18N.getValidationErrorMessage(
                  "validation.parameter_invalid", TYPE_ID, GROUP_BASIC, param));
        }
      }
    }

    // Return failure if there are any parameter errors
    if (!parameterErrors.isEmpty()) {
      // The loop checks all three parameters before returning here, so several bad fields are
      // reported together in one result.
      return ValidationResult.failure("validation.failed", parameterErrors);
    }

    return ValidationResult.success("validation.success");
  }

  @Override
  public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
    if (testContext == null || testContext.getSubject() == null) {
      return TestResult.nullable();
    }

    // Validate first
    ValidationResult validation = validate(testContext.getSubject());
    // Only a FAILURE result stops the test, and its key, per-parameter messages and arguments are
    // copied into the TestResult so the user sees the same errors as from validation.
    if (validation.getType() == ValidationResult.ResultType.FAILURE) {
      return TestResult.failure(
          validation.getMessageKey(),
          validation.getParameterErrorMessages(),
          validation.getArguments());
    }

    ConnectionConfiguration config = testContext.getSubject().getConfiguration();

    try {
      // Extract parameters using hierarchical keys
      String tenant = getParameterValue(config, GROUP_BASIC, PARAMETER_TENANT).trim();
      // trim cannot meet null here because validation already rejected missing or blank values;
      // the password is passed untrimmed, so any leading or trailing spaces in it are sent as
      // entered.
      String username = getParameterValue(config, GROUP_BASIC, PARAMETER_USERNAME).trim();
      String password = getParameterValue(config, GROUP_BASIC, PARAMETER_PASSWORD);

      // testInsightsConnection passes any error from token acquisition on to the catch below. A
      // missing or blank token reaches the false branch.
      boolean connectionResult = testInsightsConnection(tenant, username, password);

      if (connectionResult) {
        return TestResult.success("test.success");
      } else {
        LogService.getRoot()
            .log(
                Level.WARNING,
                () ->
                    "Connection test for '"
                        + testContext.getSubject().getConfiguration().getName()
                        + "' failed.");
        return TestResult.failure(
            "test.connection_failed", "Could not acquire access token with provided credentials.");
      }

    } catch (Exception e) {
      // For an error from token acquisition, the exception here is the IllegalStateException built
      // in testInsightsConnection, whose message was copied from the underlying error, so the
      // reported text is that error's message.
      LogService.getRoot()
          .log(
              Level.WARNING,
              e,
              () ->
                  "Connection test for '"
                      + testContext.getSubject().getConfiguration().getName()
                      + "' failed.");
      return TestResult.failure("test.connection_failed", e.getLocalizedMessage());
    }
  }

  /** Helper method to get parameter value from ConnectionConfiguration using hierarchical keys. */
  private String getParameterValue(
      ConnectionConfiguration config, String group, String parameterName) {
    String fullParameterKey = group + "." + parameterName;
    ConfigurationParameter parameter = config.getParameter(fullParameterKey);
    // Returns null when the key is absent, which validate treats the same as a blank value.
    return parameter != null ? parameter.getValue() : null;
  }

  private boolean testInsightsConnection(String tenant, String username, String password) {
    try {
      var accessToken = TokenClient.acquireAccessToken(tenant, username, password);

      // A null token or one made only of whitespace counts as a failed connection and leads to the
      // false branch in test rather than to an exception.
      return accessToken != null && !accessToken.trim().isEmpty();
    } catch (Exception e) {
      // The cause is passed on so the caller can log it and report its message.
      throw new IllegalStateException(e.getLocalizedMessage(), e);
    }
  }
}
