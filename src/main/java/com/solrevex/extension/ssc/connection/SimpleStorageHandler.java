/*
 * Describes S3-style storage connections and tests them. A new connection holds four keys in the
 * "basic" group: endpoint, region, access key and secret key. test resolves these values, builds a
 * MinIO client on a short-lived HTTP/1.1 client and lists buckets; the outcome maps to a success,
 * failure or inconclusive result. Each handler instance also owns an HttpClientPool whose size
 * comes from the application's thread count.
 */
package com.solrevex.extension.ssc.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.ssc.io.HttpClientPool;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import io.minio.MinioClient;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Connection that contains the credentials and handles testing the connection.
 */
public class SimpleStorageHandler implements ConnectionHandler {

	/**
	 * Identifies connections of this kind; it is used both as the configuration type and as the
	 * GUI registry key.
	 */
	public static final String TYPE = "ssc:s3api";

	public static final String SETUP_GROUP = "basic";

	public static final String KEY_ENDPOINT = "endpoint";

	public static final String KEY_REGION = "region";

	public static final String KEY_ACCESS_KEY = "access_key";

	public static final String KEY_SECRET_KEY = "secret_key";

	/**
	 * Sized once, when the handler is constructed; a later change to the thread count does not
	 * resize it.
	 */
	private final HttpClientPool pool = new HttpClientPool(getParallelism());

	@Override
	public ConnectionInformation createNewConnectionInformation(final String name) {
		ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, getType());
		// Keys are stored under SETUP_GROUP, which is why test looks them up through getKey.
		confBuilder.withKeys(SETUP_GROUP, Arrays.asList(
				ParameterUtility.getCPBuilder(KEY_ENDPOINT, false).build(),
				ParameterUtility.getCPBuilder(KEY_REGION, false).build(),
				ParameterUtility.getCPBuilder(KEY_ACCESS_KEY, false).build(),
				ParameterUtility.getCPBuilder(KEY_SECRET_KEY, true).build()));

		ConnectionInformationBuilder infBuilder = new ConnectionInformationBuilder(confBuilder.build());
		return infBuilder.build();
	}

	@Override
	public void initialize() {

	}

	@Override
	public boolean isInitialized() {
		// initialize does nothing, so the handler always counts as ready.
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public ValidationResult validate(final ConnectionInformation connectionInformation) {
		// Always succeeds; problems such as a bad endpoint only show up in test.
		return ValidationResult.success("ssc.s3api.connection.validation.success");
	}

	@Override
	public TestResult test(final TestExecutionContext<ConnectionInformation> testExecutionContext) {
		// Resolves the connection's values into a flat map whose keys have the form "group.key".
		Map<String, String> connection = ValueProviderHandlerRegistry.getInstance()
				.injectValues(testExecutionContext.getSubject(), null, false);
		String endpoint = connection.get(getKey(KEY_ENDPOINT));
		String region = connection.get(getKey(KEY_REGION));
		String accessKey = connection.get(getKey(KEY_ACCESS_KEY));
		String secretKey = connection.get(getKey(KEY_SECRET_KEY));

		try (MinioClient client = MinioClient.builder()
				.httpClient(getClient())
				.endpoint(endpoint)
				.region(region)
				.credentials(accessKey, secretKey)
				.build()) {
			// Listing buckets exercises the endpoint, the region and the credentials. A malformed
			// URL, unknown host, timeout or TLS error gives the failure key; any other exception,
			// such as the server rejecting the credentials, gives the inconclusive key. Both carry
			// the exception message.
			client.listBuckets();
		} catch (MalformedURLException | UnknownHostException | SocketTimeoutException | GeneralSecurityException e) {
			// bad URL, no host, no net, bad TLS
			return new TestResult(TestResult.ResultType.FAILURE,
					"ssc.s3api.connection.test.failure", Collections.emptyMap(), e.getMessage());
		} catch (Exception e) {
			// any other error leaves the result inconclusive
			return new TestResult(TestResult.ResultType.FAILURE,
					"ssc.s3api.connection.test.inconclusive", Collections.emptyMap(), e.getMessage());
		}
		// Reached only when listBuckets returned without throwing.
		return new TestResult(TestResult.ResultType.SUCCESS, "ssc.s3api.connection.test.success",
				Collections.emptyMap());
	}

	/**
	 * Each test gets a fresh client with fixed 5-second timeouts. It ignores the configured
	 * timeouts and the pool, so a test never waits for a pooled client to become free.
	 */
	private OkHttpClient getClient() {
		return new OkHttpClient().newBuilder()
				.connectTimeout(5, TimeUnit.SECONDS)
				.readTimeout(5, TimeUnit.SECONDS)
				.writeTimeout(5, TimeUnit.SECONDS)
				.protocols(List.of(Protocol.HTTP_1_1))
				.build();
	}

	/**
	 * Callers must close each BorrowedClient they take, or the pool's permits run out.
	 */
	public HttpClientPool getHttpClientPool() {
		return pool;
	}

	/**
	 * Example: getKey("region") returns "basic.region".
	 */
	public static String getKey(String name) {
		return SETUP_GROUP + '.' + name;
	}

	/**
	 * returns the maximum degree of parallelism for the client pool.
	 *
	 * @return the maximum number of concurrently running requests
	 */
	private int getParallelism() {
		// Examples: "4" gives 4, while "0" or "-3" gives 1 through Integer.max. A null or
		// non-numeric value is caught, logs a warning and gives 1.
		String threads = ParameterService.getParameterValue("solrevex.general.number_of_threads");
		try {
			return Integer.max(1, Integer.parseInt(threads));
		} catch (NullPointerException | NumberFormatException e) {
			LogService.getRoot().warning("Failed to parse number of worker treads. Falling back to one.");
			return 1;
		}
	}
}
