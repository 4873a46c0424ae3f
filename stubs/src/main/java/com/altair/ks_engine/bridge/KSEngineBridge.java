// Stand-in for com.altair.ks_engine, which no registry serves: the bridge to the local engine. The stand-in engine runs
// in this program: starting it takes the port of the setting ks-engine-port on the host of ks-engine-host (a server
// socket that accepts nothing) and the workspace folder of ks-engine-workspace-location (settings of the group
// altair-library); its states go to the listeners. It runs no query language: a custom query gets an error result.
package com.altair.ks_engine.bridge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.altair.ks_engine.bridge.exception.KSEngineNotReadyException;
import com.altair.ks_engine.bridge.exception.KSEngineQueryQueueFullException;
import com.altair.ks_engine.bridge.exception.KSEngineQueryResultException;
import com.altair.ks_engine.bridge.listener.KSEngineBridgeListener;
import com.altair.ks_engine.bridge.listener.KSEngineLifecycleListener;
import com.altair.ks_engine.query.KSCustomQuery;
import com.altair.ks_engine.query.KSError;
import com.altair.ks_engine.query.KSResult;
import com.solrevex.settings.Settings;

public enum KSEngineBridge {
	INSTANCE;

	public static final String SETTINGS_GROUP = "altair-library";

	private final List<KSEngineBridgeListener> bridgeListeners = new CopyOnWriteArrayList<>();
	private final List<KSEngineLifecycleListener> engineListeners = new CopyOnWriteArrayList<>();
	private final AtomicInteger queryCounter = new AtomicInteger();
	private volatile BridgeStatus bridgeStatus = BridgeStatus.NOT_READY;
	private volatile EngineStatus engineStatus = EngineStatus.OFFLINE;
	private ServerSocket socket;

	/** Starts the engine from the settings; the bridge is ready once it runs, else in error. */
	public synchronized void initialize() {
		shutdown();
		setEngineStatus(EngineStatus.STARTING);
		try {
			String host = Settings.getSetting(SETTINGS_GROUP, "ks-engine-host");
			int port = Integer.parseInt(String.valueOf(Settings.getSetting(SETTINGS_GROUP, "ks-engine-port")).trim());
			String workspace = Settings.getSetting(SETTINGS_GROUP, "ks-engine-workspace-location");
			if (workspace == null) {
				throw new IOException("no workspace location set (ks-engine-workspace-location)");
			}
			Files.createDirectories(Paths.get(workspace));
			if (KSEngineInstallationHandler.INSTANCE.getCustomInstaller() != null) {
				KSEngineInstallationHandler.INSTANCE.getCustomInstaller().start();
			}
			socket = new ServerSocket(port, 1, InetAddress.getByName(host == null ? "localhost" : host));
			setEngineStatus(EngineStatus.RUNNING);
			setEngineStatus(EngineStatus.CONNECTED);
			setEngineStatus(EngineStatus.READY);
			setBridgeStatus(BridgeStatus.READY);
		} catch (IOException | NumberFormatException e) {
			Logger.getLogger(KSEngineBridge.class.getName()).log(Level.WARNING, "KS engine failed to start", e);
			setEngineStatus(EngineStatus.ERROR_FATAL);
			setBridgeStatus(BridgeStatus.ERROR);
		}
	}

	/** Stops the engine (frees its port); the bridge is not ready. */
	public synchronized void shutdown() {
		if (socket != null) {
			setEngineStatus(EngineStatus.STOPPING);
			try {
				socket.close();
			} catch (IOException e) {
				Logger.getLogger(KSEngineBridge.class.getName()).log(Level.FINE, "closing the engine port", e);
			}
			socket = null;
			setEngineStatus(EngineStatus.DISCONNECTED);
			setEngineStatus(EngineStatus.OFFLINE);
		}
		setBridgeStatus(BridgeStatus.NOT_READY);
	}

	public BridgeStatus getBridgeStatus() {
		return bridgeStatus;
	}

	public EngineStatus getEngineStatus() {
		return engineStatus;
	}

	/** The workspace folder of the running engine. */
	public String getWorkspaceLocation() throws KSEngineNotReadyException {
		if (bridgeStatus != BridgeStatus.READY) {
			throw new KSEngineNotReadyException("The KS engine is not ready (" + engineStatus + ")");
		}
		return Settings.getSetting(SETTINGS_GROUP, "ks-engine-workspace-location");
	}

	public Future<KSResult> submitQuery(KSCustomQuery query)
			throws KSEngineNotReadyException, KSEngineQueryQueueFullException {
		getWorkspaceLocation();
		String id = "query-" + queryCounter.incrementAndGet();
		return CompletableFuture.failedFuture(new KSEngineQueryResultException(
				new KSError(id, "The stand-in engine runs no query language: " + query.getQuery())));
	}

	public void registerEngineBridgeListener(KSEngineBridgeListener listener) {
		bridgeListeners.add(listener);
	}

	public void unregisterEngineBridgeListener(KSEngineBridgeListener listener) {
		bridgeListeners.remove(listener);
	}

	public void registerEngineListener(KSEngineLifecycleListener listener) {
		engineListeners.add(listener);
	}

	private void setBridgeStatus(BridgeStatus status) {
		if (status == bridgeStatus) {
			return;
		}
		bridgeStatus = status;
		for (KSEngineBridgeListener listener : bridgeListeners) {
			switch (status) {
				case READY -> listener.bridgeReady();
				case BUSY -> listener.bridgeBusy();
				case NOT_READY -> listener.bridgeNotReady();
				default -> listener.bridgeError();
			}
		}
	}

	private void setEngineStatus(EngineStatus status) {
		engineStatus = status;
		for (KSEngineLifecycleListener listener : engineListeners) {
			listener.engineStatusChanged(status);
			switch (status) {
				case STARTING -> listener.engineStarting();
				case RUNNING -> listener.engineRunning();
				case STOPPING -> listener.engineStopping();
				case OFFLINE -> listener.engineOffline();
				case CONNECTED -> listener.engineConnected();
				case DISCONNECTED -> listener.engineDisconnected();
				case READY -> listener.engineReady();
				case BUSY -> listener.engineBusy();
				case ERROR_RETRYABLE -> listener.engineErrorRetryable();
				case ERROR_SEVERE -> listener.engineErrorSevere();
				default -> listener.engineErrorFatal();
			}
		}
	}
}
