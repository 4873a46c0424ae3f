/*
 * Builds a BigQuery service from the settings of a Google service connection, reading them anew on
 * each call. The project comes from the connection, the host from an application setting, and the
 * credentials are chosen by a fixed precedence. The test action reuses the same construction path,
 * so a passing test exercises the same settings that real use relies on.
 */
package com.solrevex.extension.indatabase.provider.bigquery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleService;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceClient;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.operator.UserError;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

/**
 * The BigQuery client of a Google service connection: its project, signed in with the connection's service account key
 * (JSON) or access token, at the BigQuery address that the setting {@value #PROPERTY_ROOT_URL} names (by default
 * Google's).
 */
public class GoogleBigQueryClient implements GoogleServiceClient {

	public static final String PROPERTY_ROOT_URL = "solrevex.google_bigquery.root_url";

	private final GoogleServiceConnection connection;

	public GoogleBigQueryClient(GoogleServiceConnection connection) {
		this.connection = connection;
	}

	public BigQuery createConnection() throws UserError {
		BigQueryOptions.Builder options = BigQueryOptions.newBuilder().setProjectId(connection.getParameter("project_id"));
		String root = ParameterService.getParameterValue(PROPERTY_ROOT_URL);
		// An unset or blank setting leaves the library's default host in place.
		if (root != null && !root.isBlank()) {
			options.setHost(root);
		}
		// Boolean.parseBoolean yields true only for "true", ignoring case. Any other value, or
		// none, ignores the stored key even when one is present.
		String key = Boolean.parseBoolean(connection.getParameter("use_service_account"))
				? connection.getParameter("private_key_file_content") : null;
		String token = connection.getParameter("access_token");
		try {
			// A usable key wins over a token when both are set. With neither, NoCredentials sends
			// requests without authentication.
			if (key != null && !key.isBlank()) {
				options.setCredentials(GoogleCredentials.fromStream(new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8))));
			} else if (token != null && !token.isBlank()) {
				options.setCredentials(GoogleCredentials.create(new AccessToken(token, null)));
			} else {
				options.setCredentials(NoCredentials.getInstance());
			}
		} catch (IOException e) {
			// An IOException here comes from reading the key JSON. It is reported as a
			// configuration UserError carrying its message.
			throw new UserError(null, e, "google.configuration", e.getMessage());
		}
		// Nothing is cached, so each call builds a new service object.
		return options.build().getService();
	}

	@Override
	public GoogleService clientFor() {
		return GoogleBigQueryService.INSTANCE;
	}

	/** Tests the connection by listing one page of the project's datasets. */
	@Override
	public TestConfigurableAction getTestAction() {
		return new TestConfigurableAction() {

			@Override
			public ActionResult doWork() {
				try {
					// The result is discarded. Only whether the call throws matters, and a page
					// size of one keeps the request small.
					createConnection().listDatasets(BigQuery.DatasetListOption.pageSize(1));
					return new SimpleActionResult("BigQuery answers for project " + connection.getParameter("project_id"),
							ActionResult.Result.SUCCESS);
				} catch (UserError | RuntimeException e) {
					// Both failures become a FAILURE result instead of escaping the action.
					return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
				}
			}
		};
	}
}
