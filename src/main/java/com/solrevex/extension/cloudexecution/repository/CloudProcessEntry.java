/*
 * Represents a stored process in a cloud repository whose XML is fetched from the service on first
 * read and cached under a lock. Storing new XML writes it to the service and clears the cache, so
 * the next read fetches it again.
 */
package com.solrevex.extension.cloudexecution.repository;

import com.solrevex.extension.cloudexecution.repository.entity.PropertyEntry;
import com.solrevex.extension.cloudexecution.repository.exception.CloudRepositoryException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;

public class CloudProcessEntry extends CloudDataEntry implements ProcessEntry {

    private String xml;

    private final Object lock = new Object();

    public CloudProcessEntry(PropertyEntry propertyEntry, CloudFolder container, CloudRepository repository) {
        super(propertyEntry, container, repository);
    }


    private void ensureLoaded() throws CloudRepositoryException {
        synchronized (lock) {
            // Fetches only while nothing is cached; later calls reuse the string.
            if (xml == null) {
                xml = CloudRepositoryService.getInstance().getProcess(getRepository().getId(), getPath());
            }
        }
    }

    @Override
    public String retrieveXML() throws RepositoryException {
        synchronized (lock) {
            // Java monitors are reentrant, so the nested synchronized block in ensureLoaded does
            // not deadlock.
            ensureLoaded();
            return xml;
        }
    }

    @Override
    public void storeXML(String xml) throws CloudRepositoryException {
        CloudRepositoryService.getInstance().storeProcess(getRepository().getId(), getPath(), xml);
        synchronized (lock) {
            // Clearing rather than caching the argument means the next read returns the XML as the
            // service holds it.
            this.xml = null;
        }
    }

    @Override
    public boolean willBlock() {
        return xml == null;
    }
}
