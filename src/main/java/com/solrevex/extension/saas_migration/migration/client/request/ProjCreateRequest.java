package com.solrevex.extension.saas_migration.migration.client.request;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;

/**
 * This class represents the request object containing the body (git-repository-name, displayname, description, initialize and educationProject) for the project creation.
 *
 *
 */
public class ProjCreateRequest {

    /**
     * One writer bound to this type is reused for every instance. Jackson ObjectWriter instances
     * are immutable and can be shared.
     */
    private static final ObjectWriter WRITER = new ObjectMapper().writer().forType(ProjCreateRequest.class);

    /**
     * The path name of the repository.
     */
    public String gitRepositoryName;
    
    /**
     * The user-friendly displayname of the repository.
     */
    public String displayName;
    
    /**
     * The description of the repository.
     */
    public String description;
    
    /**
     * If true, then the repository master will be populated by the common structure (post hooks, metadata, etc.).
     */
    public boolean initialize = true;
    
    /**
     * If true, then repository uses LFS.
     */
    public boolean lfsEnabled;
    
    /**
     * If true, then the project is provided to the user as education project (light Git project). Note - do not confuse with free project (different concept).
     */
    public boolean educationProject;

    /**
     * Translate the object to a json string.
     * @return the request as json.
     * @throws IOException if {@link ObjectWriter} fails.
     */
    public String toJson() throws IOException {
        // Every public field is written, including unset ones. Under default Jackson settings a
        // missing gitRepositoryName appears as null.
        return WRITER.writeValueAsString(this);
    }
}
