/*
 * Wraps a list of project info responses in one content field.
 */
package com.solrevex.connection.catalog.backend.endpoint.access.response;

import java.util.List;

import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoResponse;

public class ProjectInfoListResponse {

    private List<ProjectInfoResponse> content;

    /**
     * Leaves content null until setContent is called.
     */
    public ProjectInfoListResponse() {
        // no-args constructor
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show
     * through.
     */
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
        // Prints elements through the list's own toString.
        return "ProjectInfoListResponse{" +
                "content=" + content +
                '}';
    }
}
