/*
 * Immutable description of the job a schedule runs: a location, a queue name, a revision number, a
 * ScheduleContextRequest and a maximum TTL value.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

public class ScheduleJobRequest {

    private final String location;
    private final String queueName;
    /**
     * Boxed Integer and Long let revision and maxTTL be null when unset; no range is enforced on
     * either here.
     */
    private final Integer revision;
    private final ScheduleContextRequest context;
    private final Long maxTTL;

    public ScheduleJobRequest(String location, String queueName, Integer revision, ScheduleContextRequest context, Long maxTTL) {
        this.location = location;
        this.queueName = queueName;
        this.revision = revision;
        this.context = context;
        this.maxTTL = maxTTL;
    }

    public String getLocation() {
        return location;
    }

    public String getQueueName() {
        return queueName;
    }

    public Integer getRevision() {
        return revision;
    }

    public ScheduleContextRequest getContext() {
        return context;
    }

    public Long getMaxTTL() {
        return maxTTL;
    }

}
