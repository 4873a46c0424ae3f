/*
 * Holds a log request: a job id and a maximum line count.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

public class CreateLogRequest {

    public String jobId;
    public int maxLines;
}
