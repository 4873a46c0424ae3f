/*
 * Immutable holder pairing a ScheduleJobRequest with scheduling settings: start and end values, a
 * cron expression string and an error-report flag.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

public class CreateScheduleRequest {

    private final ScheduleJobRequest job;
    /**
     * Boxed types let these fields be null; nothing here checks that start precedes end or that
     * the cron string is valid.
     */
    private final Long startAt;
    private final Long endAt;
    private final String cronExpression;
    private final Boolean reportError;

    public CreateScheduleRequest(ScheduleJobRequest job, Long startAt, Long endAt, String cronExpression, Boolean reportError) {
        this.job = job;
        this.startAt = startAt;
        this.endAt = endAt;
        this.cronExpression = cronExpression;
        this.reportError = reportError;
    }

    public ScheduleJobRequest getJob() {
        return job;
    }

    public Long getStartAt() {
        return startAt;
    }

    public Long getEndAt() {
        return endAt;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public Boolean getReportError() {
        return reportError;
    }
}
