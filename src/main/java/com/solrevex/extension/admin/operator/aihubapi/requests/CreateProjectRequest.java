/*
 * Immutable value holder for the data used to create a project: names, a description, two flags, a
 * list of group permissions and a JSON node. The constructor stores every argument as passed, with
 * no null or empty checks, and each getter returns the stored value.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class CreateProjectRequest {

    private final String name;
    private final String displayName;
    private final String description;
    private final boolean initialize;
    private final boolean lfsEnabled;
    /**
     * The list reference is kept, not copied, so later changes the caller makes to it show through
     * getPermissions.
     */
    private final List<ProjectPermissionRequest> permissions;
    /**
     * Arbitrary JSON tree held as given; its structure is not checked here.
     */
    private final JsonNode secret;

    public CreateProjectRequest(String name, String displayName, String description, boolean initialize, boolean lfsEnabled, List<ProjectPermissionRequest> permissions, JsonNode secret) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.initialize = initialize;
        this.lfsEnabled = lfsEnabled;
        this.permissions = permissions;
        this.secret = secret;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isInitialize() {
        return initialize;
    }

    public boolean isLfsEnabled() {
        return lfsEnabled;
    }

    public List<ProjectPermissionRequest> getPermissions() {
        return permissions;
    }

    public JsonNode getSecret() {
        return secret;
    }

}
