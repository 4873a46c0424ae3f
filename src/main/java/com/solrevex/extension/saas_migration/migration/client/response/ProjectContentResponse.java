/*
 * Jackson fills the three fields of one repository listing entry through the setters and drops any
 * other property of the answer.
 */
package com.solrevex.extension.saas_migration.migration.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One item of a project repository's content at a location.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectContentResponse {

    private String name;
    private String path;
    /**
     * Held as the answer gives it; no set of allowed values is checked here.
     */
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
