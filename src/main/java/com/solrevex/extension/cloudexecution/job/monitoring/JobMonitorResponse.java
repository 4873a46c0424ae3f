/*
 * Pairs the execute entries parsed from one monitoring fetch with the Date header time, in epoch
 * milliseconds, of the connection that fetched them.
 */
package com.solrevex.extension.cloudexecution.job.monitoring;

import com.solrevex.extension.cloudexecution.job.monitoring.entity.ExecuteEntry;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The array is stored and handed out as is, not copied, so changes through one holder show in all
 * others.
 */
@SuppressFBWarnings("EI_EXPOSE_REP")
public class JobMonitorResponse {
    private ExecuteEntry[] executeEntries;
    /**
     * 0 when the server response had no Date header.
     */
    private long serverTimestamp;


    public JobMonitorResponse(ExecuteEntry[] executeEntries, long serverTimestamp) {
        this.executeEntries = executeEntries;
        this.serverTimestamp = serverTimestamp;
    }

    public ExecuteEntry[] getExecuteEntries() {
        return executeEntries;
    }

    public void setExecuteEntries(ExecuteEntry[] executeEntries) {
        this.executeEntries = executeEntries;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public void setServerTimestamp(long serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }
}
