/*
 * Mutable bean for one project as the catalog backend returns it, filled by Jackson through its
 * setters, with undeclared JSON fields ignored rather than failing. ProjectCatalogClient uses uid
 * to name uploaded archives and gitRepositoryId to build repository content paths.
 */
package com.solrevex.extension.saas_migration.migration.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.UUID;

/**
 * Response object describing a single project.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectInfoResponse {

    /**
     * Parsed from the JSON string as a UUID, so a value that is not a valid UUID makes
     * deserialization fail.
     */
    private UUID uid;
    private String displayName;
    /**
     * Primitive booleans default to false when the field is absent from the JSON, so absence and
     * an explicit false look the same.
     */
    private boolean educationProject;
    private String createdBy;
    private String description;
    private String callerPermission;
    /**
     * Inserted as-is between "repositories/" and "/contents/master" when content is uploaded, so
     * it must hold the repository id, not its URL.
     */
    private String gitRepositoryId;
    private String gitRepositoryUrl;
    private boolean lfsEnabled;
    private String lfsUrl;

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isEducationProject() {
        return educationProject;
    }

    public void setEducationProject(boolean educationProject) {
        this.educationProject = educationProject;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCallerPermission() {
        return callerPermission;
    }

    public void setCallerPermission(String callerPermission) {
        this.callerPermission = callerPermission;
    }

    public String getGitRepositoryId() {
        return gitRepositoryId;
    }

    public void setGitRepositoryId(String gitRepositoryId) {
        this.gitRepositoryId = gitRepositoryId;
    }

    public String getGitRepositoryUrl() {
        return gitRepositoryUrl;
    }

    public void setGitRepositoryUrl(String gitRepositoryUrl) {
        this.gitRepositoryUrl = gitRepositoryUrl;
    }

    public boolean isLfsEnabled() {
        return lfsEnabled;
    }

    public void setLfsEnabled(boolean lfsEnabled) {
        this.lfsEnabled = lfsEnabled;
    }

    public String getLfsUrl() {
        return lfsUrl;
    }

    public void setLfsUrl(String lfsUrl) {
        this.lfsUrl = lfsUrl;
    }

    /**
     * Renders every field, with strings in single quotes, so a null description prints as
     * description='null'.
     */
    @Override
    public String toString() {
        return "ProjectInfoResponse{" +
                "uid=" + uid +
                ", displayName='" + displayName + '\'' +
                ", educationProject=" + educationProject +
                ", createdBy='" + createdBy + '\'' +
                ", description='" + description + '\'' +
                ", callerPermission='" + callerPermission + '\'' +
                ", gitRepositoryId='" + gitRepositoryId + '\'' +
                ", gitRepositoryUrl='" + gitRepositoryUrl + '\'' +
                ", lfsEnabled=" + lfsEnabled +
                ", lfsUrl='" + lfsUrl + '\'' +
                '}';
    }
}
