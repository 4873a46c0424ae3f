/*
 * Sends HTTP requests for a connection configuration through one lazily built OkHttp client that
 * every call shares. Each call copies that client with the connection's timeouts, the caller's
 * cookie jar, the optional disk cache and an optional client certificate. It then adds a Basic or
 * Bearer Authorization header, optionally gzips the body, and waits out the pause for the
 * connection's base URL before executing. The client, the cache and the map of call times are
 * static and shared by all threads; makeCall runs init itself, so callers need no set-up call
 * first.
 */
package com.elnoza.io.http;

import com.solrevex.tools.FileSystemService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Makes the HTTP calls of the web automation operators with the settings of an HTTP connection: timeouts, a pause
 * between calls, a response cache, basic or token authentication and a client certificate.
 */
public final class HttpConnectionManager {

    /** The methods offered, in the order of the method parameters' indices. */
    public static final String[] METHODS = { "DELETE", "GET", "HEAD", "OPTIONS", "PATCH", "POST", "PROPPATCH", "PUT", "REPORT" };

    /**
     * Each constant is the index of its name in METHODS, e.g. METHODS[5] is "POST", so they must
     * move with any change to that array.
     */
    public static final int METHOD_PATCH = 4;
    public static final int METHOD_POST = 5;
    public static final int METHOD_PROPPATCH = 6;
    public static final int METHOD_PUT = 7;
    public static final int METHOD_REPORT = 8;

    /**
     * 10 MiB: 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final long CACHE_SIZE = 10L * 1024 * 1024;

    /** Index of "token" in AUTHENTICATION_METHODS. */
    private static final int AUTHENTICATION_TOKEN = 2;

    private static OkHttpClient baseClient;
    private static Cache cache;
    /**
     * Per base URL, the time in milliseconds from which the last reserved call may run; guarded by
     * synchronizing on the map itself.
     */
    private static final Map<String, Long> LAST_CALLS = new HashMap<>();

    private HttpConnectionManager() {
    }

    /** Sets up the shared client (its connection pool and dispatcher) and the response cache. */
    public static synchronized void init() {
        // Synchronized, so concurrent first calls build only one client and one cache.
        if (baseClient == null) {
            baseClient = new OkHttpClient();
            cache = new Cache(new File(FileSystemService.getUserSolreVexDir(), "http_cache"), CACHE_SIZE);
        }
    }

    /**
     * Makes the call with the connection's settings and the cookie jar, and returns the response (whose body the
     * caller reads and closes).
     *
     * @param gzip whether the request body is sent gzip compressed
     */
    public static Response makeCall(AbstractHTTPConnectionConfigurable connection, Request request, boolean gzip, SimpleCookieJar cookieJar)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException,
            KeyManagementException {
        init();
        // newBuilder keeps the base client's connection pool and dispatcher, so per-connection
        // settings don't open new pools.
        OkHttpClient.Builder builder = baseClient.newBuilder().connectTimeout(connection.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(connection.getResponseTimeout(), TimeUnit.SECONDS).cookieJar(cookieJar);
        if (connection.isCacheEnabled()) {
            builder.cache(cache);
        }
        if (connection.addCertificate()) {
            addCertificate(builder, connection);
        }

        // The caller's request stays unchanged; the headers go on a copy.
        Request.Builder requestBuilder = request.newBuilder();
        int authentication = connection.getAuthenticationMethod();
        if (authentication == AbstractHTTPConnectionConfigurable.AUTHENTICATION_BASIC) {
            requestBuilder.header("Authorization", Credentials.basic(connection.getUser(), connection.getPassword()));
        } else if (authentication == AUTHENTICATION_TOKEN) {
            requestBuilder.header("Authorization", "Bearer " + connection.getToken());
        }
        // A bodiless request such as GET is never marked gzip, even when gzip is asked for.
        if (gzip && request.body() != null) {
            requestBuilder.header("Content-Encoding", "gzip").method(request.method(), gzip(request.body()));
        }

        // Waits just before executing, so building the client and certificate doesn't count
        // against the pause.
        waitForRateLimit(connection);
        return builder.build().newCall(requestBuilder.build()).execute();
    }

    /** Waits until the connection's pause (milliseconds) since its last call has passed. */
    private static void waitForRateLimit(AbstractHTTPConnectionConfigurable connection) throws IOException {
        int rateLimit = connection.getRateLimit();
        // Zero or a negative pause turns rate limiting off and leaves LAST_CALLS untouched.
        if (rateLimit <= 0) {
            return;
        }
        String key = connection.getBaseURL();
        long wait;
        synchronized (LAST_CALLS) {
            Long last = LAST_CALLS.get(key);
            long now = System.currentTimeMillis();
            // E.g. pause 500, last slot at 1000, now 1200: wait = 1000 + 500 - 1200 = 300.
            wait = last == null ? 0 : last + rateLimit - now;
            // Stores the reserved slot (1500 in the example), not the current time, so a second
            // thread arriving at 1300 gets wait 1500 + 500 - 1300 = 700 and calls queue up in
            // turn.
            LAST_CALLS.put(key, now + Math.max(wait, 0));
        }
        // Sleeps outside the lock, so other connections' calls are not held up.
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the rate limit.", e);
            }
        }
    }

    private static void addCertificate(OkHttpClient.Builder builder, AbstractHTTPConnectionConfigurable connection)
            throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException,
            KeyManagementException {
        // A missing passphrase becomes an empty one; the same array opens the key store and
        // unlocks its keys.
        char[] passphrase = connection.getPassphrase() == null ? new char[0] : connection.getPassphrase().toCharArray();
        KeyStore keyStore = KeyStore.getInstance(connection.getCertificateType());
        try (InputStream in = new FileInputStream(connection.getCertificate())) {
            keyStore.load(in, passphrase);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, passphrase);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trusted certificates, so
        // the server is checked as usual.
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager trustManager = null;
        // If several X509 managers are returned, the last one found is used.
        for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                trustManager = (X509TrustManager) manager;
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), new TrustManager[] { trustManager }, null);
        builder.sslSocketFactory(context.getSocketFactory(), trustManager);
    }

    private static RequestBody gzip(RequestBody body) {
        return new RequestBody() {

            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // -1 means the length is unknown, since the compressed size is only known after
                // writing.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Closing the gzip sink writes the gzip trailer, so the try-with-resources is
                // needed for a complete body.
                try (BufferedSink gzipSink = Okio.buffer(new GzipSink(sink))) {
                    body.writeTo(gzipSink);
                }
            }
        };
    }
}
