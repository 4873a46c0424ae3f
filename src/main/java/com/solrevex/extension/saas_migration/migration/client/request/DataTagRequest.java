package com.solrevex.extension.saas_migration.migration.client.request;

/**
 * The body of the data catalog's tag request: the tags to set on the entries.
 */
public class DataTagRequest {

    private String[] tags;
    private String[] entryIds;

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String[] getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(String[] entryIds) {
        this.entryIds = entryIds;
    }
}
