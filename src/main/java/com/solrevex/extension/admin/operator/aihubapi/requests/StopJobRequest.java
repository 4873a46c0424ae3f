/*
 * Holds the job ids to stop and a force flag in public final fields with no getters; the list is
 * kept as passed.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

import java.util.List;

public class StopJobRequest {

    public final List<String> jobIds;
    public final boolean force;

    public StopJobRequest(List<String> jobIds, boolean force) {
        this.force = force;
        this.jobIds = jobIds;
    }

}
