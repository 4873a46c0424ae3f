package com.solrevex.extension.saas_migration.migration.client.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Request object for registering the end of upload
 *
 */
public class DataCatalogMultipartUploadSuccessRequest {

    @JsonProperty
    private final String entryId;
    @JsonProperty
    private final String uploadId;
    @JsonProperty
    private final List<CompletedPart> parts;

    /**
     * @param uploadId used to identify the upload
     * @param entryId the file's data catalog id
     * @param parts parts that build up the file and their ETags as returned by the upload server
     */
    public DataCatalogMultipartUploadSuccessRequest(String uploadId, String entryId, List<CompletedPart> parts) {
        // The constructor takes uploadId before entryId, the reverse of the field order. Both are
        // strings, so swapped arguments still compile.
        this.entryId = entryId;
        this.uploadId = uploadId;
        this.parts = parts;
    }

    /**
     * To build up ETag and Part Number connections.
     */
    public static class CompletedPart {

        /**
         * Each part number is sent together with the ETag the upload server returned for that
         * part.
         */
        @JsonProperty
        private final int partNumber;
        /**
         * Serialized under the field name "eTag".
         */
        @JsonProperty
        private final String eTag;

        /**
         * Creates a new instance.
         *
         * @param partNumber the number of the part
         * @param eTag     the eTag of the part
         */
        public CompletedPart(int partNumber, String eTag) {
            this.partNumber = partNumber;
            this.eTag = eTag;
        }
    }

}
