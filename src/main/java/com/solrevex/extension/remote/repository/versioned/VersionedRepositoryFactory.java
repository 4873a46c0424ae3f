package com.solrevex.extension.remote.repository.versioned;

import com.solrevex.extension.remote.repository.remote.SolreVexProjectConfiguration;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.versioned.gui.VersionedRepositoryConfigurationPanel;
import com.solrevex.io.process.XMLTools;
import com.solrevex.repository.CustomRepositoryFactory;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryConfigurationPanel;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.XMLException;
import com.solrevex.versioning.repository.exceptions.versioning.VersioningException;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This repository factory handles RM Server Projects based on git repositories in the RM Repository browser.
 * It can also be registered as CustomRepositoryFactory to open compatible repositories (via configuration file)
 */
public class VersionedRepositoryFactory implements CustomRepositoryFactory {
    /**
     * These element names are shared by toXml and fromXML. A saved configuration loads again only
     * while both use the same names.
     */
    private static final String VERSIONED_REPOSITORY_TAG = "versionedRepository";
    private static final String XML_SERVER_URL = "server-base-url";
    private static final String XML_FRONTEND_HOST = "server-frontend-host";
    private static final String XML_GIT_URL = "git-url";
    private static final String XML_PATH = "path";
    private static final String XML_READONLY = "read-only";
    private static final String XML_ALIAS = "alias";
    private static final String XML_ENCRYPTION_CONTEXT = "encryption-context";
    private static final String XML_UID = "uid";
    private static final String XML_USER = "user";
    private static final String XML_AUTH = "authentication";
    private static final String XML_LFS = "lfs";
    public static final String AUTH_TYPE_KEYCLOAK = "Keycloak";


    @Override
    public boolean enableRepositoryConfiguration() {
        // enable the versioned repository tab
        return true;
    }

    @Override
    public boolean showRepositoryConfigurationInNewRepositoryDialog() {
        return false;
    }

    @Override
    public RepositoryConfigurationPanel getRepositoryConfigurationPanel() {
        return new VersionedRepositoryConfigurationPanel(null, true);
    }

    @Override
    public Repository fromXML(Element element) throws RepositoryException, XMLException {
        // check if a versioned repository was registered via configuration file
        String gitUrlString;
        URL gitUrl;
        try {
            // Any malformed git URL is reported as an undefined git-url, not only a missing one.
            gitUrlString = XMLTools.getTagContents(element, XML_GIT_URL, true);
            gitUrl = new URL(gitUrlString);
        } catch (MalformedURLException e) {
            throw new XMLException("git-url was not defined!");
        }
        String serverUrl = XMLTools.getTagContents(element, XML_SERVER_URL, true);
        String path = XMLTools.getTagContents(element, XML_PATH, true);
        String alias = XMLTools.getTagContents(element, XML_ALIAS, true);
        // The project name is derived from the git URL. It is not read from a tag of its own.
        String project = VersionedRepositoryUtils.INSTANCE.getGitRepoName(gitUrlString, true);
        String encryptionContext = XMLTools.getTagContents(element, XML_ENCRYPTION_CONTEXT, false);
        String uid = XMLTools.getTagContents(element, XML_UID, "");
        String user = XMLTools.getTagContents(element, XML_USER, true);
        // An absent authentication tag falls back to AUTH_TYPE_KEYCLOAK.
        String authType = XMLTools.getTagContents(element, XML_AUTH, AUTH_TYPE_KEYCLOAK);
        // The tag stores read-only, so it is negated to get the editable flag. toXml writes
        // isReadOnly() under the same tag.
        boolean editable = !Boolean.parseBoolean(XMLTools.getTagContents(element, XML_READONLY, true));
        // Boolean.parseBoolean gives false for null or for anything other than "true" (ignoring
        // case), so a missing lfs tag means LFS is off.
        boolean lfsEnabled = Boolean.parseBoolean(XMLTools.getTagContents(element, XML_LFS, false));
        String frontendHost = XMLTools.getTagContents(element, XML_FRONTEND_HOST, false);

        // A duplicate location or alias is rejected before any adapter is constructed.
        checkConfiguration(Paths.get(path), alias);

        try {
            // The frontend host is optional and parsed only when present. A malformed one raises
            // the same XMLException as a malformed server URL.
            URL frontendUrl = frontendHost != null ? new URL(frontendHost) : null;
            SolreVexProjectConfiguration remoteConfig = new SolreVexProjectConfiguration(new URL(serverUrl), alias, project, user, frontendUrl);
            remoteConfig.setAuthenticationType(authType);
            // The last argument is the lightweight flag, so adapters loaded from configuration are
            // never partial checkouts.
            return new VersionedRepositoryAdapter(alias, path, editable, remoteConfig, gitUrl, encryptionContext, uid, lfsEnabled, false);
        } catch (MalformedURLException e) {
            throw new XMLException("Illegal server url '" + serverUrl + "': " + e, e);
        } catch (FileNotFoundException | VersioningException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public String getXMLTag() {
        return VERSIONED_REPOSITORY_TAG;
    }
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public String getI18NKey() {
        return "new_versioned_repository";
    }

    @Override
    public Class<? extends Repository> getRepositoryClass() {
        return VersionedRepositoryAdapter.class;
    }

    /**
     * This method writes the Repository to a XML Element, so it can be saved as a configuration
     *
     * @param doc
     *            the document which contains the repositories
     * @return an element containing all settings necessary to define a repository
     */
    public static Element toXml(VersionedRepositoryAdapter repositoryAdapter, Document doc) {
        // Writes the tags that fromXML reads. Encryption context, uid and frontend host are
        // written only when non-null; all other tags are always written.
        Element repositoryElement = doc.createElement(VERSIONED_REPOSITORY_TAG);

        // file location
        Element file = doc.createElement(XML_PATH);
        // The path is stored as absolute, so loading does not depend on the working directory.
        file.appendChild(doc.createTextNode(repositoryAdapter.getRoot().toAbsolutePath().toString()));
        repositoryElement.appendChild(file);

        // git url
        Element gitUrl = doc.createElement(XML_GIT_URL);
        gitUrl.appendChild(doc.createTextNode(repositoryAdapter.getGitUrl().toString()));
        repositoryElement.appendChild(gitUrl);

        // server url
        Element serverUrl = doc.createElement(XML_SERVER_URL);
        serverUrl.appendChild(doc.createTextNode(repositoryAdapter.getRMServerConfiguration().getBaseUrl().toString()));
        repositoryElement.appendChild(serverUrl);

        // alias
        Element name = doc.createElement(XML_ALIAS);
        name.appendChild(doc.createTextNode(repositoryAdapter.getName()));
        repositoryElement.appendChild(name);

        // encryption context
        String encryptionContext = repositoryAdapter.getEncryptionContext();
        if (encryptionContext != null) {
            Element encryptionContextElement = doc.createElement(XML_ENCRYPTION_CONTEXT);
            encryptionContextElement.appendChild(doc.createTextNode(encryptionContext));
            repositoryElement.appendChild(encryptionContextElement);
        }

        // UID
        String uid = repositoryAdapter.getUid();
        if (uid != null) {
            Element uidElement = doc.createElement(XML_UID);
            uidElement.appendChild(doc.createTextNode(uid));

            repositoryElement.appendChild(uidElement);
        }

        // read only
        Element editable = doc.createElement(XML_READONLY);
        editable.appendChild(doc.createTextNode(String.valueOf(repositoryAdapter.isReadOnly())));
        repositoryElement.appendChild(editable);

        // LFS
        Element lfsEnabled = doc.createElement(XML_LFS);
        lfsEnabled.appendChild(doc.createTextNode(String.valueOf(repositoryAdapter.getStatus().isLfsEnabled())));
        repositoryElement.appendChild(lfsEnabled);

        // configuration
        SolreVexServerConfiguration remoteConfig = repositoryAdapter.getRMServerConfiguration();

        Element user = doc.createElement(XML_USER);
        user.appendChild(doc.createTextNode(remoteConfig.getUsername()));
        repositoryElement.appendChild(user);

        Element authentication = doc.createElement(XML_AUTH);
        authentication.appendChild(doc.createTextNode(String.valueOf(remoteConfig.getAuthenticationType())));
        repositoryElement.appendChild(authentication);


        // frontend server url
        URL frontEndUrlRaw = remoteConfig.getFrontEndUrlRaw();
        if (frontEndUrlRaw != null) {
            Element frontendHost = doc.createElement(XML_FRONTEND_HOST);
            frontendHost.appendChild(doc.createTextNode(frontEndUrlRaw.toString()));
            repositoryElement.appendChild(frontendHost);
        }

        return repositoryElement;
    }

    /**
     * Throws a RepositoryException if there already exists a repository with the same location or alias.
     *
     * @param path  the new location
     * @param alias the new alias
     */
    public static void checkConfiguration(Path path, String alias) throws RepositoryException {
        // check for duplicate locations and aliases
        for (Repository repo : RepositoryManager.getInstance(null).getRepositories()) {
            // The location is compared only with versioned repositories, but the alias with every
            // registered repository. Path.equals compares paths as given, without resolving them.
            // The first match throws.
            if (repo instanceof VersionedRepositoryAdapter && ((VersionedRepositoryAdapter) repo).getRoot().equals(path)) {
                throw new RepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.repository_creation_duplicate_location", repo.getName()));
            }
            if (repo.getName().equals(alias)) {
                throw new RepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.repository_creation_duplicate_alias"));
            }
        }
    }

    /**
     * Creates and returns a new SolreVex (Versioned) Repository.
     *
     * <p>If the git url is not set, a simple {@link FilesystemRepositoryAdapter} is created instead.</p>
     *
     * @param alias an optional alias, will be calculated from the target path if not set
     * @param targetPath valid target path
     * @param gitUrl git url, may be {@code null}
     * @param rmServerConfig configuration to connect SolreVex Server if necessary
     * @param editable editable flag (if user can commit changes)
     * @param encryptionContext the encryption context
     * @param uid the unique id
     * @param lfsEnabled flag indicating whether lfs is enabled or not
     * @param lightweight indicates whether to create a lightweight checkout (i.e. partial)
     * @throws RepositoryException if repository cannot be created
     * @return the created {@link Repository}
     */
    public static Repository createRepository(String alias, Path targetPath, String gitUrl, SolreVexServerConfiguration rmServerConfig,
                                              boolean editable, String encryptionContext, String uid, boolean lfsEnabled,
                                              boolean lightweight) throws RepositoryException {
        // A null or empty alias falls back to the last path element, e.g. /data/projects/churn
        // gives "churn".
        if (alias == null || alias.length() == 0) {
            alias = targetPath.getFileName().toString();
        }
        // Runs after the alias fallback, so a derived alias is checked for duplicates too.
        checkConfiguration(targetPath, alias);

        // Without a git URL a plain filesystem repository is created. rmServerConfig, editable,
        // uid, lfsEnabled and lightweight are not used in that case.
        if (gitUrl != null) {
            URL repositoryUrl;
            try {
                repositoryUrl = new URL(gitUrl);
            } catch (MalformedURLException e) {
                throw new RepositoryException(I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.repositorydialog.error.invalid_url"), e);
            }

            try {
                return new VersionedRepositoryAdapter(alias, targetPath.toString(), editable, rmServerConfig, repositoryUrl, encryptionContext, uid, lfsEnabled, lightweight);
            } catch (FileNotFoundException | VersioningException e) {
                throw new RepositoryException(e);
            }
        } else {
            try {
                return new FilesystemRepositoryAdapter(alias, targetPath.toString(), true, encryptionContext);
            } catch (FileNotFoundException e) {
                throw new RepositoryException(e);
            }
        }
    }


    @Override
    public boolean supportsCleanupDates() {
        return true;
    }

    @Override
    public void setCleanupDate(Repository repository, long timestamp) {
        // Other repository types are ignored without notice.
        if (!(repository instanceof VersionedRepositoryAdapter)){
            return;
        }
        ((VersionedRepositoryAdapter)repository).setCleanupTimeStamp(timestamp);
    }

    @Override
    public long getCleanupDate(Repository repository) {
        if (!(repository instanceof VersionedRepositoryAdapter)){
            // -1 signals that this repository type has no cleanup date.
            return -1;
        }
        return ((VersionedRepositoryAdapter)repository).getCleanupTimeStamp();
    }
}
