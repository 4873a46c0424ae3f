package com.solrevex.extension.remote.repository.remote;

import java.net.URL;

/**
 * Specific configuration for servers with projects
 *
 */
public class SolreVexProjectConfiguration extends SolreVexServerConfiguration {

    /**
     * Null when the default constructor was used or the project was never set.
     */
    private String project;

    /**
     * Default constructor.
     */
    public SolreVexProjectConfiguration() {

    }

    public SolreVexProjectConfiguration(URL baseUrl, String alias, String project) {
        // Username defaults to an empty string.
        this(baseUrl, alias, project, "");
    }

    public SolreVexProjectConfiguration(URL baseUrl, String alias, String project, String username) {
        this(baseUrl, alias, project, username, null);
    }



    /**
     * Creates a configuration with a distinct frontend URL
     *
     * @param baseUrl
     * 		the base URL of the repository
     * @param alias
     * @param project
     * @param frontendUrl
     *      the frontend URL to edit via the gui
     */
    public SolreVexProjectConfiguration(URL baseUrl, String alias, String project, String username, URL frontendUrl) {
        // Project configurations start with an empty password array instead of a password.
        super(baseUrl, alias, username, new char[0], frontendUrl);
        this.project = project;
    }

    /**
     * Copy constructor
     * @param other
     */
    SolreVexProjectConfiguration(SolreVexProjectConfiguration other) {
        // Keeps the subclass type and the project, so copy does not lose the project.
        super(other);
        project = other.project;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    @Override
    public SolreVexProjectConfiguration copy() {
        return new SolreVexProjectConfiguration(this);
    }
}
