/*
 * Holds the server's reply when a multipart upload is registered: the entry id, the upload id and
 * one upload URL for each numbered part. Jackson builds it, and its nested parts, through the
 * annotated constructors, so the fields stay final and there are no setters.
 */
package com.solrevex.extension.saas_migration.migration.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.List;

/**
 * Response object for registering result of upload.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCatalogMultipartUploadResult {

    private final List<Part> parts;
    private final String entryId;
    private final String uploadId;

    /**
     * Jackson matches these names to the constructor parameters by position, so reordering the
     * parameters without reordering the names would bind the wrong JSON values.
     */
    @ConstructorProperties({"parts", "entryId", "uploadId"})
    DataCatalogMultipartUploadResult(List<Part> parts, String entryId, String uploadId) {
        this.parts = parts;
        this.entryId = entryId;
        this.uploadId = uploadId;
    }

    /**
     * Getter.
     *
     * @return the parts
     */
    public List<Part> getParts() {
        return parts;
    }

    /**
     * Getter.
     *
     * @return the entry id
     */
    public String getEntryId() {
        return entryId;
    }

    /**
     * Getter.
     *
     * @return the upload id
     */
    public String getUploadId() {
        return uploadId;
    }

    public static class Part {
        private final String uploadUrl;
        private final int partNumber;

        @ConstructorProperties({"uploadUrl", "partNumber"})
        Part(String uploadUrl, int partNumber) {
            this.uploadUrl = uploadUrl;
            this.partNumber = partNumber;
        }

        /**
         * Getter.
         *
         * @return the upload url
         */
        public String getUploadUrl() {
            return uploadUrl;
        }

        /**
         * Getter.
         *
         * @return the part number
         */
        public int getPartNumber() {
            return partNumber;
        }
    }
}
