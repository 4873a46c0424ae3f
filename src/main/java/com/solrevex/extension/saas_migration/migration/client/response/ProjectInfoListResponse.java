/*
 * Wraps the projects returned by the list endpoint; Jackson fills it through the no-argument
 * constructor and setContent, and unknown top-level fields are ignored.
 */
package com.solrevex.extension.saas_migration.migration.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Response object for the list-projects endpoint.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectInfoListResponse {

    /**
     * Stays null when the JSON has no content field, so callers cannot assume an empty list.
     */
    private List<ProjectInfoResponse> content;

    public ProjectInfoListResponse() {
    }

    public ProjectInfoListResponse(List<ProjectInfoResponse> content) {
        this.content = content;
    }

    public List<ProjectInfoResponse> getContent() {
        return content;
    }

    public void setContent(List<ProjectInfoResponse> content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "ProjectInfoListResponse{" +
                "content=" + content +
                '}';
    }
}
