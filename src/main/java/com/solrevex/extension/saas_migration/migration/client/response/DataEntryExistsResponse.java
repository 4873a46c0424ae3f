package com.solrevex.extension.saas_migration.migration.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The data catalog's answer whether a file name exists in a project.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataEntryExistsResponse {

    private String fileName;
    private boolean exists;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
}
