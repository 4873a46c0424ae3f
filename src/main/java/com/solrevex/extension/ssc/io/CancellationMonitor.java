/*
 * Cancels all calls on one OkHttpClient once a callback reports that the main process was
 * cancelled. One shared scheduler thread polls the callback every 250 ms for each open monitor.
 * Calling close yourself also cancels every call still on that client.
 */
package com.solrevex.extension.ssc.io;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

/**
 * Helper for canceling running calls caused by the cancellation of the main process.
 */
public class CancellationMonitor implements AutoCloseable {

	private static final ScheduledExecutorService SERVICE = Executors.newScheduledThreadPool(1);

	private final OkHttpClient client;

	private final ScheduledFuture<?> future;

	public CancellationMonitor(OkHttpClient client, BooleanSupplier cancellationCallback) {
		this.client = client;
		// The first check runs 250 ms after construction, so a cancellation is noticed within
		// about a quarter second.
		this.future = SERVICE.scheduleAtFixedRate(() -> {
			if (cancellationCallback.getAsBoolean()) {
				close();
			}
		}, 250, 250, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() {
		// Passing false lets a check that is already running finish; cancelAll then aborts both
		// queued and running calls on the client's dispatcher.
		future.cancel(false);
		client.dispatcher().cancelAll();
	}
}
