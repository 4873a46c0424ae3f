package com.solrevex.extension.remote.repository.versioned;

import com.solrevex.repository.versioned.StatusListener;
import com.solrevex.repository.versioned.VersionedRepositoryStatus;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the current status of a {@link VersionedRepositoryAdapter}.
 *
 * <p><strong>Important:</strong>Instances of this class should be obtained from a versioned repository.</p>
 *
 */
public class VersionedRepositoryGitStatus implements VersionedRepositoryStatus {

    /**
     * Until the first status update these defaults are reported: an empty branch, zero counts, and
     * the remote and encryption flags all true.
     */
    private VersionedRepositoryAdapter versionedRepoAdapter;
    private String currentBranch = "";
    private int numberOfCommitsBehind = 0;
    private int numberOfCommitsAhead = 0;
    private int numberOfLocalChanges = 0;
    private boolean initialized = false;
    private boolean connected = false;
    private boolean remoteOriginExists = true;
    private boolean remoteTrackingBranchExists = true;
    private boolean encryptionContextKnown = true;

    /**
     * Copy-on-write, so notification threads can iterate while listeners are added or removed.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();

    private final boolean lfsEnabled;


    VersionedRepositoryGitStatus(VersionedRepositoryAdapter versionedRepoAdapter, boolean lfsEnabled) {
        this.versionedRepoAdapter = versionedRepoAdapter;
        this.lfsEnabled = lfsEnabled;
    }

    /**
     * @return the current branch, empty if not set
     */
    public String getCurrentBranch() {
        return currentBranch;
    }

    /**
     * Versioned repositories will read this status on instantiation, thus if this method returns
     * <code>true</code> no fallback to default values is necessary. In other words, these are set when
     * the first connection to the repository has been established, still unknown otherwise.
     *
     * @return <code>true</code> when initialized
     */
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * @return <code>true</code> if the actual repository is connected
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * @return <code>true</code> when the remote origin exists
     */
    @Override
    public boolean isRemoteOriginExisting() {
        return remoteOriginExists;
    }

    /**
     * @return <code>true</code> if the remote tracking branch exists
     */
    @Override
    public boolean isRemoteTrackingBranchExisting() {
        return remoteTrackingBranchExists;
    }

    /**
     * Checks if the current encryption context is known.
     *
     * @return {@code true} if it is known
     */
    @Override
    public boolean isEncryptionContextKnown() {
        return encryptionContextKnown;
    }

    /**
     * @return <code>true</code> if the current branch is neither behind nor ahead of the remote origin and has no local changes
     */
    public boolean isUpToDate() {
        // A missing remote tracking branch counts as not up to date, even when all counters are
        // zero.
        return numberOfCommitsBehind == 0 && numberOfLocalChanges == 0 && numberOfCommitsAhead == 0 && remoteTrackingBranchExists;
    }

    /**
     * This is <code>0</code> if not initialized or working on a detached HEAD and the repository is not connected.
     *
     * @return the number of commits behind remote origin, unknown if disconnected
     */
    @Override
    public int getNumberOfCommitsBehind() {
        return numberOfCommitsBehind;
    }

    /**
     * This is <code>0</code> if not initialized or working on a detached HEAD and the repository is not connected.
     *
     * @return the number of commits ahead remote origin, unknown if disconnected
     */
    @Override
    public int getNumberOfCommitsAhead() {
        return numberOfCommitsAhead;
    }

    /**
     * @return the number of local changes, unknown if disconnected
     */
    @Override
    public int getNumberOfLocalChanges() {
        return numberOfLocalChanges;
    }

    /**
     * Handlers can subscribe to instances of this class to react to changes to this repository.
     *
     * @param listener subscribe
     */
    @Override
    public void addStatusListener(StatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null!");
        }
        listeners.add(listener);
    }
    /**
     * Handlers can unsubscribe from instances of this class to no longer react to changes to this repository.
     * @param listener unsubscribe
     */
    @Override
    public void removeStatusListener(StatusListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null!");
        }
        listeners.remove(listener);
    }

    /**
     * The LFS flag is fixed on construction, so no listeners are notified for it.
     *
     * @return <code>true</code> if LFS is enabled
     */
    @Override
    public boolean isLfsEnabled() {
        return lfsEnabled;
    }

    public void setCurrentBranch(String currentBranch) {
        // Null and surrounding whitespace are normalized before comparing, so setting "main "
        // after "main" fires nothing.
        currentBranch = StringUtils.stripToEmpty(currentBranch);
        if(!Objects.equals(this.currentBranch, currentBranch)) {
            this.currentBranch = currentBranch;
            fireGitStatusChanged();
        }
    }

    public void setNumberOfCommitsBehind(int numberOfCommitsBehind) {
        // Negative counts are rejected. Setting the current value again notifies no one; this
        // holds for every setter here.
        if (numberOfCommitsBehind < 0) {
            throw new IllegalArgumentException("numberOfCommitsBehind cannot be < 0!");
        }
        if (this.numberOfCommitsBehind != numberOfCommitsBehind) {
            this.numberOfCommitsBehind = numberOfCommitsBehind;
            fireGitStatusChanged();
        }
    }

    public void setNumberOfCommitsAhead(int numberOfCommitsAhead) {
        if (numberOfCommitsAhead < 0) {
            throw new IllegalArgumentException("numberOfCommitsAhead cannot be < 0!");
        }
        if (this.numberOfCommitsAhead != numberOfCommitsAhead) {
            this.numberOfCommitsAhead = numberOfCommitsAhead;
            fireGitStatusChanged();
        }
    }

    public void setNumberOfLocalChanges(int numberOfLocalChanges) {
        if (numberOfLocalChanges < 0) {
            throw new IllegalArgumentException("numberOfLocalChanges cannot be < 0!");
        }
        if (this.numberOfLocalChanges != numberOfLocalChanges) {
            this.numberOfLocalChanges = numberOfLocalChanges;
            fireGitStatusChanged();
        }
    }

    public void setRemoteOriginExists(boolean remoteOriginExists) {
        if (this.remoteOriginExists != remoteOriginExists) {
            this.remoteOriginExists = remoteOriginExists;
            fireGitStatusChanged();
        }
    }

    public void setRemoteTrackingBranchExists(boolean remoteTrackingBranchExists) {
        if (this.remoteTrackingBranchExists != remoteTrackingBranchExists) {
            this.remoteTrackingBranchExists = remoteTrackingBranchExists;
            fireGitStatusChanged();
        }
    }

    public void setConnected(boolean connected) {
        // initialized latches to true on the first connection and is never reset, not even after
        // disconnecting.
        if (connected) {
            initialized = true;
        }
        if (this.connected != connected) {
            this.connected = connected;
            fireGitStatusChanged();
        }
    }

    /**
     * Sets whether the current encryption context is known.
     *
     * @param encryptionContextKnown {@code true} if it is known
     */
    public void setEncryptionContextKnown(boolean encryptionContextKnown) {
        if (this.encryptionContextKnown != encryptionContextKnown) {
            this.encryptionContextKnown = encryptionContextKnown;
            fireGitStatusChanged();
        }
    }

    public void versioningOperationStarted(StatusListener.VersioningOperation operation, CompletableFuture<Boolean> future) {
        if (operation == null) {
            throw new IllegalArgumentException("operation must not be null!");
        }
        if (future == null) {
            throw new IllegalArgumentException("future must not be null!");
        }
        // The argument checks run first, so null arguments fail with IllegalArgumentException
        // before the permission check.
        SecurityTools.requireInternalPermission();
        fireGitOperationStarted(operation, future);
    }



    /**
     * This cleans up any resources associated with this object.
     *
     * <p><strong>Important:</strong> This method is not intended to be used by client code!</p>
     */
    void destroy() {
        listeners.clear();
        // A notification thread that runs after this finds no listeners.
        versionedRepoAdapter = null;
    }

    //
    // Private helper methods
    //

    private void fireGitStatusChanged() {
        // Each change starts a new thread, so listeners never run on the caller's thread. Events
        // from quick successive changes may arrive in any order, and each listener reads this
        // object's state when it runs, not when the change happened. The first listener that
        // throws ends delivery for the rest; the failure is only logged.
        new Thread(null, () -> {
            try {
                listeners.forEach(l -> l.statusChanged(versionedRepoAdapter, this));
            } catch (Throwable t) {
                LogService.getRoot().log(Level.WARNING, "Versioned repository status listener failed: " + t.getMessage(), t);
            }
        }, "VersionedRepoStatusDistributor").start();
    }

    private void fireGitOperationStarted(StatusListener.VersioningOperation operation, CompletableFuture<Boolean> future) {
        // Listeners receive the future to follow the outcome of the operation. Delivery is
        // asynchronous and stops at the first listener that throws.
        new Thread(null, () -> {
            try {
                listeners.forEach(l -> l.versioningOperationWasStarted(versionedRepoAdapter, operation, future));
            } catch (Throwable t) {
                LogService.getRoot().log(Level.WARNING, "Versioned repository operation listener failed: " + t.getMessage(), t);
            }
        }, "VersionedRepoPushStatusDistributor").start();
    }
}
