/*
 * Immutable value holder describing a new project to create: name, display name, description, two
 * flags and a list of permission entries. The constructor stores every argument as given, and each
 * getter returns the stored value unchanged.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

import java.util.List;

/**
 * Create New Project Object
 */
public class CreateProjectRequest {
    private final String name;
    private final String displayName;
    private final String description;

    /**
     * Plain flags passed through unchanged by isInitialize and isLfsEnabled; no defaults are
     * applied here, so callers must set both explicitly.
     */
    private final boolean initialize;
    private final boolean lfsEnabled;
    private final List<ProjectPermissionRequest> permissions;

    /**
     * Create new project request with the given values
     *
     * @param name        project name
     * @param displayName project's display name
     * @param description project's description
     */
    public CreateProjectRequest(String name, String displayName, String description, boolean initialize, boolean lfsEnabled, List<ProjectPermissionRequest> permissions) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.initialize = initialize;
        this.lfsEnabled = lfsEnabled;
        // The permissions list reference is kept as passed, so getPermissions returns that same
        // list object, and null is stored as null.
        this.permissions = permissions;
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
}
