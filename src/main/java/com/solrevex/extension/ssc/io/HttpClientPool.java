package com.solrevex.extension.ssc.io;

import com.solrevex.extension.ssc.PluginInitSimpleStorageConnector;
import com.solrevex.tools.ParameterService;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Custom pool for reusing {@link OkHttpClient} instances. The client instances must be returned to the pool by closing
 * the returned {@link BorrowedClient}.
 */
public class HttpClientPool {

	/**
	 * Wrapper for giving access to the client in a safe manner.
	 */
	public class BorrowedClient implements AutoCloseable {

		private final OkHttpClient client;

		/**
		 * Creates a new instance for the given shared client.
		 *
		 * @param client the client to wrap
		 */
		public BorrowedClient(OkHttpClient client) {
			this.client = client;
		}

		/**
		 * Returns the client for issuing a request.
		 *
		 * @return the client
		 */
		public OkHttpClient getClient() {
			return client;
		}

		/**
		 * Returns the client to the pool. After the method returns, there should be no more requests issued using the
		 * returned client.
		 */
		@Override
		public void close() {
			// The client is put back before the permit is released. A thread that acquires the
			// freed permit therefore finds it in the deque, unless it has been garbage collected.
			returnClient(client);
			semaphore.release();
		}
	}

	/**
	 * The semaphore caps the number of clients lent out at once at the pool size. The deque holds
	 * only the idle, returned ones.
	 */
	private final Semaphore semaphore;

	/**
	 * Idle clients are held weakly and may be garbage collected. A cleared entry is dropped and a
	 * new client is built instead.
	 */
	private final Deque<WeakReference<OkHttpClient>> clients;

	/**
	 * Creates a new pool of the given size.
	 *
	 * @param size the maximum number of clients to create
	 */
	public HttpClientPool(int size) {
		// The size must be at least 1, or borrow() blocks forever.
		this.semaphore = new Semaphore(size);
		this.clients = new ArrayDeque<>(size);
	}

	/**
	 * Blocks until a client is available and returns a dedicated client. The client must be returned to the pool by
	 * closing the returned instance once the call is finished, e.g., by receiving the response.
	 *
	 * @return the wrapped {@link OkHttpClient} instance
	 */
	public BorrowedClient borrow() {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// The interrupt flag is restored before the error is thrown.
			throw new AssertionError("Worker thread interrupted", e);
		}
		OkHttpClient client = getDedicatedClient();
		return new BorrowedClient(client);
	}

	/**
	 * Synchronized because ArrayDeque is not thread-safe, and several borrowers may reach this at
	 * once.
	 */
	private synchronized OkHttpClient getDedicatedClient() {
		while (!clients.isEmpty()) {
			// The most recently returned client is reused first, since returns use addFirst.
			OkHttpClient client = clients.removeFirst().get();
			if (client != null) {
				return client;
			}
		}
		// Timeouts are read only when a client is built, so a reused client keeps the settings
		// from its creation.
		int connectTimeout = getTimeout(PluginInitSimpleStorageConnector.PROPERTY_SSC_CONNECT_TIMEOUT);
		int readTimeout = getTimeout(PluginInitSimpleStorageConnector.PROPERTY_SSC_READ_TIMEOUT);
		int writeTimeout = getTimeout(PluginInitSimpleStorageConnector.PROPERTY_SSC_WRITE_TIMEOUT);
		return new OkHttpClient().newBuilder()
				.connectTimeout(connectTimeout, TimeUnit.SECONDS)
				.readTimeout(readTimeout, TimeUnit.SECONDS)
				.writeTimeout(writeTimeout, TimeUnit.SECONDS)
				.protocols(List.of(Protocol.HTTP_1_1))
				.build();
	}

	private int getTimeout(String key) {
		try {
			String value = ParameterService.getParameterValue(key);
			// Values below 1 become 1. A missing or unparsable value gives the 300-second default.
			return Integer.max(1, Integer.parseInt(value));
		} catch (NullPointerException | NumberFormatException e) {
			return PluginInitSimpleStorageConnector.DEFAULT_TIMEOUT;
		}
	}

	private synchronized void returnClient(OkHttpClient client) {
		clients.addFirst(new WeakReference<>(client));
	}
}
