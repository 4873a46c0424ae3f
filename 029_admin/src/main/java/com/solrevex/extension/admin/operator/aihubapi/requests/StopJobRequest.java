/*
 * Holds a request to stop jobs by their ids, along with a force flag.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

import java.util.ArrayList;
import java.util.List;

public class StopJobRequest {

    public List<String> jobIds;
    public boolean force;

    public StopJobRequest() {
        this.jobIds = new ArrayList<>();
    }
}
